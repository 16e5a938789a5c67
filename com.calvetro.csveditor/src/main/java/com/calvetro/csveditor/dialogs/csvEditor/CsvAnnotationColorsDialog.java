/*
 * Builds a dialog where the user picks, for five annotation levels, a color swatch and a worksheet
 * column, plus an E-value threshold, and then switches annotation coloring on or off in a
 * CSVEditor. createDialogArea lays out a three-column group, preselects each combo by matching
 * column names against term lists, loads color indices from preferences and links the no-hit and
 * hit combos. On OK, colors already shown are reset and hidden; otherwise the threshold is parsed,
 * generateMaps hands color and column-index maps to the editor, and colors are loaded and shown.
 * Each color choice is an integer index used for both CustomColorDialog.imageArray and rgbArray.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.dialogs.CustomColorDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvAnnotationColorsDialog extends TitleAreaDialog {
    /**
     * Width and height hints, in pixels, that make each swatch label a 20 by 20 square.
     */
    private final int BUTTON_HEIGHT = 20;
    private final int BUTTON_WIDTH = 20;

    public static final String TITLE = "Apply annotation colors";
    private CSVEditor csvEditor;

    // Annotation colors
    private int colorNohit;
    /**
     * Each color field holds an index shared by CustomColorDialog.imageArray and rgbArray;
     * initAnnotationColors sets it and generateMaps turns it into a Color.
     */
    private int colorHit;
    private int colorFunction;
    private int colorMapped;
    private int colorMappedPlus;

    // Annotation color buttons
    private Label buttonColorNohit;
    /**
     * The swatches are bordered Labels that only display the image for the chosen color index.
     */
    private Label buttonColorHit;
    private Label buttonColorFunction;
    private Label buttonColorMapped;
    private Label buttonColorMappedPlus;

    // Annotation columns
    private Combo comboNoHit;
    private Combo comboHit;
    private Combo comboFunction;
    private Combo comboMapped;
    private Combo comboMappedPlus;

    /**
     * Every combo receives this same array, so combo index i always means columnNames[i], which
     * preSelectCombo relies on when it selects by index.
     */
    private String[] columnNames;
    private Text textEvalue;

    /**
     * Default shown when the preference is missing or unparsable; okPressed reads the text field,
     * not this field.
     */
    private double evalueThreshold = 0.0001;

    /**
     * preSelectCombo lowercases and sorts these arrays in place, so after the first call they stay
     * in that form; EVALUE_TERMS is passed twice, and the second call sees already prepared
     * values.
     */
    private final String[] EVALUE_TERMS = {"e-value", "evalue", "e value"};
    private final String[] FUNCTION_TERMS = {"Function", "Subject", "Subject mapping"};
    private final String[] GO_TERMS = {"GO", "GOs", "Gene ontology", "Gene ontologies"};
    private final String[] ENZYME_TERMS = {"EC", "Enzyme code"};

    private IPrefs prefs = PreferenceManager.getInstance();

    public CsvAnnotationColorsDialog(Shell parentShell, CSVEditor csvEditor) {
        super(parentShell);
        this.csvEditor = csvEditor;
        // Column names must be loaded here because createDialogArea fills the combos from them.
        this.columnNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The composite returned by the superclass is also returned below so TitleAreaDialog lays
        // out this content under its title area.
        Composite compositeParent = (Composite) super.createDialogArea(parent);

        compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite composite = new Composite(compositeParent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        createAnnotationColorGroup(composite, SWT.NONE);

        // Title and message are set after the widgets exist, inside createDialogArea, because the
        // title area is created before the dialog area.
        initDialog();

        return compositeParent;
    }

    private void initDialog() {
        getShell().setText("Functional annotation");

        setTitle(TITLE);
        setMessage("Apply colors to worksheet rows by its annotation level");
    }

    private Group createAnnotationColorGroup(Composite parent, int style) {
        Group composite = new Group(parent, style);
        composite.setText("Annotation colors");
        // Each row has three cells: swatch, level name, column combo.
        GridLayout layout = new GridLayout(3, false);
        composite.setLayout(layout);

        GridData layoutData = new GridData();

        // No hit
        buttonColorNohit = new Label(composite, SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = BUTTON_WIDTH;
        layoutData.heightHint = BUTTON_HEIGHT;
        buttonColorNohit.setLayoutData(layoutData);

        Label labelNohit = new Label(composite, SWT.NONE);
        labelNohit.setText(CSVEditor.Annotation.ANNOTATION_NOHIT.getValue());

        comboNoHit = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
        comboNoHit.setItems(columnNames);
        // No-hit and hit both preselect from the e-value terms, so they start on the same column,
        // and the listeners keep them there.
        preSelectCombo(comboNoHit, EVALUE_TERMS);

        // Hit
        buttonColorHit = new Label(composite, SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = BUTTON_WIDTH;
        layoutData.heightHint = BUTTON_HEIGHT;
        buttonColorHit.setLayoutData(layoutData);

        Label labelHit = new Label(composite, SWT.NONE);
        labelHit.setText(CSVEditor.Annotation.ANNOTATION_HIT.getValue());

        comboHit = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
        comboHit.setItems(columnNames);
        preSelectCombo(comboHit, EVALUE_TERMS);

        // Functional annotation
        buttonColorFunction = new Label(composite, SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = BUTTON_WIDTH;
        layoutData.heightHint = BUTTON_HEIGHT;
        buttonColorFunction.setLayoutData(layoutData);

        Label labelFunction = new Label(composite, SWT.NONE);
        labelFunction.setText(CSVEditor.Annotation.ANNOTATION_FUNCTION.getValue());

        comboFunction = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
        comboFunction.setItems(columnNames);
        preSelectCombo(comboFunction, FUNCTION_TERMS);

        // Mapped
        buttonColorMapped = new Label(composite, SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = BUTTON_WIDTH;
        layoutData.heightHint = BUTTON_HEIGHT;
        buttonColorMapped.setLayoutData(layoutData);

        Label labelMapped = new Label(composite, SWT.NONE);
        labelMapped.setText(CSVEditor.Annotation.ANNOTATION_MAPPED.getValue());

        comboMapped = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
        comboMapped.setItems(columnNames);
        preSelectCombo(comboMapped, GO_TERMS);

        // Mapped plus
        buttonColorMappedPlus = new Label(composite, SWT.BORDER);
        layoutData = new GridData();
        layoutData.widthHint = BUTTON_WIDTH;
        layoutData.heightHint = BUTTON_HEIGHT;
        buttonColorMappedPlus.setLayoutData(layoutData);

        Label labelMappedPlus = new Label(composite, SWT.NONE);
        labelMappedPlus.setText(CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS.getValue());

        comboMappedPlus = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
        comboMappedPlus.setItems(columnNames);
        preSelectCombo(comboMappedPlus, ENZYME_TERMS);

        // E-value (empty spacer label in the first column)
        new Label(composite, SWT.NONE);

        Label labelEvalue = new Label(composite, SWT.NONE);
        labelEvalue.setText("E-value threshold");

        textEvalue = new Text(composite, SWT.BORDER | SWT.SINGLE);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        textEvalue.setLayoutData(layoutData);

        // Example: a stored "1e-5" becomes the threshold and is shown as typed; a missing or
        // unparsable value shows the default as String.valueOf(0.0001), which is "1.0E-4".
        String v = prefs.get("evalueThreshold", "");
        if (!v.isEmpty()) {
            try {
                this.evalueThreshold = Double.parseDouble(v);
                textEvalue.setText(v);
            } catch (Exception ex) {
                textEvalue.setText(String.valueOf(this.evalueThreshold));
            }
        } else {
            textEvalue.setText(String.valueOf(this.evalueThreshold));
        }

        // Must run after all five swatch labels exist because it sets their images.
        initAnnotationColors();

        addListeners();

        return composite;
    }

    @Override
    public int open() {
        return super.open();
    }

    @Override
    public void create() {
        super.create();
        // Focus can only be set after super.create(), since that builds the dialog area where
        // textEvalue is created.
        this.textEvalue.setFocus();
    }

    private void initAnnotationColors() {
        // NO HIT
        String noHit = prefs.get(CSVEditor.Annotation.ANNOTATION_NOHIT.getPreferenceKey(), "");
        // The preference holds a decimal index that must lie within imageArray; for example "3"
        // shows imageArray[3] and sets colorNohit to 3. Only the no-hit default is written back to
        // preferences.
        if (!noHit.isEmpty()) {
            this.buttonColorNohit.setImage(CustomColorDialog.imageArray[Integer.parseInt(noHit)]);
            this.colorNohit = Integer.parseInt(noHit);
        } else {
            this.buttonColorNohit.setImage(CustomColorDialog.imageArray[0]);
            prefs.put(CSVEditor.Annotation.ANNOTATION_NOHIT.getPreferenceKey(), "0");
            this.colorNohit = 0;
        }

        // HIT
        String hit = prefs.get(CSVEditor.Annotation.ANNOTATION_HIT.getPreferenceKey(), "");
        if (!hit.isEmpty()) {
            this.buttonColorHit.setImage(CustomColorDialog.imageArray[Integer.parseInt(hit)]);
            this.colorHit = Integer.parseInt(hit);
        } else {
            // The defaults for hit, function, mapped and mapped plus (6, 14, 12, 10) are kept in
            // memory only and not stored in preferences.
            this.buttonColorHit.setImage(CustomColorDialog.imageArray[6]);
            this.colorHit = 6;
        }

        // FUNCTION
        String function = prefs.get(CSVEditor.Annotation.ANNOTATION_FUNCTION.getPreferenceKey(), "");
        if (!function.isEmpty()) {
            this.buttonColorFunction.setImage(CustomColorDialog.imageArray[Integer.parseInt(function)]);
            this.colorFunction = Integer.parseInt(function);
        } else {
            this.buttonColorFunction.setImage(CustomColorDialog.imageArray[14]);
            this.colorFunction = 14;
        }

        // GO
        String mapped = prefs.get(CSVEditor.Annotation.ANNOTATION_MAPPED.getPreferenceKey(), "");
        if (!mapped.isEmpty()) {
            this.buttonColorMapped.setImage(CustomColorDialog.imageArray[Integer.parseInt(mapped)]);
            this.colorMapped = Integer.parseInt(mapped);
        } else {
            this.buttonColorMapped.setImage(CustomColorDialog.imageArray[12]);
            this.colorMapped = 12;
        }

        // ENZYME
        String mappedPlus = prefs.get(CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS.getPreferenceKey(), "");
        if (!mappedPlus.isEmpty()) {
            this.buttonColorMappedPlus.setImage(CustomColorDialog.imageArray[Integer.parseInt(mappedPlus)]);
            this.colorMappedPlus = Integer.parseInt(mappedPlus);
        } else {
            this.buttonColorMappedPlus.setImage(CustomColorDialog.imageArray[10]);
            this.colorMappedPlus = 10;
        }
    }

    @Override
    protected void okPressed() {
        // OK acts as a toggle: if the editor is showing annotation colors it resets and hides
        // them, otherwise it configures and shows them.
        if (this.csvEditor.isShowAnnotationColors()) {
            try {
                this.csvEditor.resetAnnotationColors();
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            this.csvEditor.setShowAnnotationColors(false);
        } else {
            // Set E-value threshold; a threshold that is not a number keeps the dialog open
            try {
                // For example "1e-5" parses to 0.00001; "abc" shows an error and returns before
                // super.okPressed, so the dialog stays open for correction. The threshold is not
                // saved to preferences here.
                this.csvEditor.evalueThreshold = Double.parseDouble(textEvalue.getText());
            } catch (NumberFormatException e) {
                setErrorMessage("The E-value threshold must be a number");
                return;
            }

            // Generate color and column index maps and set them to the csv editor
            this.generateMaps();
            try {
                this.csvEditor.loadAnnotationColors();
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
            this.csvEditor.setShowAnnotationColors(true);
        }
        // Reached from both branches unless the threshold failed to parse; closes the dialog with
        // the OK return code.
        super.okPressed();
    }

    private void addListeners() {
        comboNoHit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Both combos hold the same items, so copying the selection index makes the no-hit
                // and hit rows point at the same column.
                comboHit.select(comboNoHit.getSelectionIndex());
            }
        });

        comboHit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                comboNoHit.select(comboHit.getSelectionIndex());
            }
        });
    }

    /**
     * Selects the first column whose lowercased name equals one of the terms; if none does, the
     * first column whose name contains a term. If neither matches, the combo stays unselected with
     * selection index -1.
     */
    private void preSelectCombo(Combo combo, String[] values) {
        // Convert to lower-case
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].toLowerCase();
        }

        // Sort for binary search
        Arrays.sort(values);

        // Compare values as they are
        int index = -1;
        // The loop stops at the first hit. Example: columns ["Seq", "E-Value", "evalue"] with
        // EVALUE_TERMS select index 1, because "e-value" is found in the sorted term array.
        for (int i = 0; i < columnNames.length && index < 0; i++) {
            if (Arrays.binarySearch(values, columnNames[i].toLowerCase()) >= 0) {
                index = i;
            }
        }

        if (index >= 0) {
            combo.select(index);
            return;
        }

        // Check if column name contains any of values
        for (int i = 0; i < columnNames.length && index < 0; i++) {
            for (String v : values) {
                if (columnNames[i].toLowerCase().contains(v)) {
                    combo.select(i);
                    return;
                }
            }
        }
    }

    private void generateMaps() {

        // Both maps use each annotation's getKey value so the editor can pair a color with a
        // column index.
        Map<String, Color> mapAnnotationColors = new HashMap<>();
        Map<String, Integer> mapAnnotationIndices = new HashMap<>();

        // Colors
        mapAnnotationColors.put(CSVEditor.Annotation.ANNOTATION_NOHIT.getKey(), new Color(this.getShell().getDisplay(), CustomColorDialog.rgbArray[colorNohit]));
        mapAnnotationColors.put(CSVEditor.Annotation.ANNOTATION_HIT.getKey(), new Color(this.getShell().getDisplay(), CustomColorDialog.rgbArray[colorHit]));
        mapAnnotationColors.put(CSVEditor.Annotation.ANNOTATION_FUNCTION.getKey(), new Color(this.getShell().getDisplay(), CustomColorDialog.rgbArray[colorFunction]));
        mapAnnotationColors.put(CSVEditor.Annotation.ANNOTATION_MAPPED.getKey(), new Color(this.getShell().getDisplay(), CustomColorDialog.rgbArray[colorMapped]));
        mapAnnotationColors.put(CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS.getKey(), new Color(this.getShell().getDisplay(), CustomColorDialog.rgbArray[colorMappedPlus]));

        // Indices
        mapAnnotationIndices.put(CSVEditor.Annotation.ANNOTATION_NOHIT.getKey(), csvEditor.getColumnIndexForName(comboNoHit.getText()));
        // Hit also takes its column from comboNoHit; the listeners keep comboHit on the same
        // selection.
        mapAnnotationIndices.put(CSVEditor.Annotation.ANNOTATION_HIT.getKey(), csvEditor.getColumnIndexForName(comboNoHit.getText()));

        // Function, mapped and mapped-plus entries are left out when their combo has no selection,
        // while no-hit and hit are always added, using the combo's current text even if empty.
        if (comboFunction.getSelectionIndex() != -1) {
            mapAnnotationIndices.put(CSVEditor.Annotation.ANNOTATION_FUNCTION.getKey(), csvEditor.getColumnIndexForName(comboFunction.getText()));
        }
        if (comboMapped.getSelectionIndex() != -1) {
            mapAnnotationIndices.put(CSVEditor.Annotation.ANNOTATION_MAPPED.getKey(), csvEditor.getColumnIndexForName(comboMapped.getText()));
        }
        if (comboMappedPlus.getSelectionIndex() != -1) {
            mapAnnotationIndices.put(CSVEditor.Annotation.ANNOTATION_MAPPED_PLUS.getKey(), csvEditor.getColumnIndexForName(comboMappedPlus.getText()));
        }

        // The editor receives fresh maps on each OK press.
        this.csvEditor.setMapAnnotationColors(mapAnnotationColors);
        this.csvEditor.setMapAnnotationIndices(mapAnnotationIndices);
    }
}
