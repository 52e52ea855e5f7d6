/*
 * Pushes the files of one stored model into Redis. The file tags are chosen from the model's
 * algorithm and encoding scheme, and parallel arrays of ids and tags are handed to
 * RedisCache.writeModelFiles. call() always returns null rather than a Boolean value, so callers
 * learn of failure only through a thrown exception.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zoho.za.ano.ml.model.Model;

import java.util.Properties;
import java.util.concurrent.Callable;

public class ModelSynchroniserThread implements Callable<Boolean> {

    private String modelId;
    private AnomalyAnalyzerConfig config;
    private Model.EncodingScheme scheme;
    private Model.MLAlgorithm algorithm;
    private Properties mlProperties;

    /**
     * A null model id gets its own message; every other argument is also required.
     */
    public ModelSynchroniserThread(String modelId, AnomalyAnalyzerConfig config, Model.EncodingScheme scheme, Model.MLAlgorithm algorithm, Properties mlProperties) throws Exception {
        if (modelId == null) {
            throw new Exception("Model Id cannot be null!");
        }else if(config == null || scheme == null || algorithm == null || mlProperties == null){
            throw new Exception("Parameters cannot be null!");
        }
        this.modelId = modelId;
        this.algorithm = algorithm;
        this.config = config;
        this.scheme = scheme;
        this.mlProperties = mlProperties;
    }

    @Override
    public Boolean call() throws Exception {
        String[] modelIds = null;
        String[] modelTags = null;
        // Unlike the Markov executors, this one does not read ENABLE_REDIS; the database number is
        // parsed from REDIS_DATABASE regardless.
        int redisDatabase = Integer.parseInt(this.mlProperties.getProperty("REDIS_DATABASE"));
        String modelDirectory = this.config.getModelStorePath();
        String password = this.config.getRedisPassword();
        if (algorithm == Model.MLAlgorithm.RPCA) {
            if (scheme == Model.EncodingScheme.TIME) {
                // A time-encoded RPCA model has three files under one id, so the id is repeated to
                // keep both arrays aligned index by index.
                modelIds = new String[]{modelId, modelId, modelId};
                modelTags = new String[]{".csv", "weekendstats.ser", "-weekend.csv"};
            } else {
                modelIds = new String[]{modelId};
                modelTags = new String[]{".csv"};
            }
        } else if (algorithm == Model.MLAlgorithm.MARKOV_CHAIN) {
            modelIds = new String[]{modelId};
            modelTags = new String[]{"markovModel.ser"};
        } else if (algorithm == Model.MLAlgorithm.EMA || algorithm == Model.MLAlgorithm.EMA_UNIVERSAL) {
            modelIds = new String[]{modelId};
            modelTags = new String[]{"EMAModel.ser"};
        } else if (algorithm == Model.MLAlgorithm.EMA_NONSEASONAL) {
            modelIds = new String[]{modelId};
            modelTags = new String[]{"EMANSColModel.ser"};
        } else if (algorithm == Model.MLAlgorithm.CONSTREAM) {
            modelIds = new String[]{modelId};
            // An algorithm outside these branches leaves both arrays null when they are passed on.
            modelTags = new String[]{"constream.ser"};
        }
        RedisCache.writeModelFiles(modelIds, modelTags, modelDirectory, redisDatabase, password);
        return null;
    }
}
