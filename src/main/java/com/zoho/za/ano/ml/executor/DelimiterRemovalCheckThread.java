/*
 * Finds Markov chain models whose stored words no longer fit their field layout and returns their
 * ids. The map gives each model id its current field count n, and call() loads that model's word
 * histogram map and inspects every key. A valid word is either "<index>-<value>" with index below
 * n, or a bare number from an encoded time field. The first key that breaks both forms adds the id
 * once and moves on to the next model.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.sequencemining.markovchain.WordHistogram;
import com.zlabs.ml.utils.MLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class DelimiterRemovalCheckThread implements Callable<List<String>>{

	private Map<String,Integer> modelFieldsMap;
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	
	public DelimiterRemovalCheckThread(Map<String,Integer>modelFieldsMap, AnomalyAnalyzerConfig config,
			Properties mlProperties) throws MLException {
		if(modelFieldsMap == null ||  config == null || mlProperties == null) {
			throw new MLException("Parameters necessary for checking markov models are null!");
		}
		this.modelFieldsMap = modelFieldsMap;
		this.config = config;
		this.mlProperties = mlProperties;
	}

	@Override
	public List<String> call() throws Exception {
		List<String>deletedIds = new ArrayList<String>();
		for(Map.Entry<String,Integer> entry : modelFieldsMap.entrySet()) {
			String modelId = entry.getKey();
			
			String modelDirectoryPath = config.getModelStorePath();
			boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
			int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
			String password = config.getRedisPassword();
			RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase,password);
			
			MarkovParameters markovParameters = new MarkovParameters(redisParams);
			MarkovChain markovChain = new MarkovChain(markovParameters);
			
			Map<String, WordHistogram> modelMap = markovChain.getModelMap(modelDirectoryPath, modelId);
			int n = entry.getValue();
			for(String key:modelMap.keySet()) {
				String[]vals = key.split("-");
				try {
					int index = Integer.parseInt(vals[0]);
					// For example, with n = 3, the key "3-GET" has index 3 and flags the model,
					// while "2-GET" passes.
					if(index >= n) {
						deletedIds.add(modelId);
						break;
					}
				}
				catch(NumberFormatException e) {
					// A key with no leading integer is kept only if it has no "-" and parses as a
					// double, such as "12.0"; any other key flags the model.
					if(vals.length == 1) {
						try {
							@SuppressWarnings("unused")
							double word = Double.parseDouble(vals[0]);
						}
						catch(NumberFormatException e2) {
							deletedIds.add(modelId);
							break;
						}
					}
					else {
						deletedIds.add(modelId);
						break;
					}
				}
			
			}
		}
		// Ids appear in the map's iteration order, and a model whose keys all pass is left out.
		return deletedIds;
		
	}

	
}
