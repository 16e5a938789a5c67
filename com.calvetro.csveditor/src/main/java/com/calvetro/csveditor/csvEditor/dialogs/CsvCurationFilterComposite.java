/*
 * Builds an SWT panel where the user picks a CSV column, an optional new name and a list of search
 * terms with three check-box options, then packs those choices into a CsvCurationAdvancedFilter.
 * The constructor creates every widget and fills the column list from the editor. The getters read
 * the widgets' state at call time, so they must be called before the panel is disposed. isValid
 * reports whether a column and at least one term are present, and getFilter copies each getter's
 * value into a new filter. A nested dialog shows regular-expression examples when the Help link is
 * clicked.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import com.calvetro.csveditor.editors.CSVEditor;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvCurationFilterComposite extends Composite {

	/**
	 * Input widgets created once in the constructor and read by the getters and
	 * enableAdvancedOptions. Each getter reflects the widget's state at the moment it is called,
	 * not a stored copy.
	 */
	private Combo comboCol;
	private Text textRename;
	private Button buttonRegexp;
	private Text textFilter;
	private Button buttonConcatenated;
	private Button buttonRepeats;

	/**
	 * The help dialog for regexp
	 */
	private class HelpDialog extends TitleAreaDialog {

		public HelpDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// The parent's dialog area is reused, and a padded one-column container inside it
			// stacks the example label above the link with a 10-pixel margin.
			Composite composite = (Composite) super.createDialogArea(parent);
			Composite container = new Composite(composite, SWT.NONE);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = 10;
			layout.marginWidth = 10;
			container.setLayout(layout);
			
			Label label = new Label(container, SWT.WRAP);
			label.setText("Examples:\n" +
					"\tterm_\\d+ --> mathes term_1, term_2, term_200...\n" +
					"\tterm_1\\d --> matches term_10, term_11, term_12...term_19\n" +
					"\tterm_[a-z]{2,} --> matches term_aa, term_ab, term_zz...\n" +
					"\tterm_[x|y]a --> matches term_xa and term_y\n" +
					"\t^a.+ --> starts with a and followed by any other chars\n" + 
					"\t.+z$ --> char sequence finished by z"
					);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			Link linkMore = new Link(container, SWT.NONE);
			linkMore.setText("<a>Know more about regular expressions syntax</a>");
			linkMore.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Browsing is tried only when java.awt.Desktop is supported; otherwise the
					// click does nothing. Failures to open the page are printed to standard error
					// rather than shown to the user.
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(new URI("http://perldoc.perl.org/perlreref.html"));
						} catch (IOException e1) {
							e1.printStackTrace();
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
			// The link is right-aligned and placed 20 pixels below the examples. The cast on the
			// next line works because a GridData was just set here.
			linkMore.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			((GridData) linkMore.getLayoutData()).verticalIndent = 20;
			return composite;
		}

		@Override
		public void create() {
			// super.create() must run first, because the title and message areas exist only once
			// the dialog's widgets are built.
			super.create();
			setTitle("Regular expressions help");
			setMessage("A short guide on using regular expressions");
		};
	}

	public CsvCurationFilterComposite(Composite parent, CSVEditor csvEditor) {
		super(parent, SWT.NONE);
		// Two columns: the left holds column selection and renaming, and the right holds the terms
		// box and its options.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		Label labelColName = new Label(composite, SWT.NONE);
		labelColName.setText("Column:");
		labelColName.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		comboCol = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo is read-only, so only one of these names can be chosen. Its selection index is
		// what getColumnIndex returns, and it is -1 until the user picks one.
		comboCol.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		comboCol.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		Label labelRename = new Label(composite, SWT.NONE);
		labelRename.setText("New name(optional):");
		labelRename.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		textRename = new Text(composite, SWT.SINGLE | SWT.BORDER);
		textRename.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Composite filterComposite = new Composite(this, SWT.NONE);
		// Three columns: a label column, then the terms box spanning two. Each later row starts
		// with an empty spacer label, so the check boxes line up under the terms box rather than
		// under "Terms:".
		filterComposite.setLayout(new GridLayout(3, false));
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		Label labelFilter = new Label(filterComposite, SWT.NONE);
		labelFilter.setText("Terms:");
		labelFilter.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

		textFilter = new Text(filterComposite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// The heightHint of 80 pixels set on the next line gives the multi-line box room for
		// several terms.
		textFilter.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		((GridData) textFilter.getLayoutData()).heightHint = 80;

		Label labelSpacer = new Label(filterComposite, SWT.NONE);
		labelSpacer.setText("");
		labelSpacer.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonRegexp = new Button(filterComposite, SWT.CHECK);
		buttonRegexp.setText("Use regular expressions");
		buttonRegexp.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		buttonRegexp.setSelection(false);

		Link linkHelp = new Link(filterComposite, SWT.NONE);
		linkHelp.setText("<a>Help</a>");
		linkHelp.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
		linkHelp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new dialog is built on each click, parented to this panel's shell, and open()
				// blocks until the user closes it.
				HelpDialog dialog = new HelpDialog(getShell());
				dialog.open();
			}
		});

		Label labelSpacer1 = new Label(filterComposite, SWT.NONE);
		labelSpacer1.setText("");
		labelSpacer1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonConcatenated = new Button(filterComposite, SWT.CHECK);
		buttonConcatenated.setText("Search list of concatenated terms in fixed order");
		buttonConcatenated.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		buttonConcatenated.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

			}
		});

		Label labelSpacer2 = new Label(filterComposite, SWT.NONE);
		labelSpacer2.setText("");
		labelSpacer2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		buttonRepeats = new Button(filterComposite, SWT.CHECK);
		buttonRepeats.setText("When concatenated, allow repeats of terms");
		buttonRepeats.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

	}

	/**
	 * Enable/disable the comboste content
	 * @param enable true to enable and false otherwise
	 */
	public void enableAdvancedOptions(boolean enable){
		
		// The six input widgets are switched together; the labels and the Help link keep their
		// current state.
		comboCol.setEnabled(enable);
		textRename.setEnabled(enable);
		buttonRegexp.setEnabled(enable);
		textFilter.setEnabled(enable);
		buttonConcatenated.setEnabled(enable);
		buttonRepeats.setEnabled(enable);
		
	}
	
	public int getColumnIndex() {
		// Returns -1 when no column is chosen, which isValid treats as invalid.
		return comboCol.getSelectionIndex();
	}

	public String getNewName() {
		return textRename.getText();
	}

	public boolean useRegexp() {
		return buttonRegexp.getSelection();
	}

	/**
	 * Returns each line of the terms box as typed, keeping its spaces; only lines that are blank
	 * after trimming are dropped. Splitting is on "\n" or "\r\n", so "a\n  \nb " gives ["a", "b "].
	 */
	public List<String> getListTerms() {
		List<String> listTerms = new ArrayList<String>();
		String[] arrayTerms = textFilter.getText().split("\\r?\\n");
		for (String t : arrayTerms) {
			if (!t.trim().isEmpty()) {
				listTerms.add(t);
			}
		}
		return listTerms;
	}

	public boolean getRepeat() {
		return buttonRepeats.getSelection();
	}

	public boolean getConcatenated() {
		return buttonConcatenated.getSelection();
	}

	/**
	 * Filter is valid if a column is selected and there is at least one term
	 */
	public boolean isValid() {

		if (comboCol.getSelectionIndex() == -1)
			return false;
		// Checks the raw text rather than getListTerms. Any character above a space means at least
		// one line survives the blank-line removal, so a panel that passes this check always
		// yields a non-empty term list.
		if (textFilter.getText().trim().isEmpty())
			return false;

		return true;
	}

	/**
	 * Creates the filter corresponding to the current combosite content
	 * 
	 * @return the filter built from the current selections
	 */
	public CsvCurationAdvancedFilter getFilter() {
		// Takes a snapshot of the widgets at call time, so later edits to the panel do not change
		// the returned filter. Nothing is validated here: a column of -1 or an empty term list
		// passes through unless isValid was checked first.
		CsvCurationAdvancedFilter filter = new CsvCurationAdvancedFilter();
		filter.column = getColumnIndex();
		filter.rename = getNewName();
		filter.regexp = useRegexp();
		filter.terms = getListTerms();
		filter.repeat = getRepeat();
		filter.concatenated = getConcatenated();
		return filter;
	}
}
