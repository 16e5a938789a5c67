package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.commons.SharedImages;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Column 0 shows only the check image and column 1 onward show the cell text.
 */
public class CSVLabelProvider
		implements
			ITableLabelProvider{

	// control the element's image
	private final Image CHECKED = SharedImages.CHECKENABLED;
	private final Image UNCHECKED = SharedImages.CHECKDISABLED;

	public CSVLabelProvider(){
	}

	@SuppressWarnings("unchecked")
	public Image getColumnImage(Object element, int columnIndex){
		// only display an image in, if we are in the first column
		if (columnIndex == 0){
			ArrayList<String> tableRow = (ArrayList<String>) element;
			// Same rule as the editor: only the exact string "0" is unchecked, and an empty string
			// shows as checked.
			if (tableRow.get(0).equals("0")){
				return UNCHECKED;
			} else {
				return CHECKED;
			}
		} else {
			return null;
		}
	}

	public void addListener(ILabelProviderListener listener){
	}

	public void dispose(){
	}

	public boolean isLabelProperty(Object element, String property){
		return false;
	}

	public void removeListener(ILabelProviderListener listener){
	}

	@SuppressWarnings("unchecked")
	public String getColumnText(Object element, int columnIndex){
		// the first column holds a boolean that tracks the checkbox state, do not display anything here
		if (columnIndex == 0){
			return null;
		} else {
			ArrayList<String> tableRow = (ArrayList<String>) element;
			try{
				String cellContent = tableRow.get(columnIndex);
				// Cells store line breaks as "<br>", so "a<br>b" displays on two lines.
				return cellContent.replace("<br>", "\n"); // would show line breaks in titles correctly
			} catch (Exception ex){
				// element has not been set can return null
				return null; 
			}
		}
	}
}
