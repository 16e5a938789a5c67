/*
 * Lets the user filter worksheet rows by comparing position ranges with a second file. The user
 * picks the worksheet's start and end columns, a comparison file with its own start and end
 * columns, a minimum overlap percentage, and whether matching or non-matching rows are wanted.
 * Picking a file through selectFile fills the preview and, for recognised assembly output, the
 * comparison combos. okPressed validates the four selections and runs CsvComparePositions in a
 * progress dialog. The returned row indices are then checked and selected in the editor on the UI
 * thread, and the dialog closes.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CSVUtils;
import com.calvetro.csveditor.model.CsvEditor.CsvComparePositions;
import com.calvetro.csveditor.model.ParseAssemblyOut;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class CsvFilterByPositionDialog extends TitleAreaDialog {
	public final static String TITLE = "Filter by position";
	private CSVEditor csvEditor;

	/**
	 * Width hint shared by all four position combos.
	 */
	private final int COMBO_WIDTH = 200;
	private Combo comboWorksheetStartIndex;
	private Combo comboWorksheetEndIndex;

	private Combo comboCompareStartIndex;
	private Combo comboCompareEndIndex;
	private Text textComparePath;
	private Text textPreview;

	private Spinner spinnerOverlapping;
	private Button buttonCompareSelect;
	private Button buttonOptionKeep;
	private Button buttonOptionRemove;

	// data
	private String defaultPath;
	/**
	 * Set by selectFile from the chosen file's path; a space separator is one of the two
	 * conditions for treating the file as assembly output.
	 */
	private char separator;

	public CsvFilterByPositionDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
		// Preference "workspace", or an empty string when unset, becomes the FileDialog's starting
		// folder in selectFile.
		defaultPath = PreferenceManager.getInstance().get("workspace", "");
	}

	@Override
	public void create() {
		super.create();
		setTitle(TITLE);
		setMessage("Keep or remove rows of a worksheet using a related file with indices.");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.getShell().setText("Select rows by positions");

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		createGroupWorksheet(composite);
		createGroupCompare(composite);
		createGroupOptions(composite);

		return compositeParent;
	}

	private Group createGroupWorksheet(Composite parent) {
		GridData layoutData;

		Group group = new Group(parent, SWT.NONE);
		group.setText("Worksheet");
		GridLayout layout = new GridLayout(2, false);
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;

		// start index
		Label labelStart = new Label(group, SWT.NONE);
		labelStart.setText("Start position:");

		comboWorksheetStartIndex = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// Items are the editor's column names. okPressed shifts the selected index by 2 before
		// passing it to the comparison, so combo item 0 maps to model index 2.
		comboWorksheetStartIndex.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		layoutData = new GridData();
		layoutData.widthHint = COMBO_WIDTH;
		comboWorksheetStartIndex.setLayoutData(layoutData);
		// Preselects the column named "Subject-from" when present; otherwise nothing is selected
		// and okPressed refuses to run until the user picks one.
		preSelectCombo(comboWorksheetStartIndex, "Subject-from");

		// end index
		Label labelEnd = new Label(group, SWT.NONE);
		labelEnd.setText("End position:");

		comboWorksheetEndIndex = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboWorksheetEndIndex.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		layoutData = new GridData();
		layoutData.widthHint = COMBO_WIDTH;
		comboWorksheetEndIndex.setLayoutData(layoutData);
		preSelectCombo(comboWorksheetEndIndex, "Subject-to");

		return group;
	}

	private Group createGroupCompare(Composite parent) {
		GridData layoutData;

		Group group = new Group(parent, SWT.NONE);
		group.setText("Comparison file");
		GridLayout layout = new GridLayout(3, false);

		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Input
		layoutData = new GridData();
		Label labelInput = new Label(group, SWT.NONE);
		labelInput.setText("Comparison file: ");

		textComparePath = new Text(group, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textComparePath.setLayoutData(layoutData);

		buttonCompareSelect = new Button(group, SWT.PUSH);
		buttonCompareSelect.setText("Browse");
		buttonCompareSelect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectFile();
			}
		});

		// combo selection begin
		Label labelStart = new Label(group, SWT.NONE);
		labelStart.setText("Start position:");

		// Stays empty until selectFile finds an assembly file, so for other files okPressed sees
		// index -1 and warns.
		comboCompareStartIndex = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = COMBO_WIDTH;
		comboCompareStartIndex.setLayoutData(layoutData);

		// combo selection end
		Label labelEnd = new Label(group, SWT.NONE);
		labelEnd.setText("End position:");

		comboCompareEndIndex = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = COMBO_WIDTH;
		comboCompareEndIndex.setLayoutData(layoutData);

		// textPreview
		Label labelPreview = new Label(group, SWT.NONE);
		labelPreview.setText("File preview:");
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		labelPreview.setLayoutData(layoutData);

		textPreview = new Text(group, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		layoutData.widthHint = 500;
		layoutData.heightHint = 60;
		textPreview.setLayoutData(layoutData);

		return group;
	}

	private Group createGroupOptions(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Selection options");
		composite.setLayout(new GridLayout(2, false));

		Label labelOverlapping = new Label(composite, SWT.NONE);
		labelOverlapping.setText("Minimum overlapping:");
		spinnerOverlapping = new Spinner(composite, SWT.BORDER | SWT.READ_ONLY);
		spinnerOverlapping.setIncrement(1);
		// Arguments are selection 90, minimum 0, maximum 100, digits 0, increment 1 and page
		// increment 10. getOverlapping turns the shown 90 into 0.9.
		spinnerOverlapping.setValues(90, 0, 100, 0, 1, 10);

		// Both radios share one Group, so selecting one clears the other; "keep" starts selected.
		buttonOptionKeep = new Button(composite, SWT.RADIO);
		buttonOptionKeep.setText("Select matching rows");
		buttonOptionKeep.setSelection(true);

		buttonOptionRemove = new Button(composite, SWT.RADIO);
		buttonOptionRemove.setText("Select non matching rows");

		return composite;
	}

	@Override
	protected void okPressed() {
		// getSelectionIndex returns -1 when nothing is chosen, which the guard below checks.
		final int worksheetStartIndex = comboWorksheetStartIndex.getSelectionIndex();
		final int worksheetEndIndex = comboWorksheetEndIndex.getSelectionIndex();
		final int compareStartIndex = comboCompareStartIndex.getSelectionIndex();
		final int compareEndIndex = comboCompareEndIndex.getSelectionIndex();
		final File selectedFile = new File(textComparePath.getText());
		final double overlapping = getOverlapping();
		boolean check = true;
		// finalCheck is true for "matching rows" and false for "non matching rows"; it is handed
		// to compareModel unchanged.
		if (buttonOptionRemove.getSelection())
			check = false;
		final boolean finalCheck = check;

		if (worksheetStartIndex == -1 || worksheetEndIndex == -1 || compareStartIndex == -1 || compareEndIndex == -1) {
			MessageDialog.openWarning(getShell(), "CSV position", "Indexes cannot be null");
			return;
		}

		try {
			// fork=true runs the comparison off the UI thread, so every widget update is posted
			// back through asyncExec. cancelable=true lets the monitor signal cancellation, which
			// surfaces as InterruptedException.
			new ProgressMonitorDialog(getShell()).run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Worksheet indices are passed as selection + 2 and comparison indices as raw
					// selections. For example, worksheet item 3 with comparison item 1 calls
					// compareModel(5, …, 1, …).
					CsvComparePositions ccp = new CsvComparePositions((ArrayList) csvEditor.getModel(), selectedFile);
					ccp.setDebug(false);

					// get indices
					final int[] matchingIndices = ccp
							.compareModel(worksheetStartIndex + 2, worksheetEndIndex + 2, compareStartIndex,
									compareEndIndex, overlapping, finalCheck, monitor);

					// select rows
					CsvFilterByPositionDialog.super.getShell().getDisplay().asyncExec(new Runnable() {

						@Override
						public void run() {
							try {
								// Runs checkAllRows(false, true, true) before the found rows are
								// checked. Failures are shown in an error box, and interruption is
								// ignored, so the following steps still run.
								csvEditor.checkAllRows(false, true, true);
							} catch (InvocationTargetException e1) {
								MessageDialog.openError(getShell(), "Check rows", e1.getMessage());
							} catch (InterruptedException e1) {
							}
							// checkSelectedRows takes a List, so the int[] from compareModel is
							// boxed into one.
							List<Integer> listIndices = new ArrayList<Integer>();
							for (int index : matchingIndices) {
								listIndices.add(index);
							}
							try {
								csvEditor.checkSelectedRows(listIndices, true);
							} catch (InvocationTargetException e1) {
								MessageDialog.openError(getShell(), "Check rows", e1.getMessage());
							} catch (InterruptedException e1) {
							}

							// Selects the same indices in the editor in addition to checking them.
							csvEditor.selectRows(matchingIndices);

							// The reported count is the length of the index array, so an empty
							// result reports 0 matching rows.
							MessageDialog.openInformation(csvEditor.getSite().getShell(), "CSV",
									"Found " + (matchingIndices.length) + " matching rows");
						}
					});
				}
			});
		} catch (InvocationTargetException e) {
			// Any failure inside the runnable ends here as a generic error; a cancellation is
			// ignored silently.
			MessageDialog.openError(getShell(), "Filter by position", "Operation failed.");
		} catch (InterruptedException e) {
		}

		// Reached after success, error or cancel alike, so the dialog always closes once the guard
		// has passed.
		super.okPressed();
	}

	private double getOverlapping() {
		// With digits set to 0 the spinner text is a plain integer such as "90", which becomes 0.9
		// after the division below.
		double userOverlapping = Double.parseDouble(spinnerOverlapping.getText());
		return userOverlapping / 100.0;
	}

	private void selectFile() {
		// dialog.open returns null when the user cancels; the current path, preview and combos are
		// then left unchanged.
		FileDialog dialog = new FileDialog(super.getShell());
		dialog.setFilterPath(defaultPath);
		String res = dialog.open();
		if (res == null)
			return;

		textComparePath.setText(res);
		// Moves the caret to the end of the path text.
		textComparePath.setSelection(textComparePath.getText().length());
		loadPreview();

		// Separator detection works from the chosen path; the assembly check below additionally
		// inspects the file itself.
		separator = CSVUtils.autodetectSeparator(textComparePath.getText());
		// For any other file the comparison combos are emptied.
		if (separator == ' ' && ParseAssemblyOut.isAssamblyFile(new File(res))) {
			// Assembly files get a fixed set of column names, with "query begin" and "query end"
			// preselected when they appear in that set.
			comboCompareStartIndex.setItems(ParseAssemblyOut.ASSEMBLY_COLUMN_NAMES);
			comboCompareEndIndex.setItems(ParseAssemblyOut.ASSEMBLY_COLUMN_NAMES);
			// preselect
			preSelectCombo(comboCompareStartIndex, "query begin");
			preSelectCombo(comboCompareEndIndex, "query end");
		} else {
			// Emptying the combos also drops their selection, so okPressed will warn until a
			// supported file is chosen.
			comboCompareStartIndex.removeAll();
			comboCompareEndIndex.removeAll();
		}
	}

	/**
	 * Selects the first item equal to itemName ignoring case; with no match the combo's current
	 * selection is left as it was.
	 */
	private void preSelectCombo(Combo combo, String itemName) {
		String[] comboItems = combo.getItems();
		for (int i = 0; i < comboItems.length; i++) {
			if (comboItems[i].equalsIgnoreCase(itemName)) {
				combo.select(i);
				return;
			}
		}
	}

	/**
	 * Shows the first 20 lines of the comparison file. The preview is cleared first and stays
	 * empty when the path is empty or is not a readable regular file.
	 */
	private void loadPreview() {
		final int PREVIEW_MAX_LINES = 20;
		textPreview.setText("");
		if (textComparePath.getText().length() == 0)
			return;

		File fileCompare = new File(textComparePath.getText());
		if (!fileCompare.exists() || !fileCompare.isFile() || !fileCompare.canRead())
			return;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(textComparePath.getText()));
			try {
				String line = null;
				int countLines = 0;
				// readLine runs before the count test, so with more than 20 lines one extra line
				// is read and discarded.
				while ((line = reader.readLine()) != null && countLines < PREVIEW_MAX_LINES) {
					textPreview.append(line + System.getProperty("line.separator"));
					countLines++;
				}
				textPreview.setSelection(0); // avoid selecting all the text

			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			// Read errors only produce a warning; lines appended before the error remain in the
			// preview.
			MessageDialog.openWarning(getShell(), "Filter by position", "Failed creating preview: " + ex.getMessage());
		}
	}
}
