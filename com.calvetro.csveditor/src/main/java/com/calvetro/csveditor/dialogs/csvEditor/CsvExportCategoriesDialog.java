/*
 * Modal form for a category export: createDialogArea builds the widgets, and okPressed validates
 * them and hands everything to csvEditor.exportByCategory. The header list it passes is the
 * category name followed by the checked visible column names. The column indices it passes come
 * from the same (true, true, true) flags, so names and indices line up. The row list from the
 * constructor is passed through unread. The dialog closes only after a successful export; an
 * export error or an interrupt leaves it open.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

/**
 * Dialog that exports the checked rows grouped by the values of a category column: one CSV file
 * per category (category value plus the checked visible columns), and one FASTA file per category
 * when a sequence database is linked. A range above 0 groups numeric values lying within that
 * range of each other.
 */
public class CsvExportCategoriesDialog extends Dialog {

	private static final String TITLE = "Export categories and clusters";

	private CSVEditor csvEditor;
	/**
	 * Row indices supplied by the caller and handed unchanged to exportByCategory.
	 */
	private List<Integer> listSelectedRows;

	private Combo comboCategory;
	private Text textRange;
	private Text textFolder;
	private Button buttonFasta;

	public CsvExportCategoriesDialog(Shell parentShell, CSVEditor csvEditor, List<Integer> listSelectedRows) {
		super(parentShell);
		this.csvEditor = csvEditor;
		this.listSelectedRows = listSelectedRows;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		getShell().setText(TITLE);

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		// Category column
		Label labelCategory = new Label(composite, SWT.NONE);
		labelCategory.setText("Category column:");
		comboCategory = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		// The combo is filled with the (true, false, true) name list, while the exported columns
		// use (true, true, true); okPressed maps the chosen name back to an index with
		// getColumnIndexForName.
		comboCategory.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		comboCategory.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		// Range
		Label labelRange = new Label(composite, SWT.NONE);
		labelRange.setText("Numeric range (0 = exact values):");
		textRange = new Text(composite, SWT.BORDER | SWT.SINGLE);
		// Starts at "0"; validation only requires text that Double.parseDouble accepts, so "2.5"
		// or "-1" also pass.
		textRange.setText("0");
		textRange.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

		// Destination folder
		Label labelFolder = new Label(composite, SWT.NONE);
		labelFolder.setText("Select destination folder:");
		// Read-only, so the folder changes only through Browse; it starts at the CSV file's parent
		// folder, and the caret is moved to the end so the tail of a long path stays visible.
		textFolder = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textFolder.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		textFolder.setText(csvEditor.getCsvFile().getParent());
		textFolder.setSelection(textFolder.getText().length());
		Button buttonFolder = new Button(composite, SWT.PUSH);
		buttonFolder.setText("Browse");
		buttonFolder.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The chooser opens at the current folder; a null result (cancel) leaves the field
				// unchanged.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE);
				dialog.setFilterPath(textFolder.getText());
				String res = dialog.open();
				if (res != null) {
					textFolder.setText(res);
					textFolder.setSelection(res.length());
				}
			}
		});

		// Sequences, only with a linked sequence database
		buttonFasta = new Button(composite, SWT.CHECK);
		buttonFasta.setText("Export sequences of the linked database");
		buttonFasta.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
		// Without an association file the checkbox is disabled and unchecked, so exportByCategory
		// then always receives false for the FASTA flag.
		buttonFasta.setEnabled(csvEditor.getAssociationFile() != null);
		buttonFasta.setSelection(csvEditor.getAssociationFile() != null);

		return compositeParent;
	}

	/**
	 * validation
	 *
	 * @return
	 */
	private boolean validation() {
		// A read-only combo with nothing chosen returns index -1. Checks run in order (column,
		// then range), and the first failure warns and keeps the dialog open.
		if (comboCategory.getSelectionIndex() < 0) {
			MessageDialog.openWarning(getShell(), TITLE, "Select a category column");
			return false;
		}
		try {
			Double.parseDouble(textRange.getText());
		} catch (NumberFormatException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid range: " + textRange.getText());
			return false;
		}
		return true;
	}

	@Override
	protected void okPressed() {
		if (!validation()) {
			return;
		}

		// The CSV header is the category name followed by the checked visible columns, the same
		// order the rows are written in.
		String categoryName = comboCategory.getItem(comboCategory.getSelectionIndex());
		List<String> columnNames = new ArrayList<String>();
		columnNames.add(categoryName);
		columnNames.addAll(csvEditor.getEditorUtils2().getColumnNamesAsList(true, true, true));

		try {
			// The range is parsed again here; validation has already guaranteed that it parses.
			csvEditor.exportByCategory(csvEditor.getColumnIndexForName(categoryName),
					csvEditor.getEditorUtils2().getColumnIndicesAsList(true, true, true), listSelectedRows,
					new File(textFolder.getText()), buttonFasta.getSelection(), columnNames,
					Double.parseDouble(textRange.getText()));
		} catch (InvocationTargetException e) {
			// Returning before super.okPressed keeps the dialog open so the user can change the
			// inputs and retry.
			MessageDialog.openError(getShell(), TITLE, "Error exporting categories: " + e.getCause());
			e.printStackTrace();
			return;
		} catch (InterruptedException e) {
			// An interrupt also skips the refresh, the message and the close.
			return;
		}

		// Refreshes the file explorer view on the destination folder, if the view is open.
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		// findView returns null when the explorer view is not open, and the refresh is then
		// skipped.
		if (viewPart != null) {
			((FileExplorerBasic) viewPart).getFileViewer().refresh(new File(textFolder.getText()));
		}

		MessageDialog.openInformation(getShell(), TITLE, "Export finished");

		// Reached only after a successful export; this closes the dialog.
		super.okPressed();
	}
}
