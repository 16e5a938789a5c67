/*
 * Collects parameters for a Gene Ontology chart built from one column of a CSV editor's worksheet,
 * then builds a dataset with StatisticsModel and adds a bar or pie chart to the statistics view.
 * createDialogArea builds every control group into fields, then addListeners wires the handlers
 * that span groups. okPressed reads those fields, falls back to defaults for unparsable input,
 * opens the view and passes everything to generateDepthChart or generateTermsChart. Each generator
 * picks bar or pie from the chart type radios and runs inside a progress dialog. The orientation,
 * colour and view fields are shared across methods, so the generator runnables read whatever the
 * listeners and okPressed last stored.
 */
package com.calvetro.csveditor.dialogs.goAnnotation;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.goAnnotation.GOTerm;
import com.calvetro.csveditor.goAnnotation.GOTerm.GODomain;
import com.calvetro.csveditor.model.StatisticsModel;
import com.calvetro.csveditor.views.StatsView;
import com.calvetro.e3utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;

/**
 * Title-area dialog whose widget fields are created in createDialogArea and read again in
 * okPressed, so every field used there must exist before OK can be pressed.
 */
public class StatisticsByDepthDialog extends TitleAreaDialog {
    private static final String TITLE = "Gene Ontology distributions";

    /**
     * Maximum number of characters accepted by the sequence filter and node score threshold text
     * fields.
     */
    private static final int TEXT_LIMIT = 20;

    /**
     * Output type tags set in okPressed: OUTPUT_TYPE_COUNT sends the run to generateDepthChart and
     * OUTPUT_TYPE_TERMS to generateTermsChart.
     */
    private static final String OUTPUT_TYPE_COUNT = "count";
    private static final String OUTPUT_TYPE_TERMS = "terms";

    private Label columnLabel;
    private Combo goColumnCombo;

    private Group goFilterParametersGroup;
    private Label domainLabel;
    private Combo domainCombo;
    private Label sequenceMinimumFilterLabel;
    private Text sequenceMinimumFilterText;
    private Label alphaLabel;
    private Spinner alphaSpinner;
    private Label nodeScoreThresholdLabel;
    private Text nodeScoreThresholdText;
    private Label depthLabel;
    private Spinner depthSpinner;

    private Group chartTypeGroup;
    private Button barChartRadio;
    private Button pieChartRadio;

    private Group barChartOptionsGroup;

    private Button buttonOrientationHorizontal;
    private Button buttonOrientationVertical;

    private Group graphicTypeGroup;
    private Button type2DButton;
    private Button type3DButton;
    
    private Group graphColorGroup;
	private Label labelColor;
	private Button buttonColor;
	/**
	 * Colour confirmed in the ColorDialog and passed to addBarGraph. It stays null until the user
	 * confirms a colour, and a cancelled dialog leaves the previous value in place.
	 */
	private RGB rgbRow;

    private Group outputGroup;
    private Button buttonOutputCount;
    private Button buttonOutputTerms;

    private Composite levelSelectionGroup;
    private Button buttonLevelAll;
    private Button buttonLevelSelect;
    private Button buttonLevelUpTo;
    private Button buttonLevelThis;

    /**
     * Legend flag passed to every addPieGraph call; nothing in this class reassigns it, so pie
     * charts always receive false.
     */
    private boolean pieLegend = false;
    private CSVEditor csvEditor;

    // PlotOrientation constants in JFreeChart are not what you would expect.
    // Maybe the constants listed (VERTICAL, HORIZONTAL) are grouped into
    // divisions where each row of divisions belong to the same orientation, and
    // because PlotOrientation.VERTICAL is the first one (and thereby the default)
    // the drawing is horizontal.
    private PlotOrientation plotOrientation = PlotOrientation.HORIZONTAL;

    /**
     * Assigned in okPressed just before a generator runs, because the generator runnables add
     * their charts to this view.
     */
    private StatsView statsView;

    /**
     * The editor supplies the column names for the column combo, the row model and the column
     * index used when generating charts.
     */
    public StatisticsByDepthDialog(Shell parentShell, CSVEditor csvEditor) {
        super(parentShell);
        this.csvEditor = csvEditor;
    }

