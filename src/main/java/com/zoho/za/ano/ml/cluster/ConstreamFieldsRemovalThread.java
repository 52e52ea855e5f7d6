/*
 * Removes columns from a stored regular Constream model and saves the changed model. call builds
 * clusterer parameters from the properties and the updated priority array, then loads the
 * non-static model and applies removeFields. It pushes the model to Redis when ENABLE_REDIS is
 * true, then writes it to disk.
 */
package com.zoho.za.ano.ml.cluster;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.clustering.constream.Constream;
import com.zlabs.ml.clustering.constream.ConstreamClusterer;
import com.zlabs.ml.clustering.constream.ConstreamParameters;
import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.Utils;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConstreamFieldsRemovalThread implements Callable<Boolean>{

    private String modelId;
    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
	private int[] updatedPriority;
	private List<Integer> fieldsToRemove;
    private static final Logger LOGGER = Logger.getLogger(ConstreamFieldsRemovalThread.class.getName());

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
	 * @return the updatedPriority
	 */
	public int[] getUpdatedPriority() {
		return updatedPriority;
	}

	/**
	 * @return the fieldsToRemove
	 */
	public List<Integer> getFieldsToRemove() {
		return fieldsToRemove;
	}
	

	/**
	 * All five inputs must be non-null, or MLException is thrown and no field is set.
	 */
	public ConstreamFieldsRemovalThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties,
			int[] updatedPriority, List<Integer> fieldsToRemove) throws MLException {
		if(config!=null && mlProperties!=null && updatedPriority !=null && modelId!=null && fieldsToRemove!=null) {
			this.modelId = modelId;
			this.config = config;
			this.mlProperties = mlProperties;
			this.fieldsToRemove = fieldsToRemove;
			this.updatedPriority = updatedPriority;
		}
		else
			throw new MLException("Parameters necessary for clustering are null!");
	}

	@Override
    public Boolean call() throws Exception {
		String modelDirectoryPath = config.getModelStorePath();
		String modelTag = "constream.ser";
		// Only the regular model file is rewritten: the tag is fixed to constream.ser, and
		// getClusterModel is called with false below.
		String modelPath = modelDirectoryPath + File.separator + modelId + File.separator + modelTag;
        boolean redisEnabled = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
        int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
        String password = config.getRedisPassword();
        RedisParameters redisParams = new RedisParameters(redisEnabled, redisDatabase, password);
        // A missing key reaches parseDouble or parseInt as null and throws. A missing ENABLE_REDIS
        // reads as false.
        double similarityThreshold = Double.parseDouble((String) mlProperties.get("SIMILARITY_THRESHOLD"));
        int maxClusters = Integer.parseInt((String) mlProperties.get("MAX_CLUSTERS"));
        double lambda = Double.parseDouble((String) mlProperties.get("LAMBDA"));
        ConstreamParameters parameters = new ConstreamParameters();
        parameters.setSimilarityThreshold(similarityThreshold).setPriorities(updatedPriority).setLambda(lambda)
                				.setRedisParams(redisParams).setMaxClusters(maxClusters);
        ConstreamClusterer clusterer = new ConstreamClusterer(parameters);
        Constream model = clusterer.getClusterModel(modelDirectoryPath, modelId, false);
        // updatedPriority goes both into the parameters above and into removeFields.
        model.removeFields(fieldsToRemove, updatedPriority, true);
        // Redis is updated before the disk. If the disk write then fails, Redis holds the changed
        // model while the file keeps the old one. A Redis failure is only logged, and the disk
        // write still runs.
        if (redisEnabled) {
			try {
				RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
			}
		}
		try {
			Utils.writeObjectIntoDisk(model, modelPath);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "{0} could not be updated on Disk.", modelId);
			// Only a disk failure reaches the caller, wrapped in MLException.
			throw new MLException(e) ;
		}
		// The Future yields null, not a Boolean, both when every write completes and when only the
		// Redis push fails.
		return null;
    }

}
