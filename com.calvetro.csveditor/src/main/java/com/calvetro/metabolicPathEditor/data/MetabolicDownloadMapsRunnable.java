/*
 * Downloads the pathway image for each map in listMapNames that is not yet in the project folder,
 * reporting one progress unit per map. For each map it ranks that map's matching enzymes by weight
 * and assigns colours through MetabolicPathUtils, then hands the download to the view's composite
 * browser. This work runs on the SWT display thread through syncExec, so each map finishes before
 * the next progress step and cancel check.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.metabolicPathEditor.main.MetabolicPathMainComposite;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class MetabolicDownloadMapsRunnable implements IRunnableWithProgress {

	private MetabolicPathMainComposite metabolicView;
	private List<SequenceEnzyme> listSequenceEnzyme;
	private Collection<EnzymePathway> listMapNames;
	private MetabolicPathUtils metabolicUtils;
	private DecimalFormat decimalFormat = new DecimalFormat("###,###");
	/**
	 * Running position shown in the subtask, incremented once per map. DecimalFormat groups
	 * thousands, giving for example "Downloading map (1,234/2,000)" in an English locale.
	 */
	private int counter = 1;

	public MetabolicDownloadMapsRunnable(MetabolicPathMainComposite metabolicView, List<SequenceEnzyme> listSequenceEnzyme, Collection<EnzymePathway> listMapNames) {
		
		this.metabolicView = metabolicView;
		this.listSequenceEnzyme = listSequenceEnzyme;
		this.listMapNames = listMapNames;
		this.metabolicUtils = new MetabolicPathUtils();
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {

		monitor.beginTask("Download metabolic maps", listMapNames.size());

		for(final EnzymePathway pathway: listMapNames) {
			
			monitor.subTask("Downloading map (" + decimalFormat.format(counter++) + "/" + decimalFormat.format(listMapNames.size()) + "): " + pathway.getMapID());
			
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					
					List<SequenceEnzyme> matchingEnzymes = pathway.getMatchingEnzymes();
					// Sorting must come before colouring, because assignColors hands out colours
					// by list position and the heaviest enzymes should receive the first colours.
					metabolicUtils.assignWeightsAndSort(matchingEnzymes);
					
					/* Assign Color Codes */
					metabolicUtils.assignColors(matchingEnzymes, metabolicView.getColorMode());
		
					String map = pathway.getMapID();
					File imageFile = new File(metabolicView.getProjectPath() + File.separator + map + KeggViewer.KEGG_EXTENSION);
		
					// Images already present are reused, so only missing maps are fetched.
					if(!imageFile.exists()) {
		
						try {
			
							// DOWNLOAD A MAP
							metabolicView.getCompositeForm().getCompositeBrowser()
								.downloadMap(map, imageFile, matchingEnzymes);
		
						} catch(Exception e) {
							// A failed map is only printed, and the loop goes on to the next one.
							e.printStackTrace();
						}
					}
					
				}
				
			});
			
			monitor.worked(1);
			
			// check if the cancel button was pressed
			if(monitor.isCanceled()) {
				throw new InterruptedException();
			}
		}
	}

}
