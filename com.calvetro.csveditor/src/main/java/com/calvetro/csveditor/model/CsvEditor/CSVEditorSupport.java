package com.calvetro.csveditor.model.CsvEditor;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowCheck;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowEdit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;

/**
 * Editing for one table column. Each row is an ArrayList<String>: index 0 holds the check flag
 * ("0" is unchecked, any other value is checked) and index 1 holds the 1-based row number.
 */
public class CSVEditorSupport
		extends
			EditingSupport{

	private CellEditor editor;
	private int column;
	private CSVEditor csvEditor;
	private TableViewer tableViewer;
	private boolean debug = false;

	public CSVEditorSupport(CSVEditor csvEditor, int col){
		super(csvEditor.getTableViewer());
		this.csvEditor = csvEditor;
		this.tableViewer = csvEditor.getTableViewer();
		this.column = col;
		this.debug = csvEditor.getDebug();
		// Column 0 toggles a checkbox, column 1 gets no editor because canEdit blocks it, and
		// every other column edits text.
		switch (col){
			case 0 :
				editor = new CheckboxCellEditor(tableViewer.getTable(), SWT.CHECK | SWT.READ_ONLY);
				break;
			case 1 :
				editor = null;
				break;
			default :
				editor = new TextCellEditor(tableViewer.getTable());
		}
	}

	protected boolean canEdit(Object element){
		if (column == 1)
			return false; // disable editing for column 1 (Row Number)
		else
			return true;
	}

	protected CellEditor getCellEditor(Object element){
		return editor;
	}

	@SuppressWarnings("unchecked")
	protected Object getValue(Object element){
		ArrayList<String> row = (ArrayList<String>) element;
		if (column == 0){ // if we are proccessing the first column
			// a String value of 0 is made to be displayed as an unchecked checkbox
			if (row.get(0).equals("0"))
				return false;
			else
				return true;
		} else
			return row.get(column);
	}

	@SuppressWarnings("unchecked")
	
	protected void setValue(Object element, Object value){
		ArrayList<String> row = (ArrayList<String>) element;
		// For column 0 the checkbox editor passes a Boolean, which never equals the stored String,
		// so that column never returns early here.
		String oldValue = row.get(column);
		// if no change was made, return immediately to prevent us from setting the modified property and making an unnecessary list entry
		if (oldValue.equals(value))
			return;
		if (column == 0){ // if we are proccessing the first column
			// The toggle flips the stored flag and ignores the passed value. Index 1 must parse as
			// an int, because a NumberFormatException here is not caught.
			int rowIndex = Integer.parseInt(row.get(1)) - 1; // get the number of the edited table row (-1 since it is 0-indexed)
			// a string value of 0 is made to be displayed as an unchecked checkbox
			if (oldValue.equals("0")){
				row.set(0, "1");
				csvEditor.getListActions().add(new CsvActionRowCheck(rowIndex, true));
			} else {
				row.set(0, "0");
				csvEditor.getListActions().add(new CsvActionRowCheck(rowIndex, false));
			}
		} else {
			row.set(column, value.toString());
			try {
				// assume no fasta sequence associated with this row
				int fastaRowIndex = -1;
				int fastaColIndex = -1;
				int rowIndex = Integer.parseInt(row.get(1)) - 1; // get the number of the edited table row (-1 since it is 0-indexed)
				if (!oldValue.equals(value)) {
					csvEditor.getListModifiedRecords().add(new CsvModifiedRecord(rowIndex, column, fastaRowIndex, fastaColIndex, oldValue, value.toString()));
					csvEditor.getListActions().add(new CsvActionRowEdit(rowIndex, column, oldValue, value.toString()));
				}
				csvEditor.setModified(true);
			} catch (Exception ex) {
				if (debug) ex.printStackTrace();
			}
		}
		// reload annotation colors (if they should be shown)
		if (csvEditor.isShowAnnotationColors()){
			try {
				// Recolouring runs after the cell value changes so the colours reflect the new
				// value.
				csvEditor.loadAnnotationColors();
			} catch (InterruptedException e) {

			} catch (InvocationTargetException e) {
				if (debug) e.printStackTrace();
			}
			csvEditor.setShowAnnotationColors(true);
		}
		// Notify the controller that its data has been updated
		getViewer().update(element, null);
	}
}
