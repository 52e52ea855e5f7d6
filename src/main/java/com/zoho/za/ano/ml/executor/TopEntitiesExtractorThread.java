/*
 * Merges the top next states of given entities across several Markov models and returns the n most
 * likely of the combined set. call() pairs modelId and entity by position and loads each model
 * through MarkovChain.getModel with the shared Redis settings. From each model it takes the n best
 * next words of that entity's histogram and feeds their counts into one combined WordHistogram.
 * The combined histogram's own top n is the result.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovChainModel;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.sequencemining.markovchain.WordHistogram;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopEntitiesExtractorThread implements Callable<String[]> {

    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
    private MarkovParameters.ThresholdType markovThresholdType;
    private List<String> modelId;
    private List<String> entity;
    private int n;

    private static final Logger LOGGER = Logger.getLogger(TopEntitiesExtractorThread.class.getName());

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

    public MarkovParameters.ThresholdType getMarkovThresholdType() {
        return markovThresholdType;
    }

    public void setMarkovThresholdType(MarkovParameters.ThresholdType markovThresholdType) {
        this.markovThresholdType = markovThresholdType;
    }

    public List<String> getModelId() {
        return modelId;
    }

    public void setModelId(List<String> modelId) {
        this.modelId = modelId;
    }

    public List<String> getEntity() {
        return entity;
    }

    public void setEntity(List<String> entity) {
        this.entity = entity;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    /**
     * Both lists are required and must be of equal length because call() reads entity at each
     * index of modelId; the setters do not repeat these checks.
     */
    public TopEntitiesExtractorThread(AnomalyAnalyzerConfig config, Properties mlProperties, MarkovParameters.ThresholdType markovThresholdType, List<String> modelId, List<String> entity, int n) throws Exception {
        if (config == null || mlProperties == null || modelId == null || entity == null) {
            throw new Exception("Parameters necessary for training/updating are null!");
        }
        if (modelId.size() != entity.size()) {
            throw new Exception("Size of ModelId List must be equal to size of entity list!");
        }
        this.config = config;
        this.mlProperties = mlProperties;
        this.markovThresholdType = markovThresholdType;
        this.modelId = modelId;
        this.entity = entity;
        this.n = n;
    }

    @Override
    public String[] call() throws Exception {
        LOGGER.log(Level.FINE, "Getting top N entities from Markov model");
        String modelDirectoryPath = this.config.getModelStorePath();
        boolean enableRedis = Boolean.parseBoolean(this.mlProperties.getProperty("ENABLE_REDIS"));
        int redisDatabase = Integer.parseInt(this.mlProperties.getProperty("REDIS_DATABASE"));
        String password = this.config.getRedisPassword();
        RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
        String modelTag = "markovModel.ser";
        // Only each model's top n words enter the combined histogram: with n = 2, a word ranked
        // third in every model is never a candidate, even if its total count would rank it first.
        WordHistogram combHistogram = new WordHistogram();
        for (int i = 0; i < modelId.size(); i++) {
            String model = modelId.get(i);
            String ent = entity.get(i);
            String modelObjectPath = modelDirectoryPath + File.separator + model + File.separator + modelTag;
            MarkovChainModel markovChainModel = MarkovChain.getModel(model, modelTag, modelObjectPath, redisParams, true);
            WordHistogram histogram = markovChainModel.getMarkovModel().get(ent);
            // An entity missing from a model is logged as a warning and that model contributes
            // nothing, so if no entity is found the combined histogram stays empty.
            if (histogram == null) {
                LOGGER.log(Level.WARNING, "{0} key does not exist in Markov {1}", new Object[]{ent, model});
            } else {
                for (String key : histogram.nextNPossibleWords(n)) {
                    // A word found in several models is passed to updateWord once per model under
                    // the same key, so its counts land in one combined entry.
                    combHistogram.updateWord(key, histogram.getCount(key));
                }
            }
        }
        return combHistogram.nextNPossibleWords(n);
    }
}
