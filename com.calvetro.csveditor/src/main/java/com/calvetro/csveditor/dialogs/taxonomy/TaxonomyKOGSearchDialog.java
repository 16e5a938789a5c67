/*
 * Runs a KOG search on the open worksheet from a modal dialog. The user picks a source column, a
 * data type and which of the KOG, KOG Function and GI output columns to add. OK starts disabled,
 * and the combo listeners call validate() to enable it once both combos have a selection.
 * okPressed() then hands the column, the type index and the chosen output names to a
 * CsvSearchKogRunnable, runs it under a progress dialog, and marks the editor as modified.
 */
package com.calvetro.csveditor.dialogs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvSearchKogRunnable;
import com.calvetro.csveditor.model.taxonomy.KOG.KOGSearch;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TaxonomyKOGSearchDialog extends TitleAreaDialog {
	private final String TITLE = "Append KOG terms";
	private CSVEditor csvEditor;

	private Combo listColumns;
	private Combo listType;

	private Button buttonKOG;
	private Button buttonFunction;
	private Button buttonGi;

	public TaxonomyKOGSearchDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		super.create();
		getShell().setText("Annotation");
		setTitle(TITLE);
		setMessage("Append KOG data to current worksheet");
		// getButton only returns the OK button after super.create() has built the button bar, so
		// this line must follow it. From here on only validate() enables OK again.
		this.getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Select a column for searching KOG data");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		label.setLayoutData(layoutData);

		Label labelName = new Label(composite, SWT.NONE);
		labelName.setText("Column name:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(label, 10);
		layoutData.left = new FormAttachment(0, 0);
		labelName.setLayoutData(layoutData);

		listColumns = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		listColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		// A programmatic select() sends no selection event, so this preselection does not run
		// validate(). OK stays disabled until the user picks in one of the combos.
		listColumns.select(0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelName, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelName, 4);
		listColumns.setLayoutData(layoutData);

		Label labelType = new Label(composite, SWT.NONE);
		labelType.setText("Data type:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listColumns, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(listColumns, 10);
		labelType.setLayoutData(layoutData);

		listType = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		// No item is selected here, so validate() shows "Select data column type" until the user
		// chooses one.
		listType.setItems(KOGSearch.COLTYPE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelType, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelType, 4);
		listType.setLayoutData(layoutData);

		Group groupShow = createShowGroup(composite, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelType, 20);
		layoutData.left = new FormAttachment(0, 0);
		groupShow.setLayoutData(layoutData);

		addListeners();
		return compositeParent;
	}

	private Group createShowGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Add columns");
		GridLayout layout = new GridLayout(2, true);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);

		buttonKOG = new Button(group, SWT.CHECK);
		buttonKOG.setText("KOG");
		buttonKOG.setSelection(true);
		buttonFunction = new Button(group, SWT.CHECK);
		buttonFunction.setText("KOG Function");
		buttonFunction.setSelection(true);
		buttonGi = new Button(group, SWT.CHECK);
		buttonGi.setText("GI");
		buttonGi.setSelection(true);
		return group;
	}

	@Override
	protected void okPressed() {
		// The combo index is shifted by 2 to give the model column index, so the first listed
		// column becomes model column 2. The save job likewise skips model columns 0 and 1.
		CsvSearchKogRunnable kogRunnable = new CsvSearchKogRunnable(csvEditor, listColumns.getSelectionIndex() + 2, listType.getSelectionIndex(),
		        getSelectedOutputColumns());
		try {
			// Runs the search forked and cancelable. A cancel surfaces as InterruptedException and
			// is swallowed without a message.
			new ProgressMonitorDialog(getShell()).run(true, true, kogRunnable);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openWarning(getShell(), TITLE, "KOG search failed: " + e.getTargetException().getMessage());
		} catch (InterruptedException e) {
		}
		// Runs after success, failure and cancel alike, so the editor is always flagged as
		// modified and the dialog always closes.
		csvEditor.setAsModified();
		super.okPressed();
	}

	/**
	 * Builds the output names in the fixed order KOG, KOG Function, GI, skipping unchecked boxes.
	 * If nothing is checked it returns an empty array, which validate() does not check.
	 */
	private String[] getSelectedOutputColumns() {
		ArrayList<String> outputColumns = new ArrayList<String>();
		if (buttonKOG.getSelection())
			outputColumns.add("KOG");
		if (buttonFunction.getSelection())
			outputColumns.add("KOG Function");
		if (buttonGi.getSelection())
			outputColumns.add("GI");
		return outputColumns.toArray(new String[outputColumns.size()]);
	}

	private void addListeners() {
		listColumns.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				validate();
			}
		});

		listType.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				// Type index 0 re-enables GI but leaves it unchecked. Index 1 unchecks and
				// disables GI, so GI cannot be requested with that type. Any other index leaves GI
				// as it is.
				if (listType.getSelectionIndex() == 0)
					buttonGi.setEnabled(true);
				else if (listType.getSelectionIndex() == 1) {
					buttonGi.setSelection(false);
					buttonGi.setEnabled(false);
				}
				validate();
			}
		});
	}

	/**
	 * Clears OK and any error first, so each call starts from the disabled state. A missing column
	 * fails silently, while a missing type shows an error. The listeners ignore the return value.
	 */
	private boolean validate() {
		this.getButton(IDialogConstants.OK_ID).setEnabled(false);
		setErrorMessage(null);

		if (listColumns.getSelectionIndex() == -1)
			return false;
		if (listType.getSelectionIndex() == -1) {
			setErrorMessage("Select data column type");
			return false;
		}
		this.getButton(IDialogConstants.OK_ID).setEnabled(true);
		return true;
	}
}
