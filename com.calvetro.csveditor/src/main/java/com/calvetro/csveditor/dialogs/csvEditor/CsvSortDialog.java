/*
 * Collects a column, a data type and a sort direction, and on OK runs four steps on the CSV
 * editor: record row colors, sort, reset model indices, and reapply colors. Picking a column makes
 * the type combo show the type the editor detects for that column. Each combo change re-runs
 * validate, which turns the OK button on or off. okPressed reads the widget fields that
 * createDialogArea builds, so the dialog area must exist before OK can act.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvApplyColorMapRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvCalculateColorMapRunnable;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Sorts the worksheet by one column, as text or as scientific numbers, and carries existing row
 * colors across the reorder.
 */
public class CsvSortDialog extends TitleAreaDialog {

	private final int COMBO_WIDTH = 200;
	private final String TITLE = "Sort worksheet";

	private CSVEditor csvEditor;
	private Combo comboColumn;
	private Combo comboType;
	private Button buttonAscending;
	private Button buttonDescending;

	public CsvSortDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Base container
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		GridData layoutData = new GridData();

		// Column
		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("Column: ");
		layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);
		// Because the combo is read-only, its selection index stays -1 only until the user picks a
		// column.
		comboColumn = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboColumn.setItems(csvEditor.getEditorUtils2()
				.getColumnNamesAsArray(true, false, true));
		layoutData = new GridData();
		layoutData.widthHint = COMBO_WIDTH;
		comboColumn.setLayoutData(layoutData);

		// Data type
		Label labelType = new Label(composite, SWT.NONE);
		labelType.setText("Data type: ");
		layoutData = new GridData();
		labelType.setLayoutData(layoutData);
		comboType = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		// Item positions here are the type codes that sortColumn switches on: 1 sorts as
		// scientific, and 0 or any other code sorts as alphanumeric.
		comboType.setItems(CSVEditor.DATA_TYPES);
		layoutData = new GridData();
		layoutData.widthHint = COMBO_WIDTH;
		comboType.setLayoutData(layoutData);

		// Order
		Label labelOrder = new Label(composite, SWT.NONE);
		labelOrder.setText("Order: ");
		layoutData = new GridData();
		labelOrder.setLayoutData(layoutData);
		Composite compositeOrder = createOrderComposite(composite, SWT.NONE);
		layoutData = new GridData();
		compositeOrder.setLayoutData(layoutData);

		// Runs after the controls exist, so the shell and title area are ready.
		initDialog();
		// Listeners are attached only after both combos exist, since each handler reads both of
		// them.
		addListeners();
		return compositeParent;
	}

	private Composite createOrderComposite(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		GridData layoutData = new GridData();
		
		buttonAscending = new Button(composite, SWT.RADIO);
		buttonAscending.setText("Ascending");
		buttonAscending.setLayoutData(layoutData);
		// SWT radio buttons in one composite exclude each other, so run reads only buttonAscending
		// to get the direction.
		buttonAscending.setSelection(true);
		layoutData = new GridData();
		buttonDescending = new Button(composite, SWT.RADIO);
		buttonDescending.setText("Descending");
		buttonDescending.setLayoutData(layoutData);
		
		return composite;
	}

	private void initDialog() {
		getShell().setText("Sorting");
		setTitle(TITLE);
		setMessage("Sort worksheet by column values");
	}

	@Override
	protected void okPressed() {
		// Errors from any step are shown as a warning. The editor is marked modified even on
		// failure, and the dialog closes either way.
		if (comboColumn.getSelectionIndex() == -1) {
			// OK starts enabled because validate is not called during setup. This guard catches a
			// press made before any column is chosen, shows the error and keeps the dialog open.
			validate();
			return;
		}
		try {
			run();
		} catch (Exception e) {
			MessageDialog.openWarning(getShell(), TITLE, e.getMessage());
		} finally {
			// This runs in the finally block, so a failure in a later step still marks the editor
			// modified, even if no row was reordered.
			csvEditor.setModified(true);
		}
		
		super.okPressed();
	}

	/**
	 * Order matters. Colors are recorded per row reference before sorting, indices are reset after
	 * the sort, and only then are colors reapplied using the recorded map.
	 */
	private void run() throws Exception {
		// 1- Calculate color mapping for row references
		CsvCalculateColorMapRunnable calculateColorRunnable = new CsvCalculateColorMapRunnable(
				csvEditor);
		try {
			// With fork set to true, the runnable runs off the UI thread.
			// ProgressMonitorDialog.run still blocks until it ends, so the color map is complete
			// when it is read below.
			new ProgressMonitorDialog(getShell()).run(true, true,
					calculateColorRunnable);
		} catch (Exception e) {
			// Any exception from this step is rewrapped, including InterruptedException from a
			// cancel. So cancelling here aborts the whole sort and shows a warning.
			throw new Exception ("Error generating color association", e);
		}
		Map<String, Color> mapColor = calculateColorRunnable.getMapColors();

		// 2- Perform sorting
		String columnName = comboColumn.getItem(comboColumn.getSelectionIndex());
		// The sort works on the model index found from the column name, and the name is passed as
		// well for the scientific sort.
		int columnModelIndex = csvEditor.getColumnIndexForName(columnName);
		try {
			// If no type is selected, the index is -1. That reaches the default branch of
			// sortColumn and sorts alphanumerically.
			sortColumn(columnModelIndex, comboType.getSelectionIndex(), 
					buttonAscending.getSelection(), true, 
					comboColumn.getText());
		} catch (NumberFormatException e) {
			throw new Exception ("Alphanumeric data must be sorted as text data", e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// The editor can report a parse failure wrapped in InvocationTargetException. The
			// cause is checked so that this case gets the same text-data message as a direct
			// NumberFormatException.
			throw new Exception (e.getCause() instanceof NumberFormatException ? "Alphanumeric data must be sorted as text data" : "Failed sorting rows", e);
		} catch (InterruptedException e) {
			// Ignored
		}

		// 3- Reset indices
		try {
			// An interrupted sort or reset is swallowed, and run still goes on to the later steps,
			// so colors are reapplied to whatever order the table has.
			csvEditor.resetModelIndices(true, false);
		} catch (InvocationTargetException e) {
			throw new Exception ("Failed resetting row indices", e);
		} catch (InterruptedException e) {
			// Ignored
		}

		// 4- Update color references
		CsvApplyColorMapRunnable applyColorMapRunnable = 
				new CsvApplyColorMapRunnable(csvEditor, mapColor);
		try {
			// This step needs the reset indices from step 3, because the recorded map is matched
			// against row references after the reorder.
			new ProgressMonitorDialog(getShell()).run(
                	true, true, applyColorMapRunnable);
		} catch (Exception e) {
			throw new Exception ("Failed applying row colors", e);
		}		
	}

	private void addListeners() {
		comboColumn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The type is detected first, so validate sees a selected type when detection
				// returns an index the combo can select.
				updateDataTypeCombo();
				validate();
			}

		});
		comboType.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Changing only the type cannot clear the column choice, but validating here keeps
				// the error message and the OK button in step with both combos.
				validate();
			}

		});
	}

	private void validate() {
		// Disabled first, so every early return leaves OK disabled.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		if (comboColumn.getSelectionIndex() == -1) {
			setErrorMessage("Column required");
			return;
		}
		if (comboType.getSelectionIndex() == -1) {
			setErrorMessage("Data type required");
			return;
		}
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	private void updateDataTypeCombo() {
		String columnName = comboColumn.getItem(comboColumn.getSelectionIndex());
		// The combo shows display names, so the editor resolves the name to a model index before
		// it detects the type.
		int columnModelIndex = csvEditor.getColumnIndexForName(columnName);
		// The detected type is used as an item index, so it must follow the order of
		// CSVEditor.DATA_TYPES.
		comboType.select(csvEditor.detectDataTypeForColumn(columnModelIndex));
	}

	/**
	 * Type 1 sorts as scientific values. 0 and any other value sort alphanumerically.
	 * registerAction is passed through unchanged.
	 */
	private void sortColumn(int columnIndex, int dataType, 
			boolean ascending, boolean registerAction, String columnName) 
					throws NumberFormatException, InvocationTargetException, InterruptedException {
		// Sort (1: scientific, 0: alphanumeric)
		switch (dataType) {
		case 1:
			csvEditor.sortAsScientific(columnIndex, 
					ascending, registerAction, 
					columnName);
			break;
		case 0:
			csvEditor.sortAsAlphaNum(columnIndex, 
					ascending, registerAction);
			break;
		default:
			csvEditor.sortAsAlphaNum(columnIndex, 
					ascending, registerAction);
			break;
		}
	}

}
