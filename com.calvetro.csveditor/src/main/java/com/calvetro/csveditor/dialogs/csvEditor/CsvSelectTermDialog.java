/*
 * Dialog that collects key terms and a column, then checks the matching rows. createDialogArea
 * builds the form, with the first column preselected and "Set matches as selected" on. okPressed
 * splits the text into trimmed Terms and passes them to run. run asks the editor for one index
 * list per term, merges the lists, and checks or unchecks those rows through CsvCheckRowsRunnable
 * under a progress dialog. It then reports how many rows and how many unmatched terms there were.
 * The dialog closes in every case, even after a failure or a cancel.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvCheckRowsRunnable;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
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
import org.eclipse.swt.widgets.Text;

/**
 * Checks the rows whose cell in the chosen column matches any of the key terms, one term per
 * line. On OK, the editor collects the matches of each term, the matching rows are checked (or
 * unchecked) and the counts are shown.
 */
public class CsvSelectTermDialog extends Dialog {

	public static final String TITLE = "Select by key terms";

	private CSVEditor csvEditor;
	private Text textTerms;
	private Combo comboColumns;
	private Button buttonExact;
	private Button buttonIgnoreCase;
	private Button buttonRegexp;
	/**
	 * Its state is passed to CsvCheckRowsRunnable and decides whether matched rows are checked or
	 * unchecked.
	 */
	private Button buttonSelect;

	public CsvSelectTermDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Base container
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// Terms
		Label labelTerms = new Label(composite, SWT.NONE);
		labelTerms.setText("Key terms (one per line):");
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		labelTerms.setLayoutData(layoutData);
		textTerms = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = 250;
		layoutData.heightHint = 120;
		textTerms.setLayoutData(layoutData);
		textTerms.setFocus();

		// Column
		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("In column:");
		comboColumns = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		// Preselecting index 0 means getText returns a column name unless the list is empty, in
		// which case it returns an empty string.
		comboColumns.select(0);

		// Options
		Group groupOptions = new Group(composite, SWT.NONE);
		groupOptions.setText("Search options");
		groupOptions.setLayout(new GridLayout(1, false));
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		groupOptions.setLayoutData(layoutData);
		buttonExact = new Button(groupOptions, SWT.CHECK);
		buttonExact.setText("Exact match");
		buttonIgnoreCase = new Button(groupOptions, SWT.CHECK);
		buttonIgnoreCase.setText("Ignore case");
		buttonRegexp = new Button(groupOptions, SWT.CHECK);
		buttonRegexp.setText("Regular expression");

		// checkbox select
		buttonSelect = new Button(composite, SWT.CHECK);
		buttonSelect.setSelection(true);
		buttonSelect.setText("Set matches as selected");
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		buttonSelect.setLayoutData(layoutData);

		return composite;
	}

	/**
	 * The non-empty lines of the terms field.
	 */
	private Term[] getTerms() {
		List<Term> terms = new ArrayList<Term>();
		// The regex handles both "\n" and "\r\n" endings. Lines are trimmed and blank ones
		// dropped, so "abc \r\n\r\n  def" gives the terms "abc" and "def". Repeated terms are kept
		// and each counts in terms.length.
		for (String line : textTerms.getText().split("\\r?\\n")) {
			if (!line.trim().isEmpty()) {
				terms.add(new Term(line.trim()));
			}
		}
		return terms.toArray(new Term[terms.size()]);
	}

	@Override
	protected void okPressed() {
		try {
			// With no non-blank lines, run receives an empty array.
			run(getTerms());
		} catch (InvocationTargetException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Failed selecting rows: " + e.getCause());
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Cancelled
		}
		// Runs after a failure warning or a cancel too, so the dialog always closes here.
		super.okPressed();
	}

	private void run(Term[] terms) throws InvocationTargetException, InterruptedException {
		int columnIndex = csvEditor.getColumnIndexForName(comboColumns.getText());
		// Each inner list is treated as the matches of one term; an empty list counts that term as
		// not found.
		List<List<Integer>> listIndices = csvEditor.selectByTerms(terms, columnIndex,
				buttonExact.getSelection(), buttonIgnoreCase.getSelection(), buttonRegexp.getSelection(), true, true);

		// A row matching several terms is checked once.
		TreeSet<Integer> matches = new TreeSet<Integer>();
		int termsNotFound = 0;
		for (List<Integer> termIndices : listIndices) {
			matches.addAll(termIndices);
			if (termIndices.isEmpty()) {
				termsNotFound++;
			}
		}
		// Runs forked and cancellable, even when matches is empty; a cancel surfaces as
		// InterruptedException, which okPressed swallows.
		new ProgressMonitorDialog(getShell()).run(true, true,
				new CsvCheckRowsRunnable(csvEditor, new ArrayList<Integer>(matches), buttonSelect.getSelection()));

		// "###,###" groups digits by thousands: 12345 is shown as "12,345", with the grouping sign
		// taken from the default locale.
		DecimalFormat decimalFormat = new DecimalFormat("###,###");
		MessageDialog.openInformation(getShell(), TITLE, decimalFormat.format(matches.size()) + " rows selected, "
				+ decimalFormat.format(termsNotFound) + " of " + decimalFormat.format(terms.length) + " terms not found");
	}

	/**
	 * One key term of the search.
	 */
	public static class Term {

		private String term;

		/**
		 * Holds the already trimmed line.
		 */
		public Term(String term) {
			this.term = term;
		}

		public String getTerm() {
			return term;
		}
	}
}
