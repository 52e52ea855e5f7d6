/*
 * Stand-in for the maker's ML library class RPCAParameters: the settings of one OutlierDetector
 * run. doADFT, forceDiff and nRows are kept as given; the stand-in detector does not use them.
 */
package com.zlabs.ml.anomalydetection.rpca;

import com.zlabs.ml.cache.redis.RedisParameters;

public class RPCAParameters {

	boolean doADFT;
	boolean forceDiff;
	double threshold;
	int nRows;
	int window;
	boolean checkLastValue;
	boolean incrementLastValue;
	RedisParameters redisParams;

	public RPCAParameters setDoADFT(boolean doADFT) {
		this.doADFT = doADFT;
		return this;
	}

	public RPCAParameters setForceDiff(boolean forceDiff) {
		this.forceDiff = forceDiff;
		return this;
	}

	public RPCAParameters setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	public RPCAParameters setnRows(int nRows) {
		this.nRows = nRows;
		return this;
	}

	public RPCAParameters setWindow(int window) {
		this.window = window;
		return this;
	}

	public RPCAParameters setCheckLastValue(boolean checkLastValue) {
		this.checkLastValue = checkLastValue;
		return this;
	}

	public RPCAParameters setIncrementLastValue(boolean incrementLastValue) {
		this.incrementLastValue = incrementLastValue;
		return this;
	}

	public RPCAParameters setRedisParams(RedisParameters redisParams) {
		this.redisParams = redisParams;
		return this;
	}
}
