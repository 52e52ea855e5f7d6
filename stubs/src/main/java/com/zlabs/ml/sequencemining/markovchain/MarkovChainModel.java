/*
 * Stand-in for the maker's ML library class MarkovChainModel, stored as markovModel.ser: a map from
 * each state to the histogram of its successors, and the mean and variance of the log-probabilities
 * of the sequences trained on. The log-probability of a sequence is the sum of ln(count / total)
 * over its transitions, an unseen transition or state counting as 0.0001. The threshold in force is
 * the stored one under MANUAL, and min(mean - variance x noOfFields, -3.5) otherwise.
 */
package com.zlabs.ml.sequencemining.markovchain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkovChainModel implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final double UNSEEN = 0.0001;

	private Map<String, WordHistogram> markovModel = new HashMap<String, WordHistogram>();
	private double mean;
	private double variance;
	private int noOfFields;
	private int size;
	private double threshold;
	private MarkovParameters.ThresholdType thresholdType;

	public Map<String, WordHistogram> getMarkovModel() {
		return markovModel;
	}

	public double getMean() {
		return mean;
	}

	public void setMean(double mean) {
		this.mean = mean;
	}

	public double getVariance() {
		return variance;
	}

	public void setVariance(double variance) {
		this.variance = variance;
	}

	public int getNoOfFields() {
		return noOfFields;
	}

	public void setNoOfFields(int noOfFields) {
		this.noOfFields = noOfFields;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public MarkovParameters.ThresholdType getThresholdType() {
		return thresholdType;
	}

	public void setThresholdType(MarkovParameters.ThresholdType thresholdType) {
		this.thresholdType = thresholdType;
	}

	public void train(List<String[]> sequences, MarkovParameters parameters) {
		if(parameters.sequenceLength > 0) {
			noOfFields = parameters.sequenceLength;
		}
		if(parameters.thresholdType != null) {
			thresholdType = parameters.thresholdType;
			if(thresholdType == MarkovParameters.ThresholdType.MANUAL) {
				threshold = parameters.manualThreshold;
			}
		}
		for(String[] sequence : sequences) {
			for(int i = 0; i < sequence.length - 1; i++) {
				markovModel.computeIfAbsent(sequence[i], state -> new WordHistogram()).updateWord(sequence[i + 1]);
			}
		}
		for(String[] sequence : sequences) {
			double logProbability = logProbability(sequence);
			size++;
			double delta = logProbability - mean;
			mean += delta / size;
			variance += (delta * (logProbability - mean) - variance) / size;
		}
	}

	double logProbability(String[] sequence) {
		double logProbability = 0;
		for(int i = 0; i < sequence.length - 1; i++) {
			WordHistogram histogram = markovModel.get(sequence[i]);
			int count = histogram == null ? 0 : histogram.getCount(sequence[i + 1]);
			logProbability += Math.log(count == 0 ? UNSEEN : (double) count / histogram.getTotal());
		}
		return logProbability;
	}

	double thresholdInForce() {
		if(thresholdType == MarkovParameters.ThresholdType.MANUAL) {
			return threshold;
		}
		return Math.min(mean - variance * noOfFields, -3.5);
	}
}
