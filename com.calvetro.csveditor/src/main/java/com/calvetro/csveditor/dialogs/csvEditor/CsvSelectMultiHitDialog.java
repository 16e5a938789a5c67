/*
 * Shows a list of rows in a single-selection table and lets the user pick one, with a title and
 * message set in the header area. The table has a leading Index column followed by one column per
 * header, and table column n shows element n of a row list. OK stores the selected row, which
 * callers read back with getSelectedRow.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CsvSelectMultiHitDialog extends TitleAreaDialog {

	private TableViewer tableViewer;

	private String[] headers;
	/**
	 * Each inner list is one row's cell texts: element 0 fills the Index column, so a row needs
	 * headers.length + 1 entries.
	 */
	private List<List<String>> listRows;

	/**
	 * Stays null until OK is pressed, and so remains null after a cancel.
	 */
	private List<String> selectedRow = null;
	private int subjectColumn;

	public CsvSelectMultiHitDialog(Shell parentShell, String[] headers, 
			List<List<String>> listRows, int subjectColumn) {
		super(parentShell);
		this.headers = headers;
		this.listRows = listRows;
		this.subjectColumn = subjectColumn;
	}

	@Override
	public void create() {
		super.create();
		setTitle("Select sequence");
		setMessage("Select hit from list");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.getShell().setText("Select sequence");

		// COMPOSITE LEVEL 2 - - - - - - - - - - - -
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// CREATE COMPONENTS - - - - - - - - - - - -

		// Viewer: table with the hits
		tableViewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.widthHint = 600;
		layoutData.heightHint = 200;
		tableViewer.getTable().setLayoutData(layoutData);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);

		createColumns();
		
		addProviders();

		tableViewer.setInput(listRows);
		return compositeParent;
	}
	
	private void createColumns() {
		// The Index column comes first, so header columns start at table column 1.
		TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
		col.getColumn().setText("Index");
		col.getColumn().setMoveable(false);
		col.getColumn().setWidth(30);

		for (String h : this.headers) {
			col = new TableViewerColumn(tableViewer, SWT.NONE);
			col.getColumn().setText(h);
			col.getColumn().setMoveable(false);
			col.getColumn().setWidth(100);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addProviders() {
		
		
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {}
			@Override
			public Object[] getElements(Object input) {
				// Precondition: the input must be an ArrayList, since other List types fail this
				// cast; its elements become the table rows in list order.
				List<List<String>> tableRow = (ArrayList) input;
				return tableRow.toArray(new Object[tableRow.size()]);
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Nothing
			}
		});
		
		
		tableViewer.setLabelProvider(new ITableLabelProvider() {
			
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			@Override
			public void dispose() {
				
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				List<String> tableRow = (ArrayList) element;
				// The column index reads the row list directly, and each "<br>" is shown as a line
				// break.
				return tableRow.get(columnIndex).replace("<br>", "\n");	
				}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void okPressed() {
		// The position in the table maps back to the input list element, because no sorter or
		// filter is set on the viewer.
		int selectedIndex = tableViewer.getTable().getSelectionIndex();
		selectedRow = (ArrayList<String>) tableViewer.getElementAt(selectedIndex);
		super.okPressed();
	}

	public List<String> getSelectedRow() {
		return selectedRow;
	}
}
