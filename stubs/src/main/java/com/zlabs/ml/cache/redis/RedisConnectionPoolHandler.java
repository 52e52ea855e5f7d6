/*
 * Stand-in for the maker's ML library class RedisConnectionPoolHandler: holds one Jedis
 * connection pool to the real Redis server.
 */
package com.zlabs.ml.cache.redis;

import com.zlabs.ml.utils.MLException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionPoolHandler {

	private static JedisPool pool;

	public static synchronized void init(String host, int port, int maxActive, int maxIdle, int minIdle) {
		closePool();
		JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(maxActive);
		poolConfig.setMaxIdle(maxIdle);
		poolConfig.setMinIdle(minIdle);
		pool = new JedisPool(poolConfig, host, port);
	}

	static Jedis getConnection(int database, String password) throws MLException {
		if(pool == null) {
			throw new MLException("Redis connection pool is not initialised!");
		}
		Jedis jedis = pool.getResource();
		try {
			if(password != null && !password.isEmpty()) {
				jedis.auth(password);
			}
			jedis.select(database);
		} catch(RuntimeException e) {
			jedis.close();
			throw new MLException(e);
		}
		return jedis;
	}

	public static synchronized void closePool() {
		if(pool != null) {
			pool.close();
			pool = null;
		}
	}
}
