/*
 * Looks up the EMA threshold for one stored model and period as a Callable, returning the array
 * stored under "THRESHOLD", or null if the library's map has no such key. The constructor rejects
 * null inputs, so call() needs no checks of its own.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAOutlierDetector;
import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Model;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class CountThreshold implements Callable<double[]>{

	private String modelId;
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	private Model.Priority priority;
	private EMAParameters.Period periodType;
	
	public CountThreshold(String modelId, AnomalyAnalyzerConfig config,
			Properties mlProperties, Model.Priority priority, EMAParameters.Period periodType) throws Exception {
		if(modelId == null || config == null || mlProperties == null|| priority == null) {
			throw new Exception("Parameters necessary for obtaining threshold are null!");
		}
		if(periodType == null) {
			throw new Exception("Threshold cannot be obtained if PeriodType is null!");
		}
		this.modelId = modelId;
		this.config = config;
		this.mlProperties = mlProperties;
		this.priority = priority;
		this.periodType = periodType;
	}

	@Override
	public double[] call() throws Exception {
		double[]thresholdValue;
		RedisParameters redisParams = new RedisParameters(Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS")),
				Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE")), config.getRedisPassword());
		EMAParameters parameters = new EMAParameters();
		// The interval comes from getInterval, and 4 points with 4 standard deviations match what
		// the EMA training branches use; the same 4 is passed to getThresholds.
		parameters.setAggregationInterval(TimeEncoder.getInterval(priority, mlProperties))
		.setNoOfPoints(4).setNoOfStds(4).setTimestampPattern(config.getTimestampPattern())
		.setZoneId(config.getZoneId()).setRedisParams(redisParams);
		EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
		Map<String, double[]>threshold = ema.getThresholds(modelId,config.getModelStorePath(),periodType,4);
		thresholdValue = threshold.get("THRESHOLD");
		return thresholdValue;
	}
}
