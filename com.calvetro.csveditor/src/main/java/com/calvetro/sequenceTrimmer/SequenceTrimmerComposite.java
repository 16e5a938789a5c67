/*
 * Builds an SWT form that collects the settings for trimming sequences: CSV and FASTA input paths,
 * an output directory, one of two classification options with their percentage thresholds, which
 * CSV column holds each alignment field, and a trim or clip operation for each of three sequence
 * categories. The constructor lays every widget out in order on a three-column grid, then init()
 * fills the eight column combos from the header and pre-selects columns whose names match known
 * aliases. The public getters read the widgets only when they are called, turning their state into
 * File objects, floats, a map of column indices and SequenceTrimmerOperations values. Images and
 * fonts created here are OS resources, and each is disposed by a dispose listener on the label
 * that shows it.
 */
package com.calvetro.sequenceTrimmer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SequenceTrimmerComposite extends Composite {
    /**
     * File given at construction; it pre-fills the CSV field and gives the starting directory for
     * every Browse dialog, and since it is never reassigned, the Browse buttons stay inert unless
     * it names an existing file.
     */
    private File inputCsv;
    /**
     * Column names from the CSV header, set as the items of all eight column combos, so a combo's
     * selection index is also a column index into this array.
     */
    private String[] header;

    private Text textCsv;
    private Text textFasta;
    private Text textOutput;

    /**
     * Option 1 thresholds for algorithms 1 to 3; the 2a and 3a fields copy each other's text on
     * every edit.
     */
    private Text textRatio1a;
    private Text textRatio2a;
    private Text textRatio3a;

    /**
     * Option 2 thresholds, drawn on either side of the option 2 diagram.
     */
    private Text textRatio1b;
    private Text textRatio2b;

    /**
     * Combos mapping each alignment field to a header column; getColumnIndices reports their
     * selection indices.
     */
    private Combo comboQueryName;
    private Combo comboQueryFrame;
    private Combo comboQueryStart;
    private Combo comboQueryEnd;
    private Combo comboSubjectStart;
    private Combo comboSubjectEnd;
    private Combo comboHspQuery;
    private Combo comboHspSubject;

    /**
     * Per category, the operation combo and its two side checkboxes are combined by getOperation
     * into one SequenceTrimmerOperations value.
     */
    private Combo comboOperationFull;
    private Combo comboOperationPartial;
    private Combo comboOperationRelated;
    private Button buttonUpstreamFull;
    private Button buttonDownstreamFull;
    private Button buttonUpstreamPartial;
    private Button buttonDownstreamPartial;
    private Button buttonUpstreamRelated;
    private Button buttonDownstreamRelated;

    private Button buttonNegativeFrameAlreadyReversed;

    /**
     * Radio pair choosing the classification option; option 1 starts selected and getOption
     * reports 2 whenever option 1 is not selected.
     */
    private Button buttonOption1;
    private Button buttonOption2;
    private Button buttonKeepFrame;

    /**
     * RATIO2_DEFAULT seeds both textRatio2a and textRatio3a; the option 2 fields set the same two
     * numbers as literals.
     */
    private final String RATIO1_DEFAULT = "85";
    private final String RATIO2_DEFAULT = "30";

    /**
     * The order matters: getOperation compares the combo text with entries 0 and 1, and "None" or
     * any other text yields NONE.
     */
    private final String[] OPERATIONS = new String[] { "Trim", "Clip", "None" };

    private final String UPSTREAM_STRING = "Upstream";
    private final String DOWNSTREAM_STRING = "Downstream";

    /**
     * Width hint shared by the three path fields so they start at the same size.
     */
    private final int TEXT_WIDTH = 300;

    /**
     * With no CSV file the CSV field starts empty and the Browse buttons return at once.
     */
    public SequenceTrimmerComposite(Composite parent, String[] header) {
        this(parent, SWT.NULL, null, header);
    }

    public SequenceTrimmerComposite(Composite parent, File inputCsv, String[] header) {
        this(parent, SWT.NULL, inputCsv, header);
    }

    /**
     * Widgets are created in grid order, so moving a block moves it on screen; init() must run
     * last because it fills the combos created here.
     */
    public SequenceTrimmerComposite(Composite parent, int style, File inputCsv, String[] header) {
        super(parent, style);
        this.inputCsv = inputCsv;
        this.header = header;

        // Column 1 holds captions, column 2 the field and column 3 a Browse button; full-width
        // rows span all three, and indented blocks sit behind a blank label and span columns 2 and
        // 3.
        setLayout(new GridLayout(3, false));

        // CSV
        new Label(this, SWT.NONE).setText("CSV file:");
        textCsv = new Text(this, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        textCsv.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ((GridData) textCsv.getLayoutData()).widthHint = TEXT_WIDTH;
        // The path is shown only when a file was given, and the caret is placed after its last
        // character.
        if (inputCsv != null) {
            textCsv.setText(inputCsv.getAbsolutePath());
            textCsv.setSelection(textCsv.getText().length());
        }
        Button buttonCsv = new Button(this, SWT.PUSH);
        buttonCsv.setText("Browse");
        buttonCsv.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectFile(textCsv);
            }
        });

        // FASTA
        new Label(this, SWT.NONE).setText("FASTA file:");
        textFasta = new Text(this, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        textFasta.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ((GridData) textFasta.getLayoutData()).widthHint = TEXT_WIDTH;
        Button buttonFasta = new Button(this, SWT.PUSH);
        buttonFasta.setText("Browse");
        buttonFasta.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectFile(textFasta);
            }
        });

        // Options
        new Label(this, SWT.NONE).setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
        buttonOption1 = new Button(this, SWT.RADIO);
        buttonOption1.setText("Option 1:");
        buttonOption1.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
        buttonOption1.setSelection(true);
        // SWT sends a selection event to the radio being cleared as well as to the one being set,
        // so the handler acts only when its own button is now selected.
        buttonOption1.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (buttonOption1.getSelection()) {
                    enableOption(1, true);
                    enableOption(2, false);
                }
            }
        });
        // composite to have indent for option 1
        new Label(this, SWT.NONE); // Blank label to indent ratio selection
        Composite compositeRatios = new Composite(this, SWT.NONE);
        // Each algorithm fills one row: caption, ratio field, diagram image, then a smaller
        // indented description.
        compositeRatios.setLayout(new GridLayout(4, false));
        compositeRatios.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        // algorithm 1
        new Label(compositeRatios, SWT.NONE).setText("Algorithm 1:");
        textRatio1a = new Text(compositeRatios, SWT.SINGLE | SWT.BORDER);
        textRatio1a.setText(RATIO1_DEFAULT);
        textRatio1a.setLayoutData(new GridData());
        ((GridData) textRatio1a.getLayoutData()).widthHint = 50;
        // The stream can be closed straight after the Image constructor returns, since the image
        // has already been decoded from it by then.
        InputStream inputStreamRatio1 = Thread.currentThread().getContextClassLoader().getResourceAsStream("trimming_option_1_alg_1.png");
        Image imageRatio1 = new Image(this.getDisplay(), inputStreamRatio1);
        closeStream(inputStreamRatio1);
        Label labelRatio1Desc = new Label(compositeRatios, SWT.NONE);
        labelRatio1Desc.setImage(imageRatio1);
        // An Image holds an OS handle that garbage collection does not release, so it is disposed
        // together with the label that shows it.
        labelRatio1Desc.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                imageRatio1.dispose();
            }
        });
        Label labelDesc = new Label(compositeRatios, SWT.NONE);
        labelDesc.setText("Algorithm 1 extracts sequences that must be clearly considered\nas full-length cDNAs.");
        // Copies the label's current font description and changes only its height to 9 points;
        // createLabelFont then builds a Font that lives as long as the label.
        FontData fontData = labelDesc.getFont().getFontData()[0];
        fontData.setHeight(9);
        labelDesc.setFont(createLabelFont(labelDesc, fontData));
        GridData layoutData = new GridData();
        layoutData.horizontalIndent = 20;
        labelDesc.setLayoutData(layoutData);
        // algorithm 2
        new Label(compositeRatios, SWT.NONE).setText("If HSPquery > HSPhit, apply algorithm 2:");
        textRatio2a = new Text(compositeRatios, SWT.SINGLE | SWT.BORDER);
        textRatio2a.setText(RATIO2_DEFAULT);
        textRatio2a.setLayoutData(new GridData());
        ((GridData) textRatio2a.getLayoutData()).widthHint = 50;
        // textRatio3a is still null at this point; this is harmless because the listener is only
        // added after the default text is set and runs only on later edits. After any edit,
        // getRatio2a and getRatio3a read the same text.
        textRatio2a.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                textRatio3a.setText(textRatio2a.getText());
            }
        });
        InputStream inputStreamRatio2 = Thread.currentThread().getContextClassLoader().getResourceAsStream("trimming_option_1_alg_2.png");
        Image imageRatio2 = new Image(this.getDisplay(), inputStreamRatio2);
        closeStream(inputStreamRatio2);
        Label labelRatio2Desc = new Label(compositeRatios, SWT.NONE);
        labelRatio2Desc.setImage(imageRatio2);
        labelRatio2Desc.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                imageRatio2.dispose();
            }
        });
        Label labelDescAlg2 = new Label(compositeRatios, SWT.NONE);
        labelDescAlg2.setText("If sequence is not a full-length cDNA, algorithm 2 classifies sequences as partial \nor related domain sequences when HSPquery > HSPhit.");
        FontData fontDataAlg2 = labelDescAlg2.getFont().getFontData()[0];
        fontDataAlg2.setHeight(9);
        labelDescAlg2.setFont(createLabelFont(labelDescAlg2, fontDataAlg2));
        GridData layoutDataAlg2 = new GridData();
        layoutDataAlg2.horizontalIndent = 20;
        labelDescAlg2.setLayoutData(layoutDataAlg2);
        // algorithm 3
        new Label(compositeRatios, SWT.NONE).setText("If HSPhit > HSPquery, apply algorithm 3:");
        textRatio3a = new Text(compositeRatios, SWT.SINGLE | SWT.BORDER);
        textRatio3a.setText(RATIO2_DEFAULT);
        textRatio3a.setLayoutData(new GridData());
        ((GridData) textRatio3a.getLayoutData()).widthHint = 50;
        // Mirrors the listener on textRatio2a; the default text is set before this listener is
        // attached.
        textRatio3a.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                textRatio2a.setText(textRatio3a.getText());
            }
        });
        InputStream inputStreamRatio3 = Thread.currentThread().getContextClassLoader().getResourceAsStream("trimming_option_1_alg_3.png");
        Image imageRatio3 = new Image(this.getDisplay(), inputStreamRatio3);
        closeStream(inputStreamRatio3);
        Label labelRatio3Desc = new Label(compositeRatios, SWT.NONE);
        labelRatio3Desc.setImage(imageRatio3);
        labelRatio3Desc.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                imageRatio3.dispose();
            }
        });
        Label labelDescAlg3 = new Label(compositeRatios, SWT.NONE);
        labelDescAlg3.setText("If sequence is not a full-length cDNA, algorithm 3 classifies sequences as partial \nor related domain sequences when HSPhit > HSPquery.");
        FontData fontDataAlg3 = labelDescAlg3.getFont().getFontData()[0];
        fontDataAlg3.setHeight(9);
        labelDescAlg3.setFont(createLabelFont(labelDescAlg3, fontDataAlg3));
        GridData layoutDataAlg3 = new GridData();
        layoutDataAlg3.horizontalIndent = 20;
        labelDescAlg3.setLayoutData(layoutDataAlg3);
        // Option 2
        buttonOption2 = new Button(this, SWT.RADIO);
        buttonOption2.setText("Option 2:");
        buttonOption2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
        buttonOption2.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (buttonOption2.getSelection()) {
                    enableOption(1, false);
                    enableOption(2, true);
                }
            }
        });
        // composite to have indent for option 2
        new Label(this, SWT.NONE); // Blank label to indent ratio selection
        // Four columns: row one holds textRatio1b, the diagram, textRatio2b and the description,
        // and row two places a category caption under each of the first three.
        Composite compositeRatiosOption2 = new Composite(this, SWT.NONE);
        compositeRatiosOption2.setLayout(new GridLayout(4, false));
        compositeRatiosOption2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        textRatio1b = new Text(compositeRatiosOption2, SWT.SINGLE | SWT.BORDER);
        textRatio1b.setText("30");
        textRatio1b.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        ((GridData) textRatio1b.getLayoutData()).widthHint = 50;
        Label labelOption2Image = new Label(compositeRatiosOption2, SWT.NONE);
        InputStream inputStreamOption2 = Thread.currentThread().getContextClassLoader().getResourceAsStream("trimming_option_2.png");
        Image imageOption2 = new Image(this.getDisplay(), inputStreamOption2);
        closeStream(inputStreamOption2);
        labelOption2Image.setImage(imageOption2);
        labelOption2Image.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                imageOption2.dispose();
            }
        });
        labelOption2Image.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        textRatio2b = new Text(compositeRatiosOption2, SWT.SINGLE | SWT.BORDER);
        textRatio2b.setText("85");
        textRatio2b.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
        ((GridData) textRatio2b.getLayoutData()).widthHint = 50;
        Label labelDescOption2 = new Label(compositeRatiosOption2, SWT.NONE);
        labelDescOption2.setText("Here, we only consider the HSPhit \nas reference to classify the sequences.");
        FontData fontDataOption2 = labelDescOption2.getFont().getFontData()[0];
        fontDataOption2.setHeight(9);
        labelDescOption2.setFont(createLabelFont(labelDescOption2, fontDataOption2));

        Label labelRelated = new Label(compositeRatiosOption2, SWT.NONE);
        labelRelated.setText("Related domain");
        Label labelPartial = new Label(compositeRatiosOption2, SWT.NONE);
        labelPartial.setText("Partial sequence");
        labelPartial.setLayoutData(new GridData());
        ((GridData) labelPartial.getLayoutData()).horizontalIndent = 20;
        Label labelFull = new Label(compositeRatiosOption2, SWT.NONE);
        labelFull.setText("Full-length cDNA");
        labelFull.setLayoutData(new GridData());
        ((GridData) labelFull.getLayoutData()).horizontalIndent = 20;
        new Label(compositeRatiosOption2, SWT.NONE); // Blank label to align second structure
        // setSelection(true) on buttonOption1 fires no listener, so the enabled state matching the
        // initial option 1 choice is set here explicitly.
        enableOption(1, true);
        enableOption(2, false);

        // Columns indices
        Label labelColumns = new Label(this, SWT.NONE);
        labelColumns.setText("Data columns:");
        labelColumns.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false, 3, 1));

        new Label(this, SWT.NONE); // Blank label to indent all combo columns
        Composite compositeColumns = new Composite(this, SWT.NONE);
        // Eight columns give four caption-and-combo pairs per row, so the eight column fields fill
        // two rows.
        compositeColumns.setLayout(new GridLayout(8, false));
        compositeColumns.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        new Label(compositeColumns, SWT.NONE).setText("Query name:");
        // Read-only combos allow only header names; their items are filled later by init().
        comboQueryName = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        new Label(compositeColumns, SWT.NONE).setText("Query start:");
        comboQueryStart = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        new Label(compositeColumns, SWT.NONE).setText("Hit start:");
        comboSubjectStart = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        new Label(compositeColumns, SWT.NONE).setText("HSP_query:");
        comboHspQuery = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        new Label(compositeColumns, SWT.NONE).setText("Query frame:");
        comboQueryFrame = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        new Label(compositeColumns, SWT.NONE).setText("Query end:");
        comboQueryEnd = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        new Label(compositeColumns, SWT.NONE).setText("Hit end:");
        comboSubjectEnd = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        new Label(compositeColumns, SWT.NONE).setText("HSP_hit:");
        comboHspSubject = new Combo(compositeColumns, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);

        // Operations
        Label labelOperations = new Label(this, SWT.NONE);
        labelOperations.setText("Select operations for each category:");
        labelOperations.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));

        new Label(this, SWT.NONE); // Blank label to indent all operations
        Composite compositeOperations = new Composite(this, SWT.NONE);
        compositeOperations.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
        // One row per category: caption, operation combo, then the upstream and downstream
        // checkboxes.
        compositeOperations.setLayout(new GridLayout(4, false));
        // full
        Label labelFullOperation = new Label(compositeOperations, SWT.NONE);
        labelFullOperation.setText("Full-length cDNA");
        comboOperationFull = new Combo(compositeOperations, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        // Selecting index 0 with both sides checked makes each category default to TRIM_BOTH.
        comboOperationFull.setItems(OPERATIONS);
        comboOperationFull.select(0);
        buttonUpstreamFull = new Button(compositeOperations, SWT.CHECK);
        buttonUpstreamFull.setText(UPSTREAM_STRING);
        buttonUpstreamFull.setSelection(true);
        buttonDownstreamFull = new Button(compositeOperations, SWT.CHECK);
        buttonDownstreamFull.setText(DOWNSTREAM_STRING);
        buttonDownstreamFull.setSelection(true);
        // partial
        Label labelPartialOperation = new Label(compositeOperations, SWT.NONE);
        labelPartialOperation.setText("Partial sequence");
        comboOperationPartial = new Combo(compositeOperations, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        comboOperationPartial.setItems(OPERATIONS);
        comboOperationPartial.select(0);
        buttonUpstreamPartial = new Button(compositeOperations, SWT.CHECK);
        buttonUpstreamPartial.setText(UPSTREAM_STRING);
        buttonUpstreamPartial.setSelection(true);
        buttonDownstreamPartial = new Button(compositeOperations, SWT.CHECK);
        buttonDownstreamPartial.setText(DOWNSTREAM_STRING);
        buttonDownstreamPartial.setSelection(true);
        // related
        Label labelRelatedOperation = new Label(compositeOperations, SWT.NONE);
        labelRelatedOperation.setText("Related domain");
        comboOperationRelated = new Combo(compositeOperations, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
        comboOperationRelated.setItems(OPERATIONS);
        comboOperationRelated.select(0);
        buttonUpstreamRelated = new Button(compositeOperations, SWT.CHECK);
        buttonUpstreamRelated.setText(UPSTREAM_STRING);
        buttonUpstreamRelated.setSelection(true);
        buttonDownstreamRelated = new Button(compositeOperations, SWT.CHECK);
        buttonDownstreamRelated.setText(DOWNSTREAM_STRING);
        buttonDownstreamRelated.setSelection(true);
        // Starts unchecked, while the keep-frame box below starts checked.
        buttonNegativeFrameAlreadyReversed = new Button(this, SWT.CHECK);
        buttonNegativeFrameAlreadyReversed.setText("Sequences in reverse frame have been previously converted into forward frame");
        buttonNegativeFrameAlreadyReversed.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
        buttonKeepFrame = new Button(this, SWT.CHECK);
        buttonKeepFrame.setSelection(true);
        buttonKeepFrame.setText("Keep annotation frames when trimming");
        buttonKeepFrame.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));

        // Output folder
        new Label(this, SWT.NONE).setText("Output directory:");
        textOutput = new Text(this, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        textOutput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ((GridData) textOutput.getLayoutData()).widthHint = TEXT_WIDTH;
        Button buttonOutput = new Button(this, SWT.PUSH);
        buttonOutput.setText("Browse");
        buttonOutput.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectFolder(textOutput);
            }
        });

        // Runs only after every combo exists, since it sets their items and selections.
        init();
    }

    /**
     * The header array must not be null, because SWT's Combo.setItems rejects a null array; every
     * combo gets the same items so indices agree across them.
     */
    private void init() {
        comboQueryName.setItems(header);
        comboQueryStart.setItems(header);
        comboQueryEnd.setItems(header);
        comboSubjectStart.setItems(header);
        comboSubjectEnd.setItems(header);
        comboHspQuery.setItems(header);
        comboHspSubject.setItems(header);
        comboQueryFrame.setItems(header);

        // Each alias list is matched by exact, case-insensitive comparison, so "QUERY_FROM"
        // matches "query_from" but "Query from (nt)" matches nothing.
        autodetectComboItem(comboQueryName, new String[] { "Query", "name", "query name", "Sequence" });
        autodetectComboItem(comboQueryFrame, new String[] { "Query frame", "Query-frame", "Query_frame" });
        autodetectComboItem(comboQueryStart, new String[] { "Query from", "query-from", "query_from", "Query start", "query-start", "query_start" });
        autodetectComboItem(comboQueryEnd, new String[] { "Query to", "query-to", "query_to", "Query end", "query-end", "query_end" });
        autodetectComboItem(comboSubjectStart, new String[] { "Hit from", "hit-from", "hit_from", "hit start", "hit-start", "hit_start", "subject from", "subject-from", "subject_from", "subject start", "subject-start", "subject_start" });
        autodetectComboItem(comboSubjectEnd, new String[] { "Hit to", "hit-to", "hit_to", "hit end", "hit-end", "hit_end", "subject to", "subject-to", "subject_to", "subject end", "subject-end", "subject_end" });
        autodetectComboItem(comboHspQuery, new String[] { "hsp/query", "hsp_query", "hsp-query" });
        autodetectComboItem(comboHspSubject, new String[] { "hsp/subject", "hsp_subject", "hsp-subject", "hsp/hit", "hsp_hit", "hsp-hit" });
    }

    /**
     * The outer loop runs over header columns and the inner loop over aliases, so the first
     * matching column wins regardless of alias order. With header ["name", "Query"],
     * comboQueryName selects index 0. When nothing matches, deselectAll leaves the selection index
     * at -1.
     */
    private void autodetectComboItem(Combo combo, String[] searchStrings) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            String item = combo.getItem(i);
            for (String s : searchStrings) {
                if (item.compareToIgnoreCase(s) == 0) {
                    combo.select(i);
                    return;
                }
            }
        }
        combo.deselectAll();
    }

    /**
     * Used right after each image is decoded, when the stream is no longer needed.
     */
    private static void closeStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that fails to close
        }
    }

    /**
     * Ties the new font's lifetime to the label: it is disposed when the label is, so the caller
     * must set it on that same label.
     */
    private Font createLabelFont(Label label, FontData fontData) {
        final Font font = new Font(this.getDisplay(), fontData);
        label.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                font.dispose();
            }
        });
        return font;
    }

    /**
     * Opens only when the constructor got an existing file, starting in that file's directory; a
     * cancelled dialog returns null and leaves the field unchanged.
     */
    private void selectFile(Text textWidget) {
        if (inputCsv == null || !inputCsv.isFile())
            return;
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setFilterPath(inputCsv.getParent());
        String res = dialog.open();
        if (res == null)
            return;
        textWidget.setText(res);
        textWidget.setSelection(res.length());
    }

    /**
     * Same guard and starting directory as selectFile, but it chooses a directory for the output
     * field.
     */
    private void selectFolder(Text textWidget) {
        if (inputCsv == null || !inputCsv.isFile())
            return;
        DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE);
        dialog.setFilterPath(inputCsv.getParent());
        String res = dialog.open();
        if (res == null)
            return;
        textWidget.setText(res);
        textWidget.setSelection(res.length());
    }

    /**
     * Reads the text field, so a file picked with Browse is returned rather than the one given to
     * the constructor.
     */
    public File getInputCsv() {
        return new File(textCsv.getText());
    }

    public File getInputFasta() {
        return new File(textFasta.getText());
    }

    public File getOutputFolder() {
        return new File(textOutput.getText());
    }

    /**
     * Values are selection indices written as decimal strings, keyed by field name; a field with
     * no selected column maps to "-1". Example: a header with "Query start" at position 3 gives
     * "queryStart" -> "3".
     */
    public Map<String, String> getColumnIndices() {
        Map<String, String> mapColumns = new HashMap<String, String>();
        mapColumns.put("name", "" + comboQueryName.getSelectionIndex());
        mapColumns.put("queryFrame", "" + comboQueryFrame.getSelectionIndex());
        mapColumns.put("queryStart", "" + comboQueryStart.getSelectionIndex());
        mapColumns.put("queryEnd", "" + comboQueryEnd.getSelectionIndex());
        mapColumns.put("subjectStart", "" + comboSubjectStart.getSelectionIndex());
        mapColumns.put("subjectEnd", "" + comboSubjectEnd.getSelectionIndex());
        mapColumns.put("hspQuery", "" + comboHspQuery.getSelectionIndex());
        mapColumns.put("hspSubject", "" + comboHspSubject.getSelectionIndex());
        return mapColumns;
    }

    /**
     * Any text that Float.parseFloat rejects yields 0 instead of an error, so "85" gives 85.0
     * while "85%" gives 0.
     */
    public float getRatio1a() {
        try {
            return Float.parseFloat(textRatio1a.getText());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Because of the mirroring listeners, this and getRatio3a return the same value once either
     * field has been edited.
     */
    public float getRatio2a() {
        try {
            return Float.parseFloat(textRatio2a.getText());
        } catch (Exception ex) {
            return 0;
        }
    }

    public float getRatio3a() {
        try {
            return Float.parseFloat(textRatio3a.getText());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same parsing rule as the option 1 getters: unparsable text gives 0.
     */
    public float getRatio1b() {
        try {
            return Float.parseFloat(textRatio1b.getText());
        } catch (Exception ex) {
            return 0;
        }
    }

    public float getRatio2b() {
        try {
            return Float.parseFloat(textRatio2b.getText());
        } catch (Exception ex) {
            return 0;
        }
    }

    public boolean getKeepFrames() {
        return buttonKeepFrame.getSelection();
    }

    /**
     * The three category getters differ only in which combo and checkbox pair they pass to
     * getOperation.
     */
    public SequenceTrimmerOperations getOperationFull() {
        return getOperation(comboOperationFull, buttonUpstreamFull, buttonDownstreamFull);
    }

    public SequenceTrimmerOperations getOperationPartial() {
        return getOperation(comboOperationPartial, buttonUpstreamPartial, buttonDownstreamPartial);
    }

    public SequenceTrimmerOperations getOperationRelated() {
        return getOperation(comboOperationRelated, buttonUpstreamRelated, buttonDownstreamRelated);
    }

    /**
     * Combo text picks the trim or clip family, and the checkboxes pick the side: both checked
     * gives the BOTH value, one checked gives that side, neither gives NONE. Example: "Clip" with
     * only Downstream checked returns CLIP_DOWNSTREAM.
     */
    private SequenceTrimmerOperations getOperation(Combo combo, Button buttonUpstream, Button buttonDownstream) {
        if (combo.getText().equalsIgnoreCase(OPERATIONS[0])) {
            if (buttonUpstream.getSelection() && buttonDownstream.getSelection())
                return SequenceTrimmerOperations.TRIM_BOTH;
            if (buttonUpstream.getSelection())
                return SequenceTrimmerOperations.TRIM_UPSTREAM;
            if (buttonDownstream.getSelection())
                return SequenceTrimmerOperations.TRIM_DOWNSTREAM;
            return SequenceTrimmerOperations.NONE;
        } else if (combo.getText().equalsIgnoreCase(OPERATIONS[1])) {
            if (buttonUpstream.getSelection() && buttonDownstream.getSelection())
                return SequenceTrimmerOperations.CLIP_BOTH;
            if (buttonUpstream.getSelection())
                return SequenceTrimmerOperations.CLIP_UPSTREAM;
            if (buttonDownstream.getSelection())
                return SequenceTrimmerOperations.CLIP_DOWNSTREAM;
            return SequenceTrimmerOperations.NONE;
        } else {
            return SequenceTrimmerOperations.NONE;
        }
    }

    /**
     * Reports the reverse-frame checkbox, which starts unchecked.
     */
    public boolean areNegativeFrameSequencesAlreadyReversed() {
        return buttonNegativeFrameAlreadyReversed.getSelection();
    }

    /**
     * Any option number other than 1 is treated as option 2.
     */
    private void enableOption(int option, boolean enable) {
        if (option == 1) {
            textRatio1a.setEnabled(enable);
            textRatio2a.setEnabled(enable);
            textRatio3a.setEnabled(enable);
        } else {
            textRatio1b.setEnabled(enable);
            textRatio2b.setEnabled(enable);
        }
    }

    /**
     * Reads only buttonOption1, so 2 is returned whenever it is not selected.
     */
    public int getOption() {
        if (buttonOption1.getSelection())
            return 1;
        else
            return 2;
    }
}
