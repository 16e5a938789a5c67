/*
 * Shows the row selected in a CSV editor's table as an editable form and writes changes back.
 * setData reads the row and the displayed column names, clears the view's parent and rebuilds a
 * scrolled three-column grid through createControls and addRow: a label, a text field, then either
 * a search link or a field spanning the last column. The Update button calls run, which compares
 * each field with the model, stores changed values into the row and logs them to the editor's
 * modified-record and action lists. setData needs parent, so it works only once createPartControl
 * has run.
 */
package com.calvetro.csveditor.views;

import com.calvetro.csveditor.actions.keggViewer.KeggViewerOpenAction;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.CsvModifiedRecord;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowEdit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

@SuppressWarnings("deprecation")
public class SequenceView extends ViewPart {

	public final static String ID = "com.calvetro.csveditor.views.SequenceView";

	private CSVEditor csvEditor;
	/**
	 * Saved at setData and used by run, so Update writes to the row shown in the form even if the
	 * table selection has moved since.
	 */
	private int selectionIndex;
	
	private String[] fieldNames;
	private String[] data;
	
	/**
	 * Kept in the same order as fieldNames; run pairs textNames.get(i) with fieldNames[i].
	 */
	private List<Text> textNames = new ArrayList<Text>();
	private Link linkNcbi;
	private Button buttonUpdate;
	private Composite composite;
	private Composite parent;
	private ScrolledComposite sc;

	/**
	 * The workbench creates views with this constructor, leaving csvEditor null until setData is
	 * called.
	 */
	public SequenceView() {		
	}

	/**
	 * Creates a new {@link SequenceView}
	 *
	 * @param csvEditor
	 */
	public SequenceView(CSVEditor csvEditor) {
		 
		 this.csvEditor = csvEditor;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setData(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;
		// A row must be selected: getSelectionIndex returns -1 when none is, and get(-1) on the
		// model throws.
		selectionIndex = csvEditor.getTable().getSelectionIndex();
		
		List<String> row = (List<String>) ((List) csvEditor.getModel()).get(selectionIndex);		
		fieldNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true);
		
		// The form shows this copy of the row's cells; fieldNames map into it through
		// getColumnIndexForName, so the form order need not match the model order.
		data = row.toArray(new String[row.size()]);
		
		// Disposing the old children keeps a repeated setData from stacking a second form under
		// the first.
		if (parent!=null) {
			for (Control child : parent.getChildren()) {
				
				child.dispose();
			}
		}
		
		sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setLayout(new GridLayout(1, false));
		sc.setLayoutData(new GridData(GridData.FILL_BOTH));

		composite = new Composite(sc,SWT.NONE);
		
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.pack();
		
		createControls();
		
		// A ScrolledComposite scrolls only over content with an explicit size, computed here after
		// all controls exist.
		composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setContent(composite);
		
		parent.layout();
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		if (csvEditor != null) {
			setData(csvEditor);
		}
	}

