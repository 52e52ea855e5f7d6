/*
 * Stand-in for the maker's ML library class EMAParameters: the settings of an EMA model, the
 * aggregation interval in minutes among them.
 */
package com.zlabs.ml.anomalydetection.ema;

import com.zlabs.ml.cache.redis.RedisParameters;

import java.time.ZoneId;

public class EMAParameters {

	public static enum Period {
		DAILY, WEEKLY, MONTHLY, NON_SEASONAL
	}

	int aggregationInterval;
	int noOfPoints;
	double noOfStds;
	String timestampPattern;
	ZoneId zoneId;
	RedisParameters redisParams;
	int noTrainPoints;

	public EMAParameters setAggregationInterval(int aggregationInterval) {
		this.aggregationInterval = aggregationInterval;
		return this;
	}

	public EMAParameters setNoOfPoints(int noOfPoints) {
		this.noOfPoints = noOfPoints;
		return this;
	}

	public EMAParameters setNoOfStds(double noOfStds) {
		this.noOfStds = noOfStds;
		return this;
	}

	public EMAParameters setTimestampPattern(String timestampPattern) {
		this.timestampPattern = timestampPattern;
		return this;
	}

	public EMAParameters setZoneId(ZoneId zoneId) {
		this.zoneId = zoneId;
		return this;
	}

	public EMAParameters setRedisParams(RedisParameters redisParams) {
		this.redisParams = redisParams;
		return this;
	}

	public EMAParameters setNoTrainPoints(int noTrainPoints) {
		this.noTrainPoints = noTrainPoints;
		return this;
	}
}
