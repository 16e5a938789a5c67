/*
 * Offers a single read-only choice of the column that holds Gene Ontology codes and, on OK,
 * appends an "Enzyme code" column to the editor and fills it with AddEnzymeCodesByGoHTTPRunnable
 * under a progress dialog. okPressed validates and then calls run. run validates again, maps the
 * chosen name to a column index, adds the new column, installs a fresh CSVLabelProvider and starts
 * the job. Once the job returns, run marks the editor modified.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.taxonomy.AddEnzymeCodesByGoHTTPRunnable;
import com.calvetro.csveditor.model.CsvEditor.CSVLabelProvider;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AddEnzymeCodesByGoDialog extends TitleAreaDialog {

	public static final String TITLE = "Enzyme codes"; //$NON-NLS-1$
	private CSVEditor csvEditor;
	private Combo comboColumns;

	public AddEnzymeCodesByGoDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		super.create();
		setTitle(TITLE); //$NON-NLS-1$
		setMessage("Add Enzyme codes by GO terms"); //$NON-NLS-1$
		// OK starts enabled; an empty choice is caught by validate when OK is pressed, not by
		// keeping the button disabled.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE); //$NON-NLS-1$
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("Gene Ontology codes column:"); //$NON-NLS-1$
		GridData layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);
		
		comboColumns = new Combo(composite, SWT.READ_ONLY);
		// The items are the editor's column names, and run maps the chosen text back to an index
		// by name, so the combo's selection index is never used as a column index.
		comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		comboColumns.setLayoutData(layoutData);		
		
		addListeners();

		return composite;
	}

	private void addListeners() {

	}

	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}
		// A failure surfaces as a warning. An InterruptedException, such as one from cancelling
		// the progress dialog, is dropped, and the dialog still closes.
		try {
			run();
		} catch (InvocationTargetException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Failed processing:" + e.getMessage());
		} catch (InterruptedException e) {
		}
		// Runs once validation has passed, so pressing OK with valid choices closes the
		// dialog.
		super.okPressed();
	}

	private void run() throws InvocationTargetException, InterruptedException {
		if (!validate()) {
			return;
		}
		// The index is looked up before the new column exists. The new column goes at
		// getColumnCount(), after every existing one, so the index still points at the chosen GO
		// column.
		int columnIndex = csvEditor.getColumnIndexForName(comboColumns.getText());
		// Create column
		csvEditor.createColumns(new String[]{"Enzyme code"}, csvEditor.getColumnCount(), true,	true); //$NON-NLS-1$
		csvEditor.getTableViewer().setLabelProvider(new CSVLabelProvider());
		// The runnable gets the model index of the chosen column, found by its name.
		AddEnzymeCodesByGoHTTPRunnable runnable = new AddEnzymeCodesByGoHTTPRunnable(csvEditor, columnIndex);
		try {
			// fork=true runs the job off the UI thread and cancelable=true lets the user stop it.
			// A job failure is shown as a lost connection and then swallowed. An
			// InterruptedException propagates to okPressed and skips setModified.
			new ProgressMonitorDialog(getShell()).run(true, true, runnable);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), TITLE, "Connection with server was lost. Please, try again.");
		} 
		csvEditor.setModified(true);
	}

	/**
	 * Validate user's choices
	 * 
	 * @return true if choices are OK, otherwise false
	 */
	private boolean validate() {
		// The combo is read-only, so -1 only means no column has been chosen yet.
		if (comboColumns.getSelectionIndex() == -1) {
			MessageDialog.openWarning(getShell(), TITLE, "Gene ontology column cannot be empty");
			return false;
		}		
		return true;
	}

}
