/*
 * Shows the pathways built from a list of sequence enzymes as a one-column, single-selection
 * table, and drives the rest of the form from it. setModel asks MetabolicPathUtils for a map from
 * pathway description to EnzymePathway, keeps that map as model and loads the sorted keys into the
 * table. Selecting a row, or loading a non-empty list, runs showMap. showMap weights, sorts and
 * colours that pathway's matching enzymes, hands them to the enzyme list of the shared
 * CompositeForm, then asks the form's browser to show the pathway map. getModel exposes the
 * pathways of the last map that setModel accepted.
 */
package com.calvetro.metabolicPathEditor.main;

import com.calvetro.metabolicPathEditor.data.EnzymePathway;
import com.calvetro.metabolicPathEditor.data.MetabolicPathUtils;
import com.calvetro.metabolicPathEditor.data.SequenceEnzyme;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table listing the pathways found for the loaded enzymes.
 */
public class CompositePathway extends Composite {
	
	private Table table;
	private TableViewer tableViewer;
	/**
	 * Keyed by the pathway description shown in each table row. Only setModel assigns it, so it
	 * stays null until a call there yields a map.
	 */
	private Map<String,EnzymePathway> model;
	private List<SequenceEnzyme> listSequenceEnzyme;
	private CompositeForm compositeForm;
	private MetabolicPathUtils metabolicUtils;
	/**
	 * Stored from the constructor, but no method here reads it: the selection listener and
	 * setModel each use their own colour-mode argument.
	 */
	private int colorMode = MetabolicPathMainComposite.COLOR_EVIDENCE;
	
	/**
	 * Nineteen codes, each with a weight from 0.0 to 1.0, held in a shared, modifiable static map
	 * filled by an anonymous subclass initialiser.
	 */
	public static Map<String,Float> MAP_WEIGHTS = new HashMap<String, Float>() {{ 
       put("EXP",1.0f); put("IDA",1.0f);put("IPI",1.0f);put("IMP",1.0f);
       put("IGI",1.0f);put("IEP",1.0f);put("ISS",0.8f);put("ISO",0.8f);
       put("ISA",0.8f);put("ISM",0.8f);put("IGC",0.7f);put("RCA",0.9f);
       put("TAS",0.9f);put("NAS",0.8f);put("IC",0.9f);put("ND",0.5f);
       put("IEA",0.7f);put("NR",0.0f);put("IBA",0.0f);
}};

	/**
	 * Thirty-one colour names in a fixed order, held in a shared, modifiable static list.
	 */
	public static List<String> MAP_COLORS = new ArrayList<String>() {{ 
       add("red");add("blue");add("brown");add("yellow");add("pink");
       add("green");add("cyan");add("violet");add("tan");add("magenta");
       add("coral");add("gold");add("azure");add("gray");add("orange");
       add("bisque");add("wheat");add("Turquoise");add("YellowGreen");
       add("thistle");add("salmon");add("DarkOrange");add("LightYellow");
       add("BlueViolet");add("DarkTurquoise");add("DarkSlateGray");
       add("DarkSlateBlue");add("DarkSeaGreen");add("DarkSalmon");
       add("CadetBlue");add("OrangeRed");
}};
	
	/**
	 * Constructor method
	 * @param parent the parent composite.
	 * @param style
	 */
	public CompositePathway(Composite parent, int style, CompositeForm compositeForm, int colorMode) {
		super(parent, style);
		this.setLayout(new FillLayout());
		this.compositeForm = compositeForm;
		this.colorMode = colorMode;
		metabolicUtils = new MetabolicPathUtils();
		
		table = new Table(this, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);		
		
		tableViewer = new TableViewer(table);
		
		TableColumn col1 = new TableColumn(table, SWT.LEFT);		 
		col1.setText("Pathways");
		col1.setWidth(260);
		
		tableViewer.setContentProvider(new IStructuredContentProvider(){
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			public void dispose() {				
			}

			// The input must be a Collection, and its elements become the rows in iteration order.
			public Object[] getElements(Object inputElement) {
				return ((Collection)inputElement).toArray();
			}			
		});
		
		tableViewer.setLabelProvider(new ITableLabelProvider(){		
			public void removeListener(ILabelProviderListener listener) {				
			}
			
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}			
			public void dispose() {				
			}
			
			public void addListener(ILabelProviderListener listener) {				
			}
			
			public String getColumnText(Object element, int columnIndex) {
				// Every element is cast to String, so a row's text is the model key itself, which
				// lets showMap look the pathway up again.
				return (String) element;
			}
			
			public Image getColumnImage(Object element, int columnIndex) {				
				return null;
			}
		});
		
		table.addSelectionListener(new SelectionAdapter(){			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This colorMode is the constructor argument, captured once, so row clicks keep
				// that mode even after setModel is called with a different one.
				showMap(table.getSelectionIndex(), colorMode);
			}
		});
		
	}
	
	private void showMap(int index, int colorMode){
		
		// The index comes from the current selection, or is 0 when setModel calls this; the row
		// text is the key into model.
		String selectedText = table.getItem(index).getText();
		List<SequenceEnzyme> matchingEnzymes = this.model.get(selectedText).getMatchingEnzymes();
		
		//Order by weights
		metabolicUtils.assignWeightsAndSort(matchingEnzymes);
		metabolicUtils.assignColors(matchingEnzymes,colorMode);
		
		// The enzyme composite is updated before the map is requested, so it shows the new list
		// even when loading the map fails.
		compositeForm.getCompositeEnzymes().setModel(matchingEnzymes);
		
		try {
			this.compositeForm.getCompositeBrowser().setMap(this.model.get(selectedText));
		} catch (InvocationTargetException e) {
			// A failed map load only raises a warning, and an interruption is ignored; in both
			// cases the enzyme list stays updated.
			MessageDialog.openWarning(getShell(), "Metabolic Paths", "Cannot download map");
		} catch (InterruptedException e) {			
		}
		
	}
	
	/**
	 * Set contents of table
	 * @param listSequenceEnzyme
	 */
	public void setModel(List<SequenceEnzyme> listSequenceEnzyme, int colorMode){
		this.listSequenceEnzyme = listSequenceEnzyme;
		if(listSequenceEnzyme != null){
			HashMap<String, EnzymePathway> newModel = metabolicUtils.getPathwaysModel(this.listSequenceEnzyme);
			// When no map comes back, the previous model and table rows stay in place.
			if(newModel != null){
				this.model = newModel;		
				this.tableViewer.setInput(metabolicUtils.getSortedDescriptionList(newModel.keySet()));			
			}
			
			// Shows the first row's pathway right away, using the colour mode passed to this call.
			if(listSequenceEnzyme.size() > 0 && table.getItemCount() > 0)
				this.showMap(0, colorMode);
		}
	}
	
	public Collection<EnzymePathway> getModel(){
		// Needs a prior setModel that produced a map, because model is null before that.
		return this.model.values();
	}

}
