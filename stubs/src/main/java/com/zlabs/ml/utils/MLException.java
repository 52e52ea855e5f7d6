/*
 * Stand-in for the maker's ML library class MLException: the checked exception that the models
 * throw when a model cannot be read, written or run.
 */
package com.zlabs.ml.utils;

public class MLException extends Exception {

	private static final long serialVersionUID = 1L;

	public MLException(String message) {
		super(message);
	}

	public MLException(Throwable cause) {
		super(cause);
	}
}
