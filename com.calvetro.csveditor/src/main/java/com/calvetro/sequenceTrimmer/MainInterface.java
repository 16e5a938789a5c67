/*
 * Starts an SWT program: builds a display and shell, opens and then closes a SequenceTrimmerDialog
 * given a fixed CSV file and column names, then shows the shell and runs the event loop until it
 * is disposed.
 */
package com.calvetro.sequenceTrimmer;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MainInterface {
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		SequenceTrimmerDialog dialog = new SequenceTrimmerDialog(shell, new File("/home/user/Escritorio/reserva/anotaciones.csv"), new String[]{"Name","Length","Depth","Best hit description","SWISSPROT","SP e-Value","Organism","Accession","Best hit database","protein code (GI_SP)","Subject mapping_1","Subject mapping_3","Score","e-value","Query-from","Query-to","Subject-from","Subject-to","Query frame","Query length (nuc)","Query length (aa)","Hit length (aa)","Align length","Similarity","Hsp/Query (nuc)","Hsp/Query (aa)","Hsp/Hit"});
		dialog.open();
		dialog.close();
		
		
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is pending, so the thread sleeps instead
			// of spinning.
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Runs only after the shell is disposed, releasing the display's system resources.
		display.dispose();
	}
}
