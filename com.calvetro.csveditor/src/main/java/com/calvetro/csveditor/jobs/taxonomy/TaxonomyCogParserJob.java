/*
 * Rebuilds the COG tables from files in a chosen directory as a background Eclipse job, then tells
 * the user the outcome in a dialog. run creates one COGParser, drops and recreates its schema, and
 * imports four files in a fixed order. It then closes the parser's connection and turns any failed
 * step into an ERROR status. The constructor's done listener reads that status to choose an
 * information or error dialog, so the returned status is the only link between the two parts.
 */
package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.model.taxonomy.COG.COGParser;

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

public class TaxonomyCogParserJob extends Job {
	/**
	 * Directory holding fun.txt, org.txt, whog and myva=gb. Each file path is this string plus the
	 * platform separator and the file name, and nothing checks that the directory exists.
	 */
	private String cogDirectory;
	
	public TaxonomyCogParserJob(String name, String cogDirectory) {
		super(name);
		this.cogDirectory = cogDirectory;
		this.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// A null result counts as failure, so only an OK status from run produces the
				// success dialog.
				final boolean ok = event.getResult() != null && event.getResult().isOK();
				// done() is not called on the UI thread, so the dialog is posted through
				// asyncExec; it reports an error when a step failed.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (ok) {
							MessageDialog.openInformation(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Taxonomy import COG Database",
									"Import COG databases finished.");
						} else {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Taxonomy import COG Database",
									"Import COG databases failed; see the console for details.");
						}
					}
				});

			}
		});
	}	
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Seven units of work match the seven worked(1) calls below, so the bar reaches its end
		// after the last import.
		monitor.beginTask(super.getName(), 7);
		System.out.println("Taxonomy COG");
		COGParser cogParser = new COGParser();
		monitor.worked(1);
		monitor.subTask("Drop tables");
		// Tables are dropped before the schema is created, so each run starts from empty tables
		// instead of adding to earlier imports.
		cogParser.dropTables();
		monitor.worked(1);
		monitor.subTask("Create database structure");
		cogParser.createSchema();
		monitor.worked(1);
		monitor.subTask("Importig function data");
		// Each step catches and prints its own exceptions, so a missing or bad file does not
		// stop later steps, but run then returns an error status.
		boolean failed = false;
		try {
			cogParser.parseFunctions(new File(cogDirectory + File.separator
					+ "fun.txt"));
		} catch (IOException e) {
			failed = true;
			e.printStackTrace();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		monitor.worked(1);
		monitor.subTask("Importing organism data");
		try {
			cogParser.parseOrganisms(new File(cogDirectory + File.separator
					+ "org.txt"));
		} catch (IOException e) {
			failed = true;
			e.printStackTrace();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		monitor.worked(1);
		monitor.subTask("Importing COG data");
		try {
			int res = cogParser.parseWhog(new File(cogDirectory
					+ File.separator + "whog"));
			// parseWhog reports a missing file by returning -1 rather than throwing, so this case
			// has to set failed here, separately from the exceptions.
			if (res == -1) {
				failed = true;
				System.err.println("File not found");
			} else {
				System.out.println("File successfully read");
			}
		} catch (IOException e) {
			failed = true;
			System.err.println("Failed reading COG file");
			e.printStackTrace();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		monitor.worked(1);
		monitor.subTask("Importing myva-gb data");
		try {
			cogParser.parseMyva(new File(cogDirectory + File.separator
					+ "myva=gb"));
		} catch (IOException e) {
			failed = true;
			e.printStackTrace();
		} catch (SQLException e) {
			failed = true;
			e.printStackTrace();
		}
		monitor.worked(1);
		System.out.println("Finished parsing cogs");
		monitor.done();
		System.out.println("\n\nFINISHED");

		// A close failure is only printed and does not set failed, so a job whose imports all
		// succeeded still reports OK.
		try {
			cogParser.getConnection().close();
			System.out.println("Connection closed");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (failed) {
			return new Status(IStatus.ERROR, TaxonomyCogParserJob.class.getName(),
					"Import of COG databases failed; see the console for details.");
		}
		return Status.OK_STATUS;
	}	
}
