/*
 * A title-area dialog that hosts the linking form and, once OK passes validation, matches the
 * worksheet against the chosen sequence file. The match runs in a progress dialog. If that run
 * completes, the association settings (file, column indices, separator and reference type) are
 * stored on the editor and the match count is reported. The form composite is built in
 * createDialogArea, so validate and run depend on the dialog area having been created.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import com.calvetro.csveditor.csvEditor.runnables.CsvEditorLinkSequencesRunnable;
import com.calvetro.csveditor.editors.CSVEditor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CsvAssociateSequenceDatabaseDialog extends TitleAreaDialog {

	private final String TITLE = "Link sequence database";
	private final String MESSAGE = "Associate worksheet with external sequence database in FASTA format.";
	private String[] columnNames;
	private String defaultPath = null;
	private CSVEditor csvEditor;
	private CsvAssociateSequenceDatabaseComposite composite;

	/**
	 * Create the dialog.
	 * @param parentShell
	 * @param csvEditor
	 * @param columnNames 
	 * @param defaultPath 
	 */
	public CsvAssociateSequenceDatabaseDialog(Shell parentShell, final CSVEditor csvEditor, String[] columnNames, String defaultPath) {
		super(parentShell);
		this.columnNames = columnNames;
		this.defaultPath = defaultPath;
		this.csvEditor = csvEditor;
	}

	public CsvAssociateSequenceDatabaseDialog(Shell parentShell, final CSVEditor csvEditor, String[] columnNames) {
		this(parentShell, csvEditor, columnNames, null);
	}

	@Override
	public void create() {
		// Title and message are set after super.create because the title area only exists once the
		// dialog has been created.
		super.create();
		
		setTitle(TITLE);
		setMessage(MESSAGE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite)super.createDialogArea(parent);
		getShell().setText(TITLE);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The editor model is treated as a list of rows of cell strings, and row 0 becomes the
		// first row for the column preview, so the model must hold at least one row.
		@SuppressWarnings("unchecked")
		List<List<String>> model = (List<List<String>>)csvEditor.getModel();
		composite = new CsvAssociateSequenceDatabaseComposite(compositeParent, 
				SWT.NONE, model.get(0), columnNames, defaultPath);
		
		return compositeParent;
	}

	/**
	 * Checks run in order and stop at the first failure with a warning. A separator is required
	 * only when more than one column is selected, so a single column with an empty separator
	 * passes.
	 */
	private boolean validate() {
		String separator = composite.getSeparator();
		int[] selectedColumns = composite.getSelectedColumns();
		String selectedFile = composite.getSelectedFile();
		
		if (selectedColumns == null || selectedColumns.length == 0) {
			MessageDialog.openWarning(getShell(), TITLE, "Select at least one worksheet column.");
			return false;
		}
		if (selectedColumns.length > 1 && separator.isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Column separator is required.");
			return false;
		}
		if (selectedFile == null || selectedFile.isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Sequence file is required.");
			return false;
		}
		if (!(new File(selectedFile)).exists()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid sequence file.");
			return false;
		}
		
		return true;
	}

	@Override
	protected void okPressed() {
		// On a failed check the dialog stays open, leaving the user's entries intact for
		// correction.
		if (!validate()) {
			return;
		}
		
		run();
		
		// The dialog closes after run returns, even when the association reported an error.
		super.okPressed();
	}

	private void run() {
		String separator = composite.getSeparator();
		int[] selectedColumns = composite.getSelectedColumns();
		String selectedFile = composite.getSelectedFile();
		
		CsvEditorLinkSequencesRunnable runnable = new CsvEditorLinkSequencesRunnable(csvEditor, new File(selectedFile), selectedColumns, separator);
		try {
			// fork=true runs the matcher off the UI thread, and cancelable=true lets the user
			// interrupt it.
			new ProgressMonitorDialog(getShell()).run(true, true, runnable);
			// The editor's association settings are changed only when the runnable finished
			// without throwing.
			csvEditor.setAssociationFile(new File(selectedFile));
			csvEditor.setAssociationColumnIndices(selectedColumns);
			csvEditor.setAssociationSeparator(separator);
			csvEditor.setAssociationReference(composite.getSelectedReference());
			// The count is formatted with the default locale, so 1234 matches show as "1,234" in
			// an English locale.
			MessageDialog.openInformation(getShell(), TITLE, NumberFormat.getInstance().format(runnable.getMatchesCount()) + " matching sequences.");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// The cause's message is shown when there is one, because InvocationTargetException
			// wraps the exception thrown inside the runnable.
			MessageDialog.openError(getShell(), TITLE, "Error with association: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
		} catch (InterruptedException e) {
		}
	}
}
