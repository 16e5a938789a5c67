/*
 * Shows a dialog where the user ticks columns of the open CSV editor, names the joined column and
 * picks a separator, then joins them when OK is pressed. createDialogArea builds the column table,
 * the name field and the separator combo. okPressed calls joinColumns, which reads those widgets
 * and validates them. It then performs the join on the editor, adds a CsvActionColumnJoin to the
 * editor's action list and rechecks the columns. Validation failures are reported through the
 * title area's error message, which okPressed checks to decide whether the dialog stays open.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnJoin;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for joining columns
 */
public class CsvJoinColumnDialog extends TitleAreaDialog
{
	public static final String TITLE = "Join columns";

	private final String MESSAGE = "Join selected columns into one single column.";

	private CSVEditor csvEditor;

	private Text textName;

	private Combo comboSeparator;

	private ColumnTableComposite ctc;

	/**
	 * Separator taken from the combo by joinColumns, with "Whitespace" already replaced by a
	 * single space.
	 */
	private String separator;

	/**
	 * Editor column indices of the checked columns, filled by joinColumns from their names.
	 */
	private int[] arrayIndices;

	public CsvJoinColumnDialog(Shell parentShell, CSVEditor csvEditor)
	{
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);
		GridData layoutData;
		composite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));

		// The table is built from two column-name lists from the editor; its checked names drive
		// both the default joined name below and the selection read by joinColumns.
		ctc = new ColumnTableComposite(composite, SWT.NONE,
				csvEditor.getEditorUtils2().getColumnNamesAsList(true, false, false),
				csvEditor.getEditorUtils2().getColumnNamesAsList(true, true, true));
		layoutData = new GridData();
		layoutData.widthHint = 300;
		layoutData.horizontalSpan = 3;
		ctc.setLayoutData(layoutData);

		Label labelName = new Label(composite, SWT.NONE);
		labelName.setText("Joined column name: ");
		layoutData = new GridData();
		labelName.setLayoutData(layoutData);
		textName = new Text(composite, SWT.SINGLE | SWT.BORDER);
		List<String> checkedNames = ctc.getNamesByState(true);

		// Prefills the joined name with the first checked column, which the name check in
		// joinColumns accepts because it is one of the columns being joined.
		if (checkedNames != null && checkedNames.size() > 0) {
			textName.setText(checkedNames.get(0));
		}

		layoutData = new GridData();
		layoutData.widthHint = 200;

		textName.setLayoutData(layoutData);

		Label labelSeparator = new Label(composite, SWT.NONE);
		labelSeparator.setText("Separator: ");
		layoutData = new GridData();
		labelSeparator.setLayoutData(layoutData);
		// Item 0 is the "Whitespace" label and items 1..n are the editor's separator characters,
		// so the array is one longer than SEPARATOR_CHARS.
		String[] separators = new String[CSVEditor.SEPARATOR_CHARS.length + 1];
		separators[0] = "Whitespace";

		for (int i = 0; i < CSVEditor.SEPARATOR_CHARS.length; i++) {
			separators[i + 1] = String.valueOf(CSVEditor.SEPARATOR_CHARS[i]);
		}

		comboSeparator = new Combo(composite, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
		comboSeparator.setItems(separators);
		// Preselects the last separator character.
		comboSeparator.select(comboSeparator.getItemCount() - 1);
		layoutData = new GridData();
		labelSeparator.setLayoutData(layoutData);

		initDialog();
		addListeners();

		return compositeParent;
	}

	private void  addListeners() {
	}

	private void initDialog()
	{
		this.setTitle(CsvJoinColumnDialog.TITLE);
		setMessage(MESSAGE, IMessageProvider.NONE);
	}

	@Override
	protected void okPressed()
	{
		// Validation failures set an error message and return normally; only thrown exceptions
		// reach the warning. An error message keeps the dialog open; otherwise it closes afterwards.
		try {
			joinColumns();
			if (getErrorMessage() != null) {
				return;
			}
		} catch (Exception ex) {
			MessageDialog.openWarning(this.getShell(), CsvJoinColumnDialog.TITLE, "Failed joining columns:" + ex.getMessage());
			ex.printStackTrace();
		}

		super.okPressed();
	}

	/**
	 * Join columns
	 */
	private void joinColumns() throws InterruptedException, InvocationTargetException
	{
		// Clears any earlier error so that okPressed only sees an error from this attempt.
		setErrorMessage(null);
		List<String> checkedNames = ctc.getNamesByState(true);

		if (checkedNames == null || checkedNames.size() < 2) {
			setErrorMessage("Please, select at least 2 columns for joining");
			return;
		}

		// column name exists?
		boolean isValid = false;

		// A name that matches an existing column is accepted only when that column is among those
		// being joined: with columns A, B, C and only A and B checked, "A" passes but "C" gives
		// the error.
		for (String n : csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false)) {
			if (n.equals(textName.getText())) {
				for (String s : checkedNames) {
					if (s.equals(n)) {
						isValid = true;
					}
				}

				if (!isValid) {
					setErrorMessage("Column name '" + textName.getText() + "' already exists");
					return;
				}
			}
		}
		
		arrayIndices = csvEditor.getEditorUtils2().getColumnIndicesAsArray(checkedNames);
		if (arrayIndices.length < 2) {
			MessageDialog.openWarning(getShell(), CsvJoinColumnDialog.TITLE, "Please, select at least 2 columns for joining");
			return;
		}

		separator = comboSeparator.getItem(comboSeparator.getSelectionIndex());

		// The label word is mapped to a space; every other item is already a single character.
		if (separator.equals("Whitespace")) {
			separator = " ";
		}

		// Read the names of the joined columns before the join so the recorded action holds them as
		// they were. Moving this after joinColumns would record the joined header.
		String[] headersBefore = new String[arrayIndices.length];
		for (int i = 0; i < arrayIndices.length; i++)
			headersBefore[i] = csvEditor.getTable().getColumn(arrayIndices[i]).getText();
		// Only the first character of the separator reaches the join, while the action stores the
		// whole string; for these combo items both are the same single character.
		csvEditor.joinColumns(arrayIndices, separator.charAt(0), textName.getText(), true, true);
		csvEditor.getListActions().add(new CsvActionColumnJoin(arrayIndices, headersBefore, separator));
		
		// Failures while rechecking columns are printed and swallowed, so they neither show the
		// warning in okPressed nor keep the dialog open.
		try {
			csvEditor.checkAllColumns(false, false);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
}
