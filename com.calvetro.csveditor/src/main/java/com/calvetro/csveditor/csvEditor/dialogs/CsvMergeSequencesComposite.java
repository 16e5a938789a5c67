/*
 * Builds the form for merging sequences: pickers for an input CSV, a FASTA file and an output
 * folder, nine column selectors, and the merge options. It then checks the choices and hands them
 * to CsvMergeSequencesRunnable. When a CSVEditor is given, the CSV path, the column lists and
 * likely column picks are prefilled from it. With null, every list is empty and nothing is
 * preselected. The owner must call validate() before run(), since run() parses the numeric fields
 * and reads the combo indices without checking them.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvMergeSequencesRunnable;
import com.calvetro.utils.FilenameUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CsvMergeSequencesComposite extends Composite {
	/**
	 * Source of the default CSV path and the column names. It may be null; every use in this class
	 * is guarded, and the form then starts empty.
	 */
	private CSVEditor csvEditor;
	/**
	 * The three path fields are read-only, so they change only through the prefill or the Browse
	 * dialogs.
	 */
	private Text textFileFasta;
	private Text textFileCsv;
	private Text textOutputFolder;
	/**
	 * Each combo lists the same column names; run() passes the selected index, not the name, to
	 * the runnable.
	 */
	private Combo comboSequenceName;
	private Combo comboAnnotation;
	private Combo comboQueryFrom;
	private Combo comboQueryTo;
	private Combo comboHitFrom;
	private Combo comboHitTo;
	private Combo comboQueryLen;
	private Combo comboHitLen;
	private Combo comboQueryFrame;
	/**
	 * Entered as free text. validate() accepts only whole numbers from 90 to 100, so "95" passes
	 * but "95.5" fails Integer.parseInt, even though run() parses the value as a float.
	 */
	private Text textIdentityThreshold;
	/**
	 * Accepted by validate() only as an integer from 0 to 10 inclusive.
	 */
	private Text textTrimTerminals;
	private Button buttonNonOverlapping;

	/**
	 * Stacks the three groups in a one-column grid, each filling the full width but keeping its
	 * natural height.
	 */
	public CsvMergeSequencesComposite(Composite parent, CSVEditor csvEditor){
		super(parent, SWT.NONE);
		this.csvEditor = csvEditor;

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Group groupInput = createInputComposite(this);
		groupInput.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Group groupColumns = createColumnComposite(this);
		groupColumns.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		// The merge options group gets an extra 10 px of space above it, set through its GridData
		// after creation.
		Group groupMerge = createMergeGroup(this);
		groupMerge.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		((GridData)groupMerge.getLayoutData()).verticalIndent = 10;

	}

	/**
	 * Builds a three-column grid with one row per path: label, read-only field and Browse button.
	 * The CSV row must be built first because the output-folder row reads textFileCsv. The output
	 * folder defaults from the CSV path once, here, and is not refreshed when a different CSV is
	 * browsed later.
	 */
	private Group createInputComposite(Composite parent){
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input columns");
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Label label = new Label(group, SWT.NONE);
		label.setText("Input CSV:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		textFileCsv = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textFileCsv.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Prefills the CSV path with the editor's file, so the user can often skip browsing.
		if (csvEditor != null)
			textFileCsv.setText(csvEditor.getCsvFile().getAbsolutePath());

		Button button = new Button(group, SWT.NONE);
		button.setText("Browse");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// The file dialog starts in the folder of the editor's CSV when there is one.
				if (csvEditor != null)
					dialog.setFilterPath(csvEditor.getCsvFile().getParent());
				// open() returns null on cancel, which leaves the field as it was.
				String res = dialog.open();
				if (res != null) {
					textFileCsv.setText(res);
					// Moves the caret to the end of the chosen path.
					textFileCsv.setSelection(res.length());
				}
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("Input FASTA:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		textFileFasta = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textFileFasta.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		button = new Button(group, SWT.NONE);
		button.setText("Browse");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// Starts browsing from the location FilenameUtils.getPath derives from the current
				// CSV field, whether that path came from the editor or from Browse.
				if (!textFileCsv.getText().isEmpty())
					dialog.setFilterPath(FilenameUtils.getPath(textFileCsv.getText()));
				String res = dialog.open();
				if (res != null) {
					textFileFasta.setText(res);
					textFileFasta.setSelection(res.length());
				}
			}
		});

		label = new Label(group, SWT.NONE);
		label.setText("Output folder:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		textOutputFolder = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textOutputFolder.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// With no CSV path (no editor), the output folder stays empty until it is browsed.
		if (!textFileCsv.getText().isEmpty())
			textOutputFolder.setText(FilenameUtils.getPath(textFileCsv.getText()));

		button = new Button(group, SWT.NONE);
		button.setText("Browse");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Returns null on cancel, which leaves the current folder unchanged.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				if (!textFileCsv.getText().isEmpty())
					dialog.setFilterPath(FilenameUtils.getPath(textFileCsv.getText()));
				String res = dialog.open();
				if (res != null) {
					textOutputFolder.setText(res);
					textOutputFolder.setSelection(res.length());
				}
			}
		});
		return group;
	}

	/**
	 * An eight-column grid holds four label/combo pairs per row, so the nine selectors wrap into
	 * rows of 4, 4 and 1. The column names are fetched once and shared by every combo. Each combo
	 * is preselected from the first index returned for its accepted header spellings. When no
	 * header matches, the combo stays unselected and validate() rejects it.
	 */
	private Group createColumnComposite(Composite parent){
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input columns");
		GridLayout layout = new GridLayout(8, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		// A fixed width hint keeps all combos the same size, whatever the length of the column
		// names.
		int comboWidth = 100;
		String[] columnNames = new String[0];
		if (csvEditor != null)
			columnNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false);

		Label label = new Label(group, SWT.NONE);
		label.setText("Sequence:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboSequenceName = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboSequenceName.setItems(columnNames);
		comboSequenceName.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboSequenceName.getLayoutData()).widthHint = comboWidth;
		// Worked example of the offset: a returned index of 5 selects combo item 3. An empty
		// result leaves the combo unselected.
		int[] indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Sequence", "sequence"}) : new int[0];
		// Combo items are offset by 2 from the editor's column indices
		if (indices.length > 0)
			comboSequenceName.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Subject:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboAnnotation = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboAnnotation.setItems(columnNames);
		comboAnnotation.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboAnnotation.getLayoutData()).widthHint = comboWidth;
		// Also matches the "Subject mapping" header.
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Subject", "subject", "Subject mapping"}) : new int[0];
		if (indices.length > 0)
			comboAnnotation.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Query from:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboQueryFrom = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboQueryFrom.setItems(columnNames);
		comboQueryFrom.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboQueryFrom.getLayoutData()).widthHint = comboWidth;
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Query-from", "Query from", "query-from"}) : new int[0];
		if (indices.length > 0)
			comboQueryFrom.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Query to:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboQueryTo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboQueryTo.setItems(columnNames);
		comboQueryTo.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboQueryTo.getLayoutData()).widthHint = comboWidth;
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Query-to", "Query to", "query-to"}) : new int[0];
		if (indices.length > 0)
			comboQueryTo.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Hit from:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboHitFrom = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboHitFrom.setItems(columnNames);
		comboHitFrom.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboHitFrom.getLayoutData()).widthHint = comboWidth;
		// The "Hit" selectors are matched against Subject-from and Subject-to headers.
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Subject-from", "Subject from", "subject-from"}) : new int[0];
		if (indices.length > 0)
			comboHitFrom.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Hit to:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboHitTo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboHitTo.setItems(columnNames);
		comboHitTo.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboHitTo.getLayoutData()).widthHint = comboWidth;
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Subject-to", "Subject to", "subject-to"}) : new int[0];
		if (indices.length > 0)
			comboHitTo.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Query len:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboQueryLen = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboQueryLen.setItems(columnNames);
		comboQueryLen.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboQueryLen.getLayoutData()).widthHint = comboWidth;
		// Four spellings are accepted; only the first returned index is used.
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Query length", "Query len", "query length", "query len"}) : new int[0];
		if (indices.length > 0)
			comboQueryLen.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Hit len:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboHitLen = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboHitLen.setItems(columnNames);
		comboHitLen.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboHitLen.getLayoutData()).widthHint = comboWidth;
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Hit length", "Hit len", "hit length", "hit len"}) : new int[0];
		if (indices.length > 0)
			comboHitLen.select(indices[0]-2);

		label = new Label(group, SWT.NONE);
		label.setText("Query frame:");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		comboQueryFrame = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboQueryFrame.setItems(columnNames);
		comboQueryFrame.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)comboQueryFrame.getLayoutData()).widthHint = comboWidth;
		indices = csvEditor != null ? csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Query frame", "query frame"}) : new int[0];
		if (indices.length > 0)
			comboQueryFrame.select(indices[0]-2);

		return group;
	}

	/**
	 * A three-column grid. The threshold row is label, field and "%". The trim field spans the
	 * last two columns, and the checkbox spans all three.
	 */
	private Group createMergeGroup(Composite parent){
		Group group = new Group(parent, SWT.NONE);
		group.setText("Merging options");
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Label label = new Label(group, SWT.NONE);
		label.setText("Identity threshold for merging (minimum 90%)");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		textIdentityThreshold = new Text(group, SWT.BORDER | SWT.SINGLE);
		// The default of 100 lies inside the 90 to 100 range that validate() accepts.
		textIdentityThreshold.setText("100");
		textIdentityThreshold.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		((GridData)textIdentityThreshold.getLayoutData()).widthHint = 100;

		label = new Label(group, SWT.NONE);
		label.setText("%");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		label = new Label(group, SWT.NONE);
		label.setText("Trim N (up to 10) nucleotides at 3' and 5' ends before aligning");
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		textTrimTerminals = new Text(group, SWT.BORDER | SWT.SINGLE);
		textTrimTerminals.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		((GridData)textTrimTerminals.getLayoutData()).widthHint = 100;
		// The default of 0 lies inside the 0 to 10 range that validate() accepts.
		textTrimTerminals.setText("0");

		// The checkbox starts unchecked; run() passes its state as a boolean.
		buttonNonOverlapping = new Button(group, SWT.CHECK);
		buttonNonOverlapping.setText("Merge also non overlapping sequences (Gaps will be filled with Ns)");
		buttonNonOverlapping.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));

		return group;
	}

	/**
	 * Checks the fields in form order and stops at the first failure. It shows one warning per
	 * call and returns false, so the user fixes one problem at a time.
	 */
	public boolean validate(){
		if (textFileCsv.getText().isEmpty()){
			MessageDialog.openWarning(getShell(), "Validation", "Input CSV cannot be empty");
			return false;
		}

		if (textFileFasta.getText().isEmpty()){
			MessageDialog.openWarning(getShell(), "Validation", "Input FASTA cannot be empty");
			return false;
		}

		// An index of -1 means no item is selected. That happens when no header matched, or when
		// no editor supplied any column names.
		if (comboSequenceName.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Sequence name column cannot be empty");
			return false;
		}

		if (comboAnnotation.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Annotation column cannot be empty");
			return false;
		}

		if (comboQueryFrom.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Query-from column cannot be empty");
			return false;
		}

		if (comboQueryTo.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Query-to column cannot be empty");
			return false;
		}

		if (comboHitFrom.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Hit-from column cannot be empty");
			return false;
		}

		if (comboHitTo.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Hit-to column cannot be empty");
			return false;
		}

		if (comboQueryLen.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Query-len column cannot be empty");
			return false;
		}

		if (comboHitLen.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Hit-len column cannot be empty");
			return false;
		}

		if (comboQueryFrame.getSelectionIndex() == -1){
			MessageDialog.openWarning(getShell(), "Validation", "Query-frame column cannot be empty");
			return false;
		}

		try{
			// The catch covers the NumberFormatException thrown for empty or non-integer text such
			// as "95.5". It shows the same message as an out-of-range value.
			int value = Integer.parseInt(textIdentityThreshold.getText());
			if (value < 90 || value > 100){
				MessageDialog.openWarning(getShell(), "Validation", "Invalid identity threshold value");
				return false;
			}
		} catch (Exception ex){
			MessageDialog.openWarning(getShell(), "Validation", "Invalid identity threshold value");
			return false;
		}

		try{
			// Both bounds are inclusive: 0 and 10 pass, 11 fails.
			int value = Integer.parseInt(textTrimTerminals.getText());
			if (value < 0 || value > 10){
				MessageDialog.openWarning(getShell(), "Validation", "Invalid trim value");
				return false;
			}
		} catch (Exception ex){
			MessageDialog.openWarning(getShell(), "Validation", "Invalid trim value");
			return false;
		}

		return true;
	}

	/**
	 * Builds the runnable from the current field values and runs it in a ProgressMonitorDialog
	 * with fork and cancelable both false. The merge therefore runs on the UI thread, and this
	 * call returns only when the merge ends. A failure inside the runnable arrives wrapped in an
	 * InvocationTargetException; its cause is shown in a warning and its stack trace is printed.
	 */
	public void run(){
		// The threshold text is parsed as a float here, so "95" becomes 95.0f. The parse cannot
		// throw once validate() has passed.
		CsvMergeSequencesRunnable runnable = new CsvMergeSequencesRunnable(
				new File(textFileFasta.getText()), new File(textFileCsv.getText()), new File(textOutputFolder.getText()),
				comboSequenceName.getSelectionIndex(), comboAnnotation.getSelectionIndex(),
				comboQueryFrom.getSelectionIndex(), comboQueryTo.getSelectionIndex(), comboHitFrom.getSelectionIndex(), comboHitTo.getSelectionIndex(),
				comboQueryLen.getSelectionIndex(), comboHitLen.getSelectionIndex(), comboQueryFrame.getSelectionIndex(),
				Float.parseFloat(textIdentityThreshold.getText()), buttonNonOverlapping.getSelection(), Integer.parseInt(textTrimTerminals.getText()));
		try {
			// The first false disables forking, so the merge runs on the calling thread; the
			// second false hides cancel.
			new ProgressMonitorDialog(getShell()).run(false, false, runnable);
		} catch (InvocationTargetException e) {
			MessageDialog.openWarning(getShell(), "Merge sequences", "Error found: " + e.getTargetException());
			e.printStackTrace();
		} catch (InterruptedException e) {}
	
	}
}
