package com.zoho.za.ano.ml.model;

import java.util.HashMap;

/**
 * One log event: field name to its value as text. The time field holds a timestamp in the
 * configured pattern, or epoch milliseconds when the pattern is null.
 */
public class Event extends HashMap<String, String> {

	/**
	 * As a HashMap, a field that was never set reads as null, and a repeated put keeps only the
	 * last value.
	 */
	private static final long serialVersionUID = 1L;
}
