/*
 * Scores one incoming event against its stored anomaly model as a Callable task, returning a Score
 * or null when nothing is reported. The task dispatches on the model's algorithm: RPCA with TIME
 * or TIME_EVENT encoding, EMA, or EMA_UNIVERSAL. For RPCA TIME, per-model Stats are loaded from
 * Redis or disk, used while encoding the event timestamp, and saved back. A static access table,
 * shared by all instances, lets RPCA run only when an event lands in a new interval. When a
 * detector throws MLException, its data file or model is rewritten from the current point alone
 * and the task returns without a score.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAModel;
import com.zlabs.ml.anomalydetection.ema.EMAOutlierDetector;
import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.anomalydetection.rpca.OutlierDetector;
import com.zlabs.ml.anomalydetection.rpca.RPCAParameters;
import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Each instance is built for one model and event; the static Redis flag and access table are
 * shared across all instances and threads.
 */
public class AnomalyAnalyserThread implements Callable<Score> {

    private Model model;
    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
    private String timeField;
    
    /**
     * Read on every call to choose between Redis and disk; changed only through setRedisUp.
     */
    private static boolean redisUp;
    
    /**
     * Maps a modelId to the raw timestamp string that last triggered RPCA for it; size is held
     * near 500 by evicting ten keys once that count is reached.
     */
    private static ConcurrentHashMap<String, String> modelAccessTable = new ConcurrentHashMap<>(510);
	
    private static final Logger LOGGER = Logger.getLogger(AnomalyAnalyserThread.class.getName());

    public static boolean isRedisUp() {
        return redisUp;
    }

    public static void setRedisUp(boolean redisUp) {
        AnomalyAnalyserThread.redisUp = redisUp;
    }
    
    public Model getModel() {
        return model;
    }

    public AnomalyAnalyzerConfig getConfig() {
        return config;
    }

    public Properties getMlProperties() {
        return mlProperties;
    }

    public String getTimefield() {
        return timeField;
    }

    public void setTimefield(String timeField) {
        this.timeField = timeField;
    }
    
    /**
     * Rejects any null argument up front, so call() can dereference all four without checks.
     */
    public AnomalyAnalyserThread(Model model, AnomalyAnalyzerConfig config, Properties mlProperties, String timeField) throws Exception {
        if(model == null || config == null || mlProperties == null || timeField == null) {
            throw new Exception("Parameters cannot be null!");
        }
        this.model = model;
        this.config = config;
        this.mlProperties = mlProperties;
        this.timeField = timeField;
    }

