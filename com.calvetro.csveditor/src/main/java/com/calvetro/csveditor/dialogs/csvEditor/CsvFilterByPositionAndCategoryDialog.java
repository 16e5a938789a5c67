package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.CsvEditorFilterByPositionAndCategory;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * CsvFilterByPositionAndCategoryDialog
 *
 */
public class CsvFilterByPositionAndCategoryDialog extends TitleAreaDialog
{

	/**
	 * Dialog title
	 */
	public static final String TITLE = "Filter by position";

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
	 * Combo for compare field 1
	 */
	private Combo comboCompare1;

	/**
	 * Combo for compare field 2
	 */
	private Combo comboCompare2;

	/**
	 * Output CSV path
	 */
	private Text textOutput;

	/**
	 * Overlapping threshold
	 */
	private Spinner spinnerOverlapping;

	/**
	 * Default path
	 */
	private String defaultPath;

	/**
	 * Field names for combo boxes
	 */
	private String[] fieldNames;

	/**
	 * Dialog test
	 */
	public static void main(String[] args)
	{
		// Create display, shell and dialog
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		// Test entry point; it uses the constructor that takes no editor.
		CsvFilterByPositionAndCategoryDialog dialog = new CsvFilterByPositionAndCategoryDialog(shell);

		// Open dialog
		dialog.open();

		// Open shell
		shell.setText("Dialog test");
		shell.open();

		// Dispatch event loop
		while (!shell.isDisposed())
		{
			// readAndDispatch() returns false when no event is pending; sleep() then blocks until
			// one arrives.
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}

		// Close display
		display.dispose();
	}

	/**
	 * Constructor
	 * @param parentShell Parent shell
	 */
	public CsvFilterByPositionAndCategoryDialog(Shell parentShell)
	{
		// This constructor leaves csvEditor and defaultPath unset and gives no field names.
		super(parentShell);
		fieldNames = new String[0];
	}

	/**
	 * Constructor
	 * @param parentShell Parent shell
	 */
	public CsvFilterByPositionAndCategoryDialog(Shell parentShell, CSVEditor csvEditor)
	{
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
		// The title area exists only after super.create(), so the title and message must be set
		// after this call.
		super.create();
		setTitle(TITLE);
		setMessage("Keep or remove rows of a worksheet by its start and end positions.");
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
        // Three columns per row: a label, then either one control spanning two columns or a text
        // field followed by its Browse button.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 10;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        // Category label
        Label labelCategory = new Label(composite, SWT.NONE);
        labelCategory.setText("Category column");

        // Create category combo
        comboCategory = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        GridData layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        layoutData.widthHint = COMBO_WIDTH;
        comboCategory.setLayoutData(layoutData);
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
        // Selects a column named "Start" in any letter case if there is one; otherwise the blank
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

        // Overlapping label
        Label labelOverlapping = new Label(composite, SWT.NONE);
        labelOverlapping.setText("Overlapping threshold (%):");

        // Overlapping spinner
        spinnerOverlapping = new Spinner(composite, SWT.BORDER);
        // The arguments are selection, minimum, maximum, digits, increment and page increment: the
        // spinner starts at 10, covers whole numbers from 0 to 100, steps by 1 and pages by 10.
        spinnerOverlapping.setValues(10, 0, 100, 0, 1, 10);
        layoutData = new GridData();
        layoutData.horizontalSpan = 2;
        spinnerOverlapping.setLayoutData(layoutData);

        // Output label
        Label labelOutput = new Label(composite, SWT.NONE);
        labelOutput.setText("Output worksheet");

        // Output text file
        textOutput = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        // The field is read-only, so its path can only come from the Browse dialog.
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
        	   selectFile();
           }
        });

        // Options group
        Group groupOptions = createOptionsGroup(composite);

        // Adjust options group
        layoutData = new GridData();
        layoutData.horizontalSpan = 3;
        // The group spans all three columns and sits 20 pixels below the rows above it.
        layoutData.verticalIndent = 20;
        groupOptions.setLayoutData(layoutData);

        return compositeParent;
	}

	/**
	 * Runs the filter directly, with no validation step. The spinner text is divided by 100, so
	 * the default of 10 becomes 0.1. Each column argument is its combo position plus one: with the
	 * blank entry at position 0, choosing the first field (position 1) passes 2, and leaving the
	 * blank selected passes 1.
	 */
	@Override
	protected void okPressed()
	{
		// Filter worksheet
		CsvEditorFilterByPositionAndCategory filter = new CsvEditorFilterByPositionAndCategory(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false),
				(List) csvEditor.getModel(),
				comboCategory.getSelectionIndex() + 1, comboStartIndex.getSelectionIndex() + 1, comboEndIndex.getSelectionIndex() + 1,
				Double.parseDouble(spinnerOverlapping.getText())/100, new File(textOutput.getText()));
		try
		{
			filter.filter();
		} catch (Exception e)
		{
			// Any exception from filter() produces this warning, and the dialog closes either way.
			MessageDialog.openWarning(this.getShell(), TITLE, "Failed exporting filtered worksheet file");
		}

		// Close
		super.okPressed();
	}

	/**
	 * Options group
	 * @param parent Parent composite
	 */
	private Group createOptionsGroup(Composite parent)
	{
        // Create options group
        Group group = new Group(parent, SWT.NONE);
        group.setText("Use extra values for filtering (Optional)");
        // Two columns per row: a label and its combo.
        group.setLayout(new GridLayout(2, false));

        // Label for first compare field selection
   		Label labelCompare1 = new Label(group, SWT.NONE);
   		labelCompare1.setText("Compare field 1");

   		// Combo for first compare field selection
   		comboCompare1 = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
   		GridData layoutData = new GridData();
   		layoutData.widthHint = COMBO_WIDTH;
   		comboCompare1.setLayoutData(layoutData);
   		// Like the other combos, both compare combos start on the blank entry.
   		setComboItems(comboCompare1, fieldNames);


        // Label for second compare field selection
   		Label labelCompare2 = new Label(group, SWT.NONE);
   		labelCompare2.setText("Compare field 2");

   		// Combo for second compare field selection
   		comboCompare2 = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
   		layoutData = new GridData();
   		layoutData.widthHint = COMBO_WIDTH;
   		comboCompare2.setLayoutData(layoutData);
   		setComboItems(comboCompare2, fieldNames);

   		return group;
	}


	/**
	 * Select output file
	 */
	private void selectFile()
	{
		// Get file from user
        FileDialog dialog = new FileDialog(super.getShell(), SWT.SAVE);
        dialog.setFilterPath(defaultPath);
        // Pre-fills the file name field of the save dialog with ".csv".
        dialog.setFileName(".csv");
        String res = dialog.open();
        // A null result means the user cancelled, and the current text is kept.
        if (res == null)
        {
            return;
        }

        // Set text
        textOutput.setText(res);
        // Moves the caret to the end so the tail of a long path stays visible.
        textOutput.setSelection(textOutput.getText().length());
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
			if (comboItems[i].equalsIgnoreCase(itemName))
			{
				// The first match wins; a later item with the same name is never selected.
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
		// Position 0 always holds the blank entry, so each combo position is one ahead of its
		// fieldNames position.
		combo.add("");
		for (String item : fieldNames)
		{
			combo.add(item);
		}
		combo.select(0);
	}

}
