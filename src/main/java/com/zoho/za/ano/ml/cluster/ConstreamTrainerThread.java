/*
 * Trains a new Constream model from events, or updates a stored one, and reports the cluster ids
 * for each batch. call turns the events into string rows with eventsToClusterData. It then creates
 * a model when modelId is null, or otherwise clusters the rows into the stored model and collects
 * cluster ids. On update, the result map is keyed by model id, plus DELETED_CLUSTER_IDS on the
 * regular path. A null userClusterMap selects the regular model and a non-null one the static
 * model. An MLException during update rebuilds the model from this batch alone and rewrites its
 * file.
 */
package com.zoho.za.ano.ml.cluster;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zlabs.ml.clustering.constream.Constream;
import com.zlabs.ml.clustering.constream.ConstreamClusterer;
import com.zlabs.ml.clustering.constream.ConstreamParameters;
import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;
import com.zoho.za.ano.ml.model.Event;

import java.io.File;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ConstreamTrainerThread implements Callable<Map<String, List<List<Long>>>>{

        private String modelId;
        private AnomalyAnalyzerConfig config;
        private Properties mlProperties;
		private int[] clusterWeights;
		private List<Event> events;
		private List<String> fields;
		private List<Integer> excludeFields;
		private Map<String, List<Long>> userClusterMap;
		/**
		 * Static and shared by all instances. call does not read it and passes true to the
		 * clusterer instead.
		 */
		private static boolean redisUp = false;
	    private static final Logger LOGGER = Logger.getLogger(ConstreamTrainerThread.class.getName());
	    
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
			ConstreamTrainerThread.redisUp = redisUp;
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
		 * modelId is not checked, because null means a new model is trained. excludeFields and
		 * userClusterMap may also be null.
		 */
		public ConstreamTrainerThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties,
				int[] clusterWeights, List<Event> events, List<String> fields, List<Integer> excludeFields, Map<String, List<Long>> userClusterMap) throws Exception {
			if(config!=null && mlProperties!=null && clusterWeights !=null && events!=null && fields!=null) {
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
	    public Map<String, List<List<Long>>> call() throws Exception {
			Map<String, List<List<Long>>> results = null;
			String modelDirectoryPath = config.getModelStorePath();
	        String timestampPattern = config.getTimestampPattern();
	        ZoneId zoneId = config.getZoneId();
	        
	        // A missing ENABLE_REDIS reads as false. A missing REDIS_DATABASE,
	        // SIMILARITY_THRESHOLD, MAX_CLUSTERS or LAMBDA makes the parse throw.
	        boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
	        int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
	        String password = config.getRedisPassword();
	        RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
	        
	        double similarityThreshold = Double.parseDouble((String) mlProperties.get("SIMILARITY_THRESHOLD"));
	        int maxClusters = Integer.parseInt((String) mlProperties.get("MAX_CLUSTERS"));
	        double lambda = Double
	                .parseDouble((String) mlProperties.get("LAMBDA"));
	        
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
	        List<String[]> data = eventsToClusterData(events, fields, excludeFields, mlProperties, timestampPattern, zoneId);
	        // No model id means training from scratch, and the map from createModel is returned as
	        // it is.
	        if(modelId == null) {
	        	LOGGER.log(Level.FINE, "Training Constream Model");
	        	if(userClusterMap == null)
	        		results = clusterer.createModel(data, modelDirectoryPath);
	        	else
	        		results = clusterer.createModel(data, modelDirectoryPath, userClusterMap);
	        }
	        else {
	        	LOGGER.log(Level.FINE, "Updating Clustering model {0}", modelId);
	        	try {
	        		// The catch block below builds its own map, so nothing put here survives an
	        		// MLException.
	        		results = new HashMap<String, List<List<Long>>>();
		        	List<List<Long>> ids = new ArrayList<List<Long>>();
		        	List<List<ClusterDetails>> clusterDetails = null;
		        	if(userClusterMap == null) {
		        		// The Redis flag passed here is the constant true, not the redisUp field.
		        		Entry<Set<Long>, List<List<ClusterDetails>>> clusterDetailsMap = clusterer.cluster(true, data, modelDirectoryPath, modelId);
		        		clusterDetails = clusterDetailsMap.getValue();
		        		List<List<Long>> deletedIds = new ArrayList<>();
		        		// The deleted-id set is copied into a list that becomes the only element.
		        		// For example, a set holding 3 and 7 becomes [[3, 7]], in the set's
		        		// iteration order.
		        		deletedIds.add(new ArrayList<Long>(clusterDetailsMap.getKey()));
		        		results.put("DELETED_CLUSTER_IDS", deletedIds);
		        	}
		        	else
		        		clusterDetails = clusterer.cluster(true, data, modelDirectoryPath, modelId, userClusterMap);
					// Each inner list of ClusterDetails is mapped to its cluster ids in the same
					// order, so ids keeps the outer order of clusterDetails.
					for(List<ClusterDetails> details : clusterDetails) {
						List<Long> clusterIds = details.stream().map(detail -> detail.getClusterId()).collect(Collectors.toList());
						ids.add(clusterIds);
					}
					results.put(modelId, ids);
	        	} catch (MLException e) {
					// On MLException the stored model is replaced by a new one trained only on
					// this batch. The static path adds no deleted-id entry and uses the
					// constream-static.ser file.
					String modelTag = "constream.ser";
					results = new HashMap<String, List<List<Long>>>();
					Constream clusterModel;
					List<List<ClusterDetails>> clusterDetails;
					if(userClusterMap == null) {
						clusterModel = new Constream(similarityThreshold, lambda, maxClusters, clusterWeights, null);
						Entry<Set<Long>, List<List<ClusterDetails>>> clusterDetailsMap = clusterModel.cluster(data);
						clusterDetails = clusterDetailsMap.getValue();
						List<List<Long>> deletedIds = new ArrayList<>();
		        		deletedIds.add(new ArrayList<Long>(clusterDetailsMap.getKey()));
		        		results.put("DELETED_CLUSTER_IDS", deletedIds);
					}
					else {
						clusterModel = new Constream(similarityThreshold, lambda, maxClusters, clusterWeights, excludeFields);
						clusterDetails = clusterModel.addToStaticClusters(data, userClusterMap);
						modelTag = "constream-static.ser";
					}
					List<List<Long>> ids = new ArrayList<List<Long>>();
		        	for(List<ClusterDetails> details : clusterDetails) {
						List<Long> clusterIds = details.stream().map(detail -> detail.getClusterId()).collect(Collectors.toList());
						ids.add(clusterIds);
					}
					results.put(modelId, ids);
					// The file path is the store path, the model id and the tag, joined by the
					// platform separator.
					String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
                    LOGGER.log(Level.SEVERE, "Data file corrupted. Rewriting file {0}", modelPath);
					// If this write throws, call fails and the rebuilt result is not returned.
					Utils.writeObjectIntoDisk(clusterModel, modelPath);
				}

	        }
	        return results;
	    }
	    
	    /**
	     * Turns each event into one String array with one cell per entry of fields, in the same
	     * order. A TIME column is encoded by TimeEncoder. A column whose index is in excludeFields
	     * keeps its raw value. Every other column gets its index prefixed, so with fields [HOST,
	     * USER] the values a and b become "0-a" and "1-b", and equal values in different columns
	     * give different strings.
	     */
	    public static List<String[]> eventsToClusterData(List<Event> events, List<String> fields, List<Integer> excludeFields, Properties mlProperties, String timestampPattern, ZoneId zoneId) {
	    	List<String[]> data = new ArrayList<>();
	        int noOfFields = fields.size();
	        if (fields.contains("TIME")) {
	            Object weekend = mlProperties.get("WEEKENDS");
	            // holidays stays null when WEEKENDS is unset, and that null goes to the encoder.
	            List<DayOfWeek> holidays = null;
	            if (weekend != null) {
	                holidays = new ArrayList<>();
	                // The names are split on commas without trimming, and DayOfWeek.valueOf needs
	                // exact upper-case names. So SATURDAY,SUNDAY works, but a space after the
	                // comma throws IllegalArgumentException.
	                String[] hols = weekend.toString().split(",");
	                for (int i = 0; i < hols.length; i++) {
	                    holidays.add(DayOfWeek.valueOf(hols[i]));
	                }
	            }
	            for (Event event : events) {
	                String[] newLine = new String[noOfFields];
	                for (int i = 0; i < noOfFields; i++) {
	                	String field = fields.get(i);
	                	// TIME is checked first, so it is encoded even if its index is in
	                	// excludeFields.
	                	if (field.equals("TIME")) {
	                		LOGGER.log(Level.FINE, "Encoding Time field of data");
	                		// The raw value, the pattern and zone from config, the fixed 60 and
	                		// the holiday list go to TimeEncoder. Its Double result is stored as
	                		// text.
	                		Double encodedValue = TimeEncoder.encodeTimestamp(event.get(field), timestampPattern, zoneId, 60, holidays, null);
	                        newLine[i] = encodedValue.toString();
	                    } 
	                	else if(excludeFields != null && excludeFields.contains(i)) {
	                		// i is boxed to Integer for contains, so this checks whether column
	                		// index i is listed.
	                		newLine[i] = event.get(field);
	                	}
	                	else
	                        newLine[i] = i + "-" + event.get(field);
	                }
	                data.add(newLine);
	            }
	        } 
	        else {
	            for (Event event : events) {
	                String[] newLine = new String[noOfFields];
	                for (int i = 0; i < noOfFields; i++) {
	                    String field = fields.get(i);
	                    if(excludeFields != null && excludeFields.contains(i)) {
	                		newLine[i] = event.get(field);
	                	}
	                	else
	                        newLine[i] = i + "-" + event.get(field);
	                }
	                data.add(newLine);
	            }
	        }
	        // An empty events list gives an empty result. An empty fields list gives one
	        // zero-length array per event.
	        return data;
	    }
	}
