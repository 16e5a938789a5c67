/*
 * Shows a list of names as a checkable table with a Select all box below it, and reports which
 * names are checked. The constructor checks each row whose text appears in checkedNames, then sets
 * Select all from checkSelectAllState. Two listeners keep them in step: Select all checks or
 * unchecks every row, and any table selection, including toggling a row's box, recomputes whether
 * Select all should be on.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class ColumnTableComposite extends Composite {
	
	private Button buttonSelectAll;
	private TableViewer tableViewer;
	
	public ColumnTableComposite(Composite parent, int style, List<String> columnNames, List<String> checkedNames) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		setLayout(layout);
		
		tableViewer = new TableViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.heightHint = 200;
		
		tableViewer.getTable().setLayoutData(layoutData);
		tableViewer.getTable().setLinesVisible(true);
		
		addProviders();
		tableViewer.setInput(columnNames);
		
		// Sorting lets binarySearch find each row name, and it reorders the caller's list in
		// place; if several rows share a name that is present, all of them are checked.
		Collections.sort(checkedNames);
		for (int i = 0; i < tableViewer.getTable().getItemCount(); i++) {
			int index = Collections.binarySearch(checkedNames,tableViewer.getTable().getItem(i).getText());
			
			if (index >= 0) {
				tableViewer.getTable().getItem(i).setChecked(true);
			} else {
				tableViewer.getTable().getItem(i).setChecked(false);
			}
		}
		
		buttonSelectAll = new Button(this, SWT.CHECK);
		buttonSelectAll.setText("Select all");
		layoutData = new GridData();
		buttonSelectAll.setLayoutData(layoutData);
		// With no rows, checkSelectAllState finds nothing unchecked, so Select all starts checked.
		buttonSelectAll.setSelection(checkSelectAllState());
		// listeners
		addListeners();
	}
	
	private void addProviders() {
		// Content provider
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public Object[] getElements(final Object inputElement) {
				
				// Each list element becomes one row, and its toString is the text of the single
				// column.
				return ((List<String>) inputElement).toArray(new String[((List<String>) inputElement).size()]);
			}
		});
		// Label provider
		tableViewer.setLabelProvider(new ITableLabelProvider() {
			
			@Override
			public void removeListener(final ILabelProviderListener listener) {
			}
			
			@Override
			public boolean isLabelProperty(final Object element, final String property) {
				return false;
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public void addListener(final ILabelProviderListener listener) {
			}
			
			@Override
			public String getColumnText(final Object element, final int columnIndex) {
				return element.toString();
			}
			
			@Override
			public Image getColumnImage(final Object element, final int columnIndex) {
				return null;
			}
		});
	}
	
	private void addListeners() {
		buttonSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Sets every row to the box's new state.
				checkAll(buttonSelectAll.getSelection());
				checkSelectAllState();
			}
		});
		
		tableViewer.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Fires on row selection as well as on check toggles; a single unchecked row turns
				// Select all off.
				buttonSelectAll.setSelection(checkSelectAllState());
			}
		});
		
	}
	
	private void checkAll(final boolean option) {
		int itemCount = tableViewer.getTable().getItemCount();
		for (int i = 0; i < itemCount; i++) {
			tableViewer.getTable().getItem(i).setChecked(option);
		}
	}
	
	private boolean checkSelectAllState() {
		for (TableItem item : tableViewer.getTable().getItems()) {
			if (!item.getChecked()) {
				return false;
			}
		}
		return true;
	}
	
	public int getItemCount() {
		return tableViewer.getTable().getItemCount();
	}
	
	/**
	 * The index must lie between 0 and getItemCount() minus one, or the table throws.
	 */
	public String getItem(final int index) {
		return tableViewer.getTable().getItem(index).getText();
	}
	
	/**
	 * Returns, in table order, the names whose check state equals the argument, so false gives the
	 * unchecked ones; each call builds a new list.
	 */
	public List<String> getNamesByState(final boolean checked) {
		List<String> listCheckedNames = new ArrayList<String>();
		for (TableItem ti : tableViewer.getTable().getItems()) {
			if (ti.getChecked() == checked) {
				listCheckedNames.add(ti.getText());
			}
		}
		return listCheckedNames;
	}
}
