/*
 * Lets the user rename the columns returned by the editor's getColumnNamesAsArray(true, true,
 * true) in a modal dialog. The constructor records each name with its index in a RenameRecord
 * list, and each record's new name starts equal to its old one. The dialog area shows that list in
 * a two-column table where only the new-name cell is editable, and edits are written straight into
 * the records. On OK, every changed name is checked against all column names before any rename
 * runs; only then does the editor rename each changed column in list order.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.editors.CSVEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

public class CsvRenameColumnDialog extends TitleAreaDialog {
	
	private final String				TITLE						= "Rename columns";
	
	private CSVEditor csvEditor;
	
	private Table						table;
	private TableViewer					tableViewer;
	
	/**
	 * Serves as the table's input. Rows appear in the order of the names array, and okPressed
	 * validates and renames in that same order.
	 */
	private List<RenameRecord>			listRecords;
	
	/**
	 * One table row: a column's index, its name when the dialog opened, and the name the user
	 * typed. The old name is also the key passed to renameColumn.
	 */
	class RenameRecord {
		private int index;
		private String oldName;
		private String newName;
		
		RenameRecord(int index, String oldName, String newName) {
			this.setIndex(index);
			this.setOldName(oldName);
			this.setNewName(newName);
		}
		
		public void setIndex(int index) {
			this.index = index; 
		}
		
		public int getIndex() {
			return this.index;
		}
		
		public void setOldName(String oldName) {
			this.oldName = oldName;
		}
		
		public String getOldName() {
			return this.oldName;
		}
		
		public void setNewName(String newName) {
			this.newName = newName;
		}
		
		public String getNewName() {
			return this.newName;
		}
		
	}

	public CsvRenameColumnDialog(CSVEditor csvEditor) {
		super(csvEditor.getSite().getShell());

		this.csvEditor = csvEditor;
		
		String[] checkedColumnNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, true, true);
		
		// Indices are looked up from the names, and the loop below pairs the two arrays by
		// position, so they are expected to match in length and order.
		int[] checkedColumnIndices = csvEditor.getEditorUtils2().getColumnIndicesAsArray(checkedColumnNames);
		
		listRecords = new ArrayList<RenameRecord>();
		for (int i = 0; i < checkedColumnNames.length; i++) {
			// The new name starts as the old name, so rows the user leaves untouched count as
			// unchanged and are skipped on OK.
			listRecords.add(new RenameRecord(checkedColumnIndices[i], checkedColumnNames[i], checkedColumnNames[i]));
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
	    final Composite compositeParent = (Composite) super.createDialogArea(parent);
	    getShell().setText(TITLE);
	    compositeParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    
	    // Container
	    final Composite composite = new Composite(compositeParent, SWT.NONE);
	    
	    final GridLayout layout = new GridLayout();
	    composite.setLayout(layout);	    
	    
	    final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
	    composite.setLayoutData(layoutData);
		
	    // Fields table
		table = new Table(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		tableViewer = new TableViewer(table);
		
		// Column 0 gets no editing support, so current names are read-only. Both columns are fixed
		// at 200 pixels and cannot be resized or moved.
		TableViewerColumn columnOld = new TableViewerColumn(tableViewer, SWT.NONE);
		columnOld.getColumn().setText("Current name");
		columnOld.getColumn().setResizable(false);
		columnOld.getColumn().setMoveable(false);
		columnOld.getColumn().setWidth(200);
		
		TableViewerColumn columnNew = new TableViewerColumn(tableViewer, SWT.NONE);
		columnNew.getColumn().setText("New name");
		columnNew.getColumn().setResizable(false);
		columnNew.getColumn().setMoveable(false);
		columnNew.getColumn().setWidth(200);

		try {
			columnNew.setEditingSupport(new EditingSupport(tableViewer) {
					
				@Override
				protected void setValue(Object element, Object value) {
					RenameRecord recordSelected = (RenameRecord) element;
					recordSelected.setNewName(value.toString());
					
					// Refreshes only this row so the label provider redraws the edited name. Until
					// okPressed, the record is the only place the edit is kept.
					tableViewer.update(element, null);
				}
				
				@Override
				protected Object getValue(Object element) {
					RenameRecord recordSelected = (RenameRecord) element;
					return recordSelected.getNewName();
				}
				
				@Override
				protected CellEditor getCellEditor(Object element) {
					return new TextCellEditor(tableViewer.getTable());
				}
				
				@Override
				protected boolean canEdit(Object element) {
					return true;
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			
		tableViewer.setLabelProvider(new ITableLabelProvider() {
			public void removeListener(ILabelProviderListener listener) {}
			
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			public void dispose() {}
			
			public void addListener(ILabelProviderListener listener) {}

			public String getColumnText(Object element, int columnIndex) {
				switch (columnIndex) {
					case 0:
						return ((RenameRecord) element).getOldName(); 
					
					case 1:
						return ((RenameRecord) element).getNewName(); 
				}
				
				return null;
			}
			
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
		
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
			
			public void dispose() { }
			
			public Object[] getElements(Object inputElement) {
				// The only input ever set is listRecords, an ArrayList, so the cast holds.
				return ((ArrayList<?>) inputElement).toArray();
			}
		});
		
		tableViewer.setInput(listRecords);
		
		initDialog();
		
		return compositeParent;
	}
	
	private void initDialog() {
		setTitle(TITLE);
		setMessage("Set new names for selected columns");
	}
	
	
	@Override
	protected void okPressed() {
		
		// Validate names
		List<String> allColumnNames = new ArrayList<String>(csvEditor.getEditorUtils2().getColumnNamesAsList(false, false, false));
		// The copy is sorted so binarySearch can be used. Sorting uses String natural order, so
		// names that differ only in case count as different names.
		Collections.sort(allColumnNames);
		
		int res = -1;
		for (RenameRecord rr: listRecords) {
			// Unchanged names always exist already
			if (rr.getOldName().equals(rr.getNewName())) {
				continue;
			}
			// Old names stay in the list, so a swap such as renaming A to B and B to A is rejected
			// because B still exists. With sorted [a, c] and new name b, binarySearch returns -2,
			// so b is inserted at index 1.
			res = Collections.binarySearch(allColumnNames, rr.getNewName()); 
			if (res >= 0) {
				this.setErrorMessage("Name '" + rr.getNewName() + "' already exists");
				// Returning without calling super.okPressed keeps the dialog open with the error
				// shown. No column has been renamed yet, because validation finishes before any
				// renaming starts.
				return;
			}
			// Keep the list sorted and include this new name so later rows cannot reuse it.
			allColumnNames.add(-(res + 1), rr.getNewName());
		}
		
		// Renames run one at a time. If one throws, the rest are skipped, earlier ones stay
		// applied, and after the warning the dialog still closes.
		try {
			for (RenameRecord rr: listRecords) {
				if (!(rr.getOldName().equals(rr.getNewName()))) {
					csvEditor.renameColumn(rr.getOldName(), rr.getNewName());
				}
			}
			
		} catch (Exception ex) {
			MessageDialog.openWarning(getShell(), TITLE, "Failed renaming column:" + ex.getMessage());
		}
		
		super.okPressed();
	}

}
