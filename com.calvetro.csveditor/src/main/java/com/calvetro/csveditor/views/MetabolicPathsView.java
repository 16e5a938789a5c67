/*
 * Hosts one closable tab per CSV editor, each holding a MetabolicPathMainComposite built from the
 * editor, the chosen column indexes and a color mode. createPartControl must run first, since
 * addData places its tabs in the folder created there. getWorkspaceDirectory gives the workspace
 * folder from preferences.
 */
package com.calvetro.csveditor.views;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.metabolicPathEditor.main.MetabolicPathMainComposite;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class MetabolicPathsView extends ViewPart {

	public final static String ID = "com.calvetro.gydbpro.views.MetabolicPathsView";
	public final static String TITLE = "Metabolic Paths";
	
	private static File workspaceDirectory = null;
	
	private CTabFolder tabFolder;
	
	/**
	 * The File is cached in a static field shared by all views; while the preference is empty it
	 * stays null and the preference is read again on the next call.
	 */
	public static File getWorkspaceDirectory() {
		if (workspaceDirectory==null) {
			String workspacePath = PreferenceManager.getInstance().get("workspace","");
			if (workspacePath!=null && workspacePath.length()>0) {
				workspaceDirectory = new File(workspacePath);
			} 
		}
		return workspaceDirectory;
	}
	
	@Override
	public void createPartControl(Composite parent) {			
		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setLayout(new FillLayout());				
	}

	@Override
	public void setFocus() {				
	}
	
	public void addData(CSVEditor csvEditor,
			int columnIndexSequence, 
			int columnIndexECs,
			int columnIndexE_value,
			int columnIndexSpecies,
			int colorMode) throws InvocationTargetException, InterruptedException {
		
		MetabolicPathMainComposite metabolicComposite = 
				new MetabolicPathMainComposite(tabFolder, 
						csvEditor, 
						columnIndexSequence, 
						columnIndexECs,
						columnIndexE_value,
						columnIndexSpecies,
						colorMode);		
		// setData runs before the tab item exists, so the composite is filled before it is shown.
		metabolicComposite.setData();
		
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setControl(metabolicComposite);
		// replaceAll takes a regex, so the dot matches any character before csv; "genes.csv"
		// becomes "genes".
		tabItem.setText(csvEditor.getTitle().replaceAll(".csv", ""));
		tabItem.setShowClose(true);
		
		tabFolder.showItem(tabItem);
		tabFolder.setSelection(tabItem);														
	}
	
	
}
