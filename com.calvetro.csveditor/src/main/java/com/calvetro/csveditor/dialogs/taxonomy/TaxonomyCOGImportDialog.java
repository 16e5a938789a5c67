/*
 * Lets the user choose a folder holding the COG data files and, on OK, starts a background job
 * that imports them. create disables the OK button, and only validate enables it again. validate
 * runs on every edit of the folder text field, including the text set by browseFolder. It requires
 * an existing, listable directory that contains every file named in COGParser.COGFILES.
 */
package com.calvetro.csveditor.dialogs.taxonomy;

import com.calvetro.csveditor.jobs.taxonomy.TaxonomyCogParserJob;
import com.calvetro.csveditor.model.taxonomy.COG.COGParser;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * {@link Dialog} for importing all needed COG database files
 */
public class TaxonomyCOGImportDialog extends TitleAreaDialog {

	private Text textSource;
	private Button buttonSource;

	public TaxonomyCOGImportDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		super.create();
		setTitle("Import COG data files");
		setMessage(
				"Import COG data into local database. \nCOG files can be downloaded from ftp://ftp.ncbi.nih.gov/pub/COG/COG/");
		// OK stays off until a folder passing validate has been entered.
		getButton(Dialog.OK).setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayout(new GridLayout());

		Composite composite = new Composite(compositeParent, SWT.NULL);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(composite, SWT.NULL);
		label.setText("COG file directory");
		GridData layoutData = new GridData();
		label.setLayoutData(layoutData);

		textSource = new Text(composite, SWT.SINGLE | SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textSource.setLayoutData(layoutData);

		buttonSource = new Button(composite, SWT.PUSH);
		buttonSource.setText("Browse");
		layoutData = new GridData();
		buttonSource.setLayoutData(layoutData);

		addListeners();

		return compositeParent;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Start to import COG data
	 */
	@Override
	protected void okPressed() {
		// The job gets the typed path and runs asynchronously; setUser(true) marks it as
		// user-initiated so progress is shown, and the dialog closes without waiting for it.
		TaxonomyCogParserJob job = new TaxonomyCogParserJob("Import COG data", textSource.getText());
		job.setUser(true);
		job.schedule();

		super.okPressed();
	}

	private void browseFolder() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		// Opens the chooser at the stored workspace preference; a cancelled chooser returns null
		// and leaves the text unchanged.
		String workspace = PreferenceManager.getInstance().get("workspace", "");
		if (workspace != null)
			dialog.setFilterPath(workspace);

		String res = dialog.open();
		if (res != null)
			textSource.setText(res);
	}

	private void addListeners() {
		buttonSource.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFolder();
			}
		});

		textSource.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
	}

	private boolean validate() {
		// OK is disabled and the error cleared first, so any early return leaves OK off with its
		// message shown.
		getButton(Dialog.OK).setEnabled(false);
		setErrorMessage(null);

		if (textSource.getText().isEmpty()) {
			setErrorMessage("COG folder can not be empty");
			return false;
		}

		File directory = new File(textSource.getText());

		if (!directory.isDirectory()) {
			setErrorMessage("Can not find selected directory");
			return false;
		}

		String[] fileList = directory.list();
		if (fileList == null) {
			setErrorMessage("Can not read selected directory");
			return false;
		}
		int cogFilesFound = 0;

		// Arrays.binarySearch needs a sorted array, so the listing is sorted first; a negative
		// result means the name is absent, and matching is exact and case-sensitive.
		Arrays.sort(fileList);

		for (String cogFile : COGParser.COGFILES) {
			if (Arrays.binarySearch(fileList, cogFile) < 0) {
				setErrorMessage("Can not find required file: " + cogFile);
				return false;
			}
		}

		getButton(Dialog.OK).setEnabled(true);
		return true;
	}

}
