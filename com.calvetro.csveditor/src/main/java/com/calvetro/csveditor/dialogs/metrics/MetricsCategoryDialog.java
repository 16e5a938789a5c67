/*
 * Writes one "<basename>_metrics.csv" file into the chosen output folder for each input file,
 * through MetricsParser.runMetrics. Each call gets the selected key column index, the selected
 * metric column indices and a maximum category count. okPressed validates with error popups, runs
 * the per-file loop in a cancelable progress dialog on the UI thread, refreshes the CSV file
 * explorer view and reports "Finished" or the error before closing. Columns are passed as
 * positions within the name arrays taken from the editor, not as names.
 */
package com.calvetro.csveditor.dialogs.metrics;

import com.calvetro.csveditor.FileExplorer.CsvFileExplorer;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.e3utils.MultiFileInput;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that generates categorical metrics files
 * from a key column and a set of metrics columns.
 */
public class MetricsCategoryDialog extends TitleAreaDialog {

	private static final String TITLE = "Metrics";
	public static final String[] CATEGORIES_VALUES = {"50", "40", "30", "20", "15", "10"};

	/**
	 * Key column choice; its selection index, not its text, is what runMetrics receives.
	 */
	private Combo listColumnName;
	private CSVEditor csvEditor;
	/**
	 * An SWT list widget (the import is org.eclipse.swt.widgets.List, not java.util.List).
	 */
	private List listMetricColumns;
	private Text textMaxCategories;
	/**
	 * Supplies both the input file list and the output folder, and is seeded with the editor's own
	 * CSV file.
	 */
	private MultiFileInput inputBrowser;

