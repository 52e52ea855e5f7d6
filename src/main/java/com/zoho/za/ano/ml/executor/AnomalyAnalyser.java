/*
 * Runs anomaly-detection, clustering and Markov-model jobs on one fixed-size thread pool behind a
 * set of static entry points. init must run first: it stores the config, creates the pool, loads
 * key=value properties from a file and, when enabled, opens a Redis connection pool. Each later
 * call builds a Callable from its arguments plus the shared config and properties, submits it, and
 * blocks on future.get(), so callers run synchronously while the pool limits how many jobs run at
 * once. Several calls copy the current redisUp flag into the task class before submitting it.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.cache.redis.RedisConnectionPoolHandler;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zlabs.ml.clustering.constream.Constream;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.cluster.ConstreamExecutorThread;
import com.zoho.za.ano.ml.cluster.ConstreamFieldsRemovalThread;
import com.zoho.za.ano.ml.cluster.ConstreamModelExtractorThread;
import com.zoho.za.ano.ml.cluster.ConstreamTrainerThread;
import com.zoho.za.ano.ml.cluster.StaticClusterDeletionThread;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnomalyAnalyser
{
    /**
     * Created only by init; every job method dereferences it, so calling one before a successful
     * init fails with a NullPointerException.
     */
    private static ExecutorService executor;
    /**
     * Handed unchanged to every task; set by init before the pool or properties are built.
     */
    private static AnomalyAnalyzerConfig config;
    /**
     * Shared by reference with every submitted task, so keys set through setMLProperty after init
     * are seen by later jobs.
     */
    private static Properties mlProperties;
    /**
     * Set true only once init has opened the Redis pool; copied into task classes before their
     * jobs are submitted.
     */
    private static boolean redisUp;

    private final static Logger LOGGER = Logger.getLogger(AnomalyAnalyser.class.getName());

    /**
     * Creates the properties lazily, so it works before init, but init replaces the whole object
     * and drops any keys set earlier.
     */
    public static void setMLProperty(String key, String value)
    {
        if(mlProperties == null)
        {
            mlProperties = new Properties();
        }
        mlProperties.setProperty(key, value);
    }

    /**
     * Returns null both when init has not run and when the key is absent.
     */
    public static String getMLProperty(String key)
    {
        String value = null;
        if(mlProperties != null)
        {
            value = mlProperties.getProperty(key);
        }

        return value;
    }

    public static boolean isRedisUp()
    {
        return redisUp;
    }

    /**
     * Affects only jobs submitted afterwards, because the flag is pushed into the task classes at
     * submit time.
     */
    public static void setRedisUp(boolean isRedisUp)
    {
        AnomalyAnalyser.redisUp = isRedisUp;
    }

    /**
     * Returns true on success; on any exception the pool is shut down, the stack trace printed and
     * false returned, while config, executor and any loaded properties keep the values already
     * assigned.
     */
    public static boolean init(AnomalyAnalyzerConfig conf)
    {
        try
        {
            config = conf;
            // The pool size caps concurrent jobs; further submissions queue until a thread frees
            // up.
            executor = Executors.newFixedThreadPool(conf.getMaxAllowedThreads());

            // Fresh object on each init, discarding values from setMLProperty or an earlier init.
            mlProperties = new Properties();

            // A missing or unreadable file throws here, so init returns false before Redis is
            // touched.
            List<String> lines = Files.readAllLines(Paths.get(conf.getPropertiesFilePath()));

            for (String line : lines)
            {
                // Keys and values are not trimmed, so spaces around "=" stay part of them.
                String[] splitValues = line.split("=");

                // Lines with no "=", or more than one such as "A=b=c" (three parts), are skipped;
                // "KEY=" gives one part because split drops trailing empty strings, so an empty
                // value is skipped too.
                if(splitValues.length == 2)
                {
                    mlProperties.setProperty(splitValues[0], splitValues[1]);
                    LOGGER.log(Level.INFO, "Setting property {0} to {1}", new Object[] {splitValues[0], splitValues[1]});
                }
            }

            // parseBoolean is true only for "true" in any case; an absent key gives null and so
            // false, leaving Redis off.
            if(Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS")))
            {
                RedisParameters.setRedisHost((String) mlProperties.get("REDIS_HOST"));
                // The port comes from the config object, while host and pool sizes come from the
                // properties file.
                RedisParameters.setRedisPort(conf.getRedisPort());
                // A missing or non-numeric pool-size key throws NumberFormatException, which makes
                // init return false with redisUp still false.
                RedisParameters.setRedisMaxActiveCon(Integer.parseInt((String) mlProperties.get("REDIS_MAX_ACTIVE_CON")));
                RedisParameters.setRedisMaxIdleCon(Integer.parseInt((String) mlProperties.get("REDIS_MAX_IDLE_CON")));
                RedisParameters.setRedisMinIdleCon(Integer.parseInt((String) mlProperties.get("REDIS_MIN_IDLE_CON")));

                RedisConnectionPoolHandler.init(RedisParameters.getRedisHost(), RedisParameters.getRedisPort(), RedisParameters.getRedisMaxActiveCon(), RedisParameters.getRedisMaxIdleCon(), RedisParameters.getRedisMinIdleCon());
                // Set only after the pool init call returns without throwing.
                redisUp = true;

                LOGGER.log(Level.INFO, "Initialised Redis Connection Pool..");
            }

            LOGGER.log(Level.INFO, "Initialised Anomaly Analyser..");

            return true;

        }
        catch (Exception e)
        {
            // Guards the case where the pool was never created before the failure.
            if (executor != null)
                executor.shutdown();

            e.printStackTrace();
        }

        return false;
    }

    /**
     * Submits an AnomalyTrainerThread with a null model id, where update passes an existing id to
     * the same constructor, and returns the id the task produces.
     */
    public static String train(List<Event> events, List<String> fieldList, String timeField, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType markovThresholdType) throws Exception
    {
        LOGGER.log(Level.FINE, "Beginning training of {0} model with scheme={1} and Priority={2}, at time {3}", new Object[] {algorithm, scheme, priority, System.currentTimeMillis()});
        Callable<String> trainer = new AnomalyTrainerThread(null, algorithm, config, mlProperties, events, fieldList, timeField, priority, scheme, markovThresholdType);

        Future<String> future = executor.submit(trainer);

        // Blocks the caller until training ends; a failure inside the task surfaces here as an
        // ExecutionException.
        String modelId = future.get();
        LOGGER.log(Level.FINE, "Completed training of {0} model with scheme={1} and Priority={2}, at time {3}", new Object[] {algorithm, scheme, priority, System.currentTimeMillis()});

        return modelId;
    }

    /**
     * Same flow as the other train overload but through the constructor that takes aggregation,
     * time-window and business-hours settings instead of an algorithm and field list.
     */
    public static String train(List<Event> events, String timeField, int noOfTrainPoints, int aggregationInterval, String innerModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws Exception
    {
        LOGGER.log(Level.FINE, "Beginning training of EMA_NON_SEASONAL model , at time {0}", new Object[] {System.currentTimeMillis()});
        Callable<String> trainer = new AnomalyTrainerThread(null, config, mlProperties, events, timeField, noOfTrainPoints, aggregationInterval, innerModelId, startTime, endTime, daysOfWeek, isBusinessHours);

        Future<String> future = executor.submit(trainer);

        String modelId = future.get();
        LOGGER.log(Level.FINE, "Completed training of EMA_NON_SEASONAL model , at time {0}", new Object[] {System.currentTimeMillis()});

        return modelId;
    }

    /**
     * Scores a single model; unlike train it takes the Model object rather than events.
     */
    public static Score analyze(Model model, String timeField) throws Exception
    {
        LOGGER.log(Level.FINE, "Beginning querying of {0}, at time {1}", new Object[] {model.getModelId(), System.currentTimeMillis()});
        // Must precede construction and submission so the task reads the current Redis state.
        AnomalyAnalyserThread.setRedisUp(redisUp);

        Callable<Score> analyser = new AnomalyAnalyserThread(model, config, mlProperties, timeField);

        Future<Score> future = executor.submit(analyser);

        Score score = future.get();
        LOGGER.log(Level.FINE, "Completed querying of {0}, at time {1}", new Object[] {model.getModelId(), System.currentTimeMillis()});

        return score;
    }

    /**
     * Scores a list of events against one model id and returns the scores produced by the task.
     */
    public static List<Score> bulkAnalyze(List<Event> events, String modelId, List<String> fieldList, String timeField, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority) throws Exception
    {
        LOGGER.log(Level.FINE, "Beginning querying of {0}, at time {1}", new Object[] {modelId, System.currentTimeMillis()});
        AnomalyBulkAnalyzerThread.setRedisUp(redisUp);
        Callable<List<Score>> analyser = new AnomalyBulkAnalyzerThread(modelId, config, mlProperties, events, fieldList, timeField, algorithm, priority, scheme);

        Future<List<Score>> future = executor.submit(analyser);

        List<Score> scores = future.get();
        LOGGER.log(Level.FINE, "Completed querying of {0}, at time {1}", new Object[] {modelId, System.currentTimeMillis()});

        return scores;
    }

    /**
     * Bulk scoring through the constructor that takes aggregation, time-window and business-hours
     * settings.
     */
    public static List<Score> bulkAnalyze(List<Event> events, String modelId, String timeField, int noOfTrainPoints, int aggregationInterval, String innerModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws Exception
    {
        LOGGER.log(Level.FINE, "Beginning querying of {0}, at time {1}", new Object[] {modelId, System.currentTimeMillis()});
        AnomalyBulkAnalyzerThread.setRedisUp(redisUp);
        Callable<List<Score>> analyser = new AnomalyBulkAnalyzerThread(modelId, config, mlProperties, events, timeField, noOfTrainPoints, aggregationInterval, innerModelId, startTime, endTime, daysOfWeek, isBusinessHours);

        Future<List<Score>> future = executor.submit(analyser);

        List<Score> scores = future.get();
        LOGGER.log(Level.FINE, "Completed querying of {0}, at time {1}", new Object[] {modelId, System.currentTimeMillis()});

        return scores;
    }

    /**
     * Passes the given model id where train passes null; the id the task returns is discarded.
     */
    public static void update(String modelId, List<Event> events, List<String> fieldList, String timeField, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType markovThresholdType) throws Exception
    {
        LOGGER.log(Level.FINE, "Beginning updation of {0} model with modelId = {1}, at time {2}", new Object[] {algorithm, modelId, System.currentTimeMillis()});
        Callable<String> trainer = new AnomalyTrainerThread(modelId, algorithm, config, mlProperties, events, fieldList, timeField, priority, scheme, markovThresholdType);

        Future<String> future = executor.submit(trainer);

        // Waited on only so that failures propagate and the call stays synchronous.
        future.get();
        LOGGER.log(Level.FINE, "Updation of {0} model with modelId = {1} is successful, at time {2}", new Object[] {algorithm, modelId, System.currentTimeMillis()});
    }

    public static void update(String modelId, List<Event> events, String timeField, int noOfTrainPoints, int aggregationInterval, String innerModelId, int startTime, int endTime, DayOfWeek[] daysOfWeek, boolean isBusinessHours) throws Exception
    {
        LOGGER.log(Level.FINE, "Beginning updation of EMA_NON_SEASONAL model with modelId = {0}, at time {1}", new Object[] {modelId, System.currentTimeMillis()});
        // Mirrors the second train overload but with the existing model id.
        Callable<String> trainer = new AnomalyTrainerThread(modelId, config, mlProperties, events, timeField, noOfTrainPoints, aggregationInterval, innerModelId, startTime, endTime, daysOfWeek, isBusinessHours);

        Future<String> future = executor.submit(trainer);

        future.get();
        LOGGER.log(Level.FINE, "Updation of EMA_NON_SEASONAL model with modelId = {0} is successful, at time {1}", new Object[] {modelId, System.currentTimeMillis()});
    }

    /**
     * Runs a CountThreshold task for the model, priority and period and returns its array
     * unchanged.
     */
    public static double[] getThreshold(String modelId, Model.Priority priority, EMAParameters.Period periodType) throws Exception
    {
        Callable<double[]> threshold = new CountThreshold(modelId, config, mlProperties, priority, periodType);

        Future<double[]> future = executor.submit(threshold);

        return future.get();
    }

    /**
     * Pushes the Redis flag, then runs a ConstreamTrainerThread for the events and field weights
     * and returns the map it builds.
     */
    public static Map<String, List<List<Long>>> createCluster(String modelId, List<Event> events, List<String> fieldList, int[] clusterWeights, List<Integer> excludeFields, Map<String, List<Long>> userClusterMap) throws Exception
    {
        ConstreamTrainerThread.setRedisUp(redisUp);
        Callable<Map<String, List<List<Long>>>> clusterer = new ConstreamTrainerThread(modelId, config, mlProperties, clusterWeights, events, fieldList, excludeFields, userClusterMap);

        Future<Map<String, List<List<Long>>>> future = executor.submit(clusterer);

        return future.get();
    }

    /**
     * Same arguments as createCluster but run through ConstreamExecutorThread, returning its set
     * and nested cluster-detail lists as one entry.
     */
    public static Map.Entry<Set<Long>, List<List<ClusterDetails>>> findPeerGroups(String modelId, List<Event> events, List<String> fieldList, int[] clusterWeights, List<Integer> excludeFields, Map<String, List<Long>> userClusterMap) throws Exception
    {
        ConstreamExecutorThread.setRedisUp(redisUp);
        Callable<Map.Entry<Set<Long>, List<List<ClusterDetails>>>> clusterer = new ConstreamExecutorThread(modelId, config, mlProperties, clusterWeights, events, fieldList, excludeFields, userClusterMap);

        Future<Map.Entry<Set<Long>, List<List<ClusterDetails>>>> future = executor.submit(clusterer);

        return future.get();
    }

    /**
     * Extracts the model without updating any task's Redis flag first.
     */
    public static Constream getClusterModel(String modelId, boolean isStatic) throws Exception
    {
        Callable<Constream> clusterer = new ConstreamModelExtractorThread(modelId, config, mlProperties, isStatic);

        Future<Constream> future = executor.submit(clusterer);

        return future.get();
    }

    /**
     * The task's Boolean result is ignored; only an exception signals failure.
     */
    public static void deleteStaticClusters(String modelId, List<Long> clusterIndices) throws Exception
    {
        StaticClusterDeletionThread.setRedisUp(redisUp);
        Callable<Boolean> deletor = new StaticClusterDeletionThread(modelId, config, mlProperties, clusterIndices);

        Future<Boolean> future = executor.submit(deletor);

        future.get();
    }
    
    /**
     * Unlike most methods, any failure is logged at SEVERE and not thrown, so callers cannot tell
     * success from failure.
     */
    public static void removeClusterFields(String modelId, int[] updatedPriorities, List<Integer> fieldsToRemove) {
    	
    	try {
    	Callable<Boolean> callable = new ConstreamFieldsRemovalThread( modelId, config, mlProperties, updatedPriorities, fieldsToRemove);
    	
    	Future<Boolean> future = executor.submit(callable);
    	
    	future.get();
    	
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while removing fields from constream {0}", new Object[] {modelId});
			LOGGER.log(Level.SEVERE, e.getMessage());
    	}
    }

    /**
     * Also swallows failures, logging only the model id and the exception message.
     */
    public static void syncModel(String modelId, Model.MLAlgorithm mlAlgorithm, Model.EncodingScheme scheme)
    {
        try
        {
            Callable<Boolean> synchroniser = new ModelSynchroniserThread(modelId, config, scheme, mlAlgorithm, mlProperties);

            Future<Boolean> future = executor.submit(synchroniser);

            future.get();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while writing {0} to disk", new Object[] {modelId});
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Returns the task's map for the given queries, limited by topN.
     */
    public static Map<String, String[]> getMarkovMap(String modelId, List<String> queries, int topN) throws Exception
    {
        Callable<Map<String, String[]>> extractor = new MarkovModelExtractorThread(modelId, config, mlProperties, queries, topN);

        Future<Map<String, String[]>> future = executor.submit(extractor);

        return future.get();
    }
    
    /**
     * Always uses the AUTO_LOW threshold type rather than taking one from the caller.
     */
    public static Map<String, String> trainTopNEntitiesModel(List<Event> events, List<String> fieldList, Map<String, String> modelIdsForEntity) throws Exception {
    	
    	LOGGER.log(Level.FINE, "Beginning training and updation of markov top entities models");
        Callable<Map<String,String>> trainer = new TopEntitiesTrainerThread(config, mlProperties, events, fieldList, MarkovParameters.ThresholdType.AUTO_LOW, modelIdsForEntity);
        

        Future<Map<String,String>> future = executor.submit(trainer);

        // Holds the task's result, the entity-to-model-id map, returned as is.
        Map<String,String> modelIds = future.get();
        LOGGER.log(Level.FINE, "Completed training and updation of markov top entities models");

        return modelIds;
    }
    
    /**
     * Uses the same fixed AUTO_LOW threshold type as trainTopNEntitiesModel.
     */
    public static String[] getTopNEntities(List<String> sequence, List<String> queryEntities, int topN) throws Exception {
    	
    	Callable<String[]> extractor = new TopEntitiesExtractorThread(config, mlProperties, MarkovParameters.ThresholdType.AUTO_LOW, sequence, queryEntities, topN);
    	
    	Future<String[]> future = executor.submit(extractor);
    	
    	return future.get();
    }
    
    /**
     * Returns the list of ids the splitter task produces for the given field-index groups.
     */
    public static List<String> splitMarkovModel(String modelId,List<List<Integer>> fieldIndices) throws Exception {
    	
    	Callable<List<String>> splitter = new MarkovModelSplitterThread(modelId, config, mlProperties, fieldIndices);
    	
    	Future<List<String>> future = executor.submit(splitter);
    	
    	return future.get();
    }
    
    /**
     * Returns whatever list the check task yields for the model-to-field map.
     */
    public static List<String> checkDelimiterRemoval(Map<String, Integer> modelFieldMap) throws Exception
    {
    	Callable<List<String>> checker = new DelimiterRemovalCheckThread(modelFieldMap,config, mlProperties);
    	
    	Future<List<String>> future = executor.submit(checker);
    	
    	return future.get();
    }
    
    /**
     * Runs one task over all given ids and returns its list.
     */
    public static List<String> convertMarkovToLowercase(List<String> modelIds) throws Exception
    {
    	Callable<List<String>> converter = new MarkovLowercaseConverterThread(modelIds,config, mlProperties);
    	
    	Future<List<String>> future = executor.submit(converter);
    	
    	return future.get();
    }

    /**
     * Does nothing but log when init never created a pool.
     */
    public static void shutdown() throws Exception
    {
        if (executor != null)
        {
            LOGGER.log(Level.INFO, "Closing Redis Connection Pool");
            // Closed whenever the pool exists, whether or not Redis was enabled in init.
            RedisConnectionPoolHandler.closePool();
            // Queued and running jobs still finish; this call does not wait for them.
            executor.shutdown();
        }
        LOGGER.log(Level.INFO, "Shutting down Anomaly Analyser");
    }
}
