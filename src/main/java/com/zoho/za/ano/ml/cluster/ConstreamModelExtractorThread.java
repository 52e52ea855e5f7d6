/*
 * Loads a stored Constream model, regular or static, without clustering any data. Only the Redis
 * settings reach ConstreamClusterer, and isStatic chooses which model getClusterModel returns.
 */
package com.zoho.za.ano.ml.cluster;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.clustering.constream.Constream;
import com.zlabs.ml.clustering.constream.ConstreamClusterer;
import com.zlabs.ml.clustering.constream.ConstreamParameters;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;

import java.util.Properties;
import java.util.concurrent.Callable;

public class ConstreamModelExtractorThread implements Callable<Constream>{

    private String modelId;
    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
	private boolean isStatic;

	/**
	 * isStatic is a primitive and needs no check. The other three inputs must be non-null, or a
	 * plain Exception is thrown.
	 */
	public ConstreamModelExtractorThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties,
			boolean isStatic) throws Exception {
		if(config!=null && mlProperties!=null && modelId!=null) {
			this.modelId = modelId;
			this.config = config;
			this.mlProperties = mlProperties;
			this.isStatic = isStatic;
		}
		else
			throw new Exception("Parameters necessary for retrieving cluster templates are null!");
	}

	@Override
	public Constream call() throws Exception {
		String modelDirectoryPath = config.getModelStorePath();
		// A missing ENABLE_REDIS reads as false, while a missing REDIS_DATABASE throws
		// NumberFormatException.
		boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
		int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
		String password = config.getRedisPassword();
		RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
		ConstreamParameters parameters = new ConstreamParameters();
		parameters.setRedisParams(redisParams);
		ConstreamClusterer clusterer = new ConstreamClusterer(parameters);
		return clusterer.getClusterModel(modelDirectoryPath, modelId, isStatic);
	}

}