    @Override
    public void create() {
        // super.create() must run first, because it builds the dialog area and the button bar;
        // getButton returns the OK button only after that.
        super.create();

        setTitle(TITLE);
        setMessage("Generate a depth chart from worksheet GO annotations.");
        // OK is enabled without any checks, because okPressed replaces empty or unparsable numbers
        // with defaults instead of rejecting them.
        getButton(IDialogConstants.OK_ID).setEnabled(true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Three columns: the top composite spans 2, the filter group spans all 3, chart type (1)
        // plus bar options (2) fill the next row, and graphic type, colour and output take one
        // cell each to form the last row.
        GridLayout layout = new GridLayout(3, false);
        layout.horizontalSpacing = 10;
        layout.marginHeight = 10;
        layout.marginWidth = 10;

        parent.setLayout(layout);

        // Top area ("column selector").

        Composite innerTopComposite = new Composite(parent, SWT.NONE);
        GridLayout innerTopCompositeLayout = new GridLayout(2, false);
        innerTopComposite.setLayout(innerTopCompositeLayout);
        GridData innerTopCompositeData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        innerTopComposite.setLayoutData(innerTopCompositeData);

        columnLabel = new Label(innerTopComposite, SWT.NONE);
        columnLabel.setText("Gene Ontology terms column: ");
        GridData columnLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        columnLabel.setLayoutData(columnLabelData);

        goColumnCombo = new Combo(innerTopComposite, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        goColumnCombo.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
        // Preselects the first item so the combo never shows empty text even when no GO column is
        // found; getItem(0) requires the list to hold at least one column name.
        goColumnCombo.setText(goColumnCombo.getItem(0));
        // Choose first GO column by default.
        for (String comboItemString : goColumnCombo.getItems()) {
            // Picks the first name starting with "GO" and not ending with '#'. Example: with items
            // "Name", "GO#", "GO terms" it selects "GO terms"; if no name matches, the first item
            // stays selected.
            if (comboItemString.startsWith("GO") && !comboItemString.endsWith("#")) {
                goColumnCombo.setText(comboItemString);
                break;
            }
        }
        GridData goColumnComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        goColumnCombo.setLayoutData(goColumnComboData);

        // "GO term filtering parameters" group.

        createGOFilterParametersGroup(parent, SWT.NONE);
        GridData goFilterParametersGroupData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        goFilterParametersGroup.setLayoutData(goFilterParametersGroupData);

        // Chart type group.

        createChartTypeGroup(parent, SWT.NONE);
        GridData chartTypeGroupData  = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        chartTypeGroup.setLayoutData(chartTypeGroupData);

        createBarChartOptionsGroup(parent, SWT.NONE);
        GridData barChartOptionsGroupData  = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        barChartOptionsGroup.setLayoutData(barChartOptionsGroupData);

        createGraphicTypeGroup(parent, SWT.NONE);
        GridData graphicTypeGroupData  = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        graphicTypeGroup.setLayoutData(graphicTypeGroupData);
        
        createGraphColorGroup(parent, SWT.NONE);
        GridData graphColorGroupData  = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        graphColorGroup.setLayoutData(graphColorGroupData);

        // Output type group.

        createOutputTypeGroup(parent, SWT.NONE);
        GridData outputGroupData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        outputGroup.setLayoutData(outputGroupData);

        // Must run after every group is built, because the listeners reference buttons in the
        // orientation, chart type, colour and filter groups; calling it earlier would hit
        // unassigned fields.
        addListeners();

        // Sizes the parent to the preferred size of everything built above.
        parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        return parent;
    }

    /**
     * Builds the filter group. A FormLayout pins one five-column grid to the top-left corner, and
     * each row is a label (1 column), a control (2) and an explanation (2), so each row uses
     * exactly five cells and the next row starts on a new line.
     */
    private void createGOFilterParametersGroup(Composite parent, int style) {
        goFilterParametersGroup = new Group(parent, style);
        goFilterParametersGroup.setText("GO term filtering parameters");
        FormLayout goFilterParametersGroupLayout = new FormLayout();
        goFilterParametersGroupLayout.marginHeight = 10;
        goFilterParametersGroupLayout.marginWidth = 10;
        goFilterParametersGroup.setLayout(goFilterParametersGroupLayout);

        int defaultHorizontalIndent = 10;

        Composite innerFilterTopComposite = new Composite(goFilterParametersGroup, SWT.NONE);
        GridLayout innerFilterTopCompositeLayout = new GridLayout(5, false);
        innerFilterTopComposite.setLayout(innerFilterTopCompositeLayout);
        FormData innerFilterTopCompositeData = new FormData();
        innerFilterTopCompositeData.top = new FormAttachment(0, 0);
        innerFilterTopCompositeData.left = new FormAttachment(0, 0);
        innerFilterTopComposite.setLayoutData(innerFilterTopCompositeData);

        domainLabel = new Label(innerFilterTopComposite, SWT.NONE);
        domainLabel.setText("Gene Ontology domain: ");
        GridData domainLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        domainLabel.setLayoutData(domainLabelData);

        domainCombo = new Combo(innerFilterTopComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Items follow GODomain.values() order and show pretty names; okPressed maps the chosen
        // text back with GODomain.getInstance, so the pretty names must map back to their domains.
        for (GODomain termType : GODomain.values()) {
            domainCombo.add(termType.getPrettyName());
        }
        domainCombo.setText(domainCombo.getItem(0));
        GridData domainComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        domainCombo.setLayoutData(domainComboData);

        Label domainExplanationLabel = new Label(innerFilterTopComposite, SWT.NONE);
        // An empty label fills the explanation slot so the domain row still takes five cells.
        domainExplanationLabel.setText("");
        GridData domainExplanationLabelData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
        domainExplanationLabelData.horizontalIndent = defaultHorizontalIndent;
        domainExplanationLabel.setLayoutData(domainExplanationLabelData);

        sequenceMinimumFilterLabel = new Label(innerFilterTopComposite, SWT.NONE);
        sequenceMinimumFilterLabel.setText("Sequence filter: ");
        GridData sequenceMinimumFilterLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        sequenceMinimumFilterLabel.setLayoutData(sequenceMinimumFilterLabelData);

        sequenceMinimumFilterText = new Text(innerFilterTopComposite, SWT.BORDER);
        sequenceMinimumFilterText.setTextLimit(TEXT_LIMIT);
        sequenceMinimumFilterText.setText("");
        GridData sequenceMinimumFilterTextData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        sequenceMinimumFilterText.setLayoutData(sequenceMinimumFilterTextData);

        Label sequenceMinimumFilterExplanationLabel = new Label(innerFilterTopComposite, SWT.NONE);
        sequenceMinimumFilterExplanationLabel
                .setText("Terms that do not appear in at least this many sequences\nwill be ignored.");
        GridData sequenceMinimumFilterExplanationLabelData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
        sequenceMinimumFilterExplanationLabelData.horizontalIndent = defaultHorizontalIndent;
        sequenceMinimumFilterExplanationLabel.setLayoutData(sequenceMinimumFilterExplanationLabelData);

        alphaLabel = new Label(innerFilterTopComposite, SWT.NONE);
        alphaLabel.setText("Distance decay value (\u03b1): ");
        GridData alphaLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        alphaLabel.setLayoutData(alphaLabelData);

        alphaSpinner = new Spinner(innerFilterTopComposite, SWT.BORDER);
        // With 4 decimal digits, integer selections 1..10000 display as 0.0001..1.0000. The
        // default 6000 shows as 0.6000, and okPressed divides by 10^4 to get 0.6.
        alphaSpinner.setDigits(4); // 0.0001 - 1.0000
        alphaSpinner.setMinimum(1);
        alphaSpinner.setMaximum(10000);
        alphaSpinner.setIncrement(1);
        alphaSpinner.setSelection(6000);
        GridData alphaSpinnerData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        alphaSpinner.setLayoutData(alphaSpinnerData);

        Label alphaExplanationLabel = new Label(innerFilterTopComposite, SWT.NONE);
        alphaExplanationLabel
                .setText("A low value will make nodes with many distant leaves have\na lower score than a node with fewer, closer leaves");
        GridData alphaExplanationLabelData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
        alphaExplanationLabelData.horizontalIndent = defaultHorizontalIndent;
        alphaExplanationLabel.setLayoutData(alphaExplanationLabelData);

        nodeScoreThresholdLabel = new Label(innerFilterTopComposite, SWT.NONE);
        nodeScoreThresholdLabel.setText("Node score threshold: ");
        GridData nodeScoreThresholdLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        nodeScoreThresholdLabel.setLayoutData(nodeScoreThresholdLabelData);

        nodeScoreThresholdText = new Text(innerFilterTopComposite, SWT.BORDER);
        nodeScoreThresholdText.setTextLimit(TEXT_LIMIT);
        nodeScoreThresholdText.setText("");
        GridData nodeScoreThresholdTextData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        nodeScoreThresholdText.setLayoutData(nodeScoreThresholdTextData);

        Label nodeScoreExplanationLabel = new Label(innerFilterTopComposite, SWT.NONE);
        nodeScoreExplanationLabel.setText("Minimum score a node needs to be displayed on the graph.");
        GridData nodeScoreExplanationLabelData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
        nodeScoreExplanationLabelData.horizontalIndent = defaultHorizontalIndent;
        nodeScoreExplanationLabel.setLayoutData(nodeScoreExplanationLabelData);

        depthLabel = new Label(innerFilterTopComposite, SWT.NONE);
        depthLabel.setText("Level: ");
        GridData depthLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        depthLabel.setLayoutData(depthLabelData);

        // Level row: label (1) plus the level composite (1) plus the help label spanning 3 makes
        // five cells.
        createLevelSelectionGroup(innerFilterTopComposite, SWT.NONE);
        GridData selectionData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        levelSelectionGroup.setLayoutData(selectionData);

        Label labelLevelHelp = new Label(innerFilterTopComposite, SWT.NONE);
        labelLevelHelp.setText("Filter by level:\n"
                + "    - All levels: print all levels.\n"
                + "    - Select level: specify restriction by GO depth.\n"
                + "        - Up to this level: print data from level 1 up to selected level.\n"
                + "        - Only this level: print data only from this level.");
        labelLevelHelp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
        
    }

    /**
     * Bar chart is preselected, which matches the initial state switchType would produce, so the
     * bar options and colour button start out enabled.
     */
    private void createChartTypeGroup(Composite parent, int style) {
        chartTypeGroup = new Group(parent, style);
        chartTypeGroup.setText("Chart type");
        GridLayout layout = new GridLayout(2, true);
        layout.marginHeight = 10;
        layout.marginWidth = 10;

        chartTypeGroup.setLayout(layout);

        barChartRadio = new Button(chartTypeGroup, SWT.RADIO);
        barChartRadio.setText("Bar chart");
        barChartRadio.setSelection(true);
        pieChartRadio = new Button(chartTypeGroup, SWT.RADIO);
        pieChartRadio.setText("Pie chart");

    }

    private void createBarChartOptionsGroup(Composite parent, int style) {
        barChartOptionsGroup = new Group(parent, style);
        barChartOptionsGroup.setText("Bar chart options");
        GridLayout layout = new GridLayout(2, true);
        layout.marginHeight = 10;
        layout.marginWidth = 10;

        barChartOptionsGroup.setLayout(layout);

        // The vertical button starts selected, matching the initial plotOrientation of HORIZONTAL;
        // switchOrientation keeps this reversed mapping when the selection changes.
        buttonOrientationVertical = new Button(barChartOptionsGroup, SWT.RADIO);
        buttonOrientationVertical.setText("Vertical layout");
        buttonOrientationVertical.setSelection(true); // DRAW_HORIZONTAL
        buttonOrientationHorizontal = new Button(barChartOptionsGroup, SWT.RADIO);
        buttonOrientationHorizontal.setText("Horizontal layout");
        buttonOrientationHorizontal.setSelection(false); // DRAW_VERTICAL
    }

    /**
     * Only type3DButton is read later; 2D is simply the case where it is not selected.
     */
    private void createGraphicTypeGroup(Composite parent, int style) {
        graphicTypeGroup = new Group(parent, style);
        graphicTypeGroup.setText("Graphic type");
        GridLayout layout = new GridLayout(2, true);
        layout.marginHeight = 10;
        layout.marginWidth = 10;

        graphicTypeGroup.setLayout(layout);

        type2DButton = new Button(graphicTypeGroup, SWT.RADIO);
        type2DButton.setText("2D graphic");
        type2DButton.setSelection(true);
        type3DButton = new Button(graphicTypeGroup, SWT.RADIO);
        type3DButton.setText("3D graphic");
    }
    
    private void createGraphColorGroup(Composite parent, int style) {
    	
        graphColorGroup = new Group(parent, style);
        graphColorGroup.setText("Graph color");
        GridLayout layout = new GridLayout(2, true);
        layout.horizontalSpacing = 10;
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        graphColorGroup.setLayout(layout);

        buttonColor = new Button(graphColorGroup, SWT.PUSH);
        buttonColor.setText("Select");

		// The preview label starts in red (255, 80, 80), but rgbRow is not set from it, so bar
		// charts get null until the user confirms a colour.
		Color barColor = new Color(graphColorGroup.getDisplay(), 255, 80, 80);

		labelColor = new Label(graphColorGroup, SWT.NULL);
        labelColor.setBackground(barColor); // Red by default
        GridData layoutData = new GridData();
        layoutData.heightHint = 20;
        layoutData.widthHint = 20;
        labelColor.setLayoutData(layoutData);

		barColor.dispose();

		buttonColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dlg = new ColorDialog(graphColorGroup.getShell());

				// The dialog opens on the preview's current background, so reopening it starts
				// from the last confirmed colour.
				dlg.setRGB(labelColor.getBackground().getRGB());
				dlg.setText("Graph Color");

				RGB rgb = dlg.open();
				// open() returns null on cancel, and in that case both rgbRow and the preview stay
				// unchanged.
				if (rgb != null) {
					rgbRow = rgb;
					Color colorImage = new Color(graphColorGroup.getDisplay(),
							rgbRow);
					labelColor.setBackground(colorImage);
					colorImage.dispose();
				}
			}
		});
    }

