/*
 * A dialog that collects the name, start and end columns, a FASTA input file, an output folder,
 * optional columns to append to sequence names and a masked flag, then runs
 * CsvExportSequencesRunnable under a progress dialog. The constructor reads the column names once,
 * and createDialogArea fills all three combos from them with a blank first entry meaning "not
 * chosen". okPressed calls validate first; while it fails, the title area shows an error and the
 * dialog stays open. Only after validation are the column names mapped back to editor indices and
 * the export started. The Browse buttons write the chosen paths into the text fields that validate
 * and okPressed later read.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvExportSequencesRunnable;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * CsvExtractSequencesDialog
 *
 */
public class CsvExtractSequencesDialog extends TitleAreaDialog
{

	/**
	 * Dialog title
	 */
	public static final String TITLE = "Extract sequences";

	/**
	 * CSV editor instance
	 */
	private CSVEditor csvEditor;

	/**
	 * Combo box width
	 */
	private final int COMBO_WIDTH = 200;

	/**
	 * Combo for categories
	 */
	private Combo comboCategory;

	/**
	 * Combo for sequence starts
	 */
	private Combo comboStartIndex;

	/**
	 * Combo for sequence ends
	 */
	private Combo comboEndIndex;

	/**
	 * Input FASTA sequence file
	 */
	private Text textInput;

	/**
	 * Output extracted sequence path
	 */
	private Text textOutput;

	/**
	 * Default path
	 */
	private String defaultPath;

	/**
	 * Field names for combo boxes
	 */
	private String[] fieldNames;

	/**
	 * Sequence options
	 */
	private Button buttonMasked;

	/**
	 * Columns appended to sequence names
	 */
	private List listAppendColumns;

