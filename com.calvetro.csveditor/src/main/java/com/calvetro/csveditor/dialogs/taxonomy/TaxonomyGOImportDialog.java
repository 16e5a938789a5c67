/*
 * Lets the user pick a folder of GO data files and, once it holds every name in GOParser.GOFILES,
 * starts a background TaxonomyGOParserJob on that folder. The OK button is disabled in create and
 * stays disabled until validate passes. validate runs on every change to the path field, whether
 * the text is typed or filled in by the Browse chooser, and disables OK again before each run of
 * checks. Pressing OK schedules the job as a user job and closes the dialog without waiting for
 * the import.
 */
package com.calvetro.csveditor.dialogs.taxonomy;

import com.calvetro.csveditor.jobs.taxonomy.TaxonomyGOParserJob;
import com.calvetro.csveditor.model.taxonomy.GO.GOParser;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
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

public class TaxonomyGOImportDialog extends TitleAreaDialog {
  private Text textSource;
  private Button buttonSource;

  public TaxonomyGOImportDialog(Shell parentShell) {
    super(parentShell);
  }
  
  public void create() {
    super.create();
    // Set the title
    setTitle("Import GO data files");
    setMessage("Import GO data into local database. \nGO files can be downloaded from ftp://ftp.ncbi.nlm.nih.gov/gene/DATA/gene2go.gz");
    // Disabled here rather than in createDialogArea because the button bar only exists once
    // super.create() has built it.
    this.getButton(IDialogConstants.OK_ID).setEnabled(false);
  }
  
  protected Control createDialogArea(Composite parent) {
    Composite compositeParent = (Composite) super.createDialogArea(parent);
    compositeParent.setLayout(new GridLayout());
    Composite composite = new Composite(compositeParent,SWT.NONE);
    composite.setLayout(new GridLayout(3,false));
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label label = new Label(composite,SWT.NONE);
    label.setText("GO file directory");
    GridData layoutData = new GridData();
    label.setLayoutData(layoutData);
    textSource = new Text(composite,SWT.BORDER | SWT.SINGLE);
    layoutData = new GridData(GridData.FILL_HORIZONTAL);
    textSource.setLayoutData(layoutData);
    buttonSource = new Button(composite,SWT.PUSH);
    buttonSource.setText("Browse");
    layoutData = new GridData();
    buttonSource.setLayoutData(layoutData);
    addListeners();
    return compositeParent;
  }
  
  @Override
  protected void okPressed() {
    // The path is passed as typed; OK is enabled only after validate has found a readable
    // directory holding the required files.
    TaxonomyGOParserJob job = new TaxonomyGOParserJob("Import GO data",textSource.getText());
    job.setUser(true);
    job.schedule();
    super.okPressed();
  }
  
  private void browseFolder() {
    DirectoryDialog dialog = new DirectoryDialog(this.getShell());
    // The chooser starts in the stored workspace preference, with an empty string as the default
    // value.
    String workspace = PreferenceManager.getInstance().get("workspace","");
    if(workspace != null)
      dialog.setFilterPath(workspace);
    String res = dialog.open();
    if (res != null) {
      // setText fires the modify listener, so a chosen folder is validated at once.
      this.textSource.setText(res);
    }
  }
  
  private void addListeners() {
    buttonSource.addSelectionListener(new SelectionAdapter() {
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
    // OK starts disabled on each run and is enabled again only if every check below passes.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
    setErrorMessage(null);
    if(textSource.getText().isEmpty()) {
      setErrorMessage("GO folder can not be empty");
      return false;
    }
    File directory = new File(textSource.getText());
    if(!directory.isDirectory()) {
      setErrorMessage("Can not find selected directory");
      return false;
    }
    String[] fileList = directory.list();
    if(fileList == null) {
      setErrorMessage("Can not read selected directory");
      return false;
    }
    // binarySearch needs a sorted array. With the listing [b, a], a search for a may miss it;
    // after sorting to [a, b], it is found at index 0.
    Arrays.sort(fileList);
    // Checks all requiredFile are found in the folder
    for(String requiredFile:GOParser.GOFILES) {
      // A negative result means the file is absent. The first missing name is reported and
      // checking stops.
      if(Arrays.binarySearch(fileList,requiredFile) < 0) {
        setErrorMessage("Can not find required file: " + requiredFile);
        return false;
      }
    } 
    getButton(IDialogConstants.OK_ID).setEnabled(true);
    return true;
  }
}
