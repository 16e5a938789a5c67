/*
 * Edits one column of a TableViewer's table, chosen by index when the dialog is built. Rename
 * replaces the column's header text with the entered name and closes the dialog, and Delete
 * disposes the column and closes it. The column name is read once in the constructor and then
 * reused in the title message and labels. OK simply closes the dialog.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvHeaderDialog extends TitleAreaDialog {
	private TableViewer tableViewer;
	private int columnIndex;
	private String columnName;

	private Text textRename;
	private Text textInsert;
	private Button buttonRename;
	private Button buttonInsert;
	private Button buttonDelete;

	public CsvHeaderDialog(Shell parentShell, TableViewer tableViewer, int columnIndex) {
		super(parentShell);
		this.tableViewer = tableViewer;
		this.columnIndex = columnIndex;
		// Captured once; a later rename does not refresh this value, the message or the delete
		// label.
		this.columnName = tableViewer.getTable().getColumn(columnIndex).getText();
	}

	@Override
	public void create() {
		super.create();
		setTitle("Edit table");
		setMessage("Edit " + columnName + " column options");
		// OK is enabled from the start because it triggers no edit.
		getButton(OK).setEnabled(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayout(new GridLayout());

		Composite composite = new Composite(compositeParent, SWT.NONE);
		// Three grid columns: each row holds a label, a text field and a button; the delete row's
		// label spans two cells instead.
		GridLayout layout = new GridLayout(3, false);
		composite.setLayout(layout);
		GridData layoutData = new GridData();

		// rename
		Label labelRename = new Label(composite, SWT.NONE);
		labelRename.setText("Rename column to: ");

		layoutData = new GridData();
		labelRename.setLayoutData(layoutData);

		textRename = new Text(composite, SWT.SINGLE | SWT.BORDER);
		textRename.setText(columnName);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textRename.setLayoutData(layoutData);

		buttonRename = new Button(composite, SWT.PUSH);
		buttonRename.setText("Rename");
		layoutData = new GridData();
		buttonRename.setLayoutData(layoutData);

		// insert
		Label labelInsert = new Label(composite, SWT.NONE);
		labelInsert.setText("Insert column named: ");

		layoutData = new GridData();
		labelInsert.setLayoutData(layoutData);

		textInsert = new Text(composite, SWT.SINGLE | SWT.BORDER);
		layoutData = new GridData();
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textInsert.setLayoutData(layoutData);

		buttonInsert = new Button(composite, SWT.PUSH);
		buttonInsert.setText("Insert");
		layoutData = new GridData();
		buttonInsert.setLayoutData(layoutData);

		// delete
		Label labelDelete = new Label(composite, SWT.NONE);
		labelDelete.setText("Delete '" + columnName + "' column");

		layoutData = new GridData();
		// Spanning two cells keeps the Delete button aligned under the other buttons in the third
		// column.
		layoutData.horizontalSpan = 2;
		labelDelete.setLayoutData(layoutData);

		buttonDelete = new Button(composite, SWT.PUSH);
		buttonDelete.setText("Delete");

		layoutData = new GridData();
		buttonDelete.setLayoutData(layoutData);

		addListeners();

		return compositeParent;
	}

	private void addListeners() {

		// rename
		buttonRename.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty name is ignored and the dialog stays open; whitespace-only names are
				// not rejected.
				if (textRename.getText().isEmpty())
					return;
				// Only the header text of the table column changes here.
				tableViewer.getTable().getColumn(columnIndex).setText(textRename.getText());
				close();
			}
		});

		// insert
		buttonInsert.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				System.out.println("Insertar nueva columna");
			}
		});

		// delete
		buttonDelete.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing removes the column from the table; the dialog closes right away, so
				// the stored columnIndex is not used again.
				tableViewer.getTable().getColumn(columnIndex).dispose();
				close();
			}
		});

	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

}
