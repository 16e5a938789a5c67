/*
 * Collects the settings for converting database identifiers in one column of the open CSV editor
 * from one DBFormat to another, then runs the conversion behind progress dialogs. createDialogArea
 * builds the widgets. okPressed checks them with validate, reads the chosen indices and formats,
 * and calls switchFormat, which converts the open file into an existing column or a newly appended
 * one. When a batch folder is chosen, switchFormatBatch first counts lines in that folder's files
 * and converts each of them except the open file, and switchFormat then still converts the open
 * file. Failures while setting up or running a runnable are shown as message boxes instead of
 * being thrown.
 */
package com.calvetro.csveditor.dialogs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.taxonomy.SwitchDbFormatHTTPBatchRunnable;
import com.calvetro.csveditor.jobs.taxonomy.SwitchDbFormatHTTPRunnable;
import com.calvetro.csveditor.model.CountLinesRunnable;
import com.calvetro.csveditor.model.CsvEditor.CSVLabelProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TaxonomyGISwitchDialog extends TitleAreaDialog {
  /**
   * Shown as the dialog title and reused as the caption of every warning and information box
   * below.
   */
  private final String TITLE = "Switch database identifier formats";
  private CSVEditor csvEditor;
  private Combo listColumnFrom;
  private Combo listColumnTo;
  private Combo listFormatFrom;
  private Combo listFormatTo;
  private Text textColumnTo;
  private Text textBatch;
  private Button buttonColumnTo;
  private Button buttonColumnNew;
  private Button buttonBatch;
  private Button buttonBatchYes;
  private Button buttonBatchNo;
  /**
   * Copied from the editor at construction; when true, caught exceptions print their stack traces
   * before the user sees any message.
   */
  private boolean debug = false;

  public TaxonomyGISwitchDialog(Shell parentShell, CSVEditor csvEditor) {
    super(parentShell);
    this.csvEditor = csvEditor;
    this.debug = csvEditor.getDebug(); 
  }
  
  @Override
  public void create() {
    // super.create() must run first because it builds the shell and title area that the following
    // setters write to.
    super.create();
    // Set the title
    getShell().setText("Functional annotation"); //$NON-NLS-1$
    setTitle(TITLE);
    setMessage("Switch among several database identifier formats. New identifiers can replace any existing column or can be added in a new column."); //$NON-NLS-1$
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite compositeParent = (Composite) super.createDialogArea(parent);
    compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    Composite composite = new Composite(compositeParent,SWT.NONE);
    // Each row holds four cells: a label, a combo, a label, a combo. The separator and the batch
    // group span all four.
    GridLayout layout = new GridLayout(4,false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    composite.setLayout(layout);
    GridData layoutData = new GridData();
    //-----------------------------------------
    // SWITCH DATABASE
    // Column from
    Label labelColumnFrom = new Label(composite,SWT.NONE);
    labelColumnFrom.setText("Select column from: ");
    listColumnFrom = new Combo(composite,SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
    // Both column combos are filled from the same call, so a given selection index names the same
    // column in either list.
    listColumnFrom.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true,false,true));
    // Format from
    Label labelFormatFrom = new Label(composite,SWT.NONE);
    labelFormatFrom.setText("Format from:");
    listFormatFrom = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
    // Items are added in DBFormat.values() order, which okPressed relies on to turn a selection
    // index straight back into an enum constant.
    for(DBFormat db:DBFormat.values())
      listFormatFrom.add(db.getDescription());
    
    // Horizontal bar
    Label labelSeparator = new Label(composite,SWT.SEPARATOR | SWT.HORIZONTAL);
    layoutData = new GridData(GridData.FILL_HORIZONTAL);
    layoutData.horizontalSpan = 4;
    layoutData.verticalIndent = 5;
    labelSeparator.setLayoutData(layoutData);
    
    // Column to
    buttonColumnTo = new Button(composite,SWT.RADIO);
    buttonColumnTo.setText("Select column to:");
    // Writing into an existing column is the default target; addListeners keeps this radio and the
    // new-column radio in step.
    buttonColumnTo.setSelection(true);
    listColumnTo = new Combo(composite,SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
    listColumnTo.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true,false,true));
    // List format to 
    Label labelFormatTo = new Label(composite,SWT.NONE);
    labelFormatTo.setText("Format to:");
    listFormatTo = new Combo(composite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
    for(DBFormat db:DBFormat.values())
      listFormatTo.add(db.getDescription());
    // Column new 
    buttonColumnNew = new Button(composite,SWT.RADIO);
    buttonColumnNew.setText("Create new column:");
    textColumnTo = new Text(composite,SWT.BORDER | SWT.SINGLE);
    layoutData = new GridData(GridData.FILL_HORIZONTAL);
    textColumnTo.setLayoutData(layoutData);
    //-----------------------------------------
    
    Group groupBatch = createBatchGroup(composite,SWT.NONE);
    layoutData = new GridData(GridData.FILL_HORIZONTAL);
    layoutData.horizontalSpan = 4;
    layoutData.verticalIndent = 20;
    groupBatch.setLayoutData(layoutData);
    // Listeners
    addListeners();
    return composite;
  }
  
  private Group createBatchGroup(Composite parent, int style) {
    Group group = new Group(parent,style);
    group.setText("Parse files in batch mode (Optional)");
    GridLayout layout = new GridLayout(3,false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    group.setLayout(layout);

    buttonBatchYes = new Button(group,SWT.RADIO);
    buttonBatchYes.setText("Select folder:");
    buttonBatchYes.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The folder field and Browse button are enabled only while batch mode is chosen;
        // buttonBatchNo's listener disables them again.
        textBatch.setEnabled(true);
        buttonBatch.setEnabled(true);
      }
    });
    // Read-only, so the folder path can only come from the Browse button.
    textBatch = new Text(group,SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
    textBatch.setEnabled(false);
    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
    textBatch.setLayoutData(layoutData);
    buttonBatch = new Button(group,SWT.PUSH);
    buttonBatch.setText("Browse");
    buttonBatch.setEnabled(false);
    buttonBatch.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        DirectoryDialog dialog = new DirectoryDialog(getShell(),SWT.OPEN);
        String parentFolder = csvEditor.getCsvFile().getParent();
        // The chooser opens in the folder that holds the editor's CSV file.
        dialog.setFilterPath(parentFolder);
        String res = dialog.open();
        // Cancelling the chooser returns null and leaves any earlier path untouched.
        if(res == null)
          return;
        textBatch.setText(res);
        // Moves the caret to the end so the tail of a long path stays visible.
        textBatch.setSelection(textBatch.getText().length());
      }
    });
    buttonBatchNo = new Button(group,SWT.RADIO);
    buttonBatchNo.setText("Do not parse in batch mode");
    buttonBatchNo.setSelection(true);
    layoutData = new GridData();
    layoutData.horizontalSpan = 3;
    buttonBatchNo.setLayoutData(layoutData);
    buttonBatchNo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        textBatch.setEnabled(false);
        buttonBatch.setEnabled(false);
      }
    });
    // Every file in the folder receives the same column indices as the open file, which is why the
    // note asks for matching layouts.
    Label labelHelp = new Label(group,SWT.NONE);
    labelHelp.setText("Note: When parsing in batch mode, all files must have the same structure\nhaving the same columns in the same order");
    layoutData = new GridData();
    layoutData.horizontalSpan = 3;
    labelHelp.setLayoutData(layoutData);
    return group;
  }
  
  @Override
  protected void okPressed() {
    // validate must pass first, because a format combo left at -1 would make the DBFormat.values()
    // lookups below throw ArrayIndexOutOfBoundsException.
    if (!validate()) return;
    int columnFromIndex = listColumnFrom.getSelectionIndex();
    int columnToIndex = listColumnTo.getSelectionIndex();
    DBFormat formatFrom = DBFormat.values()[listFormatFrom.getSelectionIndex()];
    DBFormat formatTo = DBFormat.values()[listFormatTo.getSelectionIndex()];
    boolean createNewColumn = buttonColumnNew.getSelection();
    String newColumnName = textColumnTo.getText();
    if(buttonBatchNo.getSelection()) {
      // If not parsing in batch mode.
      try {
        // Combo indices are shifted by two for the open editor, so picking the first listed column
        // (index 0) passes 2. When a new column is requested, switchFormat replaces the target
        // index anyway. Cancellation is ignored.
        switchFormat(columnFromIndex + 2, columnToIndex + 2, formatFrom, formatTo,createNewColumn,newColumnName);
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {}
    }
    else {
      // If parsing in batch mode.
      switchFormatBatch(columnFromIndex, columnToIndex, formatFrom, formatTo, createNewColumn, newColumnName);
      try {
        switchFormat(columnFromIndex + 2, columnToIndex + 2, formatFrom, formatTo,createNewColumn,newColumnName);
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {}
    }
    // The editor is flagged as modified even when a conversion failed or was cancelled, and the
    // dialog then closes.
    csvEditor.setAsModified();
    super.okPressed();
  }
  
  private void switchFormat(int columnFromIndex,int columnToIndex,DBFormat formatFrom,DBFormat formatTo,boolean createNewColumn,String newColumnName) throws InvocationTargetException, InterruptedException {
    SwitchDbFormatHTTPRunnable switchRunnable = null;
    // An empty name falls through to the existing-column branch; validate already rejects an empty
    // name when the new-column radio is selected.
    if(createNewColumn && newColumnName.length() > 0) {
      // Appends the column after the last one, then looks up its index by name so the runnable
      // writes into it, and installs a fresh CSVLabelProvider on the viewer after the column
      // change.
      csvEditor.createColumns(new String[]{newColumnName},csvEditor.getColumnCount(),false,true);
      columnToIndex = csvEditor.getColumnIndexForName(newColumnName);
      csvEditor.getTableViewer().setLabelProvider(new CSVLabelProvider());
      try {
        switchRunnable = new SwitchDbFormatHTTPRunnable(csvEditor,columnFromIndex,columnToIndex,formatFrom,formatTo,newColumnName);
      } catch(Exception e) {
        if(debug) e.printStackTrace();
        // If building the runnable fails, the user is told the database cannot be reached, and
        // switchRunnable stays null.
        MessageDialog.openWarning(getShell(),TITLE,"Cannot connect with database. Please, try again later.");
      }
    }
    else {
      try {
        switchRunnable = new SwitchDbFormatHTTPRunnable(csvEditor,columnFromIndex,columnToIndex,formatFrom,formatTo);
      } catch(Exception e) {
        if(debug) e.printStackTrace();
        MessageDialog.openWarning(getShell(),TITLE,"Cannot connect with database. Please, try again later.");
      }
    }
    // Null here means construction failed and its warning has already been shown.
    if(switchRunnable == null)
      return;
    try {
      // Runs in a forked thread (first true) with a Cancel button (second true). The call blocks
      // until the runnable finishes or is cancelled.
      new ProgressMonitorDialog(getShell()).run(true,true,switchRunnable);
    } catch (InvocationTargetException e) {
      if(debug) e.printStackTrace();
      // The incompatible-formats cause gets its own message. Other failures get a general
      // warning.
      if(e.getCause() instanceof SwitchDbFormatHTTPRunnable.SwitchDbIncompatibleFormats)
        MessageDialog.openInformation(getShell(),TITLE,"Sorry, incompatible formats. Please, check your selection.");
      else
        MessageDialog.openWarning(getShell(),TITLE,"Conversion failed. Please, try again later.");
    } catch (InterruptedException e) {}
  }
  
  private void switchFormatBatch(int columnFromIndex,int columnToIndex,DBFormat formatFrom,DBFormat formatTo,boolean createNewColumn,String newColumnName) {
    // Counts lines in every entry of the folder, including the open file, and hands the per-file
    // map to the batch runnable. A failed or cancelled count is only logged, and the map is then
    // used as returned.
    CountLinesRunnable countRunnable = new CountLinesRunnable(new File(textBatch.getText()).listFiles());
    try {
      new ProgressMonitorDialog(getShell()).run(true, true, countRunnable);
    } catch (InvocationTargetException e) {
      if(debug) e.printStackTrace();
    } catch (InterruptedException e) {}
    Map<String,Integer> mapLines = countRunnable.getCountLinesPerFile();
    SwitchDbFormatHTTPBatchRunnable switchBatchRunnable = null;
    List<File> listFiles = new ArrayList<File>();
    File parentDirectory = new File(textBatch.getText());
    // The open file is left out, matched by absolute path, because okPressed converts it
    // separately through switchFormat.
    for(File f:parentDirectory.listFiles()) {
      if(!csvEditor.getCsvFile().getAbsolutePath().equals(f.getAbsolutePath()))
        listFiles.add(f);
    }
    // As in switchFormat, a non-empty name selects the constructor that also takes the new column
    // name.
    if(createNewColumn && newColumnName.length() > 0) {
      try {
        switchBatchRunnable = new SwitchDbFormatHTTPBatchRunnable(listFiles.toArray(new File[listFiles.size()]),mapLines,columnFromIndex,columnToIndex,formatFrom,formatTo,newColumnName);
      } catch(Exception e) {
        if(debug) e.printStackTrace();
        MessageDialog.openWarning(getShell(),TITLE,"Cannot connect with database. Please, try again later.");
      }
    } 
    else {
      try {
        switchBatchRunnable = new SwitchDbFormatHTTPBatchRunnable(listFiles.toArray(new File[listFiles.size()]),mapLines,columnFromIndex,columnToIndex,formatFrom,formatTo);
      } catch(Exception e) {
        if(debug) e.printStackTrace();
        MessageDialog.openWarning(getShell(),TITLE,"Cannot connect with database. Please, try again later.");
      }
    }
    if(switchBatchRunnable == null)
      return;
    try {
      // Debug is read from the editor again here rather than from the field.
      switchBatchRunnable.setDebug(csvEditor.getDebug());
      new ProgressMonitorDialog(getShell()).run(true, true, switchBatchRunnable);
    } catch (InvocationTargetException e) {
      if(debug) e.printStackTrace();
      if(e.getCause() instanceof SwitchDbFormatHTTPBatchRunnable.SwitchDbIncompatibleFormats)
        MessageDialog.openInformation(getShell(),TITLE,"Sorry, incompatible formats. Please, check your selection.");
      else
        MessageDialog.openWarning(getShell(),TITLE,"Conversion failed. Please, try again later.");
    } catch (InterruptedException e) {}
  }
  
  private void addListeners() {
    // A selection event on the name field marks the new-column radio and clears the
    // existing-column radio.
    textColumnTo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        buttonColumnNew.setSelection(true);
        buttonColumnTo.setSelection(false);
      }
    });
    // Choosing a target column switches the target back to an existing column.
    listColumnTo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        buttonColumnTo.setSelection(true);
        buttonColumnNew.setSelection(false);
      }
    });
  }
  
  /**
   * Checks run in this order and stop at the first failure, whose text appears as the title area's
   * error message; the message is cleared first so a passing run leaves none. A target column is
   * required only when its radio is chosen, and a new name must be non-empty and must not match an
   * existing column, which getColumnIndexForName signals with an index of 0 or more.
   */
  private boolean validate() {
    setErrorMessage(null);
    if (listColumnFrom.getSelectionIndex() == -1) {
      setErrorMessage("Select from data column");
      return false;
    }
    if (listFormatFrom.getSelectionIndex() == -1) {
      setErrorMessage("Select from column database type");
      return false;
    }    
    if(buttonColumnTo.getSelection() && listColumnTo.getSelectionIndex() == -1) {
      setErrorMessage("Select to data column");
      return false;
    }
    if(buttonColumnNew.getSelection()) {
      if(textColumnTo.getText().length() == 0) {
        setErrorMessage("Enter new column name");
        return false;
      }
      else if(csvEditor.getColumnIndexForName(textColumnTo.getText()) >= 0) {
        setErrorMessage("New column name already exists");
        return false;
      }
    }
    // With batch mode on, an empty or non-directory path fails; with batch mode off, the folder is
    // not checked.
    if(buttonBatchYes.getSelection() && !new File(textBatch.getText()).isDirectory()) {
      setErrorMessage("Select batch folder");
      return false;
    }
    if(listFormatTo.getSelectionIndex() == -1) {
      setErrorMessage("Select format to");
      return false;
    }
    return true;
  }
}
