package com.zoho.za.ano.ml.executor;

import java.time.ZoneId;

/**
 * Settings that AnomalyAnalyser.init and every worker read: where models are stored, how
 * timestamps are parsed (a null pattern means epoch milliseconds shown in zoneId), the Redis port
 * and password, the size of the thread pool and the properties file to load.
 */
public class AnomalyAnalyzerConfig {

	private String modelStorePath;
	private String timestampPattern;
	/**
	 * The pattern carries no zone, so this zone fixes the instant: with UTC, "2026-01-08 10:00" is
	 * that hour in UTC.
	 */
	private ZoneId zoneId;
	private String redisPassword;
	/**
	 * The tests that enable Redis also connect to localhost on this port to clean up.
	 */
	private int redisPort;
	private int maxAllowedThreads;
	/**
	 * init returns false rather than throwing when this file is absent.
	 */
	private String propertiesFilePath;

	public String getModelStorePath() {
		return modelStorePath;
	}

	public void setModelStorePath(String modelStorePath) {
		this.modelStorePath = modelStorePath;
	}

	public String getTimestampPattern() {
		return timestampPattern;
	}

	public void setTimestampPattern(String timestampPattern) {
		this.timestampPattern = timestampPattern;
	}

	public ZoneId getZoneId() {
		return zoneId;
	}

	public void setZoneId(ZoneId zoneId) {
		this.zoneId = zoneId;
	}

	public String getRedisPassword() {
		return redisPassword;
	}

	public void setRedisPassword(String redisPassword) {
		this.redisPassword = redisPassword;
	}

	public int getRedisPort() {
		return redisPort;
	}

	public void setRedisPort(int redisPort) {
		this.redisPort = redisPort;
	}

	public int getMaxAllowedThreads() {
		return maxAllowedThreads;
	}

	public void setMaxAllowedThreads(int maxAllowedThreads) {
		this.maxAllowedThreads = maxAllowedThreads;
	}

	public String getPropertiesFilePath() {
		return propertiesFilePath;
	}

	public void setPropertiesFilePath(String propertiesFilePath) {
		this.propertiesFilePath = propertiesFilePath;
	}
}
