package com.calvetro.utils;

import java.io.File;

/**
 * File name helpers.
 */
public class FilenameUtils {

	/** The file name without its folder and without its last extension. */
	public static String getBasename(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The text after the last dot of the file name, or "" when there is none. */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/** The folder that holds the file. */
	public static String getPath(String path) {
		return new File(path).getAbsoluteFile().getParent();
	}
}
