/*
 * Discovers the JUnit test classes under the first entry of the calvetro.tests path and runs them
 * on the JUnit launcher, keeping only classes whose names match the filter pattern. Two listeners
 * watch the run: one collects counts for the summary, the other prints one status line per
 * finished test. The summary's counts become an exit code, which is stored in the system property
 * calvetro.tests.result before the workbench is asked to close.
 */
package com.calvetro;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClasspathRoots;

import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Collections;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.ClassNameFilter;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

/**
 * Runs the JUnit 5 tests of the test class folder inside the running workbench (started by the
 * Application with -Dcalvetro.tests), prints the results, and closes the workbench with the exit
 * code 0 when all passed, 1 otherwise. -Dcalvetro.tests.filter takes a class name pattern.
 */
public class WorkbenchTestRunner implements Runnable {

	public void run() {
		// Starts at 1, so a throwable anywhere before the final count leaves the run marked as
		// failed.
		int result = 1;
		try {
			TestUtils.waitForWorkbench();
			// Only the first entry of the path list is searched: for "bin/test:lib" on a Unix path
			// separator it is "bin/test". If the property is unset, split throws, the catch prints
			// it and the result stays 1.
			String classes = System.getProperty("calvetro.tests").split(java.io.File.pathSeparator)[0];
			// The default pattern ".*Test" must match the whole class name, so helpers such as
			// AnnotationData and this runner are not picked up as tests.
			LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request()
					.selectors(selectClasspathRoots(Collections.singleton(Paths.get(classes))))
					.filters(ClassNameFilter.includeClassNamePatterns(System.getProperty("calvetro.tests.filter", ".*Test")))
					.build();
			SummaryGeneratingListener summary = new SummaryGeneratingListener();
			LauncherFactory.create().execute(request, summary, new TestExecutionListener() {
				public void executionFinished(TestIdentifier test, TestExecutionResult outcome) {
					// Containers such as the engine and the test classes also finish, but only
					// leaf tests are printed.
					if (test.isTest())
						System.out.println("[" + outcome.getStatus() + "] " + test.getUniqueId());
				}
			});
			TestExecutionSummary s = summary.getSummary();
			s.printFailuresTo(new PrintWriter(System.out), 25);
			// Aborted tests are added to the failed count here, matching the exit-code rule below.
			System.out.println("Workbench: " + s.getTestsSucceededCount() + " passed, "
					+ (s.getTestsFailedCount() + s.getTestsAbortedCount()) + " failed, " + s.getTestsSkippedCount() + " skipped");
			// Finding no tests at all also yields 1, so a wrong folder or filter cannot pass as a
			// clean run.
			result = s.getTestsFoundCount() > 0 && s.getTotalFailureCount() == 0 && s.getTestsAbortedCount() == 0 ? 0 : 1;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Written outside the try, so the property is set even when discovery or execution threw.
		System.setProperty("calvetro.tests.result", Integer.toString(result));
		// The close is queued on the display thread with asyncExec instead of being called from
		// this runnable.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
