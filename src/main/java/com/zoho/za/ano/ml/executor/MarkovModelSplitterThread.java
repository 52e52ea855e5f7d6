/*
 * Splits one stored Markov model into smaller models, one per list of parent field indices in
 * fields. Each sub-model is saved under a newly created model directory and, when Redis is
 * enabled, pushed to Redis. call() loads the parent, then for each index list copies the parent's
 * states for the chosen fields, renumbering each field prefix to its position in the sub-model.
 * Mean, variance and threshold of each sub-model are derived from the parent's. Ids of the new
 * models are returned in the order of fields.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisCache;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovChainModel;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.sequencemining.markovchain.WordHistogram;
import com.zlabs.ml.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarkovModelSplitterThread implements Callable<List<String>> {

    private String parentModelId;
    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
    private List<List<Integer>> fields;
    
    private static final Logger LOGGER = Logger.getLogger(MarkovModelSplitterThread.class.getName());
    
    /**
     * fields is not checked here; call() iterates over it.
     */
    public MarkovModelSplitterThread(String parentModelId, AnomalyAnalyzerConfig config, Properties mlProperties, List<List<Integer>> fields) throws Exception {
        if (parentModelId == null || config == null || mlProperties == null) {
            throw new Exception("Parameters necessary for obtaining threshold are null!");
        }
        this.parentModelId = parentModelId;
        this.config = config;
        this.mlProperties = mlProperties;
        this.fields = fields;
    }
    
    @Override
    public List<String> call() throws Exception {
        List<String> modelIds = new ArrayList<String>();
        String modelDirectoryPath = config.getModelStorePath();
        String modelTag = "markovModel.ser";
        boolean enableRedis = Boolean.parseBoolean(this.mlProperties.getProperty("ENABLE_REDIS"));
        int redisDatabase = Integer.parseInt(this.mlProperties.getProperty("REDIS_DATABASE"));
        String password = this.config.getRedisPassword();
        RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
        MarkovParameters markovParameters = new MarkovParameters(redisParams);
        MarkovChain markovChain = new MarkovChain(markovParameters);
        MarkovChainModel markovModel = markovChain.getModel(modelDirectoryPath, parentModelId);
        Map<String, WordHistogram> modelMap = markovModel.getMarkovModel();
        // An empty parent map is rejected before any sub-model is written.
        if(modelMap.isEmpty()){
            throw new Exception("Model map of "+parentModelId+" empty!");
        }
        double mean = markovModel.getMean();
        double variance = markovModel.getVariance();
        int noOfFields = markovModel.getNoOfFields();
        double threshold = markovModel.getThreshold();
        MarkovParameters.ThresholdType thresholdType = markovModel.getThresholdType();
        
        LOGGER.log(Level.INFO, "Mean of parent markov model = {0}", mean);
        LOGGER.log(Level.INFO, "Variance of parent markov model = {0}", variance);
        LOGGER.log(Level.INFO, "Threshold of parent markov model = {0}", threshold);
        
        for (List<Integer> subFields : fields) {
            MarkovChainModel markovChainModel = new MarkovChainModel();
            Map<String, WordHistogram> newModelMap = markovChainModel.getMarkovModel();
            int subModelFields = subFields.size();
            
            // Position i renames field subFields[i] to i and its next words from field
            // subFields[i+1] to i+1. For [2,5,7], state "2-a" becomes "0-a" with next word "5-b"
            // stored as "1-b", and "5-b" becomes "1-b" with next word "7-c" stored as "2-c". The
            // last position stores no state of its own.
            for(int i=0;i<subModelFields-1;i++){
                // -1 selects the numeric keys of the parent model
                if(subFields.get(i)==-1){
                    for(Map.Entry<String, WordHistogram> e : modelMap.entrySet()){
                        try{
                            String key=e.getKey();
                            // Non-numeric keys make parseDouble throw and are skipped by the empty
                            // catch; numeric keys keep their original name while their next words
                            // are renumbered.
                            Double.parseDouble(key);
                            WordHistogram value= e.getValue();
                            int nextIndex=subFields.get(i+1);
                            WordHistogram newValue = new WordHistogram();
                            for (String entry : value.getKeySet()) {
                                String newKey = entry.replaceFirst(nextIndex+"-", (i+1)+"-");
                                newValue.updateWord(newKey, value.getCount(entry));
                            }
                            newModelMap.put(key,newValue);
                        }catch(Exception e1){
                        }
                    }
                }else{
                    String prefix = subFields.get(i)+"-";
                    for(Map.Entry<String, WordHistogram> e : modelMap.entrySet()){
                        String key=e.getKey();
                        if(key.startsWith(prefix)){
                            // startsWith needs the prefix at the very start, so "1-" does
                            // not select "11-x".
                            key=key.replaceFirst(prefix, i+"-");
                            WordHistogram value= e.getValue();
                            int nextIndex = subFields.get(i+1);
                            // When the next position is -1, no renaming is done and the parent's
                            // histogram object itself, not a copy, is put into the sub-model.
                            if(nextIndex!=-1){
                                WordHistogram newValue=new WordHistogram();
                                for (String entry : value.getKeySet()) {
                                    String newKey = entry.replaceFirst(nextIndex+"-", (i+1)+"-");
                                    newValue.updateWord(newKey, value.getCount(entry));
                                }
                                newModelMap.put(key,newValue);
                            }else{
                                newModelMap.put(key, value);
                            }
                        }
                    }
                }
            }
            markovChainModel.setSize(1);
            markovChainModel.setNoOfFields(subModelFields);
            markovChainModel.setThresholdType(thresholdType);
            // A MANUAL threshold is copied unchanged, and mean and variance are left unset on the
            // sub-model.
            if (thresholdType == MarkovParameters.ThresholdType.MANUAL) {
                markovChainModel.setThreshold(threshold);
                LOGGER.log(Level.INFO, "Manual threshold = {0} for new markov model", threshold);
            } else {
                // Mean and variance are scaled by the ratio of transitions, that is fields minus
                // one, with variance scaled by the square. A parent of 5 fields with mean -8 and
                // variance 2 split to 3 fields gives scale 2/4 = 0.5, mean -4 and variance 0.5.
                double scale = (double) (subModelFields-1) / (noOfFields-1);
                double newmean = mean * scale;
                double newvariance = variance * scale * scale;
                double newthreshold = 0.0;
                
                markovChainModel.setMean(newmean);
                markovChainModel.setVariance(newvariance);
                // Continuing the example, AUTO_LOW gives -4 - 0.5 * 3 = -5.5, and any other
                // automatic type gives -4 - 0.5 - 0.5 = -5.0.
                if (thresholdType == MarkovParameters.ThresholdType.AUTO_LOW) {
                    newthreshold = newmean - (newvariance) * (subModelFields);
                } else {
                    newthreshold = (newmean - (newvariance) - 0.5);
                }
                // The threshold is capped at -3.5, so any computed value above it, such as -2.0,
                // is lowered to -3.5.
                if (newthreshold > -3.5) {
                    newthreshold = -3.5;
                }
                markovChainModel.setThreshold(newthreshold);
                LOGGER.log(Level.INFO, "Mean for new markov model: {0}", newmean);
                LOGGER.log(Level.INFO, "Variance for new markov model : {0}", newvariance);
                LOGGER.log(Level.INFO, "Threshold for new markov model : {0}", newthreshold);
            }
            // createModelDirectory supplies the id of each new model; a Redis push failure is only
            // logged, so the id is still returned.
            String modelId = Utils.createModelDirectory(modelDirectoryPath);
            String modelPath = modelDirectoryPath + File.separator + modelId;
            Utils.writeObjectIntoDisk(markovChainModel, modelPath + File.separator + modelTag);
            if (enableRedis) {
                try {
                    RedisCache.pushModel(modelId, modelTag, markovChainModel, redisParams.getRedisDatabase(), redisParams.getRedisPassword());
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "{0}#{1} key could not be updated in Redis.", new Object[]{modelId, modelTag});
                }
            }
            LOGGER.log(Level.INFO, "New Markov model {0} successfully created", modelId);
            modelIds.add(modelId);
        }
        return modelIds;
    }
}
