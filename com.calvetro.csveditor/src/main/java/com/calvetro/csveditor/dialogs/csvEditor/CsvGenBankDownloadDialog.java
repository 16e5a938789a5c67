/*
 * Lets the user pick the worksheet column that holds GenBank accessions, the download format, the
 * database and an output folder, then schedules a background job that downloads records for the
 * checked rows. createDialogArea builds the form and preselects the first column whose name
 * contains "accession". okPressed calls run, which checks the folder, the rows and the column
 * before it creates the job. The jobScheduled flag links the two, because the dialog closes only
 * when run got as far as scheduling the job.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.CsvEditorGenbankDownloadJob;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvGenBankDownloadDialog extends TitleAreaDialog {

	public static final String TITLE = "Download associated GenBank files";

	private Combo comboColumns;
	private Text textOutput;
	private Button buttonOutput;

	private CSVEditor csvEditor;
	private Button buttonAccession;
	private Button buttonFasta;
	private List<Integer> listSelectedRows;
	private Button buttonDatabaseProtein;
	private Button buttonDatabaseNucleotide;
	/**
	 * Set once a job is scheduled; okPressed closes the dialog only when it is true.
	 */
	private boolean jobScheduled;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 * @param csvEditor
	 */
	public CsvGenBankDownloadDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	/**
	 * create
	 */
	@Override
	public void create() {

		// setTitle and setMessage need the title area that super.create builds, so they come after
		// it.
		super.create();

		setTitle(TITLE);
		setMessage("Download GenBank Accession by accessions contained in a worksheet's column");

		// OK stays enabled, and every check happens when it is pressed.
		getButton(Window.OK).setEnabled(true);

	}

	/**
	 * createDialogArea
	 * 
	 * @param parent
	 * @return
	 */
	protected Control createDialogArea(Composite parent) {

		// Parent composite
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE);
		compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Dialog composite
		Composite composite = new Composite(compositeParent, SWT.NONE);

		// Three cells per row: label, field and a browse button; rows with a single field give it
		// a span of 2.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Column selection
		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("GenBank Accession column:");

		GridData layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);

		comboColumns = new Combo(composite, SWT.READ_ONLY);

		// The column names shown here are mapped back to model indices by name in run.
		comboColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));

		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		comboColumns.setLayoutData(layoutData);

		// Download content as
		Label labelType = new Label(composite, SWT.NONE);
		labelType.setText("Download as:");

		Composite compositeOptions = new Composite(composite, SWT.NONE);
		compositeOptions.setLayout(new FillLayout());
		compositeOptions.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 2, 1));

		// Radio buttons that share a parent composite form one group, so format and database each
		// allow one choice; the defaults are the accession file and protein.
		buttonAccession = new Button(compositeOptions, SWT.RADIO);
		buttonAccession.setText("GeneBank Accession file");
		buttonAccession.setSelection(true);

		buttonFasta = new Button(compositeOptions, SWT.RADIO);
		buttonFasta.setText("FASTA sequence file");

		// DB

		Label labelDatabase = new Label(composite, SWT.NONE);
		labelDatabase.setText("Accession type:");

		Composite compositeDatabase = new Composite(composite, SWT.NONE);
		compositeDatabase.setLayout(new FillLayout());
		compositeDatabase.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 2, 1));

		buttonDatabaseNucleotide = new Button(compositeDatabase, SWT.RADIO);
		buttonDatabaseNucleotide.setText("Nucleotide");
		
		buttonDatabaseProtein = new Button(compositeDatabase, SWT.RADIO);
		buttonDatabaseProtein.setText("Protein");
		buttonDatabaseProtein.setSelection(true);

		// Create output selection

		Label labelOutput = new Label(composite, SWT.NONE);
		labelOutput.setText("Output directory:");

		layoutData = new GridData();
		labelOutput.setLayoutData(layoutData);

		textOutput = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textOutput.setLayoutData(layoutData);

		buttonOutput = new Button(composite, SWT.PUSH);
		buttonOutput.setText("Browse");
		layoutData = new GridData();
		buttonOutput.setLayoutData(layoutData);
		buttonOutput.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectOutput();
			}
		});

		// Search for first column with "accession" word

		int accessionIndex = -1;

		// The loop condition stops at the first match. For example, columns "ID", "Protein
		// Accession" and "accession_2" select index 1; with no match the combo stays empty and run
		// asks for a column.
		for (int i = 0; i < comboColumns.getItemCount() && accessionIndex == -1; i++) {
			String item = comboColumns.getItem(i);
			if (item.toLowerCase().indexOf("accession") != -1) {
				accessionIndex = i;
			}
		}

		if (accessionIndex != -1) {
			comboColumns.select(accessionIndex);
		}

		addListeners();
		// Returns the inner composite rather than the one from super.createDialogArea.
		return composite;
	}

	private void addListeners() {

	}

	/**
	 * okPressed
	 */
	@Override
	protected void okPressed() {
		try {
			// The dialog stays open when run() returns early because of a failed check or no rows.
			run();
		} catch (InvocationTargetException e) {
			// The job was not scheduled, so jobScheduled stays false and the dialog remains open
			// after the warning.
			MessageDialog.openWarning(getShell(), TITLE, "Failed downloading:" + e.getMessage());
		} catch (InterruptedException e) {
		}
		if (jobScheduled) {
			super.okPressed();
		}
	}

	private void run() throws InvocationTargetException, InterruptedException {

		if (!validate()) {
			return;
		}

		// The emptiness check uses the rows returned with the first flag true, while the job below
		// receives the indices returned with both flags false.
		listSelectedRows = csvEditor.getCheckedRowIndices(true, false);

		if (listSelectedRows.size() == 0) {
			MessageDialog.openWarning(getShell(), TITLE,
					"Must select one row at least");
			return;
		}

		// Gets genbank accessions column model index
		if (comboColumns.getSelectionIndex() == -1) {
			// A read-only combo with no preselected match has index -1 until the user picks a
			// column.
			MessageDialog.openWarning(getShell(), TITLE, "Must select a GenBank Accession column");
			return;
		}
		String columnName = comboColumns.getItem(comboColumns.getSelectionIndex());
		int columnModelIndex = csvEditor.getColumnIndexForName(columnName);

		// "gb" is used for the accession file and "fasta" for the sequence option; the database is
		// "nuccore" for nucleotide and "protein" otherwise.
		String rettype = "gb";
		if (buttonFasta.getSelection()) {
			rettype = "fasta";
		}

		CsvEditorGenbankDownloadJob job = new CsvEditorGenbankDownloadJob(TITLE, (List) csvEditor.getModel(),
				columnModelIndex, csvEditor.getCheckedRowIndices(false, false), rettype,
				buttonDatabaseNucleotide.getSelection() ? "nuccore" : "protein", textOutput.getText());
		job.setUser(true);
		// The job runs asynchronously after a 30 ms delay, so the dialog closes before the
		// download finishes; setUser(true) marks it as user-initiated for the progress UI.
		job.schedule(30);
		jobScheduled = true;
	}

	/**
	 * validate
	 * 
	 * @return
	 */
	private boolean validate() {

		if (!validateOutput()) {
			MessageDialog.openWarning(getShell(), TITLE, "Cannot find output directory");
			return false;
		}

		return true;
	}

	private boolean validateOutput() {

		// The output must be a non-empty path to an existing directory; a regular file or a
		// missing path fails.
		if (textOutput.getText() == null || textOutput.getText().length() == 0) {
			return false;
		}

		File fileOutput = new File(textOutput.getText());
		if (!fileOutput.exists() || !fileOutput.isDirectory()) {
			return false;
		}

		return true;
	}

	/**
	 * selectOutput
	 */
	private void selectOutput() {

		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setText("Select output directory");

		// The browser starts next to the CSV file, or at the stored "workspace" preference when
		// the file has no parent, with an empty string if neither is set.
		String initialPath = csvEditor.getCsvFile().getParent();
		if (initialPath == null || initialPath.length() == 0) {

			initialPath = PreferenceManager.getInstance().get("workspace", "");

		}

		dialog.setFilterPath(initialPath);

		String res = dialog.open();
		// Cancel returns null and keeps the previous output path.
		if (res == null) {
			return;
		}

		textOutput.setText(res);
	}
}
