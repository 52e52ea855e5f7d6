/*
 * Stand-in helper of the maker's ML library: the one place where every model stand-in loads and
 * saves a model. A model is read from Redis first when Redis is enabled and up, else from its file;
 * it is saved to its file, then pushed to Redis when enabled. A file ending in .csv holds a series
 * (an ArrayList<Double>), any other file a Java-serialized object.
 */
package com.zlabs.ml.utils;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelStore {

	private static final Logger LOGGER = Logger.getLogger(ModelStore.class.getName());

	/**
	 * Throws MLException when neither copy can be read or the model read is not of the type asked.
	 */
	public static <T> T load(String modelId, String modelTag, String path, RedisParameters redisParams, boolean redisUp, Class<T> type) throws MLException {
		Object model = null;
		if(redisParams != null && redisParams.isEnableRedis() && redisUp) {
			try {
				model = RedisCache.getModel(modelId, modelTag, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
			} catch(Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be read from Redis.", new Object[] {modelId, modelTag});
			}
		}
		if(model == null) {
			model = readFile(path);
		}
		if(!type.isInstance(model)) {
			throw new MLException("Model " + modelId + " read from " + path + " is not a " + type.getSimpleName());
		}
		return type.cast(model);
	}

	@SuppressWarnings("unchecked")
	public static void save(Object model, String modelId, String modelTag, String path, RedisParameters redisParams) throws MLException {
		if(path.endsWith(".csv")) {
			Utils.writeListAsFile((List<Double>) model, path);
		} else {
			Utils.writeObjectIntoDisk(model, path);
		}
		if(redisParams != null && redisParams.isEnableRedis()) {
			try {
				RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
			} catch(Exception e) {
				LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[] {modelId, modelTag});
			}
		}
	}

	public static Object readFile(String path) throws MLException {
		if(!path.endsWith(".csv")) {
			return Utils.readObjectFromDisk(path);
		}
		try {
			ArrayList<Double> values = new ArrayList<Double>();
			for(String line : Files.readAllLines(Paths.get(path))) {
				if(!line.trim().isEmpty()) {
					values.add(Double.parseDouble(line.trim()));
				}
			}
			return values;
		} catch(IOException | NumberFormatException e) {
			throw new MLException(e);
		}
	}
}
