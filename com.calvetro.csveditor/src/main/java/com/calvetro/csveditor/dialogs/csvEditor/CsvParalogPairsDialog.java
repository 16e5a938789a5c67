/*
 * Lets the user pick a paralog pairs CSV file and a related column of the open CSV editor, then
 * assigns the pairs to the editor's rows. addListeners wires the widgets so that browsing, a path
 * change or a column change reruns validation, which enables OK only when a path and a column are
 * set. create calls validation once after super.create, because the OK button exists only from
 * then on. On OK, run imports through CsvAppendParalogPairs, reports how many rows changed,
 * selects those rows and checks them through CsvCheckRowsRunnable.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvCheckRowsRunnable;
import com.calvetro.csveditor.model.CsvEditor.CsvAppendParalogPairs;
import com.calvetro.utils.PreferenceManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvParalogPairsDialog extends TitleAreaDialog {

    private static final int TEXT_WIDTH = 200;
    private static final int COMBO_WIDTH = 100;

    private CSVEditor csvEditor;
    private String defaultFile;
    private Text textParalogFile;
    private Button buttonParalogFile;
    private Combo comboColumn;

    public CsvParalogPairsDialog(Shell parentShell, CSVEditor csvEditor, String defaultFile) {
        super(parentShell);
        this.csvEditor = csvEditor;
        this.defaultFile = defaultFile;
    }

	@Override
	public void create() {
		super.create();
		setTitle("Paralog pairs");
		setMessage("Import paralog pairs data from a csv file." );

		validation();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		parent.getShell().setText("Import paralog pairs");

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		Label labelParalogFile = new Label(composite, SWT.NONE);
		labelParalogFile.setText("Paralog pairs file: ");
		GridData layoutData = new GridData();
		labelParalogFile.setLayoutData(layoutData);
		// Read-only, so the path changes only through defaultFile or the Browse dialog; a Browse
		// result fires the modify listener and so reruns validation.
		textParalogFile = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData();
		layoutData.widthHint = TEXT_WIDTH;
		textParalogFile.setLayoutData(layoutData);
		if (defaultFile != null) {
			textParalogFile.setText(defaultFile);
			// Moves the caret past the last character of the preset path.
			textParalogFile.setSelection(textParalogFile.getText().length());
		}
		buttonParalogFile = new Button(composite, SWT.PUSH);
		buttonParalogFile.setText("Browse");
		layoutData = new GridData();
		buttonParalogFile.setLayoutData(layoutData);

		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("Related column: ");
		layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);
		comboColumn = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboColumn.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		// Selects the first column by default, so validation's column check fails only when the
		// editor offers no columns and select(0) has nothing to pick.
		comboColumn.select(0);
		layoutData = new GridData();
		layoutData.widthHint = COMBO_WIDTH;
		comboColumn.setLayoutData(layoutData);

		addListeners();

		return compositeParent;
	}

	@Override
	protected void okPressed() {
		// The dialog closes after run in every case, because run catches any exception itself and
		// shows it in an error box.
		run();

		super.okPressed();
	}


	private void addListeners() {
		buttonParalogFile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selectFile();
			}
		});
		textParalogFile.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validation();
			}
		});
		comboColumn.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				validation();
			}
		});
	}

	private void selectFile() {
		String[] filterExtensions = { "*.csv", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
		String[] filterNames = { "Comma separated values files (*.csv)", "All files (*.*)" }; //$NON-NLS-1$ //$NON-NLS-2$

		FileDialog dialog = new FileDialog(getShell());
		// Opens the file chooser in the folder stored under the workspace preference, with an
		// empty string when that is unset.
		String workspacePath = PreferenceManager.getInstance().get("workspace", "");
		dialog.setFilterPath(workspacePath);
		dialog.setFilterExtensions(filterExtensions);
		dialog.setFilterNames(filterNames);
		String res = dialog.open();
		// A null result means the chooser was canceled, so the current path is kept.
		if (res == null) {
			return;
		}

		textParalogFile.setText(res);
	}

	private void validation() {
		// Disables OK and clears the message first, so each early return leaves OK disabled with
		// only that one error shown.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		setErrorMessage(null);

		if (textParalogFile.getText().isEmpty()) {
			setErrorMessage("Please, select a valid file");
			return;
		}
		if (comboColumn.getSelectionIndex() == -1) {
			setErrorMessage("Please, select a related column");
			return;
		}
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}


	private void run() {
		try {
            CsvAppendParalogPairs appendParalogPairs = new CsvAppendParalogPairs(csvEditor);
            // Maps the chosen column name back to the editor's column index, which
            // assignParalogPairs needs.
            int relatedColumn = csvEditor.getColumnIndexForName(comboColumn.getItem(comboColumn.getSelectionIndex()));
            int[] affectedRows = appendParalogPairs.assignParalogPairs(textParalogFile.getText(), relatedColumn);

			// The count is printed as a plain int, with no grouping, so 12345 rows read as "12345
			// rows affected.".
			MessageDialog.openInformation(getShell(), "Paralog pairs", affectedRows.length + " rows affected.");

            // select the affected rows only
            csvEditor.getTableViewer().getTable().deselectAll();
            // setSelection takes the row indexes returned by the import, so the selection matches
            // exactly the rows that were changed.
            csvEditor.getTableViewer().getTable().setSelection(affectedRows);
            // check rows
            CsvCheckRowsRunnable checkRunnable = new CsvCheckRowsRunnable(csvEditor, affectedRows, true);
            // run(false, false, ...) runs the check on the UI thread with no cancel; the catch for
            // Exception below also covers the InvocationTargetException and InterruptedException
            // it can throw.
            new ProgressMonitorDialog(getShell()).run(false, false, checkRunnable);

        } catch (Exception ex) {
            ex.printStackTrace();
            MessageDialog.openError(getShell(), "Paralog pairs", "The paralog pairs could not be imported: " + ex.getMessage());
		}
	}

}
