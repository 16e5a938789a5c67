/*
 * Builds a dialog that gathers the inputs for joining worksheets: a master CSV file (prefilled
 * from the open editor), one or more related files, a key column for each side, the columns to
 * keep from each, and the separator and quote characters. Header names fill the key combos and
 * check tables. The master headers come from CSVUtils2 in updateKeys, and the related headers from
 * the first line of the first related file. On OK the dialog validates, passes files and selection
 * indices to CsvEditorCombineWorksheetMultipleRunnable under a progress dialog, then closes. The
 * widgets are shared fields, so createGroupMaster, which also builds the advanced options, must
 * run before createGroupRelated and before anything reads the separator.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csvUtils.CSVUtils2;
import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.csveditor.model.CsvEditor.CsvEditorCombineWorksheetMultipleRunnable;
import com.calvetro.e3utils.MultiFileInput;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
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
import org.eclipse.swt.widgets.Text;

public class CsvCombineDialog extends TitleAreaDialog {
	/**
	 * TEXT_WIDTH is the width hint of the master path field. COMBO_WIDTH sizes the related key
	 * combo and both advanced-option combos. COMBO_HEIGHT is the height hint of both column
	 * tables.
	 */
	private final int 
		TEXT_WIDTH = 300,
		COMBO_WIDTH = 200,
		COMBO_HEIGHT = 200;
	
	private final String
		TITLE = "Combine worksheets";
	
	private Text 
		textMaster;
	/**
	 * The two export buttons are "Select all" check boxes. Their state reaches the table only when
	 * clicked, and once for the master table when the dialog opens.
	 */
	private Button 
		buttonMaster,
		buttonMasterExport,
		buttonRelatedExport;
	/**
	 * Key combo items are header names in file order, so a selection index doubles as the column
	 * index handed to the runnable.
	 */
	private Combo
		comboMasterKey,
		comboRelatedKey;
	private TableViewer 
		tableViewerMaster,
		tableViewerRelated; 
	private CSVEditor
		csvEditor;
	private CSVEditorInput
		csvEditorInput;
	/**
	 * Only updateKeys writes and reads this; each call replaces it with a reader for the newly
	 * chosen master file.
	 */
	private CSVUtils2
		csvUtils;
	private MultiFileInput
		multiFileInput;
	private Combo 
		comboSeparator,
		comboQuotes;

	/**
	 * The editor's input is cast to CSVEditorInput, so an editor holding any other input type
	 * makes construction throw ClassCastException.
	 */
	public CsvCombineDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);

		// Get access to CSV editor.
		this.csvEditor = csvEditor;

		// Get access to currently opened worksheet
		this.csvEditorInput = (CSVEditorInput) this.csvEditor.getEditorInput();
	}

	@Override
	public void create() {
		super.create();
		this.setTitle(TITLE);
		this.setMessage("Combine data from two or more worksheets related by a shared column.");
	}

	/**
	 * The outer grid has two equal-width columns, which place the master and related groups side
	 * by side at the same width.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Create area for dialog.
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Set title of dialog.
		parent.getShell().setText(TITLE);

		// Create composite for other widgets.
		Composite composite = new Composite(compositeParent, SWT.NONE);

		// Set composite layout.
		GridLayout layout = new GridLayout(2, true);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// Create group.
		Group groupMaster = createGroupMaster(composite, SWT.NONE);
		groupMaster.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Create group.
		Group groupRelated = createGroupRelated(composite, SWT.NONE);
		groupRelated.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Update master worksheet based on current editor.

		if (!textMaster.getText().isEmpty()) {
			String[] headers;

			try {				
				// Update combo box master worksheet for keys.
				headers = updateKeys(textMaster.getText(), comboMasterKey);	
				
				// Update table master worksheet for columns to export.
				updateColumns(tableViewerMaster, headers);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Ticking the box and applying it pre-checks every master column. This runs even when
			// reading headers failed, in which case it checks whatever rows the table holds.
			buttonMasterExport.setSelection(true);
			checkAllTable(tableViewerMaster, buttonMasterExport.getSelection());	
		}

		// Return dialog area.
		return compositeParent;
	}

	/**
	 * A failed validation returns early, which keeps the dialog open with the user's entries
	 * intact. run() blocks until the progress dialog ends, and it reports its own errors, so the
	 * dialog closes whether the combine succeeded, failed or was cancelled.
	 */
	@Override
	protected void okPressed() {
		// Validate.
		if (!validation()) {
			return;
		}

		run();		 
		// Close dialog.
		super.okPressed();
	}
	
	private boolean validateTableChecked(TableViewer tableViewer) {
		int itemCount = tableViewer.getTable().getItemCount();
		
		for (int i = 0; i < itemCount; i++) {
			if (tableViewer.getTable().getItem(i).getChecked()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Rows follow the order of the header array, so row i stands for column i.
	 * getTableCheckedColumnIndices relies on this.
	 */
	private void updateColumns(TableViewer tableViewer, String[] headers) {		
		// Update data in table.
		tableViewer.setInput(headers);
	}
	
	/**
	 * This replaces the csvUtils field with a reader for csvFile. On any listed parse failure, the
	 * stack trace is printed, the combo is cleared and null is returned.
	 */
	private String[] updateKeys(String csvFile, Combo combo) {
		// Create instance of CSVUtils2 for reading file.
		csvUtils = CSVUtils2.createNewUtils(csvFile, true);

		// parse() must complete before getHeaders() is called; any listed parse failure skips the
		// rest and falls through to the cleanup below.
		try {
			// Parse CSV file.
			csvUtils.parse();
			
			String[] headers = null;
			List<String> listHeader = csvUtils.getHeaders();

			headers = listHeader.toArray(new String[listHeader.size()]);
			
			// Update combo box for keys.
			combo.setItems(headers);
			
			return headers;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.LineCountNotDoneException e) {
			e.printStackTrace();
		} catch (CSVUtils2.ColumnCountNotDoneException e) {
			e.printStackTrace();
		} catch (CSVUtils2.SeparatorNotParsedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.DelimiterNotParsedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.CannotOpenFileException e) {
			e.printStackTrace();
		} catch (CSVUtils2.HeadersNotParsedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.CommentsNotParsedException e) {
			e.printStackTrace();
		}
		
		// This is reached only after an exception. Clearing the combo removes the previous file's
		// keys, so no stale index can stay selected.
		combo.removeAll();
		return null;
	}

	/**
	 * Sets the check state of each row currently in the table. Rows added later by setInput are
	 * not touched.
	 */
	private void checkAllTable(TableViewer tableViewer, boolean check) {
		// Loop through items.
		int itemCount = tableViewer.getTable().getItemCount(); 
		for (int i = 0; i < itemCount; i++) {
			tableViewer.getTable().getItem(i).setChecked(check);
		}
	}

	/**
	 * Three-column grid: the File label, the path field and Browse share a row, and full-width
	 * rows span all three columns.
	 */
	private Group createGroupMaster(Composite parent, int style) {
		// Create group.
		Group group = new Group(parent, style);
		group.setText("Master worksheet");

		// Create group layout.
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);

		Label label = new Label(group, SWT.WRAP);
		label.setText("This is the main worksheet on which all related data will be appended.");
		label.setLayoutData(new GridData(SWT.BEGINNING | SWT.WRAP, SWT.CENTER, false, false, 3, 1));
		
		//  Create label line (only for spacing).
		Label labelSpacer1 = new Label(group, SWT.WRAP);
		labelSpacer1.setText("");
		labelSpacer1.setLayoutData(new GridData(SWT.BEGINNING | SWT.WRAP, SWT.CENTER, false, false, 3, 1));
		((GridData) labelSpacer1.getLayoutData()).verticalIndent = 4;

		// Create label.
		Label labelFile = new Label(group, SWT.NONE);
		labelFile.setText("File:");
		labelFile.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		// Create text.
		textMaster = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textMaster.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		textMaster.setText(csvEditorInput.getInputFile().getAbsolutePath());
		// Moving the caret to the end scrolls the read-only field, so the tail of a long path
		// stays visible in the 300-pixel width.
		textMaster.setSelection(textMaster.getText().length());
		((GridData) textMaster.getLayoutData()).widthHint = TEXT_WIDTH;

		// Create button.
		buttonMaster = new Button(group, SWT.PUSH);
		buttonMaster.setText("Browse");
		buttonMaster.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonMaster.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Create file dialog.
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				String res = dialog.open();

				System.out.println("res: " + res);
				if (res != null)
					textMaster.setText(res);
				
				// The reload also runs after a cancel, re-reading the unchanged path. It replaces
				// the master key list and the table rows.
				if (!textMaster.getText().isEmpty()) {
					try {				
						// Update combo box master worksheet for keys.
						String[] headers = updateKeys(textMaster.getText(), comboMasterKey);
						
						// Update table master worksheet for columns to export.
						updateColumns(tableViewerMaster, headers);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}		
			}
		});
		
		//  Create label line (only for spacing).
		Label labelSpacer2 = new Label(group, SWT.WRAP);
		labelSpacer2.setText("");
		labelSpacer2.setLayoutData(new GridData(SWT.BEGINNING | SWT.WRAP, SWT.CENTER, false, false, 3, 1));
		((GridData) labelSpacer2.getLayoutData()).verticalIndent = 4;
		
		// Create label for combo
		Label labelMasterKey = new Label(group, SWT.NONE);
		labelMasterKey.setText("Key column:");
		labelMasterKey.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// Create combox for master worksheet key selection.
		comboMasterKey = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);

		comboMasterKey.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) comboMasterKey.getLayoutData()).widthHint = 150;
		
		// Create label for table
		Label labelMasterExport = new Label(group, SWT.NONE);
		labelMasterExport.setText("Export columns:");
		labelMasterExport.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));

		// Create table for selection of columns to export.
		tableViewerMaster = new TableViewer(group, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
		tableViewerMaster.setContentProvider(new CsvCombineDialog.ColumnContentProvider());
		tableViewerMaster.setLabelProvider(new CsvCombineDialog.ColumnLabelProvider());

		tableViewerMaster.getTable().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		((GridData) tableViewerMaster.getTable().getLayoutData()).heightHint = COMBO_HEIGHT;

		// Create check button for selecting all.
		buttonMasterExport = new Button(group, SWT.CHECK);
		buttonMasterExport.setText("Select all");
		buttonMasterExport.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		buttonMasterExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Check and uncheck all headers for export.
				checkAllTable(tableViewerMaster, buttonMasterExport.getSelection());
			}
		});
		
		// The advanced options are nested inside the master group, spanning all three columns.
		// Creating them here means comboSeparator and comboQuotes exist before the related group's
		// listener can call getSelectedSeparator.
		Group groupAdvancedOptions = createGroupAdvancedOptions(group);
		groupAdvancedOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		((GridData) groupAdvancedOptions.getLayoutData()).verticalIndent = 10;

		// Return group.
		return group;
	}

	/**
	 * Same three-column layout as the master group, but a MultiFileInput control supplies the
	 * input file list and the output path used by validation and run.
	 */
	private Group createGroupRelated(Composite parent, int style) {
		// Create group.
		Group group = new Group(parent, style);

		// Create group layout.
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);
		group.setText("Related worksheets");
		
		// Create hint label.
		Label label = new Label(group, SWT.WRAP);
		label.setText("When selecting multiple files, related worksheets must have its \ncolumns in the same order.");
		label.setLayoutData(new GridData(SWT.WRAP, SWT.CENTER, false, false, 3, 1));

		// Create input multi-file control.
		multiFileInput = new MultiFileInput(group, SWT.NONE, null);
		multiFileInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// This fires on every edit of the related input text and re-reads the first file's headers
		// with the separator selected at that moment. Changing the separator later has no effect
		// on these headers until the text changes again.
		multiFileInput.getInputControl().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					List<String> listHeaders = getFirstFileHeaders();
					// When no files are listed, an empty list is used, which clears the table and
					// the combo instead of keeping the previous file's headers.
					if (listHeaders == null) {
						listHeaders = new ArrayList<String>();
					}
					
					updateColumns(tableViewerRelated, listHeaders.toArray(new String[listHeaders.size()]));			
					
					comboRelatedKey.setItems(listHeaders.toArray(new String[listHeaders.size()]));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Create label for combo
		Label labelRelatedKey = new Label(group, SWT.NONE);
		labelRelatedKey.setText("Key column:");
		labelRelatedKey.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// Create combo for related worksheets key selection.
		comboRelatedKey = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboRelatedKey.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		((GridData) comboRelatedKey.getLayoutData()).widthHint = COMBO_WIDTH;

		// Create label for table
		Label labelRelatedExport = new Label(group, SWT.NONE);
		labelRelatedExport.setText("Export columns:");
		labelRelatedExport.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));

		// Create table for selection of columns to export.
		tableViewerRelated = new TableViewer(group, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);	
		tableViewerRelated.setContentProvider(new ColumnContentProvider());
		tableViewerRelated.setLabelProvider(new ColumnLabelProvider());

		tableViewerRelated.getTable().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));	
		((GridData) tableViewerRelated.getTable().getLayoutData()).heightHint = COMBO_HEIGHT;

		// Create check button for selecting all.
		buttonRelatedExport = new Button(group, SWT.CHECK);
		buttonRelatedExport.setText("Select all");
		buttonRelatedExport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		buttonRelatedExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Check and uncheck all headers for export.
				checkAllTable(tableViewerRelated, buttonRelatedExport.getSelection());
			}
		});

		// Return group.
		return group;
	}

	/**
	 * The checks run in a fixed order, and the first failure shows its warning and returns false.
	 * For example, with a master set but no related input, only "Related worksheet is empty."
	 * appears, whatever the key selections are.
	 */
	private boolean validation() {
		if (textMaster.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), "Validation", "Master worksheet is empty.");
			return false;
		}
		
		if (multiFileInput.getInputPath().isEmpty()) {		
			MessageDialog.openWarning(getShell(), "Validation", "Related worksheet is empty.");
			return false;
		}
				
		if (multiFileInput.getOutputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), "Validation", "Output is empty");
			return false;
		}
		
		// Index -1 means no item is selected in the read-only combo.
		if (comboMasterKey.getSelectionIndex() == -1) {
			MessageDialog.openWarning(getShell(), "Validation", "Master worksheet key must be selected");
			return false;
		}
		
		if (comboRelatedKey.getSelectionIndex() == -1) {	
			MessageDialog.openWarning(getShell(), "Validation", "Related worksheet key must be selected");
			return false;
		}
		
		// The result is an empty array when no row is checked, and also when the table has no rows
		// at all.
		int[] arrayMasterCheckedIndices = getTableCheckedColumnIndices(tableViewerMaster);
		
		if (arrayMasterCheckedIndices.length == 0) {		
			MessageDialog.openWarning(getShell(), "Validation", "Master worksheet: must select export columns");			
			return false;
		}
				
		int[] arrayRelatedCheckedIndices = getTableCheckedColumnIndices(tableViewerRelated);
		
		if (arrayRelatedCheckedIndices.length == 0) {			
			MessageDialog.openWarning(getShell(), "Validation", "Related worksheets: must select export columns");

			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when multiFileInput reports no file list. Only the first file is read, with the
	 * separator chosen in the advanced options and '"' as quote, so its first line supplies the
	 * related headers for every file.
	 */
	private List<String> getFirstFileHeaders() throws IOException  {
		// Get input file list.
		File[] inputFileList = multiFileInput.getInputFileList();

		// Check if no files.
		if (inputFileList == null || inputFileList.length == 0) {
			return null;
		}
		
		// Get first file.
		File firstFile = inputFileList[0];
		
		// Create instance of csv reader reading only first line.
		CsvBufferedReader csvReader = new CsvBufferedReader(firstFile, getSelectedSeparator(), '"');
		
		try {
			// Read first line.
			return csvReader.readLine();
		} finally {
			// The finally block closes the reader even when readLine throws.
			csvReader.close();
		}
	}
	
	/**
	 * Every argument is read from the widgets here, on the UI thread, before the runnable is
	 * forked. For example, with master headers [id, name, price], key "id" and name and price
	 * checked, the runnable gets key 0 and export columns [1, 2].
	 */
	private void run() {
		// Create instance of combine worksheets runner.
		CsvEditorCombineWorksheetMultipleRunnable runnable = new CsvEditorCombineWorksheetMultipleRunnable(
				new File(textMaster.getText()), 
				multiFileInput.getInputFileList(), 
				comboMasterKey.getSelectionIndex(),
				comboRelatedKey.getSelectionIndex(), 
				getTableCheckedColumnIndices(tableViewerMaster),
				getTableCheckedColumnIndices(tableViewerRelated), 
				new File(multiFileInput.getOutputPath()),
				getSelectedSeparator(),
				getSelectedQuotes());
		
		try {
			// With fork set to true the runnable runs off the UI thread, and with cancelable set
			// to true the user can cancel. The call returns only when the runnable has finished.
			new ProgressMonitorDialog(csvEditor.getSite().getShell()).run(true, true, runnable);
		} catch (InvocationTargetException e1) {
			// InvocationTargetException wraps whatever the runnable threw, and its message is
			// shown. A cancel arrives as InterruptedException and is ignored without a message.
			MessageDialog.openWarning(csvEditor.getSite().getShell(), "Combine worksheets", "Failed combining worksheets: " + e1.getMessage());
			e1.printStackTrace();
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Indices come out in ascending row order. For example, if rows 0 and 2 of four are checked,
	 * the result is [0, 2].
	 */
	private int[] getTableCheckedColumnIndices(TableViewer tableViewer) {
		// Create empty list to save selected indices.
		List<Integer> listIndices = new ArrayList<Integer>();

		// Loop table to check which are selected for export.
		for (int i = 0; i < tableViewer.getTable().getItemCount(); i++) {
			if (tableViewer.getTable().getItem(i).getChecked()) {
				listIndices.add(i);
			}
		}

		// Create empty int array.
		int[] arrayIndices = new int[listIndices.size()];

		// Copy values to int[].
		for (int i = 0; i < listIndices.size(); i++) {
			arrayIndices[i] = listIndices.get(i);
		}

		return arrayIndices;
	}

	/**
	 * Each element is a header String, so it is shown by its toString text with no image.
	 */
	private class ColumnLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			return null;
		}

		@Override
		public String getText(Object element) {
			return element.toString();
		}
	}

	/**
	 * Expects the String[] passed to setInput and holds no state of its own, so inputChanged and
	 * dispose have nothing to do.
	 */
	private class ColumnContentProvider implements IStructuredContentProvider {

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(Object inputElement) {	
			// The input array is returned as the element list. Input that is not an Object[] makes
			// this cast throw.
			return (Object[]) inputElement;
		}
	}
	
	/**
	 * OK is the default button, so pressing Enter goes through okPressed and its validation.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create ok button.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		
		// Create cancel button.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * Two-column grid, each row holding a label and its combo.
	 */
	private Group createGroupAdvancedOptions(Composite parent) {
		// Create group.
		Group group = new Group(parent, SWT.NONE);
		group.setText("Advanced options:");
		
		// Create group layout.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		
		// Create column separator widgets.
		// Create label for separator.
		Label label = new Label(group, SWT.NONE);
		label.setText("Column separator:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Create combo for separator.
		comboSeparator = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboSeparator.setItems(new String[] { "Semicolon", "Colon",  "Tab", "Space" });
		// Selecting item 0 up front gives getSelectedSeparator a real index from the start, which
		// maps to ';'.
		comboSeparator.select(0);
		comboSeparator.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) comboSeparator.getLayoutData()).widthHint = COMBO_WIDTH;
		
		// Create label for quotes.
		Label labelQuotes = new Label(group, SWT.NONE);
		labelQuotes.setText("Column quotes:");
		labelQuotes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Create combo for quotes.
		comboQuotes = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboQuotes.setItems(new String[] { "Double quotes", "Single quotes",  "None" });
		comboQuotes.select(0);
		comboQuotes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData) comboQuotes.getLayoutData()).widthHint = COMBO_WIDTH;
		
		return group;
	}
	
	/**
	 * Maps the combo position to a character in item order. For example, "Tab" at index 2 gives
	 * '\t', and index -1 (nothing selected) falls back to ';'.
	 */
	private char getSelectedSeparator() {
		switch (comboSeparator.getSelectionIndex()) {
		case 0:		
			return ';';
		case 1:
			return ':';
		case 2:
			return '\t';
		case 3:
			return ' ';
		default:
			return ';';
		}
	}
	
	/**
	 * Index 0 gives '"' and index 1 gives '\''. "None" at index 2 yields the character 'N', which
	 * is passed unchanged to the runnable. Any other index gives '"'.
	 */
	private char getSelectedQuotes() {
		switch (comboQuotes.getSelectionIndex()) {
		case 0:		
			return '"';
		case 1:
			return '\'';
		case 2:
			return 'N';
		default:
			return '"';
		}
	}
}
