/*
 * Collects the settings for a Gene Ontology graph in a title-area dialog, then shows the graph as
 * an interactive composite or as an HTML table in a new window. createDialogArea builds a
 * two-column form of labels and inputs, addListeners limits what the two numeric text fields
 * accept, and createButtonsForButtonBar adds a table button next to the relabelled OK button.
 * buttonPressed copies every input into fields, builds a GOGraphModel under a progress dialog,
 * groups the filtered terms by depth with createNodesByDepthMap and renders them with
 * createGraphHTML. It then closes this dialog, opens the result window and runs its event loop.
 * createGraphHTML reads termType, so it must run after buttonPressed has set that field.
 */
package com.calvetro.csveditor.dialogs.goAnnotation;

import com.calvetro.commons.SharedImages;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.goAnnotation.GOGraphComposite;
import com.calvetro.csveditor.goAnnotation.GOGraphModel;
import com.calvetro.csveditor.goAnnotation.GOTerm;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * This represents the Display GO graph dialog.
 */
public class DisplayGraphDialog extends TitleAreaDialog {

	/**
	 * Maximum number of characters that the sequence filter and score threshold text fields
	 * accept.
	 */
	private static final int	TEXT_LIMIT	= 20;

	private final String TITLE				= "Display graph";
	/**
	 * Editor whose column names fill the column combo and whose rows feed the graph model; it is
	 * set once in the constructor.
	 */
	private CSVEditor csvEditor;

	/**
	 * Shared formatter for the default locale, used for the score and count cells of the HTML
	 * table.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Id of the extra "Display table..." button; any id other than cancel makes buttonPressed
	 * build the model, and only GRAPH_BUTTON_ID selects the graph view.
	 */
	private static final int TABLE_BUTTON_ID		= 2;

	// The OK button is relabelled to display the graph.
	private static final int GRAPH_BUTTON_ID		= IDialogConstants.OK_ID;

	private Label domainLabel;
	private Combo domainCombo;

	private Label goColumnLabel;
	private Combo goColumnCombo;

	private Label sequenceMinimumFilterLabel;
	private Text sequenceMinimumFilterText;

	private Label alphaLabel;
	private Spinner alphaSpinner;

	private Label nodeScoreThresholdLabel;
	private Text nodeScoreThresholdText;

	private Label depthLabel;
	private Spinner depthSpinner;

	/**
	 * Values copied from the widgets by buttonPressed; they keep their Java defaults until a
	 * button other than cancel is pressed.
	 */
	private GOTerm.GODomain termType;
	private String columnName;
	private int sequenceMinimum;
	private double alpha;
	private double nodeScoreThreshold;

	/**
	 * Depth limit used both for grouping terms and for the graph composite; a spinner value of 0
	 * is replaced by GOTerm.MAX_DEPTH.
	 */
	private int maximumDepth;


