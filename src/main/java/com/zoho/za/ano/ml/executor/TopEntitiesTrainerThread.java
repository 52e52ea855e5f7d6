/*
 * Builds or extends per-entity Markov chain histograms from a batch of events, as a Callable that
 * can run on an executor. call() first groups the events by the value of the first named field and
 * collects the values of the second field that follow each one. For each entity that already
 * appears in modelMap, it loads the stored model, adds the new counts and rewrites it to disk and,
 * if enabled, to Redis. Any other entity gets a new single-entity model in a freshly created
 * directory, and only these new ids are returned.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovChainModel;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.sequencemining.markovchain.WordHistogram;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.model.Event;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopEntitiesTrainerThread implements Callable<Map<String, String>> {
	
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	private List<Event> events;
	private List<String> fields;
	private MarkovParameters.ThresholdType markovThresholdType;
	private Map<String, String> modelMap;
	
	private final static Logger LOGGER = Logger.getLogger(TopEntitiesTrainerThread.class.getName());
	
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

	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}
	
	public MarkovParameters.ThresholdType getMarkovThresholdType() {
		return markovThresholdType;
	}

	public void setMarkovThresholdType(MarkovParameters.ThresholdType markovThresholdType) {
		this.markovThresholdType = markovThresholdType;
	}

	public Map<String, String> getModelMap() {
		return modelMap;
	}

	public void setModelMap(Map<String, String> modelMap) {
		this.modelMap = modelMap;
	}

	/**
	 * Only events, config and mlProperties are checked here; fields and modelMap may be null at
	 * construction, but call() needs fields to hold at least two names because it reads indexes 0
	 * and 1.
	 */
	public TopEntitiesTrainerThread(AnomalyAnalyzerConfig config, Properties mlProperties, List<Event> events, List<String> fields, MarkovParameters.ThresholdType markovThresholdType, Map<String, String> modelMap) throws Exception {
		if (events == null || config == null || mlProperties == null) {
			throw new Exception("Parameters necessary for training/updating are null!");
		}
		this.config = config;
		this.mlProperties = mlProperties;
		this.events = events;
		this.fields = fields;
		this.markovThresholdType = markovThresholdType;
		this.modelMap = modelMap;
	}
	
	@Override
	public Map<String, String> call() throws Exception {
		String modelDirectoryPath = config.getModelStorePath();
		
		// Boolean.parseBoolean gives false when ENABLE_REDIS is absent, but Integer.parseInt
		// throws NumberFormatException when REDIS_DATABASE is absent, so that property is needed
		// even with Redis off.
		boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
		int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
		String password = config.getRedisPassword();
		RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);

		// Stays null unless at least one entity has no stored model and is trained fresh.
		Map<String, String> modelIdMap = null;

		//construct the markov chain model
		Map<String, WordHistogram> markovModel = new HashMap<String, WordHistogram>();

		// Keys are first-field values and histograms hold second-field values, so events (A,x),
		// (A,x), (A,y), (B,x) give two entries: A with a histogram over x, x, y, and B with one
		// over x.
		for (Event event : events) {
			String currWord = event.get(fields.get(0));
			String nextWord = event.get(fields.get(1));

			if (markovModel.containsKey(currWord)) {
				WordHistogram wordHist = markovModel.get(currWord);
				wordHist.updateWord(nextWord);
			} else {
				WordHistogram wordHist = new WordHistogram();
				wordHist.updateWord(nextWord);
				markovModel.put(currWord, wordHist);
			}
		}

		for (String entity : markovModel.keySet()) {

			WordHistogram histogram = markovModel.get(entity);

			// A null modelMap sends every entity down the new-training branch.
			if(modelMap != null && modelMap.containsKey(entity)) {
				LOGGER.log(Level.FINE, "MarkovChain Update started");
				String modelId = modelMap.get(entity);
				String modelTag = "markovModel.ser";
				// Load the stored model
				String modelObjectPath = modelDirectoryPath + File.separator + modelId +
						File.separator + modelTag;
				MarkovChainModel markovChainModel = MarkovChain.getModel(modelId, modelTag, modelObjectPath, redisParams, true);
				Map<String, WordHistogram> markovMap = markovChainModel.getMarkovModel();
				// The loaded model must hold a histogram under this same entity key, as the
				// new-model branch below stores it; the new counts are then added word by word
				// onto that histogram.
				WordHistogram modelHistogram = markovMap.get(entity);
				for (String word : histogram.getKeySet()) {
					int updateCount = histogram.getCount(word);
					modelHistogram.updateWord(word, updateCount);
				}

				// Overwrites the model file at the same path it was loaded from.
				Utils.writeObjectIntoDisk(markovChainModel, modelObjectPath);
				// The disk copy is written first, so a Redis push failure is only logged and the
				// updated model remains on disk.
				if (enableRedis) {
					try {
						RedisCache.pushModel(modelId, modelTag, markovChainModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, modelTag });
					}
				}
				LOGGER.log(Level.FINE, "MarkovChain update successfully completed");
			} else {
				LOGGER.log(Level.INFO, "MarkovChain Training started");
				MarkovChainModel markovChainModel = new MarkovChainModel();
				Map<String, WordHistogram> markovMap = markovChainModel.getMarkovModel();
				markovMap.put(entity, histogram);
				// The returned id names the new directory and is the value later looked up through
				// modelMap for this entity.
				String modelId = Utils.createModelDirectory(modelDirectoryPath);
				String modelPath = modelDirectoryPath + File.separator + modelId;
				String modelTag = "markovModel.ser";
				Utils.writeObjectIntoDisk(markovChainModel, modelPath + File.separator + modelTag);
				if (enableRedis) {
					try {
						RedisCache.pushModel(modelId, modelTag, markovChainModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] { modelId, modelTag });
					}
				}
				LOGGER.log(Level.INFO, "MarkovChain training successfully completed");
				// Created lazily, which is why the method returns null when every entity already
				// had a model.
				if(modelIdMap == null) {
					modelIdMap = new HashMap<String, String>();
				}
				modelIdMap.put(entity, modelId);
			}
		}

		return modelIdMap;
	}

}