	private void createControls() {
		try {
						
			addRow(composite, SWT.NONE, fieldNames.length);
			
			buttonUpdate = new Button(composite, SWT.NONE);
			buttonUpdate.setText("Update");
			
			GridData gd = new GridData();
		    gd.horizontalSpan = 3;
		    buttonUpdate.setLayoutData(gd);
		     
		    composite.pack();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		addListeners();
		
	}

	private void addListeners() {
		// update button listener
		buttonUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				run();
			}
		});
	}
		
	


	private void addRow(Composite composite, int style, int rows) {
		Label labelCol1;
		Text textValue;
		
		
		textNames = new ArrayList<Text>();
		
		for (int i=0;i<rows;i++) {
			GridData gridData = new GridData();
			

			gridData.widthHint = 400;
			gridData.horizontalIndent = 30;
			
			labelCol1 = new Label(composite, SWT.NONE);											
			labelCol1.setText(fieldNames[i]);
							
			
			// Name matches ignore case; for these identifier columns the third grid cell is an
			// NCBI search link that uses the field's current text.
			if (fieldNames[i].equalsIgnoreCase("GI") || 
				fieldNames[i].equalsIgnoreCase("Species") ||
				fieldNames[i].equalsIgnoreCase("Accession") ||
				fieldNames[i].equalsIgnoreCase("GenBank Accession") ||
				fieldNames[i].equalsIgnoreCase("GenBank") ||
				fieldNames[i].equalsIgnoreCase("GBA")
				) {
				
				// Values longer than 50 characters get a wrapping multi-line field 60 pixels high;
				// shorter ones get a single line.
				if (this.data[csvEditor.getColumnIndexForName(fieldNames[i])].length()>50) {					
					
					textValue = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
					gridData.heightHint = 60;
				} else {					
					textValue = new Text(composite, SWT.BORDER | SWT.SINGLE);
				}
				
				linkNcbi = new Link(composite, SWT.NONE);
				linkNcbi.setText("<a>Search in NCBI</a>");
				final Text textValueFinal = textValue;
				linkNcbi.addSelectionListener(new SelectionAdapter() {

					

					@Override
					public void widgetSelected(SelectionEvent arg0) {
						Program.launch("http://www.ncbi.nlm.nih.gov/gquery/?term=" + textValueFinal.getText());						
					}
					
				});
			} else if (fieldNames[i].equalsIgnoreCase("EC") || 
						fieldNames[i].equalsIgnoreCase("ECs") ||
						fieldNames[i].equalsIgnoreCase("E.C.") ||
						fieldNames[i].equalsIgnoreCase("Enzyme") ||
						fieldNames[i].equalsIgnoreCase("Enzyme code") ||
						fieldNames[i].equalsIgnoreCase("Enzyme codes")) {
				textValue = new Text(composite, SWT.BORDER | SWT.SINGLE);
				
				linkNcbi = new Link(composite, SWT.NONE);
				linkNcbi.setText("<a>Search KEGG maps</a>");
				final Text tv = textValue;
				linkNcbi.addSelectionListener(new SelectionAdapter() {				
					@Override					
					public void widgetSelected(SelectionEvent e) {
						if (tv.getText().length()==0 ) return;
						
						String[] tokens = tv.getText().split(";");
						List<String> listTokens = new ArrayList<String>();
						
						for (String token : tokens) {
							if (token.trim().length()>0) {
								listTokens.add(token.trim());
							}							
						}
						
						if (listTokens.size()>0) {
							KeggViewerOpenAction action = new KeggViewerOpenAction(listTokens.toArray(new String[listTokens.size()]),0);
							action.run();
						}
												
						
					}
					
				});
			} 
			else {				
				
				if (this.data[csvEditor.getColumnIndexForName(fieldNames[i])].length()>50) {					
					
					textValue = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
					gridData.heightHint = 60;
				} else {					
					textValue = new Text(composite, SWT.BORDER | SWT.SINGLE);
				}
				
				// With no link, the field spans the link column too, keeping three cells per line.
				gridData.horizontalSpan = 2;
			}
			
			textValue.setText(this.data[csvEditor.getColumnIndexForName(fieldNames[i])]);
			textValue.setLayoutData(gridData);
			textNames.add(textValue);
		}
		
		
	}

	
	/**
	 * Writes the edited values back to the selected row.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void run() {
		List<String> row = (List<String>) ((List) csvEditor.getModel()).get(selectionIndex);
		int csvIndex = -1;
		
		String textModel;
		String textForm;
		
		for (int i=0;i<fieldNames.length;i++) {
			csvIndex = csvEditor.getColumnIndexForName(fieldNames[i]);
			textModel = row.get(csvIndex);
			textForm = textNames.get(i).getText();
			
			if (!textModel.equals(textForm)) {
				
				int fastaRowIndex = -1;
				int fastaColIndex = -1;
				// Column 1 must hold a 1-based integer row number, or parseInt throws. The record
				// and the action both store the model column csvIndex.
				csvEditor.getListModifiedRecords().add(new CsvModifiedRecord(Integer.parseInt(row.get(1))-1, csvIndex, fastaRowIndex, fastaColIndex,textModel,textForm));
				// The cell is changed in place in the model list; the record and the action keep
				// the old and new text.
				row.set(csvIndex, textForm);								 				
				csvEditor.getListActions().add(new CsvActionRowEdit(selectionIndex, csvIndex, textModel, textForm));
			}
			
			
		}

		// update refreshes only this row's labels in the viewer; the editor is marked modified
		// even when no field changed.
		csvEditor.getTableViewer().update(row, null);
		csvEditor.setModified(true);
		
	}
	
	/**
	 * Creates the element of GO. Each GO is represent by a link
	 * @param parent
	 * @param goString
	 * @return
	 */
	public Composite createGoComposite(Composite parent, String goString) {
		Composite composite = new Composite(parent,SWT.NONE);
		
		Link link;
		
		// Parts are neither trimmed nor filtered, so "GO:1; GO:2" gives a second link text with a
		// leading space and ";;" gives an empty link; no layout or listener is set here.
		String[] parts = goString.split(";");
		
		for (String p : parts) {
			link = new Link(composite, SWT.NONE);
			link.setText("<a>" + p + "</a>");			
		}
		
		
		return composite;
	}

	@Override
	public void setFocus() {
		
	}	
}