    /**
     * Returns null when no algorithm branch matches, when RPCA is skipped for a repeated interval,
     * or when nothing crosses the score thresholds.
     */
    @Override
    public Score call() throws Exception {
        Score score = null;
        
        
        Model.MLAlgorithm algorithm = model.getAlgorithm();
        Model.Priority priority = model.getPriority();
        Model.EncodingScheme scheme = model.getScheme();
        Event event = model.getEvent();
        String modelId = model.getModelId();
        List<String> fields = model.getFieldList();
        
        
        
        String modelDirectoryPath = config.getModelStorePath();
        String timestampPattern = config.getTimestampPattern();
        ZoneId zoneId = config.getZoneId();
        // Boolean.parseBoolean yields false for a missing or non-"true" value, but
        // Integer.parseInt throws NumberFormatException if REDIS_DATABASE is absent, so that
        // property must always be set.
        boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
        int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
        String password = config.getRedisPassword();
        RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
        String data = null;
        // WEEKENDS is a comma list of exact DayOfWeek names such as "SATURDAY,SUNDAY"; a stray
        // space makes valueOf throw. A null list means no weekend handling at all.
        Object weekend = mlProperties.get("WEEKENDS");
        List<DayOfWeek> holidays = null;
        if(weekend != null) {
            holidays = new ArrayList<>();
            String[] hols = weekend.toString().split(",");
            for(int i = 0; i < hols.length; i++) {
                holidays.add(DayOfWeek.valueOf(hols[i]));
            }
        }
        // Stays 0 on the EMA paths, which never set an interval on their scores.
        int interval = 0;
        
        if(algorithm == Model.MLAlgorithm.RPCA) {
            Double rpcaData = null;
            boolean isWeekend = false, doRPCA = false, checkLastValue = false, incrementLastValue = false;
            Stats stats = null;
            // Remains -1 unless encodeTime returns a key containing WEEKEND.
            int weekendIndex = -1;

            if(scheme == Model.EncodingScheme.TIME) {
                data = event.get(timeField);
                interval = TimeEncoder.getInterval(priority, mlProperties);
                String modelTag = "weekendstats.ser";
                String countObjectPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

                // Any Redis miss or Redis exception marks the key missing so the disk copy is read
                // instead.
                boolean keyNotFound = false;
                if(enableRedis && redisUp) {
                    try {
                        stats = (Stats)RedisCache.getModel(modelId, modelTag, redisDatabase, password);
                        if(stats == null) {
                           LOGGER.log(Level.SEVERE, "{0}#{1} key was not found in Redis.", new Object[]{modelId, modelTag});
                           keyNotFound = true;
                        }
                    } catch(Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while fetching {0}#{1} key from Redis.", new Object[]{modelId, modelTag});
                        keyNotFound = true;
                    }
                }

                boolean olderStatsModel = false;
                // If the disk read also fails, fresh Stats sized by the number of weekend days are
                // created and flagged so they are written to disk below. keyNotFound is then
                // cleared, so only a failed push can set it again.
                if(keyNotFound || !enableRedis || !redisUp) {
                    try {
                        stats = (Stats)Utils.readObjectFromDisk(countObjectPath);
                    } catch(Exception e) {
                        if(holidays == null) {
                           stats = new Stats(0);
                        } else {
                           stats = new Stats(holidays.size());
                        }
                        olderStatsModel = true;
                    }
                    keyNotFound = false;
                }

                // Without weekends, the encodeTimestamp result feeds getDayEncoding, and that
                // string parsed as a double becomes the RPCA value.
                if(holidays == null) {
                    rpcaData = TimeEncoder.encodeTimestamp(data, timestampPattern, zoneId, interval, holidays, stats);
                    String lastValue = TimeEncoder.getDayEncoding(data, timestampPattern, zoneId, rpcaData);
                    rpcaData = Double.parseDouble(lastValue);
                } else {
                    // LAST_DAY is required when WEEKENDS is set; a missing value makes valueOf
                    // throw NullPointerException.
                    DayOfWeek lastDay = DayOfWeek.valueOf((String)mlProperties.get("LAST_DAY"));
                    Map<String, Double> map = TimeEncoder.encodeTime(data, timestampPattern, zoneId, interval, holidays, lastDay, stats);
                    // rpcaData ends as the value of the last key iterated. A weekend key carries
                    // its index after the seven-character prefix, for example "WEEKEND1" gives
                    // weekendIndex 1.
                    for(String key : map.keySet()) {
                        if(key.contains("WEEKEND")) {
                            weekendIndex = Integer.parseInt(key.substring(7));
                            isWeekend = true;
                        }
                        rpcaData = map.get(key);
                    }
                }
                // The Stats object handed to the encoder is pushed back to Redis; a failed push
                // routes it to disk below.
                if(enableRedis && redisUp) {
                    try {
                        RedisCache.pushModel(modelId, modelTag, stats, redisDatabase, password);
                    } catch(Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while updating {0}#{1} key in Redis.", new Object[]{modelId, modelTag});
                        keyNotFound = true;
                    }
                }



                // Disk becomes the store of record whenever Redis is off or down, the push failed,
                // or the Stats were freshly created.
                if(keyNotFound || !enableRedis || olderStatsModel || !redisUp) {
                    Utils.writeObjectIntoDisk(stats, countObjectPath);
                }

                // On the first sighting, RPCA runs with checkLastValue true. Later, the stored and
                // current timestamps are both encoded, and RPCA runs only when the encodings
                // differ, meaning a new interval. Within the same interval, doRPCA stays false and
                // no score is produced.
                String timestamp = modelAccessTable.get(modelId);
                if(timestamp == null) {
                    // Cache the current timestamp for this model. Trigger RPCA
                    doRPCA = true;
                    checkLastValue = true;
                    // Removes the first ten keys in ConcurrentHashMap iteration order, which is
                    // arbitrary, so any model may lose its entry and be treated as first seen
                    // again.
                    if(modelAccessTable.size() >= 500) {
                        int i = 0;
                        for(String key : modelAccessTable.keySet()) {
                            if(i < 10) {
                                modelAccessTable.remove(key);
                            } else if(i == 10) {
                                break;
                            }
                            i++;
                        }
                    }
                    modelAccessTable.put(modelId, data);
                } else {
                    String timestampData = TimeEncoder.getEncoding(timestamp, timestampPattern, zoneId, interval, 0.0);
                    String encodedData = TimeEncoder.getEncoding(data, timestampPattern, zoneId, interval, 0.0);
                    if(!timestampData.equals(encodedData)) {
                        // Eligible for RPCA
                        doRPCA = true;
                        checkLastValue = false;
                        modelAccessTable.put(modelId, data);
                    }
                }
            } else if(scheme == Model.EncodingScheme.TIME_EVENT) {
                LOGGER.log(Level.FINE, "Aggregating data for Model {0}", modelId);
                data = event.get(timeField);
                interval = TimeEncoder.getAggregationInterval(priority, mlProperties);
                String encoding = TimeEncoder.getEncoding(data, timestampPattern, zoneId, interval, 1.0);
                rpcaData = Double.parseDouble(encoding);
                doRPCA = true;
                incrementLastValue = true;
            }
            
            if(doRPCA) {
                RPCAParameters rpcaParams = new RPCAParameters();
                // RPCA_WINDOW must be present and numeric or parseInt throws before the detector
                // is built.
                rpcaParams.setDoADFT(false).setForceDiff(false).setCheckLastValue(checkLastValue).setnRows(0).setIncrementLastValue(incrementLastValue).setThreshold(0)
                        .setRedisParams(redisParams).setWindow(Integer.parseInt(mlProperties.getProperty("RPCA_WINDOW")));
                OutlierDetector outlier = new OutlierDetector(rpcaParams);
                // Weekend buckets keep a separate series in "<modelId>-weekend.csv" under the
                // model directory.
                if(holidays != null && scheme == Model.EncodingScheme.TIME && isWeekend) {
                    String path = modelDirectoryPath + File.separator + modelId + File.separator + modelId + "-weekend.csv";
                    try {
                        outlier.runModel(path, rpcaData, ",", modelId, redisUp);
                    } catch(MLException e) {
                        LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", path);
                        Utils.writeDoubleToFile(rpcaData, path);
                        return score;
                    }
                } else {
                    try {
                        outlier.runModel(modelId, modelDirectoryPath, rpcaData, ",", redisUp);
                    } catch(MLException e) {
                        String dataPath = modelDirectoryPath + File.separator + modelId + File.separator + modelId + ".csv";
                        LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", dataPath);
                        Utils.writeDoubleToFile(rpcaData, dataPath);
                        return score;
                    }
                }

                LOGGER.log(Level.FINE, "Performing RPCA with checkLastValue = {0}", checkLastValue);
                List<Integer> anomalies = outlier.getAnomalies();
                if(anomalies != null && anomalies.size() != 0) {
                    // -1.0 marks "no expected value found yet"; both lookups below test for it.
                    Double expected = -1.0;

                    // Expected becomes the first previous-day point above the current value,
                    // otherwise the last point, or the second-to-last if the last equals the
                    // current value. With points [3,5,8]: current 6 gives 8, current 9 gives 8,
                    // and current 8 gives 5.
                    if(scheme == Model.EncodingScheme.TIME || scheme == Model.EncodingScheme.TIME_PROCESS) {
                        List<Double> previousDayPoints = outlier.getPreviousDayPoints();
                        if(previousDayPoints != null) {
                            for(Double point : previousDayPoints) {
                                if(point > rpcaData) {
                                    expected = point;
                                    break;
                                }
                            }

                            if(expected == -1.0) {
                                int previousDaySize = previousDayPoints.size();
                                if(!previousDayPoints.get(previousDaySize - 1).equals(rpcaData)) {
                                    expected = previousDayPoints.get(previousDaySize - 1);
                                } else if(previousDaySize > 1) {
                                    expected = previousDayPoints.get(previousDaySize - 2);
                                }
                            }
                        }
                    }

                    // Falls back to the detector's explanation for the first anomaly index; Actual
                    // is truncated to an int. For TIME_EVENT, an expected value above actual
                    // returns null, so only rises are reported.
                    if(expected == -1.0) {
                        int anomaly = anomalies.get(0);
                        Map<Integer, Map<String, Double>> explanations = outlier.getExplanation();
                        Map<String, Double> explanation = explanations.get(anomaly);
                        expected = explanation.get("Expected");
                        rpcaData = new Double(explanation.get("Actual").intValue());
                        if(scheme == Model.EncodingScheme.TIME_EVENT) {
                            if(expected > rpcaData) {
                                return null;
                            }
                        }
                    }

                    // Avoids division by zero; the tiny divisor makes the ratio huge, and the
                    // clamp below caps it at 1.
                    if (expected == 0) {
                        expected = 0.00000001;
                    }

                    // Relative deviation, for example expected 10 and actual 7 gives 0.3. Actual 9
                    // gives 0.1, which passes the 0.099 cut; actual 9.5 gives 0.05, which does
                    // not.
                    double anomalyScore = Math.abs(((expected - rpcaData) / expected));

                    if(anomalyScore > 1) {
                        anomalyScore = 1;
                    }
                    if (anomalyScore > 0.099) {
                        LOGGER.log(Level.FINE, "RPCA anomaly detected in Model {0} : Expected = {1}, Actual = {2}", new Object[]{modelId, expected, rpcaData});
                        score = new Score();
                        score.setExpectedValue(expected.intValue());
                        score.setInterval(interval);
                        score.setActualValue(rpcaData.intValue());
                        score.setScore(anomalyScore);
                    }
                } else {

                    // With no RPCA anomaly on a weekend bucket, this measures how often earlier
                    // weekend counts, all but the last entry, were nonzero. Counts [0,0,0,2,5]
                    // give 1/4 = 0.25, which is reported with expected -1 and score 1. With a
                    // single entry the ratio is 0/0, which is NaN, and the comparison fails.
                    if(isWeekend) {
                        List<Integer> weekendCount = stats.getWeekendCount().get(weekendIndex);
                        double sum = 0;
                        for(int i = 0; i < weekendCount.size() - 1; i++) {
                            if(weekendCount.get(i) > 0) {
                                sum++;
                            }
                        }
                        if(sum / (weekendCount.size() - 1) <= 0.25){
                            score = new Score();
                            score.setExpectedValue(-1);
                            score.setInterval(interval);
                            score.setActualValue(rpcaData.intValue());

                            double anomalyScore = 1;
                            score.setScore(anomalyScore);
                        }
                    }
                }
                
                // For TIME models still without a score, the dayIndex column is averaged across
                // the dailyCount entries once there are more than two. Values 1,0,0,0 average to
                // 0.25, which is reported with expected -2 and score 1.
                if(score == null && scheme == Model.EncodingScheme.TIME) {
                    Map<Integer, int[]> dailyCount = stats.getDailyCount();
                    int index = stats.getDayIndex();
                    double sum = 0;
                    if(dailyCount.size() > 2) {
                        for(Integer month : dailyCount.keySet()) {
                            sum += dailyCount.get(month)[index];
                        }

                        if(sum / dailyCount.size() <= 0.25) {
                                score = new Score();
                                score.setExpectedValue(-2);
                                score.setInterval(interval);
                                score.setActualValue(rpcaData.intValue());

                                double anomalyScore = 1;
                                score.setScore(anomalyScore);
                        }
                    }
                }
                
                // Only TIME_EVENT scores carry the mean of the detector's series.
                if(score != null && scheme == Model.EncodingScheme.TIME_EVENT) {
                    score.setAverage(StatUtils.mean(outlier.getData()));
                }
            }
        } else if(algorithm == Model.MLAlgorithm.EMA) {
            // Each event contributes a count of 1 at its timestamp. The detector uses 4 points and
            // 4 standard deviations.
            data = event.get(timeField) + ",1";
            EMAParameters parameters = new EMAParameters();
            int aggregationInterval = TimeEncoder.getAggregationInterval(priority, mlProperties);
            parameters.setAggregationInterval(aggregationInterval).setZoneId(zoneId).setRedisParams(redisParams).setNoOfPoints(4).setNoOfStds(4).setTimestampPattern(timestampPattern);
            EMAOutlierDetector ema = new EMAOutlierDetector(parameters);

            try {
                Map<Integer, Map<String, String>> anomaly = ema.runModel(data, ",", modelDirectoryPath, modelId, redisUp);

                // The result map is keyed 1 to 3; each present entry becomes a sub-score. The
                // outer Score is created even if all three are absent, leaving an empty list.
                if(anomaly != null) {
                    score = new Score();
                    List<Score> emaAnomaly = new ArrayList<>(3);
                    for(int i = 0; i < 3; i++) {
                        Map<String, String> anomalyScores = anomaly.get(i + 1);
                        if(anomalyScores != null) {
                            Score emaScore = new Score();
                            emaScore.setExpectedValue(Double.parseDouble(anomalyScores.get("THRESHOLD")));
                            emaScore.setActualValue(Double.parseDouble(anomalyScores.get("ACTUAL")));
                            emaScore.setScore(Double.parseDouble(anomalyScores.get("SCORE")));
                            emaScore.setPeriod(EMAParameters.Period.valueOf(anomalyScores.get("PERIODTYPE")));
                            emaAnomaly.add(emaScore);
                        }
                    }

                    score.setEmaAnomaly(emaAnomaly);
                }
            } catch (MLException e) {
                List<String> trainingPoints = new ArrayList<>();
                trainingPoints.add(data);

                EMAModel model = EMAOutlierDetector.processTimestamps(trainingPoints, ",",aggregationInterval,4, 4, timestampPattern, zoneId);

                String[] values = data.split(",");

                LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);

                String modelTag = "EMAModel.ser";
                String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

                LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
                Utils.writeObjectIntoDisk(model, modelPath);
                return score;
            }
        } else if(algorithm == Model.MLAlgorithm.EMA_UNIVERSAL) {
            // The first configured field names the user; an empty field list makes get(0) throw.
            data = event.get(timeField) + ",1";
            String user = event.get(fields.get(0));
            EMAParameters parameters = new EMAParameters();
            int aggregationInterval = TimeEncoder.getAggregationInterval(priority, mlProperties);
            parameters.setAggregationInterval(aggregationInterval).setZoneId(zoneId).setRedisParams(redisParams).setNoOfPoints(4).setNoOfStds(4).setTimestampPattern(timestampPattern);
            EMAOutlierDetector ema = new EMAOutlierDetector(parameters);

            try {
                // The per-user variant returns one flat map, so at most one sub-score is built.
                Map<String, String> anomaly = ema.runModel(data, user, ",", modelDirectoryPath, modelId, redisUp);

                if (anomaly != null) {
                    score = new Score();
                    List<Score> emaAnomaly = new ArrayList<>();

                    Score emaScore = new Score();
                    emaScore.setExpectedValue(Double.parseDouble(anomaly.get("THRESHOLD")));
                    emaScore.setActualValue(Double.parseDouble(anomaly.get("ACTUAL")));
                    emaScore.setScore(Double.parseDouble(anomaly.get("SCORE")));
                    emaScore.setPeriod(EMAParameters.Period.valueOf(anomaly.get("PERIODTYPE")));
                    emaAnomaly.add(emaScore);

                    score.setEmaAnomaly(emaAnomaly);
                }
            } catch (MLException e) {
                List<String> trainingPoints = new ArrayList<>();
                trainingPoints.add(data);

                List<String> users = new ArrayList<>();
                users.add(user);

                    EMAModel model = EMAOutlierDetector.processTimestamps(trainingPoints, users, ",", aggregationInterval, 4, 4, timestampPattern, zoneId);

                    String[] values = data.split(",");

                    LocalDateTime date = EMAOutlierDetector.getDate(values[0], timestampPattern, zoneId);
                    model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);

                    String modelTag = "EMAModel.ser";
                    String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;

                    LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
                    Utils.writeObjectIntoDisk(model, modelPath);
                    return score;
            }
        }
        
        // Non-null only when one of the threshold checks above built a Score.
        return score;
    }
    
}
