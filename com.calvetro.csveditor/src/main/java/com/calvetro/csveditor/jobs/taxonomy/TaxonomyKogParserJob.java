/*
 * Rebuilds the KOG tables from files in a chosen directory as a background Eclipse job and reports
 * the outcome in a dialog. run uses one KOGParser for all steps: drop tables, create the schema,
 * and import fun.txt, kog and kyva=gb in that order. It then prints one lookup and closes the
 * parser's connection. Any failed import makes the returned status ERROR, which the done listener
 * reads to choose between the information and error dialogs.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.model.taxonomy.KOG.KOGParser;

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

public class TaxonomyKogParserJob extends Job {
	/**
	 * Directory holding fun.txt, kog and kyva=gb. Paths are built by appending the platform
	 * separator and the file name, without checking that the files exist.
	 */
	private String kogDirectory;
	
	public TaxonomyKogParserJob(String name, String kogDirectory) {
		super(name);
		this.kogDirectory = kogDirectory;
		this.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// done() runs off the UI thread, so the dialog goes through asyncExec; it reports
				// whether or not steps failed.
				final boolean ok = event.getResult() != null && event.getResult().isOK();
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (ok) {
							MessageDialog.openInformation(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Taxonomy import KOG Database",
									"Import KOG databases finished.");
						} else {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Taxonomy import KOG Database",
									"Import KOG databases failed.");
						}
					}
				});
			}
		});
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(super.getName(), 7);
		System.out.println("Taxonomy KOG");
		KOGParser kogParser = new KOGParser();
		monitor.subTask("Drop tables");
		// Dropping the tables before createSchema makes each run replace earlier KOG data instead
		// of adding to it.
		kogParser.dropTables();
		monitor.worked(1);
		monitor.subTask("Create database structure");
		kogParser.createSchema();
		monitor.worked(1);
		monitor.subTask("Importing function data");
		// Each step catches and prints its own exceptions, so later steps still run and the job
		// returns an error status if any step failed.
		boolean failed = false;
		try {
			kogParser.parseFunctions(new File(kogDirectory + File.separator
					+ "fun.txt"));
		} catch (IOException e) {
			failed = true;
			e.printStackTrace();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		monitor.worked(1);
		monitor.subTask("Importing KOG data");
		try {
			int res = kogParser.parseKog(new File(kogDirectory
					+ File.separator + "kog"));
			// parseKog signals a missing file with -1 instead of an exception, so that case must
			// set failed here.
			if (res == -1) {
				failed = true;
				System.err.println("File not found");
			} else {
				System.out.println("File successfully read");
			}
		} catch (IOException e) {
			failed = true;
			System.err.println("Failed reading KOG file");
			e.printStackTrace();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		monitor.worked(1);
		monitor.subTask("Importing kyva-gb data");
		try {
			kogParser.parseKyva(new File(kogDirectory + File.separator
					+ "kyva=gb"));
		} catch (IOException e) {
			failed = true;
			e.printStackTrace();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		monitor.worked(1);
		try {
			// Prints the KOG found for one fixed protein id after the imports. An SQLException
			// here is printed but does not set failed.
			System.out.println("KOG for Hs5453760:" + kogParser.getKogForProtein("Hs5453760"));
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		System.out.println("Finished parsing KOGs");
		monitor.done();
		System.out.println("\n\nFINISHED");
		// The connection is closed last, after every parse and the lookup that use it. A close
		// failure is only printed and leaves the status unchanged.
		try {
			kogParser.getConnection().close();
			System.out.println("Connection closed");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (failed) {
			return new Status(IStatus.ERROR, TaxonomyKogParserJob.class.getName(),
					"Import KOG databases failed.");
		}
		return Status.OK_STATUS;		
	}
}
