/*
 * Scores each row of the open CSV editor's model and keeps, for each identifier, the row with the
 * best score. With region filtering on, it instead keeps the best row of each group of overlapping
 * subject regions. createDialogArea builds the widgets, then init fills every combo from
 * allColumnNames and preselects columns by header name. okPressed first runs validate, which turns
 * combo selections into model column indices and captures caseSensitive. It then writes a scored
 * temporary file, groups it with sortColumnScore, writes the chosen rows with their settings as
 * comment lines to a sibling .scored file, deletes the temporary file and refreshes the file
 * explorer.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csvUtils.WorksheetUtils;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.fileExplorerBasic.actions.FileExplorerRefreshAction;
import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;

/**
 * Transcriptome post-processing dialog to filter the best isoform of each sequence.
 * <p>
 * A score is computed for every row from the selected columns, and for each identifier the best-scored row is kept,
 * optionally once per non-overlapping region.</p>
 */

public class CsvScoreFilteringDialog extends TitleAreaDialog {

    /**
     * Text for the window's title bar, set in initDialog; TITLE and MESSAGE go into the title area
     * under it.
     */
    private static final String SHELL_TEXT = "Transcriptome post-processing";

    /** Title of the dialog */
    public static final String TITLE = "Filter best isoform";

    /** Message of the dialog */
    public static final String MESSAGE = "Select required columns for score computation and position filtering for statistically discerning the isoform closest to the reference";

    /**
     * Captions for the column grid; each Use checkbox decides whether its column enters the score
     * or is replaced by a neutral default in okPressed.
     */
    private final String labelColumnIdString = "Sequence/Hit identifier column:";

    private final String labelColumnHSPQueryString = "HSP query column:";

    private final String buttonCheckUseHSPQueryString = "Use HSP query";

    private final String labelColumnHSPHitString = "HSP hit column:";

    private final String buttonCheckUseHSPHitString = "Use HSP hit";

    private final String labelColumnSimilarityString = "Similarity column:";

    private final String buttonCheckUseSimilarityString = "Use similarity";

    private final String labelColumnEValueString = "E-value column:";

    private final String buttonCheckUseEValueString = "Use E-value";

    private final String labelColumnDepthString = "Depth column:";

    private final String buttonCheckUseDepthString = "Use depth";

    private final String labelCaseSensitiveString = "Case sensitive";

    private final String labelSelectAll = "Select all filters";

    /**
     * Explanation shown beside the column grid, above the formula image loaded in
     * createDialogArea.
     */
    private final String labelParametersExplanationTextString = "Choose which parameters you want to use to score\nand filter sequences. Unchecked fields will not be\nused and will be given the value 1 in the formula below:";

    private final String groupPositionRedundancyFilterString = "Position redundancy filtering";

    private final String labelColumnSubjectFromString = "Subject from column:";

    private final String labelColumnSubjectToString = "Subject to column:";

    private final String buttonCheckUsePositionsString = "Filter by region overlap";

    private final String labelPositionRedundancyExplanationTextString = "By applying this filter you can detect all non-overlapping (by position) \nregions of a cDNA and select the best isoform within each one of \nthese regions.";

    /**
     * Messages shown by validate in the title area; validate returns at the first failing check,
     * and each setErrorMessage call replaces the previous text, so one message is visible at a
     * time.
     */
    private final String errorMessageNothingChecked = "Please, select at least one criterion to use for score filtering.";

    private final String errorMessageIdColumnUnselected = "Please, choose a column for “Sequence/Hit identifier”.";

    private final String errorMessageHSPQueryColumnUnselected = "Please, choose a column for “HSP query” or uncheck it.";

    private final String errorMessageHSPHitColumnUnselected = "Please, choose a column for “HSP hit” or uncheck it.";

    private final String errorMessageSimilarityColumnUnselected = "Please, choose a column for “Similarity” or uncheck it.";

    private final String errorMessageEValueColumnUnselected = "Please, choose a column for “E-value” or uncheck it.";

    private final String errorMessageDepthColumnUnselected = "Please, choose a column for “Depth” or uncheck it.";

    private final String errorMessageSubjectFromColumnUnselected = "Please, choose a column for “Subject from” or uncheck it.";

    private final String errorMessageSubjectToColumnUnselected = "Please, choose a column for “Subject to” or uncheck it.";

    /**
     * These data messages are raised when hasAlphabeticalValuesInColumn gives a non-negative
     * result for a checked column.
     */
    private final String errorMessageHSPQueryColumnData = "The column for “HSP query” contains non-numerical data."
            + "Please, choose another column or correct the affected rows.";

    private final String errorMessageHSPHitColumnData = "The column for “HSP hit” contains non-numerical data."
            + "Please, choose another column or correct the affected rows.";

    private final String errorMessageSimilarityColumnData = "The column for “Similarity” contains non-numerical data."
            + "Please, choose another column or correct the affected rows.";

    private final String errorMessageEValueColumnData = "The column for “E-value” contains non-numerical data."
            + "Please, choose another column or correct the affected rows.";

    private final String errorMessageDepthColumnData = "The column for “Depth” contains non-integer data."
            + "Please, choose another column or correct the affected rows.";

    private final String errorMessageSubjectFromColumnData = "The column for “Subject from” contains non-integer data."
            + "Please, choose another column or correct the affected rows.";

    private final String errorMessageSubjectToColumnData = "The column for “Subject to” contains non-integer data."
            + "Please, choose another column or correct the affected rows.";

    /**
     * Three-column grid where each row holds a caption, a column combo and a checkbox; the
     * identifier row uses its third cell for the case-sensitivity option.
     */
    private Composite compositeParameterColumns;

    private Label labelColumnId;

    /**
     * Identifier column used for grouping; okPressed looks up its text, not its index, in the
     * temporary file's header.
     */
    private Combo comboColumnId;

    /**
     * Copied into caseSensitive by validate; it decides whether ids that differ only in letter
     * case form one group.
     */
    private Button buttonCaseSensitive;

    private Label labelColumnHSPQuery;

    private Combo comboColumnHSPQuery;

    private Button buttonCheckUseHSPQuery;

    private Label labelColumnHSPHit;

    private Combo comboColumnHSPHit;

    private Button buttonCheckUseHSPHit;

    private Label labelColumnSimilarity;

    private Combo comboColumnSimilarity;

    private Button buttonCheckUseSimilarity;

    private Label labelColumnEValue;

    private Combo comboColumnEValue;

    private Button buttonCheckUseEValue;

    private Label labelColumnDepth;

    private Combo comboColumnDepth;

    private Button buttonCheckUseDepth;

    /**
     * Sets the five score checkboxes to its own state; the region filter checkbox is never touched
     * by it.
     */
    private Button buttonCheckAll;

    private Composite compositeParameterColumnsExplanation;

    private Label labelParametersExplanationText;

    private Label labelParametersFormulaImage;

    /**
     * Formula picture read from the class path; a dispose listener on its label releases it, so it
     * lives exactly as long as that label.
     */
    private Image imageFormula;

    private Composite compositePositionRedundancyFilter;

    private Group groupPositionRedundancyFilter;

    private Label labelColumnSubjectFrom;

    private Combo comboColumnSubjectFrom;

    private Label labelColumnSubjectTo;

    private Combo comboColumnSubjectTo;

    /**
     * When selected, the subject from/to columns are validated and okPressed keeps one row per
     * overlapping region of each id instead of one row per id.
     */
    private Button buttonCheckUsePositions;

    private Composite compositePositionRedundancyExplanation;

    private Label labelPositionRedundancyExplanationText;

