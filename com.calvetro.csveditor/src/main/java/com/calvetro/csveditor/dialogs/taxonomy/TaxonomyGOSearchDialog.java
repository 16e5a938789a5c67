/*
 * Dialog that collects input files, an output folder and the worksheet columns to search, then
 * appends GO terms by running a search job. createDialogArea stacks a multi-file input above a
 * group of two checkbox-and-combo pairs whose items are the editor's column names. When OK is
 * pressed, validate checks the input path, the ticked columns and the output path in that order.
 * Only after all three pass are the combo positions handed to SearchGoHTTPRunnable2, which runs
 * under a cancellable progress dialog before the dialog closes.
 */
package com.calvetro.csveditor.dialogs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.taxonomy.SearchGoHTTPRunnable2;
import com.calvetro.e3utils.MultiFileInput;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Shell;

/**<p>
 * Dialog that displays the Annotation configuration.
 * </p>
 */
public class TaxonomyGOSearchDialog extends TitleAreaDialog {

	private final String TITLE = "Append GO terms";

	private CSVEditor csvEditor;
	
	private Combo comboAccession, comboDescription;
	private Button buttonAccession, buttonDescription;
	private MultiFileInput inputBrowser;
	
	public TaxonomyGOSearchDialog(Shell parentShell, CSVEditor csvEditor) {
		
		super(parentShell);
		this.csvEditor = csvEditor;
	}
	
	/**
	 * super.create() builds the shell and title area first, so the shell text, title and message
	 * can only be set after it returns.
	 */
	public void create() {

		super.create();
		getShell().setText("Annotation");
		setTitle(TITLE);
		setMessage("Append GO terms to current worksheet");
	}	
	
