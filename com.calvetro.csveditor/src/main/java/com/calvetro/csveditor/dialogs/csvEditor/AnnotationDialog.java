/*
 * Collects the input files and output folder, a source column, the kind of identifier that column
 * holds, and which kinds of annotation to append, then runs AddAnnotationsToCSVRunnable in a
 * progress dialog. Picking a column or a data type first clears and disables every append
 * checkbox, then activateOptions enables only those the data type allows. The check-all box ticks
 * or unticks just the enabled boxes. On OK, validate checks each choice in turn. run then turns
 * the data type and ticked boxes into integer codes, with the same number for a kind whether it is
 * input or output, and hands them to the runnable with the column's selection index.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.taxonomy.AddAnnotationsToCSVRunnable;
import com.calvetro.e3utils.MultiFileInput;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Appends annotation data to worksheet files, derived from a chosen source column and data type.
 *
 */
public class AnnotationDialog extends TitleAreaDialog {
	private final String TITLE = "Annoatate worksheet"; //$NON-NLS-1$
	private CSVEditor csvEditor;
	private Button buttonAppendGO;
	private Button buttonAppendEvidence;
	private Button buttonAppendEnzime;
	private Button buttonAppendGenbankAccession;
	private Button buttonAppendSwissprotAccession;
	private Button buttonAppendUniprotAccession;
	private Button buttonAppendGeneName;
	private Button buttonAppendGi;
	private Button buttonAppendInterpro;
	/**
	 * Its selection index, not its text, is passed to the runnable as the source column.
	 */
	private Combo comboInput;
	private Combo comboType;
	/**
	 * These strings are both the data type combo's items and the values activateOptions compares
	 * against, ignoring case.
	 */
	private final String TYPE_GI = "GI"; //$NON-NLS-1$
	private final String TYPE_SWISSPROT_ACCESSION = "SwissProt accession"; //$NON-NLS-1$
	private final String TYPE_UNIPROT_ACCESSION = "UniProt accession"; //$NON-NLS-1$
	private final String TYPE_GENBANK = "GenBank accession"; //$NON-NLS-1$
	private final String TYPE_DESCRIPTION = "Description"; //$NON-NLS-1$
	private final String TYPE_GO = "GO"; //$NON-NLS-1$
	private MultiFileInput multifileInput;

