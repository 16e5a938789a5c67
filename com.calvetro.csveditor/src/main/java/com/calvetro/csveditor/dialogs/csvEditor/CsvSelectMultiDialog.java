/*
 * Builds a dialog where the user stacks criterion rows, each made of a column, an operator and a
 * value, and then selects the table rows that meet them. Each column combo is the key in mapCombo
 * and mapText, which tie it to its operator combo and value field. The operators offered depend on
 * the data type detected for the chosen column (1 number, 0 string). On OK, validate gates the
 * run. getMatchingIndices tests every table item with compareTo and joins the results with OR or
 * AND into listIndices. run then checks those rows through CsvCheckRowsRunnable, selects them in
 * the editor and reports the count.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csvUtils.WorksheetUtils;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvCheckRowsRunnable;
import com.calvetro.csveditor.model.CsvEditor.CsvEditorUtils2;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CsvSelectMultiDialog extends Dialog {

    public final String TITLE = "Select by multiple criteria";
    private CSVEditor csvEditor;
    private CsvEditorUtils2 csvEditorUtils;

    /**
     * Parallel lists with one entry per criterion row, in the order the rows were added.
     */
    private List<Label> listLabels = new ArrayList<>();
    private List<Combo> listColumns = new ArrayList<>();
    private List<Combo> listOperators = new ArrayList<>();
    private List<Text> listValues = new ArrayList<>();
    
    /**
     * Zero-based positions of matching table items; getMatchingIndices fills it and run reads it
     * afterwards.
     */
    private List<Integer> listIndices = new ArrayList<>();
    /**
     * Maps each column combo to the operator combo of the same row; being a HashMap, iteration
     * does not follow row order, which is harmless because results are only joined by OR/AND.
     */
    private Map<Combo, Combo> mapCombo = new HashMap<>();
    private Map<Combo, Text> mapText = new HashMap<>();

    private Composite composite;

    private Button radioOr;
    private Button radioAND;
    
    public static final String OPERATOR_STRING_CONTAINS         = "Contains";
    public static final String OPERATOR_STRING_NOT_CONTAINS     = "Not contains";
    public static final String OPERATOR_STRING_EQUALS           = "Equals";
    public static final String OPERATOR_STRING_DIFFERENT        = "Is different";

    public static final String OPERATOR_NUMBER_GREATER          = ">";
    public static final String OPERATOR_NUMBER_LOWER            = "<";
    public static final String OPERATOR_NUMBER_GREATER_OR_EQUAL = ">=";
    public static final String OPERATOR_NUMBER_LOWER_OR_EQUAL   = "<=";
    public static final String OPERATOR_NUMBER_EQUAL            = "=";
    public static final String OPERATOR_NUMBER_DISTINCT         = "!=";

    

    /**
     * Operator set offered for string columns (type 0).
     */
    public final String[] OPERATORS_STRING = { OPERATOR_STRING_CONTAINS,
	    OPERATOR_STRING_NOT_CONTAINS, OPERATOR_STRING_EQUALS, 
	    OPERATOR_STRING_DIFFERENT };
	    

    /**
     * Operator set offered for numeric columns (type 1).
     */
    public final String[] OPERATORS_NUMBER = new String[] {
	    OPERATOR_NUMBER_GREATER, OPERATOR_NUMBER_LOWER,
	    OPERATOR_NUMBER_GREATER_OR_EQUAL, OPERATOR_NUMBER_LOWER_OR_EQUAL,
	    OPERATOR_NUMBER_EQUAL, OPERATOR_NUMBER_DISTINCT };

    /**
     * Default-locale formatter for the progress text, e.g. 1234 may appear as "1,234".
     */
    private NumberFormat nf = NumberFormat.getInstance();
    
    private Composite canvas;
    /**
     * Numbers the criterion labels; it only grows.
     */
    private int criteriaCount = 0;
    
    public CsvSelectMultiDialog(Shell parentShell, CSVEditor csvEditor) {
	super(parentShell);
	this.csvEditor = csvEditor;
	this.csvEditorUtils = new CsvEditorUtils2(csvEditor);
    }

    public static void main(String[] args) {
	// Exercises compareTo with a comma decimal: ">=" is numeric, so "5,91E-05" becomes "5.91E-05"
	// before parsing.
	if (compareTo(OPERATOR_NUMBER_GREATER_OR_EQUAL, "5,91E-05", "0.05","e-value")) {
	    System.out.println("Cumple");
	} else {
	    System.out.println("No cumple");
	}
    }

    // -----------------------------------------------------------------------
    // - CREATE DIALOG - 
    // -----------------------------------------------------------------------

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
     * .Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
	Composite compositeParent = (Composite) super.createDialogArea(parent);
	getShell().setText(TITLE);
	compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	// COMPOSITE LEVEL 2 - - - - - - - - - - - -
	composite = new Composite(compositeParent, SWT.NONE);
	GridLayout layout = new GridLayout(1, false);
	composite.setLayout(layout);
	composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
	// Criterion rows live in a scrolled area so adding many rows scrolls instead of growing the
	// dialog.
	ScrolledComposite sc = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	
	  canvas = new Composite(sc, SWT.NONE);
	// Four columns match the four widgets addRow creates per row: label, column combo, operator
	// combo and value text.
	canvas.setLayout(new GridLayout(4, false));
	
	addRow(canvas, SWT.NONE, 1);

	sc.setContent(canvas);
        
        // The scrolled content is sized by hand, so it must be recomputed whenever rows change, as
        // addRow also does.
        canvas.setSize(canvas.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        ((GridData)sc.getLayoutData()).widthHint = 500;
        ((GridData)sc.getLayoutData()).heightHint = 300;
	
	// Create "add criteria" button
	Button button = new Button(composite, SWT.PUSH);
	button.setText("+ Add criteria");
	button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
	button.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.swt.events.SelectionAdapter#widgetSelected
			 * (org.eclipse.swt.events.SelectionEvent)
			 */
		@Override
		public void widgetSelected(SelectionEvent e) {
		    // addRow resizes the canvas afterwards, making the new row reachable by scrolling.
		    addRow(canvas, SWT.NONE, 1);
		}
	    });
		
	Group groupMode = createGroupMode(composite, SWT.NONE);
	groupMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	((GridData)groupMode.getLayoutData()).verticalIndent = 20;

	return composite;
    }

    /**
     * add new row in current dialog
     * 
     * @param parent
     * @param style
     * @param rows
     */
    private void addRow(Composite parent, int style,  int rows) {
	// CREATE COMPONENTS - - - - - - - - - - - -
	for (int i = 0; i < rows; i++) {
	    // Create criterion label
	    Label labelCol1 = new Label(parent, SWT.NONE);
	    // The label uses the count before incrementing, so the third row reads "Criterion 3:".
	    labelCol1.setText("Criterion " + (criteriaCount + 1) + ":");
	    criteriaCount++;
	    GridData layoutData = new GridData();
	    labelCol1.setLayoutData(layoutData);

	    // Create combo with columns
	    Combo comboColumns = new Combo(parent, SWT.READ_ONLY);
	    // Items are column names; dataTypeCombo and getMatchingIndices turn the chosen name back
	    // into an index with getColumnIndexForName.
	    comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
	    layoutData = new GridData();
	    layoutData.widthHint = 120;
	    comboColumns.setLayoutData(layoutData);

	    // Create combo with operators
	    Combo comboOperator = new Combo(parent, SWT.READ_ONLY);
	    layoutData = new GridData();
	    layoutData.widthHint = 120;
	    comboOperator.setLayoutData(layoutData);

	    // Create text field for the value
	    Text textValue = new Text(parent, SWT.BORDER | SWT.FILL);
	    layoutData = new GridData();
	    layoutData.widthHint = 160;
	    textValue.setLayoutData(layoutData);
	    
	    listLabels.add(labelCol1);
	    listColumns.add(comboColumns);
	    listOperators.add(comboOperator);
	    listValues.add(textValue);
	    
	    // The column combo is the shared key that later loops use to find the row's operator and
	    // value.
	    mapCombo.put(comboColumns, comboOperator);
	    mapText.put(comboColumns, textValue);
	    
	    comboColumns.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
		    Combo c = ((Combo)e.getSource());
		    // Replaces the operator list with the set for the newly chosen column's detected type.
		    updateDataTypeCombo(c, mapCombo.get(c));
		}
	    });
	}

	// Keeps the scrolled content large enough for all rows.
	parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Create group with "search mode" radio buttons
     * @param parent
     * @param style
     */
    private Group createGroupMode(Composite parent, int style) {
	Group composite = new Group(parent, style);
	composite.setText("Search mode:");
	composite.setLayout(new GridLayout(2, true));
	GridData layoutData = new GridData(GridData.FILL_BOTH);

	// Add OR radio button
	radioOr = new Button(composite, SWT.RADIO);
	// OR is the default mode; the two radio buttons share one group, so choosing one clears the
	// other.
	radioOr.setSelection(true);
	radioOr.setText("OR");
	radioOr.setLayoutData(layoutData);

	// Add AND radio button
	radioAND = new Button(composite, SWT.RADIO);
	radioAND.setText("AND");
	radioAND.setLayoutData(new GridData(GridData.FILL_BOTH));
	return composite;
    }

    // -----------------------------------------------------------------------
    // - RESULT - 
    // -----------------------------------------------------------------------

    @Override
    protected void okPressed() {	
	// An invalid form keeps the dialog open without any message.
	if (!validate()) {
	    return;
	}

	try {
	    // If this call throws, the dialog stays open and nothing is selected.
	    csvEditor.checkAllRows(false, false, false);
	} catch (Exception e1) {
	    // nothing
	    return;
	}
	
	try {
	    // A failure inside run shows a warning and a cancel is ignored, but both still reach
	    // super.okPressed and close the dialog.
	    run();
	} catch (InvocationTargetException e) {
	    MessageDialog.openWarning(getShell(), TITLE, "Failed selecting rows:" + e.getMessage());
	    e.printStackTrace();
	} catch (InterruptedException e) {
	}
	super.okPressed();
    }

    private void run() throws InvocationTargetException, InterruptedException {
	// Starts from an empty list so indices from an earlier run are not reused.
	listIndices = new ArrayList<>();
	
	(new ProgressMonitorDialog(getShell())).run(false, true, new IRunnableWithProgress() {
	    @Override
	    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		getMatchingIndices(monitor);
	    }
	});

	// check rows
	csvEditor.checkAllRows(false, false, false);
	// Applies checks to exactly the indices found; this progress dialog cannot be cancelled.
	CsvCheckRowsRunnable checkRunnable = new CsvCheckRowsRunnable(csvEditor, listIndices, true);
	(new ProgressMonitorDialog(getShell())).run(false, false, checkRunnable);
	
	// select rows
	(new ProgressMonitorDialog(getShell())).run(false, true, new IRunnableWithProgress() {
	    @Override
	    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		csvEditor.selectRows(listIndices, monitor);
	    }
	});

	
	// The count is only reported when at least one row matched.
	if (listIndices.size() != 0) {
	    MessageDialog.openInformation(getShell(), TITLE, "Rows selected: " + listIndices.size());
	}
    }

    /**
     * For each table item, evaluates every complete criterion, joins the booleans by the chosen
     * mode and records the item index when it passes.
     */
    private void getMatchingIndices(IProgressMonitor monitor) throws InterruptedException {
	ArrayList<Boolean> listBooleanRow = null;
	
	
	final Table csvTable = csvEditor.getTable();
	final TableItem[] tableItems = csvTable.getItems();
	int tableLength = tableItems.length;
	monitor.beginTask("Multiple search", tableLength);

	for (int i = 0; i < tableLength; i++) {
	    
	    listBooleanRow = new ArrayList<>();	 
	    
	     for (Map.Entry<Combo, Combo> comboKey : mapCombo.entrySet()) {
	       Combo comboColumns = comboKey.getKey();
	       Combo comboOperator = comboKey.getValue();
	       Text textValue = mapText.get(comboColumns);	       
	        // A criterion with no column or no operator chosen is skipped, so it adds no result
	        // for the row.
	        if (comboColumns.getSelectionIndex() != -1 && comboOperator.getSelectionIndex() != -1) {
		     String columnName = comboColumns.getItem(comboColumns.getSelectionIndex());
		     int columnModelIndex = csvEditor.getColumnIndexForName(columnName);
		    
		     String columnOperator = comboOperator.getItem(comboOperator.getSelectionIndex());
		     String textVal = textValue.getText().toString();
		     // Reads the displayed cell text at the column index resolved from the chosen name.
		     String valueColumn = tableItems[i].getText(columnModelIndex);
		     
		     if (compareTo(columnOperator, valueColumn, textVal, columnName)){
		         listBooleanRow.add(true);
		     } else {
			 listBooleanRow.add(false); 
		     }
	        }
	    }
	   boolean isValid =  true;
	   // OR passes if any result is true; AND passes unless one is false. With no complete
	   // criteria the list is empty, so OR selects no rows and AND selects every row.
	   if (radioOr.getSelection()){
	       isValid = false;
	    for(boolean b:listBooleanRow)
	       {
	           if(b) isValid = true;
	       }
	   } else {
	       isValid = true;
		    for(boolean b:listBooleanRow)
		    {
		        if(!b) isValid = false;
		    }   
	   }
	   if(isValid)
		listIndices.add(i);
	   
	   monitor.worked(1);
	   monitor.subTask("Reading row " + nf.format(i + 1) + " of " + nf.format(tableLength) + " total rows");
	   // A cancel is checked after each row; the InterruptedException ends run before any rows are
	   // checked or selected.
	   if (monitor.isCanceled()) {
	       throw new InterruptedException();
	   }
	}
	monitor.done();
    }
 
    
    /*
     *  validate criteria
     */
    private boolean validate() {
	// Rejects the form when a chosen column has no operator, or when the value contains letters
	// but the column is not detected as a string column.
	for (Map.Entry<Combo, Combo> comboKey : mapCombo.entrySet()) {
	       Combo comboColumns = comboKey.getKey();
	       Combo comboOperator = comboKey.getValue();
	       Text textValue = mapText.get(comboColumns);	

	if (comboColumns.getSelectionIndex() != -1) {
	    // If a column is chosen but no operator -> form invalid
	    if (comboColumns.getSelectionIndex() != -1 && comboOperator.getSelectionIndex() == -1) {
		return false;
	    }

	    // An empty value is always accepted at this step.
	    if (!textValue.getText().equals("")) {
		// Regular expression, matches the cases where the text
		// introduced by the user has letters other than 'e'
	        String pattern = "(?i).*[abcdfghijklmnopqrstuvwxyz].*";
		if (textValue.getText().toString().matches(pattern)) {
		    // Text value in a column that is not a string column (type 0) -> form invalid
		    if (dataTypeCombo(comboColumns) != 0) {
			return false;
		    }
		}
		// A numeric value is valid in a number (type 1) and in a string (type 0) column alike.
	    }
	}
	}
	return true;
	}

    
    /**
     * Return combo values by data type (1: number, 0: string).
     * @param type
     * @return
     */
    private String[] getItemsOperators(int type) {
	// Types other than 0 or 1 give an empty array, leaving the operator combo empty, so validate
	// then rejects that row.
	final ArrayList<String> listNames = new ArrayList<String>();
	if (type == 1) {
	    listNames.addAll(Arrays.asList(OPERATORS_NUMBER));
	} else if (type == 0) {
	    listNames.addAll(Arrays.asList(OPERATORS_STRING));
	}
	return listNames.toArray(new String[listNames.size()]);
    }
    
    private void updateDataTypeCombo(Combo comboColumns, Combo comboOperator) {
	comboOperator.setItems(getItemsOperators(dataTypeCombo(comboColumns)));
    }
    
    /**
     * Precondition: the combo has a selection, because getItem(-1) would throw; both callers
     * ensure this.
     */
    private int dataTypeCombo(Combo comboColumns) {
	String columnName = comboColumns.getItem(comboColumns.getSelectionIndex());
	int columnModelIndex = csvEditor.getColumnIndexForName(columnName);		    
	return csvEditorUtils.detectDataType(columnModelIndex );
    }
    
    /**
     * Returns whether a cell value satisfies operator against the user's text. String operators
     * are case-sensitive, while numeric ones parse both sides as doubles and treat a parse failure
     * as no match.
     */
    private static boolean compareTo(String operator, String valueColumn, String textVal, String columnName) {
	boolean isValid = false;
	if (operator.equals(OPERATOR_NUMBER_DISTINCT) || operator.equals(OPERATOR_NUMBER_EQUAL) || 
		operator.equals(OPERATOR_NUMBER_GREATER) || operator.equals(OPERATOR_NUMBER_GREATER_OR_EQUAL) || operator.equals(OPERATOR_NUMBER_LOWER) || operator.equals(OPERATOR_NUMBER_LOWER_OR_EQUAL)){
	    	// Numeric operators accept comma decimals: "0,05" becomes "0.05" on both sides before
	    	// parsing.
	    	textVal = textVal.replace(",", ".");
	    	valueColumn = valueColumn.replace(",", ".");		    
	}
	
	if (operator.equals(OPERATOR_STRING_CONTAINS)) {
	    // Contains with an empty value matches only empty cells; otherwise it is a plain substring
	    // test.
	    if (textVal.equals("")) {
		if (valueColumn.equals("")) {
		    isValid = true;
		}
	    } else {
		if (valueColumn.indexOf(textVal) != -1) {
		    isValid = true;
		}
	    }
	} else if (operator.equals(OPERATOR_STRING_NOT_CONTAINS)) {
		    // Not contains with an empty value matches every non-empty cell.
		    if (textVal.equals("")) {
			if (!valueColumn.equals("")) {
			    isValid = true;
			}
		    } else {
			if (valueColumn.indexOf(textVal) == -1) {
			    isValid = true;
			}
		    }
	} else if (operator.equals(OPERATOR_STRING_EQUALS)) {
	    if (valueColumn.equals(textVal)){
		  isValid = true;
		}
	} else if (operator.equals(OPERATOR_STRING_DIFFERENT)) {
		  if (!valueColumn.equals(textVal)){
		    isValid = true;
	        }
	} else if (operator.equals(OPERATOR_NUMBER_EQUAL)) {
		// An empty cell equals only an empty value; otherwise the cell goes through
		// parseColValueAuto for its column before parsing, while the user value is parsed
		// directly.
		if (!valueColumn.equals("")) {
		    try {
			    double cell = Double.parseDouble(WorksheetUtils.parseColValueAuto(columnName, valueColumn));
			    double user = Double.parseDouble(textVal);		    
			    if (cell == user) {
				isValid = true;
			    }
		    } catch (Exception ex) {
		    	isValid = false;
		    }
		} else {
		    	if (textVal.equals("")){
		    	    isValid = true;
		    	}
		}
	    } else if (operator.equals(OPERATOR_NUMBER_DISTINCT)) {
		// An empty cell counts as distinct from any non-empty value; if the user value fails to
		// parse, a non-empty cell is not counted as distinct.
		if (!valueColumn.equals("")) {
		    try {
			    double cell = Double.parseDouble(WorksheetUtils.parseColValueAuto(columnName, valueColumn));
			    double user = Double.parseDouble(textVal);	
			    if (cell != user) {
				isValid = true;
			    }
		    } catch (Exception ex) {
		    	//nothing
		    }
		} else {
		    if (!textVal.equals("")){
		        isValid = true;
		    }
		}
	    } else if (operator.equals(OPERATOR_NUMBER_GREATER)) {
		// Ordering operators never match when either side is empty.
		if (!valueColumn.equals("") && !textVal.equals("")) {
		    try {
			    double cell = Double.parseDouble(WorksheetUtils.parseColValueAuto(columnName, valueColumn));
			    double user = Double.parseDouble(textVal);	
			    if (cell > user) {
				isValid = true;
			    }
		    } catch (Exception ex) {
		    	//nothing
		    }
		}
	    } else if (operator.equals(OPERATOR_NUMBER_LOWER)) {
		if (!valueColumn.equals("") && !textVal.equals("")) {
		    try {
			    double cell = Double.parseDouble(WorksheetUtils.parseColValueAuto(columnName, valueColumn));
			    double user = Double.parseDouble(textVal);	
			    if (cell < user) {
				isValid = true;
			    }
		    } catch (Exception ex) {
		    	//nothing
		    }
		}
	    } else if (operator.equals(OPERATOR_NUMBER_LOWER_OR_EQUAL)) {
		if (!valueColumn.equals("") && !textVal.equals("")) {
		    try {
			    double cell = Double.parseDouble(WorksheetUtils.parseColValueAuto(columnName, valueColumn));
			    double user = Double.parseDouble(textVal);	
			    if (cell <= user) {
				isValid = true;
			    }
		    } catch (Exception ex) {
		    	//nothing
		    }
		}
	    } else if (operator.equals(OPERATOR_NUMBER_GREATER_OR_EQUAL)) {
		if (!valueColumn.equals("") && !textVal.equals("")) {
		    try {
			    double cell = Double.parseDouble(WorksheetUtils.parseColValueAuto(columnName, valueColumn));
			    double user = Double.parseDouble(textVal);	
			    if (cell >= user) {
				isValid = true;
			    }
		    } catch (Exception ex) {
		    	//nothing
		    }
		}
	    }
	
	return isValid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.TrayDialog#isResizable()
     */
    @Override
    protected boolean isResizable() {
	// Lets the user enlarge the dialog to see more criterion rows.
	return true;
    }

}
