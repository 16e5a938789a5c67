/*
 * Asks which worksheet column to look up COG data for, what kind of identifier it holds and which
 * result columns to add. It then fetches the data under a progress dialog and marks the editor
 * modified. The column combo starts with its first entry selected, while the type combo starts
 * empty, so OK (disabled in create) becomes available only once validate sees both combos
 * selected. The GI checkbox follows the type combo: type 0 enables it, and type 1 clears and
 * disables it.
 */
package com.calvetro.csveditor.dialogs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvSearchCogRunnable;
import com.calvetro.csveditor.model.taxonomy.COG.COGSearchRemote;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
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

/**
 * TaxonomyCOGSearchDialog. {@link Dialog} showed to request and retrieve COG
 * data, and append that data into corresponding column.
 */
public class TaxonomyCOGSearchDialog extends TitleAreaDialog {
	private final String TITLE = "Append COG terms";

	private CSVEditor csvEditor;
	private Combo listColumns;
	private Combo listType;
	private Button buttonCOG;
	private Button buttonFunction;
	private Button buttonGi;

	public TaxonomyCOGSearchDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		super.create();
		getShell().setText("Annotation");
		setTitle(TITLE);
		setMessage("Append COG data to current worksheet");
		getButton(Dialog.OK).setEnabled(false);

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NULL);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NULL);
		label.setText("Select a column for searching COG data");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0);
		layoutData.left = new FormAttachment(0);
		label.setLayoutData(layoutData);

		Label labelName = new Label(composite, SWT.NULL);
		labelName.setText("Column name:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(label, 10);
		layoutData.left = new FormAttachment(0);
		labelName.setLayoutData(layoutData);

		listColumns = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		// Items come from the editor's column names, and select(0) preselects the first, so
		// validate waits only on the type combo.
		listColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		listColumns.select(0);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelName, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelName, 4);
		listColumns.setLayoutData(layoutData);

		Label labelType = new Label(composite, SWT.NULL);
		labelType.setText("Data type:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(listColumns, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(listColumns, 10);
		labelType.setLayoutData(layoutData);

		listType = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		listType.setItems(COGSearchRemote.COLTYPE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelType, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelType, 4);
		listType.setLayoutData(layoutData);

		Group groupShow = createShowGroup(composite, SWT.NULL);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelType, 20);
		layoutData.left = new FormAttachment(0);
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

		buttonCOG = new Button(group, SWT.CHECK);
		buttonCOG.setText("COG");
		buttonCOG.setSelection(true);

		buttonFunction = new Button(group, SWT.CHECK);
		buttonFunction.setText("COG Function");
		buttonFunction.setSelection(true);

		buttonGi = new Button(group, SWT.CHECK);
		buttonGi.setText("GI");
		buttonGi.setSelection(true);

		return group;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Request and get COG data, and append it into corresponding column
	 */
	@Override
	protected void okPressed() {
		validate();

		// The column combo position is shifted by two to form the column index handed to the
		// runnable; the type is passed as its position among COGSearchRemote.COLTYPE.
		CsvSearchCogRunnable cogRunnable = new CsvSearchCogRunnable(csvEditor, listColumns.getSelectionIndex() + 2,
				listType.getSelectionIndex(), getSelectedOutputColumns());

		try {
			// run(true, true, ...) runs the runnable on a separate thread with a cancel button and
			// blocks until it ends; a failure inside it arrives as InvocationTargetException and
			// shows a warning.
			new ProgressMonitorDialog(getShell()).run(true, true, cogRunnable);
		} catch (InvocationTargetException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Error fetching COG data");
		} catch (InterruptedException e) {
			// operation cancelled
		}

		// The editor is marked modified and the dialog closed whether the fetch succeeded, failed
		// or was cancelled.
		csvEditor.setAsModified();

		super.okPressed();
	}

	/**
	 * Returns the names of checked boxes in the fixed order COG, COG Function, GI; with none
	 * checked the array is empty.
	 */
	private String[] getSelectedOutputColumns() {
		ArrayList<String> outputColumns = new ArrayList<String>();

		if (buttonCOG.getSelection())
			outputColumns.add("COG");
		if (buttonFunction.getSelection())
			outputColumns.add("COG Function");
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
				// Type positions other than 0 and 1 leave the checkbox as it is.
				if (listType.getSelectionIndex() == 0) {
					buttonGi.setEnabled(true);
				} else if (listType.getSelectionIndex() == 1) {
					buttonGi.setSelection(false);
					buttonGi.setEnabled(false);
				}

				validate();
			}
		});
	}

	private boolean validate() {
		getButton(Dialog.OK).setEnabled(false);
		setErrorMessage(null);

		if (listColumns.getSelectionIndex() == -1) {
			setErrorMessage("Select data column");
			return false;
		}

		if (listType.getSelectionIndex() == -1) {
			setErrorMessage("Select data column type");
			return false;
		}

		// When the chosen column name contains GI, the type is forced to 1. Combo.select does not
		// fire the selection listener, so the listener that would disable the GI box is skipped
		// here; the box is enabled explicitly instead.
		if (listColumns.getText().contains("GI")) {
			listType.select(1);
			buttonGi.setEnabled(true);
		}

		getButton(Dialog.OK).setEnabled(true);
		return true;
	}

}
