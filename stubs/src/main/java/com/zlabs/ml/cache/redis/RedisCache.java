/*
 * Stand-in for the maker's ML library class RedisCache: stores Java-serialized models in the real
 * Redis server under the key <modelId>#<modelTag>.
 */
package com.zlabs.ml.cache.redis;

import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.ModelStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;

public class RedisCache {

	public static void pushModel(String modelId, String modelTag, Object model, int database, String password) throws MLException {
		try(Jedis jedis = RedisConnectionPoolHandler.getConnection(database, password)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(model);
			}
			jedis.set(key(modelId, modelTag), bytes.toByteArray());
		} catch(MLException e) {
			throw e;
		} catch(Exception e) {
			throw new MLException(e);
		}
	}

	/**
	 * Returns null when the key is missing.
	 */
	public static Object getModel(String modelId, String modelTag, int database, String password) throws MLException {
		try(Jedis jedis = RedisConnectionPoolHandler.getConnection(database, password)) {
			byte[] value = jedis.get(key(modelId, modelTag));
			if(value == null) {
				return null;
			}
			try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value))) {
				return in.readObject();
			}
		} catch(MLException e) {
			throw e;
		} catch(Exception e) {
			throw new MLException(e);
		}
	}

	/**
	 * Pushes each stored file of a model: <dir>/<id>/<id><tag> for a tag that begins with '.' or
	 * '-', <dir>/<id>/<tag> otherwise. A file that does not exist is skipped.
	 */
	public static void writeModelFiles(String[] modelIds, String[] modelTags, String modelDirectory, int database, String password) throws MLException {
		for(int i = 0; i < modelIds.length; i++) {
			String tag = modelTags[i];
			String name = (tag.startsWith(".") || tag.startsWith("-")) ? modelIds[i] + tag : tag;
			File file = new File(modelDirectory + File.separator + modelIds[i], name);
			if(file.exists()) {
				pushModel(modelIds[i], tag, ModelStore.readFile(file.getPath()), database, password);
			}
		}
	}

	private static byte[] key(String modelId, String modelTag) {
		return (modelId + "#" + modelTag).getBytes(StandardCharsets.UTF_8);
	}
}
