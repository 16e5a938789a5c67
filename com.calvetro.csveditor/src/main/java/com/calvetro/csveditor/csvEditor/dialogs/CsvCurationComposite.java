/*
 * Collects the settings for a curation run over a CSV table and starts `CsvCurationRunnable` with
 * them. The settings are the input and output paths, which columns to use (passed by combo
 * position), the merge mode, an optional frame column and optional term filters. The constructor
 * builds the file input first, then the column group, the merge group and the advanced group. The
 * owner calls `validate()` before `run()`. `validate()` only checks that fields are not empty;
 * `run()` parses the numbers. In multi-file mode, `run()` curates each file in turn inside one
 * progress dialog. Otherwise it hands a single runnable to the progress dialog.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvCurationRunnable;
import com.calvetro.e3utils.MultiFileInput;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CsvCurationComposite extends Composite {
	/**
	 * Supplies the CSV file that seeds the file input, and the column names and indices that fill
	 * every combo.
	 */
	private CSVEditor csvEditor;

	private MultiFileInput multifileInput;

	private Combo comboSequenceName;
	private Combo comboAnnotation;
	private Combo comboStart;
	private Combo comboEnd;
	private Combo comboLen;
	private Combo comboFrame;
	private Button buttonUseFrame;
	private Button buttonMergeOverlapping;
	private Button buttonMergeNonOverlapping;
	private Text textNonOverlapping;

	// Advanced
	private Button buttonUseAdvanced;
	private Composite compositeWrapper;
	/**
	 * Created lazily by the first `addFilterComposite` call, and kept in the order the rows were
	 * added; `getAdvancedFilters` reads the filters in that order.
	 */
	private List<CsvCurationFilterComposite> listFilterComposites;
	private Text textMaxlen;

	public CsvCurationComposite(Composite parent, CSVEditor csvEditor) {
		super(parent, SWT.NONE);
		this.csvEditor = csvEditor;
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		// Seeded with the editor's own CSV file; the input and output paths and the single- or
		// multi-file mode are all read back from this widget.
		multifileInput = new MultiFileInput(this, SWT.NONE, csvEditor.getCsvFile());
		multifileInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Group groupColumns = createColumnComposite(this);
		groupColumns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Group groupMerge = createMergeGroup(this);
		groupMerge.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupMerge.getLayoutData()).verticalIndent = 10;

		// Its fixed height of 340 is set on the next line; the scrolled filter area inside it asks
		// for 200 of that.
		Group groupAdvanced = createAdvancedGroup(this);
		groupAdvanced.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData) groupAdvanced.getLayoutData()).heightHint = 340;
	}

	private Group createAdvancedGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Advanced options");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		// Must exist before the `addFilterComposite` call below, because `enableAdvanced` reads
		// this checkbox and `textMaxlen`.
		buttonUseAdvanced = new Button(group, SWT.CHECK);
		buttonUseAdvanced.setText("Use advanced filtering");
		buttonUseAdvanced.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		buttonUseAdvanced.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableAdvanced();
			}
		});

		Label label = new Label(group, SWT.NONE);
		label.setText("Joined sequence maximum length:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textMaxlen = new Text(group, SWT.BORDER | SWT.SINGLE);
		textMaxlen.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) textMaxlen.getLayoutData()).widthHint = 80;

		// The filter rows go in a scrolled area so that adding rows does not grow the dialog.
		ScrolledComposite sc = new ScrolledComposite(group, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		((GridData) sc.getLayoutData()).heightHint = 200;
		sc.setLayout(new GridLayout(1, false));

		// No expand flags are set on the `ScrolledComposite`, so this content's size must be set
		// by hand; scrollbars follow that size.
		compositeWrapper = new Composite(sc, SWT.NONE);
		compositeWrapper.setLayout(new GridLayout(1, false));
		compositeWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sc.setContent(compositeWrapper);
		// The wrapper has no children yet, so this first size is minimal; it is recomputed after
		// each row is added.
		compositeWrapper.setSize(compositeWrapper.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		Button buttonAdd = new Button(group, SWT.PUSH);
		buttonAdd.setText("Add more term filter criteria");
		buttonAdd.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		buttonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addFilterComposite();
			}
		});

		// Adds one filter row up front. The checkbox starts unchecked, so this row and
		// `textMaxlen` start disabled.
		addFilterComposite();

		return group;
	}

	/**
	 * Appends a filter row to the scrolled wrapper and matches its enabled state to the advanced
	 * checkbox. It then resizes the wrapper so that the scrollbars cover the new row, and records
	 * the row in the list.
	 */
	private void addFilterComposite() {
		if (listFilterComposites == null) {
			listFilterComposites = new ArrayList<>();
		}
		CsvCurationFilterComposite composite = new CsvCurationFilterComposite(compositeWrapper, csvEditor);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Runs before the row is added to the list; this works because `enableAdvanced` walks the
		// wrapper's children, which already include the new row.
		enableAdvanced();
		compositeWrapper.setSize(compositeWrapper.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		listFilterComposites.add(composite);
	}

	/**
	 * Enables `textMaxlen` and every filter row when the advanced checkbox is checked, and
	 * disables them when it is not.
	 */
	private void enableAdvanced() {
		textMaxlen.setEnabled(buttonUseAdvanced.getSelection());
		for (Control child : compositeWrapper.getChildren()) {
			if (child instanceof CsvCurationFilterComposite) {
				((CsvCurationFilterComposite) child).enableAdvancedOptions(buttonUseAdvanced.getSelection());
			}
		}
	}

	private Group createColumnComposite(Composite parent) {
		// COLUMNS
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input columns");
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		Composite compositeLeft = new Composite(group, SWT.NONE);
		compositeLeft.setLayout(new GridLayout(2, false));
		compositeLeft.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Sequence name
		Label label = new Label(compositeLeft, SWT.NONE);
		label.setText("Sequence name:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboSequenceName = new Combo(compositeLeft, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// Every column combo gets the same item list from the editor, so a combo's selection index
		// means the same column in all of them.
		comboSequenceName.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboSequenceName.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// A column is preselected only when exactly one header matches the candidate names. With
		// zero or several matches the combo stays empty, and `getSelectionIndex` then gives -1 to
		// the runnable.
		int[] indices = csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[] { "Sequence", "scaffold" });
		if (indices != null && indices.length == 1) {
			// Subtracts 2 to turn the editor's returned index into a combo position; for example,
			// a returned 5 selects the item at position 3.
			comboSequenceName.select(indices[0] - 2);
		}

		// Annotation
		Label labelAnnotation = new Label(compositeLeft, SWT.NONE);
		labelAnnotation.setText("Annotation:");
		labelAnnotation.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboAnnotation = new Combo(compositeLeft, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboAnnotation.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboAnnotation.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		int[] indicesAnnotation = csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[] { "Subject", "Name1", "Annotation" });
		if (indicesAnnotation != null && indicesAnnotation.length == 1) {
			comboAnnotation.select(indicesAnnotation[0] - 2);
		}

		Composite compositeMiddle = new Composite(group, SWT.NONE);
		compositeMiddle.setLayout(new GridLayout(2, false));
		compositeMiddle.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Start
		Label labelStart = new Label(compositeMiddle, SWT.NONE);
		labelStart.setText("Start:");
		labelStart.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboStart = new Combo(compositeMiddle, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboStart.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboStart.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		int[] indicesStart = csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[] { "Query-from", "start" });
		if (indicesStart != null && indicesStart.length == 1) {
			comboStart.select(indicesStart[0] - 2);
		}

		// End
		Label labelEnd = new Label(compositeMiddle, SWT.NONE);
		labelEnd.setText("End:");
		labelEnd.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboEnd = new Combo(compositeMiddle, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboEnd.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboEnd.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		int[] indicesEnd = csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[] { "Query-to", "end" });
		if (indicesEnd != null && indicesEnd.length == 1) {
			comboEnd.select(indicesEnd[0] - 2);
		}

		Composite compositeRight = new Composite(group, SWT.NONE);
		compositeRight.setLayout(new GridLayout(2, false));
		compositeRight.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Length
		Label labelLen = new Label(compositeRight, SWT.NONE);
		labelLen.setText("Length:");
		labelLen.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboLen = new Combo(compositeRight, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboLen.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboLen.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		int[] indicesLen = csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[] { "Size", "Length", "Len", "size", "len", "length" });
		if (indicesLen != null && indicesLen.length == 1) {
			comboLen.select(indicesLen[0] - 2);
		}

		// QUERY FRAME
		buttonUseFrame = new Button(compositeRight, SWT.CHECK);
		buttonUseFrame.setText("Use query frame:");
		buttonUseFrame.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboFrame = new Combo(compositeRight, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboFrame.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboFrame.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		int[] indicesFrame = csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[] { "Query frame" });
		if (indicesFrame != null && indicesFrame.length == 1) {
			comboFrame.select(indicesFrame[0] - 2);
		}

		return group;
	}

	private Group createMergeGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Merging options");
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		group.setLayout(layout);

		// SWT makes radio buttons in the same parent mutually exclusive. Overlapping merge is the
		// default, and its span of 3 puts it on a row by itself.
		buttonMergeOverlapping = new Button(group, SWT.RADIO);
		buttonMergeOverlapping.setText("Merge overlapping");
		buttonMergeOverlapping.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		buttonMergeOverlapping.setSelection(true);

		buttonMergeNonOverlapping = new Button(group, SWT.RADIO);
		buttonMergeNonOverlapping.setText("Merge non overlapping");
		buttonMergeNonOverlapping.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Holds the maximum distance; it is only read when the non-overlapping option is selected.
		textNonOverlapping = new Text(group, SWT.BORDER | SWT.SINGLE);
		textNonOverlapping.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) textNonOverlapping.getLayoutData()).widthHint = 80;

		Label label = new Label(group, SWT.NONE);
		label.setText("Maximum distance allowed for merging");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		return group;
	}

	/**
	 * Shows a warning and returns false at the first failed check. Only emptiness is checked, so
	 * text such as "abc" passes here and is rejected later by the parsing in `run`. Column choices
	 * are not checked at all.
	 */
	public boolean validate() {
		if (multifileInput.getInputPath() == null || multifileInput.getInputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), "Validation", "Invalid input file or folder");
			return false;
		}
		if (multifileInput.getOutputPath() == null || multifileInput.getOutputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), "Validation", "Invalid output");
			return false;
		}
		// MERGING OPTIONS
		if (buttonMergeNonOverlapping.getSelection()) {
			if (textNonOverlapping.getText().isEmpty()) {
				MessageDialog.openWarning(getShell(), "Validation", "Invalid maximum distance");
				return false;
			}
		}

		// ADVANCED
		if (buttonUseAdvanced.getSelection()) {
			if (textMaxlen.getText().isEmpty()) {
				MessageDialog.openWarning(getShell(), "Validation", "Invalid maximum length");
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads every setting straight from the widgets. In both modes a frame column or a maximum
	 * distance that is not in use is passed as -1.
	 */
	public void run() {
		// input mode 1: several input files, each curated on its own
		if (multifileInput.getInputMode() == MultiFileInput.INPUT_MODE_MULTI) {
			System.out.println("multi");
			try {
				// Fork is false, so the work runs on the UI thread, which lets it read the
				// widgets. Cancel is true, so the dialog offers a cancel button.
				new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						int frameColumn = -1;
						int maxDistance = -1;

						// For example, with "Use query frame" checked and the third combo item
						// chosen, `frameColumn` becomes 2; unchecked, it stays -1.
						if (buttonUseFrame.getSelection()) {
							frameColumn = comboFrame.getSelectionIndex();
						}
						// MERGING OPTIONS
						if (buttonMergeNonOverlapping.getSelection()) {
							try {
								// If parsing fails, a warning is shown and no file is curated.
								maxDistance = Integer.parseInt(textNonOverlapping.getText().trim());
							}
							catch (Exception ex) {
								MessageDialog.openWarning(getShell(), "Validation", "Invalid maximum distance");
								return;
							}
						}
						// The total work is the file count, and each finished file counts as one
						// unit.
						File[] inputFiles = multifileInput.getInputFileList();
						monitor.beginTask("Process files", inputFiles.length);
						for (File f : inputFiles) {
							monitor.subTask(f.getName());

							// Every file is written against the same output path and uses the same
							// column positions, so all input files are assumed to share one column
							// layout.
							CsvCurationRunnable runnable = new CsvCurationRunnable(f, new File(multifileInput.getOutputPath()), comboSequenceName.getSelectionIndex(), comboAnnotation.getSelectionIndex(), comboStart.getSelectionIndex(),
									comboEnd.getSelectionIndex(), comboLen.getSelectionIndex(), frameColumn, maxDistance);
							if (buttonUseAdvanced.getSelection()) {
								// Builds the filter list again for each file, using only the rows
								// that pass `isValid`.
								runnable.setFiltering(getAdvancedFilters(), Integer.parseInt(textMaxlen.getText()));
							}
							// Each file is curated to completion before the next one starts. The
							// inner `NullProgressMonitor` hides progress within a file, so the
							// outer bar only moves per file.
							runnable.run(new NullProgressMonitor());
							monitor.worked(1);
							// Cancel is checked only between files, never in the middle of one.
							// The `InterruptedException` it throws is caught below and ignored,
							// which ends the run quietly.
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}
						}
						monitor.done();
					}
				});
			}
			catch (InvocationTargetException e) {
				// A checked exception inside the progress runnable reaches this point wrapped in
				// `InvocationTargetException`.
				MessageDialog.openError(getShell(), "Error", e.getMessage());
				e.printStackTrace();
			}
			catch (InterruptedException e) {}
		}
		else {
			// In single-file mode, all parsing happens before the progress dialog opens, so bad
			// input returns early and no dialog is shown.
			try {
				int frameColumn = -1;
				int maxDistance = -1;

				if (buttonUseFrame.getSelection()) {
					frameColumn = comboFrame.getSelectionIndex();
				}
				// MERGING OPTIONS
				if (buttonMergeNonOverlapping.getSelection()) {
					try {
						maxDistance = Integer.parseInt(textNonOverlapping.getText().trim());
					}
					catch (Exception ex) {
						MessageDialog.openWarning(getShell(), "Validation", "Invalid maximum distance");
						return;
					}
				}

				// Uses the input path itself as the file, rather than a list of files.
				CsvCurationRunnable runnable = new CsvCurationRunnable(new File(multifileInput.getInputPath()), new File(multifileInput.getOutputPath()), comboSequenceName.getSelectionIndex(), comboAnnotation.getSelectionIndex(),
						comboStart.getSelectionIndex(), comboEnd.getSelectionIndex(), comboLen.getSelectionIndex(), frameColumn, maxDistance);
				if (buttonUseAdvanced.getSelection()) {
					try {
						runnable.setFiltering(getAdvancedFilters(), Integer.parseInt(textMaxlen.getText()));
					}
					catch (NumberFormatException ex) {
						MessageDialog.openWarning(getShell(), "Validation", "Invalid maximum length");
						return;
					}
				}

				// The curation runnable is passed to the progress dialog directly, so it reports
				// its own progress and checks for cancellation itself.
				new ProgressMonitorDialog(getShell()).run(false, true, runnable);
			}
			catch (InvocationTargetException e) {
				MessageDialog.openWarning(getShell(), "RUN", "Error found: " + e.getMessage());
				e.printStackTrace();
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Collects filters only from rows whose `isValid` is true, keeping the order the rows were
	 * added. The list is empty when no row is valid.
	 */
	private List<CsvCurationAdvancedFilter> getAdvancedFilters() {
		List<CsvCurationAdvancedFilter> listFilters = new ArrayList<>();
		for (CsvCurationFilterComposite filterComposite : listFilterComposites) {
			if (filterComposite.isValid()) {
				listFilters.add(filterComposite.getFilter());
			}
		}
		return listFilters;
	}
}
