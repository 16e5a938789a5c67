package com.calvetro.utils;

/**
 * A store of string settings.
 */
public interface IPrefs {

	String get(String key, String def);

	void put(String key, String value);

	void savePreferences();
}
