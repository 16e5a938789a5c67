/*
 * Wraps CsvMergeSequencesComposite in a titled JFace dialog. The form fills the dialog area, and
 * OK validates, runs the merge and then closes. main() opens the dialog on its own with no editor,
 * so the form appears without a prefilled path or columns.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CsvMergeSequencesDialog extends TitleAreaDialog {
	private final String TITLE = "Merge sequences with same annotation";
	private final String MESSAGE = "Merge sequences with same annotation for reconstructing larger transcripts.";

	private CSVEditor csvEditor;
	private CsvMergeSequencesComposite composite;
	
	public static void main(String[] args){
		Display display = new Display();
		Shell shell = new Shell(display);
		CsvMergeSequencesDialog dialog = new CsvMergeSequencesDialog(shell, null);
		dialog.open();
		
		shell.pack();
		shell.open();
		while (!shell.isDisposed()){
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * csvEditor may be null; it is passed unchanged to the composite.
	 */
	public CsvMergeSequencesDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		// super.create() builds the title area, so the title and message can only be set after it.
		super.create();
		setTitle(TITLE);
		setMessage(MESSAGE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		composite = new CsvMergeSequencesComposite(compositeParent, csvEditor);
		
		return compositeParent;
	}

	@Override
	protected void okPressed() {
		if (!composite.validate())
			return;
		composite.run();
		super.okPressed();
	}
}
