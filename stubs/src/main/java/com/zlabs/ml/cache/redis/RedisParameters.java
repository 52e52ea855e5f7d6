/*
 * Stand-in for the maker's ML library class RedisParameters: whether a model call may use Redis,
 * with which database and password, and the connection settings that AnomalyAnalyser.init sets
 * for the pool.
 */
package com.zlabs.ml.cache.redis;

public class RedisParameters {

	private static String redisHost;
	private static int redisPort;
	private static int redisMaxActiveCon;
	private static int redisMaxIdleCon;
	private static int redisMinIdleCon;

	private boolean enableRedis;
	private int redisDatabase;
	private String redisPassword;

	public RedisParameters(boolean enableRedis, int redisDatabase, String redisPassword) {
		this.enableRedis = enableRedis;
		this.redisDatabase = redisDatabase;
		this.redisPassword = redisPassword;
	}

	public boolean isEnableRedis() {
		return enableRedis;
	}

	public int getRedisDatabase() {
		return redisDatabase;
	}

	public String getRedisPassword() {
		return redisPassword;
	}

	public static String getRedisHost() {
		return redisHost;
	}

	public static void setRedisHost(String redisHost) {
		RedisParameters.redisHost = redisHost;
	}

	public static int getRedisPort() {
		return redisPort;
	}

	public static void setRedisPort(int redisPort) {
		RedisParameters.redisPort = redisPort;
	}

	public static int getRedisMaxActiveCon() {
		return redisMaxActiveCon;
	}

	public static void setRedisMaxActiveCon(int redisMaxActiveCon) {
		RedisParameters.redisMaxActiveCon = redisMaxActiveCon;
	}

	public static int getRedisMaxIdleCon() {
		return redisMaxIdleCon;
	}

	public static void setRedisMaxIdleCon(int redisMaxIdleCon) {
		RedisParameters.redisMaxIdleCon = redisMaxIdleCon;
	}

	public static int getRedisMinIdleCon() {
		return redisMinIdleCon;
	}

	public static void setRedisMinIdleCon(int redisMinIdleCon) {
		RedisParameters.redisMinIdleCon = redisMinIdleCon;
	}
}
