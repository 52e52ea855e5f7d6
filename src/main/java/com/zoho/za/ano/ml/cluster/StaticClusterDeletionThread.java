/*
 * Deletes chosen clusters from a stored static Constream model. call builds a ConstreamClusterer
 * that carries only the Redis settings. It then passes the model store path, model id, cluster
 * indices and the class-wide redisUp flag to deleteStaticClusters.
 */
package com.zoho.za.ano.ml.cluster;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.clustering.constream.ConstreamClusterer;
import com.zlabs.ml.clustering.constream.ConstreamParameters;
import com.zlabs.ml.utils.MLException;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public class StaticClusterDeletionThread implements Callable<Boolean> {

	private String modelId;
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	private List<Long> clusterIndices;
	/**
	 * Static, so one setRedisUp call affects every instance. It starts false.
	 */
	private static boolean redisUp;

	public String getModelId() {
		return modelId;
	}

	/**
	 * The setters do not repeat the constructor's null checks, so a null set here shows up only
	 * when call runs.
	 */
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public AnomalyAnalyzerConfig getConfig() {
		return config;
	}

	public void setConfig(AnomalyAnalyzerConfig config) {
		this.config = config;
	}

	public Properties getMlProperties() {
		return mlProperties;
	}

	public void setMlProperties(Properties mlProperties) {
		this.mlProperties = mlProperties;
	}
	
	public List<Long> getClusterIndices() {
		return clusterIndices;
	}

	public void setClusterIndices(List<Long> clusterIndices) {
		this.clusterIndices = clusterIndices;
	}

	/**
	 * @return the redisUp
	 */
	public static boolean isRedisUp() {
		return redisUp;
	}

	/**
	 * @param redisUp the redisUp to set
	 */
	public static void setRedisUp(boolean redisUp) {
		StaticClusterDeletionThread.redisUp = redisUp;
	}

	/**
	 * All four inputs must be non-null, or MLException is thrown before any field is set.
	 */
	public StaticClusterDeletionThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties, List<Long> clusterIndices) throws MLException {
		if (config != null && mlProperties != null && modelId != null && clusterIndices != null) {
			this.modelId = modelId;
			this.config = config;
			this.mlProperties = mlProperties;
			this.clusterIndices = clusterIndices;
		} 
		else
			throw new MLException("Parameters necessary for clustering are null!");
	}

	@Override
	public Boolean call() throws Exception {
		String modelDirectoryPath = config.getModelStorePath();
		// A missing ENABLE_REDIS reads as false, while a missing REDIS_DATABASE makes parseInt
		// throw NumberFormatException.
		boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
		int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
		String password = config.getRedisPassword();
		RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
		ConstreamParameters parameters = new ConstreamParameters();
		parameters.setRedisParams(redisParams);

		ConstreamClusterer clusterer = new ConstreamClusterer(parameters);
		clusterer.deleteStaticClusters(modelDirectoryPath, modelId, clusterIndices, redisUp);
		// True is returned whenever deleteStaticClusters returns. Any failure reaches the caller
		// as an exception rather than as false.
		return true;
	}

}