	protected Control createDialogArea(Composite parent) {

		// Create the dialog area with the layout.
		Composite compositeParent = (Composite)super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Create the composite with its controls.
		Composite composite = new Composite(compositeParent, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		// Create and add the input data and config sections
		// to the main composite.
		inputBrowser = new MultiFileInput(composite, SWT.NONE, this.csvEditor.getCsvFile());
		// The file input is pinned to the top edge and stretched across the full width; the column
		// group is attached 20 pixels below it, so moving or removing inputBrowser breaks that
		// attachment.
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		inputBrowser.setLayoutData(layoutData);

		Group groupColumns = createInputColumnsComposite(composite);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(inputBrowser, 20);
		layoutData.left = new FormAttachment(0, 0);
		layoutData.right = new FormAttachment(100, 0);
		groupColumns.setLayoutData(layoutData);
		
		return compositeParent;
	}

	/**
	 * Builds a two-column grid with a checkbox on the left and a read-only combo of column names
	 * on the right, once for accession and once for description.
	 */
	private Group createInputColumnsComposite(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Data columns");
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;
		group.setLayout(layout);
		
		buttonAccession = new Button(group, SWT.CHECK);
		buttonAccession.setText("Accession:");
		// Both checkboxes start unticked, so validateColumns blocks OK until the user ticks at
		// least one.
		buttonAccession.setSelection(false);
		buttonAccession.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboAccession = new Combo(group, SWT.BORDER|SWT.READ_ONLY);		
		comboAccession.setItems(this.csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboAccession.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Preselects the column named Accession when the editor finds one; its index is shifted
		// down by 2 to get the combo position, so a column at index 5 selects combo item 3. SWT
		// ignores a select call whose index is out of range, leaving the combo empty.
		int[] accessionIndices = this.csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Accession"});
		if(accessionIndices != null && accessionIndices.length > 0) {
			comboAccession.select(accessionIndices[0] - 2);
		}
		((GridData)comboAccession.getLayoutData()).widthHint = 400;
		
		buttonDescription = new Button(group, SWT.CHECK);
		buttonDescription.setText("Description:");
		buttonDescription.setSelection(false);
		buttonDescription.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboDescription = new Combo(group, SWT.BORDER|SWT.READ_ONLY);		
		comboDescription.setItems(this.csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboDescription.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Same preselection as for accession, but looking up the Subject mapping column.
		int[] descriptionIndices = this.csvEditor.getEditorUtils2().getColumnIndicesAsArray(new String[]{"Subject mapping"});
		if(descriptionIndices != null && descriptionIndices.length > 0) {
			comboDescription.select(descriptionIndices[0] - 2);
		}
		((GridData)comboDescription.getLayoutData()).widthHint = 400;
		
		return group;
	}	
	
	@Override
	protected void okPressed() {
		
		// A failed check has already shown its error, so returning here keeps the dialog open for
		// correction.
		if (!validate())
			return;
		
		int columnCount = this.csvEditor.getColumnCount();

		// Each column stays -1 unless its checkbox is ticked; nothing in this dialog sets the GI
		// column, so it is always passed as -1.
		int columnGi = -1;
		int columnAccession = -1;
		int columnSubject = -1;

		if(this.buttonAccession.getSelection()) {
			// The combo position is passed as it is. Validation has ensured an item is chosen.
			columnAccession = comboAccession.getSelectionIndex();
		}
		if(this.buttonDescription.getSelection()) {
			columnSubject = comboDescription.getSelectionIndex();
		}
		
		File[] inputFiles = inputBrowser.getInputFileList();
		
		// The runnable also receives the editor's column and row counts as they stand when OK is
		// pressed.
		SearchGoHTTPRunnable2 runnable = new SearchGoHTTPRunnable2(inputFiles, new File(inputBrowser.getOutputPath()), columnCount, columnGi, columnAccession, columnSubject, this.csvEditor.getRowCount());
 
		try {
			// fork=true runs the search off the UI thread and cancelable=true lets the user stop
			// it; the call blocks until the job ends.
			new ProgressMonitorDialog(getShell()).run(true, true, runnable);
		}
		catch (InvocationTargetException e) {
			// An exception thrown inside the runnable arrives wrapped here and is reported to the
			// user as a lost connection.
			e.printStackTrace();
			MessageDialog.openError(getShell(), "Append GO terms", "Connection with server was lost. Please, try again.");			
		}
		catch (InterruptedException e) {

		}		
		
		// Reached after success, failure or cancellation alike, so the dialog closes once the job
		// has started; a cancelled run shows no message.
		super.okPressed();
	}
	
    private boolean validate() {

       // Clears any error left in the title area. The checks below report through message boxes
       // and stop at the first failure, so each press shows at most one message.
       setErrorMessage(null);

       if (!validateInput())
           return false;
       if (!validateColumns())
           return false;
       if  (!validateOutput())
           return false;

       getButton(IDialogConstants.OK_ID).setEnabled(true);

       return true;
   }

	private boolean validateInput() {

		// Checked before the columns, so an empty input path is reported even when no column is
		// ticked.
		if (inputBrowser.getInputPath() == null || inputBrowser.getInputPath().isEmpty()) {
			MessageDialog.openError(getShell(), "Append GO terms", "Input file cannot be empty");
			return false;
		}
		return true;
	}

	private boolean validateOutput() {

		if(inputBrowser.getOutputPath() == null || inputBrowser.getOutputPath().isEmpty()) {
			MessageDialog.openError(getShell(), "Append GO terms", "Output folder cannot be empty");
			return false;
		}

		return true;
	}

	private boolean validateColumns() {

		// At least one of the two checkboxes must be ticked, and each ticked one needs a chosen column.
		if (!buttonAccession.getSelection() && !buttonDescription.getSelection()) {
			MessageDialog.openError(getShell(), "Append GO terms", "Select one data column at least");
			return false;
		}
		if ((buttonAccession.getSelection() && comboAccession.getSelectionIndex() < 0)
				|| (buttonDescription.getSelection() && comboDescription.getSelectionIndex() < 0)) {
			MessageDialog.openError(getShell(), "Append GO terms", "Choose a column for each ticked data column");
			return false;
		}
		return true;
	}	
}
