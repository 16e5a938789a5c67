package com.calvetro.csveditor;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This class defines the application's perspective
 */
public class Perspective implements IPerspectiveFactory {

	/**
	 * Creates layout
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		layout.setFixed(true);
	}
	
}
