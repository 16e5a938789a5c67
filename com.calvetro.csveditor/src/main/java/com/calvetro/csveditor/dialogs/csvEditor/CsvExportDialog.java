/*
 * Collects an output folder, file name, export mode, sequence database and optional trim columns
 * for a CSV editor, then writes the checked worksheet rows as a CSV file, a sequence file with the
 * same base name, or both. createDialogArea builds the form through createOutputComposite.
 * okPressed runs validation and then export, and only after both succeed does it refresh the file
 * explorer and close. export works in up to three progress-dialog steps: linking names against the
 * sequence file, writing the worksheet, and writing the related sequences, and the names found in
 * the first step feed the later two. The mode combo's index 1 means worksheet only, and three
 * places check for it.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.csvEditor.runnables.CsvEditorLinkSequencesRunnable;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvExportRelatedFastaRunnable;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

public class CsvExportDialog extends Dialog {

	private static final String TITLE = "Export";

	/**
	 * Editor whose site shell parents the dialog and whose model, columns and association settings
	 * supply every export step.
	 */
	private CSVEditor csvEditor;

	// Export

	private Text textFile;
	private Text textName;
	private Text textSequence;
	private Button buttonFile;

	private Combo comboOptions;
	private String defaultOutputDirectory;

	/**
	 * Checked row indices, read again on each export just before the worksheet is written.
	 */
	private List<Integer> listSelectedRows;

	/**
	 * Which outputs the current export writes; export recomputes both from comboOptions at the
	 * start of every call.
	 */
	private boolean exportCsv = false;
	private boolean exportFasta = false;
	private Button buttonTrim;
	private Combo comboStart;
	private Combo comboEnd;
	private Composite compositeTrim;

	private class CsvGetNamesRunnable implements IRunnableWithProgress {

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		}
	}

	/**
	 * Names returned by the sequence-linking step, passed on to the worksheet export when the
	 * reference type is 1 and to the sequence export when it is 0.
	 */
	private List<String> listMatchingNames = null;

	private class FastaGetNamesRunnable implements IRunnableWithProgress {

		private File fileInput;

		public FastaGetNamesRunnable() {
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		}

	}

	/**
	 * Constructor
	 * 
	 * @param csvEditor
	 * @param defaultOutputDirectory
	 */
	public CsvExportDialog(CSVEditor csvEditor, String defaultOutputDirectory) {
		// Uses the editor's own shell as the parent, so the dialog opens over the editor window.
		super(csvEditor.getSite().getShell());
		this.csvEditor = csvEditor;
		this.defaultOutputDirectory = defaultOutputDirectory;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// parent set grid data
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		getShell().setText(TITLE);

		Composite composite = new Composite(compositeParent, SWT.NONE);

		// Stacks the output composite vertically with a 10-pixel margin on each side.
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		createOutputComposite(composite, SWT.NONE);

		return compositeParent;
	}

	/**
	 * createOutputComposite
	 * 
	 * @param parent
	 * @param style
	 */
	private Composite createOutputComposite(Composite parent, int style) {
		// Parent composite

		Composite composite = new Composite(parent, style);

		// Main layout
		GridLayout layout = new GridLayout(3, false);
		// Three cells per row: a label, a field, and a button or an empty spacer label that fills
		// the third cell so the next label starts a new row.
		layout.marginHeight = 10;
		composite.setLayout(layout);

		// Output

		// Label select destination folder

		Label labelFile = new Label(composite, SWT.NONE);
		labelFile.setText("Select destination folder:");

		// Text file
		textFile = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textFile.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		if (defaultOutputDirectory != null) {
			textFile.setText(defaultOutputDirectory);
			// Moves the caret to the end so a long path shows its last segment.
			textFile.setSelection(textFile.getText().length());
		}

		// Button file
		buttonFile = new Button(composite, SWT.PUSH);
		buttonFile.setText("Browse");

		buttonFile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE);
				// Browsing starts in the folder that holds the edited CSV file; a cancelled dialog
				// returns null and leaves the field unchanged.
				dialog.setFilterPath(csvEditor.getCsvFile().getParent());
				String res = dialog.open();
				if (res != null) {
					textFile.setText(res);
					textFile.setSelection(res.length());
				}
			}
		});

		// Label file name

		Label labelName = new Label(composite, SWT.NONE);
		labelName.setText("Exported file name:");

		// Text name
		textName = new Text(composite, SWT.BORDER | SWT.SINGLE);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

		Label spacer1 = new Label(composite, SWT.NONE);
		spacer1.setText("");

		Label labelOptions = new Label(composite, SWT.NONE);
		labelOptions.setText("Export mode:");

		comboOptions = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboOptions.setItems(new String[] { "Worksheet & Sequences", "Worksheet only", "Sequences only" });
		// Index 1, "Worksheet only", is the default, which matches the sequence field being
		// disabled further down.
		comboOptions.select(1);

		comboOptions.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Indices 0 and 2 include sequences, so only index 1 disables the sequence field.
				enableSequenceControls(comboOptions.getSelectionIndex() != 1);
			}
		});

		Label spacer2 = new Label(composite, SWT.NONE);
		spacer2.setText("");

		// Label sequence

		Label labelSequence = new Label(composite, SWT.NONE);
		labelSequence.setText("Sequence database:");

		// Text sequence
		textSequence = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textSequence.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1));

		// Preload sequence file
		if (csvEditor.getAssociationFile() != null) {
			// The sequence field is read-only, so the editor's association file is the only way it
			// gets a value; without one, modes 0 and 2 fail validation.
			textSequence.setText(csvEditor.getAssociationFile().getAbsolutePath());
		}

		Label spacer3 = new Label(composite, SWT.NONE);
		spacer3.setText("");
		spacer3.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));

		// Must run after textSequence exists, because enableSequenceControls dereferences it;
		// false matches the default worksheet-only mode.
		enableSequenceControls(false);

		// This spacer takes the first cell so the trim composite lands in the second column, under
		// the fields.
		Label spacer4 = new Label(composite, SWT.NONE);
		spacer4.setText("");

		// Trim to a range
		compositeTrim = new Composite(composite, SWT.NONE);
		compositeTrim.setLayout(new GridLayout(2, false));

		// Both trim combos share this list of column names, and neither starts with a selection.
		String columnNames[] = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false);

		buttonTrim = new Button(compositeTrim, SWT.CHECK);
		buttonTrim.setText("Trim sequences");

		Composite compositePositions = new Composite(compositeTrim, SWT.NONE);
		compositePositions.setLayout(new GridLayout(2, false));

		Label labelStart = new Label(compositePositions, SWT.NONE);
		labelStart.setText("Start column: ");

		comboStart = new Combo(compositePositions, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
		comboStart.setItems(columnNames);

		Label labelEnd = new Label(compositePositions, SWT.NONE);
		labelEnd.setText("End column: ");

		comboEnd = new Combo(compositePositions, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
		comboEnd.setItems(columnNames);

		return composite;
	}

	/**
	 * Only the sequence text field follows the mode; the trim controls stay enabled in every mode.
	 */
	private void enableSequenceControls(boolean enabled) {
		textSequence.setEnabled(enabled);
	}

	/**
	 * validation
	 * 
	 * @return
	 */
	private boolean validation() {

		// Validate output name

		if (textFile.getText().isEmpty() || textName.getText().isEmpty()) {
			// Both the folder and the name field must be filled.
			MessageDialog.openWarning(getShell(), TITLE, "Invalid output file name");
			return false;
		}

		// Validate sequence file
		if (comboOptions.getSelectionIndex() != 1) {

			// Modes 0 and 2 read the sequence file, so an empty path is rejected before any work
			// starts.
			if (textSequence.getText().isEmpty()) {

				MessageDialog.openWarning(getShell(), TITLE, "Invalid sequence file. Associate a sequence file first.");

				return false;
			}
		}

		return true;
	}

	/**
	 * ok pressed
	 */
	@Override
	protected void okPressed() {

		// Validation
		if (!validation()) {
			return;
		}

		// On a worker exception the error is shown and the dialog stays open; on interruption,
		// such as a cancelled progress dialog, it returns silently and also stays open.
		try {

			export();

		} catch (InvocationTargetException e) {

			MessageDialog.openError(getShell(), TITLE, "Error exporting worksheet: " + e.getMessage());

			e.printStackTrace();
			return;

		} catch (InterruptedException e) {
			return;
		}

		// After a successful export, the explorer view, if it is open, refreshes the output folder
		// so the new files appear.
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		if (viewPart != null) {
			FileExplorerBasic fileExplorer = (FileExplorerBasic) viewPart;
			fileExplorer.getFileViewer().refresh(new File(textFile.getText()));
		}

		MessageDialog.openInformation(getShell(), TITLE, "Export finished");

		// Closes the dialog only after the export and its messages have finished.
		super.okPressed();
	}

	/**
	 * export
	 * @throws InterruptedException 
	 * @throws InvocationTargetException 
	 */
	private void export() throws InvocationTargetException, InterruptedException {

		// Reset on each call, so a retry after a failed attempt depends only on the mode selected
		// now.
		exportCsv = false;
		exportFasta = false;

		// Export options
		switch (comboOptions.getSelectionIndex()) {
		// Index 0 writes both outputs, 1 only the worksheet and 2 only sequences; any other index
		// falls back to the worksheet.
		case 0:
			exportCsv = true;
			exportFasta = true;
			break;
		case 1:
			exportCsv = true;
			break;

		case 2:
			exportFasta = true;
			break;

		default:
			exportCsv = true;
			break;
		}

		// Step 1: if export FASTA, generate names relation first
		if (exportFasta) {

			// Links the worksheet to names in the sequence file, using the editor's association
			// column indices and separator.
			CsvEditorLinkSequencesRunnable linkRunnable = new CsvEditorLinkSequencesRunnable(csvEditor, new File(textSequence.getText()), //$NON-NLS-1$
					csvEditor.getAssociationColumnIndices(), csvEditor.getAssociationSeparator());
			
			// Runs in the UI thread (fork false) and can be cancelled; an InterruptedException
			// propagates to okPressed before any file is written.
			new ProgressMonitorDialog(getShell()).run(false, true, linkRunnable);
			
			listMatchingNames = linkRunnable.getListMatchingNames();
		}

		// Association reference type
		final int associationReferenceType = csvEditor.getAssociationReferenceType();

		// Step 2: export Worksheet
		if (exportCsv) {

			// Create path
			final String outputPathCSV = textFile.getText() + File.separator + textName.getText() + ".csv";  //$NON-NLS-1$
			// With folder /out and name run1, the worksheet goes to /out/run1.csv where the
			// separator is /. Checked rows are read at this point, so the file reflects the
			// current checks.
			listSelectedRows = csvEditor.getCheckedRowIndices(false, false);

			// Runs in the UI thread without cancel; exceptions are reported in a warning inside
			// the runnable and not rethrown, so okPressed still goes on to the sequence step and
			// the completion message.
			new ProgressMonitorDialog(csvEditor.getSite().getShell()).run(false, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						// Reference type 1 exports with the association columns, the separator and
						// the matching names from step 1; any other type exports the plain
						// columns.
						if (associationReferenceType == 1) {
							csvEditor.getEditorUtils2().exportModel(
									listSelectedRows, csvEditor
											.getEditorUtils2().getColumnIndicesAsList(true, true, true),
									csvEditor.getEditorUtils2().getColumnNamesAsList(true, true, true),
									csvEditor.getAssociationColumnIndices(), csvEditor.getAssociationSeparator(),
									listMatchingNames, new File(outputPathCSV));
						}
						else {
							csvEditor
									.getEditorUtils2().exportModel(
											listSelectedRows, csvEditor
													.getEditorUtils2().getColumnIndicesAsList(true, true, true),
											csvEditor.getEditorUtils2().getColumnNamesAsList(true, true, true),
											new File(outputPathCSV));
						}
					} catch (Exception e) {
						MessageDialog.openWarning(getShell(), "Export worksheet", //$NON-NLS-1$
								"Failed exporting worksheet:" + e.getMessage()); //$NON-NLS-1$
						e.printStackTrace();
					}
				}
			});

		}

		
		// Step 3: export FASTA
		if (exportFasta) {

			// The sequence file keeps the database's extension: database /db/seqs.fasta, folder
			// /out and name run1 give /out/run1.fasta, while a database with no extension gives
			// /out/run1. with a trailing dot.
			String outputPathSequence = textFile.getText() + File.separator + textName.getText() + "." //$NON-NLS-1$
					+ FilenameUtils.getExtension(textSequence.getText());

			String sequenceFile = textSequence.getText();

			CsvExportRelatedFastaRunnable runnable;
			// Reference type 0 passes the matching names from step 1 to the runnable; other types
			// use the constructor without them.
			if (csvEditor.getAssociationReferenceType() == 0) {
				runnable = new CsvExportRelatedFastaRunnable(csvEditor, new File(sequenceFile),
						csvEditor.getEditorUtils2().getColumnIndicesAsArray(true, true, true), "|", //$NON-NLS-1$
						csvEditor.getAssociationColumnIndices(), csvEditor.getAssociationSeparator(), listMatchingNames,
						new File(outputPathSequence));
			} else {
				runnable = new CsvExportRelatedFastaRunnable(csvEditor, new File(sequenceFile),
						csvEditor.getEditorUtils2().getColumnIndicesAsArray(true, true, true), "|", //$NON-NLS-1$
						csvEditor.getAssociationColumnIndices(), csvEditor.getAssociationSeparator(),
						new File(outputPathSequence));

			}

			// Trim sequences or not; the chosen column names are turned into model column indices
			if (buttonTrim.getSelection()) {
				// With no selection the name is empty and the index is -1, so no range is read.
				int startColIndex = csvEditor.getColumnIndexForName(comboStart.getText());
				int endColIndex = csvEditor.getColumnIndexForName(comboEnd.getText());
				// The range is set on the runnable before it is started below.
				runnable.trimSequences(startColIndex, endColIndex);
			}

			// Unlike the earlier steps, this one forks a worker thread and can be cancelled.
			new ProgressMonitorDialog(getShell()).run(true, true, runnable);
		}

	}

	/**
	 * Open
	 */
	@Override
	public int open() {
		return super.open();
	}
	
	/**
	 * create
	 */
	@Override
	public void create() {
		super.create();
		// Focus goes to the name field, which starts empty; it can only be set after super.create
		// has built the dialog area.
		textName.setFocus();
	}

}
