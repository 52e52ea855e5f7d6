/*
 * Stand-in for the maker's ML library class ClusterDetails: the cluster a row was compared with
 * or joined, and the row's similarity to it.
 */
package com.zlabs.ml.clustering.constream;

import java.io.Serializable;

public class ClusterDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long clusterId;
	private double similarity;

	ClusterDetails(Long clusterId, double similarity) {
		this.clusterId = clusterId;
		this.similarity = similarity;
	}

	public Long getClusterId() {
		return clusterId;
	}

	public double getSimilarity() {
		return similarity;
	}
}
