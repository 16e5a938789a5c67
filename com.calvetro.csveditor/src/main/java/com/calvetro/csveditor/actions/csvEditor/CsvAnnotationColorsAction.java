package com.calvetro.csveditor.actions.csvEditor;

import com.calvetro.csveditor.dialogs.csvEditor.CsvAnnotationColorsDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action to show a dialog that enables users to define colors for annotations. If colors have already been
 * applied the colors will be removed from the {@code csvEditor}
 **/
public class CsvAnnotationColorsAction extends Action implements ActionFactory.IWorkbenchAction {

	public final static String TITLE = "Coloring annotations...";
	private CSVEditor csvEditor;

	/**
	 * Action to show a dialog for defining colors for annotations
	 * 
	 * @param csvEditor
	 *            the {@link CSVEditor}
	 */
	public CsvAnnotationColorsAction(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		setText(TITLE);
	}

	@Override
	public void run() {
		// Acts as a toggle. When colors are shown, running again clears them without opening the
		// dialog.
		if (csvEditor.isShowAnnotationColors()) {
			try {
				csvEditor.resetAnnotationColors();
				// Only turned off once the reset has completed.
				csvEditor.setShowAnnotationColors(false);
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				if (csvEditor.getDebug())
					e.printStackTrace();
			}
			return;
		}
		try {
			// Errors from the dialog are printed only in debug mode.
			CsvAnnotationColorsDialog dialog = new CsvAnnotationColorsDialog(csvEditor.getSite().getShell(), csvEditor);
			if (dialog.open() == Window.CANCEL)
				return;
			dialog.close();
		} catch (Exception ex) {
			if (csvEditor.getDebug())
				ex.printStackTrace();
		}
	}

	@Override
	public void dispose() {
	}
}
