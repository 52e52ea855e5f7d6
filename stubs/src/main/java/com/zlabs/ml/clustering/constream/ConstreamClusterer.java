/*
 * Stand-in for the maker's ML library class ConstreamClusterer: creates, loads, runs and saves
 * Constream models, <dir>/<id>/constream.ser for a dynamic model and constream-static.ser for a
 * static one, mirrored in Redis.
 */
package com.zlabs.ml.clustering.constream;

import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.ModelStore;
import com.zlabs.ml.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

public class ConstreamClusterer {

	private static final String DYNAMIC_TAG = "constream.ser";
	private static final String STATIC_TAG = "constream-static.ser";

	private ConstreamParameters parameters;

	public ConstreamClusterer(ConstreamParameters parameters) {
		this.parameters = parameters;
	}

	public Map<String, List<List<Long>>> createModel(List<String[]> rows, String modelDirectoryPath) throws MLException {
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		Constream model = newModel();
		Entry<Set<Long>, List<List<ClusterDetails>>> clustered = model.cluster(rows);
		save(model, modelDirectoryPath, modelId, false);
		Map<String, List<List<Long>>> result = ids(modelId, clustered.getValue());
		List<List<Long>> deletedIds = new ArrayList<List<Long>>();
		deletedIds.add(new ArrayList<Long>(clustered.getKey()));
		result.put("DELETED_CLUSTER_IDS", deletedIds);
		return result;
	}

	public Map<String, List<List<Long>>> createModel(List<String[]> rows, String modelDirectoryPath, Map<String, List<Long>> userClusterMap) throws MLException {
		String modelId = Utils.createModelDirectory(modelDirectoryPath);
		Constream model = newModel();
		List<List<ClusterDetails>> details = model.addToStaticClusters(rows, userClusterMap);
		save(model, modelDirectoryPath, modelId, true);
		return ids(modelId, details);
	}

	public Entry<Set<Long>, List<List<ClusterDetails>>> cluster(boolean redisUp, List<String[]> rows, String modelDirectoryPath, String modelId) throws MLException {
		Constream model = load(modelDirectoryPath, modelId, false, redisUp);
		Entry<Set<Long>, List<List<ClusterDetails>>> clustered = model.cluster(rows);
		save(model, modelDirectoryPath, modelId, false);
		return clustered;
	}

	public List<List<ClusterDetails>> cluster(boolean redisUp, List<String[]> rows, String modelDirectoryPath, String modelId, Map<String, List<Long>> userClusterMap) throws MLException {
		Constream model = load(modelDirectoryPath, modelId, true, redisUp);
		List<List<ClusterDetails>> details = model.addToStaticClusters(rows, userClusterMap);
		save(model, modelDirectoryPath, modelId, true);
		return details;
	}

	public Constream getClusterModel(String modelDirectoryPath, String modelId, boolean isStatic) throws MLException {
		return load(modelDirectoryPath, modelId, isStatic, false);
	}

	public void deleteStaticClusters(String modelDirectoryPath, String modelId, List<Long> clusterIds, boolean redisUp) throws MLException {
		Constream model = load(modelDirectoryPath, modelId, true, redisUp);
		model.deleteClusters(clusterIds);
		save(model, modelDirectoryPath, modelId, true);
	}

	private Constream newModel() {
		return new Constream(parameters.similarityThreshold, parameters.lambda, parameters.maxClusters, parameters.priorities, parameters.excludeFields);
	}

	private static Map<String, List<List<Long>>> ids(String modelId, List<List<ClusterDetails>> details) {
		Map<String, List<List<Long>>> result = new HashMap<String, List<List<Long>>>();
		result.put(modelId, details.stream().map(row -> row.stream().map(ClusterDetails::getClusterId).collect(Collectors.toList())).collect(Collectors.toList()));
		return result;
	}

	private Constream load(String modelDirectoryPath, String modelId, boolean isStatic, boolean redisUp) throws MLException {
		String modelTag = isStatic ? STATIC_TAG : DYNAMIC_TAG;
		return ModelStore.load(modelId, modelTag, path(modelDirectoryPath, modelId, modelTag), parameters.redisParams, redisUp, Constream.class);
	}

	private void save(Constream model, String modelDirectoryPath, String modelId, boolean isStatic) throws MLException {
		String modelTag = isStatic ? STATIC_TAG : DYNAMIC_TAG;
		ModelStore.save(model, modelId, modelTag, path(modelDirectoryPath, modelId, modelTag), parameters.redisParams);
	}

	private static String path(String modelDirectoryPath, String modelId, String modelTag) {
		return modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
	}
}
