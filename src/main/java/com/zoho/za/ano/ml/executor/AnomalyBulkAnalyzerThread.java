/*
 * Scores a batch of events for anomalies by running one of five model types, picked by the
 * algorithm field: RPCA, EMA, per-user EMA, Markov chain or non-seasonal EMA. call() reads
 * settings from the config and properties, builds input rows from each event's time field (plus
 * the first listed field for per-user EMA, or every listed field for Markov), passes them to the
 * matching library detector with the model directory and Redis settings, and turns the detector
 * output into Score objects. The RPCA time path also loads and saves a per-model Stats object,
 * trying Redis first and falling back to disk. When the RPCA, EMA, per-user EMA or Markov detector
 * throws MLException, the stored series or model file is rebuilt from the current batch and call()
 * returns without scoring it.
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
import com.zlabs.ml.sequencemining.markovchain.QueryResult;
import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ano.ml.model.Stats;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Perform the real work of Anomaly Analysis: scores a batch of events
 * with the configured algorithm (RPCA, EMA or Markov Chain).
 */
public class AnomalyBulkAnalyzerThread implements Callable<List<Score>> {
    
    private String modelId;
    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
    /**
     * Selects the branch taken in call(); any value without a branch there yields an empty score
     * list.
     */
    private Model.MLAlgorithm algorithm;
    private Model.Priority priority;
    private Model.EncodingScheme scheme;
    private List<Event> events;
    /**
     * Only the per-user EMA branch, which reads the first entry as the user, and the Markov
     * branch, which reads every entry, use this list.
     */
    private List<String> fields;
    private String timeField;
    /**
     * Static, so one flag is shared by every instance, including ones already running; call()
     * reads it to decide whether Redis is consulted and passes it to each detector.
     */
    private static boolean redisUp;
    /**
     * This field and the ones through isBusinessHours are set only by the second constructor and
     * read only by the non-seasonal EMA branch.
     */
    private int noOfTrainPoints=0;
    private int aggregationInterval=0;
    private String innerModelId=null;
    private int startTime;
    private int endTime=-1;
    private DayOfWeek[] daysOfWeek=null;
    private boolean isBusinessHours=false;
    private static final Logger LOGGER = Logger.getLogger(AnomalyBulkAnalyzerThread.class.getName());
    
    /**
     * Changing this flag affects every instance; call() reads it at several points, so a change
     * while a call is running can take effect partway through.
     */
    public static boolean isRedisUp() {
        return redisUp;
    }

    public static void setRedisUp(boolean redisUp) {
        AnomalyBulkAnalyzerThread.redisUp = redisUp;
    }

    public String getModelId() {
        return modelId;
    }

    public AnomalyAnalyzerConfig getConfig() {
        return config;
    }

    public Properties getMlProperties() {
        return mlProperties;
    }

    public Model.MLAlgorithm getAlgorithm() {
        return algorithm;
    }

    public Model.Priority getPriority() {
        return priority;
    }

    public Model.EncodingScheme getScheme() {
        return scheme;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<String> getFields() {
        return fields;
    }

    public String getTimeField() {
        return timeField;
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
    
    /**
     * Checks every argument except events and fields for null. call() iterates events in every
     * branch, and the per-user EMA and Markov branches also read fields, so those need non-null
     * lists there.
     */
    public AnomalyBulkAnalyzerThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties,
            List<Event> events, List<String> fields , String timeField, Model.MLAlgorithm algorithm,
            Model.Priority priority, Model.EncodingScheme scheme) throws Exception {
        if(config == null || mlProperties == null || modelId == null || algorithm == null
                || priority == null || scheme == null || timeField == null) {
            throw new Exception("Parameters necessary for clustering are null!");
        }
        this.modelId = modelId;
        this.config = config;
        this.mlProperties = mlProperties;
        this.events = events;
        this.fields = fields;
        this.timeField = timeField;
        this.algorithm = algorithm;
        this.priority = priority;
        this.scheme = scheme;
    }

    /**
     * Fixes the algorithm to non-seasonal EMA and leaves priority, scheme and fields null, so
     * call() can only take that branch. Both counts must be positive; timeField is not checked
     * here.
     */
    public AnomalyBulkAnalyzerThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties,
                             List<Event> events, String timeField,int noOfTrainPoints,int aggregationInterval,
                         String innerModelId,int startTime,int endTime,DayOfWeek[] daysOfWeek,boolean isBusinessHours) throws Exception {
        if(config == null || mlProperties == null || modelId == null) {
            throw new Exception("Parameters necessary for clustering are null!");
        }
        else if(aggregationInterval <=0 || noOfTrainPoints <= 0)
                throw new Exception("Aggregation Interval and No of Train Points must be greater than zero for Non Seasonal EMA Models!");
        this.modelId = modelId;
        this.config = config;
        this.mlProperties = mlProperties;
        this.events = events;
        this.timeField = timeField;
        this.algorithm=Model.MLAlgorithm.EMA_NONSEASONAL;
        this.aggregationInterval=aggregationInterval;
        this.noOfTrainPoints=noOfTrainPoints;
        this.innerModelId=innerModelId;
        this.startTime=startTime;
        this.endTime=endTime;
        this.daysOfWeek=daysOfWeek;
        this.isBusinessHours=isBusinessHours;
    }

