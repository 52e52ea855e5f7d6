/*
 * Stand-in for the maker's ML library class EMAModel. For each period it folds in (DAILY: the
 * interval's slot in the day, WEEKLY: in the week, MONTHLY: day of month and slot, NON_SEASONAL:
 * one slot for every interval) it keeps, per slot, an exponential moving average of the interval
 * counts, their exponentially weighted variance and how many intervals the slot has seen, with
 * alpha = 2 / (noOfPoints + 1). The open interval is folded in when an event falls in a later one;
 * each empty interval skipped on the way is folded in with count 0. A universal model keeps the
 * open interval's count per user and folds each active user's count into the DAILY slots.
 */
package com.zlabs.ml.anomalydetection.ema;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMAModel implements Serializable {

	private static final long serialVersionUID = 1L;

	int aggregationInterval;
	int noOfPoints;
	double noOfStds;
	private double alpha;
	private String timestampPattern;
	private ZoneId zoneId;
	private boolean universal;
	private List<EMAParameters.Period> periods;
	/**
	 * Period to slot to {average, variance, intervals seen}.
	 */
	private Map<EMAParameters.Period, Map<Integer, double[]>> slots = new EnumMap<EMAParameters.Period, Map<Integer, double[]>>(EMAParameters.Period.class);
	LocalDateTime openStart;
	double openCount;
	Map<String, Double> userCounts = new HashMap<String, Double>();
	private long lastTimestamp;
	int startTime, endTime = -1;
	DayOfWeek[] daysOfWeek;
	boolean isBusinessHours;

	EMAModel(int aggregationInterval, int noOfPoints, double noOfStds, String timestampPattern, ZoneId zoneId, boolean universal, EMAParameters.Period... periods) {
		this.aggregationInterval = aggregationInterval;
		this.noOfPoints = noOfPoints;
		this.noOfStds = noOfStds;
		this.alpha = 2.0 / (noOfPoints + 1);
		this.timestampPattern = timestampPattern;
		this.zoneId = zoneId;
		this.universal = universal;
		this.periods = Arrays.asList(periods);
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	/**
	 * Adds one "timestamp<delimiter>count" line; returns false when business hours leave it out.
	 */
	boolean feed(String line, String delimiter, String user) {
		String[] values = line.split(delimiter);
		LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
		if(!inHours(date)) {
			return false;
		}
		LocalDateTime start = intervalStart(date);
		if(openStart == null) {
			openStart = start;
		} else if(start.isAfter(openStart)) {
			if(universal) {
				for(double count : userCounts.values()) {
					update(slot(EMAParameters.Period.DAILY, openStart), count);
				}
			} else {
				fold(openStart, openCount);
				for(LocalDateTime t = openStart.plusMinutes(aggregationInterval); t.isBefore(start); t = t.plusMinutes(aggregationInterval)) {
					if(inHours(t)) {
						fold(t, 0);
					}
				}
			}
			openStart = start;
			openCount = 0;
			userCounts.clear();
		}
		double count = Double.parseDouble(values[1]);
		openCount += count;
		if(user != null) {
			userCounts.merge(user, count, Double::sum);
		}
		lastTimestamp = date.atZone(zoneId).toInstant().toEpochMilli();
		return true;
	}

	/**
	 * {THRESHOLD, ACTUAL, SCORE, PERIODTYPE} when the slot of the open interval has seen
	 * minPoints intervals and actual exceeds its threshold, else null.
	 */
	Map<String, String> check(EMAParameters.Period period, double actual, int minPoints) {
		double[] stats = slot(period, openStart);
		double threshold = threshold(stats, noOfStds);
		if(stats[2] < minPoints || actual <= threshold) {
			return null;
		}
		Map<String, String> anomaly = new HashMap<String, String>();
		anomaly.put("THRESHOLD", String.valueOf(threshold));
		anomaly.put("ACTUAL", String.valueOf(actual));
		anomaly.put("SCORE", String.valueOf((actual - threshold) / actual));
		anomaly.put("PERIODTYPE", period.name());
		return anomaly;
	}

	/**
	 * The threshold of every slot of the period, indexed by slot.
	 */
	double[] thresholds(EMAParameters.Period period, double stds) {
		int perDay = 1440 / aggregationInterval;
		int size = period == EMAParameters.Period.WEEKLY ? 7 * perDay : period == EMAParameters.Period.MONTHLY ? 31 * perDay : period == EMAParameters.Period.DAILY ? perDay : 1;
		Map<Integer, double[]> periodSlots = slots.getOrDefault(period, new HashMap<Integer, double[]>());
		double[] result = new double[size];
		for(int i = 0; i < size; i++) {
			result[i] = threshold(periodSlots.getOrDefault(i, new double[3]), stds);
		}
		return result;
	}

	double[] slot(EMAParameters.Period period, LocalDateTime start) {
		int daySlot = (start.getHour() * 60 + start.getMinute()) / aggregationInterval;
		int perDay = 1440 / aggregationInterval;
		int key = 0;
		if(period == EMAParameters.Period.DAILY) {
			key = daySlot;
		} else if(period == EMAParameters.Period.WEEKLY) {
			key = (start.getDayOfWeek().getValue() - 1) * perDay + daySlot;
		} else if(period == EMAParameters.Period.MONTHLY) {
			key = (start.getDayOfMonth() - 1) * perDay + daySlot;
		}
		return slots.computeIfAbsent(period, p -> new HashMap<Integer, double[]>()).computeIfAbsent(key, k -> new double[3]);
	}

	static double threshold(double[] stats, double stds) {
		return stats[0] + stds * Math.sqrt(stats[1]);
	}

	long toEpochMillis(LocalDateTime date) {
		return date.atZone(zoneId).toInstant().toEpochMilli();
	}

	private void fold(LocalDateTime start, double count) {
		for(EMAParameters.Period period : periods) {
			update(slot(period, start), count);
		}
	}

	private void update(double[] stats, double count) {
		if(stats[2] == 0) {
			stats[0] = count;
			stats[1] = 0;
		} else {
			double difference = count - stats[0];
			double increment = alpha * difference;
			stats[0] += increment;
			stats[1] = (1 - alpha) * (stats[1] + difference * increment);
		}
		stats[2]++;
	}

	private LocalDateTime intervalStart(LocalDateTime date) {
		int minuteOfDay = date.getHour() * 60 + date.getMinute();
		return date.truncatedTo(ChronoUnit.DAYS).plusMinutes(minuteOfDay / aggregationInterval * aggregationInterval);
	}

	private boolean inHours(LocalDateTime date) {
		if(!isBusinessHours) {
			return true;
		}
		boolean inDays = daysOfWeek == null || Arrays.asList(daysOfWeek).contains(date.getDayOfWeek());
		return inDays && date.getHour() >= startTime && (endTime == -1 || date.getHour() < endTime);
	}
}
