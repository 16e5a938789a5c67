/*
 * Column header selection listener that, on each click, asks the editor to toggle the state of its
 * column; the default-selection event does nothing.
 */
package com.calvetro.csveditor.jobs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class CsvColumnSelectionListener implements SelectionListener {

	private CSVEditor csvEditor;
	private TableViewerColumn tableColumn;
	/**
	 * Stored only for getIndex; widgetSelected does not use it.
	 */
	private int index;

	public CsvColumnSelectionListener(CSVEditor csvEditor, TableViewerColumn tableColumn, int index) {
		this.csvEditor = csvEditor;
		this.tableColumn = tableColumn;
		this.index = index;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		csvEditor.toggleStateForColumn(tableColumn);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public TableViewerColumn getTableViewerColumn() {
		return this.tableColumn;
	}

	public int getIndex() {
		return this.index;
	}

}
