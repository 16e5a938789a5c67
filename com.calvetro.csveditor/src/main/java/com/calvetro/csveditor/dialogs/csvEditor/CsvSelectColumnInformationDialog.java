/*
 * Dialog that asks for one column and whether empty or non-empty rows are wanted, then, on OK,
 * passes that choice to csvEditor.selectByColumnInformation. The column list comes from the
 * editor's column names and starts on the position returned by getEvalueColumn when that is not
 * -1. The chosen item is turned back into a model index by its name before the editor is called,
 * and with no column selected the editor is not called at all.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CsvSelectColumnInformationDialog extends Dialog {

	private int[] searchIndices = null;
	private Combo comboColumns;
	private CSVEditor csvEditor;
	private Button buttonNoEmpty;
	private Button buttonEmpty;


	public CsvSelectColumnInformationDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		this.getShell().setText("Select by column information");
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("In column:");
		GridData layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);

		comboColumns = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		// A result of -1 leaves the combo unselected, which makes run return early; any other
		// value is used directly as the combo item position.
		int evalColumn = csvEditor.getEvalueColumn();
		if (evalColumn != -1){
			comboColumns.select(evalColumn);
		}
		layoutData = new GridData();
		comboColumns.setLayoutData(layoutData);
		
		Group groupOptions = createOptionsGroup(composite, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		groupOptions.setLayoutData(layoutData);

		addListeners();

		return composite;
	}

	private Group createOptionsGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Select columns:");
		GridLayout layout = new GridLayout(1, false);
		group.setLayout(layout);

		// Radio buttons in one group exclude each other; non-empty starts checked, so run passes
		// empty as false unless the user picks the second option.
		buttonNoEmpty = new Button(group, SWT.RADIO);
		buttonNoEmpty.setText("Select non-empty rows");
		buttonNoEmpty.setSelection(true);
		GridData layoutData = new GridData();
		buttonNoEmpty.setLayoutData(layoutData);

		buttonEmpty = new Button(group, SWT.RADIO);
		buttonEmpty.setText("Select empty rows");
		layoutData = new GridData();
		buttonEmpty.setLayoutData(layoutData);

		return group;
	}

	private void addListeners() {
	}

	@Override
	protected void okPressed() {
		try {
			run();
		} catch (InvocationTargetException e){
			e.printStackTrace();
		} catch (InterruptedException e) {
		}
		super.okPressed();
	}

	
	/**
	 * Called from okPressed before the dialog closes, so the editor acts while the widgets are
	 * still readable.
	 */
	private void run() throws InvocationTargetException, InterruptedException {
		int selectionIndex = comboColumns.getSelectionIndex();
		if (selectionIndex == -1){
			return;
		}
		// The combo position itself is not passed on; the item's text is mapped to a model index
		// through getColumnIndexForName.
		String columnName = comboColumns.getItem(selectionIndex);
		int columnModelIndex = csvEditor.getColumnIndexForName(columnName);
		// The Empty radio alone decides the flag: checked means empty rows, unchecked means
		// non-empty rows.
		boolean empty = buttonEmpty.getSelection();
		csvEditor.selectByColumnInformation(columnModelIndex, empty);
	}
	
	
	@Override
	public int open() {
		return super.open();
	}

	public int[] getSearchIndices(){
		return searchIndices;
	}


}
