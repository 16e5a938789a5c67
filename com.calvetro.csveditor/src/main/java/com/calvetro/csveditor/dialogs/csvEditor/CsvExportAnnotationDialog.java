/*
 * A modal dialog for choosing which columns of the open CSV editor to export as an annotation
 * file, with which field separator, into which directory. Reference and export columns each have
 * an available list and a selected list; arrow buttons move items between them with
 * moveItemHorizontal, and up/down buttons reorder the selected list with moveItemVertical. The
 * Join button merges two available export columns into one selected entry and records the pair in
 * listJoined, which moveItemHorizontal, createPreview and export all read. Each button in the two
 * column groups, and each choice in the separator combo, rebuilds the one-row preview. On OK, the
 * selected names, the separator, the directory and listJoined go to csvEditor.exportAnnotation.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.commons.Activator;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.JoinedExportColumns;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;

public class CsvExportAnnotationDialog extends Dialog {

	private final String TITLE 				= "Export annotation";
	private final int LIST_HEIGHT 			= 100;
	/**
	 * Offered in the separator combo with the first one preselected; the combo is not READ_ONLY,
	 * so the text actually used is whatever comboSeparators.getText() returns, typed or chosen.
	 */
	private final String[] SEPARATORS 		= {"|", ";", ","};
	/**
	 * Placed between the two column names to form the visible name of a joined entry, and handed
	 * to JoinedExportColumns; getJoined finds a record only when its getJoinName() equals that
	 * visible list text.
	 */
	private final String JOIN_SEPARATOR = "..";
	
	private CSVEditor csvEditor;
	/**
	 * Column names as they stood when the dialog was built; getInsertIndex uses positions in this
	 * array to put columns back into an available list in their original place.
	 */
	private String[] originalOrder;
	private String defaultOutputDirectory;
	
	private List listReferenceAvailable;
	private List listExportAvailable;
	
	private List listReferenceSelected;
	private List listExportSelected;
	
	private Combo comboSeparators;
	private Text textOutputDirectory;
	private Text textPreview;
	
	/**
	 * One record per joined export entry; a record is added by the Join button and removed when
	 * its entry is moved back out of the selected list, then passed whole to exportAnnotation.
	 */
	private java.util.List<JoinedExportColumns> listJoined      = new ArrayList<JoinedExportColumns>();
	/**
	 * Not read by the dialog itself, only forwarded to exportAnnotation.
	 */
	private java.util.List<Integer>             rowIndices;
	
	public CsvExportAnnotationDialog(Shell parentShell, CSVEditor csvEditor,
			String defaultOutputDirectory, java.util.List<Integer> rowIndices) {
		
		super(parentShell);
		
		this.csvEditor = csvEditor;
		this.defaultOutputDirectory = defaultOutputDirectory;
		this.rowIndices = rowIndices;
		
		// Fetched with the same arguments used to fill the available lists, so each item those
		// lists start with has a position here.
		originalOrder = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The sections below are stacked in a FormLayout, each attached 10 pixels under the
		// previous one and stretched to the right edge, so each must be created before the next
		// one refers to it.
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE);
		
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite composite = new Composite(compositeParent, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout (layout);
		
		Composite compositeReference = createReferenceComposite(composite, SWT.NONE);
		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		layoutData.right = new FormAttachment (100, 0);
		compositeReference.setLayoutData (layoutData);
		
		Composite compositeExport = createExportComposite(composite, SWT.NONE);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (compositeReference, 10);
		layoutData.left = new FormAttachment (compositeReference, 0, SWT.LEFT);
		layoutData.right = new FormAttachment (100, 0);
		compositeExport.setLayoutData (layoutData);
		
		Composite compositeSeparator = createSeparatorComposite(composite, SWT.NONE);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (compositeExport, 10);
		layoutData.left = new FormAttachment (compositeExport, 0, SWT.LEFT);
		layoutData.right = new FormAttachment (100, 0);
		compositeSeparator.setLayoutData (layoutData);
		
		Composite compositeOutput = createOutputComposite(composite, SWT.NONE);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (compositeSeparator, 10);
		layoutData.left = new FormAttachment (compositeSeparator, 0, SWT.LEFT);
		layoutData.right = new FormAttachment (100, 0);
		compositeOutput.setLayoutData (layoutData);
		
		Composite compositePreview = createPreviewComposite(composite, SWT.NONE);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (compositeOutput, 10);
		layoutData.left = new FormAttachment (compositeOutput, 0, SWT.LEFT);
		layoutData.right = new FormAttachment (100, 0);
		compositePreview.setLayoutData (layoutData);
		
		return compositeParent;
	}
	
	private Composite createReferenceComposite(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Reference columns:");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout (layout);
		
		// SINGLE selection: the buttons act on getSelectionIndex(), which is -1 when nothing is
		// selected, and moveItemHorizontal then does nothing.
		listReferenceAvailable = new List(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		layoutData.width = 200;
		layoutData.height = LIST_HEIGHT;
		listReferenceAvailable.setLayoutData (layoutData);
		listReferenceAvailable.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		
		Button buttonRight = new Button(composite, SWT.PUSH);
		buttonRight.setImage(Activator.ARROWRIGHT);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (listReferenceAvailable, 0, SWT.TOP);
		layoutData.left = new FormAttachment (listReferenceAvailable, 10);
		buttonRight.setLayoutData (layoutData);
		
		Button buttonLeft = new Button(composite, SWT.PUSH);
		buttonLeft.setImage(Activator.ARROWLEFT);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (buttonRight, 4);
		layoutData.left = new FormAttachment (buttonRight, 0, SWT.CENTER);
		buttonLeft.setLayoutData (layoutData);
		
		listReferenceSelected = new List(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (listReferenceAvailable, 0, SWT.TOP);
		layoutData.left = new FormAttachment (buttonRight, 10);
		layoutData.width = 200;
		layoutData.height = LIST_HEIGHT;
		listReferenceSelected.setLayoutData (layoutData);
		
		Button buttonUp = new Button(composite, SWT.PUSH);
		buttonUp.setImage(Activator.ARROWUP);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (listReferenceSelected, 0, SWT.TOP);
		layoutData.left = new FormAttachment (listReferenceSelected, 4);
		buttonUp.setLayoutData (layoutData);
		
		Button buttonDown = new Button(composite, SWT.PUSH);
		buttonDown.setImage(Activator.ARROWDOWN);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (buttonUp, 4);
		layoutData.left = new FormAttachment (buttonUp, 0, SWT.CENTER);
		buttonDown.setLayoutData (layoutData);
		
		buttonRight.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				// Moving right appends to the end of the selected list (useOrder false), so the
				// selected order is the order of clicks; moving left uses the original column
				// order to restore the item's place.
				moveItemHorizontal(listReferenceAvailable,
						listReferenceAvailable.getSelectionIndex(), listReferenceSelected, false);
				
				createPreview();
			}
		});
		
		buttonLeft.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				moveItemHorizontal(listReferenceSelected,
						listReferenceSelected.getSelectionIndex(), listReferenceAvailable, true);
				
				createPreview();
			}
		});
		
		buttonUp.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				// A step of -1 swaps the selected item with the one above; the order of the
				// selected list is the order used by the preview and by the export.
				moveItemVertical(listReferenceSelected,
						listReferenceSelected.getSelectionIndex(), -1);
				
				createPreview();
			}
		});
		
		buttonDown.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				moveItemVertical(listReferenceSelected,
						listReferenceSelected.getSelectionIndex(), 1);
				
				createPreview();
			}
		});

		return composite;
	}
	
	private Composite createExportComposite(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Export columns:");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout (layout);
		
		// MULTI selection so that two columns can be picked at once for the Join button; the arrow
		// button still moves only the item returned by getSelectionIndex().
		listExportAvailable = new List(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		layoutData.width = 200;
		layoutData.height = LIST_HEIGHT;
		listExportAvailable.setLayoutData (layoutData);
		listExportAvailable.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		
		Button buttonRight = new Button(composite, SWT.PUSH);
		buttonRight.setImage(Activator.ARROWRIGHT);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (listExportAvailable, 0, SWT.TOP);
		layoutData.left = new FormAttachment (listExportAvailable, 10);
		buttonRight.setLayoutData (layoutData);
		
		Button buttonLeft = new Button(composite, SWT.PUSH);
		buttonLeft.setImage(Activator.ARROWLEFT);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (buttonRight, 4);
		layoutData.left = new FormAttachment (buttonRight, 0, SWT.CENTER);
		buttonLeft.setLayoutData (layoutData);
		
		Button buttonJoin = new Button(composite, SWT.PUSH);
		buttonJoin.setText("Join");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (buttonLeft, 4);
		layoutData.left = new FormAttachment (buttonLeft, 0, SWT.CENTER);
		buttonJoin.setLayoutData (layoutData);
		
		// Holds plain column names and joined entries side by side; only this list ever receives
		// joined entries.
		listExportSelected = new List(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (listExportAvailable, 0, SWT.TOP);
		layoutData.left = new FormAttachment (buttonRight, 10);
		layoutData.width = 200;
		layoutData.height = LIST_HEIGHT;
		listExportSelected.setLayoutData (layoutData);
		
		Button buttonUp = new Button(composite, SWT.PUSH);
		buttonUp.setImage(Activator.ARROWUP);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (listExportSelected, 0, SWT.TOP);
		layoutData.left = new FormAttachment (listExportSelected, 4);
		buttonUp.setLayoutData (layoutData);
		
		Button buttonDown = new Button(composite, SWT.PUSH);
		buttonDown.setImage(Activator.ARROWDOWN);
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (buttonUp, 4);
		layoutData.left = new FormAttachment (buttonUp, 0, SWT.CENTER);
		buttonDown.setLayoutData (layoutData);
		
		buttonRight.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				moveItemHorizontal(listExportAvailable,
						listExportAvailable.getSelectionIndex(), listExportSelected, false);
				
				createPreview();
			}
		});
		
		buttonLeft.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
			
				moveItemHorizontal(listExportSelected,
						listExportSelected.getSelectionIndex(), listExportAvailable, true);
				
				createPreview();
			}
		});
		
		buttonUp.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				moveItemVertical(listExportSelected,
						listExportSelected.getSelectionIndex(), -1);
				
				createPreview();
			}
		});
		
		buttonDown.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				moveItemVertical(listExportSelected,
						listExportSelected.getSelectionIndex(), 1);
				
				createPreview();
			}
		});
		
		buttonJoin.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				// Exactly two selected columns are required; any other count shows a warning and
				// changes nothing.
				int[] selectedIndices = listExportAvailable.getSelectionIndices();
				
				if (selectedIndices.length != 2) {
					
					MessageDialog.openWarning(getShell(), "Join columns", "Must select 2 columns");
					return;
				}
				
				// The record is stored before the entry is added so that getJoined can already
				// resolve it when createPreview runs; name1 is the item at the first selected
				// index, name2 the item at the second.
				listJoined.add(new JoinedExportColumns(listExportAvailable.getItem(selectedIndices[0]),
						listExportAvailable.getItem(selectedIndices[1]), JOIN_SEPARATOR));
				
				// For example, selecting "A" and "B" removes both from the available list and
				// appends "A..B" to the selected export list.
				joinItemsHorizontal(listExportAvailable,
						selectedIndices[0], selectedIndices[1], listExportSelected, JOIN_SEPARATOR);
				
				createPreview();
			}
		});

		return composite;
	}
	
	private Composite createSeparatorComposite(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Field separator:");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout (layout);
		
		comboSeparators = new Combo(composite, SWT.DROP_DOWN | SWT.BORDER);
		comboSeparators.setItems(SEPARATORS);
		// Preselects the first separator so the preview and export have a separator even if the
		// user never touches the combo.
		comboSeparators.select(0);
		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		comboSeparators.setLayoutData (layoutData);
		
		comboSeparators.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				
				createPreview();
			}
		});
		
		return composite;
	}
	
	private Composite createOutputComposite(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Output directory:");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout (layout);
		
		textOutputDirectory = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		layoutData.width = 400;
		textOutputDirectory.setLayoutData (layoutData);
		// With no default directory the field starts empty; placing the caret at the end keeps the
		// tail of a long path in view.
		if (defaultOutputDirectory != null) {
			
			textOutputDirectory.setText(defaultOutputDirectory);
		}
		textOutputDirectory.setSelection(textOutputDirectory.getText().length());
		
		Button buttonBrowse = new Button(composite, SWT.PUSH);
		buttonBrowse.setText("Browse");
		layoutData = new FormData ();
		layoutData.top = new FormAttachment (textOutputDirectory, 0, SWT.CENTER);
		layoutData.left = new FormAttachment (textOutputDirectory, 10);
		buttonBrowse.setLayoutData (layoutData);
		
		buttonBrowse.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				browseFolder();
			}
		});

		return composite;
	}
	
	private Composite createPreviewComposite(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Export preview:");
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout (layout);
		
		textPreview = new Text(composite, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		FormData layoutData = new FormData ();
		layoutData.top = new FormAttachment (0, 0);
		layoutData.left = new FormAttachment (0, 0);
		layoutData.right = new FormAttachment (100, 0);
		layoutData.height = 50;
		textPreview.setLayoutData (layoutData);

		return composite;
	}
	
	private void browseFolder() {
		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE | SWT.SINGLE);
		// The starting folder is the directory part of the current text, computed by
		// FilenameUtils.getFullPath; for "/data/out/run1" that is "/data/out/".
		if (textOutputDirectory.getText() != null) {
			
			dialog.setFilterPath(FilenameUtils.getFullPath(textOutputDirectory.getText()));
		} else if (defaultOutputDirectory != null) {
			
			dialog.setFilterPath(FilenameUtils.getFullPath(defaultOutputDirectory));
		} else {
			
			dialog.setFilterPath(PreferenceManager.getInstance().get("workspace", ""));
		}
		
        String res = dialog.open();
        // DirectoryDialog.open() returns null when the user cancels, which leaves the field and
        // the default unchanged.
        if (res == null) {
            return;
        }
        textOutputDirectory.setText(res);
        textOutputDirectory.setSelection(textOutputDirectory.getText().length());
        // Kept so that a later browse starts from the last chosen folder.
        defaultOutputDirectory = res;
	}
	
	/**
	 * Moves the item at fromIndex into toList and keeps a sensible selection in both lists. A
	 * joined entry is split back into its two column names and its record leaves listJoined; with
	 * useOrder each name is inserted at its original-order position, otherwise it is appended.
	 * Afterwards fromList selects the item that took the removed one's place, or the one before it
	 * when the last item was removed, and toList selects its last item.
	 */
	private void moveItemHorizontal(List fromList, int fromIndex, List toList, boolean useOrder) {
		if (fromIndex == -1) {
			return;
		}
		
		JoinedExportColumns jec = getJoined(fromList.getItem(fromIndex));
		
		if (jec != null) {
			if (useOrder) {
				
				// Each insert index is computed after the previous add, so the second name is
				// placed correctly relative to the first.
				toList.add(jec.getName1(), getInsertIndex(toList, jec.getName1()));
				toList.add(jec.getName2(), getInsertIndex(toList, jec.getName2()));
			} else {
				
				toList.add(jec.getName1());
				toList.add(jec.getName2());
			}
			listJoined.remove(jec);
		} else if (useOrder) {
			
			toList.add(fromList.getItem(fromIndex), getInsertIndex(toList, fromList.getItem(fromIndex)));
		} else {
			
			toList.add(fromList.getItem(fromIndex));
		}
		
		// The item is removed only after it has been read and copied into toList, since fromIndex
		// refers to it.
		fromList.remove(fromIndex);
		if (fromIndex < fromList.getItemCount()) {
			
			fromList.select(fromIndex);
		} else {
			
			fromList.select(fromIndex - 1);
		}
		toList.select(toList.getItemCount() - 1);
	}
	
	/**
	 * Swaps the item at itemIndex with the one steps away and moves the selection with it. For [a,
	 * b, c], itemIndex 2 and steps -1, the list becomes [a, c, b] with index 1 selected. No
	 * selection, a stale index, or a target outside the list leaves it unchanged.
	 */
	private void moveItemVertical(List list, int itemIndex, int steps) {
		if (itemIndex == -1) {
			return;
		}
		
		if (itemIndex >= list.getItemCount()) {
			return;
		}
		
		// the target position must stay inside the list
		if (itemIndex + steps < 0 || itemIndex + steps >= list.getItemCount()) {
			return;
		}
		
		String swap = list.getItem(itemIndex);
		
		list.setItem(itemIndex, list.getItem(itemIndex + steps));
		list.setItem(itemIndex + steps, swap);
		
		list.select(itemIndex + steps);
	}
	
	/**
	 * Appends item1 + separator + item2 to toList and removes both items from fromList; removing
	 * itemIndex2 first keeps itemIndex1 pointing at the same item whenever itemIndex2 is the
	 * larger index.
	 */
	private void joinItemsHorizontal(List fromList, int itemIndex1, int itemIndex2, List toList, String separator) {
		String item1 = fromList.getItem(itemIndex1);
		String item2 = fromList.getItem(itemIndex2);
		
		toList.add(item1 + separator + item2);
		
		fromList.remove(itemIndex2);
		fromList.remove(itemIndex1);
	}
	
	private boolean validation() {
		// The OK button is enabled here on every check, before any test.
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		
		// The export needs at least one reference column and at least one export column.
		if (listReferenceSelected.getItemCount() == 0 || listExportSelected.getItemCount() == 0 ) {
			
			MessageDialog.openWarning(getShell(), TITLE, "Export columns must be selected");
			return false;
		}
		
		if (! validateOutputName()) {
			
			MessageDialog.openWarning(getShell(), TITLE, "Selected file already exists");
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void okPressed() {
		// When validation fails, returning without calling super.okPressed() keeps the dialog open
		// with all choices intact.
		if (! validation()) {
			return;
		}
		
		try {
			
			export();
		} catch (InvocationTargetException e) {
			
			MessageDialog.openError(getShell(), TITLE, "Error: " + e.getMessage());
		} catch (InterruptedException e) {
			
		}
		
		// When the file explorer view is open, its viewer is refreshed on the output directory so
		// the exported file appears there.
		IViewPart viewPart = WorkspaceUtils.findView(FileExplorerBasic.ID);
		
		if (viewPart != null) {
			((FileExplorerBasic) viewPart).getFileViewer().refresh(new File(textOutputDirectory.getText()));
		}
		
		super.okPressed();
	}
	
	private void export() throws InvocationTargetException, InterruptedException {
		// Both arrays keep the order shown in the selected lists, which the user may have changed
		// with the up/down buttons.
		String[] headerNames = listReferenceSelected.getItems();
		String[] exportNames = listExportSelected.getItems();
		
		csvEditor.exportAnnotation(headerNames, exportNames, comboSeparators.getText(),
				textOutputDirectory.getText(), listJoined, rowIndices, false, false);
	}
	
	private boolean validateOutputName() {
		// The output name is not checked; it is always accepted.
		return true;
	}
	
	@Override
	public int open() {
		return super.open();
	}
	
	@Override
	public void create() {
		super.create();
	}
	
	private void createPreview() {
		// Builds a two-line sample from the first row of the model: "Reference=" and each
		// reference column's value, then each export column's value. Each value is followed by the
		// chosen separator, the last one included. A joined entry shows its two values with the
		// record's separator between them. With reference [ID] and export [C], row values ID=7 and
		// C=z, and "|", the preview is "Reference=7|" over "z|".
		try {
			StringBuilder builderHeader = new StringBuilder();
			StringBuilder builderBody = new StringBuilder();
			
			// The model is cast unchecked to a list of rows of strings; row 0 is the only row
			// read.
			java.util.List<java.util.List<String>> model  = (java.util.List) csvEditor.getModel();
			
			builderHeader.append("Reference=");
			for(String h : listReferenceSelected.getItems()) {
				builderHeader.append(model.get(0).get(csvEditor.getColumnIndexForName(h)));
				builderHeader.append(comboSeparators.getText());
			}
	
			for(String e : listExportSelected.getItems()) {
				JoinedExportColumns jec = getJoined(e);
				
				if (jec != null) {
					
					builderBody.append(model.get(0).get(csvEditor.getColumnIndexForName(jec.getName1())));
					builderBody.append(jec.getSeparator());
					builderBody.append(model.get(0).get(csvEditor.getColumnIndexForName(jec.getName2())));
				} else {
					
					builderBody.append(model.get(0).get(csvEditor.getColumnIndexForName(e)));
				}
				builderBody.append(comboSeparators.getText());
			}

			textPreview.setText(builderHeader.toString() +"\n"+ builderBody.toString());
		} catch (Exception ex) {
			textPreview.setText("Error creating preview: " + ex.getMessage());
		}
		
	}
	
	private JoinedExportColumns getJoined(String name) {
		// Linear search returning the first record whose join name equals name, or null when the
		// item is a plain column.
		int length = listJoined.size();
		
		for (int i = 0 ; i < length ; i++) {
			if (listJoined.get(i).getJoinName().equals(name)) {
				
				return listJoined.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Position of name in originalOrder, or 0 when the name is not there, so an unknown name is
	 * treated as if it were the first column.
	 */
	private int getOriginalIndex(String name) {
		int counter = 0;
		for (String s : originalOrder) {
			if (s.equals(name)) {
				
				return counter;
			}
			counter++;
		}
		
		return 0;
	}
	
	/**
	 * Returns the index in list at which name keeps the relative order of originalOrder.
	 */
	private int getInsertIndex(List list, String name) {
		// Counts the items whose original position is lower than the target's. With originalOrder
		// [A, B, C, D], list [A, D] and name C, the target is 2; A (0) counts and D (3) does not,
		// giving index 1 and the list [A, C, D].
		int target = getOriginalIndex(name);
		int index = 0;
		for (String s : list.getItems()) {
			if (getOriginalIndex(s) < target) {
				index++;
			}
		}
		return index;
	}
}
