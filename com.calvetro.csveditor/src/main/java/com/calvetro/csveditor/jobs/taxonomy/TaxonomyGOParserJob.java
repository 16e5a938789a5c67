/*
 * Runs a background import that drops and recreates the GO tables, then loads gene2go from the
 * given directory through one GOParser, reporting progress and closing the parser's connection at
 * the end. A job-change listener shows a success or error dialog on the UI thread once run
 * returns.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.model.taxonomy.GO.GOParser;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class TaxonomyGOParserJob extends Job {
	private String goDirectory;
	
	/**
	 * The goDirectory argument must contain gene2go.
	 */
	public TaxonomyGOParserJob(String name, String goDirectory) {
		super(name);
		this.goDirectory = goDirectory;
		this.addJobChangeListener(new JobChangeAdapter() {
			// done() runs off the UI thread, so the dialog is posted with asyncExec; a null result
			// falls through to the success message.
			public void done(final IJobChangeEvent event) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (event.getResult() != null && !event.getResult().isOK()) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Functional categories - import GO Database",
									"Import GO databases failed.");
							return;
						}
						MessageDialog.openInformation(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Functional categories - import GO Database",
								"Import GO databases finished.");
					}
				});
			}
		});	
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		System.out.println("Taxonomy GO");
		GOParser goParser = new GOParser();
		// Stays 0 when counting rows fails, leaving a total of 4 units.
		int counter = 0;
		try {
			// Counted before beginTask because the total depends on it: 1000 rows gives 1004
			// units.
			counter = goParser.getCountRows(new File(goDirectory + File.separator + "gene2go"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Row count of gene2go plus four fixed steps; parseGOFile receives the monitor for its
		// own progress.
		monitor.beginTask(super.getName(), counter + 4);
		monitor.subTask("Drop tables");
		// Drop before create so each run replaces earlier GO data.
		goParser.dropTables();
		monitor.worked(1);
		monitor.subTask("Create database structure");
		goParser.createSchema();
		monitor.worked(1);
		// The drop, create, this extra unit and the one after parsing make up the four fixed
		// units.
		monitor.worked(1);

		// Read and SQL errors are printed and the job returns an error status.
		IStatus result = Status.OK_STATUS;
		try {
			// Errors are caught into result rather than returned at once, so the connection below
			// is still closed.
			goParser.parseGOFile(new File(goDirectory + File.separator
					+ "gene2go"),monitor);
		} catch (IOException e1) {
			e1.printStackTrace();
			result = new Status(IStatus.ERROR, getClass().getName(), "Import GO databases failed.", e1);
		} catch (SQLException e1) {
			e1.printStackTrace();
			result = new Status(IStatus.ERROR, getClass().getName(), "Import GO databases failed.", e1);
		}
		monitor.worked(1);
		System.out.println("Finished parsing cogs");
		monitor.done();
		System.out.println("\n\nFINISHED");
		try {
			// A failed close is only printed and does not change the returned status.
			goParser.getConnection().close();
			System.out.println("Connection closed");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
