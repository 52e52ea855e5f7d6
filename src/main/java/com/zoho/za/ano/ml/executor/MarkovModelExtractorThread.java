/*
 * Collects, for a stored Markov model and an observed chain of states, the likely next states
 * reachable from the chain's start. The result maps each state to its top-n successors, with the
 * key "0" holding the starting states. call() first fills firstField with chain.get(0) plus up to
 * n-1 other start states from the model. getTopNValues then expands each of them depth-first. A
 * final pass over the chain makes sure each observed step to the next field appears among the
 * stored successors.
 */
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovChain;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.sequencemining.markovchain.WordHistogram;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class MarkovModelExtractorThread implements Callable<Map<String, String[]>> {

    private String modelId;
    private AnomalyAnalyzerConfig config;
    private Properties mlProperties;
    private List<String> chain;
    private int n;

    /**
     * chain and n are not checked here; call() reads chain.get(0) and sizes its arrays with n.
     */
    public MarkovModelExtractorThread(String modelId, AnomalyAnalyzerConfig config, Properties mlProperties, List<String> chain, int n) throws Exception {
        if (modelId == null || config == null || mlProperties == null) {
            throw new Exception("Parameters necessary for obtaining threshold are null!");
        }
        this.modelId = modelId;
        this.config = config;
        this.mlProperties = mlProperties;
        this.chain = chain;
        this.n = n;
    }

    @Override
    public Map<String, String[]> call() throws Exception {
        String modelDirectoryPath = this.config.getModelStorePath();
        boolean enableRedis = Boolean.parseBoolean(this.mlProperties.getProperty("ENABLE_REDIS"));
        int redisDatabase = Integer.parseInt(this.mlProperties.getProperty("REDIS_DATABASE"));
        String password = this.config.getRedisPassword();
        RedisParameters redisParams = new RedisParameters(enableRedis, redisDatabase, password);
        MarkovParameters markovParameters = new MarkovParameters(redisParams);
        MarkovChain markovChain = new MarkovChain(markovParameters);
        Map<String, WordHistogram> modelMap = markovChain.getModelMap(modelDirectoryPath, modelId);
        int count = 1;
        String[] firstField = new String[n];
        firstField[0] = chain.get(0);
        boolean isTimestamp = false;
        // A first state without the "0-" field prefix is treated as a bare numeric value, so the
        // other start candidates are the numeric keys; otherwise they are the keys of field 0.
        if(!firstField[0].startsWith("0-")){
            isTimestamp = true;
        }
        if(isTimestamp){
            for (Map.Entry<String, WordHistogram> entry : modelMap.entrySet()) {
                String key = entry.getKey();
                if (!key.equals(firstField[0])) {
                    try {
                        // only numeric keys are taken
                        Double.parseDouble(key);
                        // count starts at 1 because slot 0 holds the chain's own first state;
                        // slots left unfilled when the model has too few candidates stay null.
                        firstField[count] = key;
                        count++;
                        if (count == n) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }else{
            for (Map.Entry<String, WordHistogram> entry : modelMap.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("0-") && !key.equals(firstField[0])) {
                    firstField[count] = key;
                    count++;
                    if (count == n) {
                        break;
                    }
                }
            }
        }
        Map<String, String[]> result = new HashMap<String, String[]>();
        result.put("0",firstField);
        for(int i=0;i<n;i++){
            getTopNValues(result,firstField[i], modelMap);
        }
        for(int i=0;i<chain.size();i++){
            String key = chain.get(i);
            if(result.containsKey(key)){
                if(i!=chain.size()-1){
                    String value = chain.get(i+1);
                    // A step counts as consecutive when the next state's field number, the part
                    // before the first "-", is exactly one higher. For "0-GET" then "1-/login", 0
                    // == 1 - 1, so "1-/login" replaces the last, least likely slot of the array
                    // stored for "0-GET" unless it is already there. The array is changed in place
                    // inside result.
                    if(Double.parseDouble(key.split("-")[0]) == Double.parseDouble(value.split("-")[0]) - 1){
                        String val[] = result.get(key);
                        if(!Arrays.asList(val).contains(value))
                            val[val.length-1] = value;
                    }
                }
            }else{
                // A chain state not reached by the expansion is looked up on its own. When the
                // model has no histogram for it, a consecutive next state still gets a one-element
                // array, and a state with neither is left out of result.
                getTopNValues(result,key,modelMap);
                String val[] = result.get(key);
                if(i!=chain.size()-1){
                    String value = chain.get(i+1);
                    if(Double.parseDouble(key.split("-")[0]) == Double.parseDouble(value.split("-")[0]) - 1){
                        if(val==null){
                            val= new String[]{value};
                        }
                        else if(!Arrays.asList(val).contains(value)){
                            val[val.length-1] = value;
                        }
                    }
                }
                if(val!=null){
                    result.put(key, val);
                }
            }
        }
        return result;
    }
    /**
     * Stores key's top n successors and recurses into every successor, overwriting any entry
     * already present; keys with no histogram in the model end the descent.
     */
    private void getTopNValues(Map<String, String[]> result,String key, Map<String, WordHistogram> modelMap) {
        WordHistogram histogram = modelMap.get(key);
        if(histogram!=null){
            String[] values = histogram.nextNPossibleWords(n);
            result.put(key, values);
            for(String value : values){
                getTopNValues(result,value,modelMap);
            }
        }
    }
}
