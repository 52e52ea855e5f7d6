/*
 * Stand-in for the maker's ML library class Constream, stored as constream.ser (dynamic) or
 * constream-static.ser (static). A cluster keeps, for each field, how often each value joined it,
 * and a weight. The similarity of a row to a cluster is the priority-weighted share of its fields,
 * excluded ones left out, whose value the cluster holds, each field counting the fraction of the
 * cluster's rows with that value. Weights decay by 2^-lambda for every row clustered.
 */
package com.zlabs.ml.clustering.constream;

import java.io.Serializable;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Constream implements Serializable {

	private static final long serialVersionUID = 1L;

	private static class Cluster implements Serializable {

		private static final long serialVersionUID = 1L;

		private List<Map<String, Integer>> fieldCounts = new ArrayList<Map<String, Integer>>();
		private int rows;
		private double weight;
	}

	private double similarityThreshold;
	private double lambda;
	private int maxClusters;
	private int[] priorities;
	private List<Integer> excludeFields;
	private Map<Long, Cluster> clusters = new LinkedHashMap<Long, Cluster>();
	private long nextId;

	public Constream(double similarityThreshold, double lambda, int maxClusters, int[] priorities, List<Integer> excludeFields) {
		this.similarityThreshold = similarityThreshold;
		this.lambda = lambda;
		this.maxClusters = maxClusters;
		this.priorities = priorities;
		this.excludeFields = excludeFields;
	}

	/**
	 * Each row joins its most similar cluster when that similarity reaches the threshold, else it
	 * founds a new one; past maxClusters the lightest clusters are deleted. Gives the deleted ids
	 * and, for each row, the cluster it joined or founded with the similarity from before it
	 * joined (0 for a cluster it founded).
	 */
	public Entry<Set<Long>, List<List<ClusterDetails>>> cluster(List<String[]> rows) {
		Set<Long> deleted = new HashSet<Long>();
		List<List<ClusterDetails>> details = new ArrayList<List<ClusterDetails>>();
		double decay = Math.pow(2, -lambda);
		for(String[] row : rows) {
			Long bestId = null;
			double best = -1;
			for(Entry<Long, Cluster> entry : clusters.entrySet()) {
				entry.getValue().weight *= decay;
				double similarity = similarity(row, entry.getValue());
				if(similarity > best) {
					best = similarity;
					bestId = entry.getKey();
				}
			}
			if(bestId == null || best < similarityThreshold) {
				bestId = nextId++;
				best = 0;
				clusters.put(bestId, new Cluster());
			}
			join(row, clusters.get(bestId));
			details.add(Collections.singletonList(new ClusterDetails(bestId, best)));
			while(clusters.size() > maxClusters) {
				Long lightest = Collections.min(clusters.entrySet(), Comparator.comparingDouble((Entry<Long, Cluster> e) -> e.getValue().weight)).getKey();
				clusters.remove(lightest);
				deleted.add(lightest);
			}
		}
		return new SimpleEntry<Set<Long>, List<List<ClusterDetails>>>(deleted, details);
	}

	/**
	 * The row's user is its value at the first excluded field; the row joins each cluster listed
	 * for that user, and the details carry the similarity from before it joined.
	 */
	public List<List<ClusterDetails>> addToStaticClusters(List<String[]> rows, Map<String, List<Long>> userClusterMap) {
		List<List<ClusterDetails>> details = new ArrayList<List<ClusterDetails>>();
		for(String[] row : rows) {
			List<ClusterDetails> rowDetails = new ArrayList<ClusterDetails>();
			for(Long clusterId : userClusterMap.getOrDefault(row[excludeFields.get(0)], Collections.emptyList())) {
				Cluster cluster = clusters.computeIfAbsent(clusterId, id -> new Cluster());
				rowDetails.add(new ClusterDetails(clusterId, similarity(row, cluster)));
				join(row, cluster);
			}
			details.add(rowDetails);
		}
		return details;
	}

	/**
	 * Drops the field positions from every cluster; with renumber, the "i-" prefixes of the later
	 * fields' values are renumbered to their new positions.
	 */
	public void removeFields(List<Integer> fieldsToRemove, int[] newPriorities, boolean renumber) {
		for(Cluster cluster : clusters.values()) {
			List<Map<String, Integer>> kept = new ArrayList<Map<String, Integer>>();
			for(int i = 0; i < cluster.fieldCounts.size(); i++) {
				if(fieldsToRemove.contains(i)) {
					continue;
				}
				Map<String, Integer> counts = new HashMap<String, Integer>();
				String oldPrefix = i + "-", newPrefix = kept.size() + "-";
				for(Entry<String, Integer> entry : cluster.fieldCounts.get(i).entrySet()) {
					String value = entry.getKey();
					if(renumber && value.startsWith(oldPrefix)) {
						value = newPrefix + value.substring(oldPrefix.length());
					}
					counts.merge(value, entry.getValue(), Integer::sum);
				}
				kept.add(counts);
			}
			cluster.fieldCounts = kept;
		}
		this.priorities = newPriorities;
	}

	/**
	 * Cluster id to the most frequent value of each field.
	 */
	public Map<Long, String[]> getClusterTemplates() {
		Map<Long, String[]> templates = new LinkedHashMap<Long, String[]>();
		for(Entry<Long, Cluster> entry : clusters.entrySet()) {
			templates.put(entry.getKey(), entry.getValue().fieldCounts.stream()
					.map(counts -> Collections.max(counts.entrySet(), Entry.<String, Integer>comparingByValue().thenComparing(Entry.comparingByKey(Comparator.reverseOrder()))).getKey())
					.toArray(String[]::new));
		}
		return templates;
	}

	void deleteClusters(List<Long> clusterIds) {
		clusters.keySet().removeAll(clusterIds);
	}

	private double similarity(String[] row, Cluster cluster) {
		double similarity = 0, total = 0;
		for(int i = 0; i < row.length; i++) {
			if(excludeFields != null && excludeFields.contains(i)) {
				continue;
			}
			total += priorities[i];
			if(cluster.rows > 0) {
				similarity += priorities[i] * (double) cluster.fieldCounts.get(i).getOrDefault(row[i], 0) / cluster.rows;
			}
		}
		return total == 0 ? 0 : similarity / total;
	}

	private void join(String[] row, Cluster cluster) {
		for(int i = 0; i < row.length; i++) {
			if(cluster.fieldCounts.size() <= i) {
				cluster.fieldCounts.add(new HashMap<String, Integer>());
			}
			cluster.fieldCounts.get(i).merge(row[i], 1, Integer::sum);
		}
		cluster.rows++;
		cluster.weight++;
	}
}
