/*
 * Search-and-replace dialog built as a two-tab folder, with a CsvSearchComposite in the first tab
 * and a CsvReplaceComposite in the second, both bound to the same editor. Focus goes to the search
 * tab's field when the area is built, and to the visible tab's field whenever the tab changes.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class CsvSearchDialog extends Dialog {

	private CSVEditor csvEditor;

	public CsvSearchDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Composite
		Composite compositeParent = (Composite) super.createDialogArea(parent);

		getShell().setText("Search and replace");
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// tabs
		final TabFolder tabFolder = new TabFolder(compositeParent, SWT.NONE);

		// search form
		final TabItem tabSearch = new TabItem(tabFolder, SWT.NULL);
		tabSearch.setText("Search");
		tabSearch.setControl(new CsvSearchComposite(tabFolder, SWT.NONE, csvEditor));

		// replace form
		final TabItem tabReplace = new TabItem(tabFolder, SWT.NULL);
		tabReplace.setText("Replace");
		tabReplace.setControl(new CsvReplaceComposite(tabFolder, SWT.NONE, csvEditor));
		((CsvSearchComposite) tabFolder.getItem(0).getControl()).forceFocus();

		tabFolder.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				switch (tabFolder.getSelectionIndex()) {
				case 0:
					((CsvSearchComposite) tabFolder.getItem(0).getControl()).forceFocus();
					break;
				case 1:
					((CsvReplaceComposite) tabFolder.getItem(1).getControl()).forceFocus();
					break;
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// DO NOTHING
			}
		});

		return compositeParent;
	}

	/**
	 * Leaving this empty adds no OK or Cancel buttons, so each tab's own buttons are the only
	 * actions.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	@Override
	protected void okPressed() {
		
			// Closes with the standard OK return code; no dialog-level values are collected.
			super.okPressed();

	}

	@Override
	public int open() {
		return super.open();
	}
}
