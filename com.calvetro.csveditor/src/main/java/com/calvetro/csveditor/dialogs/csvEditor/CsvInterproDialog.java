/*
 * Collects a source column, a name for a new column and a set of InterPro database check boxes,
 * then fills that new column in the open CSV editor. createDialogArea builds the column combo and
 * the name field, then calls createDatabaseGroup, which builds the check boxes and the arrayButton
 * array that selectDatabases, validate and getSelectedDatabases all read. On OK, validate must
 * pass before run appends the new column at the end of the table. run then hands that column's
 * index and the chosen databases to InterproDBRunnable inside a cancelable progress dialog.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.pipeline.InterproDBRunnable;
import com.calvetro.csveditor.model.pipeline.InterproDatabaseID;
import com.calvetro.utils.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvInterproDialog extends TitleAreaDialog {

	private final String TITLE = "Import InterPro data";

	private CSVEditor csvEditor;
	private Button buttonPfam;
	private Button buttonGene3d;
	private Button buttonPanther;
	private Button buttonSuperfamily;
	private Button buttonPrints;
	private Button buttonProsite;
	private Button buttonSmart;
	private Button buttonTigrpfam;
	private Button buttonProdom;
	private Button buttonPirsf;
	private Button buttonHamap;
	/**
	 * Holds the check boxes in the same order as InterproDatabaseID.values(), because
	 * getSelectedDatabases maps position i here to enum constant i. It is filled only in
	 * createDatabaseGroup, so it is null until the dialog area has been built.
	 */
	private Button[] arrayButton;
	private Combo comboFrom;
	private Text textToName;

	public CsvInterproDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		super.create();
		setTitle(TITLE);
		setMessage("Import InterPro data into current worksheet");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		parent.getShell().setText(TITLE);

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		Label labelFrom = new Label(composite, SWT.NONE);
		labelFrom.setText("InterPro column");
		String[] columnNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true);
		comboFrom = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		comboFrom.setItems(columnNames);
		// Preselects the first column named interpro, interproscan, iprscan or ipr, ignoring case;
		// the loop stops at that first match once interproIndex leaves -1. If nothing matches, the
		// combo keeps no selection and validate rejects it later.
		int interproIndex = -1;
		for (int i = 0; i < columnNames.length && interproIndex == -1; i++) {
			if (columnNames[i].equalsIgnoreCase("interpro") || columnNames[i].equalsIgnoreCase("interproscan")
			        || columnNames[i].equalsIgnoreCase("iprscan") || columnNames[i].equalsIgnoreCase("ipr")) {
				interproIndex = i;
				comboFrom.select(i);
			}
		}

		Label labelTo = new Label(composite, SWT.NONE);
		labelTo.setText("New column name:");
		textToName = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData layoutData = new GridData();
		layoutData.widthHint = 200;
		textToName.setLayoutData(layoutData);
		textToName.setText("IPR data");

		Group groupDatabase = createDatabaseGroup(composite);
		// Spans both grid columns so the group sits under the label and field pairs instead of
		// taking one cell.
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		groupDatabase.setLayoutData(layoutData);

		return compositeParent;
	}

	private Group createDatabaseGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Select databases");

		// Four equal-width columns: the first ten boxes fill two rows and half of the third, HAMAP
		// spans the other half, and the two push buttons start row four.
		GridLayout layout = new GridLayout(4, true);
		group.setLayout(layout);

		buttonPfam = new Button(group, SWT.CHECK);
		buttonPfam.setText(InterproDatabaseID.PFAM.getDesc());

		buttonGene3d = new Button(group, SWT.CHECK);
		buttonGene3d.setText(InterproDatabaseID.GENE3D.getDesc());

		buttonPanther = new Button(group, SWT.CHECK);
		buttonPanther.setText(InterproDatabaseID.PANTHER.getDesc());

		buttonSuperfamily = new Button(group, SWT.CHECK);
		buttonSuperfamily.setText(InterproDatabaseID.SUPERFAMILY.getDesc());

		buttonPrints = new Button(group, SWT.CHECK);
		buttonPrints.setText(InterproDatabaseID.PRINTS.getDesc());
		buttonProsite = new Button(group, SWT.CHECK);
		buttonProsite.setText(InterproDatabaseID.PROSITE.getDesc());
		buttonSmart = new Button(group, SWT.CHECK);
		buttonSmart.setText(InterproDatabaseID.SMART.getDesc());

		buttonTigrpfam = new Button(group, SWT.CHECK);
		buttonTigrpfam.setText(InterproDatabaseID.TIGRPFAM.getDesc());
		buttonProdom = new Button(group, SWT.CHECK);
		buttonProdom.setText(InterproDatabaseID.PRODOM.getDesc());
		buttonPirsf = new Button(group, SWT.CHECK);
		buttonPirsf.setText(InterproDatabaseID.PIRSF.getDesc());

		buttonHamap = new Button(group, SWT.CHECK);
		buttonHamap.setText(InterproDatabaseID.HAMAP.getDesc());
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		buttonHamap.setLayoutData(layoutData);
		Button buttonSelectAll = new Button(group, SWT.PUSH);
		buttonSelectAll.setText("Select all");
		buttonSelectAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				selectDatabases(true);
			}
		});
		Button buttonSelectNone = new Button(group, SWT.PUSH);
		buttonSelectNone.setText("Select none");
		buttonSelectNone.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				selectDatabases(false);
			}
		});
		// The order here must follow the enum declaration order that getSelectedDatabases relies
		// on; selectDatabases(true) then checks every box, so the dialog opens with all databases
		// chosen.
		arrayButton = new Button[] { buttonPfam, buttonGene3d, buttonPanther, buttonSuperfamily, buttonPrints, buttonProsite,
		        buttonSmart, buttonTigrpfam, buttonProdom, buttonPirsf, buttonHamap };
		selectDatabases(true);

		return group;
	}

	private void selectDatabases(boolean option) {
		for (Button b : arrayButton) {
			b.setSelection(option);
		}
	}

	/**
	 * Returns the enum constants whose box is checked, matched by position. When every box is
	 * checked it returns null instead of the full list, and run passes that null on to
	 * InterproDBRunnable; for example, eleven checked gives null and ten checked gives a list of
	 * ten. With none checked it would return an empty list, but validate refuses that case first.
	 */
	private List<InterproDatabaseID> getSelectedDatabases() {
		List<InterproDatabaseID> listSelectedDBs = new ArrayList<InterproDatabaseID>();
		boolean hasUnchecked = false;
		InterproDatabaseID[] dbId = InterproDatabaseID.values();
		for (int i = 0; i < arrayButton.length; i++) {
			if (arrayButton[i].getSelection()) {
				listSelectedDBs.add(dbId[i]);
			} else {
				hasUnchecked = true;
			}
		}
		if (!hasUnchecked) {
			return null;
		}
		return listSelectedDBs;
	}

	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}
		try {
			run();
		} catch (InvocationTargetException e) {
			MessageDialog.openError(getShell(), TITLE, "Failed: " + e.getMessage());
		} catch (InterruptedException e) {
		}

		super.okPressed();
	}

	/**
	 * Checks every rule instead of stopping at the first one, so a single press can show up to
	 * three warning boxes in turn. The name is trimmed before the empty and duplicate checks, so "
	 * IPR data " is compared as "IPR data".
	 */
	private boolean validate() {
		boolean valid = true;
		if (comboFrom.getSelectionIndex() == -1) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid InterPro column");
			valid = false;
		}
		// to name
		if (textToName.getText().trim().length() == 0) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid new column name");
			valid = false;
		} else if (csvEditor.getColumnIndexForName(textToName.getText().trim()) != -1) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid new column name. Name is already in use");
			valid = false;
		}
		boolean hasChecked = false;
		for (Button b : arrayButton) {
			if (b.getSelection()) {
				hasChecked = true;
			}
		}
		if (!hasChecked) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid database selection. Must select one database at least");
			valid = false;
		}

		return valid;
	}

	/**
	 * Resolves the source column by its shown name before the new column is added, then appends
	 * the new column at index getColumnCount(), after the last one. The runnable gets
	 * getColumnCount() - 1, which after the append is that new column: a table of 5 columns gets
	 * the column at 5, and the runnable writes to 5. run(true, true, ...) runs the work off the UI
	 * thread and allows cancel.
	 */
	private void run() throws InvocationTargetException, InterruptedException {
		int fromIndex = csvEditor.getColumnIndexForName(comboFrom.getText());
		String newColumnName = textToName.getText().trim();
		List<InterproDatabaseID> listSelection = getSelectedDatabases();

		csvEditor.createColumns(new String[]{newColumnName}, csvEditor.getTable().getColumnCount(), true, true);

		// Database settings come from three preference entries, each defaulting to an empty string
		// when unset; the model is passed as a raw List.
		InterproDBRunnable runnable = new InterproDBRunnable(csvEditor, (List)csvEditor.getModel(), fromIndex, "IPR",
		        csvEditor.getTable().getColumnCount() - 1, newColumnName, listSelection, 
		        PreferenceManager.getInstance().get("DB_USER", ""),
		        PreferenceManager.getInstance().get("DB_PASS", ""), 
		        PreferenceManager.getInstance().get("DB_PIPELINE", ""));
		new ProgressMonitorDialog(getShell()).run(true, true, runnable);
	}

}
