/*
 * Stand-in for the maker's ML library class MarkovParameters: the threshold type, the sequence
 * length (the number of fields) and the manual threshold of a Markov chain model.
 */
package com.zlabs.ml.sequencemining.markovchain;

import com.zlabs.ml.cache.redis.RedisParameters;

public class MarkovParameters {

	public static enum ThresholdType {
		AUTO_LOW, MANUAL
	}

	public static enum QueryResultType {
		DEFAULT
	}

	ThresholdType thresholdType;
	int sequenceLength;
	double manualThreshold;
	RedisParameters redisParams;

	public MarkovParameters(RedisParameters redisParams) {
		this.redisParams = redisParams;
	}

	public MarkovParameters(ThresholdType thresholdType, int sequenceLength, double manualThreshold, RedisParameters redisParams) {
		this.thresholdType = thresholdType;
		this.sequenceLength = sequenceLength;
		this.manualThreshold = manualThreshold;
		this.redisParams = redisParams;
	}
}
