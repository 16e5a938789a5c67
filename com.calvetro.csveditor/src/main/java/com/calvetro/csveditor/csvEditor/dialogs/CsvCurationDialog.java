/*
 * Provides a titled modal dialog that hosts `CsvCurationComposite` for the given editor. When OK
 * is pressed, it validates the inputs, runs the curation and then closes.
 */
package com.calvetro.csveditor.csvEditor.dialogs;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CsvCurationDialog extends TitleAreaDialog {
	private final String TITLE = "Curating annotated sequences";
	private final String MESSAGE = "";
	
	private CSVEditor csvEditor;
	
	private CsvCurationComposite composite;
	
	public CsvCurationDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	public void create() {
		super.create();
		setTitle(TITLE);
		setMessage(MESSAGE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		composite = new CsvCurationComposite(compositeParent, csvEditor);
		
		
		
		return compositeParent;
	}

	@Override
	protected void okPressed() {
		
		// A failed validation keeps the dialog open. Once `run` returns, even after an early
		// return from a parse warning, the dialog closes.
		if (!composite.validate())
			return;
		composite.run();
		
		super.okPressed();
	}
	

}
