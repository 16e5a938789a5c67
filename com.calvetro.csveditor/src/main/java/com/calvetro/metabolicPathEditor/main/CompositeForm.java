/*
 * Builds the main editing area out of two nested sash forms. The outer vertical sash holds the
 * inner horizontal sash above the enzymes table. The inner sash puts the pathway list beside the
 * map browser. The child panels reach shared state, such as the workspace directory and the main
 * composite, back through this form's getters. Construction also makes sure the metabolic pathways
 * folder exists under the workspace.
 */
package com.calvetro.metabolicPathEditor.main;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class CompositeForm extends Composite {

	public static final String METABOLIC_FOLDER_NAME = "Metabolic_pathways";

	private MetabolicPathMainComposite metabolicPathMainComposite;
	private CompositeEnzymes compositeEnzymes;
	private CompositeBrowser compositeBrowser;
	private CompositePathway compositePathway;
	private File workspaceDirectory;

	public CompositeForm(MetabolicPathMainComposite metabolicPathMainComposite, int style, File workspaceDirectory, int colorMode) {
		super(metabolicPathMainComposite, style);
		// Must be set before the panels are built, because CompositeBrowser's constructor reads
		// getWorkspaceDirectory from this form.
		this.workspaceDirectory = workspaceDirectory;
		this.metabolicPathMainComposite = metabolicPathMainComposite;

		setLayout(new FillLayout(4));

		SashForm sashForm1 = new SashForm(this, SWT.VERTICAL);
		SashForm sashForm2 = new SashForm(sashForm1, SWT.HORIZONTAL);

		// The species flag is true when the main composite reports a species column index other
		// than -1.
		compositeEnzymes = new CompositeEnzymes(sashForm1, SWT.BORDER, metabolicPathMainComposite.getSpeciesColumnIndex() != -1);
		compositePathway = new CompositePathway(sashForm2, SWT.BORDER, this, colorMode);
		compositeBrowser = new CompositeBrowser(sashForm2, SWT.BORDER, this);

		// Weights follow child creation order: sashForm2 was created first, so the pathway and
		// browser row takes 80 and the enzymes table 20.
		sashForm1.setWeights(new int[] { 80, 20 });
		// The pathway list, created first, takes 20 and the browser takes 80.
		sashForm2.setWeights(new int[] { 20, 80 });

		// mkdir creates only the last level, so this relies on the workspace directory already
		// existing.
		File parentFolder = new File(workspaceDirectory + File.separator + METABOLIC_FOLDER_NAME);
		if (!parentFolder.exists()) {
			parentFolder.mkdir();
		}

	}

	public CompositeEnzymes getCompositeEnzymes() {
		return compositeEnzymes;
	}

	public CompositeBrowser getCompositeBrowser() {
		return compositeBrowser;
	}

	public CompositePathway getCompositePathway() {
		return compositePathway;
	}

	public File getWorkspaceDirectory() {
		return workspaceDirectory;
	}

	public MetabolicPathMainComposite getMetabolicView() {
		return metabolicPathMainComposite;
	}

}