	/**
	 * Default constructor.
	 *
	 * @param parentShell
	 * @param csvEditor
	 */
	public DisplayGraphDialog(Shell parentShell, CSVEditor csvEditor) {
		// Only the editor is stored here; the widgets that read it are created later, in
		// createDialogArea.
		super(parentShell);
		this.csvEditor = csvEditor;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// The base dialog area is reused and set to fill both ways, so the form grows with the
		// dialog.
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		// Two columns, so each row holds a label followed by its input.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		composite.setLayout(layout);

		// GO Domain.
		domainLabel = new Label(composite, SWT.NONE);
		domainLabel.setText("Gene Ontology domain: ");
		GridData domainLabelData = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		domainLabel.setLayoutData(domainLabelData);
		domainCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Domains are added in enum order and the first is preselected; buttonPressed turns the
		// shown pretty name back into a domain with GODomain.getInstance.
		for (GOTerm.GODomain termType : GOTerm.GODomain.values())
			domainCombo.add(termType.getPrettyName());
		domainCombo.setText(domainCombo.getItem(0));
		GridData domainComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		domainCombo.setLayoutData(domainComboData);

		// GO column.
		goColumnLabel = new Label(composite, SWT.NONE);
		goColumnLabel.setText("Gene Ontology terms column: ");
		GridData goColumnLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		goColumnLabel.setLayoutData(goColumnLabelData);
		goColumnCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo lists the editor's column names, and the first item stays selected unless the
		// scan below finds a better match.
		goColumnCombo.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
		goColumnCombo.setText(goColumnCombo.getItem(0));
		// Preselects the first column whose name starts with "GO" and does not end with "#"; for
		// example, from "ID", "GO IDs #", "GO IDs" the choice is "GO IDs".
		for (String comboItemString : goColumnCombo.getItems()) {
			if (comboItemString.startsWith("GO") && ! comboItemString.endsWith("#")) {
				goColumnCombo.setText(comboItemString);
				break;
			}
		}
		GridData goColumnComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		goColumnCombo.setLayoutData(goColumnComboData);

		// Sequence number filter.
		sequenceMinimumFilterLabel = new Label(composite, SWT.NONE);
		sequenceMinimumFilterLabel.setText("Sequence filter: ");
		GridData sequenceMinimumFilterLabelData = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		sequenceMinimumFilterLabel.setLayoutData(sequenceMinimumFilterLabelData);
		sequenceMinimumFilterText = new Text(composite, SWT.BORDER);
		sequenceMinimumFilterText.setTextLimit(TEXT_LIMIT);
		// Leaving this empty means no filter, because buttonPressed falls back to 0 when parsing
		// fails.
		sequenceMinimumFilterText.setText("");
		sequenceMinimumFilterText.setToolTipText("Terms that do not appear in at least this " +
				"many sequences will be discarded for the graph representation");
		GridData sequenceMinimumFilterTextData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		sequenceMinimumFilterText.setLayoutData(sequenceMinimumFilterTextData);

		// Alpha.
		alphaLabel = new Label(composite, SWT.NONE);
		alphaLabel.setText("Distance decay value (\u03B1): ");
		GridData alphaLabelData = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		alphaLabel.setLayoutData(alphaLabelData);
		alphaSpinner = new Spinner(composite, SWT.BORDER);
		// With four digits the spinner shows the selection divided by 10000, so the range 1 to
		// 10000 covers 0.0001 to 1 and the default 6000 shows 0.6000.
		alphaSpinner.setDigits(4);
		alphaSpinner.setMinimum(1);
		alphaSpinner.setMaximum(10000);
		alphaSpinner.setIncrement(1);
		alphaSpinner.setSelection(6000);
		alphaSpinner.setToolTipText("A low value will make nodes with many distant leaves " +
				"have a lower score than a node with fewer, closer leaves");
		GridData alphaSpinnerData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		alphaSpinner.setLayoutData(alphaSpinnerData);

		// Node score threshold.
		nodeScoreThresholdLabel = new Label(composite, SWT.NONE);
		nodeScoreThresholdLabel.setText("Node score threshold: ");
		GridData nodeScoreThresholdLabelData = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		nodeScoreThresholdLabel.setLayoutData(nodeScoreThresholdLabelData);
		nodeScoreThresholdText = new Text(composite, SWT.BORDER);
		nodeScoreThresholdText.setTextLimit(TEXT_LIMIT);
		// An empty threshold fails to parse in buttonPressed and becomes 0.0.
		nodeScoreThresholdText.setText("");
		nodeScoreThresholdText.setToolTipText("Minimum score a node needs to be displayed on the graph");
		GridData nodeScoreThresholdTextData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		nodeScoreThresholdText.setLayoutData(nodeScoreThresholdTextData);

		// Depth.
		depthLabel = new Label(composite, SWT.NONE);
		depthLabel.setText("Maximum depth: ");
		GridData depthLabelData = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		depthLabel.setLayoutData(depthLabelData);

		depthSpinner = new Spinner(composite, SWT.BORDER);
		// Whole numbers from 0 to 15, where 0 stands for the full graph and is mapped to
		// GOTerm.MAX_DEPTH in buttonPressed.
		depthSpinner.setDigits(0);
		depthSpinner.setMinimum(0);
		depthSpinner.setMaximum(15);
		depthSpinner.setIncrement(1);
		depthSpinner.setSelection(0);
		depthSpinner.setToolTipText("The maximum distance between the Gene Ontology domain root node " +
				"and the annotated leaf terms. Use the default value (0) to view the whole graph.");
		GridData depthSpinnerData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		depthSpinner.setLayoutData(depthSpinnerData);

		// The listeners are attached only after both text fields exist, because the listeners use
		// those fields.
		addListeners();

		return compositeParent;
	}


