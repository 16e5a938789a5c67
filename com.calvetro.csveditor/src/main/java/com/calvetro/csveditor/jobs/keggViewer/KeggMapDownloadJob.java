/*
 * Downloads one pathway map image into a local file as a background job, then reports the outcome
 * on the UI thread. The job's run method stores the result of downloadMap in the status field. A
 * job-change listener added in the constructor fires when the job ends and posts finish to the
 * display thread. finish refreshes the file explorer at the output file's folder and shows an
 * error or success dialog chosen by status, so status must be set before the job ends.
 */
package com.calvetro.csveditor.jobs.keggViewer;

import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;

public class KeggMapDownloadJob extends Job {

	private String mapId;
	private String outputFile;
	/**
	 * Starts true and is overwritten by run; finish reads it after the job has ended.
	 */
	private boolean status = true;

	public KeggMapDownloadJob(String name, String mapId, String outputFile) {
		super(name);
		this.mapId = mapId;
		this.outputFile = outputFile;

		// Registered once per job instance, so every run of it ends in finish; asyncExec is used
		// because done can be called off the UI thread, while dialogs and viewers need the display
		// thread.
		addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// display download result
				(WorkspaceUtils.getShell()).getDisplay().asyncExec(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		});
	}

	/**
	 * The download result goes into status rather than into the returned IStatus, so the job
	 * always reports OK and the user learns the outcome from finish's dialog.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		status = downloadMap(mapId, outputFile, monitor);
		return Status.OK_STATUS;
	}

	/**
	 * A null output file returns false before any network access.
	 */
	public boolean downloadMap(String mapId, String outputFile, IProgressMonitor monitor) {

		if (outputFile == null) {
			return false;
		}
		try {
			// get the map image
			final URL url = new URL(System.getProperty("calvetro.kegg.url", "http://www.genome.jp") + "/kegg/pathway/map/" + mapId + ".png");
			final URLConnection connection = url.openConnection();
			int contentLength = -1;
			try {
				// getContentLength gives -1 when the length is unknown, and any exception is
				// treated the same way.
				contentLength = connection.getContentLength();
			} catch (Exception e) {
				contentLength = -1;
			}
			if (monitor != null) {
				monitor.beginTask("Download KEGG map", contentLength);
			}
			InputStream in = url.openStream();
			try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
			try {
			// Copies one byte at a time and reports one unit of work per byte, matching a total
			// given in bytes.
			for (int i; (i = in.read()) != -1;) {
				out.write(i);

				if (monitor != null) {
					monitor.worked(1);
				}
			}

			} finally {
				out.close();
			}
			} finally {
				in.close();
			}
			if (monitor != null) {
				monitor.done();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void finish() {
		// Refreshes first so the new file is visible when the dialog appears.
		refreshViewer();
		if (status == false) {
			MessageDialog.openError(WorkspaceUtils.getShell(), "KEGG Viewer", "Error downloading KEGG map");
		} else {
			MessageDialog.openInformation(WorkspaceUtils.getShell(), "KEGG Viewer", "KEGG map downloaded successfully");
		}
	}

	public void refreshViewer() {
		// Looks up the explorer view by its ID and refreshes only the folder that holds
		// outputFile.
		FileExplorerBasic fileExplorer = (FileExplorerBasic) WorkspaceUtils.findView(FileExplorerBasic.ID);
		fileExplorer.getFileViewer().refresh(new File(outputFile).getParentFile());

	}

}
