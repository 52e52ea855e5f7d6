/*
 * Stand-in for the maker's ML library class EMAOutlierDetector: builds, updates and runs EMAModel
 * instances, stored as <dir>/<id>/EMAModel.ser (seasonal and universal) or as
 * <dir>/<id>/EMANSColModel.ser (a map from inner model id to non-seasonal model). A slot's
 * threshold is its average + noOfStds x standard deviation; SCORE is (ACTUAL - THRESHOLD) / ACTUAL.
 */
package com.zlabs.ml.anomalydetection.ema;

import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.ModelStore;
import com.zlabs.ml.utils.Utils;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMAOutlierDetector {

	private static final String MODEL_TAG = "EMAModel.ser";
	private static final String NON_SEASONAL_TAG = "EMANSColModel.ser";
	private static final EMAParameters.Period[] SEASONAL = {EMAParameters.Period.DAILY, EMAParameters.Period.WEEKLY, EMAParameters.Period.MONTHLY};

	private EMAParameters parameters;

	public EMAOutlierDetector(EMAParameters parameters) {
		this.parameters = parameters;
	}

	public static LocalDateTime getDate(String timestamp, String timestampPattern, ZoneId zoneId) {
		if(timestampPattern != null) {
			return LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern(timestampPattern));
		}
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), zoneId);
	}

	public static EMAModel processTimestamps(List<String> lines, String delimiter, int aggregationInterval, int noOfPoints, double noOfStds, String timestampPattern, ZoneId zoneId) {
		return processTimestamps(lines, null, delimiter, aggregationInterval, noOfPoints, noOfStds, timestampPattern, zoneId);
	}

	public static EMAModel processTimestamps(List<String> lines, List<String> users, String delimiter, int aggregationInterval, int noOfPoints, double noOfStds, String timestampPattern, ZoneId zoneId) {
		EMAModel model = users == null ? new EMAModel(aggregationInterval, noOfPoints, noOfStds, timestampPattern, zoneId, false, SEASONAL)
				: new EMAModel(aggregationInterval, noOfPoints, noOfStds, timestampPattern, zoneId, true, EMAParameters.Period.DAILY);
		for(int i = 0; i < lines.size(); i++) {
			model.feed(lines.get(i), delimiter, users == null ? null : users.get(i));
		}
		return model;
	}

	public String createModel(List<String> lines, String delimiter, String modelDirectoryPath) throws MLException {
		return createModel(lines, null, delimiter, modelDirectoryPath);
	}

	public String createModel(List<String> lines, List<String> users, String delimiter, String modelDirectoryPath) throws MLException {
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		EMAModel model = processTimestamps(lines, users, delimiter, parameters.aggregationInterval, parameters.noOfPoints, parameters.noOfStds, parameters.timestampPattern, parameters.zoneId);
		save(model, modelDirectoryPath, modelId, MODEL_TAG);
		return modelId;
	}

	public void updateModel(List<String> lines, String delimiter, String modelDirectoryPath, String modelId) throws MLException {
		updateModel(lines, null, delimiter, modelDirectoryPath, modelId);
	}

	public void updateModel(List<String> lines, List<String> users, String delimiter, String modelDirectoryPath, String modelId) throws MLException {
		EMAModel model = load(modelDirectoryPath, modelId, MODEL_TAG, false, EMAModel.class);
		for(int i = 0; i < lines.size(); i++) {
			model.feed(lines.get(i), delimiter, users == null ? null : users.get(i));
		}
		save(model, modelDirectoryPath, modelId, MODEL_TAG);
	}

	/**
	 * Keyed 1 to 3 (DAILY, WEEKLY, MONTHLY): each period whose threshold the open interval's count
	 * now exceeds; null when none.
	 */
	public Map<Integer, Map<String, String>> runModel(String line, String delimiter, String modelDirectoryPath, String modelId, boolean redisUp) throws MLException {
		Map<Integer, Map<String, String>> anomaly = runModel(List.of(line), delimiter, modelDirectoryPath, modelId, redisUp).get(0);
		return anomaly.isEmpty() ? null : anomaly;
	}

	public List<Map<Integer, Map<String, String>>> runModel(List<String> lines, String delimiter, String modelDirectoryPath, String modelId, boolean redisUp) throws MLException {
		EMAModel model = load(modelDirectoryPath, modelId, MODEL_TAG, redisUp, EMAModel.class);
		List<Map<Integer, Map<String, String>>> anomalies = new ArrayList<Map<Integer, Map<String, String>>>();
		for(String line : lines) {
			model.feed(line, delimiter, null);
			Map<Integer, Map<String, String>> anomaly = new HashMap<Integer, Map<String, String>>();
			for(int i = 0; i < SEASONAL.length; i++) {
				Map<String, String> exceeded = model.check(SEASONAL[i], model.openCount, model.noOfPoints);
				if(exceeded != null) {
					anomaly.put(i + 1, exceeded);
				}
			}
			anomalies.add(anomaly);
		}
		save(model, modelDirectoryPath, modelId, MODEL_TAG);
		return anomalies;
	}

	/**
	 * For a universal model: {THRESHOLD, ACTUAL, SCORE, PERIODTYPE=DAILY} when the user's count in
	 * the open interval exceeds the DAILY threshold; null when not.
	 */
	public Map<String, String> runModel(String line, String user, String delimiter, String modelDirectoryPath, String modelId, boolean redisUp) throws MLException {
		Map<String, String> anomaly = runModel(List.of(line), List.of(user), delimiter, modelDirectoryPath, modelId, redisUp).get(0);
		return anomaly.isEmpty() ? null : anomaly;
	}

	public List<Map<String, String>> runModel(List<String> lines, List<String> users, String delimiter, String modelDirectoryPath, String modelId, boolean redisUp) throws MLException {
		EMAModel model = load(modelDirectoryPath, modelId, MODEL_TAG, redisUp, EMAModel.class);
		List<Map<String, String>> anomalies = new ArrayList<Map<String, String>>();
		for(int i = 0; i < lines.size(); i++) {
			model.feed(lines.get(i), delimiter, users.get(i));
			Map<String, String> exceeded = model.check(EMAParameters.Period.DAILY, model.userCounts.get(users.get(i)), model.noOfPoints);
			anomalies.add(exceeded == null ? new HashMap<String, String>() : exceeded);
		}
		save(model, modelDirectoryPath, modelId, MODEL_TAG);
		return anomalies;
	}

	public Map<String, double[]> getThresholds(String modelId, String modelDirectoryPath, EMAParameters.Period period, double noOfStds) throws MLException {
		EMAModel model = load(modelDirectoryPath, modelId, MODEL_TAG, false, EMAModel.class);
		Map<String, double[]> thresholds = new HashMap<String, double[]>();
		thresholds.put("THRESHOLD", model.thresholds(period, noOfStds));
		return thresholds;
	}

	public String createNonSeasonalModel(List<String> lines, String innerModelId, String delimiter, String modelDirectoryPath, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws MLException {
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		HashMap<String, EMAModel> models = new HashMap<String, EMAModel>();
		models.put(innerModelId, feedNonSeasonal(null, lines, delimiter, startTime, endTime, daysOfWeek, isBusinessHours));
		save(models, modelDirectoryPath, modelId, NON_SEASONAL_TAG);
		return modelId;
	}

	public void updateNonSeasonalModel(List<String> lines, String delimiter, String modelDirectoryPath, String modelId, String innerModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws MLException {
		Map<String, EMAModel> models = nonSeasonalModels(modelDirectoryPath, modelId, false);
		models.put(innerModelId, feedNonSeasonal(models.get(innerModelId), lines, delimiter, startTime, endTime, daysOfWeek, isBusinessHours));
		save(models, modelDirectoryPath, modelId, NON_SEASONAL_TAG);
	}

	/**
	 * One entry for each interval that the lines touch, in order: EXPECTED, THRESHOLD, ACTUAL,
	 * SCORE, PERIODTYPE, ISCURR (true only for the interval still open at the end) and
	 * NEXTINTERVALTIMESTAMP.
	 */
	public List<Map<String, String>> runNonSeasonalModel(List<String> lines, String delimiter, String modelDirectoryPath, String modelId, String innerModelId, boolean redisUp, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws MLException {
		Map<String, EMAModel> models = nonSeasonalModels(modelDirectoryPath, modelId, redisUp);
		EMAModel model = models.get(innerModelId);
		if(model == null) {
			throw new MLException("Inner model " + innerModelId + " not found in " + modelId);
		}
		setHours(model, startTime, endTime, daysOfWeek, isBusinessHours);
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		LocalDateTime touched = null;
		for(String line : lines) {
			LocalDateTime open = model.openStart;
			double count = model.openCount;
			Map<String, String> closing = open != null && open.equals(touched) ? nonSeasonalResult(model, open, count, false) : null;
			if(model.feed(line, delimiter, null)) {
				if(closing != null && !open.equals(model.openStart)) {
					results.add(closing);
				}
				touched = model.openStart;
			}
		}
		if(touched != null) {
			results.add(nonSeasonalResult(model, model.openStart, model.openCount, true));
		}
		save(models, modelDirectoryPath, modelId, NON_SEASONAL_TAG);
		return results;
	}

	private Map<String, String> nonSeasonalResult(EMAModel model, LocalDateTime start, double actual, boolean current) {
		double[] stats = model.slot(EMAParameters.Period.NON_SEASONAL, start);
		double threshold = EMAModel.threshold(stats, model.noOfStds);
		boolean exceeded = actual > threshold && stats[2] >= parameters.noTrainPoints;
		Map<String, String> result = new HashMap<String, String>();
		result.put("EXPECTED", String.valueOf(stats[0]));
		result.put("THRESHOLD", String.valueOf(threshold));
		result.put("ACTUAL", String.valueOf(actual));
		result.put("SCORE", String.valueOf(exceeded ? (actual - threshold) / actual : 0));
		result.put("PERIODTYPE", EMAParameters.Period.NON_SEASONAL.name());
		result.put("ISCURR", String.valueOf(current));
		result.put("NEXTINTERVALTIMESTAMP", String.valueOf(model.toEpochMillis(start.plusMinutes(model.aggregationInterval))));
		return result;
	}

	private EMAModel feedNonSeasonal(EMAModel model, List<String> lines, String delimiter, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) {
		if(model == null) {
			model = new EMAModel(parameters.aggregationInterval, parameters.noOfPoints, parameters.noOfStds, parameters.timestampPattern, parameters.zoneId, false, EMAParameters.Period.NON_SEASONAL);
		}
		setHours(model, startTime, endTime, daysOfWeek, isBusinessHours);
		for(String line : lines) {
			model.feed(line, delimiter, null);
		}
		return model;
	}

	private static void setHours(EMAModel model, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) {
		model.startTime = startTime;
		model.endTime = endTime;
		model.daysOfWeek = daysOfWeek;
		model.isBusinessHours = isBusinessHours;
	}

	@SuppressWarnings("unchecked")
	private Map<String, EMAModel> nonSeasonalModels(String modelDirectoryPath, String modelId, boolean redisUp) throws MLException {
		return load(modelDirectoryPath, modelId, NON_SEASONAL_TAG, redisUp, Map.class);
	}

	private <T> T load(String modelDirectoryPath, String modelId, String modelTag, boolean redisUp, Class<T> type) throws MLException {
		return ModelStore.load(modelId, modelTag, modelDirectoryPath + File.separator + modelId + File.separator + modelTag, parameters.redisParams, redisUp, type);
	}

	private void save(Object model, String modelDirectoryPath, String modelId, String modelTag) throws MLException {
		ModelStore.save(model, modelId, modelTag, modelDirectoryPath + File.separator + modelId + File.separator + modelTag, parameters.redisParams);
	}
}
