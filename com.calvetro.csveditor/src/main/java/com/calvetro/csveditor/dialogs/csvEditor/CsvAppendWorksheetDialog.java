/*
 * Dialog that lets the user pick a master CSV file and one or more files to append, previews how
 * their header columns line up, and on OK writes one combined file through a job run under a
 * progress dialog. Choosing a master file or editing the append-file list rebuilds an array of
 * column pairs from the header rows of the master and the first append file. That array is both
 * the table viewer's input and the state okPressed checks for mismatches. On OK the dialog
 * confirms any mismatches, checks the required inputs and every append file's headers, then builds
 * the runnable with the separator and quote characters chosen under the advanced options. Header
 * rows are always read with a semicolon separator and double quotes, whatever those options say.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.commons.SharedImages;
import com.calvetro.csvUtils.CsvBufferedReader;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvAppendWorksheetMultifileRunnable;
import com.calvetro.csveditor.model.CsvEditor.CsvAppendColumnPair;
import com.calvetro.e3utils.MultiFileInput;
import com.calvetro.utils.FilenameUtils;
import com.calvetro.utils.HTMLTooltip;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class CsvAppendWorksheetDialog extends TitleAreaDialog {

	/**
	 * Used both as the title-area heading and as the caption of the warning and confirm dialogs.
	 */
	private final String TITLE = "Append worksheet";
	private CSVEditor csvEditor;
	private Text textMaster;
	private Table table;
	private TableViewer tableViewer;
	/**
	 * Last array built by generateColumnPairs; stays null until the first rebuild, which
	 * getErrorColumnPairCount treats as zero errors.
	 */
	private CsvAppendColumnPair[] columnPairList;
	private Combo comboSeparator, comboQuotes;
	private MultiFileInput multiFileInput;
	
	public CsvAppendWorksheetDialog(Shell parentShell, 
			CSVEditor csvEditor,
			String defaultFile) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
	    super.create();
	    // The shell caption differs from the title shown in the title area.
	    getShell().setText("Import");
	    setTitle(TITLE);
	    setMessage("Append data from other worksheet.");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite composite = new Composite(compositeParent, SWT.NONE);
		// Three columns: the input group, table and help link each span all three, while the
		// advanced group takes a single cell.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		
		Group groupInput = createInputGroup(composite);
		groupInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		//Table
		table = new Table(composite, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		layoutData.heightHint = 300;
		layoutData.verticalIndent = 20;
		table.setLayoutData(layoutData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		tableViewer = new TableViewer(table);
		initializeTable();
		addProviders();
		
		//Link to help
		Link linkHelp = new Link(composite, SWT.NONE);
		linkHelp.setText("<a>Help</a>");
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		linkHelp.setLayoutData(layoutData);
		StringBuilder sbuilder = new StringBuilder(); 
		sbuilder.append("<h3>Help</h3>");
		sbuilder.append("Columns in both worksheets must contain the same column names and must be identically ordered");
		new HTMLTooltip(linkHelp, sbuilder.toString());
		
		//Advanced options
		Group groupAdvanced = createGroupAdvancedOptions(composite);
		groupAdvanced.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)groupAdvanced.getLayoutData()).verticalIndent = 10;
		
		return compositeParent;
	}
	
	private Group createInputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Input files:");
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);
		
		//Master field
		Label label = new Label(group, SWT.NONE);
		label.setText("Master file:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textMaster = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		textMaster.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Prefills the master path from the open editor's file when there is one, and moves the
		// caret to the end so the file name is visible in the narrow field.
		if (csvEditor != null && csvEditor.getCsvFile() != null) {
			textMaster.setText(csvEditor.getCsvFile().getAbsolutePath());
			textMaster.setSelection(textMaster.getText().length());
		}
		
		Button button = new Button(group, SWT.PUSH);
		button.setText("Browse");
		button.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// Starts the file dialog at the current editor file's path, if any.
				if (csvEditor != null && csvEditor.getCsvFile() != null) 
					dialog.setFilterPath(csvEditor.getCsvFile().getAbsolutePath());
				String res = dialog.open();
				if (res != null) {
					textMaster.setText(res);
					textMaster.setSelection(res.length());
					try {
						// Rebuilding the pairs reads the first append file when one is listed.
						tableViewer.setInput(generateColumnPairs());	
					} 
					catch (IOException e1) {
						MessageDialog.openWarning(getShell(), "Column names", "Failed updating column names: "+e1.getMessage());
						e1.printStackTrace();
					}
				}	
			}
		});
		
		Label label2 = new Label(group, SWT.NONE);
		label2.setText("Append files:");
		label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// The append-file list and the output folder are both taken from this widget, by
		// generateColumnPairs, validation and run.
		multiFileInput = new MultiFileInput(group, SWT.NONE, null);
		multiFileInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Fires on every change to the input text, so the header rows are read again on each edit;
		// a read failure shows a warning and leaves the previous table contents.
		multiFileInput.getInputControl().addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					tableViewer.setInput(generateColumnPairs());
				} 
				catch (IOException e1) {
					MessageDialog.openWarning(getShell(), "Column names", "Failed updating column names: "+e1.getMessage());
					e1.printStackTrace();
				}
			}
		});
		
		return group;	
	}

	/**
	 * Reads one header row per file, in the order given; the first file that fails to read aborts
	 * the whole call with its IOException.
	 */
	private List<List<String>> getCsvHeaders(File[] arrayFileCsv) throws IOException {
		List<List<String>> listHeaders = new ArrayList<List<String>>();;
		for (File f : arrayFileCsv) {
			listHeaders.add(getCsvHeaders(f));
		}
		
		return listHeaders;
	}
	
	/**
	 * Returns the first non-empty row of the file, or an empty list when the file has no such row.
	 * The reader is fixed to ';' and '"', so files written with other separators yield a single
	 * merged header cell.
	 */
	private List<String> getCsvHeaders(File fileCsv) throws IOException {
		CsvBufferedReader reader = new CsvBufferedReader(fileCsv, ';', '"');
		// skip empty rows until the header row is found
		List<String> row = reader.readLine();
		while (row != null && row.size() == 0) {
			row = reader.readLine();
		}
		reader.close();
		if (row == null)
			row = new ArrayList<String>();

		return row;
	}
	
	/**
	 * Checks column by column that every list agrees with the one before it, using exact,
	 * case-sensitive equality. The column count comes from the first list, so each later list
	 * needs at least that many entries or get(i) throws. Extra trailing entries in later lists are
	 * not compared.
	 */
	private boolean compareHeaders(List<List<String>> listHeaders) {
	
		int headersLen = listHeaders.get(0).size();
		for (int i=0; i < headersLen; i++) {
			for (int j=1; j < listHeaders.size(); j++) {
				String valPrev = listHeaders.get(j-1).get(i);
				String valCurr = listHeaders.get(j).get(i);
				if (!valPrev.equals(valCurr))
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Column order here must match the indexes used by the label provider: 0 status icon, 1 master
	 * name, 2 import name.
	 */
	private void initializeTable() {
		// status
		TableViewerColumn colStatus = new TableViewerColumn(tableViewer, SWT.NONE);
		colStatus.getColumn().setText("Status");
		colStatus.getColumn().setWidth(60);
		colStatus.getColumn().setResizable(true);
		colStatus.getColumn().setMoveable(false);
		colStatus.getColumn().setAlignment(SWT.CENTER);

		// master column name
		TableViewerColumn colMaster = new TableViewerColumn(tableViewer, SWT.NONE);
		colMaster.getColumn().setText("Master");
		colMaster.getColumn().setWidth(150);
		colMaster.getColumn().setResizable(true);
		colMaster.getColumn().setMoveable(false);

		// related column name
		TableViewerColumn colRelated = new TableViewerColumn(tableViewer, SWT.NONE);
		colRelated.getColumn().setText("Import");
		colRelated.getColumn().setWidth(150);
		colRelated.getColumn().setResizable(true);
		colRelated.getColumn().setMoveable(false);

	}

	/**
	 * Counts pairs whose status is anything other than 0, the same test the status column uses to
	 * choose between its two icons.
	 */
	private int getErrorColumnPairCount() {
		int countError = 0;
		if (columnPairList == null)
			return 0;
		for (CsvAppendColumnPair p : columnPairList) {
			if (p.getStatus() != 0) {
				countError += 1;
			}
		}

		return countError;
	}

	private void addProviders() {
		tableViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is always the array from generateColumnPairs, so each pair becomes one
				// table row.
				return (CsvAppendColumnPair[]) inputElement;
			}
		});
		tableViewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				CsvAppendColumnPair pair = (CsvAppendColumnPair) element;
				switch (columnIndex) {
					case 1:	return pair.getColumnMaster();
					case 2:	return pair.getColumnRelated();
					default: break;
				}
				return null;
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Status 0 gets the accept icon; every other status value gets the cancel icon.
				if (columnIndex == 0) {
					switch(((CsvAppendColumnPair)element).getStatus()) {
						case 0: return SharedImages.ACCEPT;
						default: return SharedImages.CANCEL;
					}
				}
				
				return null;
			}
		});
	}
	
	@Override
	protected void okPressed() {
		
		if (getErrorColumnPairCount() > 0) {
			if (!MessageDialog.openConfirm(getShell(), TITLE, "Errors were found. Continue?"))
				return;
		}
		
		if (!validation()) return;
		try {
			run();
		} 
		catch (InvocationTargetException e) {
			MessageDialog.openWarning(getShell(), TITLE, "Failed appending worksheets");
		} 
		catch (InterruptedException e) {}
		
		super.okPressed();
	}
	
	/**
	 * Pairs the headers by position, padding the shorter side with null. Example: master headers
	 * [Id, Name, Price] and first append file [Id, Name] give three pairs, the last being (Price,
	 * null). Only the first append file is read here; the others are checked later by
	 * compareAllFilesHeaders.
	 */
	private CsvAppendColumnPair[] generateColumnPairs() throws IOException {
		List<String> headersMaster = getCsvHeaders(new File(textMaster.getText()));
		File[] relatedFiles = multiFileInput.getInputFileList();
		// When no append file is listed, every pair has a null import name.
		List<String> headersRelated = relatedFiles != null && relatedFiles.length > 0 ? getCsvHeaders(relatedFiles[0]) : new ArrayList<String>();
		
		int maxLength = headersMaster.size();
		if (headersRelated.size() > maxLength)
			maxLength = headersRelated.size();
		CsvAppendColumnPair[] columnPairs = new CsvAppendColumnPair[maxLength];
		for (int i=0; i < maxLength; i++) {
			String masterName = null, relatedName = null;
			if (i < headersMaster.size()) masterName = headersMaster.get(i);
			if (i < headersRelated.size()) relatedName = headersRelated.get(i);
			columnPairs[i] = new CsvAppendColumnPair(masterName, relatedName);
		}
		// Stored before returning so okPressed can count errors in exactly what the table shows.
		columnPairList = columnPairs;
		
		return columnPairs;
	}
	
	/**
	 * Unlike compareHeaders, this compares names ignoring case, so "ID" matches "Id". The loop
	 * stops at the first file whose header count or any header name differs, and a warning names
	 * that file.
	 */
	private boolean compareAllFilesHeaders() throws IOException {
		
		List<String> headersMaster = getCsvHeaders(new File(textMaster.getText()));
		File[] relatedFiles = multiFileInput.getInputFileList();
				
		for (File rf : relatedFiles) {
			List<String> headersRelated = getCsvHeaders(rf);
			if (headersMaster.size() != headersRelated.size()) {
				MessageDialog.openWarning(getShell(), TITLE, "Non matching headers in file: "+rf.getName());
				return false;
			}
			
			for (int i=0; i < headersMaster.size(); i++) {
				String hMaster = headersMaster.get(i);
				String hRelated = headersRelated.get(i);
				if (!hMaster.equalsIgnoreCase(hRelated)) {
					MessageDialog.openWarning(getShell(), TITLE, "Invalid header name '"+hRelated+"' in file: "+rf.getName());
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Checks run in order: master path, append-source text, output folder, then headers. Only the
	 * first failing check is reported.
	 */
	private boolean validation() {		
		if (textMaster.getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), "Validation", "Invalid master file");
			return false;
		}
		else if (multiFileInput.getInputControl().getText().isEmpty()) {
			MessageDialog.openWarning(getShell(), "Validation", "Invalid append source");
			return false;
		}
		else if (multiFileInput.getOutputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), "Validation", "Invalid output folder");
			return false;
		}
		
		// If a header read throws, the stack trace is printed and false is returned without any
		// message dialog.
		try {
			if (compareAllFilesHeaders())
				return true;
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Puts the master's header row first, followed by one row per append file in list order, which
	 * is the layout compareHeaders expects.
	 */
	private List<List<String>> getAllHeaders() throws IOException {
		List<String> headersMaster = getCsvHeaders(new File(textMaster.getText()));
		List<List<String>> headersRelated = getCsvHeaders(multiFileInput.getInputFileList());
		
		List<List<String>> listAll = new ArrayList<List<String>>();
		listAll.add(headersMaster);
		listAll.addAll(headersRelated);
		
		return listAll;
	}
	
	/**
	 * The filter keeps names that end in ".csv" (case-sensitive) and skips the master by name,
	 * ignoring case. Example: with master "Sales.csv", the files "sales.csv" and "notes.CSV" are
	 * both dropped, and "march.csv" is kept.
	 */
	private File[] getFilesFromFolder(File inputFolder, File masterFile) {
		return inputFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".csv") && !name.equalsIgnoreCase(masterFile.getName()))
					return true;
				else
					return false;
			}
		});
	}
	
	/**
	 * The output file sits in the chosen output folder, named from the master's basename plus
	 * "_append.csv". For example, basename "sales" with folder "/out" gives
	 * "/out/sales_append.csv".
	 */
	private void run() throws InvocationTargetException, InterruptedException {
		String inputBasename = FilenameUtils.getBasename(textMaster.getText());
		File outputFile = new File(multiFileInput.getOutputPath()+"/"+inputBasename+"_append.csv");
		
		CsvAppendWorksheetMultifileRunnable runnable = new CsvAppendWorksheetMultifileRunnable(
				new File(textMaster.getText()),
				multiFileInput.getInputFileList(),
				outputFile,
				getSelectedSeparator(),
				getSelectedQuotes());
		
		// With fork set to false, the runnable runs on the UI thread, and the true flag enables
		// the cancel button. Cancellation surfaces as the InterruptedException that okPressed
		// ignores.
		new ProgressMonitorDialog(getShell()).run(false, true, runnable);
	}

	
	/**
	 * Editing support for a pair's action. It offers a read-only combo whose selected index is
	 * stored as the action.
	 */
	class ActionEditor extends EditingSupport {

		private CellEditor editor;

		public ActionEditor(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		/**
		 * Pairs with status 0 get no cell editor, so only mismatched rows can be edited. A new
		 * combo editor is built on each request.
		 */
		@Override
		protected CellEditor getCellEditor(Object element) {
			CsvAppendColumnPair colPair = (CsvAppendColumnPair) element;
			if (colPair.getStatus() == 0)
				return null;
			else {
				editor = new ComboBoxCellEditor(tableViewer.getTable(), 
						new String[] { "No action", "Insert", "Delete" },
						SWT.READ_ONLY);
				return editor;
			}
		}

		@Override
		protected Object getValue(Object element) {
			// The combo editor works with Integer indexes, so the stored action must be 0 for "No
			// action", 1 for "Insert" or 2 for "Delete".
			return ((CsvAppendColumnPair) element).getAction();
		}

		@Override
		protected void setValue(Object element, Object value) {
			CsvAppendColumnPair colPair = (CsvAppendColumnPair) element;
			colPair.setAction((Integer) value);
			// Refreshes just this row so its label provider output reflects the new action.
			getViewer().update(element, null);
		}
	}
	
	
	private Group createGroupAdvancedOptions(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Advanced options:");
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		
		Label label = new Label(group, SWT.NONE);
		label.setText("Column separator:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		comboSeparator = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboSeparator.setItems(new String[] {"Semicolon", "Colon", "Tab", "Space"});
		// Both combos start on their first entry, which matches the fallback each getter returns
		// for an unknown index.
		comboSeparator.select(0);
		comboSeparator.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)comboSeparator.getLayoutData()).widthHint = 200;
		
		Label label2 = new Label(group, SWT.NONE);
		label2.setText("Column quotes:");
		label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		comboQuotes = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		comboQuotes.setItems(new String[] {"Double quotes", "Single quotes", "None"});
		comboQuotes.select(0);
		comboQuotes.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		((GridData)comboQuotes.getLayoutData()).widthHint = 200;
		
		return group;
	}
	
	/**
	 * Maps the combo index to the character in list order. An index of -1, returned when nothing
	 * is selected, falls back to the semicolon.
	 */
	private char getSelectedSeparator() {
		int index = comboSeparator.getSelectionIndex();
		switch (index) {
			case 0: return ';';
			case 1: return ':';
			case 2: return '\t';
			case 3: return ' ';
			default: return ';';
		}
	}
	
	// 'N' stands for no quoting
	private char getSelectedQuotes() {
		int index = comboQuotes.getSelectionIndex();
		switch (index) {
			case 0: return '\"';
			case 1: return '\'';
			case 2: return 'N';
			default: return '\"';
		}
	}
	
}
