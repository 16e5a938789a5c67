/*
 * Builds a read-only, single-selection SWT table with one row per SequenceEnzyme. The constructor
 * fills a shared name-to-Color map once, then creates three fixed columns and an optional fourth.
 * Each column has a ColumnLabelProvider that reads one property of the row's SequenceEnzyme.
 * setModel must be called after construction, since it attaches the content provider and input
 * that produce the rows.
 */
package com.calvetro.metabolicPathEditor.main;

import com.calvetro.metabolicPathEditor.data.SequenceEnzyme;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Table of enzymes with their colour swatch, name, sequences and, optionally, the species filter.
 */
public class CompositeEnzymes extends Composite {

	private Table table;
	private TableViewer tableViewer;
	/**
	 * Null until setModel is called; the content provider reads it on each refresh.
	 */
	private List<SequenceEnzyme> model;
	/**
	 * Fixed at construction and read only there, so the fourth column cannot be added or removed
	 * later.
	 */
	private boolean showSpeciesFilter = false;

	/**
	 * Shared by all instances; the first constructor creates the Color objects and later ones
	 * reuse them. Keys are case-sensitive and must match the colour names set on SequenceEnzyme.
	 */
	static HashMap<String, Color> colorMap = new HashMap<String, Color>();

	public CompositeEnzymes(Composite parent, int style, boolean showSpeciesFilter) {
		super(parent, style);

		// Only the instance that finds the map empty creates the colours, using its own Display;
		// every later instance reuses those Color objects.
		if (colorMap.isEmpty()) {
			colorMap.put("red", new Color(getDisplay(), 255, 0, 0));
			colorMap.put("blue", new Color(getDisplay(), 0, 0, 255));
			colorMap.put("brown", new Color(getDisplay(), 165, 42, 42));
			colorMap.put("yellow", new Color(getDisplay(), 255, 255, 0));
			colorMap.put("pink", new Color(getDisplay(), 255, 192, 203));
			colorMap.put("green", new Color(getDisplay(), 0, 255, 0));
			colorMap.put("cyan", new Color(getDisplay(), 0, 255, 255));
			colorMap.put("violet", new Color(getDisplay(), 238, 130, 238));
			colorMap.put("tan", new Color(getDisplay(), 210, 180, 140));
			colorMap.put("magenta", new Color(getDisplay(), 255, 0, 255));
			colorMap.put("coral", new Color(getDisplay(), 255, 127, 80));
			colorMap.put("gold", new Color(getDisplay(), 255, 215, 0));
			colorMap.put("azure", new Color(getDisplay(), 240, 255, 255));
			colorMap.put("gray", new Color(getDisplay(), 128, 128, 128));
			colorMap.put("orange", new Color(getDisplay(), 255, 165, 0));
			colorMap.put("bisque", new Color(getDisplay(), 255, 228, 196));

			// These keys are mixed case, so a colour name such as "darkorange" finds no entry
			// while "DarkOrange" gives RGB 255, 140, 0.
			colorMap.put("BlueViolet", new Color(getDisplay(), 138, 43, 226));
			colorMap.put("CadetBlue", new Color(getDisplay(), 95, 158, 160));
			colorMap.put("DarkOrange", new Color(getDisplay(), 255, 140, 0));
			colorMap.put("DarkSalmon", new Color(getDisplay(), 233, 150, 122));
			colorMap.put("DarkSeaGreen", new Color(getDisplay(), 143, 188, 143));
			colorMap.put("DarkSlateBlue", new Color(getDisplay(), 72, 61, 139));
			colorMap.put("DarkSlateGray", new Color(getDisplay(), 47, 79, 79));
			colorMap.put("DarkTurquoise", new Color(getDisplay(), 0, 206, 209));
			colorMap.put("Turquoise", new Color(getDisplay(), 64, 224, 208));
			colorMap.put("wheat", new Color(getDisplay(), 245, 222, 179));
			colorMap.put("YellowGreen", new Color(getDisplay(), 154, 205, 50));
			colorMap.put("thistle", new Color(getDisplay(), 216, 191, 216));
			colorMap.put("salmon", new Color(getDisplay(), 250, 128, 114));
			colorMap.put("OrangeRed", new Color(getDisplay(), 255, 69, 0));
			colorMap.put("LightYellow", new Color(getDisplay(), 255, 255, 224));
		}

		setLayout(new FillLayout());
		this.showSpeciesFilter = showSpeciesFilter;
		table = new Table(this, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		// The viewer wraps the existing table, so columns made through it appear in creation
		// order: Color, Enzyme, Sequences, then Species Filter.
		tableViewer = new TableViewer(table);

		TableViewerColumn col1 = new TableViewerColumn(tableViewer, SWT.LEFT);
		col1.getColumn()
				.setText("Color");
		col1.getColumn()
				.setWidth(150);
		col1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				SequenceEnzyme se = (SequenceEnzyme) element;
				return se.getColorName();
			}

			// An unknown or null colour name yields null, leaving the default row background.
			@Override
			public Color getBackground(Object element) {
				SequenceEnzyme se = (SequenceEnzyme) element;
				return colorMap.get(se.getColorName());
			}
		});

		TableViewerColumn col2 = new TableViewerColumn(tableViewer, SWT.LEFT);
		col2.getColumn()
				.setText("Enzyme");
		col2.getColumn()
				.setWidth(300);
		col2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				SequenceEnzyme se = (SequenceEnzyme) element;
				return se.getEnzyme() + " - " + se.getEnzymeName();
			}
		});

		TableViewerColumn col3 = new TableViewerColumn(tableViewer, SWT.LEFT);
		col3.getColumn()
				.setText("Sequences");
		col3.getColumn()
				.setWidth(500);
		col3.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				SequenceEnzyme se = (SequenceEnzyme) element;
				// Produces the same ", "-joined text as SequenceEnzyme.getSequences, through the
				// local joiner below.
				return getSequenceString(se.getListSequences());
			}
		});

		// The fourth column appears only when requested; CompositeForm requests it when a species
		// column exists.
		if (this.showSpeciesFilter) {
			TableViewerColumn col4 = new TableViewerColumn(tableViewer, SWT.LEFT);
			col4.getColumn()
					.setText("Species Filter");
			col4.getColumn()
					.setWidth(500);
			col4.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					SequenceEnzyme se = (SequenceEnzyme) element;
					// Shows spFilter unchanged, with '|' between species and any warning entries;
					// it stays "" until applyFilterPathways has run with species present.
					return se.getSpeciesFilter();
				}
			});
		}

	}

	/**
	 * The content provider reads the field on every refresh, so later changes to the same list
	 * show up after a refresh.
	 */
	public void setModel(List<SequenceEnzyme> listEnzymes) {
		this.model = listEnzymes;
		// Each call installs a new provider, replacing any previous one.
		tableViewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

			@Override
			public void dispose() {}

			@Override
			public Object[] getElements(Object inputElement) {
				// Returns a fresh array copy of the current list, ignoring inputElement, so the
				// rows follow the field rather than the object passed to setInput.
				return CompositeEnzymes.this.model.toArray();
			}
		});
		// Setting the input makes the viewer call getElements and build the rows.
		tableViewer.setInput(model);
	}

	/**
	 * Joins with ", " and no trailing separator, so [a, b, c] gives "a, b, c"; an empty list gives
	 * "".
	 */
	private String getSequenceString(List<String> listSequences) {
		// Without this guard, size() - 1 would be -1 and the final get would throw.
		if (listSequences.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		// The loop stops one element short so the last item gets no separator; for [a, b, c], i
		// runs 0 and 1, then c is appended alone.
		for (int i = 0; i < listSequences.size() - 1; i++) {
			builder.append(listSequences.get(i) + ", ");
		}
		builder.append(listSequences.get(listSequences.size() - 1));

		return builder.toString();

	}
}
