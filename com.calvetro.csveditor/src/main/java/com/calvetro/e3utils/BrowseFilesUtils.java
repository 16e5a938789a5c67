/*
 * Static SWT helpers that open a file or folder chooser and write the chosen path into a text
 * field, and list the files in a folder. Cancelling a dialog leaves the field unchanged.
 */
package com.calvetro.e3utils;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BrowseFilesUtils {

	/**
	 * singleFile selects a FileDialog, otherwise a DirectoryDialog. A cancelled dialog returns
	 * null and the text is left alone. Otherwise the caret moves to the end so the tail of a long
	 * path stays visible.
	 */
	public static void browseFile(Shell shell, Text textControl, boolean singleFile){
		if(singleFile){
			FileDialog dialog = new FileDialog(shell,SWT.OPEN);		
			String res = dialog.open();
			if(res != null){
				textControl.setText(res);
				textControl.setSelection(res.length());
			}
		}else{
			DirectoryDialog dialog = new DirectoryDialog(shell,SWT.OPEN); 		
			String res = dialog.open();
			if(res != null){
				textControl.setText(res);
				textControl.setSelection(res.length());
			}			
		}
	}

	public static void browseOutputFolder(Shell shell, Text textControl, String defaultPath){
			DirectoryDialog dialog = new DirectoryDialog(shell,SWT.SAVE); 	
			if(defaultPath != null && !defaultPath.isEmpty())
				dialog.setFilterPath(defaultPath);
			
			String res = dialog.open();
			if(res != null){
				textControl.setText(res);
				textControl.setSelection(res.length());
			}			
	
	}
	
	/**
	 * Keeps only regular files whose names don't start with "."; subfolders are dropped. listFiles
	 * returns null when the path is not a readable directory.
	 */
	public static File[] getFilesFromFolder(String filePath){
		File folder = new File(filePath);
		return folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if(pathname.isFile() && !pathname.getName().startsWith(".")){
					return true;
				}
				return false;
			}
		});
	}
}
