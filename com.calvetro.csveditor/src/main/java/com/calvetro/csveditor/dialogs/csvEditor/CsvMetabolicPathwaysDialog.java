/*
 * Lets the user assign visible CSV columns to the roles of sequence name, enzyme codes, evidence
 * codes and species, pick a coloring mode, and then hands these to the metabolic paths view.
 * createDialogArea reads the visible column names into visibleColumns, fills one combo per role
 * from them and preselects columns whose names match the expected headers. On OK, validate
 * requires the name and enzyme columns. okPressed then opens the view and passes editor column
 * indices from the getters, which translate each combo's text back through getColumnIndexForName.
 * Optional roles that are left unset are passed as -1.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.views.MetabolicPathsView;
import com.calvetro.e3utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;

/**
 * Dialog for metabolic pathways creation
 */
public class CsvMetabolicPathwaysDialog extends TitleAreaDialog
{
	public static final String TITLE = "Metabolic pathways";
	private CSVEditor csvEditor;
	private Combo comboColumnName;
	private Combo comboColumnEnzyme;
	private Combo comboColumnEvidence;
	private Combo comboColumnSpecies;
	private Button colorOption1;
	private Button colorOption2;

	/**
	 * Names of the visible columns, read when the dialog area is built; items in the first three
	 * combos share its order, while in the species combo each column sits one place later.
	 */
	private String[] visibleColumns;

