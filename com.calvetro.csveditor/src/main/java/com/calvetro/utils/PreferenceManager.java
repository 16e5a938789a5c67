package com.calvetro.utils;

/**
 * The older name of {@link com.calvetro.e3utils.PreferenceManager}: the same store.
 */
public class PreferenceManager extends com.calvetro.e3utils.PreferenceManager {
}
