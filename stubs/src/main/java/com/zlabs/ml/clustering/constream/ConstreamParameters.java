/*
 * Stand-in for the maker's ML library class ConstreamParameters: the settings of a Constream
 * clustering model.
 */
package com.zlabs.ml.clustering.constream;

import com.zlabs.ml.cache.redis.RedisParameters;

import java.util.List;

public class ConstreamParameters {

	double similarityThreshold;
	int[] priorities;
	double lambda;
	int maxClusters;
	List<Integer> excludeFields;
	RedisParameters redisParams;

	public ConstreamParameters setSimilarityThreshold(double similarityThreshold) {
		this.similarityThreshold = similarityThreshold;
		return this;
	}

	public ConstreamParameters setPriorities(int[] priorities) {
		this.priorities = priorities;
		return this;
	}

	public ConstreamParameters setLambda(double lambda) {
		this.lambda = lambda;
		return this;
	}

	public ConstreamParameters setMaxClusters(int maxClusters) {
		this.maxClusters = maxClusters;
		return this;
	}

	public ConstreamParameters setExcludeFields(List<Integer> excludeFields) {
		this.excludeFields = excludeFields;
		return this;
	}

	public ConstreamParameters setRedisParams(RedisParameters redisParams) {
		this.redisParams = redisParams;
		return this;
	}
}
