/*
 * Carries one scoring result as a plain bean: each setter stores its value unchecked and each
 * getter returns it. A scoring path fills only the fields it uses, so the rest keep Java's
 * defaults of 0, false or null.
 */
package com.zoho.za.ano.ml.model;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;

import java.util.List;
import java.util.Map;

/**
 * The result of analyze and bulkAnalyze for one event. Only the properties that the algorithm
 * fills are set: EMA gives one Score per exceeded period in emaAnomaly, Markov chain gives the
 * likeliest next events in topNEvents.
 */
public class Score {

	/**
	 * In the tests this is (actual − expected) / actual: actual 3 against expected 2 gives 1/3,
	 * and actual 6 against 2 gives 4/6.
	 */
	private double score;
	private double expectedValue;
	private double actualValue;
	private int interval;
	private double average;
	private double threshold;
	private EMAParameters.Period period;
	/**
	 * Nested Scores, one per exceeded period, with DAILY before WEEKLY in the tests. A bulkAnalyze
	 * result for an event that exceeds nothing leaves this null and its score 0.
	 */
	private List<Score> emaAnomaly;
	private Map<String, List<String>> topNEvents;
	/**
	 * In the tests this is true only on the non-seasonal Score for the interval still open when
	 * the batch ends.
	 */
	private boolean fromCurrentInterval;
	/**
	 * Epoch milliseconds at which the next interval starts; in the tests an open interval at 09:00
	 * gives 10:00 UTC, one hour on.
	 */
	private long nextIntervalTimeStamp;

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public double getExpectedValue() {
		return expectedValue;
	}

	public void setExpectedValue(double expectedValue) {
		this.expectedValue = expectedValue;
	}

	public double getActualValue() {
		return actualValue;
	}

	public void setActualValue(double actualValue) {
		this.actualValue = actualValue;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public double getAverage() {
		return average;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public EMAParameters.Period getPeriod() {
		return period;
	}

	public void setPeriod(EMAParameters.Period period) {
		this.period = period;
	}

	public List<Score> getEmaAnomaly() {
		return emaAnomaly;
	}

	public void setEmaAnomaly(List<Score> emaAnomaly) {
		this.emaAnomaly = emaAnomaly;
	}

	public Map<String, List<String>> getTopNEvents() {
		return topNEvents;
	}

	public void setTopNEvents(Map<String, List<String>> topNEvents) {
		this.topNEvents = topNEvents;
	}

	public boolean isFromCurrentInterval() {
		return fromCurrentInterval;
	}

	public void setFromCurrentInterval(boolean fromCurrentInterval) {
		this.fromCurrentInterval = fromCurrentInterval;
	}

	public long getNextIntervalTimeStamp() {
		return nextIntervalTimeStamp;
	}

	public void setNextIntervalTimeStamp(long nextIntervalTimeStamp) {
		this.nextIntervalTimeStamp = nextIntervalTimeStamp;
	}
}
