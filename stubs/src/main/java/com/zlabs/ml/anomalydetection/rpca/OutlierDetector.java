/*
 * Stand-in for the maker's ML library class OutlierDetector. A model is a series of doubles kept
 * in <dir>/<id>/<id>.csv (or the file at the path given) and mirrored in Redis under
 * <id>#<file name less the id>. The integer part of a value is what is measured; its decimals
 * carry the day, or the day and slot, as TimeEncoder appends them. In place of the decomposition,
 * each new value is scored robustly against the window of values before it: expected is their
 * median, and the value is flagged when it lies more than max(threshold, 3 x 1.4826 x MAD) away.
 */
package com.zlabs.ml.anomalydetection.rpca;

import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.ModelStore;
import com.zlabs.ml.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.StatUtils;

public class OutlierDetector {

	private static final int MIN_POINTS = 4;

	private RPCAParameters parameters;
	private List<Integer> anomalies = new ArrayList<Integer>();
	private Map<Integer, Map<String, Double>> explanation = new HashMap<Integer, Map<String, Double>>();
	private double[] data = new double[0];
	private int noOfTrainingData;

	public OutlierDetector(RPCAParameters parameters) {
		this.parameters = parameters;
	}

	public String createModel(String modelDirectoryPath, List<Double> values) throws MLException {
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		writeTrainingDataToFile(modelId, seriesPath(modelDirectoryPath, modelId), null, null, values, ",");
		return modelId;
	}

	public void writeTrainingDataToFile(String modelId, String path, List<String> timestamps, List<String> labels, List<Double> values, String delimiter) throws MLException {
		ModelStore.save(new ArrayList<Double>(values), modelId, tagOf(modelId, path), path, parameters.redisParams);
	}

	public void updateModel(String modelId, String modelDirectoryPath, List<Double> values) throws MLException {
		updateDataFile(seriesPath(modelDirectoryPath, modelId), null, values, null, ",", modelId);
	}

	@SuppressWarnings("unchecked")
	public void updateDataFile(String path, List<String> timestamps, List<Double> values, List<String> labels, String delimiter, String modelId) throws MLException {
		List<Double> series = (List<Double>) ModelStore.readFile(path);
		series.addAll(values);
		ModelStore.save(series, modelId, tagOf(modelId, path), path, parameters.redisParams);
	}

	public void runModel(String path, Double value, String delimiter, String modelId, boolean redisUp) throws MLException {
		run(modelId, path, Collections.singletonList(value), redisUp);
	}

	public void runModel(String modelId, String modelDirectoryPath, Double value, String delimiter, boolean redisUp) throws MLException {
		run(modelId, seriesPath(modelDirectoryPath, modelId), Collections.singletonList(value), redisUp);
	}

	public void runModel(String modelId, String modelDirectoryPath, List<Double> values, boolean redisUp) throws MLException {
		run(modelId, seriesPath(modelDirectoryPath, modelId), values, redisUp);
	}

	public void runModel(String path, List<Double> values, List<String> timestamps, String delimiter, String modelId, boolean redisUp) throws MLException {
		run(modelId, path, values, redisUp);
	}

	/**
	 * Positions, in the list passed, of the flagged values.
	 */
	public List<Integer> getAnomalies() {
		return anomalies;
	}

	public Map<Integer, Map<String, Double>> getExplanation() {
		return explanation;
	}

	public double[] getData() {
		return data;
	}

	/**
	 * The stored points before the batch's first position: a first value folded into the last
	 * stored point belongs to the batch.
	 */
	public int getNoOfTrainingData() {
		return noOfTrainingData;
	}

	public List<Double> getPreviousDayPoints() {
		return findPreviousDayPoints(data, data.length - 1);
	}

	/**
	 * The values of the day before the one that holds data[index], or null when there is none. A
	 * day is a run of values whose integer part does not fall.
	 */
	public List<Double> findPreviousDayPoints(double[] data, int index) {
		int dayStart = dayStart(data, index);
		if(dayStart == 0) {
			return null;
		}
		List<Double> points = new ArrayList<Double>();
		for(int i = dayStart(data, dayStart - 1); i < dayStart; i++) {
			points.add(data[i]);
		}
		return points;
	}

	@SuppressWarnings("unchecked")
	private void run(String modelId, String path, List<Double> values, boolean redisUp) throws MLException {
		String modelTag = tagOf(modelId, path);
		List<Double> series = new ArrayList<Double>(ModelStore.load(modelId, modelTag, path, parameters.redisParams, redisUp, List.class));
		int[] positions = new int[values.size()];
		for(int i = 0; i < values.size(); i++) {
			double value = values.get(i);
			int last = series.size() - 1;
			if(i == 0 && last >= 0 && parameters.incrementLastValue && decimals(value) == decimals(series.get(last))) {
				series.set(last, series.get(last) + Math.floor(value));
				positions[i] = last;
			} else if(i == 0 && last >= 0 && parameters.checkLastValue && value == series.get(last)) {
				positions[i] = last;
			} else {
				series.add(value);
				positions[i] = series.size() - 1;
			}
		}
		noOfTrainingData = positions.length > 0 ? positions[0] : series.size();
		data = series.stream().mapToDouble(Double::doubleValue).toArray();
		anomalies = new ArrayList<Integer>();
		explanation = new HashMap<Integer, Map<String, Double>>();
		for(int i = 0; i < positions.length; i++) {
			score(i, positions[i]);
		}
		ModelStore.save(series, modelId, modelTag, path, parameters.redisParams);
	}

	private void score(int index, int position) {
		int from = Math.max(0, position - parameters.window);
		if(position - from < MIN_POINTS) {
			return;
		}
		double[] window = new double[position - from];
		for(int i = 0; i < window.length; i++) {
			window[i] = Math.floor(data[from + i]);
		}
		double expected = StatUtils.percentile(window, 50);
		double[] deviations = new double[window.length];
		for(int i = 0; i < window.length; i++) {
			deviations[i] = Math.abs(window[i] - expected);
		}
		double mad = StatUtils.percentile(deviations, 50);
		double actual = Math.floor(data[position]);
		if(Math.abs(actual - expected) > Math.max(parameters.threshold, 3 * 1.4826 * mad)) {
			anomalies.add(index);
			Map<String, Double> reason = new HashMap<String, Double>();
			reason.put("Expected", expected);
			reason.put("Actual", actual);
			explanation.put(index, reason);
		}
	}

	private static int dayStart(double[] data, int index) {
		while(index > 0 && Math.floor(data[index - 1]) <= Math.floor(data[index])) {
			index--;
		}
		return index;
	}

	/**
	 * The decimals of a value, rounded to the 7 places that TimeEncoder writes at most.
	 */
	private static long decimals(double value) {
		return Math.round((value - Math.floor(value)) * 1e7);
	}

	private static String seriesPath(String modelDirectoryPath, String modelId) {
		return modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
	}

	private static String tagOf(String modelId, String path) {
		String name = new File(path).getName();
		return name.startsWith(modelId) ? name.substring(modelId.length()) : name;
	}
}
