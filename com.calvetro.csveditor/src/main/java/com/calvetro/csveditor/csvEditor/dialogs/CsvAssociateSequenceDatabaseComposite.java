/*
 * Builds the form for linking the open worksheet to a sequence file, arranged as three stacked
 * groups: worksheet columns, database file and reference type. Selection and modify listeners keep
 * the chosen column indices and the separator in fields as the user edits. The Browse handler
 * stores the database path only after its first line has been read. The owning dialog reads these
 * values back through the public getters once the user confirms. Until the user selects a column,
 * picks a file or types a separator, the getters return null, null and an empty string
 * respectively.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import com.calvetro.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CsvAssociateSequenceDatabaseComposite extends Composite {

	private final int COL2_OFFSET = 160;
	private final int PREVIEW_HEIGHT = 60;
	private String separator = "";
	private int[] selectedColumns;
	private String databaseFile;
	private @SuppressWarnings("unused") final String TITLE = "Link sequence database";
	/**
	 * First worksheet row, as given by the caller; the column preview reads its cells through an
	 * offset of two.
	 */
	private final List<String> firstRowWorksheet;

	private org.eclipse.swt.widgets.List comboWorksheet;
	private Text textSeparator;
	private Label labelPreviewWorksheet;
	private Text textFile;
	private Label labelPreview;
	private Button buttonReferenceCsv;
	private Button buttonReferenceFasta;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 * @param firstRowWorksheet 
	 * @param columnNames 
	 * @param initialPath 
	 */
	public CsvAssociateSequenceDatabaseComposite(Composite parent, int style, List<String> firstRowWorksheet, String[] columnNames, final String initialPath) {
		// The groups must be created in this order because a single-column grid stacks its
		// children in creation order.
		super(parent, style);

		this.firstRowWorksheet = firstRowWorksheet;
	
		GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        this.setLayout(layout);
        
        Group compositeWorksheet = createWorksheetGroup(this, columnNames);
        compositeWorksheet.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Group compositeDatabase = createDatabaseGroup(this, initialPath);
        compositeDatabase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Group compositeOptions = createAssociationtypeGroup(this);
        compositeOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private Group createWorksheetGroup(Composite parent, String[] columnNames) {
		Group composite = new Group(parent, SWT.NORMAL);
		composite.setText("Worksheet");
		GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
		composite.setLayout(layout);
        
		Label label = new Label(composite, SWT.NONE);
		label.setText("Worksheet columns:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		// A multi-select SWT List rather than a combo, so several worksheet columns can make up
		// one key.
		comboWorksheet = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		comboWorksheet.setItems(columnNames);
		comboWorksheet.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		((GridData)comboWorksheet.getLayoutData()).heightHint = 140;
		comboWorksheet.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The preview is refreshed before the field is updated, and the field is assigned
				// even if an IOException was reported.
				try {
					updateWorksheetPreview(comboWorksheet.getSelection(), comboWorksheet.getSelectionIndices(), textSeparator.getText(), labelPreviewWorksheet);
				} catch (IOException ioe) {
					MessageDialog.openError(getShell(), "Link sequence database", ioe.getMessage());
					ioe.printStackTrace();
				}
				selectedColumns = comboWorksheet.getSelectionIndices();
			}
		});
		
		// An empty label fills the first grid column so that the hint text lines up under the list
		// in the second column.
		Label label1 = new Label(composite, SWT.NONE);
		label1.setText("");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label labelMultiple = new Label(composite, SWT.NONE);
		labelMultiple.setText("Select multiple columns by Ctrl+Click (Win) or Cmd+Click(Mac)");
		labelMultiple.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Separator:");
		label2.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textSeparator = new Text(composite, SWT.BORDER | SWT.SINGLE);
		textSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		textSeparator.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Each keystroke in the separator box rebuilds the preview with the current column
				// selection, then records the new separator.
				try {
					updateWorksheetPreview(comboWorksheet.getSelection(), comboWorksheet.getSelectionIndices(), textSeparator.getText(), labelPreviewWorksheet);
				} catch (IOException ioe) {
					MessageDialog.openError(getShell(), "Link sequence database", ioe.getMessage());
					ioe.printStackTrace();
				}
				separator = textSeparator.getText();
			}
		});
		
		Label label3 = new Label(composite, SWT.NONE);
		label3.setText("Preview:");
		label3.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		labelPreviewWorksheet = new Label(composite, SWT.BORDER | SWT.WRAP);
		labelPreviewWorksheet.setText("");
		labelPreviewWorksheet.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		((GridData)labelPreviewWorksheet.getLayoutData()).heightHint = PREVIEW_HEIGHT;

		return composite;
	}

	private Group createDatabaseGroup(Composite parent, final String initialPath) {
		Group composite = new Group(parent, SWT.NORMAL);
		composite.setText("Database");
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Sequence file: ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Read-only, so the path can change only through the Browse button.
		textFile = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		textFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button buttonFile = new Button(composite, SWT.PUSH);
		buttonFile.setText("Browse");
		buttonFile.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// The dialog opens in the caller's initial path only when one was supplied and is
				// non-empty.
				if (initialPath != null && !initialPath.isEmpty()) {
					dialog.setFilterPath(initialPath);
				}
				String selectedFile = dialog.open();
				if (selectedFile != null) {
					// The preview is read first, so a file that cannot be read leaves the text box
					// and the previously stored databaseFile unchanged.
					try {
						labelPreview.setText(getSequencePreview(selectedFile));
						textFile.setText(selectedFile);
						// Moves the caret to the end of the path so the file name stays visible in
						// the field.
						textFile.setSelection(selectedFile.length());
						databaseFile = selectedFile;
					} catch (IOException ioe) {
						MessageDialog.openWarning(getShell(), "Open database", "Cannot read database file: " + ioe.getMessage());
					}
				}
			}
		});
		
		Label label1 = new Label(composite, SWT.NONE);
		label1.setText("Preview:");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		labelPreview = new Label(composite, SWT.BORDER | SWT.WRAP);
		labelPreview.setText("");
		// Spans the last two of the three grid columns, matching the width of the text field plus
		// the Browse button.
		labelPreview.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		((GridData)labelPreview.getLayoutData()).heightHint = PREVIEW_HEIGHT;
		
		return composite;
	}
	
	private Group createAssociationtypeGroup(Composite parent) {
		Group group =  new Group(parent, SWT.NORMAL);
		group.setText("Reference file");
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		
		Composite composite = new Composite(group, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout(1, false));
		
		buttonReferenceCsv = new Button(composite, SWT.RADIO);
		buttonReferenceCsv.setText("Use CSV file as reference");
		// CSV is preselected, so getSelectedReference returns 0 until the user picks FASTA.
		buttonReferenceCsv.setSelection(true);
		buttonReferenceFasta = new Button(composite, SWT.RADIO);
		buttonReferenceFasta.setText("Use FASTA file as reference");

		Label label = new Label(group, SWT.NORMAL);
		label.setText("All sequences present in reference file will be exported when requested");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)label.getLayoutData()).verticalIndent = 10;
		
		return group;
	}

	/**
	 * Fills the preview label with the first-row values of the selected columns, joined by the
	 * separator through StringUtils.join.
	 */
	private void updateWorksheetPreview(String[] worksheetSelection, int[] columnIndices, String separator, Label labelPreviewWorksheet) throws IOException {
		if (worksheetSelection == null || worksheetSelection.length == 0) {
			labelPreviewWorksheet.setText("");
		}
		
		// A null separator is replaced with an empty string before the join.
		if (separator == null) {
			separator = "";
		}

		labelPreviewWorksheet.setText(StringUtils.join(getWorksheetSelectedColumns(columnIndices), separator));
	}
	
	/**
	 * Maps list indices to first-row values by skipping the worksheet's two leading columns. For
	 * example, indices {0, 2} read elements 2 and 4 of firstRowWorksheet. Each index plus two must
	 * fall within the row's size.
	 */
	private List<String> getWorksheetSelectedColumns(int[] columnIndices) {
		List<String> selectedColumns = new ArrayList<>();
		for (int columnIndex : columnIndices) {
			// worksheet rows start with two leading columns before the data columns
			selectedColumns.add(firstRowWorksheet.get(columnIndex + 2));
		}
		
		return selectedColumns;
	}

	/**
	 * Returns the first non-empty line of the file, or an empty string when the file has no
	 * non-empty line.
	 */
	private String getSequencePreview(String path) throws IOException {
		String preview = "";
		BufferedReader reader = new BufferedReader(new FileReader(new File(path)));
		try {
			String line;
			// The loop stops as soon as preview holds a line, so only the start of the file is
			// read.
			while ((line = reader.readLine()) != null && preview.isEmpty()) {
				if (!line.isEmpty()) {
					preview = line;
				}
			}
		} finally {
			reader.close();
		}
		
		return preview;
	}
	
    public static void main(String[] args) {
    }

	public String getSeparator() {
		return separator;
	}

	/**
	 * Returns null until the user makes the first selection in the column list.
	 */
	public int[] getSelectedColumns() {
		return selectedColumns;
	}

	/**
	 * Returns null until a file has been chosen and its preview read successfully.
	 */
	public String getSelectedFile() {
		return databaseFile;
	}

	// 0: CSV file as reference, 1: FASTA file as reference
	public int getSelectedReference() {
		return (buttonReferenceCsv.getSelection() ? 0 : 1);
	}
}