    /**
     * Runs the branch for the configured algorithm and returns the scores it builds. Redis is used
     * only when the ENABLE_REDIS property is true and the static flag is up.
     */
    @Override
    public List<Score> call() throws Exception {
        List<Score> scores = new ArrayList<>();
        String modelDirectoryPath = config.getModelStorePath();
        String timestampPattern = config.getTimestampPattern();
        ZoneId zoneId = config.getZoneId();
        boolean enableRedis = Boolean.parseBoolean(this.mlProperties.getProperty("ENABLE_REDIS"));
        // Integer.parseInt throws NumberFormatException when REDIS_DATABASE is absent or not a
        // number, so every algorithm needs this property set.
        int redisDatabase = Integer.parseInt(this.mlProperties.getProperty("REDIS_DATABASE"));
        String password = config.getRedisPassword();
        RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
        List<String> data = new ArrayList<>();
        // WEEKENDS is a comma-separated list of DayOfWeek names, e.g. "SATURDAY,SUNDAY" gives
        // [SATURDAY, SUNDAY]. valueOf is case-sensitive and the parts are not trimmed, so "
        // SUNDAY" throws IllegalArgumentException. When the property is absent, holidays stays
        // null, which selects the single-series RPCA encoding below.
        Object weekend = this.mlProperties.get("WEEKENDS");
        List<DayOfWeek> holidays = null;
        if(weekend != null) {
            holidays = new ArrayList<>();
            String[] hols = weekend.toString().split(",");
            for(int i=0;i<hols.length;i++) {
                holidays.add(DayOfWeek.valueOf(hols[i]));
            }
        }
        // Stays 0 for the EMA and Markov branches; only the RPCA branch sets it from the priority,
        // and it is copied into reported scores.
        int interval = 0;
        if(algorithm == Model.MLAlgorithm.RPCA) {
            List<Double> rpcaData = null, rpcaWeekendData = null, weekIndices = null, weekendIndices = null;
            List<Integer> anomalies = null, weekendAnomalies = null;
            List<Double> indexMapping = null;
            boolean checkLastValue = false, incrementLastValue = false;
            Stats stats = null;
            // RPCA works on the raw timestamp strings of the events, in event order.
            for (Event event : this.events) {
                data.add(event.get(this.timeField));
            }
            if (this.scheme == Model.EncodingScheme.TIME) {
                // TIME encodes each timestamp by the time of day it falls in, using an interval
                // taken from the priority, with counts kept in a Stats object stored per model.
                interval = TimeEncoder.getInterval(this.priority, this.mlProperties);
                String modelTag = "weekendstats.ser";
                String countObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
                boolean keyNotFound = false;
                // A null result or any exception from Redis sets keyNotFound, which sends the load
                // to the disk copy below.
                if(enableRedis && redisUp) {
                    try{
                        stats = (Stats) RedisCache.getModel(modelId, modelTag, redisDatabase, password);
                        if(stats == null){
                            LOGGER.log(Level.SEVERE, "{0}#{1} key was not found in Redis.", new Object[]{modelId,modelTag});
                            keyNotFound = true;
                        }
                    } catch(Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while accessing {0}#{1} key in Redis.", new Object[]{modelId,modelTag});
                        keyNotFound = true;
                    } 
                }
                boolean olderStatsModel = false;
                // When the disk read also fails, a new Stats sized by the number of weekend days
                // (0 when WEEKENDS is unset) is created, and olderStatsModel forces it to be
                // written to disk after encoding.
                if(keyNotFound || !enableRedis || !redisUp) {
                    try{
                        stats = (Stats) Utils.readObjectFromDisk(countObjectPath);
                    } catch(Exception e) {
                        if(holidays == null) {
                            stats = new Stats(0);
                        }
                        else {
                            stats = new Stats(holidays.size());
                        }
                        olderStatsModel = true;
                    }
                    // Reset so that a failed Redis read by itself does not force a disk write once
                    // the disk copy has loaded; only a failed Redis push sets it again.
                    keyNotFound = false;
                }
                // Without weekends, the series is encoded as one list. Afterwards the first and
                // last points are replaced by their day encoding, the last point read from the
                // last event and the first from the first event. The last point is removed and
                // re-added at the end, and the first is removed and re-inserted at 0, so list
                // length and order stay the same. Needs at least one event, otherwise data.get(0)
                // throws.
                if(holidays == null) {
                    int lastDataIndex = data.size()-1;
                    Map<String, List<Double>> map = TimeEncoder.encodeTimestamps(data, timestampPattern, zoneId, interval, holidays, stats);
                    rpcaData = map.get("DATA");
                    indexMapping = map.get("INDEX_MAPPING");
                    int lastRpcaIndex = rpcaData.size()-1;
                    String lastValue = TimeEncoder.getDayEncoding(data.get(lastDataIndex), timestampPattern, zoneId, rpcaData.get(lastRpcaIndex));
                    rpcaData.remove(lastRpcaIndex);
                    rpcaData.add(Double.parseDouble(lastValue));
                    
                    String firstValue = TimeEncoder.getDayEncoding(data.get(0), timestampPattern, zoneId, rpcaData.get(0));
                    rpcaData.remove(0);
                    rpcaData.add(0, Double.parseDouble(firstValue));
                }
                else {
                    // With weekends set, LAST_DAY must be present and a DayOfWeek name, otherwise
                    // valueOf throws. The encoder splits the series into weekday and weekend
                    // lists, and the two index lists record the event position, stored as a
                    // Double, behind each entry.
                    DayOfWeek lastDay = DayOfWeek.valueOf((String)this.mlProperties.get("LAST_DAY"));
                    Map<String, List<Double>> map = TimeEncoder.encodeTime(data, timestampPattern, zoneId, interval, holidays, lastDay, stats);
                    rpcaData = map.get("WEEKDAY");
                    rpcaWeekendData = map.get("WEEKEND");
                    weekIndices = map.get("WEEK_INDICES");
                    weekendIndices = map.get("WEEKEND_INDICES");
                }
                // The encoders update stats, so it is pushed back to Redis; a failed push marks it
                // for a disk write.
                if(enableRedis && redisUp) {
                    try{
                        RedisCache.pushModel(modelId,modelTag,stats,redisDatabase,password);
                    } catch(Exception e1) {
                        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId,modelTag});
                        keyNotFound = true;
                    }
                }
                // The disk copy is written when Redis is disabled or down, when the push failed,
                // or when stats was newly created.
                if(keyNotFound || !enableRedis || olderStatsModel || !redisUp) {
                    Utils.writeObjectIntoDisk(stats, countObjectPath);
                }
                // checkLastValue is set for TIME and incrementLastValue for TIME_EVENT; both go to
                // the RPCA parameters below.
                checkLastValue = true;
            }
            else if (this.scheme == Model.EncodingScheme.TIME_EVENT) {
                LOGGER.log(Level.FINE, "Aggregating data for Model {0}", this.modelId);
                // TIME_EVENT counts events per aggregation interval; INDEX_MAPPING gives each
                // event's bucket position, and the scoring loop below uses that position as the
                // key into the detector's explanations.
                interval = TimeEncoder.getAggregationInterval(this.priority, this.mlProperties);
                Map<String, List<Double>> map = TimeEncoder.encodeCount(data, timestampPattern, zoneId, interval);
                rpcaData = map.get("DATA");
                indexMapping = map.get("INDEX_MAPPING");
                incrementLastValue = true;
            }
            RPCAParameters rpcaParams = new RPCAParameters();
            // RPCA_WINDOW must be a numeric property. The same parameter object also configures
            // the weekend detector.
            rpcaParams.setDoADFT(false).setForceDiff(false).setCheckLastValue(checkLastValue).setnRows(0).setIncrementLastValue(incrementLastValue).setThreshold(0).setRedisParams(redisParams).setWindow(Integer.parseInt(this.mlProperties.getProperty("RPCA_WINDOW")));
            OutlierDetector outlier = new OutlierDetector(rpcaParams);
            OutlierDetector weekendOutlier = null;
            // The detector runs only on non-empty data, so anomalies stays null when the encoded
            // series is empty.
            if(rpcaData != null && !rpcaData.isEmpty()) {
                try {
                    outlier.runModel(modelId, modelDirectoryPath, rpcaData, redisUp);
                    anomalies = outlier.getAnomalies();
                } catch(MLException e) {
                    // On MLException the current series replaces the model's CSV file and the
                    // batch gets no scores.
                    String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
                    LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", dataPath);
                    Utils.writeListAsFile(rpcaData, dataPath);
                    return scores;
                }
            }
            if(rpcaWeekendData != null && !rpcaWeekendData.isEmpty()) {
                // Weekend points are kept in a separate CSV beside the weekday one and run through
                // a second detector built with the same parameters.
                String path = modelDirectoryPath + File.separator + modelId + File.separator + modelId + "-weekend.csv";
                try {
                    weekendOutlier = new OutlierDetector(rpcaParams);
                    weekendOutlier.runModel(path, rpcaWeekendData, null, ",", modelId, redisUp);
                    weekendAnomalies = weekendOutlier.getAnomalies();
                } catch(MLException e) {
                    LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", path);
                    Utils.writeListAsFile(rpcaWeekendData, path);
                    return scores;
                }
            }
            if(this.scheme == Model.EncodingScheme.TIME) {
                // Weekend split: each event position is looked up in the weekday or weekend index
                // list to find its point in the matching series.
                if(rpcaWeekendData != null) {
                    for(int index=0;index<data.size();index++) {
                        Score score = new Score();
                        Double expected = -1.0,actual = -1.0;
                        // The index lists hold Doubles, so the int position is boxed as a Double;
                        // an Integer would never equal a stored value.
                        if(weekIndices.contains(Double.valueOf(index))) {
                            int correspondingIndex = weekIndices.indexOf(Double.valueOf(index));
                            if(anomalies != null && anomalies.contains(correspondingIndex)) {
                                Double datapoint = rpcaData.get(correspondingIndex);
                                int trainingpoints = outlier.getNoOfTrainingData();
                                // The detector's data holds the training points before this batch,
                                // so the batch position is shifted by the training count.
                                expected = this.getExpectedValue(outlier, correspondingIndex+trainingpoints, datapoint);
                                actual = rpcaData.get(correspondingIndex);
                            }
                        }
                        else if(weekendIndices.contains(Double.valueOf(index))) {
                            int correspondingIndex = weekendIndices.indexOf(Double.valueOf(index));
                            if(weekendAnomalies != null && weekendAnomalies.contains(correspondingIndex)) {
                                Double datapoint = rpcaWeekendData.get(correspondingIndex);
                                int trainingpoints = weekendOutlier.getNoOfTrainingData();
                                expected = this.getExpectedValue(weekendOutlier, correspondingIndex+trainingpoints, datapoint);
                                actual = rpcaWeekendData.get(correspondingIndex);
                            }
                        }
                        else {
                            score.setScore(0);
                            scores.add(score);
                            continue;
                        }
                        // expected stays -1 when the point is not an anomaly or when
                        // getExpectedValue found no reference point; both cases go to the rare-day
                        // check below.
                        if(expected.doubleValue() != -1) {
                            if(expected.doubleValue() == 0) {
                                expected = 0.00000001;
                            }
                            // The score is the gap in encoded units divided by 8, capped at 1.
                            // Example: expected 10, actual 9 gives 0.125; expected 5, actual 13
                            // gives 1.
                            double anomalyScore = Math.abs((expected.doubleValue() - actual.doubleValue())/8);
                            if(anomalyScore > 1) {
                                anomalyScore = 1;
                            }
                            // 0.099 times 8 means the gap must exceed about 0.792 encoded units
                            // before the expected and actual values are reported; otherwise the
                            // score is 0.
                            if(anomalyScore > 0.099) {
                                LOGGER.log(Level.FINE, "RPCA anomaly detected in Model {0} : Expected = {1}, Actual = {2}", new Object[]{modelId,expected,actual});
                                score.setExpectedValue(expected.intValue());
                                score.setInterval(interval);
                                score.setActualValue(actual.intValue());
                                score.setScore(anomalyScore);
                            }
                            else {
                                score.setScore(0);
                            }
                        }
                        else {
                            // result[0] is the weekend index, -1 for a weekday, and result[1] is
                            // the value reported as actual.
                            int[] result = TimeEncoder.getWeekendIndex(data.get(index), timestampPattern, zoneId, holidays, interval);
                            int weekendIndex = result[0];
                            actual = Double.valueOf(result[1]);
                            if(weekendIndex == -1) {
                                // Weekday check: the event's day index is read from a Stats built
                                // for this event alone, and that entry is averaged over every key
                                // of the stored daily counts. Example: four keys with values 0, 0,
                                // 1, 0 average to 0.25, so the event scores 1 with expected -2.
                                // With two or fewer keys, setScore is never called for this score.
                                Map<Integer,int[]> dailyCount = stats.getDailyCount();
                                Stats eventStats = new Stats(0);
                                TimeEncoder.encodeTimestamp(data.get(index), timestampPattern, zoneId, interval, holidays, eventStats);
                                int statsIndex = eventStats.getDayIndex();
                                double sum = 0;
                                if(dailyCount.size() > 2) {
                                    for(Integer month : dailyCount.keySet()) {
                                        sum += dailyCount.get(month)[statsIndex];
                                    }
                                    if(sum/dailyCount.size() <= 0.25) {
                                        score.setExpectedValue(-2);
                                        score.setInterval(interval);
                                        score.setActualValue(actual.intValue());
                                        double anomalyScore = 1;
                                        score.setScore(anomalyScore);
                                    }
                                    else {
                                        score.setScore(0);
                                    }
                                }
                            }
                            else {
                                // Weekend check: counts the nonzero entries of that weekend day's
                                // list, leaving out the last entry, and divides by the list size
                                // minus one. Example: [0, 0, 1, 0, 7] gives 1/4 = 0.25, so the
                                // event scores 1 with expected -1. A one-entry list gives 0.0/0 =
                                // NaN, which fails the test and scores 0.
                                List<Integer> weekendCount = stats.getWeekendCount().get(weekendIndex);
                                double sum = 0;
                                for(int i=0;i<weekendCount.size()-1;i++) {
                                    if(weekendCount.get(i)>0) {
                                        sum++;
                                    }
                                }
                                if(sum/(weekendCount.size()-1) <= 0.25) {
                                    score.setExpectedValue(-1);
                                    score.setInterval(interval);
                                    score.setActualValue(actual.intValue());
                                    double anomalyScore = 1;
                                    score.setScore(anomalyScore);
                                }
                                else {
                                    score.setScore(0);
                                }
                            }
                        }
                        scores.add(score);
                    }
                }
                else {
                    // Single series: indexMapping gives each event's position in rpcaData. An
                    // event sharing its position with the previous event scores 0, so only the
                    // first event at each position is scored.
                    for(int index=0;index<data.size();index++) {
                        Score score = new Score();
                        Double expected = -1.0,actual=0.0;
                        if((index > 0) && indexMapping.get(index).equals(indexMapping.get(index-1))) {
                            score.setScore(0);
                            scores.add(score);
                        }
                        else {
                            int mappedIndex = indexMapping.get(index).intValue();
                            actual = rpcaData.get(mappedIndex);
                            // This reads anomalies directly, so it relies on the detector having
                            // run, which needs a non-empty rpcaData.
                            if(anomalies.contains(mappedIndex)) {
                                Double datapoint = rpcaData.get(mappedIndex);
                                // The detector's data holds the training points before this batch,
                                // so the series position is shifted by the training count.
                                expected = this.getExpectedValue(outlier, mappedIndex+outlier.getNoOfTrainingData(), datapoint);
                                if(expected.doubleValue() == 0) {
                                    expected = 0.00000001;
                                }
                                // Same scoring as the weekend split: the gap divided by 8, capped
                                // at 1, and reported only above 0.099.
                                double anomalyScore = Math.abs((expected.doubleValue() - actual.doubleValue())/8);
                                if(anomalyScore > 1) {
                                    anomalyScore = 1;
                                }
                                if(anomalyScore > 0.099) {
                                    LOGGER.log(Level.FINE, "RPCA anomaly detected in Model {0} : Expected = {1}, Actual = {2}", new Object[]{modelId,expected,actual});
                                    score.setExpectedValue(expected.intValue());
                                    score.setInterval(interval);
                                    score.setActualValue(actual.intValue());
                                    score.setScore(anomalyScore);
                                }
                                else {
                                    score.setScore(0);
                                }
                            }
                            else {
                                // Non-anomalous points get the same weekday rare-day check as
                                // above. When the average is above 0.25 or there are two or fewer
                                // keys, setScore is not called.
                                Map<Integer,int[]> dailyCount = stats.getDailyCount();
                                Stats eventStats = new Stats(0);
                                TimeEncoder.encodeTimestamp(data.get(index), timestampPattern, zoneId, interval, holidays, eventStats);
                                int statsIndex = eventStats.getDayIndex();
                                double sum = 0;
                                if(dailyCount.size() > 2) {
                                    for(Integer month : dailyCount.keySet()) {
                                        sum += dailyCount.get(month)[statsIndex];
                                    }
                                    if(sum/dailyCount.size() <= 0.25) {
                                        score.setExpectedValue(-2);
                                        score.setInterval(interval);
                                        score.setActualValue(actual.intValue());
                                        double anomalyScore = 1;
                                        score.setScore(anomalyScore);
                                    }
                                }
                            }
                            scores.add(score);
                        }
                    }
                }
            }
            // TIME_EVENT scoring uses the detector's explanations, keyed by bucket position. An
            // event followed by another in the same bucket scores 0, so only the last event of
            // each bucket carries the bucket's score.
            if (this.scheme == Model.EncodingScheme.TIME_EVENT) {
                Map<Integer,Map<String,Double>> explanations = outlier.getExplanation();
                for (int index=0;index<data.size();index++) {
                    Score score = new Score();
                    Double expected = -1.0,actual = -1.0;
                    if(index != (data.size()-1) && indexMapping.get(index).equals(indexMapping.get(index+1))) {
                        score.setScore(0);
                        scores.add(score);
                    }
                    else {
                        Map<String,Double> explanation = explanations.get(indexMapping.get(index).intValue());
                        if(explanation == null) {
                            score.setScore(0);
                        }
                        else {
                            expected = explanation.get("Expected");
                            // The actual count is truncated to an int, and a bucket below its
                            // expected count scores 0, so only increases are scored.
                            actual = (new Double(explanation.get("Actual").intValue()));
                            if(expected > actual) {
                                score.setScore(0);
                            }
                            else {
                                if(expected.doubleValue() == 0) {
                                    expected = 0.00000001;
                                }
                                // The score is the gap relative to expected, capped at 1. Example:
                                // expected 10, actual 15 gives 0.5; expected 0 with actual 3
                                // becomes 3/1e-8 and is capped to 1. A score of 0.099 or less
                                // leaves setScore uncalled.
                                double anomalyScore = Math.abs((expected.doubleValue() - actual.doubleValue())/expected.doubleValue());
                                if(anomalyScore > 1) {
                                    anomalyScore = 1;
                                }
                                if(anomalyScore > 0.099) {
                                    LOGGER.log(Level.FINE, "RPCA anomaly detected in Model {0} : Expected = {1}, Actual = {2}", new Object[]{modelId,expected,actual});
                                    score.setExpectedValue(expected.intValue());
                                    score.setInterval(interval);
                                    score.setActualValue(actual);
                                    score.setScore(anomalyScore);
                                    // The average is taken over the detector's data before this
                                    // event's bucket, training history included.
                                    double[] dataPoints = Arrays.stream(outlier.getData()).limit(outlier.getNoOfTrainingData()+indexMapping.get(index).intValue()).toArray();
                                    // StatUtils.mean returns NaN when the limit is 0, i.e. the
                                    // first bucket with no training history.
                                    score.setAverage(StatUtils.mean(dataPoints));
                                }
                            }
                        }
                        scores.add(score);
                    }
                }
            }
        }
        else if(algorithm == Model.MLAlgorithm.EMA) {
            // Each event becomes a "timestamp,1" row, a count of one, and is split on the comma by
            // the detector.
            LOGGER.log(Level.FINE, "Querying EMA {0}", this.modelId);
            for (Event event : this.events) {
                data.add(event.get(this.timeField)+",1");
            }
            int aggregationInterval = TimeEncoder.getAggregationInterval(priority, mlProperties);
            EMAParameters parameters = new EMAParameters();
            // The EMA branches all use 4 points and 4 standard deviations; only the aggregation
            // interval source differs.
            parameters.setAggregationInterval(aggregationInterval).setNoOfPoints(4).setZoneId(zoneId).setTimestampPattern(timestampPattern).setRedisParams(redisParams).setNoOfStds(4);
            EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
            try {
                // The result list holds one map per result, not per event. A non-empty map is read
                // at keys 1 to 3, and each key present adds one period score to the outer score.
                List<Map<Integer, Map<String, String>>> anomalies = ema.runModel(data, ",", modelDirectoryPath,modelId, redisUp);
                anomalies.stream().forEachOrdered((anomaly) -> {
                    Score score = new Score();
                    if(anomaly.isEmpty()){
                        score.setScore(0);
                        LOGGER.log(Level.FINE, "EMA record is non anomalous");
                    }
                    else{
                        List<Score> emaAnomaly=new ArrayList<>(3);
                        for (int i = 0; i < 3; i++) {
                        Map<String, String> anomalyScores = anomaly.get(i+1);
                        if(anomalyScores!=null){
                            Score emaScore=new Score();
                            emaScore.setExpectedValue(Double.parseDouble(anomalyScores.get("THRESHOLD")));
                            emaScore.setActualValue(Double.parseDouble(anomalyScores.get("ACTUAL")));
                            emaScore.setScore(Double.parseDouble(anomalyScores.get("SCORE")));
                            emaScore.setPeriod(EMAParameters.Period.valueOf(anomalyScores.get("PERIODTYPE")));
                            emaAnomaly.add(emaScore);
                            LOGGER.log(Level.FINE, "EMA anomaly detected - Actual value = {0}, Expected Value = {1}, period = {2}",
                                    new Object[]{emaScore.getActualValue(),emaScore.getExpectedValue(),emaScore.getPeriod().toString()});
                        }
                        }
                        score.setEmaAnomaly(emaAnomaly);
                    }
                    scores.add(score);
                });  
            }
            catch(MLException e) {
                // On MLException a fresh model is built from this batch with the same interval, 4
                // points and 4 deviations, and stamped with the last event's time. data.get(size -
                // 1) throws on an empty batch.
                EMAModel model = EMAOutlierDetector.processTimestamps(data, ",", aggregationInterval, 4, 4, timestampPattern, zoneId);
                String[] values = data.get(data.size()-1).split(",");
                LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                // toEpochSecond drops fractions of a second before the conversion to milliseconds.
                model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);
                String modelTag = "EMAModel.ser";
                String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
                LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
                // Overwrites the stored EMA model, so the next run starts from this batch.
                Utils.writeObjectIntoDisk(model, modelPath);
                return scores;
            }     

        }
        else if(algorithm == Model.MLAlgorithm.EMA_UNIVERSAL) {
            // users is kept parallel to data: entry i is the first listed field of event i, so
            // per-user EMA needs a non-empty fields list.
            final List<String> users=new ArrayList<>();
            for (Event event : this.events) {
                data.add(event.get(this.timeField)+",1");   
                users.add(event.get(this.fields.get(0)));
            }
            int aggregationInterval = TimeEncoder.getAggregationInterval(priority, mlProperties);
            EMAParameters parameters = new EMAParameters();
            parameters.setAggregationInterval(aggregationInterval).setNoOfPoints(4).setZoneId(zoneId).setTimestampPattern(timestampPattern).setRedisParams(redisParams).setNoOfStds(4);
            EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
            try{
                // This overload returns one flat map per result, giving at most one period score
                // per outer score.
                List<Map<String, String>> anomalies = ema.runModel(data, users, ",", modelDirectoryPath, modelId, redisUp);
                anomalies.stream().forEachOrdered((anomaly) -> {
                    Score score = new Score();
                    if(anomaly.isEmpty()){
                        score.setScore(0);
                    }  
                    else{
                        List<Score> emaAnomaly=new ArrayList<>();
                        Score emaScore=new Score();
                        emaScore.setExpectedValue(Double.parseDouble(anomaly.get("THRESHOLD")));
                        emaScore.setActualValue(Double.parseDouble(anomaly.get("ACTUAL")));
                        emaScore.setScore(Double.parseDouble(anomaly.get("SCORE")));
                        emaScore.setPeriod(EMAParameters.Period.valueOf(anomaly.get("PERIODTYPE")));
                        emaAnomaly.add(emaScore);
                        score.setEmaAnomaly(emaAnomaly);
                    }
                    scores.add(score);
                });
            }
        catch(MLException e)
        {
            // Same rebuild as plain EMA, but the users list is passed too; an empty batch makes
            // data.get(size - 1) throw.
            EMAModel model = EMAOutlierDetector.processTimestamps(data,users, ",", aggregationInterval, 4, 4, timestampPattern, zoneId);
            String[] values = data.get(data.size()-1).split(",");
            LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
            model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);
            String modelTag = "EMAModel.ser";
            String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
            LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
            Utils.writeObjectIntoDisk(model, modelPath);
            return scores;
        }     
        }
        else if(algorithm == Model.MLAlgorithm.MARKOV_CHAIN) {
            // Each event becomes a row of words, one per listed field in field order.
            MarkovParameters markovParameters = new MarkovParameters(redisParams);
            MarkovChain markovChain = new MarkovChain(markovParameters);
            QueryResult queryResult = null;
            List<String[]> dataList = new ArrayList<>();
            List<List<String>> nextWords = new ArrayList<>();
            for(Event event : this.events) {
                String[] newLine = new String[this.fields.size()];
                List<String> nextWordData = new ArrayList<>();
                String word=null;
                for (int i = 0; i < this.fields.size(); i++) {
                    String field = this.fields.get(i);
                    if (field.equals(this.timeField)) {
                        LOGGER.log(Level.FINE, "Encoding Time field of data in Markov Chain Model {0}", this.modelId);
                        // The time field is encoded with a fixed interval of 60 and no Stats;
                        // holidays is null when WEEKENDS is unset.
                        Double encodedValue = TimeEncoder.encodeTimestamp(event.get(field), timestampPattern, zoneId, 60, holidays, null);
                        word=encodedValue.toString();
                    }
                    else {
                        // Other fields get their position as a prefix, e.g. value "login" in field
                        // 2 becomes "2-login", so equal values in different fields are different
                        // words.
                        word = i+"-"+event.get(field);
                    }
                    newLine[i] = word;
                    
                    if(i!=this.fields.size()-1){
                        nextWordData.add(word);
                    }
                }
                dataList.add(newLine);
                nextWords.add(nextWordData);
            }
            try{
            // Queries the stored chain with the whole batch; the result lists are read below by
            // row position.
            queryResult = markovChain.runModel(modelId, modelDirectoryPath, null, null, null, dataList, MarkovParameters.QueryResultType.DEFAULT, true, redisUp);
            }
            catch(MLException e) {
                String modelTag = "markovModel.ser";
                String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
                LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
                // On MLException a new chain is trained from this batch alone and overwrites
                // markovModel.ser, and the batch gets no scores.
                MarkovChainModel markovChainModel = new MarkovChainModel();
                markovChainModel.train(dataList, markovParameters);
                Utils.writeObjectIntoDisk(markovChainModel, modelPath);
                return scores;
            }
            double threshold = queryResult.getThreshold();
            LOGGER.log(Level.FINE, "Markov chain threshold = {0}, for modelID = {1}", new Object[]{threshold, modelId});
            List<Double> sequenceProbability = queryResult.getSequenceProbability();
            List<Map<String, List<String>>> nextSequenceList = queryResult.getNextPossibleSequence();
            for(int i=0;i<dataList.size();i++) {
                Double probability = sequenceProbability.get(i);
                Score score = new Score();
                // Only rows below the threshold are scored, with 1 - e^p. Example: p = -2.3 gives
                // about 0.90; p = 0 gives 0.
                if(probability < threshold) {
                    score.setScore(1 - Math.exp(probability));
                    Map<String, List<String>> nextSequenceMap = nextSequenceList.get(i);
                    // Strips the position prefix up to the first "-" from each suggested word,
                    // e.g. "2-login" becomes "login"; words without "-" are kept. Replacing the
                    // value of an existing key while iterating keySet does not add keys.
                    for(String key : nextSequenceMap.keySet()){
                        List<String> list = new ArrayList<>();
                        List<String> value = nextSequenceMap.get(key);
                        for(int j=0;j<value.size();j++){
                            String val = value.get(j);
                            int index=val.indexOf("-");
                            if(index==-1)
                                list.add(val);
                            else
                                list.add(val.substring(index+1,val.length()));
                        }
                        nextSequenceMap.put(key, list);
                    }
                    score.setTopNEvents(nextSequenceMap);
                }
                else {
                    score.setScore(0);
                }
                scores.add(score);
            }
        }
        else if(algorithm == Model.MLAlgorithm.EMA_NONSEASONAL) {
            // Uses the interval, training count and time window from the second constructor.
            // MLException is not caught here, so it reaches the caller of call().
            for (Event event : this.events) {
                data.add(event.get(this.timeField)+",1");
            }
            EMAParameters parameters = new EMAParameters();
            parameters.setAggregationInterval(this.aggregationInterval).setNoOfPoints(4).setZoneId(zoneId).setTimestampPattern(timestampPattern).setRedisParams(redisParams).setNoOfStds(4).setNoTrainPoints(this.noOfTrainPoints);
            EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
            List<Map<String, String>> anomalies = ema.runNonSeasonalModel(data, ",", modelDirectoryPath, modelId, this.innerModelId,redisUp, this.startTime, this.endTime,this.daysOfWeek,this.isBusinessHours);
            // Each result map must hold every key read below; a missing numeric key makes
            // parseDouble or valueOf throw.
            anomalies.stream().forEachOrdered((anomaly) -> {
                Score score = new Score();
                score.setExpectedValue(Double.parseDouble(anomaly.get("EXPECTED")));
                score.setThreshold(Double.parseDouble(anomaly.get("THRESHOLD")));
                score.setActualValue(Double.parseDouble(anomaly.get("ACTUAL")));
                score.setScore(Double.parseDouble(anomaly.get("SCORE")));
                score.setPeriod(EMAParameters.Period.valueOf(anomaly.get("PERIODTYPE")));
                score.setFromCurrentInterval(Boolean.valueOf(anomaly.get("ISCURR")));
                score.setNextIntervalTimeStamp(Long.valueOf(anomaly.get("NEXTINTERVALTIMESTAMP")));
                scores.add(score);
            });
        }
        return scores;
    }

    /**
     * Takes the detector's points from the previous day around anomalyIndex, which is a position
     * in the detector's full data, training history included. It returns the first such point
     * above datapoint in list order; failing that, the last point if it differs from datapoint,
     * else the second to last; -1 when there is none. Example: [3, 5, 9] with 4 gives 5, with 10
     * gives 9, with 9 gives 5; [9] with 9 gives -1. An empty list makes get(-1) throw.
     */
    private Double getExpectedValue(OutlierDetector outlier, int anomalyIndex, Double datapoint) {
        Double expected = -1.0;
        List<Double> previousDayPoints = outlier.findPreviousDayPoints(outlier.getData(), anomalyIndex);
        if(previousDayPoints != null) {
            for(Double point : previousDayPoints) {
                if(point > datapoint) {
                    expected = point;
                    break;
                }
            }
            if(expected.doubleValue() == -1) {
                int previousDaySize = previousDayPoints.size();
                if(!previousDayPoints.get(previousDaySize-1).equals(datapoint)) {
                    expected = previousDayPoints.get(previousDaySize-1);
                }
                else if(previousDaySize > 1) {
                    expected = previousDayPoints.get(previousDaySize-2);
                }
            }
        }
        return expected;
    }
}
