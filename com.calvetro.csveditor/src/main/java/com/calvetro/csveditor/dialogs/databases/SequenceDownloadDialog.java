/*
 * Collects which worksheet columns hold the GI key, the strand and, optionally, the start and end
 * positions, plus an output folder. It then hands the editor's checked rows to an
 * EntrezSequenceDownloader in "fasta" format. createDialogArea builds the widgets and preselects
 * combos by matching column names. okPressed validates the input, runs the download inside a
 * progress dialog on the UI thread, and closes the dialog afterwards even when the download
 * failed. All four combos share the visibleColumns array read once in the constructor, while the
 * download resolves columns by name through the editor.
 */
package com.calvetro.csveditor.dialogs.databases;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.EntrezSequenceDownloader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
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

public class SequenceDownloadDialog extends TitleAreaDialog {

	/**
	 * Used as the shell text, the title-area title and the title of every warning popup.
	 */
	private final String TITLE = "Sequence download";
	
	private CSVEditor csvEditor;
	private Text textCodes;
	private Text textOutput;
	private Text textPadding;
	private Button buttonOutput;	
	private Button buttonFull;
	private Button buttonCore;
	/**
	 * Starting folder for the Browse dialog; when null the directory dialog opens at its own
	 * default location.
	 */
	private String downloadDirectory;
	private Combo comboKey;
	private Combo comboStrand;
	private Combo comboStart;
	private Combo comboEnd;
	/**
	 * Shared item list for all four combos, and the array getIndexForKey scans, so a combo index i
	 * names visibleColumns[i].
	 */
	private String[] visibleColumns;
	
