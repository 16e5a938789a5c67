/*
 * Shows a title-area dialog that hosts a SequenceTrimmerComposite for picking files, column
 * indices and trimming options, then turns those choices into a SequenceTrimmer run when OK is
 * pressed. createDialogArea must run before okPressed, because it creates the composite that
 * okPressed reads. A validation failure keeps the dialog open; a failed run is reported, but the
 * dialog still closes.
 */
package com.calvetro.sequenceTrimmer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SequenceTrimmerDialog extends TitleAreaDialog {

	/**
	 * Stays null until createDialogArea builds it, so okPressed depends on that call having
	 * happened.
	 */
	private SequenceTrimmerComposite stc;
	private String[] header;
	private File fileCsv;
	
	public SequenceTrimmerDialog(Shell parentShell, File fileCsv, String[] header) {
		super(parentShell);
		this.fileCsv = fileCsv;
		this.header = header;
	}
	
	/**
	 * Leaves fileCsv and header null, and those nulls are passed on to the composite.
	 */
	public SequenceTrimmerDialog(Shell parentShell) {
		super(parentShell);
		
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		Composite compositeParent = (Composite)super.createDialogArea(parent);
		
		compositeParent.setLayout(new GridLayout(1, false));
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		
		stc = new SequenceTrimmerComposite(compositeParent, fileCsv, header);
		
		return compositeParent;
	}
	
	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}
	
	
	/**
	 * Reads the settings from the composite, validates them and runs the
	 * sequence trimmer with a progress dialog before closing the dialog.
	 */
	@Override
	protected void okPressed() {
		Map<String, String> mapColumns = stc.getColumnIndices();
		File inputFasta = stc.getInputFasta();
		File inputCsv = stc.getInputCsv();
		File outputDir = stc.getOutputFolder();
		
		// Integer.parseInt throws NumberFormatException for a missing key or non-numeric text, and
		// this happens before validate, outside either try block.
		int nameIndex = Integer.parseInt(mapColumns.get("name"));
		int queryFrame = Integer.parseInt(mapColumns.get("queryFrame"));
		int queryStart = Integer.parseInt(mapColumns.get("queryStart"));
		int queryEnd = Integer.parseInt(mapColumns.get("queryEnd"));
		int hspQuery = Integer.parseInt(mapColumns.get("hspQuery"));
		int hspSubject = Integer.parseInt(mapColumns.get("hspSubject"));
		int selectedOption = stc.getOption();
		Float ratio1;
		Float ratio2;
		// Option 1 takes both ratios from the "a" fields; any other option value takes them from
		// the "b" fields.
		if(selectedOption == 1){
			ratio1 = stc.getRatio1a();
			ratio2 = stc.getRatio2a();
		}else{
			ratio1 = stc.getRatio2b();
			ratio2 = stc.getRatio1b();
		}
		
		SequenceTrimmer trimmer = new SequenceTrimmer(inputFasta, inputCsv, outputDir, hspQuery,
				hspSubject, ratio1, ratio2, nameIndex, queryStart, queryEnd, queryFrame, stc.getOperationFull(), stc.getOperationPartial(), stc.getOperationRelated(),
				stc.areNegativeFrameSequencesAlreadyReversed(), selectedOption, stc.getKeepFrames());

		// Validation runs before the progress dialog opens, so a bad setting shows its message and
		// returns without closing the dialog.
		try {
			trimmer.validate();
		} catch (Exception e1) {
			MessageDialog.openWarning(this.getShell(), "Sequence trimmer", e1.getMessage());
			return;
		}
		try {
			ProgressMonitorDialog pd = new ProgressMonitorDialog(getShell());
			// The first true forks the work onto a separate thread and the second makes it
			// cancelable; checked exceptions are wrapped because this run may only throw
			// InvocationTargetException or InterruptedException.
			pd.run(true, true, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                                                 InterruptedException
                {
                    try{
                        trimmer.run(monitor);
                    }catch(Exception e){
                            throw new InvocationTargetException(e);
                    }
                }
            });
		} catch (InvocationTargetException e) {
			// getTargetException unwraps the exception thrown by trimmer.run so its own message is
			// shown.
			MessageDialog.openWarning(this.getShell(), "Sequence trimmer", "Error: " + e.getTargetException().getMessage());
		} catch (InterruptedException e) {
		}		
		
		// Reached after success, a reported error or a cancel, so each of these closes the dialog.
		super.okPressed();
	}
	
	@Override
	public void create() {
		super.create();
		// This runs after super.create because the shell and title area exist only once it
		// returns.
		getShell().setText("Postprocessing");
		setTitle("Trim sequences");
	    setMessage("Trim sequences from a FASTA file using a worksheet");	
	}
}
