/*
 * Builds the form that gathers every setting for one sequence-trimming run and hands those
 * settings back through getters. The constructor stacks five full-width sections (input files,
 * required CSV columns, HSP thresholds, edit actions, output directory) in a three-column grid,
 * and then init fills the column combos from the CSV header. init guesses each column by matching
 * header names, and any combo with no match is left unselected. Changing either operation combo
 * runs operationCombos, which keeps the upstream and downstream checkboxes consistent with the
 * chosen operation. The owning dialog reads the getters only when OK is pressed.
 */
package com.calvetro.sequenceTrimmer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class SequenceTrimmerComposite2 extends Composite {

	/**
	 * Used only to prefill the CSV field and as the starting folder of the FASTA and output browse
	 * dialogs; getInputCsv reads the text field instead, so a browsed CSV takes precedence.
	 */
	private File inputCsv;
	/**
	 * Column names of the CSV, in file order; because each column combo gets these items in the
	 * same order, a combo's selection index is also the CSV column index.
	 */
	private String[] header;

	private Text textCsv;
	private Text textFasta;
	private Text textOutput;
	
	private Text textRatio1a;
	private Text textRatio2a;
	private Text textRatio3a;
	private Text textRatio1b;
	private Text textRatio2b;
	private Text textHspQuery;
	private Text textHspHit;

	private Combo comboQueryName;
	private Combo comboQueryFrame;
	private Combo comboQueryStart;
	private Combo comboQueryEnd;
	private Combo comboSubjectStart;
	private Combo comboSubjectEnd;
	private Combo comboHspQuery;
	private Combo comboHspSubject;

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
	private Button buttonKeepFrame;
	
	/**
	 * Default percentages: 85 goes into the HSP hit field and 30 into the HSP query field in
	 * createGroupThreshold.
	 */
	private final String RATIO1_DEFAULT = "85";
	private final String RATIO2_DEFAULT = "30";

	/**
	 * Order matters: getOperation compares against entries 0 and 1, and both getOperation and
	 * operationCombos treat entry 2 as the uppercase-core operation.
	 */
	private final String[] OPERATIONS = { "Trimming", "Masking", "Core in uppercase" };
	private final String UPSTREAM_STRING = "Upstream";
	private final String DOWNSTREAM_STRING = "Downstream";
	
	public SequenceTrimmerComposite2(Composite parent, String[] header) {
		this(parent, null, header);
	}

	public SequenceTrimmerComposite2(Composite parent, File inputCsv, String[] header) {
		this(parent, SWT.NONE, inputCsv, header);
	}

	/**
	 * Sections must be built before init runs, because init fills combos that createGroupColumns
	 * creates; each section spans all three grid columns, so they stack vertically.
	 */
	public SequenceTrimmerComposite2(Composite parent, int style, File inputCsv, String[] header) {
		super(parent, style);
		this.inputCsv = inputCsv;
		this.header = header;

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		setLayout(layout);

		Composite compositeInput = createCompositeInput(this);
		compositeInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Group groupDataColumns = createGroupColumns(this);
		groupDataColumns.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 3, 1));
		GridData gridDataColumns = (GridData) groupDataColumns.getLayoutData();
		// The 20-pixel vertical indent separates each section from the one above it; the same
		// indent is applied to the threshold, actions and output sections.
		gridDataColumns.verticalIndent = 20;
		
		Group groupThreshold = createGroupThreshold(this);
		groupThreshold.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 3, 1));
		GridData gridDataThreshold = (GridData) groupThreshold.getLayoutData();
		gridDataThreshold.verticalIndent = 20;

		Group groupActions = createGroupActions(this);
		groupActions.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 3, 1));
		GridData gridDataActions = (GridData) groupActions.getLayoutData();
		gridDataActions.verticalIndent = 20;

		Composite compositeOutput = createGroupOutput(this);
		compositeOutput.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		GridData gridDataOutput = (GridData) compositeOutput.getLayoutData();
		gridDataOutput.verticalIndent = 20;

		init();
	}

	/**
	 * Five grid columns hold one row: query label and field, hit label and field, then the
	 * explanatory text; both fields start with the defaults (query 30, hit 85) and are parsed
	 * later by getHspQueryRatio and getHspHitRatio.
	 */
	private Group createGroupThreshold(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("HSP threshold");
		GridLayout layout = new GridLayout(5, false);
		layout.marginWidth = 10;
		group.setLayout(layout);

		Label label = new Label(group, SWT.NONE);
		label.setText("HSP query > ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textHspQuery = new Text(group, SWT.SINGLE | SWT.BORDER);
		textHspQuery.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		GridData gd = (GridData) textHspQuery.getLayoutData();
		gd.widthHint = 100;
		textHspQuery.setText(RATIO2_DEFAULT);
		
		label = new Label(group, SWT.NONE);
		label.setText("HSP hit > ");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textHspHit = new Text(group, SWT.SINGLE | SWT.BORDER);
		textHspHit.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		gd = (GridData) textHspHit.getLayoutData();
		gd.widthHint = 100;
		textHspHit.setText(RATIO1_DEFAULT);
		
		label = new Label(group, SWT.NONE);
		// Indented 20 pixels so the explanation stands apart from the two input fields.
		label.setText("Set a percentage threshold for both the HSP quey and HSP hit \n" + "to let the tool to classify sequences as full-length cDNA/transcripts \n" + "if both HSPs reach the threshold or as partial sequence otherwise");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		gd = (GridData) label.getLayoutData();
		gd.horizontalIndent = 20;
		
		return group;
	}

	/**
	 * Three columns per row (label, read-only path field, Browse button) for the FASTA and CSV
	 * files; the fields are read-only, so the Browse buttons or the constructor prefill are the
	 * only ways to set a path.
	 */
	private Composite createCompositeInput(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		Label label = new Label(composite, SWT.NONE);
		label.setText("FASTA file:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textFasta = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		textFasta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button button = new Button(composite, SWT.PUSH);
		button.setText("Browse");
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// Starts the file chooser in the CSV's folder when a CSV was passed in, since the
				// FASTA is likely to sit next to it.
				if (inputCsv != null) {
					dialog.setFilterPath(inputCsv.getParent());
				}
				String res = dialog.open();
				if (res != null) {
					textFasta.setText(res);
					// Moving the caret to the end keeps the file name visible when the full path
					// is longer than the field.
					textFasta.setSelection(res.length());
				}
			}
		});

		label = new Label(composite, SWT.NONE);
		label.setText("CSV file:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textCsv = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		textCsv.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Prefilled with the absolute path of the CSV passed to the constructor; with no CSV the
		// field stays blank until the user browses.
		if (inputCsv != null) {
			textCsv.setText(inputCsv.getAbsolutePath());
			textCsv.setSelection(inputCsv.getAbsolutePath().length());
		}

		button = new Button(composite, SWT.PUSH);
		button.setText("Browse");
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				String res = dialog.open();
				if (res != null) {
					textCsv.setText(res);
					textCsv.setSelection(res.length());
				}
			}
		});

		return composite;
	}

	/**
	 * Builds two rows of four cells (category label, operation combo, Upstream and Downstream
	 * checkboxes) for full-length and partial sequences, followed by a one-column block of frame
	 * options; by default both rows map to TRIM_BOTH in getOperation.
	 */
	private Group createGroupActions(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Edit actions");
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		group.setLayout(layout);

		Label label = new Label(group, SWT.NONE);
		label.setText("Select operations for each category:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Composite compositeCore = new Composite(group, SWT.NONE);
		compositeCore.setLayout(new GridLayout(4, false));
		compositeCore.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridData gd = (GridData) compositeCore.getLayoutData();
		gd.horizontalIndent = 100;

		Label labelFull = new Label(compositeCore, SWT.NONE);
		labelFull.setText("Full-length cDNA");
		labelFull.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboOperationFull = new Combo(compositeCore, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		comboOperationFull.setItems(OPERATIONS);
		// Selecting index 0 up front guarantees operationCombos always finds a valid selection
		// index.
		comboOperationFull.select(0);
		comboOperationFull.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboOperationFull.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operationCombos();
			}
		});
		// Starts checked, so with the default Trimming choice both ends are affected.
		buttonUpstreamFull = new Button(compositeCore, SWT.CHECK);
		buttonUpstreamFull.setText(UPSTREAM_STRING);
		buttonUpstreamFull.setSelection(true);
		buttonUpstreamFull.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonDownstreamFull = new Button(compositeCore, SWT.CHECK);
		buttonDownstreamFull.setText(DOWNSTREAM_STRING);
		buttonDownstreamFull.setSelection(true);
		buttonDownstreamFull.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		Label labelPartial = new Label(compositeCore, SWT.NONE);
		labelPartial.setText("Partial sequence");
		labelPartial.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboOperationPartial = new Combo(compositeCore, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		comboOperationPartial.setItems(OPERATIONS);
		comboOperationPartial.select(0);
		comboOperationPartial.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		comboOperationPartial.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				operationCombos();
			}
		});
		buttonUpstreamPartial = new Button(compositeCore, SWT.CHECK);
		buttonUpstreamPartial.setText(UPSTREAM_STRING);
		buttonUpstreamPartial.setSelection(true);
		buttonUpstreamPartial.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		buttonDownstreamPartial = new Button(compositeCore, SWT.CHECK);
		buttonDownstreamPartial.setText(DOWNSTREAM_STRING);
		buttonDownstreamPartial.setSelection(true);
		buttonDownstreamPartial.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

		Composite compositeFrame = new Composite(group, SWT.NONE);
		compositeFrame.setLayout(new GridLayout(1, false));
		compositeFrame.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		buttonNegativeFrameAlreadyReversed = new Button(compositeFrame, SWT.CHECK);
		buttonNegativeFrameAlreadyReversed.setText("Sequences in reverse frame have been previously converted into forward frame");
		buttonNegativeFrameAlreadyReversed.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
		buttonKeepFrame = new Button(compositeFrame, SWT.CHECK);
		// Keep-frame defaults to on, while the reversed-frame checkbox defaults to off.
		buttonKeepFrame.setSelection(true);
		buttonKeepFrame.setText("Keep annotation frames when trimming");
		buttonKeepFrame.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 3, 1));
		return group;
	}

	/**
	 * Picking "Core in uppercase" for a row checks and disables both checkboxes of that row,
	 * because getOperation ignores them for that operation; any other operation re-enables them
	 * but keeps their current ticks, so after leaving the core option both stay checked.
	 */
	private void operationCombos() {
		if (comboOperationFull.getItem(comboOperationFull.getSelectionIndex()).equals(OPERATIONS[2])) {
			buttonDownstreamFull.setSelection(true);
			buttonDownstreamFull.setEnabled(false);
			buttonUpstreamFull.setSelection(true);
			buttonUpstreamFull.setEnabled(false);
		} else {
			// Only the enabled state is restored here; the selection is left as the user or the
			// core branch set it.
			buttonDownstreamFull.setEnabled(true);
			buttonUpstreamFull.setEnabled(true);
		}
		if (comboOperationPartial.getItem(comboOperationPartial.getSelectionIndex()).equals(OPERATIONS[2])) {
			buttonDownstreamPartial.setSelection(true);
			buttonDownstreamPartial.setEnabled(false);
			buttonUpstreamPartial.setSelection(true);
			buttonUpstreamPartial.setEnabled(false);
		} else {
			buttonDownstreamPartial.setEnabled(true);
			buttonUpstreamPartial.setEnabled(true);
		}
	}

	/**
	 * Same three-column layout as the input section, but it opens a directory chooser whose path
	 * is returned by getOutputFolder.
	 */
	private Composite createGroupOutput(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		Label label = new Label(composite, SWT.NONE);
		label.setText("Output directory:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		textOutput = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		textOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button button = new Button(composite, SWT.PUSH);
		button.setText("Browse");
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens in the input CSV's folder when one is known, so output defaults to sitting
				// beside the input.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE);
				if (inputCsv != null) {
					dialog.setFilterPath(inputCsv.getParent());
				}
				String res = dialog.open();
				if (res != null) {
					textOutput.setText(res);
					textOutput.setSelection(res.length());
				}
			}
		});

		return composite;
	}

	/**
	 * Eight grid columns give four label and combo pairs per row; creation order places name,
	 * query start, hit start and HSP query on the first row, and frame, query end, hit end and HSP
	 * hit on the second.
	 */
	private Group createGroupColumns(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Required columns");
		GridLayout layout = new GridLayout(8, false);
		layout.marginWidth = 10;
		group.setLayout(layout);

		new Label(group, SWT.NONE).setText("Query name:");
		comboQueryName = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		new Label(group, SWT.NONE).setText("Query start:");
		comboQueryStart = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		new Label(group, SWT.NONE).setText("Hit start:");
		comboSubjectStart = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		new Label(group, SWT.NONE).setText("HSP query:");
		comboHspQuery = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);

		new Label(group, SWT.NONE).setText("Query frame:");
		comboQueryFrame = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		new Label(group, SWT.NONE).setText("Query end:");
		comboQueryEnd = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		new Label(group, SWT.NONE).setText("Hit end:");
		comboSubjectEnd = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		new Label(group, SWT.NONE).setText("HSP hit:");
		comboHspSubject = new Combo(group, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);

		return group;
	}

	private void init() {
		// Every column combo gets the full header, so any column can be assigned to any role.
		comboQueryName.setItems(header);
		comboQueryStart.setItems(header);
		comboQueryEnd.setItems(header);
		comboSubjectStart.setItems(header);
		comboSubjectEnd.setItems(header);
		comboHspQuery.setItems(header);
		comboHspSubject.setItems(header);
		comboQueryFrame.setItems(header);

		// Each role is guessed separately, so two roles can end up on the same column if the
		// header names allow it.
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
	 * Selects the first header entry, in column order, that equals any search string ignoring
	 * case; for example, with header ["id", "Query start", "query_from"] and the query-start
	 * patterns, it stops at index 1 even though "Query from" comes first in the pattern list.
	 */
	private void autodetectComboItem(Combo combo, String[] searchStrings) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			String item = combo.getItem(i);
			for (String search : searchStrings) {
				// compareToIgnoreCase requires an exact match apart from case, so "Query start "
				// with a trailing space is not matched.
				if (item.compareToIgnoreCase(search) == 0) {
					combo.select(i);
					return;
				}
			}
		}
		// With no match, nothing is selected, and getColumnIndices then reports -1 for this role.
		combo.deselectAll();
	}

	/**
	 * Built from the field text rather than the constructor's file, so a CSV chosen with Browse is
	 * what gets used.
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
	 * Each role key maps to its combo's selection index as a string; SWT returns -1 when nothing
	 * is selected, so, for example, an undetected frame column gives "queryFrame" the value "-1".
	 * The dialog parses these back to ints.
	 */
	public Map<String, String> getColumnIndices() {

		Map<String, String> mapColumns = new HashMap<String, String>();

		mapColumns.put("name", String.valueOf(comboQueryName.getSelectionIndex()));
		mapColumns.put("queryFrame", String.valueOf(comboQueryFrame.getSelectionIndex()));
		mapColumns.put("queryStart", String.valueOf(comboQueryStart.getSelectionIndex()));
		mapColumns.put("queryEnd", String.valueOf(comboQueryEnd.getSelectionIndex()));
		mapColumns.put("subjectStart", String.valueOf(comboSubjectStart.getSelectionIndex()));
		mapColumns.put("subjectEnd", String.valueOf(comboSubjectEnd.getSelectionIndex()));
		mapColumns.put("hspQuery", String.valueOf(comboHspQuery.getSelectionIndex()));
		mapColumns.put("hspSubject", String.valueOf(comboHspSubject.getSelectionIndex()));

		return mapColumns;
	}
	
	/**
	 * The field text must parse as a float; otherwise Float.parseFloat throws
	 * NumberFormatException to the caller.
	 */
	public float getHspQueryRatio() {
		return Float.parseFloat(textHspQuery.getText());
	}
	
	public float getHspHitRatio() {
		return Float.parseFloat(textHspHit.getText());
	}

	public boolean getKeepFrames() {
		return buttonKeepFrame.getSelection();
	}

	/**
	 * Uses the first row of the actions section; for example, "Masking" with only Downstream
	 * checked gives MASK_DOWNSTREAM.
	 */
	public SequenceTrimmerOperations getOperationFull() {
		return getOperation(comboOperationFull, buttonUpstreamFull, buttonDownstreamFull);
	}

	public SequenceTrimmerOperations getOperationPartial() {
		return getOperation(comboOperationPartial, buttonUpstreamPartial, buttonDownstreamPartial);
	}

	public SequenceTrimmerOperations getOperationRelated() {
		// This composite has no row for the related category, so no operation is chosen for it.
		if (comboOperationRelated == null) {
			return SequenceTrimmerOperations.NONE;
		}
		return getOperation(comboOperationRelated, buttonUpstreamRelated, buttonDownstreamRelated);
	}

	/**
	 * Turns a combo choice and its two checkboxes into an operation: for trimming and masking,
	 * both ticks give the _BOTH value, one tick gives that side's value, and no tick gives NONE.
	 * The uppercase-core choice ignores the checkboxes, and text matching no label gives NONE.
	 */
	private SequenceTrimmerOperations getOperation(Combo combo, Button buttonUpstream, Button buttonDownstream) {

		// The combo text is compared with the OPERATIONS labels ignoring case, so the text shown
		// in the combo decides the result.
		if (combo.getText().equalsIgnoreCase(OPERATIONS[0])) {
			if (buttonUpstream.getSelection() && buttonDownstream.getSelection()) {
				return SequenceTrimmerOperations.TRIM_BOTH;
			} else if (buttonUpstream.getSelection()) {
				return SequenceTrimmerOperations.TRIM_UPSTREAM;
			} else if (buttonDownstream.getSelection()) {
				return SequenceTrimmerOperations.TRIM_DOWNSTREAM;
			} else {
				return SequenceTrimmerOperations.NONE;
			}

		} else if (combo.getText().equalsIgnoreCase(OPERATIONS[1])) {
			// Same tick logic as trimming, but mapped to the masking values.
			if (buttonUpstream.getSelection() && buttonDownstream.getSelection()) {
				return SequenceTrimmerOperations.MASK_BOTH;
			} else if (buttonUpstream.getSelection()) {
				return SequenceTrimmerOperations.MASK_UPSTREAM;
			} else if (buttonDownstream.getSelection()) {
				return SequenceTrimmerOperations.MASK_DOWNSTREAM;
			} else {
				return SequenceTrimmerOperations.NONE;
			}

		} else if (combo.getText().equalsIgnoreCase(OPERATIONS[2])) {
			// Returns the same value whatever the checkboxes show; operationCombos keeps them
			// checked and disabled anyway.
			return SequenceTrimmerOperations.CORE_UPPERCASE;
		} else {
			return SequenceTrimmerOperations.NONE;
		}

	}

	/**
	 * True only when the user ticked that reverse-frame sequences are already in forward
	 * orientation; it defaults to false.
	 */
	public boolean areNegativeFrameSequencesAlreadyReversed() {
		return buttonNegativeFrameAlreadyReversed.getSelection();
	}
}
