/*
 * Writes the editor's model back to its CSV file as a background Job. The file gets an optional
 * "#multihit=" line, a header line, then one line per row in the table's current column order.
 * Each field is wrapped in double quotes and followed by a semicolon. The constructor takes the
 * row count, column order and headers on the calling thread. After a successful save, a listener
 * posts finish() to the UI thread to refresh the file explorer and reset the editor's change
 * tracking.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.WorkspaceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class CsvEditorSaveJob extends Job {

	private final boolean isMultihit;
	private final int rowCount;
	private final int[] columnOrder;
	private final String separator;
	private final String delimiter;
	private final String[] headers;
	private String name;
	private CSVEditor csvEditor;
	private File outputFile;
	private File multihitFile;
	private List<List<String>> model;
	private BufferedWriter writer;

	public CsvEditorSaveJob(String name, CSVEditor csvEditor) {
		super(name);
		this.name = name;
		this.csvEditor = csvEditor;

		outputFile = csvEditor.getCsvFile();
		// Only the list reference is kept here. The rows themselves are read from this list while
		// the job runs.
		model = (List) csvEditor.getModel();
		rowCount = model.size();
		// The order holds model column indices in display order, including 0 and 1, which run()
		// skips.
		columnOrder = csvEditor.getTable().getColumnOrder();
		separator = ";";
		delimiter = "\"";
		headers = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false);
		isMultihit = csvEditor.isMultiHit();
		if (isMultihit)
			multihitFile = ((CSVEditorInput) csvEditor.getEditorInput()).getMultiHitFile();

		this.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// done() can fire on any thread, and finish() touches the editor and views, so it
				// is posted to the UI thread. finish() runs only when the save succeeded.
				if (!event.getResult().isOK())
					return;
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							finish();
						} catch (InvocationTargetException | InterruptedException e) {
						}
					}
				});
			}
		});
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Opens with append false, so the file is overwritten.
			writer = new BufferedWriter(new FileWriter(outputFile, false));
			try {
				monitor.beginTask(name, rowCount);

				if (multihitFile != null) {
					writer.append("#multihit=" + multihitFile);
					writer.newLine();
				}

				for (String h : headers) {
					// Every field, the last one included, ends with the separator. Headers [A, B]
					// produce "A";"B";.
					writer.append(delimiter + h + delimiter + separator);
				}
				writer.newLine();
				for (int i = 0; i < rowCount; i++) {
					List<String> row = model.get(i);
					for (int co : columnOrder) {
						if (co == 0 || co == 1)
							continue;
						// A row shorter than the column index still gets an empty quoted field,
						// which keeps later fields in their columns.
						if (co >= row.size())
							writer.append(delimiter + delimiter + separator);
						else
							writer.append(delimiter + row.get(co) + delimiter + separator);
					}
					writer.newLine();
					monitor.worked(1);
				}
			} finally {
				// Closes the writer on both success and failure. The outer catch turns any
				// exception into an ERROR status, so finish() never runs and the editor stays
				// modified.
				writer.close();
				monitor.done();
			}
		} catch (Exception e) {
			return new Status(IStatus.ERROR, CsvEditorSaveJob.class.getName(), "Could not save " + outputFile, e);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Refreshes the saved file in the explorer view if that view is open. It then clears the
	 * modified-record list and the action list (row colour actions included), resets the model
	 * indices and clears the dirty flag.
	 */
	private void finish() throws InvocationTargetException, InterruptedException {
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic fileExplorer = (FileExplorerBasic) viewPart;
			fileExplorer.getFileViewer().refresh(csvEditor.getCsvFile());
		}
		csvEditor.getListModifiedRecords().clear();
		csvEditor.getListActions().clear();
		csvEditor.resetModelIndices(true, true);
		csvEditor.setModified(false);
	}
}