	/**
	 * Restricts the numeric text fields to valid input.
	 */
	private void addListeners() {

		// The check applies to the inserted text, not the whole field: digits and dots are allowed
		// while the threshold field has no dot yet, and only digits once it has one. For example,
		// typing "." into "0.5" is rejected, while "5" is accepted.
		VerifyListener positiveFloatingPointVerifyListener = new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent event) {
				if (nodeScoreThresholdText.getText().indexOf('.') == -1) {
					if (!event.text.matches("[0-9\\.]*"))
						event.doit = false;
				}
				else {
					if (!event.text.matches("[0-9]*"))
						event.doit = false;
				}
			}
		};

		// Only digits pass, so the field holds a non-negative integer or nothing; deletions pass
		// because their inserted text is empty.
		VerifyListener naturalPointVerifyListener = new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent event) {
				if (!event.text.matches("[0-9]*"))
					event.doit = false;
			}
		};

		// The digits-only listener guards the sequence filter, and the dot-aware listener guards
		// the score threshold.
		sequenceMinimumFilterText.addVerifyListener(naturalPointVerifyListener);
		nodeScoreThresholdText.addVerifyListener(positiveFloatingPointVerifyListener);
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {

		// Cancel closes the dialog at once, without reading the inputs or building a model; every
		// other button goes on.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.cancelPressed();
			return;
		}

		termType = GOTerm.GODomain.getInstance(domainCombo.getText());

		columnName = goColumnCombo.getText();

		try {
			// Empty input, or twenty digits that overflow an int, fails to parse and gives 0,
			// which keeps every term in the count filter.
			sequenceMinimum = Integer.parseInt(sequenceMinimumFilterText.getText());
		}
		catch (NumberFormatException exception) {
			sequenceMinimum = 0;
		}

		try {
			// With four digits alpha is the selection divided by 10^4, so the default 6000 gives
			// 0.6. A parse failure falls back to that same 0.6.
			alpha = alphaSpinner.getSelection() / Math.pow(10, alphaSpinner.getDigits());
		}
		catch (NumberFormatException exception) {
			alpha = 0.6;
		}

		try {
			// Double.parseDouble accepts forms such as "5." and ".5"; empty input or a lone "."
			// fails and gives 0.0.
			nodeScoreThreshold = Double.parseDouble(nodeScoreThresholdText.getText());
		}
		catch (NumberFormatException exception) {
			nodeScoreThreshold = 0.0;
		}

		// Process maximum depth.
		int tempMaximumDepth = GOTerm.MAX_DEPTH;
		try {
			// The spinner text is parsed as the depth, so 4 gives 4, while 0 is widened to
			// GOTerm.MAX_DEPTH.
			tempMaximumDepth = Integer.parseInt(depthSpinner.getText());
			maximumDepth = (tempMaximumDepth == 0 ? GOTerm.MAX_DEPTH : tempMaximumDepth);
		}
		catch (NumberFormatException nfException) {
			maximumDepth = GOTerm.MAX_DEPTH;
		}

		// The model gets the editor's rows, the index of the chosen column, the domain and alpha;
		// the score, sequence and depth limits are applied later, by createNodesByDepthMap and by
		// GOGraphComposite.
		GOGraphModel graphModel = new GOGraphModel((List) csvEditor.getModel(),
				csvEditor.getColumnIndexForName(columnName), termType, alpha);

		// Build graph.
		IRunnableWithProgress displayGOGraphRunnable = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// The monitor is told to expect nine units of work and is passed to
					// buildGraphModel; done runs in finally, so the monitor ends even if building
					// throws.
					monitor.beginTask("Building GO graph. Please wait...", 9);
					graphModel.buildGraphModel(monitor);
				}
				finally {
					monitor.done();
				}
			}
		};

		try {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(getShell());
			// Runs on the UI thread (fork false) with a cancel button (cancelable true). Errors
			// are reported and nothing is displayed.
			progressMonitorDialog.run(false, true, displayGOGraphRunnable);
		}
		catch (InvocationTargetException exception) {
			// On a build failure the error is shown and the method returns before close, so the
			// dialog stays open with its inputs.
			MessageDialog.openError(getShell(), "Error: " + exception.getClass().getName(),
					"An unexpected error happened while building the graph model.\n" + exception.getMessage());
			exception.printStackTrace(System.err);
			return;
		}
		catch (InterruptedException exception) {
			// An interrupted build is handled the same way: the error is shown and the dialog
			// stays open.
			MessageDialog.openError(getShell(), "Error: " + exception.getClass().getName(),
					"An unexpected error happened while building the graph model.\n" + exception.getMessage());
			exception.printStackTrace(System.err);
			return;
		}

		// The depth map and the HTML are built for both buttons, but only the table view uses the
		// HTML.
		Map<Integer, List<GOTerm>> depthToGOTermListMap = createNodesByDepthMap(graphModel, maximumDepth,
				nodeScoreThreshold, sequenceMinimum);

		StringBuilder graphTableHTML = createGraphHTML(graphModel, depthToGOTermListMap);

		// The results go into a new top-level shell on the current display; FillLayout makes its
		// single child fill the 1000 by 800 window.
		Display display = Display.getCurrent();
		Shell shell = new Shell(display);
		shell.setText("Gene Ontology graph");
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 800);

		// GO graph.
		if (buttonId == GRAPH_BUTTON_ID)
			new GOGraphComposite(shell, SWT.BORDER, graphModel, maximumDepth, sequenceMinimum, nodeScoreThreshold);
		// GO table.
		else {
			Browser browser = new Browser(shell, SWT.NONE);
			browser.setText(graphTableHTML.toString());
		}

		// Closing disposes this dialog's widgets, so from here on only the values copied into
		// fields are used.
		close();

		shell.open();

		// The usage note appears only for the graph view, and its toggle is kept in the static
		// SharedImages.HIDE_GO_GRAPH_USAGE, so once ticked the note is skipped on later openings.
		if (buttonId == GRAPH_BUTTON_ID && ! SharedImages.HIDE_GO_GRAPH_USAGE) {
			MessageDialogWithToggle messageDialog = new MessageDialogWithToggle(shell,
					"About Gene Ontology graphs", null,
					"Click on any node or edge to higlight it.\n" +
							"Nodes can be dragged from their original position to any place on the graph window.\n" +
							"Double-click on a node to open a browser at AmiGO for more detailed information.\n\n" +
							"Hover the pointer over a node to obtain detailed information about the term (name, " +
							"number of sequences annotated and node score).\n\n" +
							"Nodes with light background and dark text represent terms in the worksheet " +
							"(i.e. annotated terms), whereas nodes with dark background and light text represent " +
							"terms that do not appear in the worksheet but are necessary to link annotated terms to " +
							"the root of the tree." ,
					MessageDialog.INFORMATION,
					new String[] {"Close"},
					0,
					"Do not display this message again",
					false);
			messageDialog.open();
			SharedImages.HIDE_GO_GRAPH_USAGE = messageDialog.getToggleState();
		}

		// buttonPressed does not return until the result shell is closed, and it dispatches
		// events, sleeping while none are queued.
		while (! shell.isDisposed()) {
			while (! display.readAndDispatch())
				display.sleep();
		}
	}


	/**
	 * Builds an HTML page with one table of terms per graph level.
	 */
	private StringBuilder createGraphHTML(GOGraphModel graphModel, Map<Integer, List<GOTerm>> depthNodesMap) {

		// Writes a whole HTML page into one builder: a head with inline CSS, a title and heading
		// taken from termType, then one table per level.
		StringBuilder graphHTMLTableSB = new StringBuilder();
		graphHTMLTableSB.append("<!DOCTYPE html>\n");
		graphHTMLTableSB.append("<html>\n");
		graphHTMLTableSB.append("<head>\n");
		graphHTMLTableSB.append("<meta charset=\"UTF-8\">\n");
		graphHTMLTableSB.append("<title>" + termType.getPrettyName() + "</title>\n");
		graphHTMLTableSB.append("<style type=\"text/css\">\n");

		graphHTMLTableSB.append("th {\n");
		graphHTMLTableSB.append("border-width: 1px;\n");
		graphHTMLTableSB.append("border-style: solid;\n");
		graphHTMLTableSB.append("border-color: black;\n");
		graphHTMLTableSB.append("border-collapse: collapse;\n");
		graphHTMLTableSB.append("padding: 4px;\n");
		graphHTMLTableSB.append("font-family: serif;\n");
		graphHTMLTableSB.append("}\n");

		graphHTMLTableSB.append("td {\n");
		graphHTMLTableSB.append("border-width: 1px;\n");
		graphHTMLTableSB.append("border-style: solid;\n");
		graphHTMLTableSB.append("border-color: black;\n");
		graphHTMLTableSB.append("border-collapse: collapse;\n");
		graphHTMLTableSB.append("padding: 6px;\n");
		graphHTMLTableSB.append("}\n");

		graphHTMLTableSB.append("td.number {\n");
		graphHTMLTableSB.append("text-align: right;\n");
		graphHTMLTableSB.append("}\n");

		// Rows for inferred terms get a grey background through this class.
		graphHTMLTableSB.append("tr.inferred {\n");
		graphHTMLTableSB.append("background-color: #dadada;\n");
		graphHTMLTableSB.append("}\n");

		graphHTMLTableSB.append("table {\n");
		graphHTMLTableSB.append("border-width: 1px;\n");
		graphHTMLTableSB.append("border-style: solid;\n");
		graphHTMLTableSB.append("border-color: black;\n");
		graphHTMLTableSB.append("border-collapse: collapse;\n");
		graphHTMLTableSB.append("background-color: white;\n");
		graphHTMLTableSB.append("font-family: sans;\n");
		graphHTMLTableSB.append("}\n");

		graphHTMLTableSB.append("h3 {\n");
		graphHTMLTableSB.append("padding-top: 1em;\n");
		graphHTMLTableSB.append("}\n");

		graphHTMLTableSB.append("</style>\n");
		graphHTMLTableSB.append("</head>\n");
		graphHTMLTableSB.append("<body>\n");

		graphHTMLTableSB.append("<h2>" + termType.getPrettyName() + "</h2>\n");
		graphHTMLTableSB.append("<p>Gene Ontology terms grouped by levels. " +
				"The rows with grey background are terms which do not appear in " +
				"the worksheet but which have been inferred from the leaves " +
				"of the graph.</p>");

		// The keys are copied and sorted because HashMap iteration order is unspecified; for
		// example, keys {2, 0, 1} are written as Level 0, Level 1, Level 2.
		List<Integer> depthList = new ArrayList<Integer>(depthNodesMap.keySet().size());
		for (Integer i : depthNodesMap.keySet())
			depthList.add(i);
		Collections.sort(depthList);


		for (Integer i : depthList) {
			// Levels whose terms were all filtered out get neither a heading nor a table.
			if (depthNodesMap.get(i).size() > 0) {
				graphHTMLTableSB.append("<h3>Level " + Integer.toString(i) + "</h3>\n");
				graphHTMLTableSB.append("<table style=\"border:1px solid black\">\n");
				graphHTMLTableSB.append("<tr>\n");
				graphHTMLTableSB.append("<th>Term description</th>\n");
				graphHTMLTableSB.append("<th>Accession</th>\n");
				graphHTMLTableSB.append("<th>Score</th>\n");
				graphHTMLTableSB.append("<th>Annotation count</th>\n");
				graphHTMLTableSB.append("</tr>\n");
				for (GOTerm term : depthNodesMap.get(i)) {
					// Terms in the model's auxiliary set are marked as inferred rows; all other
					// terms get a plain row.
					if (graphModel.getAuxiliaryTerms().contains(term))
						graphHTMLTableSB.append("<tr class=\"inferred\">\n");
					else
						graphHTMLTableSB.append("<tr>\n");
					graphHTMLTableSB.append("<td>");
					graphHTMLTableSB.append(term.getName());
					graphHTMLTableSB.append("</td>\n");
					graphHTMLTableSB.append("<td>");
					graphHTMLTableSB.append(term.getAccession());
					graphHTMLTableSB.append("</td>");
					graphHTMLTableSB.append("<td class=\"number\">");
					// Numbers are formatted for the default locale; in an English locale a score
					// of 1234.5678 is shown as "1,234.568".
					graphHTMLTableSB.append(numberFormat.format(term.getNodeScore()));
					graphHTMLTableSB.append("</td>\n");
					graphHTMLTableSB.append("<td class=\"number\">");
					graphHTMLTableSB.append(numberFormat.format(term.getCumulativeSequenceCount()));
					graphHTMLTableSB.append("</td>\n");
					graphHTMLTableSB.append("</tr>\n");
				}

				graphHTMLTableSB.append("</table>\n");
			}
		}


		graphHTMLTableSB.append("</body>\n");
		graphHTMLTableSB.append("</html>\n");

		return graphHTMLTableSB;
	}


	/**
	 * Groups the terms passing the score and sequence filters by their depth, up to the maximum depth.
	 */
	private Map<Integer, List<GOTerm>> createNodesByDepthMap(GOGraphModel graphModel, int maximumDepth,
			double nodeScoreThreshold, int sequenceMinimum) {

		// Every depth from 0 to maximumDepth gets an empty list up front; with maximumDepth 3 the
		// keys are 0, 1, 2 and 3, and a term at depth 5 finds no list.
		Map<Integer, List<GOTerm>> depthNodesMap = new HashMap<Integer, List<GOTerm>>();

		for (int i = 0; i <= maximumDepth; ++i)
			depthNodesMap.put(i, new ArrayList<GOTerm>());

		for (GOTerm term : graphModel.getAllTerms()) {
			// Both limits are inclusive, so a threshold of 0.0 with a minimum of 0 keeps every
			// term whose score and count are at least zero.
			if (term.getNodeScore() >= nodeScoreThreshold && term.getCumulativeSequenceCount() >= sequenceMinimum) {
				List<GOTerm> depthList = depthNodesMap.get(term.getDepth());
				// Terms deeper than the maximum depth have no list and are left out.
				if (depthList != null)
					depthList.add(term);
			}
		}

		return depthNodesMap;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The base class creates OK and Cancel first, so the table button is added after them, and
		// the OK button already exists when it is relabelled.
		super.createButtonsForButtonBar(parent);
		createButton(parent, TABLE_BUTTON_ID, "Display table...", false);
		getButton(GRAPH_BUTTON_ID).setText("Display graph...");
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.window.Window#create()
	 */
	@Override
	public void create() {
		// The base create builds the shell and its contents, so the window text, title and message
		// can only be set after it returns.
		super.create();
		getShell().setText("Display Gene Ontology graph");
		setTitle(TITLE);
		setMessage("Set the values to display the graph associated to the current worksheet.");
	}
}
