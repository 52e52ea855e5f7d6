/*
 * Stand-in for the maker's ML library class WordHistogram: how often each word followed one state
 * of a Markov chain.
 */
package com.zlabs.ml.sequencemining.markovchain;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WordHistogram implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Integer> counts = new HashMap<String, Integer>();

	public void updateWord(String word) {
		updateWord(word, 1);
	}

	public void updateWord(String word, int count) {
		counts.merge(word, count, Integer::sum);
	}

	public Set<String> getKeySet() {
		return counts.keySet();
	}

	public int getCount(String word) {
		return counts.getOrDefault(word, 0);
	}

	/**
	 * At most n words, most frequent first, ties by word.
	 */
	public String[] nextNPossibleWords(int n) {
		return counts.keySet().stream()
				.sorted(Comparator.comparing((String word) -> -counts.get(word)).thenComparing(Comparator.naturalOrder()))
				.limit(n).toArray(String[]::new);
	}

	int getTotal() {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}
}