    /**
     * The terms button, labelled "GO terms count", is preselected, so the default run goes to
     * generateTermsChart; "Sequence count by level" leads to generateDepthChart.
     */
    private void createOutputTypeGroup(Composite parent, int style) {
        outputGroup = new Group(parent, style);
        outputGroup.setText("Ouput type");
        GridLayout layout = new GridLayout(2, true);
        layout.horizontalSpacing = 10;
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        outputGroup.setLayout(layout);

        buttonOutputTerms = new Button(outputGroup, SWT.RADIO);
        buttonOutputTerms.setText("GO terms count");
        buttonOutputTerms.setSelection(true);

        buttonOutputCount = new Button(outputGroup, SWT.RADIO);
        buttonOutputCount.setText("Sequence count by level");
    }

    /**
     * There are two separate radio sets: All/Select sit in levelSelectionGroup, and Up to/Only sit
     * in the nested groupLevelOptions. SWT radios are exclusive only among siblings, so the Up
     * to/Only choice is kept independently of All/Select.
     */
    private void createLevelSelectionGroup(Composite parent, int style) {
        levelSelectionGroup = new Composite(parent, style);
        GridLayout layout = new GridLayout(1, true);
        layout.horizontalSpacing = 10;
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        levelSelectionGroup.setLayout(layout);

        buttonLevelAll = new Button(levelSelectionGroup, SWT.RADIO);
        buttonLevelAll.setText("All levels");
        buttonLevelAll.setSelection(true);
        buttonLevelAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                activateLevelSelection(false);
            }
        });
        buttonLevelSelect = new Button(levelSelectionGroup, SWT.RADIO);
        buttonLevelSelect.setText("Select level");
        buttonLevelSelect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                activateLevelSelection(true);
            }
        });

        Composite groupLevelOptions = new Composite(levelSelectionGroup, SWT.NONE);
        groupLevelOptions.setLayout(new GridLayout(1, true));
        GridData layoutData = new GridData();
        layoutData.horizontalIndent = 40;
        groupLevelOptions.setLayoutData(layoutData);

        // Depth ranges over levels 1..15 with no decimals; okPressed parses its text as an int.
        depthSpinner = new Spinner(groupLevelOptions, SWT.BORDER);
        depthSpinner.setDigits(0);
        depthSpinner.setMinimum(1);
        depthSpinner.setMaximum(15);
        depthSpinner.setIncrement(1);
        depthSpinner.setSelection(0);
        layoutData = new GridData();
        layoutData.minimumWidth = 40;
        layoutData.widthHint = 40;
        depthSpinner.setLayoutData(layoutData);

        buttonLevelUpTo = new Button(groupLevelOptions, SWT.RADIO);
        buttonLevelUpTo.setText("Up to this level");
        buttonLevelUpTo.setSelection(true);
        buttonLevelThis = new Button(groupLevelOptions, SWT.RADIO);
        buttonLevelThis.setText("Only this level");

        // Syncs the enabled state with the starting radio; Select is not selected at this point,
        // so the spinner and sub-radios start disabled.
        activateLevelSelection(buttonLevelSelect.getSelection());
    }

    /**
     * Disabling keeps the spinner and sub-radio values, but okPressed ignores them unless Select
     * level is chosen.
     */
    private void activateLevelSelection(boolean activate) {
        depthSpinner.setEnabled(activate);
        buttonLevelThis.setEnabled(activate);
        buttonLevelUpTo.setEnabled(activate);
    }

    /**
     * Reads every control into locals, using defaults for bad input, shows the statistics view and
     * runs one generator. If the view cannot be shown, it returns without closing, so the dialog
     * stays open. Otherwise the dialog closes even when generation throws.
     */
    @Override
    protected void okPressed() {
        // Controls values.
        GODomain termType = GODomain.getInstance(domainCombo.getText());
        String columnName = goColumnCombo.getText();

        boolean selectLevelChart = buttonLevelSelect.getSelection();
        int minimumSequences = 0;
        String outputType = OUTPUT_TYPE_COUNT;
        // The terms radio selects OUTPUT_TYPE_TERMS; any other selection keeps OUTPUT_TYPE_COUNT.
        if (buttonOutputTerms.getSelection()) {
            outputType = OUTPUT_TYPE_TERMS;
        }
        boolean onlyThisLevel = false;
        // True only when Select level and Only this level are both chosen; with All levels, the
        // sub-radio is ignored even if it is set.
        if ((selectLevelChart) && (buttonLevelThis.getSelection())) {
            onlyThisLevel = true;
        }
        // An empty or unparsable field leaves 0. The verify listener admits only digits, so an
        // empty field or an oversized value such as "99999999999" (past Integer.MAX_VALUE) is what
        // falls back here.
        try {
            minimumSequences = Integer.parseInt(sequenceMinimumFilterText.getText());
        } catch (NumberFormatException e) {
        }
        double alpha = 0.6; // Default value in case of error.
        try {
            // Example: selection 6000 with 4 digits gives 6000 / 10000 = 0.6.
            alpha = alphaSpinner.getSelection() / Math.pow(10, alphaSpinner.getDigits());
        } catch (NumberFormatException e) {
        }
        double nodeScoreThreshold = 0.0;
        try {
            // Example: "0.25" becomes 0.25; an empty field or a lone "." leaves 0.0.
            nodeScoreThreshold = Double.parseDouble(nodeScoreThresholdText.getText());
        } catch (NumberFormatException e) {
        }
        // Without level selection the depth is GOTerm.MAX_DEPTH. With it, a spinner showing "5"
        // gives 5, which the terms generator treats as the only level or the top level depending
        // on onlyThisLevel.
        int maximumDepth = GOTerm.MAX_DEPTH;
        try {
            if (selectLevelChart) {
                maximumDepth = Integer.parseInt(depthSpinner.getText());
            } else {
                selectLevelChart = false;
            }
        } catch (NumberFormatException e) {
        }

        // Get the statistics view.
        IViewPart viewPart = null;
        try {
            // showView opens or activates the view by its ID. On PartInitException the trace is
            // printed and the method returns, leaving the dialog open.
            viewPart = WorkspaceUtils.showView("com.calvetro.gydbpro.views.StatsView");
        } catch (PartInitException exception) {
            exception.printStackTrace();
            return;
        }
        if (viewPart == null) {
            return;
        }
        // Both generators' runnables depend on this assignment happening before they are invoked
        // below.
        statsView = (StatsView) viewPart;

        try {
            // Reference comparison matches here because outputType only ever holds one of the two
            // constants.
            if (outputType == OUTPUT_TYPE_COUNT) {
                // The editor model is treated as rows of cell strings, and the column index comes
                // from the name chosen in the combo.
                generateDepthChart((List<List<String>>) csvEditor.getModel(), csvEditor.getColumnIndexForName(columnName),
                        termType, minimumSequences, alpha, nodeScoreThreshold, maximumDepth);
            } else { // OUTPUT_TYPE_TERMS
                generateTermsChart((List<List<String>>) csvEditor.getModel(), csvEditor.getColumnIndexForName(columnName),
                        termType, minimumSequences, alpha, nodeScoreThreshold, maximumDepth, onlyThisLevel);
            }
        } catch (InvocationTargetException exception) {
            // Generation failures are only printed; execution continues to super.okPressed, so the
            // dialog still closes.
            exception.printStackTrace();
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        // Closes the dialog with the OK return code after the chart, if any, has been added.
        super.okPressed();
    }

    /**
     * Builds per-level sequence counts as a bar or pie chart. ProgressMonitorDialog.run with fork
     * false runs the runnable on the UI thread, which lets it read widgets and show message
     * dialogs directly; cancelable true adds a cancel button to the monitor handed to
     * StatisticsModel.
     */
    private void generateDepthChart(final List<List<String>> model, final int columnIndex, final GODomain termType,
            final int minimumSequences, final double alpha, final double nodeScoreThreshold,
            final int maximumDepth) throws InvocationTargetException, InterruptedException {
        // A fresh StatisticsModel for each run, so no state carries over from one chart to the
        // next.
        final StatisticsModel statsModel = new StatisticsModel();

        if (barChartRadio.getSelection()) {
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    CategoryDataset categoryDataset = statsModel.generateGODepthDataset(model, columnIndex, termType,
                            minimumSequences, alpha, nodeScoreThreshold, maximumDepth, monitor);
                    // At least two columns are required. Example: if filtering leaves only level
                    // 1, getColumnCount() is 1 and an information message is shown instead of a
                    // chart.
                    if (categoryDataset.getColumnCount() > 1) {
                        // The bar title includes the domain and maximum depth; orientation, colour
                        // and the 3D flag are taken from the dialog's state at this moment.
                        statsView.addBarGraph("Category", "Gene Ontology sequences per level (" + termType.getPrettyName() + ", max. level " + maximumDepth + ")", categoryDataset, "Level",
                                "Sequences", plotOrientation, false, true, false, type3DButton.getSelection(), rgbRow);
                    } else {
                        MessageDialog.openInformation(getShell(), "Statistics", "No GO terms matching the specified criteria were found");
                    }
                }
            });
        } else if (pieChartRadio.getSelection()) {
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    PieDataset pieDataset = statsModel.generateGODepthPieDataset(model, columnIndex, termType, minimumSequences, alpha,
                            nodeScoreThreshold, maximumDepth, monitor);
                    // A pie needs at least two slices; one or none leads to the information
                    // message.
                    if (pieDataset.getItemCount() > 1) {
                        // Unlike the bar title, the pie title omits the depth, and the legend flag
                        // comes from pieLegend.
                        statsView.addPieGraph("Category", pieDataset, "Gene Ontology sequences per level (" + termType.getPrettyName() + ")", pieLegend, true, false, type3DButton.getSelection());
                    } else {
                        MessageDialog.openInformation(getShell(), "Statistics", "No GO terms matching the specified criteria were found");
                    }
                }
            });
        }
    }

    /**
     * Follows the same bar/pie split and two-entry threshold as generateDepthChart, but builds
     * term datasets and also passes onlyThisLevel, which the titles reflect.
     */
    private void generateTermsChart(final List<List<String>> model, final int columnIndex, final GODomain termType,
            final int minimumSequences, final double alpha, final double nodeScoreThreshold,
            final int maximumDepth, final boolean onlyThisLevel) throws InvocationTargetException, InterruptedException {
        final StatisticsModel statsModel = new StatisticsModel();

        if (barChartRadio.getSelection()) {
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    CategoryDataset categoryDataset = statsModel.generateGOTermsDataset(model, columnIndex, termType,
                            minimumSequences, alpha, nodeScoreThreshold, maximumDepth, onlyThisLevel, monitor);
                    if (categoryDataset.getColumnCount() > 1) {
                        String chartTitle = "";
                        // Example: with depth 3, onlyThisLevel gives "..., level 3)"; otherwise
                        // the title reads "..., max. level 3)".
                        if (onlyThisLevel) {
                            chartTitle = "Gene Ontology terms distribution (" + termType.getPrettyName() + ", level " + maximumDepth + ")";
                        } else {
                            chartTitle = "Gene Ontology terms distribution (" + termType.getPrettyName() + ", max. level " + maximumDepth + ")";
                        }
                        statsView.addBarGraph("Category", chartTitle, categoryDataset, "Term name",
                                "Sequences", plotOrientation, false, true, false, type3DButton.getSelection(), rgbRow);
                    } else {
                        MessageDialog.openInformation(getShell(), "Statistics", "No GO terms matching the specified criteria were found");
                    }
                }
            });
        } else if (pieChartRadio.getSelection()) {
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    PieDataset pieDataset = statsModel.generateGOTermsPieDataset(model, columnIndex, termType,
                            minimumSequences, alpha, nodeScoreThreshold, maximumDepth, onlyThisLevel, monitor);
                    if (pieDataset.getItemCount() > 1) {
                        // Same title rule as the bar branch, written inline as a ternary.
                        statsView.addPieGraph("Category", pieDataset, "Gene Ontology terms distribution (" + termType.getPrettyName() + (onlyThisLevel ? ", level " : ", max. level ") + maximumDepth + ")", pieLegend, true, false,
                                type3DButton.getSelection());
                    } else {
                        MessageDialog.openInformation(getShell(), "Statistics", "No GO terms matching the specified criteria were found");
                    }
                }
            });
        }
    }

    /**
     * Both radios in each pair call the same handler, because SWT fires selection events on the
     * newly selected radio and on the one being deselected, and the handler rereads the state
     * either way.
     */
    private void addListeners() {
        buttonOrientationHorizontal.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switchOrientation();
            }
        });
        buttonOrientationVertical.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switchOrientation();
            }
        });
        barChartRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switchType();
            }
        });
        pieChartRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switchType();
            }
        });

        VerifyListener positiveFloatingPointVerifyListener = new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent event) {
                // Checks the field's current text, not the text after the edit: while it has no
                // dot, digits and dots are allowed; once a dot is present, only digits are.
                // Example: typing "0.5" is accepted, and a second "." is then rejected.
                if (nodeScoreThresholdText.getText().indexOf('.') == -1) {
                    if (!event.text.matches("[0-9\\.]*")) {
                        event.doit = false;
                    }
                } else {
                    if (!event.text.matches("[0-9]*")) {
                        event.doit = false;
                    }
                }
            }
        };

        // Digits only for the sequence count. Deletions carry no new text, so "[0-9]*" still
        // matches and backspace keeps working.
        VerifyListener naturalPointVerifyListener = new VerifyListener() {
            @Override
            public void verifyText(VerifyEvent event) {
                if (!event.text.matches("[0-9]*")) {
                    event.doit = false;
                }
            }
        };

        sequenceMinimumFilterText.addVerifyListener(naturalPointVerifyListener);
        nodeScoreThresholdText.addVerifyListener(positiveFloatingPointVerifyListener);
    }

    /**
     * Derives the orientation from the horizontal radio alone: the value is reset to HORIZONTAL,
     * then becomes VERTICAL only when "Horizontal layout" is selected.
     */
    private void switchOrientation() {
        // FIXME - PlotOrientation constants in JFreeChart are not what you
        // would expect. Maybe the constants listed (VERTICAL, HORIZONTAL)
        // are grouped into divisions where each row of divisions belong to
        // the same orientation, and because PlotOrientation.VERTICAL is the
        // first one (and thereby the default) the drawing is horizontal.
        plotOrientation = PlotOrientation.HORIZONTAL;
        if (buttonOrientationHorizontal.getSelection()) {
            plotOrientation = PlotOrientation.VERTICAL;
        }
    }

    /**
     * Re-enables everything first so that switching from pie back to bar restores the controls.
     * For pie it disables orientation and colour and clears the preview background; rgbRow keeps
     * its last value.
     */
    private void switchType() {
        buttonOrientationHorizontal.setEnabled(true);
        buttonOrientationVertical.setEnabled(true);
        buttonColor.setEnabled(true);
        if (pieChartRadio.getSelection()) {
            buttonOrientationHorizontal.setEnabled(false);
            buttonOrientationVertical.setEnabled(false);
            buttonColor.setEnabled(false);
            labelColor.setBackground(null);
        }
    }
}
