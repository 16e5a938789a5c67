/*
 * Lets the user pick one of the editor's columns and type a one-character separator, then splits
 * that column by running CsvSplitColumnsRunnable inside a cancellable progress dialog. Listeners
 * on the combo and the text field call validation after each change, so OK is enabled only while a
 * column is chosen and the separator is non-empty. The separator listener also copies the typed
 * character into the separator field, which run passes to the runnable. okPressed checks again,
 * runs the split, reports any failure, and then closes the dialog.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvSplitColumnsRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvSplitInvalidColumnCountException;

import java.lang.reflect.InvocationTargetException;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvSplitColumnDialog extends TitleAreaDialog {

	public static final String TITLE = "Split columns";
	public static final int CREATE_NEW = 0;
	public static final int UPDATE = 1;
	public static final int NONE = 2;

	private CSVEditor csvEditor;

	private Combo comboFields;
	private Text textSeparator;

	private int column;
	/**
	 * Starts as '|' to match the text field's initial value. That value is set before the modify
	 * listener is attached, so the listener never writes it here.
	 */
	private char separator = '|';

	public CsvSplitColumnDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		super.create();
		setTitle(CsvSplitColumnDialog.TITLE);
		setMessage("Split selected column using a separator character.");
		// OK starts enabled even with no column chosen. A press then goes through validation in
		// okPressed, which shows the error and disables the button.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.getShell().setText(CsvSplitColumnDialog.TITLE);
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		Label labelColumns = new Label(composite, SWT.NONE);
		labelColumns.setText("Split column: ");
		comboFields = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo lists names only. run maps the chosen name back to a column through
		// getColumnIndexForName instead of using the combo position.
		comboFields.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		GridData layoutData = new GridData();
		layoutData.widthHint = 200;
		comboFields.setLayoutData(layoutData);
		Label labelSeparator = new Label(composite, SWT.NONE);
		labelSeparator.setText("Separator character: ");
		textSeparator = new Text(composite, SWT.RIGHT | SWT.BORDER | SWT.SINGLE);
		textSeparator.setText("|");
		// Limited to one character because only charAt(0) is ever used as the separator.
		textSeparator.setTextLimit(1);
		layoutData = new GridData();
		layoutData.widthHint = 50;
		textSeparator.setLayoutData(layoutData);
		addListeners();
		return compositeParent;
	}

	@Override
	protected void okPressed() {
		// On failed validation the dialog stays open with the error message already shown by
		// validation.
		if (!validation()) {
			return;
		}
		try {
			run();

		} catch (InvocationTargetException e) {
			// A column-count failure shows its message and selects the offending row. getRowIndex
			// is treated as one higher than the table index, so row 5 selects table row 4, and a
			// failed selection is ignored.
			if (e.getCause() instanceof CsvSplitInvalidColumnCountException) {
				MessageDialog.openWarning(getShell(), CsvSplitColumnDialog.TITLE, (((CsvSplitInvalidColumnCountException) (e.getCause())).getMessage()));
				try {
					csvEditor.getTable().select(((CsvSplitInvalidColumnCountException) (e.getCause())).getRowIndex() - 1);
				} catch (Exception ex) {
				}
			} else {
				// Any other cause is shown as text; String.valueOf yields "null" if the wrapped
				// cause is null.
				MessageDialog.openError(getShell(), CsvSplitColumnDialog.TITLE, String.valueOf(e.getCause()));
			}
			if (csvEditor.getDebug()) {
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
		}
		// Reached after success, after a reported failure, and after cancellation
		// (InterruptedException), so the dialog closes in all three cases.
		super.okPressed();
	}

	private void addListeners() {

		comboFields.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Holds the combo position only until run replaces it with the editor's column
				// index.
				column = comboFields.getSelectionIndex();
				validation();
			}
		});
		
		textSeparator.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Validation runs first. When the text is cleared, separator keeps its previous
				// character, but OK is disabled until a new one is typed.
				validation();
				if (!textSeparator.getText().isEmpty()) {
					separator = textSeparator.getText().charAt(0);
				}
			}
		});
	}

	
	private boolean validation()
	{
	
		// OK is disabled and the old message cleared up front, so the button is re-enabled only
		// when both checks below pass.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		setErrorMessage(null);
		// No 'split by column' column selected
		if (comboFields.getSelectionIndex() == -1) {
			setErrorMessage("Must select a column for splitting");
			return false;
		}
		
		if (textSeparator.getText().isEmpty())
		{
			setErrorMessage("Must enter a separator character");
			return false;
		}
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		return true;
	}
	

	/**
	 * With fork and cancelable both true, the runnable runs off the UI thread. Its exceptions
	 * arrive wrapped in InvocationTargetException, and cancellation arrives as
	 * InterruptedException, both handled in okPressed.
	 */
	private void run() throws InvocationTargetException, InterruptedException {

		// Column index of the selected column name
		column = csvEditor.getColumnIndexForName(comboFields.getItem(comboFields.getSelectionIndex()));
		CsvSplitColumnsRunnable splitRunnable = new CsvSplitColumnsRunnable(csvEditor, column, separator, System.currentTimeMillis());
		new ProgressMonitorDialog(getShell()).run(true, true, splitRunnable);
	}

}
