/*
 * Shows one record as a two-column form: for each field, setRow adds a caption label followed by a
 * value widget, and the two-column GridLayout pairs each name with its value. A field named GO, in
 * any letter case, gets a stacked group of links from createGoGroup. Every other field gets an
 * editable single-line bordered text box holding the row's value.
 */
package com.calvetro.csveditor.views;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SequenceViewComposite extends Composite {

    private String[] fieldNames;
    private ArrayList<String> row;

    private ScrolledComposite composite;

    public SequenceViewComposite(Composite parent, int style) {
        super(parent, style);
        GridLayout layout = new GridLayout(2, false);
        setLayout(layout);

        // The scrolled composite spans both grid columns and takes the first row, so the
        // label/value pairs added by setRow start on the rows below it.
        composite = new ScrolledComposite(this, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
    }

    public void setRow(String[] fieldNames, ArrayList<String> row) {
        this.fieldNames = fieldNames;
        this.row = row;

        // fieldNames and row are read by the same index, so row must hold at least
        // fieldNames.length entries or row.get(i) throws.
        for (int i = 0; i < fieldNames.length; i++) {
            Label labelTitle = new Label(this, SWT.NONE);
            labelTitle.setText(fieldNames[i]);
            if (fieldNames[i].equalsIgnoreCase("GO")) {
                createGoGroup(row.get(i));
            } else {
                Text text = new Text(this, SWT.SINGLE | SWT.BORDER);
                text.setText(row.get(i));
            }

        }
    }

    public void createGoGroup(String goString) {
        Composite composite = new Composite(this, SWT.NONE);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);

        // Each semicolon-separated term becomes its own link, so "A;B" yields two links, which the
        // default one-column GridLayout stacks vertically.
        String[] terms = goString.split(";");
        for (String t : terms) {
            Link link = new Link(composite, SWT.NONE);
            link.setText("<a>" + t + "</a>");
        }
    }
}