    /**
     * Editor whose model rows are scored; it also supplies the column names, the source file
     * location and the comment map.
     */
    private CSVEditor csvEditor;

    /**
     * Model column indices of the score and position columns: the combo selection index plus 2, or
     * -1 when nothing is selected. The combo listeners store raw combo indices here, but validate
     * recomputes every one of them with the offset before okPressed reads them.
     */
    private int hspQueryColumnIndex;

    private int hspHitColumnIndex;

    private int similarityColumnIndex;

    private int eValueColumnIndex;

    private int depthColumnIndex;

    private int subjectFromColumnIndex;

    private int subjectToColumnIndex;

    /**
     * Header appended to the temporary and output files for the computed score; sortColumnScore
     * orders each id group on this column.
     */
    private String scoreColumnName = "Post-processing score";

    /**
     * Header names fetched once in the constructor and used as the items of every combo, so combo
     * item i names model column i + 2.
     */
    private String[] allColumnNames;

    /**
     * Captured by validate and read by the comparators and grouping loop in sortColumnScore, so
     * validate has to run before that method.
     */
    private boolean caseSensitive;

    /**
     * Constructor.
     * <p>
     * Instantiates a new CsvScoreFilteringDialog object.
     * 
     * @param parentShell   parent shell
     * @param csvEditor     current CSV editor */
    public CsvScoreFilteringDialog(Shell parentShell, CSVEditor csvEditor)
    {
        super(parentShell);    
        this.csvEditor = csvEditor;
        // createDialogArea reads the first entry of this array, so the editor needs at least one
        // column when the dialog opens.
        allColumnNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false);
    }

    /**
     * Builds a two-column outer grid whose four cells hold, in order, the score column grid, its
     * explanation, the region filter and its explanation, then calls initDialog, which needs all
     * combos to exist already.
     */
    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite compositeParent = (Composite) super.createDialogArea(parent);
        compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite composite = new Composite(compositeParent, SWT.NONE);

        // With two columns, the four composites below wrap into two rows, each control set beside
        // its own explanation.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        composite.setLayout(layout);

        GridData layoutData = null;

        compositeParameterColumns = new Composite(composite, SWT.NONE);
        GridLayout layoutComposite = new GridLayout(3, false);
        compositeParameterColumns.setLayout(layoutComposite);
        layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        compositeParameterColumns.setLayoutData(layoutData);

        // Identifier column
        labelColumnId = new Label(compositeParameterColumns, SWT.NONE);
        labelColumnId.setText(labelColumnIdString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelColumnId.setLayoutData(layoutData);

        comboColumnId = new Combo(compositeParameterColumns, SWT.BORDER | SWT.READ_ONLY);
        comboColumnId.setItems(allColumnNames);
        // Preselects the first column; init later resets the items and runs autodetection, which
        // may replace this choice or clear it.
        comboColumnId.setText(allColumnNames[0]);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        comboColumnId.setLayoutData(layoutData);

        // Case sensitive
        buttonCaseSensitive = new Button(compositeParameterColumns, SWT.CHECK);
        buttonCaseSensitive.setText(labelCaseSensitiveString);
        buttonCaseSensitive.setSelection(false);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        buttonCaseSensitive.setLayoutData(layoutData);

        // HSP query column
        labelColumnHSPQuery = new Label(compositeParameterColumns, SWT.NONE);
        labelColumnHSPQuery.setText(labelColumnHSPQueryString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        // The 20-pixel indent is applied to all three cells of this row so the score rows start as
        // a block below the identifier row.
        layoutData.verticalIndent = 20;
        labelColumnHSPQuery.setLayoutData(layoutData);

        comboColumnHSPQuery = new Combo(compositeParameterColumns, SWT.BORDER | SWT.READ_ONLY);
        comboColumnHSPQuery.setItems(allColumnNames);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        layoutData.verticalIndent = 20;
        comboColumnHSPQuery.setLayoutData(layoutData);
        // The listener stores the raw combo index without the +2 model offset; validate overwrites
        // the field before it is used.
        comboColumnHSPQuery.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                hspQueryColumnIndex = comboColumnHSPQuery.getSelectionIndex();
            }
        });

        buttonCheckUseHSPQuery = new Button(compositeParameterColumns, SWT.CHECK);
        buttonCheckUseHSPQuery.setText(buttonCheckUseHSPQueryString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        layoutData.verticalIndent = 20;
        buttonCheckUseHSPQuery.setLayoutData(layoutData);

        // HSP hit column
        labelColumnHSPHit = new Label(compositeParameterColumns, SWT.NONE);
        labelColumnHSPHit.setText(labelColumnHSPHitString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelColumnHSPHit.setLayoutData(layoutData);

        comboColumnHSPHit = new Combo(compositeParameterColumns, SWT.BORDER | SWT.READ_ONLY);
        comboColumnHSPHit.setItems(allColumnNames);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        comboColumnHSPHit.setLayoutData(layoutData);
        comboColumnHSPHit.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                hspHitColumnIndex = comboColumnHSPHit.getSelectionIndex();
            }
        });

        buttonCheckUseHSPHit = new Button(compositeParameterColumns, SWT.CHECK);
        buttonCheckUseHSPHit.setText(buttonCheckUseHSPHitString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        buttonCheckUseHSPHit.setLayoutData(layoutData);

        // Similarity column
        labelColumnSimilarity = new Label(compositeParameterColumns, SWT.NONE);
        labelColumnSimilarity.setText(labelColumnSimilarityString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelColumnSimilarity.setLayoutData(layoutData);

        comboColumnSimilarity = new Combo(compositeParameterColumns, SWT.BORDER | SWT.READ_ONLY);
        comboColumnSimilarity.setItems(allColumnNames);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        comboColumnSimilarity.setLayoutData(layoutData);
        comboColumnSimilarity.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                similarityColumnIndex = comboColumnSimilarity.getSelectionIndex();
            }
        });

        buttonCheckUseSimilarity = new Button(compositeParameterColumns, SWT.CHECK);
        buttonCheckUseSimilarity.setText(buttonCheckUseSimilarityString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        buttonCheckUseSimilarity.setLayoutData(layoutData);

        // E-value column
        labelColumnEValue = new Label(compositeParameterColumns, SWT.NONE);
        labelColumnEValue.setText(labelColumnEValueString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelColumnEValue.setLayoutData(layoutData);

        comboColumnEValue = new Combo(compositeParameterColumns, SWT.BORDER | SWT.READ_ONLY);
        comboColumnEValue.setItems(allColumnNames);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        comboColumnEValue.setLayoutData(layoutData);
        comboColumnEValue.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                eValueColumnIndex = comboColumnEValue.getSelectionIndex();
            }
        });

        buttonCheckUseEValue = new Button(compositeParameterColumns, SWT.CHECK);
        buttonCheckUseEValue.setText(buttonCheckUseEValueString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        buttonCheckUseEValue.setLayoutData(layoutData);

        // Depth column
        labelColumnDepth = new Label(compositeParameterColumns, SWT.NONE);
        labelColumnDepth.setText(labelColumnDepthString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelColumnDepth.setLayoutData(layoutData);

        comboColumnDepth = new Combo(compositeParameterColumns, SWT.BORDER | SWT.READ_ONLY);
        comboColumnDepth.setItems(allColumnNames);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        comboColumnDepth.setLayoutData(layoutData);
        comboColumnDepth.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                depthColumnIndex = comboColumnDepth.getSelectionIndex();
            }
        });

        buttonCheckUseDepth = new Button(compositeParameterColumns, SWT.CHECK);
        buttonCheckUseDepth.setText(buttonCheckUseDepthString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        buttonCheckUseDepth.setLayoutData(layoutData);

        // Empty inner composite cells to move Select All checkbox to the right place
        new Label(compositeParameterColumns, SWT.NONE);
        new Label(compositeParameterColumns, SWT.NONE);

        // After the two blank labels fill the caption and combo cells of this row, the checkbox
        // falls into the third column, under the five Use checkboxes.
        buttonCheckAll = new Button(compositeParameterColumns, SWT.CHECK);
        buttonCheckAll.setText(labelSelectAll);
        buttonCheckAll.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Unchecking this box clears all five score checkboxes and checking it sets them
                // all, regardless of their current individual states.
                boolean selected = false;
                if (buttonCheckAll.getSelection())
                {
                    selected = true;
                }
                buttonCheckUseHSPQuery.setSelection(selected);
                buttonCheckUseHSPHit.setSelection(selected);
                buttonCheckUseSimilarity.setSelection(selected);
                buttonCheckUseEValue.setSelection(selected);
                buttonCheckUseDepth.setSelection(selected);
            }
        });
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        layoutData.verticalIndent = 10;
        buttonCheckAll.setLayoutData(layoutData);

        // Column parameters explanation
        compositeParameterColumnsExplanation = new Composite(composite, SWT.NONE);
        GridLayout layoutComposite1 = new GridLayout(1, false);
        compositeParameterColumnsExplanation.setLayout(layoutComposite1);
        // Fills the spare horizontal space of the outer grid so the explanation text and formula
        // image are not squeezed against the column grid.
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalIndent = 20;
        compositeParameterColumnsExplanation.setLayoutData(layoutData);

        labelParametersExplanationText = new Label(compositeParameterColumnsExplanation, SWT.NONE);
        labelParametersExplanationText.setText(labelParametersExplanationTextString);
        layoutData = new GridData();
        labelParametersExplanationText.setLayoutData(layoutData);

        // The only IOException here comes from closing the stream, which try-with-resources does
        // after the Image has read it; it is printed and building the dialog continues.
        try (InputStream formulaStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("isoforms_score_formula.png"))
        {
            imageFormula = new Image(parent.getDisplay(), formulaStream);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
        labelParametersFormulaImage = new Label(compositeParameterColumnsExplanation, SWT.NONE);

        labelParametersFormulaImage.setImage(imageFormula);
        layoutData = new GridData();
        layoutData.verticalIndent = 10;
        labelParametersFormulaImage.setLayoutData(layoutData);
        labelParametersFormulaImage.addDisposeListener(new DisposeListener()
        {

            @Override
            public void widgetDisposed(DisposeEvent event)
            {
                // Release the formula image together with its label
                imageFormula.dispose();
            }
        });

        // Position redundancy filter
        compositePositionRedundancyFilter = new Composite(composite, SWT.NONE);
        // Three columns: the group spans the first two cells and the Filter by region overlap
        // checkbox takes the third.
        GridLayout layoutComposite2 = new GridLayout(3, false);
        compositePositionRedundancyFilter.setLayout(layoutComposite2);
        layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        layoutData.verticalIndent = 20;
        compositePositionRedundancyFilter.setLayoutData(layoutData);

        groupPositionRedundancyFilter = new Group(compositePositionRedundancyFilter, SWT.BORDER);
        groupPositionRedundancyFilter.setText(groupPositionRedundancyFilterString);
        GridLayout layoutGroup = new GridLayout(2, false);
        layoutGroup.marginHeight = 10;
        layoutGroup.marginWidth = 10;
        groupPositionRedundancyFilter.setLayout(layoutGroup);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalSpan = 2;
        groupPositionRedundancyFilter.setLayoutData(layoutData);

        // From column
        labelColumnSubjectFrom = new Label(groupPositionRedundancyFilter, SWT.NONE);
        labelColumnSubjectFrom.setText(labelColumnSubjectFromString);
        // The position widgets start disabled to match the unchecked Filter by region overlap box,
        // whose listener switches them on.
        labelColumnSubjectFrom.setEnabled(false);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelColumnSubjectFrom.setLayoutData(layoutData);

        comboColumnSubjectFrom = new Combo(groupPositionRedundancyFilter, SWT.BORDER | SWT.READ_ONLY);
        comboColumnSubjectFrom.setItems(allColumnNames);
        comboColumnSubjectFrom.setEnabled(false);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        comboColumnSubjectFrom.setLayoutData(layoutData);
        comboColumnSubjectFrom.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                subjectFromColumnIndex = comboColumnSubjectFrom.getSelectionIndex();
            }
        });

        //To column
        labelColumnSubjectTo = new Label(groupPositionRedundancyFilter, SWT.NONE);
        labelColumnSubjectTo.setText(labelColumnSubjectToString);
        labelColumnSubjectTo.setEnabled(false);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelColumnSubjectTo.setLayoutData(layoutData);

        comboColumnSubjectTo = new Combo(groupPositionRedundancyFilter, SWT.BORDER | SWT.READ_ONLY);
        comboColumnSubjectTo.setItems(allColumnNames);
        comboColumnSubjectTo.setEnabled(false);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        comboColumnSubjectTo.setLayoutData(layoutData);
        comboColumnSubjectTo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                subjectToColumnIndex = comboColumnSubjectTo.getSelectionIndex();
            }
        });

        buttonCheckUsePositions = new Button(compositePositionRedundancyFilter, SWT.CHECK);
        buttonCheckUsePositions.setText(buttonCheckUsePositionsString);
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.verticalAlignment = SWT.CENTER;
        layoutData.horizontalAlignment = SWT.RIGHT;
        layoutData.horizontalSpan = 1;
        layoutData.verticalIndent = 20;
        buttonCheckUsePositions.setLayoutData(layoutData);
        buttonCheckUsePositions.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent event)
            {
                // Keeps the enabled state of the four position widgets equal to the checkbox;
                // validate and okPressed look only at the checkbox, never at whether the combos
                // are enabled.
                if (buttonCheckUsePositions.getSelection())
                {
                    labelColumnSubjectFrom.setEnabled(true);
                    comboColumnSubjectFrom.setEnabled(true);
                    labelColumnSubjectTo.setEnabled(true);
                    comboColumnSubjectTo.setEnabled(true);
                }
                else
                {
                    labelColumnSubjectFrom.setEnabled(false);
                    comboColumnSubjectFrom.setEnabled(false);
                    labelColumnSubjectTo.setEnabled(false);
                    comboColumnSubjectTo.setEnabled(false);
                }
            }
        });

        // Position redundancy explanation
        compositePositionRedundancyExplanation = new Composite(composite, SWT.NONE);
        GridLayout layoutComposite3 = new GridLayout(1, false);
        compositePositionRedundancyExplanation.setLayout(layoutComposite3);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        layoutData.horizontalIndent = 20;
        layoutData.verticalIndent = 20;
        compositePositionRedundancyExplanation.setLayoutData(layoutData);

        labelPositionRedundancyExplanationText = new Label(compositePositionRedundancyExplanation, SWT.NONE);
        labelPositionRedundancyExplanationText.setText(labelPositionRedundancyExplanationTextString);
        layoutData = new GridData();
        layoutData.verticalAlignment = SWT.CENTER;
        labelPositionRedundancyExplanationText.setLayoutData(layoutData);

        // init repopulates the combos and autodetects columns, so this call must come after every
        // combo above exists.
        initDialog();

        return compositeParent;
    }

    /**
     * Called once from createDialogArea; it sets the shell text, title and message before running
     * init.
     */
    private void initDialog()
    {
        getShell().setText(SHELL_TEXT);
        setTitle(TITLE);
        setMessage(MESSAGE);
        init();
    }

    @Override
    public int open()
    {
        return super.open();
    }

    @Override
    public void create()
    {
        super.create();
    }

    /**
     * Checks that at least one criterion is checked and that the checked columns are selected and hold numerical data.
     * 
     * @return  whether the selection is valid
     */
    public boolean validate()
    {
        // Clears any message left by an earlier failed OK, so a passing run ends with no error
        // shown.
        setErrorMessage(null);

        // Get current selected indices for columns
        hspQueryColumnIndex = getComboSelectedColumnIndex(comboColumnHSPQuery);
        hspHitColumnIndex = getComboSelectedColumnIndex(comboColumnHSPHit);
        similarityColumnIndex = getComboSelectedColumnIndex(comboColumnSimilarity);
        eValueColumnIndex = getComboSelectedColumnIndex(comboColumnEValue);
        depthColumnIndex = getComboSelectedColumnIndex(comboColumnDepth);
        subjectFromColumnIndex = getComboSelectedColumnIndex(comboColumnSubjectFrom);
        subjectToColumnIndex = getComboSelectedColumnIndex(comboColumnSubjectTo);

        // The identifier combo is checked by selection only, because grouping later finds this
        // column by its text rather than by a model index.
        if (comboColumnId.getSelectionIndex() == -1)
        {
            setErrorMessage(errorMessageIdColumnUnselected);
            return false;
        }

        // Check that at least one criterion is checked
        if (!buttonCheckUseHSPQuery.getSelection() && !buttonCheckUseHSPHit.getSelection() && !buttonCheckUseSimilarity.getSelection() && !buttonCheckUseEValue.getSelection() && !buttonCheckUseDepth.getSelection())
        {
            setErrorMessage(errorMessageNothingChecked);
            return false;
        }

        // Check if selected columns are checked
        if (buttonCheckUseHSPQuery.getSelection())
        {
            // For each checked criterion, an unselected combo fails first, then a column that
            // hasAlphabeticalValuesInColumn flags with a non-negative result; the first failure
            // returns false and later criteria are not inspected.
            if (hspQueryColumnIndex == -1)
            {
                setErrorMessage(errorMessageHSPQueryColumnUnselected);
                return false;
            }
            else
            {
                if (csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(hspQueryColumnIndex) >= 0)
                {
                    setErrorMessage(errorMessageHSPQueryColumnData);
                    return false;
                }
            }
        }

        if (buttonCheckUseHSPHit.getSelection())
        {
            if (hspHitColumnIndex == -1)
            {
                setErrorMessage(errorMessageHSPHitColumnUnselected);
                return false;
            }
            else
            {
                if (csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(hspHitColumnIndex) >= 0)
                {
                    setErrorMessage(errorMessageHSPHitColumnData);
                    return false;
                }
            }
        }

        if (buttonCheckUseSimilarity.getSelection())
        {
            if (similarityColumnIndex == -1)
            {
                setErrorMessage(errorMessageSimilarityColumnUnselected);
                return false;
            }
            else
            {
                if (csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(similarityColumnIndex) >= 0)
                {
                    setErrorMessage(errorMessageSimilarityColumnData);
                    return false;
                }
            }
        }

        if (buttonCheckUseEValue.getSelection())
        {
            if (eValueColumnIndex == -1)
            {
                setErrorMessage(errorMessageEValueColumnUnselected);
                return false;
            }
            else
            {
                if (csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(eValueColumnIndex) >= 0)
                {
                    setErrorMessage(errorMessageEValueColumnData);
                    return false;
                }
            }
        }

        if (buttonCheckUseDepth.getSelection())
        {
            if (depthColumnIndex == -1)
            {
                setErrorMessage(errorMessageDepthColumnUnselected);
                return false;
            }
            else
            {
                if (csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(depthColumnIndex) >= 0)
                {
                    setErrorMessage(errorMessageDepthColumnData);
                    return false;
                }
            }
        }

        if (buttonCheckUsePositions.getSelection())
        {
            // Both position columns are required only when region filtering is on; otherwise their
            // combos are ignored even if a column is selected.
            if (subjectFromColumnIndex == -1)
            {
                setErrorMessage(errorMessageSubjectFromColumnUnselected);
                return false;
            }
            else
            {
                if (csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(subjectFromColumnIndex) >= 0)
                {
                    setErrorMessage(errorMessageSubjectFromColumnData);
                    return false;
                }
            }

            if (subjectToColumnIndex == -1)
            {
                setErrorMessage(errorMessageSubjectToColumnUnselected);
                return false;
            }
            else
            {
                if (csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(subjectToColumnIndex) >= 0)
                {
                    setErrorMessage(errorMessageSubjectToColumnData);
                    return false;
                }
            }
        }

        // Case sensitivity is captured only after every check passes, so a failed validation
        // leaves the previous value in place.
        caseSensitive = buttonCaseSensitive.getSelection();

        return true;
    }

    @Override
    protected void okPressed()
    {
        // A failed validation keeps the dialog open with its error message and writes no file.
        if (!validate()) return;
        
        int rowCount = ((List<?>) csvEditor.getModel()).size();
        
        List<Integer> rowIndices = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++)
        {
            rowIndices.add(i);
        }
        
        // Fresh list of header names; the score header is appended to it below, and the same list
        // then serves as the output header and as the search space for the identifier column's
        // position.
        List<String> columnNames = csvEditor.getEditorUtils2().getColumnNamesAsList(true, false, false);

        CsvWriter copyCSVWriter = null;
        CsvWriter csvWriterScoreFiltered = null;
        CsvReader csvReaderTemp = null;
        File tmpCSVFile = null;

        try
        {
            // The temporary file uses a semicolon separator and the platform default charset,
            // holds every model row plus its score, and is deleted in the finally block.
            tmpCSVFile = File.createTempFile("gpro_", null);
            copyCSVWriter = new CsvWriter(tmpCSVFile.getAbsolutePath(), ';', Charset.defaultCharset());
            columnNames.add(scoreColumnName);
            copyCSVWriter.writeRecord(columnNames.toArray(new String[0]));

            // Each model row holds two leading entries before the named columns; they are dropped
            // when the row is written so the rest lines up with columnNames.
            for (List<String> originalCSVLineList : (List<List<String>>) csvEditor.getModel())
            {
                // These defaults make a factor neutral: 100 * 100 * 100 / 1e6 = 1, and 1 / 1 = 1.
                // They apply when a factor is not used or the cell is blank.
                double hspQuery = 100;
                double hspHit = 100;
                double similarity = 100;
                double eValue = 1;
                int depth = 1;

                // Each used, non-blank cell is normalised by its WorksheetUtils helper before
                // parsing; validate has already rejected columns flagged as alphabetical.
                if (buttonCheckUseHSPQuery.getSelection())
                {
                    if (!originalCSVLineList.get(hspQueryColumnIndex).trim().isEmpty())
                    {
                        hspQuery = Double.parseDouble(WorksheetUtils.parseHspQueryColValue(originalCSVLineList.get(hspQueryColumnIndex)));
                    }
                }
                if (buttonCheckUseHSPHit.getSelection())
                {
                    if (!originalCSVLineList.get(hspHitColumnIndex).trim().isEmpty())
                    {
                        hspHit = Double.parseDouble(WorksheetUtils.parseHspHitColValue(originalCSVLineList.get(hspHitColumnIndex)));
                    }
                }
                if (buttonCheckUseSimilarity.getSelection())
                {
                    if (!originalCSVLineList.get(similarityColumnIndex).trim().isEmpty())
                    {
                        similarity = Double.parseDouble(WorksheetUtils.parseSimilarityColValue(originalCSVLineList.get(similarityColumnIndex)));
                    }
                }
                if (buttonCheckUseEValue.getSelection())
                {
                    if (!originalCSVLineList.get(eValueColumnIndex).trim().isEmpty())
                    {
                        eValue = Double.parseDouble(WorksheetUtils.parseEvalueColValue(originalCSVLineList.get(eValueColumnIndex)));
                    }
                }
                // Depth is parsed as a decimal and truncated toward zero, so 3.7 counts as 3 and
                // 0.9 counts as 0, which makes that row's score zero.
                if (buttonCheckUseDepth.getSelection() && !originalCSVLineList.get(depthColumnIndex).trim().isEmpty())
                {
                    depth = (int) Double.parseDouble(WorksheetUtils.sanitizeDecimalNumberString(originalCSVLineList.get(depthColumnIndex)));
                }
                // The score goes on a copy of the row, so the editor's model is left as it was.
                originalCSVLineList = new ArrayList<>(originalCSVLineList);
                // Example: HSP query 90, HSP hit 80, similarity 95, E-value 1e-10 and depth 3 give
                // 90 * 80 * 95 / 1e6 = 0.684, divided by 1e-10 gives 6.84e9, times 3 gives
                // 2.052e10, written with Double.toString.
                originalCSVLineList.add(Double.toString(computeScore(hspQuery, hspHit, similarity, eValue, depth)));
                // subList(2, size) removes the two leading model entries, leaving the named
                // columns followed by the appended score, in header order.
                copyCSVWriter.writeRecord(originalCSVLineList.subList(2, originalCSVLineList.size()).toArray(new String[0]));
            }
            // Flushing before the reader opens the same file puts every record on disk before it
            // is read back.
            copyCSVWriter.flush();

            // Reread with the same separator and charset it was written with, so fields split
            // exactly as written.
            csvReaderTemp = new CsvReader(tmpCSVFile.getAbsolutePath(), ';', Charset.defaultCharset());
            // Returning here still runs the finally block, which closes and deletes the temporary
            // file, but the dialog stays open without an error message.
            if (!csvReaderTemp.readHeaders()) return; // No hay cabeceras
            // Overlap filtering ranks rows by the input's own "Score" or "score" column, or by
            // the computed post-processing score when neither header exists.
            int intCSVScoreBlastColumnIndex = csvReaderTemp.getIndex("Score");
            if (intCSVScoreBlastColumnIndex == -1)
            {
                intCSVScoreBlastColumnIndex = csvReaderTemp.getIndex("score");
            }
            if (intCSVScoreBlastColumnIndex == -1)
            {
                intCSVScoreBlastColumnIndex = csvReaderTemp.getIndex(scoreColumnName);
            }

            int intCSVSubjectFromColumnIndex = -1;
            int intCSVSubjectToColumnIndex = -1;
            // Position columns are found by header name in the temporary file, where they sit at
            // the same positions as in columnNames; they stay -1 when region filtering is off.
            if (buttonCheckUsePositions.getSelection())
            {
                intCSVSubjectFromColumnIndex = csvReaderTemp.getIndex(comboColumnSubjectFrom.getText());
                intCSVSubjectToColumnIndex = csvReaderTemp.getIndex(comboColumnSubjectTo.getText());
            }

            // Filtrado
            Map<String, List<String[]>> idToSortedCSVRowsMap = sortColumnScore(tmpCSVFile, comboColumnId.getText(), scoreColumnName);

            // Índice de la columna de identificadores
            int columnIdIndex = 0;
            // Position of the identifier column in the output header, recorded in the
            // isoformColumns comment; the last matching name wins and 0 is kept if none matches.
            for (int i = 0; i < columnNames.size(); i++)
            {
                if (columnNames.get(i).equals(comboColumnId.getText()))
                {
                    columnIdIndex = i;
                }
            }

            // Creation of the scored file
            File originalCsvFile = csvEditor.getCsvFile();
            // The output goes beside the source file: data.csv becomes data.scored.csv, and a name
            // without an extension, such as data, becomes data.scored.
            String csvFilePath = FilenameUtils.getFullPath(csvEditor.getCsvFile().getAbsolutePath());
            String csvFileNameWithoutExtension = FilenameUtils.removeExtension(originalCsvFile.getName());
            String csvFileNameExtension = FilenameUtils.getExtension(originalCsvFile.getName());
            File copyCSVFile = null;
            if (csvFileNameExtension.trim().isEmpty())
            {
                copyCSVFile = new File(csvFilePath + csvFileNameWithoutExtension + ".scored");
            }
            else
            {
                copyCSVFile = new File(csvFilePath + csvFileNameWithoutExtension + ".scored." + csvFileNameExtension);
            }

            // The output writer uses the same semicolon separator and default charset as the
            // temporary file.
            csvWriterScoreFiltered = new CsvWriter(copyCSVFile.getAbsolutePath(), ';', Charset.defaultCharset());
            // When the editor supplies a comment map, topIsoformFile is the source file's absolute
            // path and topIsoformColumns stays empty, so both branches end up writing isoformFile
            // with the source path and isoformColumns with the identifier index followed by a
            // comma.
            Map<String, String> comments = csvEditor.getCommentsAsMap(false);
            if(comments != null)
            {
                String topIsoformFile = csvEditor.getCsvFile().getAbsolutePath();
                String topIsoformColumns = "";
                if (topIsoformFile != null && topIsoformFile.length()>0)
                {
                    csvWriterScoreFiltered.writeComment("isoformFile="+topIsoformFile);
                }
                else
                {
                    csvWriterScoreFiltered.writeComment("isoformFile="+originalCsvFile.getAbsolutePath());
                }
                if (topIsoformColumns != null && topIsoformColumns.length()>0)
                {
                    csvWriterScoreFiltered.writeComment("isoformColumns=" + topIsoformColumns + columnIdIndex + ",");
                }
                else
                {
                    csvWriterScoreFiltered.writeComment("isoformColumns=" + columnIdIndex + ",");
                }
            }
            else
            {
                csvWriterScoreFiltered.writeComment("isoformFile="+originalCsvFile.getAbsolutePath());
                csvWriterScoreFiltered.writeComment("isoformColumns="+columnIdIndex + ",");
            }
            // Records whether region filtering ran, then, for each checked score criterion with a
            // selection, its combo selection index; these are positions in allColumnNames, without
            // the +2 model offset.
            csvWriterScoreFiltered.writeComment("isoformFilterOverlapping="+String.valueOf(buttonCheckUsePositions.getSelection()));
            if (buttonCheckUseHSPQuery.getSelection() && (comboColumnHSPQuery.getSelectionIndex() != -1))
            {
                csvWriterScoreFiltered.writeComment("isoformHspQueryColumn="+comboColumnHSPQuery.getSelectionIndex());
            }
            if (buttonCheckUseHSPHit.getSelection() && (comboColumnHSPHit.getSelectionIndex() != -1))
            {
                csvWriterScoreFiltered.writeComment("isoformHspHitColumn="+comboColumnHSPHit.getSelectionIndex());
            }
            if (buttonCheckUseSimilarity.getSelection() && (comboColumnSimilarity.getSelectionIndex() != -1))
            {
                csvWriterScoreFiltered.writeComment("isoformSimilarityColumn="+comboColumnSimilarity.getSelectionIndex());
            }
            if (buttonCheckUseEValue.getSelection() && (comboColumnEValue.getSelectionIndex() != -1))
            {
                csvWriterScoreFiltered.writeComment("isoformEvalueColumn="+comboColumnEValue.getSelectionIndex());
            }
            if (buttonCheckUseDepth.getSelection() && (comboColumnDepth.getSelectionIndex() != -1))
            {
                csvWriterScoreFiltered.writeComment("isoformDepthColumn="+comboColumnDepth.getSelectionIndex());
            }
            // Header written after the comment lines; it includes the score column because
            // columnNames was extended earlier.
            csvWriterScoreFiltered.writeRecord(columnNames.toArray(new String[0])); // HEADERS

            // Escribo las entradas que carecen de ID
            if (idToSortedCSVRowsMap.get("") != null)
            {
                // Rows whose id is blank or only whitespace all share the key "" after trimming;
                // they are copied unfiltered, before any other id group.
                for (String emptyIdCSVRow[] : idToSortedCSVRowsMap.get(""))
                {
                    csvWriterScoreFiltered.writeRecord(emptyIdCSVRow);
                }
            }

            // Writing rows to file
            for (String id : idToSortedCSVRowsMap.keySet())
            {
                // Ids are visited in HashMap iteration order, so the id groups in the output do
                // not follow the sort order used for grouping.
                if (!id.equals(""))
                {
                    if (buttonCheckUsePositions.getSelection())
                    {
                        // Region filtering ranks rows with the index chosen above, which may be an
                        // input Score column rather than the computed score that ordered the
                        // group.
                        List<String[]> refiltered = filterOverlap4(id, idToSortedCSVRowsMap.get(id), 0.00, intCSVScoreBlastColumnIndex, intCSVSubjectFromColumnIndex, intCSVSubjectToColumnIndex);
                        for (String refilteredLine[] : refiltered)
                        {
                            csvWriterScoreFiltered.writeRecord(refilteredLine);
                        }
                    }
                    else
                    {
                        // Without region filtering, the group's last row has its highest computed
                        // score, because sortColumnScore sorts ascending and puts blank scores
                        // first.
                        List<String[]> currentIdRows = idToSortedCSVRowsMap.get(id);
                        csvWriterScoreFiltered.writeRecord(currentIdRows.get(currentIdRows.size() - 1)); // Last one with score
                    }
                }
            }

            csvWriterScoreFiltered.flush();
        }
        catch (FileNotFoundException exception)
        {
            // Errors are printed and shown. The dialog then stays open without refreshing the
            // explorer.
            exception.printStackTrace();
            setErrorMessage(exception.toString());
            return;
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            setErrorMessage(exception.toString());
            return;
        }
        finally
        {
            // This block runs on success, on caught errors and on the early return alike; the
            // temporary file is deleted only after its writer and reader are closed.
            if (copyCSVWriter != null)
            {
                copyCSVWriter.close();
            }

            if (csvWriterScoreFiltered != null)
            {
                csvWriterScoreFiltered.close();
            }

            if (csvReaderTemp != null)
            {
                csvReaderTemp.close();
            }

            if (tmpCSVFile != null)
            {
                tmpCSVFile.delete();
            }
        }

        // The file explorer view is refreshed so the new .scored file appears; this is reached
        // only after the output was written without error.
        IViewPart iViewPartFileExplorer = WorkspaceUtils.findView(FileExplorerBasic.ID);
        FileExplorerBasic fileExplorer = (FileExplorerBasic) iViewPartFileExplorer;

        FileExplorerRefreshAction refreshAction = new FileExplorerRefreshAction(fileExplorer);
        refreshAction.run();

        // Closes the dialog with the OK return code.
        super.okPressed();
    }

    /**
     * Maps a combo selection to a model column index: -1 stays -1, and item i becomes i + 2 to
     * step over the two leading model entries, so item 0 maps to model column 2.
     */
    private int getComboSelectedColumnIndex(Combo combo)
    {
        if (combo.getSelectionIndex() == -1) return -1; // Cuando el combo está vacío ?

        return combo.getSelectionIndex() + +2; // Columna de seleccion + Id + Etiqueta
    }

    /**
     * Multiplies the three percentage-like factors scaled by 1e6, the inverse E-value and the
     * depth; the neutral inputs 100, 100, 100, 1 and 1 give exactly 1.
     */
    private double computeScore(double hspQuery, double hspHit, double similarity, double eValue, int depth)
    {
        // A zero E-value is replaced by 1e-299 so the division never goes by zero; with every
        // other factor neutral, that gives a score of about 1e299.
        if (eValue == 0)
        {
            eValue = 1E-299;
        }
        return (hspQuery * hspHit * similarity / 1000000.) * (1. / eValue) * depth;
    }

    /**
     * Groups the rows of the file by id and sorts each group by ascending score
     * @param file CSV file to sort
     * @param idColumnName name of the id column
     * @param scoreColumnName name of the score column (has to be of numeric type)
     * @return map from each trimmed id to its rows sorted by score
     */
    private Map<String, List<String[]>> sortColumnScore(File file, String idColumnName, String scoreColumnName) throws IOException
    {
        // Opened with the separator and charset used to write the temporary file, and closed by
        // the finally block at the end of the method.
        CsvReader csvReader = new CsvReader(file.getAbsolutePath(), ';', Charset.defaultCharset());
        try
        {
        // Headers are read before anything else so getIndex can find the id and score columns by
        // name.
        if (csvReader.readHeaders())
        {
            csvReader.getHeaders();
        }

        int idColumnIndex = csvReader.getIndex(idColumnName);
        int scoreColumnIndex = csvReader.getIndex(scoreColumnName);

        Comparator<List<String>> idColumnComparator = new Comparator<List<String>>()
        {
            @Override
            public int compare(List<String> o1, List<String> o2)
            {
                // Ordering follows caseSensitive, the same flag the grouping loop uses, so ids the
                // loop treats as equal end up next to each other.
                if (caseSensitive)
                {
                    return o1.get(idColumnIndex).compareTo(o2.get(idColumnIndex));
                }
                return o1.get(idColumnIndex).compareToIgnoreCase(o2.get(idColumnIndex));
            }
        };

        Comparator<String[]> scoreColumnComparator = new Comparator<String[]>()
        {
            @Override
            public int compare(String[] o1, String[] o2)
            {
                // Blank scores sort before any number; other values are compared numerically after
                // sanitizeDecimalNumberString. Example: "", "2.5" and "10" sort as blank, 2.5, 10,
                // so the highest score is last.
                if (o1[scoreColumnIndex].isEmpty() && o2[scoreColumnIndex].isEmpty()) return 0;
                if (o1[scoreColumnIndex].isEmpty()) return -1;
                if (o2[scoreColumnIndex].isEmpty()) return 1;

                double o1Score = Double.parseDouble(WorksheetUtils.sanitizeDecimalNumberString(o1[scoreColumnIndex]));
                double o2Score = Double.parseDouble(WorksheetUtils.sanitizeDecimalNumberString(o2[scoreColumnIndex]));
                if (o1Score < o2Score) return -1;
                if (o2Score < o1Score) return 1;
                return 0;
            }
        };

        List<List<String>> csvFileContents = new ArrayList<>();

        // Each record becomes a list sized by its own column count, so a short record keeps fewer
        // entries.
        while (csvReader.readRecord())
        {
            List<String> csvRowList = new ArrayList<>(csvReader.getColumnCount());
            for (int i = 0; i < csvReader.getColumnCount(); i++)
            {
                csvRowList.add(csvReader.get(i));
            }
            csvFileContents.add(csvRowList);
        }

        // Sort by Id
        Collections.sort(csvFileContents, idColumnComparator);

        // The id-sorted rows are walked in runs of equal id, with i jumping to the end of each
        // run.
        String currentId;

        Map<String, List<String[]>> idToLineListMap = new HashMap<>(csvFileContents.size());

        for (int i = 0; i < csvFileContents.size(); i++)
        {
            currentId = csvFileContents.get(i).get(idColumnIndex);
            if (!caseSensitive && (i > 0) && currentId.compareToIgnoreCase(csvFileContents.get(i - 1).get(idColumnIndex)) == 0)
            {
                currentId = csvFileContents.get(i - 1).get(idColumnIndex);
            }
            List<String[]> currentIdLines = new ArrayList<>();
            int j;
            // Collects the run starting at i. Collections.sort is stable, so under
            // case-insensitive matching the key keeps the spelling of whichever row came first in
            // the file; abc followed by ABC is stored under abc.
            if (caseSensitive)
            {
                for (j = i; (j < csvFileContents.size()) && csvFileContents.get(j).get(idColumnIndex).equals(currentId); j++)
                {
                    currentIdLines.add(csvFileContents.get(j).toArray(new String[0]));
                }
            }
            else
            {
                for (j = i; (j < csvFileContents.size()) && csvFileContents.get(j).get(idColumnIndex).equalsIgnoreCase(currentId); j++)
                {
                    currentIdLines.add(csvFileContents.get(j).toArray(new String[0]));
                }
            }
            // Setting i to the run's last row lets the outer loop's increment start the next run.
            i = j - 1;

            // Keys are trimmed, so ids such as A and A followed by a space form separate runs yet
            // share one key; the later run is merged with the earlier one before the combined list
            // is sorted again.
            List<String[]> previousIdLines = idToLineListMap.get(currentId.trim());
            if (previousIdLines != null)
            {
                currentIdLines.addAll(previousIdLines);
            }
            // Sort by Score (ascending)
            Collections.sort(currentIdLines, scoreColumnComparator);
            // Each stored list is sorted by ascending computed score, so its last element holds
            // the best score for that id.
            idToLineListMap.put(currentId.trim(), currentIdLines);
        }

        return idToLineListMap;
        }
        finally
        {
            csvReader.close();
        }
    }

    /**
     * Sweeps rows sorted by region start, keeping one current row per chain of overlapping rows,
     * replacing it with a later overlapping row that scores higher, and emitting it when a row
     * starts beyond its end.
     */
    @Deprecated
    private List<String[]> filterOverlap3(String groupName, List<String[]> rows, double overlapRatio, int scoreColumnIndex, int subjectFromColumnIndex, int subjectToColumnIndex)
    {
        // We first have to sort them by 'from' while taking into account that they can be to<from (reverse coords)
        List<String[]> filteredByOverlap = new ArrayList<>();

        // First check whether any score is parseable
        if (rows.size() == 1) return rows;
        boolean nonEmptyFound = false;
        for (String[] row : rows)
        {
            try
            {
                Double.parseDouble(WorksheetUtils.sanitizeDecimalNumberString(row[scoreColumnIndex]));
                nonEmptyFound = true;
            }
            catch (Exception ex)
            {
                System.out.println("bad value: " + row[scoreColumnIndex]);
            }
        }
        if (!nonEmptyFound)
        {
            filteredByOverlap.add(rows.get(0));
            return filteredByOverlap;
        }

        // Sort by the first position and remove the overlapping
        Collections.sort(rows, new Comparator<String[]>()
        {
            @Override
            public int compare(String[] o1, String[] o2)
            {
                Point point1 = WorksheetUtils.parseHitCoordinatesValue(o1[subjectFromColumnIndex], o1[subjectToColumnIndex]);
                Point point2 = WorksheetUtils.parseHitCoordinatesValue(o2[subjectFromColumnIndex], o2[subjectToColumnIndex]);
                if (point1 == null && point2 == null) return 0;
                if (point1 == null) return -1;
                if (point2 == null) return 1;

                int start1 = point1.x;
                int start2 = point2.x;
                int end1 = point1.y;
                int end2 = point2.y;

                if (start1 > end1)
                {
                    start1 = end1;
                }

                if (start2 > end2)
                {
                    start2 = end2;
                }

                return start1 - start2;
            }
        });

        int currentIndex = 0;

        String[] currentRow = rows.get(currentIndex++);
        Point currentPoint = WorksheetUtils.parseHitCoordinatesValue(currentRow[subjectFromColumnIndex], currentRow[subjectToColumnIndex]);
        double currentScore = 0;

        try
        {
            currentScore = Double.parseDouble(WorksheetUtils.parseScoreColValue(currentRow[scoreColumnIndex]));
        }
        catch (Exception ex)
        {
        }

        while (currentPoint == null)
        {
            currentRow = rows.get(currentIndex++);
            currentPoint = WorksheetUtils.parseHitCoordinatesValue(currentRow[subjectFromColumnIndex], currentRow[subjectToColumnIndex]);
        }

        int currentEnd = currentPoint.y;

        // Read rows, add the first one, and advance looking for non-overlapping starts
        currentScore = Double.parseDouble(WorksheetUtils.parseScoreColValue(currentRow[scoreColumnIndex]));

        while (currentIndex < rows.size())
        {
            String[] row = rows.get(currentIndex++);
            Point pointRow = WorksheetUtils.parseHitCoordinatesValue(row[subjectFromColumnIndex], row[subjectToColumnIndex]);
            int start = pointRow.x;
            int end = pointRow.y;
            double score = Double.parseDouble(WorksheetUtils.parseScoreColValue(row[scoreColumnIndex]));

            // A row overlaps when its start is at most the current end; with a current row at
            // 10-50, a row starting at 40 replaces it only if it scores higher, while a row
            // starting at 60 closes the current region.
            if (start <= currentEnd)
            { // Overlap
                if (score > currentScore)
                { // We keep the new row
                    currentRow = row;
                    currentEnd = end;
                    currentScore = score;
                }
            }
            else
            { // We add the previous one and move down the list
                filteredByOverlap.add(currentRow);
                currentRow = row;
                currentEnd = end;
                currentScore = score;
            }
        }
        filteredByOverlap.add(currentRow);
        return filteredByOverlap;
    }

    /**
     * Splits one id's rows into groups of overlapping subject regions and keeps the best-scored
     * row of each group, building the groups greedily in order of region start.
     */
    private List<String[]> filterOverlap4(String groupName, List<String[]> rows, double overlapRatio, int scoreColumnIndex, int subjectFromColumnIndex, int subjectToColumnIndex)
    {
        // We first have to sort them by 'from' while taking into account that they can be to<from (reverse coords)
        List<String[]> filteredByOverlap = new ArrayList<>();

        // First check whether any score is parseable
        if (rows.size() == 1) return rows;
        // Every row's score is tried and failures are printed; a single parseable score is enough
        // to go on to grouping.
        boolean nonEmptyFound = false;
        for (String[] row : rows)
        {
            try
            {
                Double.parseDouble(WorksheetUtils.sanitizeDecimalNumberString(row[scoreColumnIndex]));
                nonEmptyFound = true;
            }
            catch (Exception ex)
            {
                System.out.println("bad value: " + row[scoreColumnIndex]);
            }
        }
        // With no parseable score at all there is nothing to rank, so the first row is the only
        // one kept.
        if (!nonEmptyFound)
        {
            filteredByOverlap.add(rows.get(0));
            return filteredByOverlap;
        }

        // Sort by the first position
        Collections.sort(rows, new Comparator<String[]>()
        {
            @Override
            public int compare(String[] o1, String[] o2)
            {
                // Rows are ordered by the smaller of their two coordinates, so a reversed hit such
                // as 80-20 sorts by 20, and rows whose coordinates do not parse come first; the
                // sort reorders the list held in the id map.
                Point point1 = WorksheetUtils.parseHitCoordinatesValue(o1[subjectFromColumnIndex], o1[subjectToColumnIndex]);
                Point point2 = WorksheetUtils.parseHitCoordinatesValue(o2[subjectFromColumnIndex], o2[subjectToColumnIndex]);
                if (point1 == null && point2 == null) return 0;
                if (point1 == null) return -1;
                if (point2 == null) return 1;

                int start1 = point1.x;
                int start2 = point2.x;
                int end1 = point1.y;
                int end2 = point2.y;

                if (start1 > end1)
                {
                    start1 = end1;
                }

                if (start2 > end2)
                {
                    start2 = end2;
                }

                return start1 - start2;
            }
        });

        // Separar por grupos de filas solapadas
        List<List<String[]>> rowSubLists = new ArrayList<List<String[]>>();

        // Each row joins the first existing group that holds an overlapping member, otherwise it
        // starts a new group. Example: 10-50, 40-90 and 200-300 give the groups 10-50 with 40-90,
        // and 200-300 alone. A row with unparseable coordinates never matches and forms a group of
        // one.
        for (int i = 0; i < rows.size(); i++)
        {
            boolean matches = false;
            String[] currentRow = rows.get(i);

            if (rowSubLists.size() > 0)
            {
                for (int j = 0; j < rowSubLists.size() && !matches; j++)
                {
                    List<String[]> sublist = rowSubLists.get(j);
                    if (matchesSublist(currentRow, sublist, subjectFromColumnIndex, subjectToColumnIndex))
                    {
                        matches = true;
                        rowSubLists.get(j).add(currentRow);
                    }
                }
                if (!matches)
                {
                    List<String[]> newList = new ArrayList<>();
                    newList.add(currentRow);
                    rowSubLists.add(newList);
                }
            }
            else
            {
                List<String[]> newList = new ArrayList<>();
                newList.add(currentRow);
                rowSubLists.add(newList);
            }
        }
        // Keep the best-scored row of each group
        for (List<String[]> sublist : rowSubLists)
        {
            String[] bestRow = getMaxScoreFromRowList(sublist, scoreColumnIndex);
            // getMaxScoreFromRowList returns null when no row in the group has a parseable score;
            // the group's first row is kept in that case.
            filteredByOverlap.add(bestRow != null ? bestRow : sublist.get(0));
        }

        return filteredByOverlap;
    }

    /**
     * Returns the first row with the strictly highest parseable score, or null if none parses, so
     * ties keep the earliest row. Because bestRow starts null, the first parsed score is taken
     * even if negative. Rows whose score fails to parse are printed and skipped.
     */
    private String[] getMaxScoreFromRowList(List<String[]> rowList, int scoreColumnIndex)
    {
        String[] bestRow = null;
        double bestScore = 0.0;
        for (String[] row : rowList)
        {
            double currentScore = 0.0;
            try
            {
                currentScore = Double.parseDouble(WorksheetUtils.parseScoreColValue(row[scoreColumnIndex]));
                if ((bestRow == null) || (currentScore > bestScore))
                {
                    bestRow = row;
                    bestScore = currentScore;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return bestRow;
    }

    /**
     * True as soon as the row overlaps any member of the group; pairs where either side has
     * unparseable coordinates are passed over, so such a row matches nothing.
     */
    private boolean matchesSublist(String[] row, List<String[]> sublist, int subjectFromColumnIndex, int subjectToColumnIndex)
    {
        for (String[] subrow : sublist)
        {
            Point rowPoint = WorksheetUtils.parseHitCoordinatesValue(row[subjectFromColumnIndex], row[subjectToColumnIndex]);
            Point subrowPoint = WorksheetUtils.parseHitCoordinatesValue(subrow[subjectFromColumnIndex], subrow[subjectToColumnIndex]);
            if ((rowPoint == null) || (subrowPoint == null)) continue;
            if (coordsOverlap(rowPoint.x, rowPoint.y, subrowPoint.x, subrowPoint.y)) return true;
        }
        return false;
    }

    /**
     * Normalises both ranges so start is not above end, then reports overlap when either range's
     * end lies inside the other. Examples: 10-50 and 40-80 overlap; 10-100 and 20-30 overlap
     * through the second test; 10-20 and 20-30 overlap because a shared endpoint counts; 10-20 and
     * 21-30 do not.
     */
    private boolean coordsOverlap(int start1, int end1, int start2, int end2)
    {
        if (end1 < start1)
        {
            int aux = start1;
            start1 = end1;
            end1 = aux;
        }
        if (end2 < start2)
        {
            int aux = start2;
            start2 = end2;
            end2 = aux;
        }
        if ((end1 >= start2) && (end1 <= end2)) return true;
        if ((end2 >= start1) && (end2 <= end1)) return true;
        return false;
    }

    /**
     * Selects the first combo item equal to any search string, ignoring case; item order decides,
     * so an earlier column wins even if a later one matches an earlier search string. Without a
     * match the selection is cleared, leaving the criterion at -1 until the user picks a column.
     */
    private void autodetectComboItem(Combo combo, String searchStrings[])
    {
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            String is = combo.getItem(i);
            for (String ss : searchStrings)
            {
                if (is.compareToIgnoreCase(ss) == 0)
                {
                    combo.select(i);
                    return;
                }
            }
        }
        combo.deselectAll();
    }

    /**
     * Resets every combo's items to allColumnNames and preselects columns by common header
     * spellings; matches must be whole names, so a header such as evalue2 matches none of the
     * E-value spellings.
     */
    private void init()
    {
        comboColumnId.setItems(allColumnNames);
        comboColumnHSPQuery.setItems(allColumnNames);
        comboColumnHSPHit.setItems(allColumnNames);
        comboColumnSimilarity.setItems(allColumnNames);
        comboColumnEValue.setItems(allColumnNames);
        comboColumnDepth.setItems(allColumnNames);
        comboColumnSubjectFrom.setItems(allColumnNames);
        comboColumnSubjectTo.setItems(allColumnNames);

        autodetectComboItem(comboColumnId, new String[] { "Query", "name", "query name", "Sequence" });
        autodetectComboItem(comboColumnHSPQuery, new String[] { "hsp/query", "hsp_query", "hsp-query" });
        autodetectComboItem(comboColumnHSPHit, new String[] { "hsp/subject", "hsp_subject", "hsp-subject", "hsp/hit", "hsp_hit", "hsp-hit" });
        autodetectComboItem(comboColumnSimilarity, new String[] { "Similarity", "Sim", "Sim." });
        // The E-value list includes the bare name e, so a column titled E is also picked.
        autodetectComboItem(comboColumnEValue, new String[] { "evalue", "e-value", "e value", "e" });
        autodetectComboItem(comboColumnDepth, new String[] { "depth" });
        autodetectComboItem(comboColumnSubjectFrom, new String[] { "Hit from", "hit-from", "hit_from", "hit start", "hit-start", "hit_start", "subject from", "subject-from", "subject_from", "subject start", "subject-start", "subject_start" });
        autodetectComboItem(comboColumnSubjectTo, new String[] { "Hit to", "hit-to", "hit_to", "hit end", "hit-end", "hit_end", "subject to", "subject-to", "subject_to", "subject end", "subject-end", "subject_end" });
    }

    /**
     * Replaces every comma with a dot, so 3,14 becomes 3.14; replaceAll takes a regular
     * expression, and a comma has no special meaning in one.
     */
    @SuppressWarnings("unused")
    private String sanitizeDecimals(String inputNumber)
    {
        return inputNumber.replaceAll(",", ".");
    }
}
