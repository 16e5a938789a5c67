/*
 * Lets the user pick a FASTA file and a field separator, previews how record descriptions split
 * into columns, and on OK converts the records into a CSV file beside the input and opens it in
 * the CSV editor. createDialogArea builds the widgets and shows a first preview when an existing
 * path was passed to the constructor, and the Browse listener fills in the path and rebuilds the
 * preview. The preview (getPreview) and the conversion (getTextEditor) both read the file with
 * FASTAReader, strip '>' from each description and split it using the same separator choice: the
 * Other text when it is non-empty, otherwise the combo item. Each preview recreates the table
 * columns from the first record's field count.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.commons.SharedImages;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.io.FASTAFileRecord;
import com.calvetro.javabiotoolkit.io.FASTAReader;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.TermMatcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class CSVFastaOpenDialog extends TitleAreaDialog {
	
	/**
	 * Combo labels in display order; getComboSeparator maps None, Tab and Space to characters and
	 * uses the other labels as they are, and the combo starts on index 1, the pipe.
	 */
	private final String[] FIELD_SEPARATORS = {
			"None",
			"|",
			";",
			",",
			"Tab",
			"Space"
			};

	/**
	 * Names for the Browse dialog filters, matched by index with FILTER_EXTS, so both arrays must
	 * keep the same order and length.
	 */
	private final String[] FILTER_NAMES = {
			"Comma separated values files (*.csv)",
			"All file types (*.*)"};
	private final String[] FILTER_EXTS = { "*.csv", "*.*" };

	private Label labelInput;
	private Label labelSeparator;
	private Label labelSeparatorOther;
	private Label labelPreview;
	private Text textInput;
	private Text textSeparatorOther;
	private Button buttonInput;
	private Combo comboFieldSeparator;
	/**
	 * Path given to the constructor; it may be null, in which case the input box starts empty and
	 * no preview is built.
	 */
	private String fastaFile;
	

	private TableViewer tableViewer;
	
	public CSVFastaOpenDialog(Shell parentShell, String fastaFile) {
		super(parentShell);
		this.fastaFile = fastaFile;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
        composite.setLayout(layout);
		
		Composite compositeArea = new Composite(composite, SWT.NONE);
		// Three columns: label, wide input, Browse button; later rows fill them or span them.
		GridLayout layoutArea = new GridLayout(3, false);
		compositeArea.setLayout(layoutArea);
		compositeArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		labelInput = new Label(compositeArea, SWT.NONE);
		labelInput.setText("Input file:");
		GridData layoutData = new GridData();
		labelInput.setLayoutData(layoutData);
		
		textInput = new Text(compositeArea, SWT.BORDER | SWT.SINGLE);
		if (this.fastaFile != null) {
			textInput.setText(fastaFile);
		}
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textInput.setLayoutData(layoutData);
		
		buttonInput = new Button(compositeArea, SWT.PUSH);
		buttonInput.setText("Browse");
		buttonInput.setImage(SharedImages.FOLDER);
		layoutData = new GridData();
		buttonInput.setLayoutData(layoutData);
		
		labelSeparator = new Label(compositeArea, SWT.NONE);
		labelSeparator.setText("Field separator:");
		layoutData = new GridData();
		labelSeparator.setLayoutData(layoutData);
		
		// The separator widgets take the two cells to the right of the separator label.
		createFieldSeparatorComposite(compositeArea);
		
		labelPreview = new Label(compositeArea, SWT.NONE);
		labelPreview.setText("File preview:");
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		labelPreview.setLayoutData(layoutData);
		
		tableViewer = new TableViewer(compositeArea, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.heightHint = 200;
		layoutData.widthHint = 300;
		layoutData.horizontalSpan = 3;
		tableViewer.getTable().setLayoutData(layoutData);
		tableViewer.getTable().setLinesVisible(true);
		
		// Runs before the listener is attached, so a constructor path that exists is previewed at
		// once; the preview is rebuilt only after Browse, not when the separator changes.
		updatePreview();
		
		//Events
		buttonInput.addSelectionListener(new BrowseInputListener());
		
		return composite;
	}
	
	/**
	 * The separator the selected combo label stands for. "None" stands for a line break, which a
	 * description never holds, so it is not split.
	 */
	private String getComboSeparator() {
		String item = comboFieldSeparator.getItem(comboFieldSeparator.getSelectionIndex());
		// For example, the label Tab gives "\t" and the label ";" gives ";" itself.
		return item.equals("Tab") ? "\t" : item.equals("Space") ? " " : item.equals("None") ? "\n" : item;
	}
	
	private void addProviders() {
		//Content Provider
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				
			}
			
			@Override
			public void dispose() {
				
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
				// The input is the list set by getPreview, and each element holds one record's
				// fields.
				ArrayList<String[]> model = (ArrayList<String[]>) inputElement;
				return model.toArray();
			}
		});
		//Label Provider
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
				String[] el = (String[]) element;
				// A record with fewer fields than the first one shows empty cells
				return columnIndex < el.length ? el[columnIndex] : "";
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				
				return null;
			}
		});
	}
	
	private void createFieldSeparatorComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData();
		// Inside this composite the combo, the Other label and its text share one row of three
		// columns.
		layoutData.horizontalSpan = 2;
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(layoutData);
		comboFieldSeparator = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		comboFieldSeparator.setItems(FIELD_SEPARATORS);
		comboFieldSeparator.select(1);
		layoutData = new GridData();
		comboFieldSeparator.setLayoutData(layoutData);
		
		labelSeparatorOther = new Label(composite, SWT.NONE);
		labelSeparatorOther.setText("Other:");
		layoutData = new GridData();
		labelSeparatorOther.setLayoutData(layoutData);
		
		textSeparatorOther = new Text(composite, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textSeparatorOther.setLayoutData(layoutData);
	}
	
	@Override
	public void create() {
		super.create();
		setTitle("Open fasta file");
		setMessage("Open fasta data sheet");
		// OK is enabled without checking that an input path has been entered; okPressed checks it.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}
	
	@Override
	protected void okPressed() {
		// The file is checked only here; on a missing file the error is shown and the dialog stays
		// open.
		File fastaFile = new File(textInput.getText());
		if (!fastaFile.isFile()) {
			setErrorMessage("Input file not found: " + textInput.getText());
			return;
		}
		String nameFile = FilenameUtils.getBaseName(fastaFile.getName());
		// The CSV goes next to the input with the extension replaced, so /data/seqs.fasta becomes
		// /data/seqs.csv, and FileWriter overwrites any existing file of that name.
		String ruteCsvFileNew = fastaFile.getParent()+ "/"+ nameFile +".csv";
		File csvFileNew = new File(ruteCsvFileNew);
		// The content is built from the separator chosen at the moment OK is pressed, not from the
		// preview.
		String content = getTextEditor(fastaFile);
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(csvFileNew));
			bw.write(content);
			bw.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
		try {
			// The editor is told to read ';' delimited, '"' quoted text, matching what
			// getTextEditor writes.
			CSVEditorInput input = new CSVEditorInput(csvFileNew, ";".charAt(0), "\"".charAt(0), true, false);
			input.setMultiHit(false);
			WorkspaceUtils.openEditor(input, "com.calvetro.csveditor.editors.CSVEditor");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.okPressed();
	}
	
	
	
	private void browseInput() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
		dialog.setFilterExtensions(FILTER_EXTS);
		dialog.setFilterNames(FILTER_NAMES);
		// Starts in the folder stored under the workspace preference key, or with an empty path if
		// none is stored.
		dialog.setFilterPath(PreferenceManager.getInstance().get("workspace", ""));
		String res = dialog.open();
		// A cancelled dialog returns null and leaves the current path unchanged.
		if (res == null)
			return;
		textInput.setText(res);
	}
	
	private void updatePreview() {
		// Only an existing path is previewed; otherwise the table keeps the previous preview.
		if (!textInput.getText().isEmpty()) {
			if (new File(textInput.getText()).exists()) {
				getPreview(textInput.getText());
			}
		}
	}
	
	/**
	 * Converts the FASTA record headers into semicolon separated, quoted CSV text,
	 * preceded by a row of generated column names.
	 */
	private String getTextEditor(File fastaFile) {
		FASTAReader fastaReader = null;
		StringBuilder textEditor = new StringBuilder();
		
		try {
			fastaReader = new FASTAReader(fastaFile);
			fastaReader.parse();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The chosen separator passes through TermMatcher.escapeTerm before reaching String.split,
		// which reads its argument as a regular expression.
		String separator = null;
		if (textSeparatorOther.getText().isEmpty()) {
			separator = TermMatcher.escapeTerm(getComboSeparator());
		} else {
			separator = TermMatcher.escapeTerm(textSeparatorOther.getText());
		}
		String[] text = null;
		int counter = 0;
		
		try {
			for (FASTAFileRecord headers : fastaReader.getFastaRecords()) {
				try {
					// replace removes every '>' in the description, not only the leading one, and
					// split drops trailing empty fields, so a|b|| gives two fields.
					text = headers.loadDescription().replace(">", "").split(separator);
					// The header row is sized from the first record only: for description
					// sp|P1|NAME with separator | it writes "Column_0";"Column_1";"Column_2"; and
					// then "sp";"P1";"NAME";, while later records keep their own field count.
					if (counter == 0) {
						for (int i = 0; i < text.length; i++) {
							textEditor.append("\"Column_"+i+"\";");
						}
						textEditor.append("\n");
					}
					
					for (String part: text) {
						// Every field, including the last, is quoted and followed by a semicolon.
						textEditor.append("\""+part+"\";");	
					}
					
					textEditor.append("\n");
					counter++;
				} catch (FileNotFoundException exception) {
					exception.printStackTrace();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		} catch (FastaReaderNotParsedException exception) {
			exception.printStackTrace();
		}

		return textEditor.toString();
	}	
	
	private void getPreview(String fileName) {
		// counter starts at 1 and the loop breaks once it passes MAX_LINES, so at most ten records
		// are read.
		int MAX_LINES = 10;
		List<String[]> listPreview = new ArrayList<String[]>();
		File fastaFile = new File(fileName);
		FASTAReader fastaReader = null;
		try {
			fastaReader = new FASTAReader(fastaFile);
			fastaReader.parse();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int counter = 1;
		String header = null;
		String separator = null;
		if (textSeparatorOther.getText().isEmpty()) {
			separator = TermMatcher.escapeTerm(getComboSeparator());
		} else {
			separator = TermMatcher.escapeTerm(textSeparatorOther.getText());
		}
		try {
			for (FASTAFileRecord headers : fastaReader.getFastaRecords()) {
				
				if (counter > MAX_LINES) {
					break;
				}
				header = headers.loadDescription().replace(">", "");
				listPreview.add(header.split(separator));
				
				counter++;
			}
		} catch (FileNotFoundException exception) {
			exception.printStackTrace();
		} catch (FastaReaderNotParsedException exception) {
			exception.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		
		// Nothing to preview when the file has no records
		if (listPreview.isEmpty()) {
			return;
		}
		
		/*
		 * Initialize columns with number of elements in line, in place of the last preview's
		 */
		for (TableColumn column : tableViewer.getTable().getColumns()) {
			column.dispose();
		}
		// The column count comes from the first record, so extra fields in later rows are not
		// shown, and shorter rows get empty cells from getColumnText.
		int numcols = listPreview.get(0).length;
		for (int i = 0; i < numcols; i++){
			TableViewerColumn tc = new TableViewerColumn(tableViewer, SWT.NONE);
			tc.getColumn().setWidth(100);
		}
		// Providers are set again on each preview, after the columns exist and before setInput
		// fills the rows.
		addProviders();
		tableViewer.setInput(listPreview);
	}
	
	class BrowseInputListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// updatePreview runs even when Browse was cancelled, re-reading whatever path is in
			// the box.
			browseInput();
			updatePreview();
		}
	}

}
