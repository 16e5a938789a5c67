/*
 * Title-area dialog that shows candidate rows in a single-selection table and returns the row the
 * user picks. Rows arrive as lists of strings; a content provider turns the input list into an
 * array, and a label provider reads each cell by column position. Pressing OK records the chosen
 * row, so the caller can fetch it through getSelectedRow after the dialog closes.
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

public class CsvSelectIsoformMultiDialog extends TitleAreaDialog {

	private TableViewer tableViewer;
	private String[] headers;
	private List<List<String>> listRows;
	/**
	 * Stays null until OK is pressed, so a cancelled dialog yields null.
	 */
	private List<String> selectedRow = null;

	public CsvSelectIsoformMultiDialog(Shell parentShell, String[] headers, List<List<String>> listRows) {
		super(parentShell);
		this.headers = headers;
		this.listRows = listRows;
	}

	@Override
	public void create() {
		// The title and message are set after super.create because the title area is built there.
		super.create();
		setTitle("Isoform selection");
		setMessage("Select isoform from list");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		// window border
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.getShell().setText("Select sequence");

		// composite
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// create viewer control
		tableViewer = new TableViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.widthHint = 600;
		layoutData.heightHint = 200;
		tableViewer.getTable().setLayoutData(layoutData);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		// create viewer columns
		createColumns();
		// add viewer content and label providers
		addProviders();
		// load data
		tableViewer.setInput(listRows);

		return compositeParent;
	}

	private void createColumns() {
		// create index column
		TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
		col.getColumn().setText("Index");
		col.getColumn().setMoveable(false);
		col.getColumn().setWidth(30);
		// create rest of columns
		for (String h : headers) {
			col = new TableViewerColumn(tableViewer, SWT.NONE);
			col.getColumn().setText(h);
			col.getColumn().setMoveable(false);
			col.getColumn().setWidth(100);
		}
	}

	private void addProviders() {
		tableViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public Object[] getElements(Object inputElement) {
				@SuppressWarnings("unchecked")
				List<List<String>> tableRow = (ArrayList<List<String>>) inputElement;
				return tableRow.toArray(new Object[tableRow.size()]);
			}

			@Override
			public void dispose() {
				// DO NOTHING
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// DO NOTHING
			}
		});

		tableViewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {
				// DO NOTHING
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
				// DO NOTHING
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
				// DO NOTHING
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				@SuppressWarnings("unchecked")
				List<String> tableRow = (ArrayList<String>) element;
				// Reads the cell by table column position, so row entry 0 fills the Index column;
				// any <br> in a value becomes a line break.
				return tableRow.get(columnIndex).replace("<br>", "\n");
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
	}

	@Override
	protected void okPressed() {
		// Maps the selected table position back to its row element; with SWT.SINGLE at most one
		// row can be selected.
		int selectedIndex = tableViewer.getTable().getSelectionIndex();
		@SuppressWarnings("unchecked")
		List<String> row = (ArrayList<String>) tableViewer.getElementAt(selectedIndex);
		selectedRow = row;
		super.okPressed();
	}

	public List<String> getSelectedRow() {
		return selectedRow;
	}

}