	public AnnotationDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		super.create();
		setTitle(TITLE); //$NON-NLS-1$
		setMessage("Append annotation data"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.getShell().setText(TITLE); //$NON-NLS-1$

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// Seeded with the editor's CSV file. It later supplies both the input file list and the
		// output folder path read by validate and run.
		multifileInput = new MultiFileInput(composite, SWT.NONE, csvEditor.getCsvFile());
		multifileInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Group groupInput = createInputGroup(composite);
		groupInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)groupInput.getLayoutData()).verticalIndent = 10;
		Group groupOutput = createOutputGroup(composite);
		groupOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		((GridData)groupOutput.getLayoutData()).verticalIndent = 10;

		// This call must follow createOutputGroup, because it touches every checkbox. No box can
		// be ticked until a data type is chosen.
		disableAll();
		return compositeParent;
	}

	private Group createInputGroup(Composite parent) {
		Group groupInput = new Group(parent, SWT.NONE);
		groupInput.setText("Source data column:"); //$NON-NLS-1$
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		groupInput.setLayout(layout);

		// The order matters: run passes comboInput's selection index straight on as the column
		// index, so position in this array stands for the column.
		String[] columNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false);

		Label label = new Label(groupInput, SWT.NONE);
		label.setText("Colum name: "); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboInput = new Combo(groupInput, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		comboInput.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboInput.setItems(columNames);
		// Changing the column also resets the append boxes, dropping any ticks the user made.
		comboInput.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				disableAll();
				activateOptions();
			}
		});
		label = new Label(groupInput, SWT.NONE);
		label.setText("Data type:"); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboType = new Combo(groupInput, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		comboType.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboType.setItems(new String[]{	
				TYPE_GI, 
				TYPE_SWISSPROT_ACCESSION, 
				TYPE_UNIPROT_ACCESSION, 
				TYPE_GENBANK, 
				TYPE_DESCRIPTION, 
				TYPE_GO
		});
		comboType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				disableAll();
				activateOptions();
			}
		});
		return groupInput;
	}

	/**
	 * Only enables boxes and never disables them, so every caller runs disableAll first to switch
	 * off those a previous type allowed. Example: UniProt accession enables GI, SwissProt, GO,
	 * InterPro and Gene name. An empty type text matches no branch and leaves every box disabled.
	 */
	private void activateOptions() {
		String selected = comboType.getText();
		if (selected.equalsIgnoreCase(TYPE_GI)) {
			buttonAppendSwissprotAccession.setEnabled(true);
			buttonAppendUniprotAccession.setEnabled(true);
			buttonAppendGeneName.setEnabled(true);
			buttonAppendGO.setEnabled(true);
		} else if (selected.equalsIgnoreCase(TYPE_SWISSPROT_ACCESSION)) {
			buttonAppendGi.setEnabled(true);
			buttonAppendUniprotAccession.setEnabled(true);
			buttonAppendGO.setEnabled(true);
		} else if (selected.equalsIgnoreCase(TYPE_UNIPROT_ACCESSION)) {
			buttonAppendGi.setEnabled(true);
			buttonAppendSwissprotAccession.setEnabled(true);
			buttonAppendGO.setEnabled(true);
			buttonAppendInterpro.setEnabled(true);
			buttonAppendGeneName.setEnabled(true);
		} else if (selected.equalsIgnoreCase(TYPE_GENBANK)) {
			buttonAppendGeneName.setEnabled(true);
		} else if (selected.equalsIgnoreCase(TYPE_DESCRIPTION)) {
			buttonAppendGO.setEnabled(true);
		} else if (selected.equalsIgnoreCase(TYPE_GO)) {
			buttonAppendEnzime.setEnabled(true);
			buttonAppendSwissprotAccession.setEnabled(true);
			buttonAppendUniprotAccession.setEnabled(true);
		}
	}

	/**
	 * In a three-column grid the nine checkboxes fill three rows. The separator and the check-all
	 * box each span all three columns.
	 */
	private Group createOutputGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Append data from: "); //$NON-NLS-1$
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		group.setLayout(layout);
		buttonAppendGi = new Button(group, SWT.CHECK);
		buttonAppendGi.setText("GI"); //$NON-NLS-1$
		buttonAppendGi.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonAppendGO = new Button(group, SWT.CHECK);
		buttonAppendGO.setText("GO"); //$NON-NLS-1$
		buttonAppendGO.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonAppendEvidence = new Button(group, SWT.CHECK);
		buttonAppendEvidence.setText("Evidence codes"); //$NON-NLS-1$
		buttonAppendEvidence.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));		
		buttonAppendEnzime = new Button(group, SWT.CHECK);
		buttonAppendEnzime.setText("Enzyme codes"); //$NON-NLS-1$
		buttonAppendEnzime.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonAppendGenbankAccession = new Button(group, SWT.CHECK);
		buttonAppendGenbankAccession.setText("GeneBank accession"); //$NON-NLS-1$
		buttonAppendGenbankAccession.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonAppendSwissprotAccession = new Button(group, SWT.CHECK);
		buttonAppendSwissprotAccession.setText("SwissProt accession"); //$NON-NLS-1$
		buttonAppendSwissprotAccession.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonAppendUniprotAccession = new Button(group, SWT.CHECK);
		buttonAppendUniprotAccession.setText("UniProt accession"); //$NON-NLS-1$
		buttonAppendUniprotAccession.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonAppendGeneName = new Button(group, SWT.CHECK);
		buttonAppendGeneName.setText("Gene name"); //$NON-NLS-1$
		buttonAppendGeneName.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonAppendInterpro = new Button(group, SWT.CHECK);
		buttonAppendInterpro.setText("InterPro"); //$NON-NLS-1$
		buttonAppendInterpro.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Label label = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		final Button buttonCheckAll = new Button(group, SWT.CHECK);
		buttonCheckAll.setText("Check all available options"); //$NON-NLS-1$
		buttonCheckAll.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1));
		buttonCheckAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The check-all box's own state decides whether the enabled boxes are ticked or
				// unticked.
				checkAllAvailableOptions(buttonCheckAll.getSelection());
			}
		});
		return group;
	}

	/**
	 * Clearing the selection as well as disabling matters. A disabled box left ticked would still
	 * pass validateAppendData and still add its code in getOutputDataTypes.
	 */
	private void disableAll() {
		buttonAppendGi.setEnabled(false);
		buttonAppendGO.setEnabled(false);
		buttonAppendEvidence.setEnabled(false);
		buttonAppendEnzime.setEnabled(false);
		buttonAppendGenbankAccession.setEnabled(false);
		buttonAppendSwissprotAccession.setEnabled(false);
		buttonAppendUniprotAccession.setEnabled(false);
		buttonAppendGeneName.setEnabled(false);
		buttonAppendInterpro.setEnabled(false);

		buttonAppendGi.setSelection(false);
		buttonAppendGO.setSelection(false);
		buttonAppendEvidence.setSelection(false);
		buttonAppendEnzime.setSelection(false);
		buttonAppendGenbankAccession.setSelection(false);
		buttonAppendSwissprotAccession.setSelection(false);
		buttonAppendUniprotAccession.setSelection(false);
		buttonAppendGeneName.setSelection(false);
		buttonAppendInterpro.setSelection(false);

	}

	/**
	 * Only enabled boxes change, so options the current data type does not allow stay unticked.
	 */
	private void checkAllAvailableOptions(boolean enable) {
		if (buttonAppendGi.isEnabled())	buttonAppendGi.setSelection(enable);
		if (buttonAppendGO.isEnabled())	buttonAppendGO.setSelection(enable);
		if (buttonAppendEvidence.isEnabled()) buttonAppendEvidence.setSelection(enable);
		if (buttonAppendEnzime.isEnabled()) buttonAppendEnzime.setSelection(enable);
		if (buttonAppendGenbankAccession.isEnabled()) buttonAppendGenbankAccession.setSelection(enable);
		if (buttonAppendSwissprotAccession.isEnabled()) buttonAppendSwissprotAccession.setSelection(enable);
		if (buttonAppendUniprotAccession.isEnabled()) buttonAppendUniprotAccession.setSelection(enable);
		if (buttonAppendGeneName.isEnabled()) buttonAppendGeneName.setSelection(enable);
		if (buttonAppendInterpro.isEnabled()) buttonAppendInterpro.setSelection(enable);
	}

	@Override
	protected void okPressed() {
		// A failed validation has already shown its warning and keeps the dialog open for
		// correction.
		if (!validate()) return;
		try {
			run();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// Prefers the cause's message because the runnable's own exception arrives wrapped. A
			// cancel raises InterruptedException, which is ignored, and the dialog closes in both
			// cases.
			MessageDialog.openError(getShell(), TITLE, "Failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage())); //$NON-NLS-1$
		} catch (InterruptedException e) {
		}
		super.okPressed();
	}

	/**
	 * The checks run in order: column, data type, append boxes, output folder. The first failure
	 * warns and stops, so only one message is shown at a time.
	 */
	private boolean validate() {
		if (!validateInput()) return false;
		if (getInputDataType() == -1) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid data type selected"); //$NON-NLS-1$
			return false;
		}
		if (!validateAppendData()) return false;
		if (multifileInput.getOutputPath().isEmpty()) {
			MessageDialog.openWarning(getShell(), TITLE, "Invalid output folder"); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private boolean validateAppendData() {
		if (
				 !buttonAppendGi.getSelection()		&& 
				 !buttonAppendGO.getSelection() 	&& 
				 !buttonAppendEvidence.getSelection() &&
				 !buttonAppendEnzime.getSelection() &&
				 !buttonAppendGenbankAccession.getSelection() &&
				 !buttonAppendSwissprotAccession.getSelection() &&
				 !buttonAppendUniprotAccession.getSelection() &&
				 !buttonAppendGeneName.getSelection()  &&
				 !buttonAppendInterpro.getSelection()
				

				) {
			MessageDialog.openWarning(getShell(), TITLE, "Select append data"); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private boolean validateInput() {
		if (comboInput.getSelectionIndex() == -1) {
			MessageDialog.openWarning(getShell(), TITLE, "Select input column"); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Maps the type text to the integer code the runnable expects: GI 0, Description 1, GenBank
	 * accession 2, SwissProt accession 3, GO 5, UniProt accession 8. Comparison ignores case, so
	 * the lowercase literals still match the combo's items. Nothing selected gives -1, which
	 * validate rejects.
	 */
	private int getInputDataType() {
		String selected = comboType.getText();
		if (selected.equalsIgnoreCase(TYPE_GI)) {
			return 0;
		} if (selected.equalsIgnoreCase("swissprot accession")) {
			return 3;
		}  if (selected.equalsIgnoreCase("Uniprot accession")) {
			return 8;
		} else if (selected.equalsIgnoreCase("Genbank accession")) {
			return 2;
		} else if (selected.equalsIgnoreCase("Description")) {
			return 1;
		} else if (selected.equalsIgnoreCase("GO")) {
			return 5;
		} 
		return -1;
	}
	
	/**
	 * Codes shared with getInputDataType, plus Gene name 4, Evidence 6, Enzyme 7 and InterPro 9.
	 * The list follows the order of these checks, not numeric order. Example: ticking Gene name
	 * and GO gives [5, 4].
	 */
	private List<Integer> getOutputDataTypes() {
		List<Integer> listOutputDataTypes = new ArrayList<Integer>();
		if (buttonAppendGi.getSelection()) listOutputDataTypes.add(0);
		if (buttonAppendGO.getSelection()) listOutputDataTypes.add(5);
		if (buttonAppendEvidence.getSelection()) listOutputDataTypes.add(6);
		if (buttonAppendEnzime.getSelection()) listOutputDataTypes.add(7);
		if (buttonAppendGenbankAccession.getSelection()) listOutputDataTypes.add(2);
		if (buttonAppendSwissprotAccession.getSelection()) listOutputDataTypes.add(3);
		if (buttonAppendUniprotAccession.getSelection()) listOutputDataTypes.add(8);
		if (buttonAppendGeneName.getSelection()) listOutputDataTypes.add(4);
		if (buttonAppendInterpro.getSelection()) listOutputDataTypes.add(9);
		return listOutputDataTypes;
	}

	private void run() throws InvocationTargetException, InterruptedException {
		AddAnnotationsToCSVRunnable runnable = new AddAnnotationsToCSVRunnable(
				multifileInput.getInputFileList(), 
				new File(multifileInput.getOutputPath()),
				comboInput.getSelectionIndex(),
				getInputDataType(),
				getOutputDataTypes());
		// fork=false runs the job on the UI thread, and cancelable=true lets the user cancel.
		// Exceptions go back to okPressed.
		new ProgressMonitorDialog(getShell()).run(false, true, runnable);
	}		
}
