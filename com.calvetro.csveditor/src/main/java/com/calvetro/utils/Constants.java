package com.calvetro.utils;

/**
 * The program's name and version, shown in the window title.
 */
public class Constants {

	public static final String MODULE_NAME = "Worksheet";

	public static final String APP_VERSION = "1.0.0";
}
