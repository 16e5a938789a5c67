/*
 * Builds the main panel of the metabolic pathway editor: a menu strip above a CompositeForm that
 * fills the remaining space. The constructor only stores the CSV editor, the four column indices
 * and the colour mode, and lays out the children. setData must then be called. It creates the
 * project folder, turns the chosen CSV columns into SequenceEnzyme objects through
 * MetabolicGenerateDataset, and passes them to the form's pathway table. The project name and path
 * come from the CSV title, the file path and the column indices, so each column choice gets its
 * own folder.
 */
package com.calvetro.metabolicPathEditor.main;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.views.MetabolicPathsView;
import com.calvetro.metabolicPathEditor.data.EnzymePathway;
import com.calvetro.metabolicPathEditor.data.MetabolicGenerateDataset;
import com.calvetro.metabolicPathEditor.data.SequenceEnzyme;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * This class creates a composite to load data.
 */
public class MetabolicPathMainComposite extends Composite{

	private CompositeForm compositeForm;
	
	//Color mode
	public static final int COLOR_EVIDENCE = 1;
	public static final int COLOR_ANNOTATION = 2;	
	
	/**
	 * setData reads this field, so a value set through setColorMode takes effect at the next load.
	 */
	private int colorMode = COLOR_EVIDENCE;
	
	private CSVEditor csvEditor;
	private int sequenceColumnIndex;	
	private int enzymeCodeColumnIndex;
	private int evidenceColumnIndex;
	private int speciesColumnIndex;
	/**
	 * Filled by setData and null until it runs.
	 */
	private List<SequenceEnzyme> listEnzymes;
	
	public MetabolicPathMainComposite(Composite parent, CSVEditor csvEditor, 
			int sequenceColumnIndex, int enzymeCodeColumnIndex, 
			int evidenceColumnIndex, int speciesColumnIndex, int colorMode){
		super(parent, SWT.NONE);
		this.setLayout(new GridLayout(1,true));
		
		//Init variables
		this.csvEditor = csvEditor;
		this.sequenceColumnIndex = sequenceColumnIndex;		
		this.enzymeCodeColumnIndex = enzymeCodeColumnIndex;
		this.evidenceColumnIndex = evidenceColumnIndex;
		this.speciesColumnIndex = speciesColumnIndex;
		this.colorMode = colorMode;
		
		//Composite Menu
		CompositeMenu compositeMenu = new CompositeMenu(this, SWT.NONE);
		GridData layoutData = new GridData();
		compositeMenu.setLayoutData(layoutData);
		
		// The form receives the workspace directory and the colour mode given to this constructor.
		this.compositeForm = new CompositeForm(this, SWT.NONE, MetabolicPathsView.getWorkspaceDirectory(), colorMode);
		layoutData = new GridData(GridData.FILL_BOTH);
		this.compositeForm.setLayoutData(layoutData);						
	}
	
	public CompositeForm getCompositeForm() {
		return this.compositeForm;
	}
	
	public void setData() throws InvocationTargetException {
		
		//Create project folder
		File projectFolder = new File(this.getProjectPath());
		if(!projectFolder.exists()){
			// mkdirs creates any missing parent folders as well; the warning does not stop loading.
			if(!projectFolder.mkdirs())
				MessageDialog.openWarning(this.getShell(), "Metabolic Paths", "Cannot create project folder: " + projectFolder.getAbsolutePath());
		}
		
		try {
			// An empty result and a parse failure both reach the caller as an
			// InvocationTargetException with the same message.
			MetabolicGenerateDataset datasetRunnable =  new MetabolicGenerateDataset(csvEditor, sequenceColumnIndex, enzymeCodeColumnIndex, evidenceColumnIndex,
					speciesColumnIndex);
			
			datasetRunnable.generateDataset();
			this.listEnzymes = datasetRunnable.getListSequenceEnzyme();
			
			if(this.listEnzymes == null || this.listEnzymes.size() == 0)
				throw new InvocationTargetException(new NullPointerException("No valid pathways found"), "No valid pathways found");
			// Uses the colour mode the constructor was given.
			this.compositeForm.getCompositePathway().setModel(this.listEnzymes, this.colorMode);
			
		} catch (MetabolicGenerateDataset.MetabolicDatasetNotParsed e) {			
			throw new InvocationTargetException(e, "No valid pathways found");
		}
			
	}
	
	
	public int getSequenceColumnIndex() {
		return sequenceColumnIndex;
	}

	public int getEnzymeCodeColumnIndex() {
		return enzymeCodeColumnIndex;
	}

	public int getEvidenceColumnIndex() {
		return evidenceColumnIndex;
	}

	public int getSpeciesColumnIndex() {
		return speciesColumnIndex;
	}

	public CSVEditor getCsvEditor() {
		return csvEditor;
	}

	public String getProjectName() {
		// replaceAll treats ".csv" as a regular expression, in which the dot matches any
		// character; "data.csv" becomes "data". The suffix is the 32-character MD5 hex digest of
		// the file path followed by the option string.
		return this.csvEditor.getTitle().replaceAll(".csv", "") + "_" +
					DigestUtils.md5Hex(csvEditor.getCsvFile().getAbsolutePath() + getUniqeOptionString());		
	}
	
	private String getUniqeOptionString(){
		
		String uniqueOptionString = "";
		// Each index times 1000 is appended as text with no separator; for example, indices 0, 2,
		// 3 and 5 give "0200030005000".
		uniqueOptionString += 1000 * sequenceColumnIndex;
		uniqueOptionString += 1000 * enzymeCodeColumnIndex;
		uniqueOptionString += 1000 * evidenceColumnIndex;
		uniqueOptionString += 1000 * speciesColumnIndex;											
		
		return uniqueOptionString;
		
	}

	/**
	 * Returns project path
	 */
	public String getProjectPath() {
		// Gives workspace/Metabolic_pathways/project name, the folder that setData creates.
		return MetabolicPathsView.getWorkspaceDirectory().getAbsolutePath() + File.separator +		
		"Metabolic_pathways" + File.separator + 
		this.getProjectName();		
	}

	public List<SequenceEnzyme> getListEnzymes() {
		return listEnzymes;
	}
	
	public Collection<EnzymePathway> getMapNameList() {
		// Delegates to the pathway table, so it needs a successful setData first.
		return this.compositeForm.getCompositePathway().getModel();
	}
	
	/**
	 * @param colorMode COLOR_EVIDENCE or COLOR_ANNOTATION; any other value falls back to COLOR_EVIDENCE
	 */
	public void setColorMode(int colorMode) {
		
		// Only stores the value; the form and pathway table built by the constructor keep their
		// own mode.
		if(colorMode != MetabolicPathMainComposite.COLOR_EVIDENCE && colorMode != MetabolicPathMainComposite.COLOR_ANNOTATION)
			this.colorMode = MetabolicPathMainComposite.COLOR_EVIDENCE;
		else
			this.colorMode = colorMode;
	}
	
	/**
	 * Return color mode
	 * @return COLOR_EVIDENCE or COLOR_ANNOTATION
	 */
	public int getColorMode(){
		return this.colorMode;
	}

}