	public SequenceDownloadDialog(Shell parentShell, CSVEditor csvEditor, String downloadDirectory) {
		super(parentShell);
		this.csvEditor = csvEditor;
		this.downloadDirectory = downloadDirectory;
		
		// Read here, before createDialogArea runs, because both the combos and createGroupPosition
		// fill themselves from it; it is not refreshed if the editor's columns change later.
		visibleColumns = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true);
	}
		
    @Override
    protected Control createDialogArea(Composite parent) {

    	// Setup composite from super
    	Composite compositeParent = (Composite) super.createDialogArea(parent);
    	compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	parent.getShell().setText(TITLE);
    	
    	
    	// Setup composite
		Composite composite = new Composite(compositeParent, SWT.NONE);
		// Three columns: label, field and Browse button; the combo rows span two cells so each row
		// fills the grid.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(layoutData);	
		
		
		// Combo for key column
		Label labelKey = new Label(composite, SWT.NONE);
		labelKey.setText("GI");
		comboKey = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboKey.setItems(visibleColumns);	
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		comboKey.setLayoutData(layoutData);

		
		// Combo for strand column
		Label labelStrand = new Label(composite, SWT.NONE);
		labelStrand.setText("Strand");
		comboStrand = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboStrand.setItems(visibleColumns);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		comboStrand.setLayoutData(layoutData);
		
			
		// Create group for sequence position
		Group groupPosition = createGroupPosition(composite);
		layoutData = new GridData();
		// The Options group spans all three grid columns so its own FormLayout gets the full
		// width.
		layoutData.horizontalSpan = 3;
		groupPosition.setLayoutData(layoutData);
		
		
		// Text for setting output folder
		Label labelOutput = new Label(composite, SWT.NONE);
		labelOutput.setText("Output folder");	
		
		// Read-only, so the path can only be set through Browse; validate rejects it while still
		// empty.
		textOutput = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textOutput.setLayoutData(layoutData);
		
		buttonOutput = new Button(composite, SWT.PUSH);
		buttonOutput.setText("Browse");
		buttonOutput.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE);
				if(downloadDirectory != null) {
					dialog.setFilterPath(downloadDirectory);
				}
				// open returns null when the user cancels, and the previous text is then kept.
				String res = dialog.open();
				if(res != null) {
					textOutput.setText(res);
				}
			}
		});
		
		// Must run after createGroupPosition, because it also selects items in comboStart and
		// comboEnd, which are created there.
		initCombos();
        
		return compositeParent;
	}
	

	/**
	 * Lays out the Options group with a FormLayout in which each control is attached to the one
	 * before it. The position label is indented 40 pixels from the Core radio, the end and padding
	 * labels align left with it, and comboEnd aligns with comboStart.
	 */
	private Group createGroupPosition(Composite parent) {
		Group composite = new Group(parent, SWT.NONE);
		composite.setText("Options");
		
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		
		// Radio button for full sequence
		buttonFull = new Button(composite, SWT.RADIO);
		buttonFull.setText("Full sequence");
		FormData layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		buttonFull.setLayoutData(layoutData);
		// Full is the default, so validate skips the start, end and padding checks unless Core is
		// chosen.
		buttonFull.setSelection(true);
		
		// Radio button for core sequence
		buttonCore = new Button(composite, SWT.RADIO);
		buttonCore.setText("Core sequence");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonFull, 0);
		layoutData.left = new FormAttachment(buttonFull, 0, SWT.LEFT);
		buttonCore.setLayoutData(layoutData);

		// Combo for start position column
		Label labelStart = new Label(composite, SWT.NONE);
		labelStart.setText("Start position");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(buttonCore, 0);
		layoutData.left = new FormAttachment(buttonCore, 40, SWT.LEFT);
		labelStart.setLayoutData(layoutData);

		comboStart = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboStart.setItems(visibleColumns);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelStart, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelStart, 10);
		comboStart.setLayoutData(layoutData);
			
		// Combo for end position column
		Label labelEnd = new Label(composite, SWT.NONE);
		labelEnd.setText("End position");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelStart, 10);
		layoutData.left = new FormAttachment(labelStart, 0, SWT.LEFT);
		labelEnd.setLayoutData(layoutData);

		comboEnd = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		comboEnd.setItems(visibleColumns);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelEnd, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(comboStart, 0, SWT.LEFT);
		comboEnd.setLayoutData(layoutData);
		
		
		// Text for padding on each side of core sequence
		Label labelPadding = new Label(composite, SWT.NONE);
		labelPadding.setText("Get n extra residues:");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelEnd, 10);
		layoutData.left = new FormAttachment(labelEnd, 0, SWT.LEFT);
		labelPadding.setLayoutData(layoutData);

		textPadding = new Text(composite, SWT.BORDER | SWT.SINGLE);
		// Defaults to zero extra residues; run also treats an empty or unparsable value as 0.
		textPadding.setText("0");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelPadding, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelPadding, 10);
		// Fixed 40-pixel width, since the field only holds a short number.
		layoutData.width = 40;
		textPadding.setLayoutData(layoutData);


		return composite;
	}
	
	
	/**
	 * Preselects each combo whose expected header ("GI", "Subject frame", "Subject-from",
	 * "Subject-to") is present among the visible columns. A missing header leaves that combo
	 * unselected, which for the GI combo makes validate fail until the user picks one.
	 */
	private void initCombos() {
		
		int indexKey = getIndexForKey("GI");
		int indexStrand = getIndexForKey("Subject frame");
		int indexStart = getIndexForKey("Subject-from");
		int indexEnd = getIndexForKey("Subject-to");
		
		if(indexKey != -1) {
			comboKey.select(indexKey);
		}
		if(indexStrand != -1) {
			comboStrand.select(indexStrand);
		}
		if(indexStart != -1) {
			comboStart.select(indexStart);
		}
		if(indexEnd != -1) {
			comboEnd.select(indexEnd);
		}
	}
	
	
	/**
	 * Linear, case-insensitive scan returning the first match. For example, columns ["Query",
	 * "gi", "Subject-to"] with key "GI" return 1, and a key matching nothing returns -1.
	 */
	private int getIndexForKey(String key) {

		for(int i=0; i<visibleColumns.length; i++) {
			if(visibleColumns[i].equalsIgnoreCase(key)) {
				return i;
			}
		}
	
		return -1;
	}
	

	/**
	 * The buttons exist only after super.create, so the title, message and OK state are set here
	 * rather than in the constructor.
	 */
	public void create() {
		super.create();
		setTitle(TITLE);
		setMessage("Downlodad sequences contained in a workesheet by its GI from NCBI");
		// OK stays enabled; all checks happen in okPressed.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}
	

	/**
	 * A failed validation returns early and keeps the dialog open with the error in the title
	 * area. Download errors appear as a warning popup and interruptions are swallowed; in both
	 * cases the dialog is closed afterwards.
	 */
	protected void okPressed() {

		if(!validate()) {
			return;
		}
		
		try {
			run();
		} 
		catch (InvocationTargetException e) {
			// Prefers the wrapped cause so the popup shows the downloader's own message instead of
			// the wrapper's.
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			MessageDialog.openWarning(getShell(), TITLE, "Failed: " + cause.getMessage());
		}
		catch(InterruptedException e) {}
		
		super.okPressed();
	}

	
	/**
	 * Clears any earlier error, then checks the key column, then the Core-only start, end and
	 * padding checks, then the output folder. It stops at the first failure and leaves that
	 * message in the title area. The strand combo is not checked here.
	 */
	private boolean validate() {
		
		setErrorMessage(null);
		
		if(comboKey.getSelectionIndex() == -1) {
			setErrorMessage("GI column cannot be null");
			return false;
		}

		
		if(buttonCore.getSelection()) {
			
			if(comboStart.getSelectionIndex() == -1) {
				setErrorMessage("Start column cannot be null");
				return false;
			}
			
			if(comboEnd.getSelectionIndex() == -1) {
				setErrorMessage("End column cannot be null");
				return false;
			}
			
			// An empty padding passes here. A value such as "-3" fails the sign check, and "abc"
			// throws NumberFormatException and gets the invalid-value message.
			if(textPadding.getText().length() > 0) {
				try {
					if(Integer.parseInt(textPadding.getText()) < 0) {
						setErrorMessage("Extra residues value must be positive");
						return false;
					}
				}
				catch(Exception ex) {
					setErrorMessage("Invalid value for extra residues");
					return false;
				}
				
			}
		}
		
		if(textOutput.getText().length() == 0) {
			setErrorMessage("Output folder cannot be null");
			return false;
		}
		// The path came from the directory dialog; here it only has to exist on disk.
		if(!new File(textOutput.getText()).exists()) {
			setErrorMessage("Invalid output folder");
			return false;
		}
		
		return true;
	}
	
	
	private void run() 
			throws InvocationTargetException, InterruptedException {
		
		// fork=false runs the runnable on the UI thread, which is what lets it read the widgets
		// directly; cancelable=false means the user cannot stop it from the progress dialog.
		new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {
					
			@Override
			public void run(IProgressMonitor monitor)  throws InvocationTargetException, InterruptedException {
	
				EntrezSequenceDownloader downloader = new EntrezSequenceDownloader();
				
				// Columns are resolved by the combo's text through the editor, not by combo index.
				int columnIndexStart = csvEditor.getColumnIndexForName(comboStart.getText());
				int columnIndexEnd = csvEditor.getColumnIndexForName(comboEnd.getText());
				int padding = 0;
				// Empty or non-numeric padding falls back to 0.
				try {
					padding = Integer.parseInt(textPadding.getText());
				}
				catch (Exception ex) {
					padding = 0;
				}
				
				// In Full mode the position columns are forced to -1 and the padding to 0,
				// whatever the position combos show.
				if(buttonFull.getSelection()) {
					columnIndexStart = -1;
					columnIndexEnd = -1;
					padding = 0;
				}
				
				
				List<Integer> listSelectedRows = csvEditor.getCheckedRowIndices(true, true);
		        
		        // With no checked rows only a warning is shown; run then returns normally and
		        // okPressed still closes the dialog.
		        if((listSelectedRows == null) || (listSelectedRows.size() == 0)) {
		        	
		        	MessageDialog.openWarning(getShell(), TITLE, "Please, select rows before downloading");
		        }
		        else {
		         
		        	// The choice of overload depends on whether comboStart has text, not on the
		        	// radio buttons. For example, with "Subject-from" preselected and Full
		        	// selected, the positional overload runs with start -1, end -1 and padding 0;
		        	// the key-only overload is used only when no start column is chosen.
		        	if(comboStart.getText().length() == 0) {
		        		downloader.download(csvEditor, 
								  csvEditor.getCheckedRowIndices(true, true),
								  csvEditor.getColumnIndexForName(comboKey.getText()),
								  textOutput.getText(), "fasta", monitor);
		        	}
		        	else {
		        		downloader.download(csvEditor, 
							csvEditor.getColumnIndexForName(comboKey.getText()),
							csvEditor.getColumnIndexForName(comboStrand.getText()),
							columnIndexStart, columnIndexEnd, padding,
							csvEditor.getCheckedRowIndices(true, true),
							textOutput.getText(), "fasta", monitor);
		        	}
		        }
			}
		});
	}
}
