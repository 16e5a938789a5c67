/*
 * Creates the display, optionally starts tests on their own thread, then runs the workbench until
 * it closes and turns its return code into an application exit code. stop closes a running
 * workbench from the display thread, and the display is disposed in every case once the workbench
 * returns.
 */
package com.calvetro.csveditor;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the workbench with the application's advisor.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			// Called before createAndRunWorkbench, which blocks until the workbench closes, so the
			// test thread runs alongside the open workbench.
			startTests();
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART)
				return IApplication.EXIT_RESTART;
			// A normal exit returns the integer system property calvetro.tests.result when it is
			// set and parses, otherwise EXIT_OK.
			return Integer.getInteger("calvetro.tests.result", IApplication.EXIT_OK);
		} finally {
			display.dispose();
		}
	}

	/** With -Dcalvetro.tests=class path, runs the tests found there inside this workbench. */
	private void startTests() throws Exception {
		String path = System.getProperty("calvetro.tests");
		if (path == null)
			return;
		String[] entries = path.split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++)
			urls[i] = new File(entries[i]).toURI().toURL();
		// The parent is this class's loader, so the loaded runner can also see this bundle's
		// classes.
		ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
		Thread thread = new Thread((Runnable) loader.loadClass("com.calvetro.WorkbenchTestRunner").getDeclaredConstructor().newInstance());
		thread.setContextClassLoader(loader);
		thread.start();
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the UI thread, and the disposed check skips closing if the
		// display is already gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
