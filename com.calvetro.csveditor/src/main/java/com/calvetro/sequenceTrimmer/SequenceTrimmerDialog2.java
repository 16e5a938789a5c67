/*
 * Hosts the trimming form in a titled dialog and turns an OK press into one trimming run.
 * createDialogArea builds the form from the CSV file and header given at construction. okPressed
 * reads the form, builds a SequenceTrimmer2, and stops with a warning if validation fails, leaving
 * the dialog open. Otherwise it runs the trimmer in a cancellable progress dialog, shows any
 * failure as a warning, and closes.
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

public class SequenceTrimmerDialog2 extends TitleAreaDialog {

	/**
	 * Created in createDialogArea, which runs during create, so okPressed can only be reached
	 * after it exists.
	 */
	private SequenceTrimmerComposite2 stc;
	private String[] header;
	private File fileCsv;

	public SequenceTrimmerDialog2(Shell parentShell, File fileCsv, String[] header) {
		super(parentShell);
		this.fileCsv = fileCsv;
		this.header = header;
	}

	/**
	 * Leaves the CSV file and header null, so the form starts with no prefilled CSV.
	 */
	public SequenceTrimmerDialog2(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayout(new GridLayout(1, false));
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The form receives the CSV and header passed to the first constructor, which are used for
		// prefilling and column detection.
		stc = new SequenceTrimmerComposite2(compositeParent, fileCsv, header);

		return compositeParent;
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}

	@Override
	protected void okPressed() {

		Map<String, String> mapColumns = stc.getColumnIndices();

		File inputFasta = stc.getInputFasta();
		File inputCsv = stc.getInputCsv();
		File outputDir = stc.getOutputFolder();

		// Indices come from getColumnIndices, so a column the user never assigned arrives here as
		// -1.
		int nameIndex = Integer.parseInt(mapColumns.get("name"));
		int queryFrame = Integer.parseInt(mapColumns.get("queryFrame"));
		int queryStart = Integer.parseInt(mapColumns.get("queryStart"));
		int queryEnd = Integer.parseInt(mapColumns.get("queryEnd"));
		int hspQuery = Integer.parseInt(mapColumns.get("hspQuery"));
		int hspSubject = Integer.parseInt(mapColumns.get("hspSubject"));

		// Ratios are parsed inside the getters, so non-numeric threshold text throws here, before
		// validation runs.
		final SequenceTrimmer2 trimmer = new SequenceTrimmer2(
				inputFasta, inputCsv, outputDir, hspQuery, hspSubject, stc.getHspQueryRatio(), stc.getHspHitRatio(), nameIndex, 
				queryStart, queryEnd, queryFrame,
				stc.getOperationFull(), stc.getOperationPartial(), stc.areNegativeFrameSequencesAlreadyReversed(),
				stc.getKeepFrames());
		// Validation runs before any work starts; a failure shows the exception message and
		// returns without calling super.okPressed, so the user can correct the form.
		try {
			trimmer.validate();
		} catch (Exception e1) {
			MessageDialog.openWarning(getShell(), "Sequence trimmer", e1.getMessage());
			return;
		}
		
		// fork=true runs the trimmer off the UI thread so the progress dialog stays responsive,
		// and cancelable=true shows a Cancel button that sets the monitor's cancel flag.
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
		try {
			pmd.run(true, true, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						trimmer.run(monitor);
					} catch (Exception e) {
						// IRunnableWithProgress allows only these two checked exceptions, so any
						// other failure is wrapped and unwrapped again through getCause below.
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Shows the trimmer's own message; the dialog still closes afterwards.
			MessageDialog.openWarning(getShell(), "Sequence trimmer", "Error: " + e.getCause().getMessage());
		} catch (InterruptedException e) {
			// cancelled by the user; the dialog is closed anyway
		}

		super.okPressed();
	}

	@Override
	public void create() {
		// The shell exists only after super.create, so the title texts must be set after it.
		super.create();
		getShell().setText("Sequence postprocessing");
		setTitle("Edit sequences");
		setMessage("Trim, mask and/or highlight regions in FASTA sequences using the annotations provided by the CSV file.");
	}

}
