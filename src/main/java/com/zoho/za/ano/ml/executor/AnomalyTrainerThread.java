/*
 * Trains a new anomaly model, or folds a batch of events into an existing one, as a Callable whose
 * result is the model id. The first constructor serves RPCA, Markov chain, EMA and EMA universal.
 * The second fixes the algorithm to non-seasonal EMA and takes its interval, training-point and
 * business-hours settings directly. call() reads the weekend days and Redis settings from the
 * properties and turns the events into the input form of the chosen algorithm. It then creates a
 * model when modelId is null, or updates the stored one otherwise. In every branch except
 * non-seasonal EMA, an MLException during an update makes it rebuild the stored file from this
 * batch alone.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAModel;
import com.zlabs.ml.anomalydetection.ema.EMAOutlierDetector;
import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.anomalydetection.rpca.OutlierDetector;
import com.zlabs.ml.anomalydetection.rpca.RPCAParameters;
import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovChainModel;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Stats;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnomalyTrainerThread implements Callable<String>{
	private String modelId;
	private Model.MLAlgorithm algorithm;
	private AnomalyAnalyzerConfig config;
	private Properties mlProperties;
	private List<Event>events;
	private List<String>fields; 	// For Markov Chain and EMA Universal
	private String timeField;
	private Model.Priority priority;		// For RPCA and EMA Only
	private Model.EncodingScheme scheme; 	// For RPCA Only
	private MarkovParameters.ThresholdType markovThresholdType;		// For Markov Chain only
	private int noOfTrainPoints = 0, aggregationInterval = 0; // For Non Seasonal EMA Model
	private String innerModelId = null; // For Non Seasonal EMA Model
	/**
	 * startTime, endTime, daysOfWeek and isBusinessHours are set only by the non-seasonal
	 * constructor and are passed unchanged to the EMA library; under the other constructor
	 * startTime stays 0 and endTime stays -1.
	 */
	int startTime, endTime = -1;
	DayOfWeek[] daysOfWeek = null;
	boolean isBusinessHours = false;
	
	public String getModelId() {
		return modelId;
	}
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	public Model.MLAlgorithm getAlgorithm(){
		return algorithm;
	}
	public void setAlgorithm(Model.MLAlgorithm algorithm){
		this.algorithm = algorithm;
	}	
	public AnomalyAnalyzerConfig getConfig() {
		return config;
	}
	public void setConfig(AnomalyAnalyzerConfig config) {
		this.config = config;
	}
	public Properties getMlProperties() {
		return mlProperties;
	}
	public void setMlProperties(Properties mlProperties) {
		this.mlProperties = mlProperties;
	}
	public List<Event> getEvents() {
		return events;
	}
	public void setEvents(List<Event> events) {
		this.events = events;
	}
	public List<String> getFields() {
		return fields;
	}
	public void setFields(List<String> fields) {
		this.fields = fields;
	}
	public String getTimeField() {
		return timeField;
	}
	public void setTimeField(String timeField) {
		this.timeField = timeField;
	}
	public Model.Priority getPriority() {
		return priority;
	}
	public void setPriority(Model.Priority priority) {
		this.priority = priority;
	}
	public Model.EncodingScheme getScheme() {
		return scheme;
	}
	public void setScheme(Model.EncodingScheme scheme) {
		this.scheme = scheme;
	}
	public MarkovParameters.ThresholdType getMarkovThresholdType() {
		return markovThresholdType;
	}
	public void setMarkovThresholdType(MarkovParameters.ThresholdType markovThresholdType) {
		this.markovThresholdType = markovThresholdType;
	}
		public int getNoOfTrainPoints() {
		return noOfTrainPoints;
	}
	public void setNoOfTrainPoints(int noOfTrainPoints) {
		this.noOfTrainPoints = noOfTrainPoints;
	}
	public int getAggregationInterval() {
		return aggregationInterval;
	}
	public void setAggregationInterval(int aggregationInterval) {
		this.aggregationInterval = aggregationInterval;
	}
	public String getInnerModelId() {
		return innerModelId;
	}
	public void setInnerModelId(String innerModelId) {
		this.innerModelId = innerModelId;
	}
	private static final Logger LOGGER = Logger.getLogger(AnomalyTrainerThread.class.getName());

	/**
	 * This constructor is used for RPCA, Markov Chain, EMA and EMA Universal 
	 * @param modelId
	 * @param algorithm
	 * @param config
	 * @param mlProperties
	 * @param events
	 * @param fields
	 * @param timeField
	 * @param priority
	 * @param scheme
	 * @param thresholdType
	 * @throws Exception
	 */
	public AnomalyTrainerThread(String modelId, Model.MLAlgorithm algorithm, AnomalyAnalyzerConfig config, Properties mlProperties, List<Event>events, List<String>fields, String timeField, Model.Priority priority, Model.EncodingScheme scheme, MarkovParameters.ThresholdType thresholdType) throws Exception {
		// Only these four are checked; fields, timeField, priority and scheme may be null here,
		// and call() uses whichever ones its branch needs without further checks.
		if(events == null || config == null || algorithm == null || mlProperties == null) {
			throw new Exception("Parameters necessary for training/updating are null!");
		}
		this.modelId = modelId;
		this.algorithm = algorithm;
		this.config = config;
		this.mlProperties = mlProperties;
		this.events = events;
		this.fields = fields;
		this.timeField = timeField;
		this.priority = priority;
		this.scheme = scheme;
		this.markovThresholdType = thresholdType;
	}
	
	/**
	 * This constructor is used for Non Seasonal EMA
	 * @param modelId
	 * @param config
	 * @param mlProperties
	 * @param events
	 * @param timeField
	 * @param noOfTrainPoints
	 * @param aggregationInterval
	 * @param innerModelId
	 * @throws Exception
	 */
	public AnomalyTrainerThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties, List<Event>events, String timeField, int noOfTrainPoints, int aggregationInterval, String innerModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws Exception {
		if(events == null || config == null|| mlProperties == null) {
			throw new Exception("Parameters necessary for training/updating are null!");
		}
		// Both values go straight into EMAParameters in the non-seasonal branch instead of being
		// derived from the priority, so they must be positive.
		if(aggregationInterval<=0 || noOfTrainPoints <=0) {
			throw new Exception("Aggregation Interval and No of Train Points must be"
					+ "greater than zero for Non Seasonal EMA Models!");
		}
		this.modelId = modelId;
		this.algorithm = Model.MLAlgorithm.EMA_NONSEASONAL;
		this.config = config;
		this.mlProperties = mlProperties;
		this.events = events;
		this.timeField = timeField;
		this.aggregationInterval = aggregationInterval;
		this.noOfTrainPoints = noOfTrainPoints;
		this.innerModelId = innerModelId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.daysOfWeek = daysOfWeek;
		this.isBusinessHours = isBusinessHours;
	}
	
	@Override
	public String call() throws Exception{
		List<String> data = new ArrayList<String>();
		// WEEKENDS is a comma-separated list of exact DayOfWeek constant names: "SATURDAY,SUNDAY"
		// gives two holidays, while a space after the comma or an unknown name makes valueOf
		// throw. When the property is absent, holidays stays null, which the RPCA branch takes to
		// mean no weekday/weekend split.
		Object weekend = mlProperties.get("WEEKENDS");
		List<DayOfWeek>holidays = null;
		if(weekend != null) {
			holidays = new ArrayList<DayOfWeek>();
			String[] hols = weekend.toString().split(",");
			for(int i =0;i<hols.length;i++) {
				holidays.add(DayOfWeek.valueOf(hols[i]));
			}
		}
		String modelDirectoryPath = config.getModelStorePath();
		String timestampPattern = config.getTimestampPattern();
		ZoneId zoneId = config.getZoneId();
		// ENABLE_REDIS parses to false when missing, but REDIS_DATABASE must hold an integer, or
		// parseInt throws before any training starts.
		boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
		int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
		String password = config.getRedisPassword();
		RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase,password);
		
		// RPCA works on one numeric series built from the events' timestamps alone, encoded by
		// TimeEncoder either per timestamp (TIME) or as aggregated data per interval (TIME_EVENT).
		if(algorithm == Model.MLAlgorithm.RPCA) {
			List<Double>rpcaData = null;
			List<Double>rpcaWeekendData = null; // Weekend data, set only when weekends are configured
			Stats stats = null;
			for(Event event: events) {
				data.add(event.get(timeField));
			}
			if(scheme == Model.EncodingScheme.TIME) {
				int interval = TimeEncoder.getInterval(priority, mlProperties);
				// Without weekends, all timestamps go into one series, and its final value is
				// replaced by the day encoding that getDayEncoding computes from the last
				// timestamp and that value. This reads the last element of both lists, so an empty
				// events list fails here.
				if(holidays == null) {
					stats = new Stats(0);
					rpcaData = TimeEncoder.encodeTimestamps(data, timestampPattern, zoneId, interval, holidays, stats).get("DATA");
					String lastValue = TimeEncoder.getDayEncoding(data.get(data.size()-1), timestampPattern, zoneId, rpcaData.get(rpcaData.size()-1));
					rpcaData.remove(rpcaData.size()-1);
					rpcaData.add(Double.parseDouble(lastValue));
				}
				else {
					// With weekends, Stats is sized by the number of weekend days and LAST_DAY
					// must name a DayOfWeek, since valueOf throws on null. encodeTime returns the
					// WEEKDAY and WEEKEND series, which are stored in separate files.
					stats = new Stats(holidays.size()); 
					DayOfWeek lastDay = DayOfWeek.valueOf((String)mlProperties.get("LAST_DAY"));
					Map<String,List<Double>> map = TimeEncoder.encodeTime(data, timestampPattern, zoneId, interval, holidays, lastDay, stats);
					rpcaData = map.get("WEEKDAY");
					rpcaWeekendData = map.get("WEEKEND");
				}
				LOGGER.log(Level.FINE,"Encoding timestamps for RPCA with interval {0}",interval);
			}
			else if(scheme == Model.EncodingScheme.TIME_EVENT) {
				// TIME_EVENT takes its interval from getAggregationInterval rather than
				// getInterval, and it leaves stats null, so no weekendstats.ser is written for it.
				int interval = TimeEncoder.getAggregationInterval(priority, mlProperties);
				rpcaData = TimeEncoder.encodeCount(data, timestampPattern, zoneId, interval).get("DATA");
				LOGGER.log(Level.FINE,"Feeding aggregated data to RPCA...");
			}
			
			RPCAParameters rpcaParams = new RPCAParameters();
			// Threshold and row count are 0, and the ADF and forced-differencing steps are off.
			// The window comes from RPCA_WINDOW, which must be present as a String holding an
			// integer.
			rpcaParams.setDoADFT(false).setForceDiff(false).setThreshold(0.0).setnRows(0)
			.setRedisParams(redisParams).setWindow(Integer.parseInt((String) mlProperties.get("RPCA_WINDOW")));
			OutlierDetector outlier = new OutlierDetector(rpcaParams);
			// A null modelId means no model exists yet; createModel returns the new id, which
			// replaces the field and is what call() returns.
			if(modelId == null) {
				LOGGER.log(Level.FINE,"Training RPCA model");
				modelId = outlier.createModel(modelDirectoryPath, rpcaData);
				// Weekend data exists only under TIME with weekends configured, and it is written
				// into the model's own directory as <id>-weekend.csv.
				if(holidays != null && scheme ==Model.EncodingScheme.TIME) {
					OutlierDetector weekendOutlier = new OutlierDetector(rpcaParams);
					String path = modelDirectoryPath + File.separator + modelId + File.separator + modelId + "-weekend.csv";
					weekendOutlier.writeTrainingDataToFile(modelId, path, null, null, rpcaWeekendData, ",");
				}
			}
			else {
				LOGGER.log(Level.FINE,"Updating RPCA model {0}",modelId);
				// An empty weekday batch skips the update. If the stored model cannot be updated,
				// <id>.csv is overwritten with this batch only, which discards the earlier
				// training data.
				if(rpcaData.size() != 0) {
					try {
						outlier.updateModel(modelId,modelDirectoryPath,rpcaData);
					}
					catch(MLException e) {
						String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv"; 
						LOGGER.log(Level.SEVERE, "Model corrupted! Rewriting file {0}", dataPath);
						Utils.writeListAsFile(rpcaData, dataPath);
					}
				} 
				// The weekend file follows the same rule: it is appended when possible and
				// otherwise overwritten with this batch's weekend values.
				if(rpcaWeekendData != null && rpcaWeekendData.size() !=0) {
					OutlierDetector weekendOutlier = new OutlierDetector(rpcaParams);
					String path = modelDirectoryPath + File.separator + modelId + File.separator + modelId + "-weekend.csv";
					try {
					weekendOutlier.updateDataFile(path,null, rpcaWeekendData,null, ",", modelId);
					}
					catch(MLException e) {
						LOGGER.log(Level.SEVERE, "Model corrupted! Rewriting file {0}", path);
						Utils.writeListAsFile(rpcaWeekendData, path);
					}
				}
			}
			// stats is non-null only under TIME, after the encoder has filled it. A failed Redis
			// push is only logged at INFO, and the disk copy in weekendstats.ser is written either
			// way.
			if(stats != null) {
				String modelTag = "weekendstats.ser";
				String countObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
				if(enableRedis) {
					try {
						RedisCache.pushModel(modelId, modelTag, stats,redisDatabase,password);
					}
					catch(Exception e) {
						LOGGER.log(Level.INFO,"{0}#{1} key could not be updated in Redis.", new Object[] {modelId,modelTag});
					}
				}
				Utils.writeObjectIntoDisk(stats, countObjectPath);
			}
		}
		
		else if(algorithm == Model.MLAlgorithm.MARKOV_CHAIN) {
			// Each event becomes one sequence with one word per configured field, and the field
			// count is passed to MarkovParameters as the sequence length.
			List<String[]> sequences = eventsToString(timestampPattern, zoneId, holidays);
			MarkovParameters markovParameters = new MarkovParameters(markovThresholdType,fields.size(),0.0,redisParams);
			MarkovChain markovChain = new MarkovChain(markovParameters);
			if(modelId == null) {
				LOGGER.log(Level.FINE, "Training Markov Chain Model");
				modelId = markovChain.createModel(null, null, null, sequences, modelDirectoryPath);
			}
			else {
				LOGGER.log(Level.FINE, "Updating Markov Chain Model {0}",modelId);
				try {
					markovChain.updateModel(null, null, null, sequences, modelDirectoryPath, modelId, true);
				}
				catch(MLException e) {
					String modelTag = "markovModel.ser";
					String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
					LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
					MarkovChainModel markovChainModel = new MarkovChainModel();
					markovChainModel.train(sequences, markovParameters);
					Utils.writeObjectIntoDisk(markovChainModel,modelPath);
				}
			}
			
		}
		else if(algorithm == Model.MLAlgorithm.EMA) {
			// Each event becomes a "timestamp,1" record, so the EMA input is one unit per event at
			// that event's time.
			for(Event event: events) {
				data.add(event.get(timeField)+",1");
			}
			int aggregationInterval = TimeEncoder.getAggregationInterval(priority, mlProperties);
			EMAParameters parameters = new EMAParameters();
			// The literal 4 sets both the number of points and the number of standard deviations;
			// the recovery path below passes 4, 4 again to processTimestamps.
			parameters.setAggregationInterval(aggregationInterval).setNoOfPoints(4)
			.setZoneId(zoneId).setTimestampPattern(timestampPattern).setRedisParams(redisParams).setNoOfStds(4);
			EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
			if(modelId == null) {
				LOGGER.log(Level.FINE,"Training EMA Model");
				modelId = ema.createModel(data, ",", modelDirectoryPath);
			}
			else {
				LOGGER.log(Level.FINE,"Updating EMA Model {0}",modelId);
				try {
					ema.updateModel(data, ",", modelDirectoryPath, modelId);
				}
				catch(MLException e) {
					// Recovery rebuilds the model from this batch only and sets its last timestamp
					// to the final record's time in epoch milliseconds. For example, a record 10
					// seconds after the epoch gives 10 × 1000 = 10000. This needs at least one
					// record.
					EMAModel model = EMAOutlierDetector.processTimestamps(data, ",", aggregationInterval, 4, 4
								, timestampPattern, zoneId);
					String[] values = data.get(data.size()-1).split(",");
					LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
					model.setLastTimestamp(date.atZone(zoneId).toEpochSecond()*1000);
					String modelTag = "EMAModel.ser";
					String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
					LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
					Utils.writeObjectIntoDisk(model,modelPath);
				}
			}
		}
		
		// Users are taken from the first field.
		else if(algorithm == Model.MLAlgorithm.EMA_UNIVERSAL) {
			// users is kept index-aligned with data, one entry per event, and is passed with it to
			// every EMA call; fields must have at least one entry.
			List<String>users = new ArrayList<String>();
			for(Event event: events) {
				data.add(event.get(timeField)+",1");
				users.add(event.get(fields.get(0)));
			}
			int aggregationInterval = TimeEncoder.getAggregationInterval(priority, mlProperties);
			EMAParameters parameters = new EMAParameters();
			parameters.setAggregationInterval(aggregationInterval).setNoOfPoints(4)
			.setZoneId(config.getZoneId()).setTimestampPattern(config.getTimestampPattern()).setRedisParams(redisParams).setNoOfStds(4);
			EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
			if(modelId == null) {
				LOGGER.log(Level.FINE,"Training EMA Model");
				modelId = ema.createModel(data, users, ",", modelDirectoryPath);
			}
			else {
				LOGGER.log(Level.FINE,"Updating EMA Model {0}",modelId);
				try {
					ema.updateModel(data, users, ",", modelDirectoryPath, modelId);
				}
				catch(MLException e) {
					// This is the same recovery as the EMA branch, with the per-event users
					// included when the model is rebuilt.
					EMAModel model = EMAOutlierDetector.processTimestamps(data, users, ",", aggregationInterval, 4, 4, 
							timestampPattern, zoneId);
					String[] values = data.get(data.size()-1).split(",");
					LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
					model.setLastTimestamp(date.atZone(zoneId).toEpochSecond()*1000);
					String modelTag = "EMAModel.ser";
					String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
					LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
					Utils.writeObjectIntoDisk(model,modelPath);
				}
			}
		} // EMA UNIVERSAL
		else if(algorithm == Model.MLAlgorithm.EMA_NONSEASONAL) {
			// Uses the instance aggregationInterval and noOfTrainPoints validated in the
			// constructor, not a priority-derived interval, and adds setNoTrainPoints, which the
			// other EMA branches do not call.
			for(Event event: events) {
				data.add(event.get(timeField)+",1");
			}
			EMAParameters parameters = new EMAParameters();
			parameters.setAggregationInterval(aggregationInterval).setNoOfPoints(4)
			.setZoneId(zoneId).setTimestampPattern(timestampPattern).setRedisParams(redisParams)
			.setNoOfStds(4).setNoTrainPoints(noOfTrainPoints);
			EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
			if(modelId == null) {
				LOGGER.log(Level.FINE,"Training Non Seasonal EMA Model");
				modelId = ema.createNonSeasonalModel(data, innerModelId, ",", modelDirectoryPath, startTime, endTime, daysOfWeek, isBusinessHours);
			}
			else {
				LOGGER.log(Level.FINE,"Updating Non Seasonal EMA Model {0}",modelId);
				// Unlike the other branches, an MLException from this update is not caught and
				// propagates out of call().
				ema.updateNonSeasonalModel(data, ",", modelDirectoryPath, modelId, innerModelId, startTime, endTime, daysOfWeek, isBusinessHours);
			}
		} // Non Seasonal EMA
		// Returns the given id after an update, or the newly created one. If algorithm matches no
		// branch, the incoming modelId comes back unchanged with nothing trained.
		return modelId;
	}
	
	/**
	 * Turns each event into a word array aligned with fields. The time field becomes its encoded
	 * value as a decimal string, using 60 as the interval, the holidays list and no stats. Every
	 * other field becomes "<index>-<value>"; for example, GET at index 2 gives "2-GET", so equal
	 * values in different fields stay distinct words. DelimiterRemovalCheckThread parses keys in
	 * exactly this form.
	 */
	private List<String[]> eventsToString(String timestampPattern, ZoneId zoneId, List<DayOfWeek>holidays){
		List<String[]>result = new ArrayList<String[]>();
		for(Event event : events) {
			String[]words = new String[fields.size()];
			for(int i =0;i<fields.size();i++) {	
				String field = fields.get(i);
				if(field.equals(timeField)) {
					LOGGER.log(Level.FINE, "Encoding Time field of data");
					Double encodedValue = TimeEncoder.encodeTimestamp(event.get(field), timestampPattern, zoneId,60, holidays,null);
					words[i] = encodedValue.toString();
				}
				else {
					words[i] = i + "-" + event.get(field);
				}
			}
			result.add(words);
		}
		return result;
	}

}
