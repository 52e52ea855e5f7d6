/*
 * Stand-in for the maker's ML library class QueryResult: what MarkovChain.runModel gives back, the
 * threshold in force, the log-probability of each sequence and, for each sequence, the likeliest
 * successors of each of its states but the last.
 */
package com.zlabs.ml.sequencemining.markovchain;

import java.util.List;
import java.util.Map;

public class QueryResult {

	private double threshold;
	private List<Double> sequenceProbability;
	private List<Map<String, List<String>>> nextPossibleSequence;

	QueryResult(double threshold, List<Double> sequenceProbability, List<Map<String, List<String>>> nextPossibleSequence) {
		this.threshold = threshold;
		this.sequenceProbability = sequenceProbability;
		this.nextPossibleSequence = nextPossibleSequence;
	}

	public double getThreshold() {
		return threshold;
	}

	public List<Double> getSequenceProbability() {
		return sequenceProbability;
	}

	public List<Map<String, List<String>>> getNextPossibleSequence() {
		return nextPossibleSequence;
	}
}
