/*
 * Runs a GenBank download as an Eclipse background job over the selected rows of a table model,
 * taking the terms from one column and writing the results into an output folder. run() passes the
 * model, column, selected rows, return type and database to GenbankDownloader and stores the
 * returned terms that were not found in a field. When the job ends, a listener posts work to the
 * UI thread. That work refreshes the file explorer at the output folder's parent and, for an OK
 * result only, opens a summary dialog listing those terms. The job thread writes the field, and
 * the dialog later reads it on the UI thread.
 */
package com.calvetro.csveditor.jobs;

import com.calvetro.csveditor.model.GenbankDownloader;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class CsvEditorGenbankDownloadJob extends Job {

	private int columnIndex;
	private String rettype;
	private String database;
	private String outputFolder;
	private List<Integer> listSelectedRows;
	/**
	 * Filled by run() from the downloader's result and left null if the download throws. In that
	 * case the status is ERROR and the dialog that reads it is never opened.
	 */
	private String[] termsNotFound;
	private List<List<String>> model;

	public CsvEditorGenbankDownloadJob(String name, List<List<String>> model, int columnIndex,
			List<Integer> listSelectedRows, String rettype, String database, String outputFolder) {
		super(name);

		this.columnIndex = columnIndex;
		this.rettype = rettype;
		this.database = database;
		this.outputFolder = outputFolder;
		this.model = model;
		this.listSelectedRows = listSelectedRows;

		// done() is called on the job's thread, so all widget work is posted to the display thread
		// through asyncExec instead of being done here.
		this.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {

				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {
						refreshExplorer();

						// The explorer refresh above runs whatever the outcome. The summary
						// appears only for an OK status, so an ERROR returned by run() shows no
						// dialog.
						if (event.getResult() == null || !event.getResult().isOK()) {
							return;
						}
						GenbankResumeDialog dialog = new GenbankResumeDialog(WorkspaceUtils.getShell());
						dialog.open();
						dialog.close();
					}
				});

			}
		});
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		GenbankDownloader gbDownloader = new GenbankDownloader();
		try {
			// Any exception from the downloader becomes an ERROR status that carries it. This is
			// what makes the done listener skip the summary dialog.
			termsNotFound = gbDownloader.download(model, columnIndex, listSelectedRows, outputFolder, rettype, database, monitor);
		} catch (Exception e) {
			e.printStackTrace();
			return new Status(IStatus.ERROR, CsvEditorGenbankDownloadJob.class.getName(), "GenBank download failed", e);
		}
		return Status.OK_STATUS;
	}

	private void refreshExplorer() {
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic fileExplorer = ((FileExplorerBasic) viewPart);
			// The parent of the output folder is refreshed rather than the folder itself, so the
			// folder shows up even if the viewer did not list it before the download.
			fileExplorer.getFileViewer().refresh(new File(outputFolder).getParentFile());
		}
	}

	/**
	 * Summary dialog that reads the enclosing job's termsNotFound. A non-empty array gives a label
	 * plus a read-only, scrollable text with one term per line. A null or empty array gives a
	 * single success label.
	 */
	class GenbankResumeDialog extends Dialog {
		private Text textNotFound;

		protected GenbankResumeDialog(Shell parentShell) {
			super(parentShell);
		}

		protected Control createDialogArea(Composite parent) {
			Composite compositeParent = (Composite) super.createDialogArea(parent);
			GridLayout layout0 = new GridLayout();
			compositeParent.setLayout(layout0);

			parent.getShell().setText("GenBank downloader");

			{
				Composite composite = new Composite(compositeParent, SWT.NONE);
				FormLayout layout = new FormLayout();
				layout.marginHeight = 10;
				layout.marginWidth = 10;
				composite.setLayout(layout);
				if (termsNotFound != null && termsNotFound.length > 0) {
					Label label = new Label(composite, SWT.NONE);
					label.setText("The following terms were not found:");
					FormData layout0Data = new FormData();
					layout0Data.top = new FormAttachment(0, 0);
					layout0Data.left = new FormAttachment(0, 0);
					label.setLayoutData(layout0Data);

					textNotFound = new Text(composite,
							SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
					layout0Data = new FormData();
					// The text sits 10 pixels below the label, lines up with its left edge, is 200
					// pixels high and stretches to the composite's right edge.
					layout0Data.top = new FormAttachment(label, 10);
					layout0Data.left = new FormAttachment(label, 0, SWT.LEFT);
					layout0Data.height = 200;
					layout0Data.right = new FormAttachment(100, 0);
					textNotFound.setLayoutData(layout0Data);

					StringBuilder builder = new StringBuilder();
					for (String s : termsNotFound) {
						// Every term is followed by CRLF, so {"A","B"} becomes "A\r\nB\r\n", with
						// a trailing line break after the last term.
						builder.append(s + "\r\n");
					}
					textNotFound.setText(builder.toString());
				} else {
					Label label = new Label(composite, SWT.NONE);
					label.setText("GenBank accessions downloaded successfully");
				}
			}
			return compositeParent;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Only a Close button is created, in place of the default OK and Cancel buttons, and
			// selecting it closes the dialog.
			Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
			closeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					close();
				}
			});
		}
	}
}
