/*
 * Toggles annotation colouring in the active CSV editor. When colours are shown, run resets them
 * and clears the flag only after the reset returns; when they are not shown, it opens the
 * annotation colours dialog for the editor. An interruption during the reset is ignored, and other
 * failures are printed only when the editor's debug flag is set.
 */
package com.calvetro.csveditor.actions;

import com.calvetro.csveditor.dialogs.csvEditor.CsvAnnotationColorsDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.actions.ActionFactory;

public class CsvAnnotationColorsAction extends Action implements ActionFactory.IWorkbenchAction  {
	public final static String TITLE = "Apply annotation colors...";
	
	/**
	 * Create the action.
	 */
	public CsvAnnotationColorsAction() {
		setText(TITLE);
	}
	
	/**
	 * Run the action
	 */
	public void run() {
		CSVEditor csvEditor = (CSVEditor)WorkspaceUtils.getActiveEditor();
		
		if (csvEditor == null) {
			CSVEditor.ErrorNoActiveEditor();
			return;
		}
		
		if (csvEditor.isShowAnnotationColors()) {
			try {
				csvEditor.resetAnnotationColors();
				// Only turned off once the reset has completed.
				csvEditor.setShowAnnotationColors(false);
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				if(csvEditor.getDebug())
				e.printStackTrace();
			}
			
			// Returning here keeps the dialog from opening in the same run, so one invocation
			// either turns colouring off or starts the dialog, never both.
			return;
		}
		
		// shows the annotation colors dialog
		try {
			CsvAnnotationColorsDialog dialog = new CsvAnnotationColorsDialog(csvEditor.getSite().getShell(), csvEditor);
			if (dialog.open() == CsvAnnotationColorsDialog.CANCEL) return;
			
			dialog.close();
		} catch (Exception e) {
			if(csvEditor.getDebug()){
				e.printStackTrace();
			}
			
		}
	}
	
	public void dispose() {
		
	}
}
