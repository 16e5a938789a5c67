/*
 * Composite where the user picks single-file or folder input with radio buttons, chooses the input
 * path and an output folder through dialogs, and then reads the choices back. Each row of the
 * three-column grid is a label, a read-only text field and a Browse button. The input Browse opens
 * a file or folder dialog depending on the radio selected at click time. The output Browse starts
 * in a folder derived from the input path. getInputFileList turns the input text into files: the
 * folder's visible regular files, or a single File.
 */
package com.calvetro.e3utils;

import com.calvetro.utils.FilenameUtils;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MultiFileInput extends Composite {

	private Button buttonInputSingle;
	private Button buttonInputMulti;	
	
	private File fileInput;
	private Text textInput;
	private Text textOutput;
	
	public static final int INPUT_MODE_SINGLE = 0;
	public static final int INPUT_MODE_MULTI = 1;
	
	/**
	 * A non-null fileInput preselects single-file mode and fills the input field with its absolute
	 * path; null preselects folder mode.
	 */
	public MultiFileInput(Composite parent, int style, File fileInput){
		super(parent, style);
		this.fileInput = fileInput;
		
		// Three columns per row (label, text, button); the radio group and the final separator
		// span all three.
		GridLayout layout = new GridLayout(3, false);
		layout.marginBottom = 20;		
		this.setLayout(layout);	
		
		Group groupInput = new Group(this, SWT.NONE);
		groupInput.setText("Input mode: ");
		groupInput.setLayout(new GridLayout(2, false));
		groupInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));		
		
		buttonInputSingle = new Button(groupInput, SWT.RADIO);
		buttonInputSingle.setText("Single file");
		buttonInputSingle.setSelection(fileInput != null);		
		buttonInputSingle.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		buttonInputMulti = new Button(groupInput, SWT.RADIO);
		buttonInputMulti.setText("Folder with multiple files");
		buttonInputMulti.setSelection(fileInput == null);		
		buttonInputMulti.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Label label = new Label(this, SWT.NONE);
		label.setText("Input source:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// The field is read-only, so it changes only through the constructor or the Browse dialog.
		textInput = new Text(this, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		textInput.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		((GridData)textInput.getLayoutData()).widthHint = 300;
		if(fileInput != null){
			textInput.setText(fileInput.getAbsolutePath());
			textInput.setSelection(fileInput.getAbsolutePath().length()-1);			
		}
		
		Button button = new Button(this, SWT.PUSH);
		button.setText("Browse");
		button.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The radio is read on each click, so switching modes changes the dialog type
				// without rebuilding anything.
				BrowseFilesUtils.browseFile(MultiFileInput.this.getShell(), textInput, buttonInputSingle.getSelection());				
			}
		});
		
		Label label1 = new Label(this, SWT.NONE);
		label1.setText("Output folder: ");
		label1.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		textOutput = new Text(this, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
		textOutput.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));
		((GridData)textOutput.getLayoutData()).widthHint = 300;
		
		Button buttonBrowseOutput = new Button(this, SWT.PUSH);
		buttonBrowseOutput.setText("Browse");
		buttonBrowseOutput.setLayoutData(new GridData(SWT.BEGINNING,SWT.CENTER,false,false));
		
		buttonBrowseOutput.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The starting folder is whatever FilenameUtils.getPath returns for the current
				// input text; browseOutputFolder ignores it when it is null or empty.
				BrowseFilesUtils.browseOutputFolder(MultiFileInput.this.getShell(), textOutput, FilenameUtils.getPath(textInput.getText()));				
			}
		});		
		
		Label label2 = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		label2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));		
	}
	
	public Text getInputControl(){
		return textInput;
	}
	
	public String getInputPath(){
		return textInput.getText();
	}
	
	public String getOutputPath(){
		return textOutput.getText();
	}
	
	/**
	 * Returns the File passed to the constructor, not any path browsed since; getInputPath and
	 * getInputFileList reflect the current field.
	 */
	public File getFileInput(){
		return fileInput;
	}
	
	public int getInputMode(){
		if(buttonInputMulti.getSelection()){
			return INPUT_MODE_MULTI;
		}
		return INPUT_MODE_SINGLE;
	}
	
	/**
	 * Folder mode delegates to getFilesFromFolder, which can return null. Single mode wraps the
	 * text in a one-element array without checking that the file exists.
	 */
	public File[] getInputFileList(){
		if(buttonInputMulti.getSelection()){
			return BrowseFilesUtils.getFilesFromFolder(textInput.getText());
		}
		return new File[]{new File(textInput.getText())};
	}
}
