/*
 * Provides a find-and-replace panel for one column of the CSVEditor. A search term, replacement
 * text, a column combo and case, exact and regex options drive csvEditor.searchTerm, whose result
 * array is cached along with the parameters that produced it. Find next and Find previous step a
 * cursor through that array with wraparound and select each hit. Replace rewrites the currently
 * selected hit and moves on, while Replace all rewrites every hit at once. updateSearchIndices is
 * their shared entry point: it searches again only when the term, an option, the column or the
 * live match count no longer match the cache.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.TermMatcher;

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

public class CsvReplaceComposite extends Composite {
	private CSVEditor	csvEditor;
	private Text							textSearch;
	private Text							textReplace;
	private Combo							comboColumns;
	private Button							buttonCase;
	private Button							buttonExact;
	private Button							buttonRegexp;
	private Button							buttonReplaceAll;
	private Button							buttonFindPrevious;
	private Button							buttonFindNext;
	private Button							buttonReplace;
	
	/**
	 * Match entries returned by the last csvEditor.searchTerm call; null until the first search
	 * runs.
	 */
	private int[]	searchIndices	= null;
	/**
	 * Number of matches still treated as current. replaceNext lowers it, and once it differs from
	 * searchIndices.length the next updateSearchIndices searches again.
	 */
	private int								length;
	/**
	 * Cursor into searchIndices. It is set to -3 after each fresh search, so the first Find next
	 * lands on index 0 and the first Find previous on the last index.
	 */
	private int								cont;
	/**
	 * The searchIndices entry selected last, which is the one replaceNext rewrites.
	 */
	private int								indice;
	
	/**
	 * Column, term and options of the cached search. updateSearchIndices compares the widgets
	 * against these to decide whether to search again.
	 */
	private int								columnModelIndex;
	private Object							textSearchField;
	private boolean							textExactField;
	private boolean							textCaseField;
	private boolean							textRegexpField;
	
	public CsvReplaceComposite(Composite parent, int style, CSVEditor csvEditor) {
		super(parent, style);
		this.csvEditor = csvEditor;
		
		GridLayout layout;
		GridData layoutData;
		
		layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		this.setLayout(layout);
		
		Label labelSearch = new Label(this, SWT.NONE);
		labelSearch.setText("Search term:");
		layoutData = new GridData();
		labelSearch.setLayoutData(layoutData);
		
		textSearch = new Text(this, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = 200;
		textSearch.setLayoutData(layoutData);
		textSearch.setFocus();
		
		Label labelReplace = new Label(this, SWT.NONE);
		labelReplace.setText("Replace with:");
		layoutData = new GridData();
		labelReplace.setLayoutData(layoutData);
		
		textReplace = new Text(this, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData();
		layoutData.widthHint = 200;
		textReplace.setLayoutData(layoutData);
		
		Label labelColumn = new Label(this, SWT.NONE);
		labelColumn.setText("In column:");
		layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);
		
		comboColumns = new Combo(this, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		
		comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		
		layoutData = new GridData();
		comboColumns.setLayoutData(layoutData);
		// Preselecting the first item means getSelectionIndex is not -1 unless the column list is
		// empty.
		comboColumns.select(0);
		
		// Options
		Group groupOptions = this.createOptionsGroup(this, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.verticalIndent = 20;
		groupOptions.setLayoutData(layoutData);
		
		// Others
		Composite compositeActions = this.createCompositeActions(this, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		layoutData.verticalIndent = 10;
		compositeActions.setLayoutData(layoutData);
		
		this.addListeners();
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
	
	private Composite createCompositeActions(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		
		GridLayout layout = new GridLayout(2, false);
		
		composite.setLayout(layout);
		
		buttonFindPrevious = new Button(composite, SWT.PUSH);
		buttonFindPrevious.setText("Find previuos");
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		buttonFindPrevious.setLayoutData(layoutData);
		
		buttonFindNext = new Button(composite, SWT.PUSH);
		buttonFindNext.setText("Find next");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		buttonFindNext.setLayoutData(layoutData);
		
		buttonReplace = new Button(composite, SWT.PUSH);
		buttonReplace.setText("Replace");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		buttonReplace.setLayoutData(layoutData);
		
		buttonReplaceAll = new Button(composite, SWT.PUSH);
		buttonReplaceAll.setText("Replace all");
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		buttonReplaceAll.setLayoutData(layoutData);
		
		return composite;
	}
	
	private void addListeners() {
		textSearch.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
		
		buttonRegexp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking Regular expression disables Exact match, and unchecking it re-enables
				// it. The disabled checkbox keeps its checked state, and the searches still read
				// that state.
				buttonExact.setEnabled(true);
				if (buttonRegexp.getSelection()) {
					buttonExact.setEnabled(false);
				}
			}
		});
		
		buttonReplaceAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					replaceAll();
				} catch (PatternSyntaxException e1) {
					MessageDialog.openWarning(getShell(), "Replace all", "Invalid search term");
					if (csvEditor.getDebug())
						e1.printStackTrace();
					return;
				} catch (InvocationTargetException e1) {
					MessageDialog.openWarning(getShell(), "Replace all", "Invalid replace arguments");
					if (csvEditor.getDebug())
						e1.printStackTrace();
					return;
				} catch (InterruptedException e1) {
				}
			}
		});
		
		buttonReplace.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					replaceNext();
				} catch (PatternSyntaxException e1) {
					MessageDialog.openWarning(getShell(), "Replace", "Invalid search term");
					return;
				}
			}
		});
		
		buttonFindNext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				findNext();
			}
		});
		
		buttonFindPrevious.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				findPrevious();
			}
		});
		
	}
	
	private void findNext() {
		try {
			this.updateSearchIndices();
		} catch (PatternSyntaxException e) {
			MessageDialog.openWarning(getShell(), "Replace", "Ivalid search term");
			return;
		}
		// Clears any earlier selection before selecting the next hit, even when no matches remain.
		csvEditor.deselectAll();
		if (length == 0) {
			MessageDialog.openInformation(getShell(), "Replace", "No matches found");
			return;
		}
		cont++;
		// With 3 matches and cont at 2, the step gives 3, which wraps to 0. After a fresh search
		// cont is -3, so the step gives -2, which also starts at 0.
		if (cont == -2 || cont >= length) {
			cont = 0;
			indice = searchIndices[cont];
		} else {
			indice = searchIndices[cont];
		}
		csvEditor.selectColumn(indice);
	}
	
	private void findPrevious() {
		try {
			this.updateSearchIndices();
		} catch (PatternSyntaxException e) {
			MessageDialog.openWarning(getShell(), "Replace", "Ivalid search term");
			return;
		}
		csvEditor.deselectAll();
		if (length == 0) {
			MessageDialog.openInformation(getShell(), "Replace", "No matches found");
			return;
		}
		cont--;
		// A fresh search (-3) steps to -4, and stepping back from index 0 gives -1; both wrap to
		// the last match, for example index 2 of 3.
		if (cont == -4 || cont == -1) {
			cont = searchIndices.length - 1;
			indice = searchIndices[cont];
		} else {
			// Outside this range indice keeps its previous value, so the last selected match is
			// selected again.
			if (cont < length && cont >= 0) {
				indice = searchIndices[cont];
			}
		}
		csvEditor.selectColumn(indice);
	}
	
	public void replaceNext() throws PatternSyntaxException {
		
		// With no live matches this only searches; nothing is replaced until a hit has been
		// selected.
		if (length == 0) {
			this.findNext();
			return;
		}
		
		String columnName = comboColumns.getItem(comboColumns.getSelectionIndex());
		int columnModelIndex = csvEditor.getColumnIndexForName(columnName);
		
		// If the term, an option or the column differs from the cached search, search again first.
		if (columnModelIndex != this.columnModelIndex || !textSearch.getText().equals(textSearchField) || buttonExact.getSelection() != textExactField
				|| buttonCase.getSelection() != textCaseField || buttonRegexp.getSelection() != textRegexpField) {
			// So the first Replace after changing the term, an option or the column only finds and
			// selects a hit, and a second press replaces it.
			this.findNext();
			return;
		}
		
		// The term becomes a replacement pattern built with the same exact, case and regex flags
		// the search used. It is then applied in columnModelIndex at the entry indice only.
		String replaceRegexp = TermMatcher.escapeTermForReplace(textSearch.getText(), buttonExact.getSelection(), buttonCase.getSelection(), buttonRegexp.getSelection());
		csvEditor.replace(replaceRegexp, textReplace.getText(), columnModelIndex, indice);
		// Dropping length below searchIndices.length makes the updateSearchIndices call inside
		// findNext search again, so findNext reaches the first remaining match instead of a stale
		// index.
		length--;
		this.findNext();
	}
	
	/**
	 * 
	 * @return Number of items replaced
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 * @throws PatternSyntaxException
	 */
	private int replaceAll() throws PatternSyntaxException, InvocationTargetException, InterruptedException {
		// No column selected
		if (comboColumns.getSelectionIndex() == -1) {
			return 0;
		}
		
		String columnName = comboColumns.getItem(comboColumns.getSelectionIndex());
		int columnModelIndex = csvEditor.getColumnIndexForName(columnName);
		
		String replaceRegexp = TermMatcher.escapeTermForReplace(textSearch.getText(), buttonExact.getSelection(), buttonCase.getSelection(), buttonRegexp.getSelection());
		
		// Reuses the cached hits if nothing has changed since the last search; otherwise it
		// searches again before every hit is passed to replaceAll.
		this.updateSearchIndices();
		
		csvEditor.replaceAll(replaceRegexp, textReplace.getText(), columnModelIndex, searchIndices);
		// The ###,### pattern groups thousands, so 12345 affected rows shows as 12,345 in an
		// English locale.
		MessageDialog.openInformation(getShell(), "Replace all", new DecimalFormat("###,###").format(searchIndices.length) + " rows affected");
		// Clearing the cached term makes the next find or replace search again, since the cached
		// hits describe data that has just been replaced.
		textSearchField = null;
		return searchIndices.length;
	}
	
	private void updateSearchIndices() throws PatternSyntaxException {
		String columnName = comboColumns.getItem(comboColumns.getSelectionIndex());
		
		// On the first call textSearchField is null, so the first test is already true and
		// searchIndices.length is not read while searchIndices is still null.
		if (!textSearch.getText().equals(textSearchField) || buttonExact.getSelection() != textExactField || buttonCase.getSelection() != textCaseField || buttonRegexp.getSelection() != textRegexpField
				|| length != searchIndices.length || columnModelIndex != csvEditor.getColumnIndexForName(columnName)) {
			// The cache fields are set before the search runs, so after a failed search they would
			// still match the widgets. The catch below nulls textSearchField so the search runs
			// again next time.
			textSearchField = textSearch.getText();
			textExactField = buttonExact.getSelection();
			textCaseField = buttonCase.getSelection();
			textRegexpField = buttonRegexp.getSelection();
			columnModelIndex = csvEditor.getColumnIndexForName(columnName);
			
			try {
				// run(false, false, ...) runs the search on the UI thread behind a progress dialog
				// that has no cancel option.
				new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						// A PatternSyntaxException rethrown here reaches the outer catch wrapped
						// in an InvocationTargetException by ProgressMonitorDialog.
						try {
							searchIndices = csvEditor.searchTerm(textSearch.getText(), columnModelIndex, buttonExact.getSelection(), buttonCase.getSelection(), buttonRegexp.getSelection());
							csvEditor.deselectAll();
							length = searchIndices.length;
							cont = -3;
						} catch (PatternSyntaxException ex) {
							throw ex;
						}
					}
				});
			} catch (InvocationTargetException e) {
				// Force a new search next time
				textSearchField = null;
				// After the warning the method returns normally, so callers carry on with the
				// previous length and searchIndices.
				MessageDialog.openWarning(getShell(), "Replace", "Ivalid search term");
				if (csvEditor.getDebug())
					e.printStackTrace();
				return;
			} catch (InterruptedException e2) {
			}
		}
	}
	
	private void validate() {
		
	}
	
	@Override
	public boolean forceFocus() {
		// Moves the caret to the start of the search field before focusing it.
		textSearch.setSelection(0);
		return textSearch.setFocus();
	}
}
