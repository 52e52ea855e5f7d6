/*
 * Stand-in for the maker's ML library class Utils: makes a folder for a new model id and reads and
 * writes model files, objects with Java serialization and series one value a line.
 */
package com.zlabs.ml.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Utils {

	/**
	 * Makes <dir>/<new id> and returns the new id.
	 */
	public static String createModelDirectory(String modelDirectoryPath) throws MLException {
		String modelId = UUID.randomUUID().toString();
		File directory = new File(modelDirectoryPath, modelId);
		if(!directory.mkdirs()) {
			throw new MLException("Could not create model directory " + directory);
		}
		return modelId;
	}

	public static void writeObjectIntoDisk(Object object, String path) throws MLException {
		makeParent(path);
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(object);
		} catch(IOException e) {
			throw new MLException(e);
		}
	}

	public static Object readObjectFromDisk(String path) throws MLException {
		try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		} catch(IOException | ClassNotFoundException e) {
			throw new MLException(e);
		}
	}

	public static void writeListAsFile(List<Double> values, String path) throws MLException {
		makeParent(path);
		try(PrintWriter out = new PrintWriter(path)) {
			for(Double value : values) {
				out.println(value);
			}
		} catch(IOException e) {
			throw new MLException(e);
		}
	}

	public static void writeDoubleToFile(Double value, String path) throws MLException {
		writeListAsFile(Collections.singletonList(value), path);
	}

	private static void makeParent(String path) {
		File parent = new File(path).getParentFile();
		if(parent != null) {
			parent.mkdirs();
		}
	}
}
