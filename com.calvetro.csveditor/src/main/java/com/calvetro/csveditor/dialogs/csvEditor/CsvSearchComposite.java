/*
 * Search tab panel that finds rows of the CSV editor whose chosen column matches a term, with
 * case, exact and regular-expression options. Find next, Find previous and Count each clear the
 * editor selection, then call verifyRefreshIndices. That method reruns the search through
 * csvEditor.searchTerm only when the term, the column or an option differs from the snapshot kept
 * in the current* and text*Field fields. The matching row indices are cached in searchIndices, and
 * currentSearchIndex walks that array with wrap-around, so repeated clicks step through the
 * matches one row at a time.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CsvSearchComposite extends Composite {

	private CSVEditor csvEditor;
	private Text textSearch;
	private Combo comboColumns;
	private Button buttonCase;
	private Button buttonExact;
	private Button buttonRegexp;
	private Button buttonNext;
	private Button buttonPrevious;
	private Button buttonCount;

	/**
	 * Row indices returned by csvEditor.searchTerm for the last completed search; null until the
	 * first search runs, and empty when nothing matched.
	 */
	private int[] searchIndices = null;
	/**
	 * Position inside searchIndices of the row last selected; the out-of-range values -1 and
	 * searchIndices.length act as start markers so the next step lands on the first or last match.
	 */
	private int currentSearchIndex = 0;
	/**
	 * Combo index, term and option flags that the cached searchIndices were computed with; any
	 * difference from the widgets forces a new search.
	 */
	private int currentColumnIndex = -1;
	private String currentSearchTerm = null;
	private boolean textExactField;
	private boolean textCaseField;
	private boolean textRegexpField;

	public CsvSearchComposite(Composite parent, int style, CSVEditor csvEditor) {
		super(parent, style);
		this.csvEditor = csvEditor;

		// layout
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		this.setLayout(layout);

		Label labelSearch = new Label(this, SWT.NONE);
		labelSearch.setText("Search term:");
		GridData layoutData = new GridData();
		labelSearch.setLayoutData(layoutData);

		textSearch = new Text(this, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = 200;
		textSearch.setLayoutData(layoutData);

		// columns combo
		Label labelColumn = new Label(this, SWT.NONE);
		labelColumn.setText("In column:");
		layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);
		comboColumns = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// The combo lists column names, and updateSearchIndices maps the chosen name back to a
		// model index, so the items must be names the editor can resolve.
		comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		layoutData = new GridData();
		comboColumns.setLayoutData(layoutData);
		// Preselects the first column so a column is chosen before any search reads the selection
		// index.
		comboColumns.select(0);

		// options
		Group groupOptions = createOptionsGroup(this, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.verticalIndent = 20;
		groupOptions.setLayoutData(layoutData);

		// previous button
		buttonPrevious = new Button(this, SWT.PUSH);
		buttonPrevious.setText("Find previous");
		layoutData = new GridData();
		layoutData.verticalIndent = 20;
		buttonPrevious.setLayoutData(layoutData);

		// next button
		buttonNext = new Button(this, SWT.PUSH);
		buttonNext.setText("Find next");
		layoutData = new GridData();
		layoutData.verticalIndent = 20;
		buttonNext.setLayoutData(layoutData);

		// count button
		buttonCount = new Button(this, SWT.PUSH);
		buttonCount.setText("Count");
		layoutData = new GridData();
		buttonCount.setLayoutData(layoutData);

		addListeners();
	}

	public void setTextFocus() {
		textSearch.setFocus();
		// Places the caret at the start of the term field.
		textSearch.setSelection(0);
	}

	private Group createOptionsGroup(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Search options");
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);

		// case
		buttonCase = new Button(composite, SWT.CHECK);
		buttonCase.setText("Case sensitive");
		buttonCase.setSelection(false);
		GridData layoutData = new GridData();
		buttonCase.setLayoutData(layoutData);

		// exact
		buttonExact = new Button(composite, SWT.CHECK);
		buttonExact.setText("Exact match");
		buttonExact.setSelection(false);
		layoutData = new GridData();
		buttonExact.setLayoutData(layoutData);

		// regexp
		buttonRegexp = new Button(composite, SWT.CHECK);
		buttonRegexp.setText("Regular expression");
		buttonRegexp.setSelection(false);
		layoutData = new GridData();
		buttonRegexp.setLayoutData(layoutData);

		return composite;
	}

	private void validate() {
	}

	private void addListeners() {
		// revalidate when the search term is modified
		textSearch.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		// if regexp selection changes, deactivate exact
		buttonRegexp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Re-enables Exact match on every change of the regular-expression box, then
				// disables it again if regular expressions are now on, so Exact match is only
				// editable while regular expressions are off.
				buttonExact.setEnabled(true);
				if (buttonRegexp.getSelection()) {
					buttonExact.setEnabled(false);
				}
			}

		});

		// find previous
		buttonPrevious.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty term is rejected here, before findPrevious clears the selection or runs
				// a search.
				if (textSearch.getText().isEmpty()) {
					MessageDialog.openWarning(getShell(), "Search and replace", "Search term cannot be null");
					return;
				}
				// A pattern error and an exception wrapped by the progress dialog are both
				// reported as an invalid term; an interrupted run shows nothing and leaves the
				// editor selection cleared.
				try {
					findPrevious();
				} catch (PatternSyntaxException e1) {
					MessageDialog.openWarning(getShell(), "Search", "Invalid search term");

				} catch (InvocationTargetException e1) {
					MessageDialog.openWarning(getShell(), "Search", "Invalid search term");
				} catch (InterruptedException e1) {
					// DO NOTHING
				}
			}
		});

		// find next
		buttonNext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (textSearch.getText().isEmpty()) {
					MessageDialog.openWarning(getShell(), "Search and replace", "Search term cannot be null");
					return;
				}
				try {
					findNext();
				} catch (PatternSyntaxException e1) {
					MessageDialog.openWarning(getShell(), "Search", "Invalid search term");
				} catch (InvocationTargetException e1) {
					MessageDialog.openWarning(getShell(), "Search", "Invalid search term");
				} catch (InterruptedException e1) {
					// DO NOTHING
				}
			}
		});

		// count
		buttonCount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (textSearch.getText().isEmpty()) {
					MessageDialog.openWarning(getShell(), "Search and replace", "Search term cannot be null");
					return;
				}
				try {
					countMatches();
				} catch (PatternSyntaxException e1) {
					MessageDialog.openWarning(getShell(), "Search", "Invalid search term");
				} catch (InvocationTargetException e1) {
					MessageDialog.openWarning(getShell(), "Search", "Invalid search term");
				} catch (InterruptedException e1) {
					// DO NOTHING
				}
			}
		});
	}

	/**
	 * Returns the cached array itself, so callers see null before the first search.
	 */
	public int[] getSearchIndices() {
		return searchIndices;
	}

	private void countMatches() throws PatternSyntaxException, InvocationTargetException, InterruptedException {
		csvEditor.deselectAll();
		verifyRefreshIndices();
		// The position is set to -1 so the next Find next starts at the first match and Find
		// previous at the last: with 3 matches, -1 is below 2, so Find next increments to 0, and
		// -1 is at most 0, so Find previous resets to 3 and decrements to 2.
		currentSearchIndex = -1;
		if (searchIndices.length < 1) {
			MessageDialog.openInformation(getShell(), "Search and count", "Term not found");
			return;
		}
		csvEditor.selectRows(searchIndices);
		// DecimalFormat groups the count by thousands, e.g. 12345 prints as 12,345 in an English
		// locale.
		MessageDialog.openInformation(getShell(), "Search and count", new DecimalFormat("###,###").format(searchIndices.length) + " matches found.");
	}

	private void findNext() throws PatternSyntaxException, InvocationTargetException, InterruptedException {
		csvEditor.deselectAll();
		verifyRefreshIndices();
		// Wraps past the last match: with indices {3, 7, 9}, clicks select rows 3, 7 and 9, then
		// at position 2 the test resets to -1 so the next click selects row 3 again. After a fresh
		// search the position equals the length, which also triggers the reset, so the first click
		// selects the first match.
		if (currentSearchIndex >= (searchIndices.length - 1)) {
			currentSearchIndex = -1;
		}
		// With no matches the wrap test has just set the position to -1, and this return stops
		// before the array is read.
		if (searchIndices.length < 1) {
			MessageDialog.openInformation(getShell(), "Search", "Term not found");
			return;
		}
		csvEditor.selectRows(new int[] { searchIndices[++currentSearchIndex] });
	}

	private void findPrevious() throws PatternSyntaxException, InvocationTargetException, InterruptedException {
		csvEditor.deselectAll();
		verifyRefreshIndices();
		// Wraps before the first match: at position 0 or -1 the position resets to the length, so
		// the decrement selects the last match. After a fresh search the position already equals
		// the length, so the first click also selects the last match.
		if (currentSearchIndex <= 0) {
			currentSearchIndex = searchIndices.length;
		}
		// With no matches the position has just become 0, and this return stops before the array
		// is read.
		if (searchIndices.length < 1) {
			MessageDialog.openInformation(getShell(), "Search", "Term not found");
			return;
		}
		csvEditor.selectRows(new int[] { searchIndices[--currentSearchIndex] });
	}

	private void verifyRefreshIndices() throws PatternSyntaxException, InvocationTargetException, InterruptedException {
		// Compares the live term, column and three option boxes with the snapshot; any change, or
		// no snapshot yet, reruns the search.
		if ((currentSearchTerm == null) || (!currentSearchTerm.equals(textSearch.getText())) || (currentColumnIndex != comboColumns.getSelectionIndex()) || (textExactField != buttonExact.getSelection())
				|| (textCaseField != buttonCase.getSelection()) || (textRegexpField != buttonRegexp.getSelection())) {
			// The term is kept only once the search has succeeded, so a failed search runs again
			currentSearchTerm = null;
			// The option flags and the column are recorded before the search so they describe the
			// run whose indices will be cached.
			textExactField = buttonExact.getSelection();
			textCaseField = buttonCase.getSelection();
			textRegexpField = buttonRegexp.getSelection();
			currentColumnIndex = comboColumns.getSelectionIndex();
			updateSearchIndices();
			currentSearchTerm = textSearch.getText();
			// Setting the position to the length marks a fresh result set: Find next then wraps to
			// the first match, and Find previous steps back to the last.
			currentSearchIndex = searchIndices.length;
		}
	}

	private void updateSearchIndices() throws PatternSyntaxException, InvocationTargetException, InterruptedException {
		// load search indices
		String columnName = comboColumns.getItem(comboColumns.getSelectionIndex());
		final int columnModelIndex = csvEditor.getColumnIndexForName(columnName);
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(getShell());
		// run(false, true, ...) executes the runnable on the UI thread, which lets it read the
		// widget states directly, while a cancelable progress dialog is shown.
		progressDialog.run(false, true, new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// The term and options are read from the widgets again; they match the snapshot
				// taken in verifyRefreshIndices because both reads happen in the same UI-thread
				// call.
				searchIndices = csvEditor.searchTerm(textSearch.getText(), columnModelIndex, buttonExact.getSelection(), buttonCase.getSelection(), buttonRegexp.getSelection());
			}
		});
	}

	public boolean forceFocus() {
		// Moves the caret to the start of the term field and reports whether the term field, not
		// the composite, took focus.
		textSearch.setSelection(0);
		return textSearch.setFocus();
	}

}
