/*
 * Shows the editor's column names as checkable entries in a ColumnTableComposite. On OK it hides
 * every column whose entry is unchecked by passing those names to CSVEditor.hideColumns. Any
 * exception while reading states or hiding becomes a warning, and the dialog closes either way.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CsvSwitchColumnVisibilityDialog extends Dialog {

	private final String TITLE = "Export";
	private CSVEditor csvEditor;
	private ColumnTableComposite ctc;

	public CsvSwitchColumnVisibilityDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		Label labelColumns = new Label(composite, SWT.NONE);
		labelColumns.setText("Show or hide:");
		GridData layoutData = new GridData();
		layoutData.verticalIndent = 10;
		labelColumns.setLayoutData(layoutData);
		// The composite receives two name lists from getEditorUtils2 that differ only in the last
		// flag. It spans all three grid columns so it sits below the label.
		ctc = new ColumnTableComposite(composite, SWT.NONE, csvEditor.getEditorUtils2().getColumnNamesAsList(true, false, false), csvEditor.getEditorUtils2().getColumnNamesAsList(true, false, true));
		layoutData = new GridData();
		layoutData.widthHint = 300;
		layoutData.horizontalSpan = 3;
		ctc.setLayoutData(layoutData);
		return compositeParent;
	}

	@Override
	protected void okPressed() {
		try {
			// Only unchecked names are collected and sent to hideColumns.
			List<String> listUncheckedNames = ctc.getNamesByState(false);
			csvEditor.hideColumns(listUncheckedNames);
		} catch (Exception ex) {
			// The warning does not stop the dialog from closing on the next line.
			MessageDialog.openWarning(getShell(), TITLE, "Failed changing column visibility");
		}
		super.okPressed();
	}

	@Override
	public int open() {
		return super.open();
	}

}