	/**
	 * Constructor
	 * @param parentShell Parent shell
	 */
	public CsvExtractSequencesDialog(Shell parentShell, CSVEditor csvEditor)
	{
		// The column names are captured here, before any widget exists, so createDialogArea can
		// fill the combos from fieldNames; columns added to the editor later will not appear while
		// this dialog lives.
		super(parentShell);

		// Save CSV editor
		this.csvEditor = csvEditor;

		// Get default path
		defaultPath = PreferenceManager.getInstance().get("workspace", "");

		// Get field names
		fieldNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false);
	}

	/**
	 * Create
	 */
	@Override
	public void create()
	{
		super.create();
		// The title and message are set after super.create() because the title area only exists
		// once create() has built the dialog contents.
		setTitle(TITLE);
		setMessage("Keep or remove rows of a workspace using a related file with indices.");
	}

	/**
	 * Create dialog area
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// Create area
        Composite compositeParent = (Composite) super.createDialogArea(parent);
        compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
        parent.getShell().setText(TITLE);

        // Create composite
        Composite composite = new Composite(compositeParent, SWT.NONE);
        // Each row fills three cells: a label, then either a field spanning two cells or a text
        // field plus a Browse button.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        // Name label
        Label labelCategory = new Label(composite, SWT.NONE);
        labelCategory.setText("Name column");

        // Create category combo
        comboCategory = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        GridData layoutData = new GridData();
        // A span of 2 makes the combo take both remaining cells, since this row has no Browse
        // button.
        layoutData.horizontalSpan = 2;
        layoutData.widthHint = COMBO_WIDTH;
        comboCategory.setLayoutData(layoutData);
        // The category combo gets no preselection, so it starts on the blank entry and validate
        // rejects it until the user picks a column.
        setComboItems(comboCategory, fieldNames);

        // Start label
        Label labelStart = new Label(composite, SWT.NONE);
        labelStart.setText("Start positions column");

        // Start combo
        comboStartIndex = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        layoutData.widthHint = COMBO_WIDTH;
        comboStartIndex.setLayoutData(layoutData);
        setComboItems(comboStartIndex, fieldNames);
        // A column named "Start" or "START" is selected automatically; if none matches, the blank
        // entry stays selected.
        preSelectCombo(comboStartIndex, "Start");

        // End label
        Label labelEnd = new Label(composite, SWT.NONE);
        labelEnd.setText("End positions column");

        // End combo
        comboEndIndex = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        layoutData.widthHint = COMBO_WIDTH;
        comboEndIndex.setLayoutData(layoutData);
        setComboItems(comboEndIndex, fieldNames);
        preSelectCombo(comboEndIndex, "End");

        // Input label
        Label labelInput = new Label(composite, SWT.NONE);
        labelInput.setText("FASTA file");

        // Input text file
        textInput = new Text(composite, SWT.BORDER | SWT.SINGLE);
        // No span here, because the Browse button created next takes the third cell of the row.
        layoutData = new GridData();
        layoutData.widthHint = COMBO_WIDTH;
        textInput.setLayoutData(layoutData);

        // Create button
        Button buttonInput = new Button(composite, SWT.PUSH);
        buttonInput.setText ("Browse");

        // Create listener
        buttonInput.addSelectionListener(new SelectionAdapter()
        {
           public void widgetSelected(SelectionEvent e)
           {
        	   // selectFile writes the chosen path into textInput, which validate and okPressed
        	   // read.
        	   selectFile();
           }
        });

        // Output label
        Label labelOutput = new Label(composite, SWT.NONE);
        labelOutput.setText("Output folder");

        // Output text file
        textOutput = new Text(composite, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData();
        layoutData.widthHint = COMBO_WIDTH;
        textOutput.setLayoutData(layoutData);

        // Create button
        Button buttonOutput = new Button(composite, SWT.PUSH);
        buttonOutput.setText ("Browse");

        // Create listener
        buttonOutput.addSelectionListener(new SelectionAdapter()
        {
           public void widgetSelected(SelectionEvent e)
           {
        	   selectFolder();
           }
        });

        // Create append label
   		Label labelAppend = new Label(composite, SWT.NONE);
   		labelAppend.setText("Append columns to sequence names:");

   		// Create list of columns
   		listAppendColumns = new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
   		// The list is filled from a fresh call with no blank entry, so its positions line up with
   		// its item names, and okPressed reads the names back by position.
   		listAppendColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
   		layoutData = new GridData();
   		layoutData.widthHint = COMBO_WIDTH;
   		layoutData.heightHint = 60;
   		layoutData.horizontalSpan = 2;
   		listAppendColumns.setLayoutData(layoutData);

        // Option
		buttonMasked = new Button(composite, SWT.CHECK);
		buttonMasked.setText("Extract masked sequences");
		buttonMasked.setSelection(false);

		// Adjust width
		layoutData = new GridData();
		// A span of 3 puts the checkbox on a row of its own.
		layoutData.horizontalSpan = 3;
		buttonMasked.setLayoutData(layoutData);

        return compositeParent;
	}

	/**
	 * Override ok pressed
	 */
	@Override
	protected void okPressed()
	{
		// Validate
		if (!validate())
		{
			// Returning without super.okPressed() keeps the dialog open with validate's error
			// message visible.
			return;
		}

		// Get indices of columns to append
		int[] appendSelection = listAppendColumns.getSelectionIndices();
		java.util.List<Integer> appendList = new ArrayList<Integer>();
		for (Integer selectedIndex : appendSelection)
		{
			// Each selected list position is turned into a column name and then into an editor
			// column index, keeping list order; for example, selecting positions 0 and 2 yields
			// the editor indices of those two named columns.
			appendList.add(csvEditor.getColumnIndexForName(listAppendColumns.getItem(selectedIndex)));
		}

		// Get indices of columns
		int[] extractIndices = csvEditor.getEditorUtils2().getColumnIndicesAsArray(
           new String[] { comboCategory.getText(), comboStartIndex.getText(), comboEndIndex.getText() });

		// Extract sequences
		CsvExportSequencesRunnable runnable = new CsvExportSequencesRunnable(csvEditor, extractIndices[0], extractIndices[1], extractIndices[2],
				new File(textInput.getText()), new File(textOutput.getText()), buttonMasked.getSelection(), appendList);
        // The three indices are passed in name, start, end order, matching the order of the names
        // array above. run(true, true, ...) runs the export off the UI thread and lets the user
        // cancel it; a failure inside the runnable arrives wrapped in InvocationTargetException. A
        // cancel or interrupt is ignored, and the dialog closes afterwards in every case.
        try
        {
        	(new ProgressMonitorDialog(getShell())).run(true, true, runnable);
        } catch (InvocationTargetException e)
        {
        	// Only a warning is shown; the dialog still closes below, so a retry means reopening
        	// it.
        	MessageDialog.openWarning(this.getShell(), TITLE, "Failed exporting sequences");
        	e.printStackTrace();
        } catch (InterruptedException e)
        {
        	// Do nothing
        }

		// Close
		super.okPressed();
	}

	/**
	 * Select output folder
	 */
	private void selectFolder()
	{
		// Get directory from user
        DirectoryDialog dialog = new DirectoryDialog(super.getShell(), SWT.SAVE);
        // Browsing starts in the workspace folder taken from preferences.
        dialog.setFilterPath(defaultPath);
        String res = dialog.open();
        // open() returns null when the user cancels, and the current text is then left unchanged.
        if (res == null)
        {
            return;
        }

        // Set text
        textOutput.setText(res);
        // Placing the caret after the last character keeps the end of a long path in view.
        textOutput.setSelection(textOutput.getText().length());
	}

	/**
	 * Select input file
	 */
	private void selectFile()
	{
		// Get file from user
        FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN);
        // SWT.OPEN asks the user for a file to read, in contrast to the folder picker used for the
        // output.
        dialog.setFilterPath(defaultPath);
        String res = dialog.open();
        if (res == null)
        {
            return;
        }

        // Set text
        textInput.setText(res);
        textInput.setSelection(textInput.getText().length());
	}

	/**
	 * Select item
	 * @param combo Combo
	 * @param itemName Item
	 */
	private void preSelectCombo(Combo combo, String itemName)
	{
		String[] comboItems = combo.getItems();
		for (int i = 0; i < comboItems.length; i++)
		{
			// The first case-insensitive match wins, and the blank entry at index 0 can never
			// match a non-empty name.
			if (comboItems[i].equalsIgnoreCase(itemName))
			{
				combo.select(i);
				return;
			}
		}
	}

	/**
	 * Set items of a combo
	 * @param combo Combo
	 * @param fieldNames Field names
	 */
	private void setComboItems(Combo combo, String[] fieldNames)
	{
		// The blank entry at index 0 is the "nothing chosen" marker that validate tests with <= 0,
		// so each combo index is one more than the matching fieldNames index.
		combo.add("");
		for (String item : fieldNames)
		{
			combo.add(item);
		}
		// Selecting index 0 makes every combo start with no column chosen; preSelectCombo may then
		// move the start and end combos.
		combo.select(0);
	}

	/**
	 * Validate
	 */
	private boolean validate()
	{
		// Clear message
		setErrorMessage(null);

		// Check selection
		if (comboCategory.getSelectionIndex() <= 0)
		{
			// getSelectionIndex() is -1 when nothing is selected and 0 for the blank entry, and
			// both are rejected.
			setErrorMessage("Please, select sequence name column");
			return false;
		}

		// Check selection
		if (comboStartIndex.getSelectionIndex() <= 0)
		{
			setErrorMessage("Please, select sequence start column");
			return false;
		}

		// Check selection
		if (comboEndIndex.getSelectionIndex() <= 0)
		{
			setErrorMessage("Please, select sequence end column");
			return false;
		}

		// Any exception while checking the path gives the same message as a missing file; empty
		// text produces a File that does not exist and is rejected too.
		try
		{
			// Check file exists
			File fileInput = new File(textInput.getText());
			// isFile() also rejects a directory typed into the FASTA field.
			if (!fileInput.exists() || !fileInput.isFile())
			{
				setErrorMessage("Please, select a FASTA sequence file");
	    		return false;
			}
		} catch (Exception ex)
		{
			setErrorMessage("Please, select a FASTA sequence file");
			return false;
		}

		try
		{
			// Check path exists
			File fileOutput = new File(textOutput.getText());
			// The output must be an existing directory; this dialog never creates it.
			if (!fileOutput.exists() || !fileOutput.isDirectory())
			{
				setErrorMessage("Please, select an output directory");
	    		return false;
			}
		} catch (Exception ex)
		{
			setErrorMessage("Please, select an output directory");
			return false;
		}

		// No errors
		return true;
	}

}
