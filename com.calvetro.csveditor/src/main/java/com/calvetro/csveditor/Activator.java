/*
 * Stores the bundle context and the running instance in static fields on start, and clears both on
 * stop before the superclass stops, so getDefault returns null outside that window.
 */
package com.calvetro.csveditor;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in activator: keeps the bundle context and the shared instance.
 */
public class Activator extends AbstractUIPlugin {

	public static BundleContext bundleContext;

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		bundleContext = context;
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		bundleContext = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
