/*
 * Adapts the platform's instance-scope preference node to the java.util.prefs API, so callers use
 * get and put with defaults while the values live in that node. getInstance hands out one shared
 * instance, and each put or remove is flushed at once through savePreferences. The node is a flat
 * root: it lists no children, and asking for one throws.
 */
package com.calvetro.e3utils;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

import com.calvetro.utils.IPrefs;

import java.util.prefs.AbstractPreferences;

/**
 * The program's settings, kept in the instance scope of the running platform. Every put is
 * written at once, so the settings are there at the next start.
 */
public class PreferenceManager extends AbstractPreferences implements IPrefs {

	private static PreferenceManager instance;

	private final IEclipsePreferences node = InstanceScope.INSTANCE.getNode("com.calvetro.csveditor");

	protected PreferenceManager() {
		// A null parent with an empty name is how AbstractPreferences marks a root node.
		super(null, "");
	}

	/**
	 * Synchronized so that two threads making the first call cannot each build an instance.
	 */
	public static synchronized PreferenceManager getInstance() {
		if (instance == null)
			instance = new PreferenceManager();
		return instance;
	}

	public void savePreferences() {
		try {
			// A BackingStoreException is printed and not passed on.
			node.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	protected void putSpi(String key, String value) {
		node.put(key, value);
		savePreferences();
	}

	protected String getSpi(String key) {
		// Null tells AbstractPreferences.get that the key is absent, so get("workspace", "")
		// returns "" on a first start.
		return node.get(key, null);
	}

	protected void removeSpi(String key) {
		node.remove(key);
		savePreferences();
	}

	protected void removeNodeSpi() {
	}

	protected String[] keysSpi() throws java.util.prefs.BackingStoreException {
		try {
			return node.keys();
		} catch (BackingStoreException e) {
			// Wraps the OSGi exception in the java.util.prefs exception that keysSpi declares.
			throw new java.util.prefs.BackingStoreException(e);
		}
	}

	protected String[] childrenNamesSpi() {
		return new String[0];
	}

	protected AbstractPreferences childSpi(String name) {
		// Any node("name") call for a child ends here.
		throw new UnsupportedOperationException();
	}

	protected void syncSpi() {
	}

	protected void flushSpi() {
		savePreferences();
	}
}
