/*
 * Stand-in for the maker's ML library class MarkovChain: creates, updates, loads and runs Markov
 * chain models stored as <dir>/<id>/markovModel.ser and mirrored in Redis. The three parameters
 * that callers always pass as null are kept unused.
 */
package com.zlabs.ml.sequencemining.markovchain;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.ModelStore;
import com.zlabs.ml.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarkovChain {

	private static final String MODEL_TAG = "markovModel.ser";

	private MarkovParameters parameters;

	public MarkovChain(MarkovParameters parameters) {
		this.parameters = parameters;
	}

	public String createModel(String trainingFile, String delimiter, String header, List<String[]> sequences, String modelDirectoryPath) throws MLException {
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		MarkovChainModel model = new MarkovChainModel();
		model.train(sequences, parameters);
		save(model, modelDirectoryPath, modelId);
		return modelId;
	}

	public void updateModel(String trainingFile, String delimiter, String header, List<String[]> sequences, String modelDirectoryPath, String modelId, boolean redisUp) throws MLException {
		MarkovChainModel model = getModel(modelId, MODEL_TAG, path(modelDirectoryPath, modelId), parameters.redisParams, redisUp);
		model.train(sequences, parameters);
		save(model, modelDirectoryPath, modelId);
	}

	public MarkovChainModel getModel(String modelDirectoryPath, String modelId) throws MLException {
		return getModel(modelId, MODEL_TAG, path(modelDirectoryPath, modelId), parameters.redisParams, false);
	}

	public Map<String, WordHistogram> getModelMap(String modelDirectoryPath, String modelId) throws MLException {
		return getModel(modelDirectoryPath, modelId).getMarkovModel();
	}

	public static MarkovChainModel getModel(String modelId, String modelTag, String path, RedisParameters redisParams, boolean redisUp) throws MLException {
		return ModelStore.load(modelId, modelTag, path, redisParams, redisUp, MarkovChainModel.class);
	}

	/**
	 * Scores the sequences against the stored model, then, with updateModel, trains it on them and
	 * saves it.
	 */
	public QueryResult runModel(String modelId, String modelDirectoryPath, String queryFile, String delimiter, String header, List<String[]> sequences, MarkovParameters.QueryResultType type, boolean updateModel, boolean redisUp) throws MLException {
		MarkovChainModel model = getModel(modelId, MODEL_TAG, path(modelDirectoryPath, modelId), parameters.redisParams, redisUp);
		List<Double> probabilities = new ArrayList<Double>();
		List<Map<String, List<String>>> nextSequences = new ArrayList<Map<String, List<String>>>();
		for(String[] sequence : sequences) {
			probabilities.add(model.logProbability(sequence));
			Map<String, List<String>> next = new LinkedHashMap<String, List<String>>();
			for(int i = 0; i < sequence.length - 1; i++) {
				WordHistogram histogram = model.getMarkovModel().get(sequence[i]);
				next.put(sequence[i], histogram == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(histogram.nextNPossibleWords(3))));
			}
			nextSequences.add(next);
		}
		QueryResult result = new QueryResult(model.thresholdInForce(), probabilities, nextSequences);
		if(updateModel) {
			model.train(sequences, parameters);
			save(model, modelDirectoryPath, modelId);
		}
		return result;
	}

	private void save(MarkovChainModel model, String modelDirectoryPath, String modelId) throws MLException {
		ModelStore.save(model, modelId, MODEL_TAG, path(modelDirectoryPath, modelId), parameters.redisParams);
	}

	private static String path(String modelDirectoryPath, String modelId) {
		return modelDirectoryPath + File.separator + modelId + File.separator + MODEL_TAG;
	}
}
