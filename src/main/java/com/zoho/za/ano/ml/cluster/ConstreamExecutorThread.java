/*
 * Assigns a batch of events to the clusters of a stored Constream model and returns a pair: a set
 * of cluster ids and the cluster details for the batch. The constructor checks the inputs and
 * stores them. call reads tuning values from the properties and config, turns the events into
 * string rows with ConstreamTrainerThread.eventsToClusterData, and passes the rows to
 * ConstreamClusterer. A null userClusterMap selects the regular model and a non-null one the
 * static model. If the clusterer throws MLException, a new model is built from this batch alone
 * and written over the stored file.
 */
package com.zoho.za.ano.ml.cluster;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zlabs.ml.clustering.constream.Constream;
import com.zlabs.ml.clustering.constream.ConstreamClusterer;
import com.zlabs.ml.clustering.constream.ConstreamParameters;
import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;
import com.zoho.za.ano.ml.model.Event;

import java.io.File;
import java.time.ZoneId;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConstreamExecutorThread implements Callable<Entry<Set<Long>, List<List<ClusterDetails>>>> {

        private String modelId;
        private AnomalyAnalyzerConfig config;
        private Properties mlProperties;
		private int[] clusterWeights;
		private List<Event> events;
		private List<String> fields;
		private List<Integer> excludeFields;
		private Map<String, List<Long>> userClusterMap;
		/**
		 * Static, so it is shared by every instance and thread. It stays false until setRedisUp is
		 * called, and call passes it to the clusterer. It is separate from the flags with the same
		 * name in the other cluster classes.
		 */
		private static boolean redisUp = false;
	    private static final Logger LOGGER = Logger.getLogger(ConstreamExecutorThread.class.getName());

		/**
		 * @return the redisUp
		 */
		public static boolean isRedisUp() {
			return redisUp;
		}

		/**
		 * @param redisUp the redisUp to set
		 */
		public static void setRedisUp(boolean redisUp) {
			ConstreamExecutorThread.redisUp = redisUp;
		}

		/**
		 * @return the modelId
		 */
		public String getModelId() {
			return modelId;
		}
		

		/**
		 * @return the config
		 */
		public AnomalyAnalyzerConfig getConfig() {
			return config;
		}

		/**
		 * @return the mlProperties
		 */
		public Properties getMlProperties() {
			return mlProperties;
		}
		/**
		 * @return the clusterWeights
		 */
		public int[] getClusterWeights() {
			return clusterWeights;
		}

		/**
		 * @return the events
		 */
		public List<Event> getEvents() {
			return events;
		}

		/**
		 * @return the fields
		 */
		public List<String> getFields() {
			return fields;
		}
		

		/**
		 * All inputs except excludeFields and userClusterMap must be non-null, or a plain
		 * Exception is thrown before any field is set.
		 */
		public ConstreamExecutorThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties,
				int[] clusterWeights, List<Event> events, List<String> fields, List<Integer> excludeFields, Map<String, List<Long>> userClusterMap) throws Exception {
			if(config!=null && mlProperties!=null && clusterWeights !=null && modelId!=null && events!=null && fields!=null) {
				this.modelId = modelId;
				this.config = config;
				this.mlProperties = mlProperties;
				this.clusterWeights = clusterWeights;
				this.events = events;
				this.fields = fields;
				this.excludeFields = excludeFields;
				this.userClusterMap = userClusterMap;
			}
			else
				throw new Exception("Parameters necessary for clustering are null!");
		}

		@Override
	    public Entry<Set<Long>, List<List<ClusterDetails>>> call() throws Exception {
			Entry<Set<Long>, List<List<ClusterDetails>>> result = null;
			String modelDirectoryPath = config.getModelStorePath();
	        String timestampPattern = config.getTimestampPattern();
	        ZoneId zoneId = config.getZoneId();
	        
	        // Boolean.parseBoolean reads a missing ENABLE_REDIS as false. A missing REDIS_DATABASE
	        // makes Integer.parseInt throw NumberFormatException.
	        boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
	        int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
	        String password = config.getRedisPassword();
	        RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
	        
	        // Properties.get returns Object, so each value must be stored as a String. A missing
	        // key reaches the parse call as null and throws.
	        double similarityThreshold = Double.parseDouble((String) mlProperties.get("SIMILARITY_THRESHOLD"));
	        int maxClusters = Integer.parseInt((String) mlProperties.get("MAX_CLUSTERS"));
	        double lambda = Double.parseDouble((String) mlProperties.get("LAMBDA"));
	        ConstreamParameters parameters = new ConstreamParameters();
	        parameters.setSimilarityThreshold(similarityThreshold).setPriorities(clusterWeights).setLambda(lambda)
	                  .setRedisParams(redisParams);
	        // Only one limit is set: the cluster cap for the regular model, or the excluded column
	        // indices for the static model.
	        if(userClusterMap == null)
	        	parameters.setMaxClusters(maxClusters);
	        else
	        	parameters.setExcludeFields(excludeFields);

	        ConstreamClusterer clusterer = new ConstreamClusterer(parameters);
	        List<String[]> data = ConstreamTrainerThread.eventsToClusterData(events, fields, excludeFields, mlProperties, timestampPattern, zoneId);
	        
			try {
				// The regular path gets the clusterer's pair as it is. The static path gets only
				// the details, so they are paired with an empty set.
				if(userClusterMap == null)
					result = clusterer.cluster(redisUp, data, modelDirectoryPath, modelId);
				else {
					List<List<ClusterDetails>> clusterDetails = clusterer.cluster(redisUp, data, modelDirectoryPath, modelId, userClusterMap);
					result = new SimpleEntry<Set<Long>, List<List<ClusterDetails>>>(new HashSet<Long>(1), clusterDetails);
				}
			} catch (MLException e) {
				// The file name follows the same switch: constream.ser here, and
				// constream-static.ser on the static path.
				String modelTag = "constream.ser";
				Constream clusterModel;
				if(userClusterMap == null) {
					clusterModel = new Constream(similarityThreshold, lambda, maxClusters, clusterWeights, null);
					result = clusterModel.cluster(data);
				}
				else {
					clusterModel = new Constream(similarityThreshold, lambda, maxClusters, clusterWeights, excludeFields);
					List<List<ClusterDetails>> clusterDetails = clusterModel.addToStaticClusters(data, userClusterMap);
					result = new SimpleEntry<Set<Long>, List<List<ClusterDetails>>>(new HashSet<Long>(1), clusterDetails);
					modelTag = "constream-static.ser";
				}
				// For example, store path /m, model id 42 and the regular path give
				// /m/42/constream.ser on Unix.
				String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
	            LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
				// If this write throws, the exception leaves call and the computed result is not
				// returned.
				Utils.writeObjectIntoDisk(clusterModel, modelPath);
			} 
			return result;
	    }
	    
	}
