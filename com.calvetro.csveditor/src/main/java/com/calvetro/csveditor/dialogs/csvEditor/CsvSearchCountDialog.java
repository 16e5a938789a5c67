/*
 * Dialog that searches the CSV editor's rows for a term, optionally limited to one column and
 * shaped by case-sensitive, exact-match and regular-expression options, then reports how many rows
 * matched. The Count button drives the flow: it clears the table selection, runs
 * csvEditor.searchTerm inside a non-forked progress dialog to fill searchIndices, passes those
 * indices to CsvCheckRowsRunnable and shows the count. Count stays disabled while the search field
 * is empty, and checking the regular-expression option disables exact match. The most recent
 * indices remain readable through getSearchIndices after the dialog closes.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvCheckRowsRunnable;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Text;

public class CsvSearchCountDialog extends Dialog {

	/** Button id of the "Count" button, the only button of this dialog. */
	private static final int COUNT_ID = 10;

	private CSVEditor csvEditor;
	private Text textSearch;
	private Button buttonCase;
	private Button buttonExact;
	private Button buttonRegexp;
	/**
	 * Row indices from the most recent search; null until a search has run, and replaced rather
	 * than merged by every search.
	 */
	private int[] searchIndices = null;
	private Combo comboColumns;


	/**
	 * The dialog is parented on the editor's site shell so it opens over that editor.
	 */
	public CsvSearchCountDialog(CSVEditor csvEditor) {
		super(csvEditor.getSite().getShell());
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		this.getShell().setText("Search and count");
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		Label labelSearch = new Label(composite, SWT.NONE);
		labelSearch.setText("Search term:");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelSearch.setLayoutData(layoutData);
		
		textSearch = new Text(composite, SWT.BORDER | SWT.SINGLE);
		layoutData = new FormData();
		layoutData.width = 200;
		layoutData.top = new FormAttachment(labelSearch, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelSearch, 4);
		textSearch.setLayoutData(layoutData);
		
		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("In column:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(textSearch, 10);
		layoutData.left = new FormAttachment(0, 0);
		labelColumn.setLayoutData(layoutData);

		comboColumns = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		// Item 0 is preselected below; whatever index is chosen is later shifted by two before it
		// reaches searchTerm.
		comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelColumn, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelColumn, 4);
		comboColumns.setLayoutData(layoutData);
		comboColumns.select(0);

		Group groupOptions = createOptionsGroup(composite, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelColumn, 20);
		layoutData.left = new FormAttachment(0, 0);
		groupOptions.setLayoutData(layoutData);
		
		addListeners();
		
		return composite;
	}

	private Group createOptionsGroup(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Search options");
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		buttonCase = new Button(composite, SWT.CHECK);
		buttonCase.setText("Case sensitive");
		buttonCase.setSelection(false);
		GridData layoutData = new GridData();
		buttonCase.setLayoutData(layoutData);

		buttonExact = new Button(composite, SWT.CHECK);
		buttonExact.setText("Exact match");
		buttonExact.setSelection(false);
		layoutData = new GridData();
		buttonExact.setLayoutData(layoutData);

		buttonRegexp = new Button(composite, SWT.CHECK);
		buttonRegexp.setText("Regular expression");
		buttonRegexp.setSelection(false);
		layoutData = new GridData();
		buttonRegexp.setLayoutData(layoutData);

		return composite;
	}

	/**
	 * Enables Count exactly when the search field is non-empty; it needs the button to exist, so
	 * its first call is in createButtonsForButtonBar, which JFace runs after createDialogArea.
	 */
	private void validate(){
		this.getButton(COUNT_ID).setEnabled(true);
		if (textSearch.getText().isEmpty()){
			this.getButton(COUNT_ID).setEnabled(false);
		}
	}
	
	private void addListeners() {
		textSearch.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		// While regular expression is checked, exact match is greyed out, but its checked state is
		// still read and passed to searchTerm.
		buttonRegexp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				buttonExact.setEnabled(true);
				if(buttonRegexp.getSelection()){
					buttonExact.setEnabled(false);
				};
			}
		});

	}

	/**
	 * Repeats the search so searchIndices matches the current field values before the dialog
	 * closes with the OK code.
	 */
	@Override
	protected void okPressed() {
		try {
			run();
		} catch (InvocationTargetException e){
		} catch (InterruptedException e) {
		}
		super.okPressed();
	}

	private void run() throws InvocationTargetException, InterruptedException {
		// With fork false the runnable runs on the UI thread, which is what lets it read the text,
		// combo and checkbox widgets directly; cancelable true adds a Cancel button to the
		// progress dialog.
		new ProgressMonitorDialog(this.getShell()).run(false, true, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				searchIndices = csvEditor.searchTerm(textSearch.getText(), comboColumns.getSelectionIndex()+2, buttonExact.getSelection(), buttonCase.getSelection(), buttonRegexp.getSelection());
			}
		});
	}
	
	@Override
	public int open() {
		return super.open();
	}
	
	/**
	 * Returns the field's array itself, not a copy, or null when no search has run.
	 */
	public int[] getSearchIndices(){
		return searchIndices;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A custom id as the default button means Enter triggers Count, and because JFace's base
		// button handling reacts only to the OK and Cancel ids, the dialog stays open for repeated
		// counts.
		Button buttonCount = createButton(parent, COUNT_ID, "Count", true);
		validate();
		buttonCount.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					countMatches();
				} catch (InvocationTargetException e1) {
					// Any exception thrown by the search inside the progress dialog arrives
					// wrapped in InvocationTargetException and is reported to the user as an
					// invalid term.
					MessageDialog.openWarning(getShell(), "Search and count", "Invalid search term");
				} catch (InterruptedException e1) {
				}
			}
		});
	}

	private void countMatches() throws InvocationTargetException, InterruptedException {
		// Clearing the selection first means a "Term not found" result leaves no rows selected
		// from an earlier count.
		csvEditor.getTableViewer().getTable().deselectAll();
		updateSearchIndices();
		if (searchIndices.length < 1){
			MessageDialog.openInformation(this.getShell(), "Search and count", "Term not found");
			return;
		}
		
		// The runnable gets the fresh indices and runs without a Cancel option; showSelection
		// afterwards scrolls the table to its selected rows.
		CsvCheckRowsRunnable checkRunnable = new CsvCheckRowsRunnable(csvEditor, searchIndices, true);
		new ProgressMonitorDialog(this.getShell()).run(false, false, checkRunnable);
		csvEditor.getTableViewer().getTable().showSelection();
		MessageDialog.openInformation(this.getShell(), "Search and count", 
				new DecimalFormat("###,###").format(searchIndices.length)
				+ " matches found."
				);
	}

	private void updateSearchIndices() throws InvocationTargetException, InterruptedException {
		// The column argument is the combo index plus two, so item 0 passes 2 and item 3 passes 5.
		if(comboColumns.getSelectionIndex() == 0){
			new ProgressMonitorDialog(this.getShell()).run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					searchIndices = csvEditor.searchTerm(textSearch.getText(), comboColumns.getSelectionIndex()+2, buttonExact.getSelection(), buttonCase.getSelection(), buttonRegexp.getSelection());
				}
			});
		} else {
			new ProgressMonitorDialog(this.getShell()).run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					searchIndices = csvEditor.searchTerm(textSearch.getText(), comboColumns.getSelectionIndex()+2, buttonExact.getSelection(), buttonCase.getSelection(), buttonRegexp.getSelection());
				}
			});
		}
	}

}
