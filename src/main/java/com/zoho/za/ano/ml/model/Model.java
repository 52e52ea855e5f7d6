/*
 * Holds the description of one model: its id, algorithm, encoding scheme, priority, analytics id
 * and related event, plus the document ids and field names it covers. The two lists are created in
 * the constructor and grow only through addDocID and addField. Their getters return the same live
 * lists, so callers that modify them change this object.
 */
package com.zoho.za.ano.ml.model;

import java.util.ArrayList;
import java.util.List;

public class Model {

	public static enum Priority {
		HIGH, MEDIUM, LOW, VERY_LOW
	}

	public static enum MLAlgorithm {
		RPCA, EMA, EMA_UNIVERSAL, EMA_NONSEASONAL, MARKOV_CHAIN, CONSTREAM, FIRST_ACCESS
	}

	public static enum EncodingScheme {
		TIME, TIME_PROCESS, TIME_EVENT, NULL
	}

	/**
	 * Never null after construction; it keeps insertion order and any duplicate ids.
	 */
	private List<Integer> docIDList;
	private List<String> fieldList;
	private int analyticsID;
	private String modelID;
	private MLAlgorithm algorithm;
	private EncodingScheme scheme;
	private Event event;
	private Priority priority;

	public String getModelId() {
		return modelID;
	}

	public void setModelId(String modelID) {
		this.modelID = modelID;
	}

	public MLAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(MLAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public EncodingScheme getScheme() {
		return scheme;
	}

	public void setScheme(EncodingScheme scheme) {
		this.scheme = scheme;
	}

	public List<Integer> getDocIDList() {
		return docIDList;
	}

	/**
	 * Appends without checking for duplicates, so adding the same id twice stores it twice.
	 */
	public void addDocID(int docID) {
		this.docIDList.add(docID);
	}

	public List<String> getFieldList() {
		return fieldList;
	}

	/**
	 * Field names are kept in the order they are added.
	 */
	public void addField(String field) {
		this.fieldList.add(field);
	}

	public int getAnalyticsID() {
		return analyticsID;
	}

	public void setAnalyticsID(int analyticsID) {
		this.analyticsID = analyticsID;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	/**
	 * Creating both lists here keeps addDocID and addField from hitting a null list on first use.
	 */
	public Model() {

		this.docIDList = new ArrayList<Integer>();
		this.fieldList = new ArrayList<String>();
	}
}
