/*
 * Rewrites each listed Markov model so that every state key and every next-word key is lower case.
 * The result is saved over the stored model file and, when Redis is enabled, pushed into Redis.
 * call() loads a model through MarkovChain and builds a fresh MarkovChainModel whose map merges
 * states and words that differ only in case. It then copies the scoring statistics across and
 * writes the model back under the same id. A failure on one model is logged and the loop moves on,
 * so the returned list holds only the ids that were rebuilt and written to disk.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovChainModel;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.sequencemining.markovchain.WordHistogram;
import com.zlabs.ml.utils.MLException;
import com.zlabs.ml.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarkovLowercaseConverterThread implements Callable<List<String>> {

    private List<String> modelIds;
    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
    
    private static final Logger LOGGER = Logger.getLogger(MarkovLowercaseConverterThread.class.getName());
    
    /**
     * All three arguments are required; call() dereferences each of them for every model id.
     */
    public MarkovLowercaseConverterThread(List<String> modelIds, AnomalyAnalyzerConfig config, Properties mlProperties) throws MLException {
        if (modelIds == null || config == null || mlProperties == null) {
            throw new MLException("Parameters necessary for checking markov models are null!");
        }
        this.modelIds = modelIds;
        this.config = config;
        this.mlProperties = mlProperties;
    }
    
    @Override
    public List<String> call() throws Exception {
        List<String> modifiedIds = new ArrayList<String>();

        for (String modelId : modelIds) {
            // These Redis settings are read inside the loop but outside the try, so a missing or
            // non-numeric REDIS_DATABASE makes Integer.parseInt throw and ends call() without
            // returning any list.
            String modelDirectoryPath = config.getModelStorePath();
            boolean enableRedis = Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"));
            int redisDatabase = Integer.parseInt(mlProperties.getProperty("REDIS_DATABASE"));
            String password = this.config.getRedisPassword();
            RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
            MarkovParameters markovParameters = new MarkovParameters(redisParams);
            MarkovChain markovChain = new MarkovChain(markovParameters);

            try {
                MarkovChainModel oldModel = markovChain.getModel(modelDirectoryPath, modelId);
                Map<String, WordHistogram> modelMap = oldModel.getMarkovModel();

                MarkovChainModel model = new MarkovChainModel();
                Map<String, WordHistogram> newModelMap = model.getMarkovModel();
                for (Map.Entry<String, WordHistogram> entry : modelMap.entrySet()) {
                    String newKey = entry.getKey().toLowerCase();
                    WordHistogram value = entry.getValue();

                    // Keys that collide after lowercasing share one histogram: states "GET" and
                    // "get" both feed their words into the single "get" entry, and words such as
                    // "Login" and "login" both go through updateWord under the key "login".
                    WordHistogram newValue = newModelMap.computeIfAbsent(newKey, k -> new WordHistogram());
                    for (String key : value.getKeySet()) {
                        newValue.updateWord(key.toLowerCase(), value.getCount(key));
                    }
                }
                // Only the map is rebuilt; mean, variance, threshold and the other statistics are
                // copied unchanged, so the model keeps the old scoring settings.
                model.setMean(oldModel.getMean());
                model.setNoOfFields(oldModel.getNoOfFields());
                model.setSize(oldModel.getSize());
                model.setThreshold(oldModel.getThreshold());
                model.setThresholdType(oldModel.getThresholdType());
                model.setVariance(oldModel.getVariance());

                String modelPath = modelDirectoryPath + File.separator + modelId;
                String modelTag = "markovModel.ser";
                Utils.writeObjectIntoDisk(model, modelPath + File.separator + modelTag);

                // A Redis failure is logged at INFO and the model still counts as rewritten,
                // because the disk copy was already written.
                if (redisParams.isEnableRedis()) {
                    try {
                        RedisCache.pushModel(modelId, modelTag, model, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                    }
                }

                LOGGER.log(Level.INFO, "Markov Model {0} rewritten in lower case successfully!", modelId);
                modifiedIds.add(modelId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage());
            }
        }
        return modifiedIds;
    }
}