	public CsvMetabolicPathwaysDialog(Shell parentShell, CSVEditor csvEditor)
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
		GridData layoutData = new GridData();
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);
				
		this.visibleColumns = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true);

		Label labelNames = new Label(composite, SWT.NONE);
		labelNames.setText("Sequence names column:");
		comboColumnName = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboColumnName.setItems(this.visibleColumns);
		
		Label labelEnzyme = new Label(composite, SWT.NONE);
		labelEnzyme.setText("Enzyme codes column:");
		comboColumnEnzyme = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboColumnEnzyme.setItems(this.visibleColumns);
		
		Label labelEvidence = new Label(composite, SWT.NONE);
		labelEvidence.setText("Evidence codes column:");
		comboColumnEvidence = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboColumnEvidence.setItems(this.visibleColumns);
		
		Label labelSpecies = new Label(composite, SWT.NONE);
		labelSpecies.setText("Species column:");
		comboColumnSpecies = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboColumnSpecies.setItems(this.visibleColumns);
		// Inserts an empty item at index 0 so species can be left unset, which shifts every column
		// in this combo one place later than in visibleColumns.
		comboColumnSpecies.add("", 0);
		comboColumnSpecies.setToolTipText("Use Species Column to filter Pathways. Unselct this option if you do not want to use Speices as a filter.");
		
		
		Group groupOptions = new Group(composite, SWT.BORDER);
		groupOptions.setText("Coloring options");
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		groupOptions.setLayoutData(layoutData);
		groupOptions.setLayout(new FillLayout(SWT.VERTICAL));
		
		
		colorOption1 = new Button(groupOptions, SWT.RADIO);
		colorOption1.setText("Option 1: assign colors using Evidence Code weights if present in this worksheet. \nEvidece Code weight are defined in \"Preferences->Evidence code weights\".");
		// Option 1 starts selected; okPressed maps it to color mode 1.
		colorOption1.setSelection(true);
		
		
		colorOption2 = new Button(groupOptions, SWT.RADIO);
		colorOption2.setText("Option 2: color all Enzyme Codes present in this annotation worksheet in all maps.");
		
		initDialog();
		// Runs after the combos are filled, since it selects items by their index.
		autodetectColumns();

		return compositeParent;
	}

	private void initDialog()
	{
		this.getShell().setText(CsvMetabolicPathwaysDialog.TITLE);
		this.setTitle(CsvMetabolicPathwaysDialog.TITLE);
		this.setMessage("Select required columns for pathway calculation");
	}

	/**
	 * Autodetect columns if possible
	 */
	private void autodetectColumns()
	{
		// Header names must match exactly, including case; an unmatched role leaves its combo with
		// no selection.
		int sequenceIndex = this.getIndexByName("Sequence");

		if (sequenceIndex != -1) {
			comboColumnName.select(sequenceIndex);
		}

		int enzymeIndex = this.getIndexByName("Enzyme codes");

		if (enzymeIndex != -1) {
			comboColumnEnzyme.select(enzymeIndex);
		}
		
		int evidenceIndex = this.getIndexByName("Evidence codes");
		
		if(evidenceIndex != -1){
			comboColumnEvidence.select(evidenceIndex);
		}
	    
		int speciesIndex = this.getIndexByName("Species");


		if(speciesIndex != -1){
			// Adds one for the empty first item: with visible columns Sequence, Enzyme codes,
			// Species, Species is at 2 in visibleColumns and is selected as combo item 3.
			comboColumnSpecies.select(speciesIndex + 1);	
		}
		
	}

	private int getIndexByName(String name)
	{
		// Linear search returning the first exact match, or -1 when there is none.
		for (int i = 0; i < this.visibleColumns.length; i++) {
			if (this.visibleColumns[i].equals(name)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int open()
	{
		return super.open();
	}

	@Override
	public void create()
	{
		super.create();
	}

	/**
	 * Validate dialog data
	 * @return true if the required columns are selected
	 */
	public boolean validate()
	{
		// Missing required columns are reported in a warning box rather than the title area, and
		// the method returns false on the first one found; evidence and species are optional.
		setErrorMessage(null);

		if (this.comboColumnName.getSelectionIndex() == -1) {
			MessageDialog.openWarning(this.getShell(), CsvMetabolicPathwaysDialog.TITLE, "Sequence name column is required");
			return false;
		}

		if (this.comboColumnEnzyme.getSelectionIndex() == -1) {
			MessageDialog.openWarning(this.getShell(), CsvMetabolicPathwaysDialog.TITLE, "Enzyme codes column is required");
			return false;
		}

		return true;
	}

	@Override
	protected void okPressed()
	{
		if (!this.validate()) {
			return;
		}
		try {
			// Opens or brings up the view by its id and casts it to MetabolicPathsView; a failure
			// to open goes to the PartInitException handler below.
			IViewPart viewPart = WorkspaceUtils.showView("com.calvetro.gydbpro.views.MetabolicPathsView");
			MetabolicPathsView metabolicView = (MetabolicPathsView) viewPart;

			// Mode 2 when Option 2 is selected, otherwise 1.
			int colorMode = 2;

			if (colorOption2.getSelection()) {
				colorMode = 2;

			} else {
				colorMode = 1;
			}

			try {
				// Column roles are passed as editor column indices, with -1 for an unset evidence
				// or species column.
				metabolicView.addData(this.csvEditor, this.getNameColumnIndex(), this.getEnzymeColumnIndex(),
						this.getEvidenceColumnIndex(), this.getSpeciesColumnIndex(), colorMode);

			} catch (InvocationTargetException e) {
				MessageDialog.openWarning(this.getShell(), "Methabolic pathways", "Cannot open view: " + e.getMessage());

			} catch (InterruptedException e) {
			}

		} catch (PartInitException e) {
			e.printStackTrace();
			MessageDialog.openWarning(this.getShell(), CsvMetabolicPathwaysDialog.TITLE, "Cannot open view: " + e.getMessage());
		}

		// Reached after every outcome that passes validation, including the warnings above and an
		// ignored interruption, so the dialog closes in each of those cases.
		super.okPressed();
	}

	/**
	 * Get Name column index
	 * @return column index
	 */
	public int getNameColumnIndex()
	{
		// The model index of the chosen column, found by its name. In okPressed this runs after
		// validate, so a column is selected.
		return this.csvEditor.getColumnIndexForName(this.comboColumnName.getText());
	}

	/**
	 * Get Enzyme column index
	 * @return column index
	 */
	public int getEnzymeColumnIndex()
	{
		// Does not check for a selection itself; okPressed calls it only after validate has
		// confirmed one.
		return this.csvEditor.getColumnIndexForName(this.comboColumnEnzyme.getText());
	}
	
	public int getEvidenceColumnIndex(){
		// No selection means no evidence column, which is reported as -1.
		if(this.comboColumnEvidence.getSelectionIndex() == -1){
			return -1;
		}
		
		return this.csvEditor.getColumnIndexForName(this.comboColumnEvidence.getText());
	}
	
	public int getSpeciesColumnIndex(){
		// Index 0 is the empty item, so both no selection (-1) and the empty choice (0) mean there
		// is no species column.
		if(this.comboColumnSpecies.getSelectionIndex() <= 0){
			return -1;
		}
		
		return this.csvEditor.getColumnIndexForName(this.comboColumnSpecies.getText());
	}
}