	public MetricsCategoryDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}
	
	/**
	 * Buttons exist only after super.create, so the title, message and OK state are set here.
	 */
	public void create() {
		super.create();
		setTitle(TITLE);
		setMessage("Generate a categorical chart from worksheet data.");
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		
		// Setup composite from super
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		getShell().setText(TITLE);
		
		
		// Setup composite
		Composite composite = new Composite(compositeParent, SWT.NONE);
		// Three columns. Empty spacer labels fill the first cell so the hint labels sit under
		// their fields.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));



		// Input / output files
		inputBrowser = new MultiFileInput(composite,SWT.NONE, csvEditor.getCsvFile());
		inputBrowser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false,3,1));

		//label key column
		Label labelKeyColumn = new Label(composite, SWT.NONE);
		labelKeyColumn.setText("Select key column:");
		labelKeyColumn.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		//combo key column
		listColumnName = new Combo(composite, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN );
		// The key combo and the metrics list are built with different last arguments, so an index
		// in one need not name the same column as that index in the other.
		listColumnName.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		listColumnName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,true, false,2,1));
		
		//label max categories
		Label labelMaxCategories=new Label(composite,SWT.NONE);
		labelMaxCategories.setText("Max. Categories:");
		labelMaxCategories.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER,false, false));
		((GridData)labelMaxCategories.getLayoutData()).verticalIndent = 20;
		
		//text max categories
		textMaxCategories = new Text(composite, SWT.BORDER | SWT.SINGLE);
		// Defaults to 10 categories; validate also accepts blank text.
		textMaxCategories.setText("10");
		textMaxCategories.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
		((GridData)textMaxCategories.getLayoutData()).widthHint = 200;
		((GridData)textMaxCategories.getLayoutData()).verticalIndent = 20;
		
		Label labelMaxCategoriesSpacer = new Label(composite, SWT.NONE);
		labelMaxCategoriesSpacer.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		
		//label hint
		Label labelMaxCategoriesHint = new Label(composite, SWT.WRAP);
		labelMaxCategoriesHint.setText("Enter the maximum number of categories to be shown. Leave blank for unlimited.");
		labelMaxCategoriesHint.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
		

		//label metrics columns
		Label labelMetricColumns=new Label(composite,SWT.NONE);
		labelMetricColumns.setText("Metrics columns: ");
		labelMetricColumns.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		((GridData)labelMetricColumns.getLayoutData()).verticalIndent = 20;

		//list metrics columns
		listMetricColumns=new List(composite,SWT.BORDER|SWT.V_SCROLL|SWT.READ_ONLY|SWT.MULTI);
		listMetricColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false));
		listMetricColumns.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
		((GridData)listMetricColumns.getLayoutData()).heightHint = 300;
		((GridData)listMetricColumns.getLayoutData()).verticalIndent = 20;

		//label spacer
		Label labelMetricColumnsSpacer = new Label(composite, SWT.NONE);
		labelMetricColumnsSpacer.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

		//label help
		Label labelMetricColumnsHint = new Label(composite,SWT.NONE);
		labelMetricColumnsHint.setText("Select multiple columns by ctrl+click (win/linux) or cmd+click (mac)");
		labelMetricColumnsHint.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));


		return compositeParent;
	}

	/**
	 * An invalid form keeps the dialog open after the popup; otherwise it runs the metrics and
	 * then closes.
	 */
	protected void okPressed() {

		if(!validate()) {
			return;
		}

		run();

		super.okPressed();
	}

	/**
	 * Checks the key, then the category count, then the metric columns, then the input path and
	 * then the output path. It shows a popup and stops at the first failure. A count of "0"
	 * passes, "-1" fails the sign check, and "ten" throws and gets the invalid-number message.
	 */
	private boolean validate() {

		if(listColumnName.getSelectionIndex() == -1) {
			MessageDialog.openError(getShell(),TITLE, "Key column must be selected");
			return false;
		}
		if(!textMaxCategories.getText().isEmpty()){
			try {
				int maxCat =Integer.parseInt(textMaxCategories.getText());
				if(maxCat <0){	
					MessageDialog.openError(getShell(),TITLE, "Number of categories must be a positive integer.");
					return false;
				}}
			catch(Exception ex) {
				MessageDialog.openError(getShell(),TITLE, "Invalid number of categories");
				return false;
				}
		}
		if(listMetricColumns.getSelectionIndices().length  == 0) {
			MessageDialog.openError(getShell(), TITLE, "Select one metrics column at least");
			return false;
		}
		if(inputBrowser.getInputPath().isEmpty()) {
			MessageDialog.openError(getShell(), TITLE, "Select input folder");
			return false;
		}
		if(inputBrowser.getOutputPath().isEmpty()) {
			MessageDialog.openError(getShell(), TITLE, "Select output folder");
			return false;
		}
		return true;
	}

	/**
	 * fork=false keeps the runnable on the UI thread so it can read the widgets; cancelable=true
	 * lets the user request a stop. Errors surface as InvocationTargetException and cancellation
	 * as InterruptedException, which is ignored.
	 */
	private void run() {

		try {

			new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

					try {
						File[] arrayInputFiles = inputBrowser.getInputFileList();
						
						// Blank text leaves the count at 0. validate already parsed a non-blank
						// value, so the catch below only wraps an exception into
						// InvocationTargetException.
						int maxCategories = 0;
						if(!textMaxCategories.getText().isEmpty()) {
							
							try {
								maxCategories = Integer.parseInt(textMaxCategories.getText());
							}
							catch(Exception ex) {
								throw new InvocationTargetException(ex);
							}
						}
								
						// One unit of work per input file, so the bar advances once per finished
						// file.
						monitor.beginTask(TITLE, arrayInputFiles.length);

						for (int i = 0; i < arrayInputFiles.length; i++) {				
						
							monitor.subTask("Processing file: " + arrayInputFiles[i].getName());

							String inputBasename = FilenameUtils.getBasename(arrayInputFiles[i].getName());
							// For example, a basename of "run1" gives "<output
							// folder>/run1_metrics.csv".
							String outputFileName = inputBrowser.getOutputPath() + "/" + inputBasename + "_metrics.csv";
							
							// Run metrics
							MetricsParser.runMetrics(arrayInputFiles[i],
												 	 listColumnName.getSelectionIndex(),
												 	 listMetricColumns.getSelectionIndices(),
												 	 maxCategories,
												 	 new File(outputFileName));
							monitor.worked(1);

							// Cancellation is checked only after a file finishes, so it takes
							// effect between files. Output already written is kept, and no
							// "Finished" popup appears.
							if(monitor.isCanceled()) {
								throw new InterruptedException();
							}
						}
											
						// Refresh file explorer view
						try {
							// Refresh failures are only logged, so a missing explorer view does
							// not turn a finished run into an error.
							CsvFileExplorer fileExplorer  = (CsvFileExplorer)	WorkspaceUtils.findView(CsvFileExplorer.ID);
							fileExplorer.updateInput();
						}
						catch(Exception ex) {
							System.out.println("Failed refreshing FileExplorer");
							ex.printStackTrace();
						}
									
					} catch (IOException e) {
						// Wrapped so that an I/O failure from runMetrics reaches the error popup
						// via the InvocationTargetException catch.
						throw new InvocationTargetException(e);
					}
				}
			});
			
			// Reached only when every file was processed without an exception or cancellation.
			MessageDialog.openInformation(getShell(), TITLE, "Finished");
		} 
		catch (InvocationTargetException ite) {	
			MessageDialog.openError(getShell(), TITLE, "Error: " + ite.getMessage());
		}
		catch(InterruptedException ie) {
			//Do nothing
		}
	}

}
