/*
 * Hosts a delimited worksheet (or a GFF or assembly-output file) as an Eclipse editor: the rows
 * live in a list-of-string-lists model and are shown through an SWT table and JFace viewer. init
 * records the file and header flag. createPartControl builds the toolbar, table and menus and runs
 * initDocument inside a progress dialog; initDocument parses the file, creates the two leading
 * "Select" and "#" columns followed by the header columns, and then sets the viewer input. Most
 * edits (checking, sorting, joining, deleting, exporting, undoing) are handed to runnables through
 * ProgressMonitorDialog; each runnable receives this editor and works on the shared model, the
 * table columns and the listActions undo list. Copied rows sit in a static field, so a copy made
 * in one editor instance can be pasted into another.
 */
package com.calvetro.csveditor.editors;

import com.calvetro.commons.SharedImages;
import com.calvetro.csvUtils.CSVUtils2;
import com.calvetro.csveditor.actions.csvEditor.CsvAddColumnAction;
import com.calvetro.csveditor.actions.csvEditor.CsvAddRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvCheckSelectedRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvCopyCheckedRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvCutCheckedRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvDeleteCheckedRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvDeleteColumnAction;
import com.calvetro.csveditor.actions.csvEditor.CsvFitToContentAction;
import com.calvetro.csveditor.actions.csvEditor.CsvJoinColumnsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvPasteCheckedRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvRenameColumnsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectAllColumnsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectMultiHitAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSequenceDetailAction;
import com.calvetro.csveditor.actions.csvEditor.CsvShowHideColumnsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSplitColumnAction;
import com.calvetro.csveditor.actions.csvEditor.CsvUncheckSelectedRowsAction;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectIsoformMultiDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectMultiHitDialog;
import com.calvetro.csveditor.dialogs.csvEditor.CsvSelectTermDialog;
import com.calvetro.csveditor.jobs.csvEditor.CSVEditorCreateNewColumnRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CSVEditorPostSaveRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CSVEditorSaveCSVDocumentRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CSVEditorSaveDocumentRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CSVEditorSaveGFFDocumentRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvAnnotationColorsRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvCheckRowsRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvExportAnnotationRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvColumnSelectionListener;
import com.calvetro.csveditor.jobs.csvEditor.CsvDeleteRowsRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvExportCategoriesRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvFillColumnRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvGetCheckedRowsIndicesRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvJoinColumnsRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvReplaceAllRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvResetAnnotationColorsRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvResetModelIndicesRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvRowIndicesByColorRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvSearchTermRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvSelectByTermRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvSelectNotEmptyCellRowsRunnable;
import com.calvetro.csveditor.model.CsvEditor.JoinedExportColumns;
import com.calvetro.csveditor.model.taxonomy.GI.GISearch;
import com.calvetro.csveditor.jobs.csvEditor.CsvSortRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnAddRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnCheckRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnDeleteRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnEditRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnHideRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnJoinRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnSortRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoColumnSplitRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoRowAddRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoRowCheckRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoRowColorRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoRowDeleteRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvUndoRowEditRunnable;
import com.calvetro.csveditor.model.CsvEditor.AssociatedFastaSequence;
import com.calvetro.csveditor.model.CsvEditor.CSVContentProvider;
import com.calvetro.csveditor.model.CsvEditor.CSVLabelProvider;
import com.calvetro.csveditor.model.CsvEditor.CsvEditorUtils2;
import com.calvetro.csveditor.model.CsvEditor.CsvModifiedRecord;
import com.calvetro.csveditor.model.CsvEditor.ScoreFilteringModel;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvAction;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnDelete;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionColumnSort;
import com.calvetro.csveditor.model.CsvParser;
import com.calvetro.csveditor.model.ParseAssemblyOut;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.utils.PreferenceManager;
import com.calvetro.utils.SequenceFileInfo;
import com.calvetro.utils.StringUtils;
import com.calvetro.utils.TermMatcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.xml.sax.SAXException;

/**
 * CSV worksheet editor.
 */
public class CSVEditor extends EditorPart {

	/**
	 * partClosed passes this ID to WorkspaceUtils.getEditorReference to decide whether any
	 * worksheet editor is still open, so the two must stay in step.
	 */
	public static final String ID = "com.calvetro.csveditor.editors.CSVEditor";

	/**
	 * Save and createEmptyDocument always write with this separator and the delimiter below. The
	 * separator and delimiter a file was opened with are used for reading only.
	 */
	public final static char FIELD_SEPARATOR = ';';
	public final static char FIELD_DELIMITER = '"';
	public final static char NULL_DELIMITER = 'N';
	public final static char ESCAPE_CHAR = '\\';
	public final static int COLUMN_PADDING = 2;
	/**
	 * 512 * 1024 is 524,288.
	 */
	public final static int BUFFER_SIZE = 512 * 1024;

	/**
	 * Each constant carries three strings: a short key, a longer label returned by getValue, and a
	 * third string returned by getPreferenceKey.
	 */
	public enum Annotation {
		
		ANNOTATION_NOHIT("No hit", "Non significant hit", "colorNohit"), 
		ANNOTATION_HIT("Significant hit", "Significant hit", "colorHit"),
		ANNOTATION_FUNCTION("Mapped", "Mapped (Significant with function)", "colorMapped"),  
		ANNOTATION_MAPPED("Annotated", "Annotated", "colorAnnotated"),
		ANNOTATION_MAPPED_PLUS("Annotated plus", "Annotated plus (Enzyme code)", "colorAnnotatedPlus");
		
		private final String key;
		private final String value;
		private final String preferenceKey;

		private Annotation(String key, String value, String preferenceKey) {
			this.key = key;
			this.value = value;
			this.preferenceKey = preferenceKey;
		}

		public String getKey() {
			return this.key;
		}

		public String getValue() {
			return this.value;
		}

		public String getPreferenceKey() {
			return this.preferenceKey;
		}
	}
	
	public static final String[] DATA_TYPES = new String[] { "Text",
			"Numeric" };

	/**
	 * Four candidate separator characters: semicolon, colon, comma and pipe.
	 */
	public static final char[] SEPARATOR_CHARS = new char[] { ';', ':', ',', '|'};

	/**
	 * selectByColumnInformation treats a cell holding this marker the same as an empty cell.
	 */
	public static final String NULLSTRING = "--UD--";

	/**
	 * These keys are looked up in the map returned by getCommentsAsMap. parseIsoformComments turns
	 * the value under each key into one isoform field.
	 */
	public static final String ISOFORM_FILE_COMMENT = "isoformFile";
	public static final String ISOFORM_COLUMN_COMMENT = "isoformColumns";
	public static final String ISOFORM_OVERLAPPING_COMMENT = "isoformFilterOverlapping";
	
	public static final String ISOFORM_HSP_QUERY_COLUMN_COMMENT = "isoformHspQueryColumn";
	public static final String ISOFORM_HSP_HIT_COLUMN_COMMENT = "isoformHspHitColumn";
	public static final String ISOFORM_SIMILARITY_COLUMN_COMMENT = "isoformSimilarityColumn";
	public static final String ISOFORM_EVALUE_COLUMN_COMMENT = "isoformEvalueColumn";
	public static final String ISOFORM_DEPTH_COLUMN_COMMENT = "isoformDepthColumn";
	

	public static final String WORKSHEET_EXTENSION = ".csv";
	
	public static final String MULTIHIT_FILE_COMMENT = "multihit";

	/**
	 * Set in createPartControl from getEditorInput; init has already read the file and header flag
	 * from the same input.
	 */
	private CSVEditorInput editorInput;
	private Table table;
	private TableViewer tableViewer;
	/**
	 * Assigned in init, before createPartControl runs. It is both the file parsed on open and the
	 * file written by doSave.
	 */
	private File csvFile;
	private File isoformFile;

	/**
	 * Column type codes 0, 1 and 2.
	 */
	public static int COLUMN_TYPE_ALPHA = 0;
	public static int COLUMN_TYPE_NUMERIC = 1;
	public static int COLUMN_TYPE_ALPHANUMERIC = 2;

	public double evalueThreshold;
	// Input parameters
	private boolean headersOn;
	/**
	 * Dirty flag returned by isDirty. Change it only through setAsModified or setModified, which
	 * fire PROP_DIRTY so the workbench refreshes the save state.
	 */
	private boolean modified = false;
	/**
	 * The header handler on column 0 checks all rows with the negation of this flag, then picks
	 * the header image from it. Nothing in this class sets it except setAllSelected, so it only
	 * flips if the check runnable or another caller calls that setter.
	 */
	private boolean allSelected = false;
	private boolean showAnnotationColors = false;
	/**
	 * When true, stack traces, load timing and selected rows are printed to standard output.
	 */
	private boolean debug = true;
	private boolean isoformFilterOverlapping = false;
	private String[] headers;
	private SequenceFileInfo associatedSequenceFileInfo = null;
	/**
	 * Read and written only through getSeparator and setSeparator. It is separate from the input's
	 * field separator used for parsing.
	 */
	private String separator = "|";
	/**
	 * Column count reported by the parser. The table has two extra leading columns, so
	 * getColumnCount returns a different number.
	 */
	private int columnCount = 0;
	// Association
	private File associationFile = null;
	/**
	 * exportByCategory passes the association file, these indices and the separator below to the
	 * export only when FASTA output is requested and an association file is set.
	 */
	private int[] associationColumnIndices;
	private String associationSeparator = "";

	public static final int ASSOCIATION_REFERENCE_TYPE_CSV = 0;
	public static final int ASSOCIATION_REFERENCE_TYPE_FASTA = 1;
	private int associationReferenceType = ASSOCIATION_REFERENCE_TYPE_CSV;
	// Export dialog
	private int[] exportColumnIndices;
	// Hide columns
	private int[] hiddenColumns;

	/**
	 * Snapshot of the table's column order, taken at the end of createPartControl once all columns
	 * exist.
	 */
	private int[] columnOrder;
	/**
	 * Top row index at the last refresh. The paint listener compares it with the current top row
	 * to decide when to refresh nearby rows.
	 */
	private int lastTopIndex = 0;
	
	/**
	 * -1 means the column was not given in the file comments. These five values are passed
	 * unchanged to ScoreFilteringModel.parseScore.
	 */
	private int isoformHspQueryColumn = -1;
	private int isoformHspHitColumn = -1;
	private int isoformSimilarityColumn = -1;
	private int isoformEValueColumn = -1;
	private int isoformDepthColumn = -1;
	
	// Colors
	private Color colorRowSelected;
	private Color colorNotAssociated;

	private CsvEditorUtils2 editorUtils2;
	
	/**
	 * Stays null unless the file extension is csv. For a multihit input it is built over the
	 * multihit file instead of the worksheet.
	 */
	private CsvParser csvParser;
	private CSVUtils2 csvUtils2;
	/**
	 * One inner list per row. The first two fields of each row back the "Select" and "#" table
	 * columns: showSelectMultiHit keeps them from the old row, and several methods add 2 to a data
	 * column index before reading a row.
	 */
	private List<List<String>> model;
	/**
	 * Parsed lazily by showSelectMultiHit the first time a multihit choice is requested, then
	 * reused.
	 */
	private List<List<String>> modelMultihit;
	/**
	 * Filled either when the isoform file named in the comments is parsed on open, or lazily by
	 * showSelectMultiIsoform.
	 */
	private List<List<String>> modelIsoform;
	private List<TableViewerColumn> listTableViewerColumns = new ArrayList<TableViewerColumn>();
	/**
	 * showSelectMultiHit and showSelectMultiIsoform append a record here just before they save.
	 */
	private List<CsvModifiedRecord> listModifiedRecords = new ArrayList<CsvModifiedRecord>();
	private List<Integer> selectedIndices = new ArrayList<Integer>();
	private List<Integer> isoformColumns = new ArrayList<Integer>();
	
	// Deleted columns
	public static final String DELETED_COLUMN_PREFIX = "!@_";

	// Association with database
	private List<AssociatedFastaSequence> listAssociated = null;
	/**
	 * Static, so it is shared by every CSVEditor instance. It holds references to model rows, not
	 * copies; pasteRows clones each row as it inserts it.
	 */
	private static Object[] copyRows;

	public static final Image CHECK_ENABLED = SharedImages.CHECKENABLED;
	public static final Image CHECK_DISABLED = SharedImages.CHECKDISABLED;

	/**
	 * Undo stack with the newest action last. deleteColumn and the sort methods append to it; the
	 * undo loops read it from the end.
	 */
	private List<CsvAction> listActions = new ArrayList<CsvAction>();

	private List<CsvColumnSelectionListener> listColumnListeners = new ArrayList<CsvColumnSelectionListener>();

	private Map<String, Color> mapAnnotationColors = new HashMap<String, Color>();
	private Map<String, Integer> mapAnnotationIndices = new HashMap<String, Integer>();

	/**
	 * The one paste action instance placed in the context menu. copyRows and cutRows enable it,
	 * and createPartControl disables it when no rows have been copied.
	 */
	private CsvPasteCheckedRowsAction csvPasteCheckRows = new CsvPasteCheckedRowsAction(
			this);

	/**
	 * Kept so dispose can unregister the same listener from the same service.
	 */
	private IPartService partService;
	private IPartListener2 partListener;
	/**
	 * Font created by updateFontAll and owned by this editor. It is disposed when replaced and in
	 * dispose.
	 */
	private Font tableFont;

	@Override
	public void createPartControl(Composite parent) {

		// Start time for the load timing printed at the end when debug is on.
		long timeStart = System.currentTimeMillis();

		// The clipboard is static, so rows copied in another editor leave paste enabled here.
		if (getCopyRows() == null) {
			this.csvPasteCheckRows.setEnabled(false);
		}

		editorInput = (CSVEditorInput) getEditorInput();

		// GFF input gets a utility with headers off and the third flag set, and does not receive
		// the input's separator and delimiter. Every other format uses the editor's header flag
		// plus initCsvUtils.
		if (editorInput.getFileFormat() == CSVEditorInput.Formats.GFF) {
			this.csvUtils2 = CSVUtils2.createNewUtils(this.csvFile, false, true);
		} else {
			this.csvUtils2 = CSVUtils2.createNewUtils(this.csvFile, this.headersOn, false);
			this.initCsvUtils();
		}

		// Handle multihit
		if (FilenameUtils.getExtension(this.csvFile.getName())
				.equalsIgnoreCase("csv")) {
			// In multihit mode the parser reads the multihit file right away, using the input's
			// separator and delimiter.
			if (editorInput.isMultiHit()) {
				this.csvParser = new CsvParser(editorInput.getMultiHitFile());
				this.csvParser.parse(editorInput.getFieldSeparator(),
						editorInput.getFieldDelimiter(), 0);
			} else {
				this.csvParser = new CsvParser(this.csvFile);
			}
		}

		final Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		GridData layoutData = new GridData();
		composite.setLayout(layout);

		this.colorNotAssociated = Display.getDefault().getSystemColor(
				SWT.COLOR_YELLOW);
		this.colorRowSelected = Display.getDefault().getSystemColor(
				SWT.COLOR_GRAY);

		// The toolbar is built before the table exists. It receives this editor, so toolbar code
		// must not touch the table while it is being built.
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.WRAP);
		CSVEditorToolbar csvEditorToolbar = new CSVEditorToolbar();
		csvEditorToolbar.createCsvEditorToolbar(toolBar, this);

		layoutData = new GridData();
		toolBar.setLayoutData(layoutData);

		// SWT.MULTI allows the multi-row selections that the check and select methods read through
		// getSelectionIndices.
		table = new Table(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer = new TableViewer(table);

		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getTable().setHeaderVisible(true);
		layoutData = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(layoutData);

		try {
			// fork is false, so initDocument runs on the UI thread. This is required because it
			// creates SWT columns and sets the viewer input. Any failure is wrapped in an
			// InvocationTargetException and reported below with the message of the underlying
			// cause.
			new ProgressMonitorDialog(getSite().getShell()).run(false, false,
					new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							try {
								initDocument(monitor);

							} catch (Exception e) {
								e.printStackTrace();
								throw new InvocationTargetException(e);
							}
						}
					});
		} catch (InvocationTargetException e1) {
			// After the error dialog, the method carries on and adds the part listener, menu and
			// font to whatever part of the table was built.
			MessageDialog.openError(getSite().getShell(), "Open worksheet file",
					e1.getTargetException().getMessage());
			e1.printStackTrace();
		} catch (InterruptedException ie) {
		}

		// Listen for changes in part
		addPartListener();

		createContextMenu();
		// Load default font
		loadDefaultFont();

		long timeEnd = System.currentTimeMillis();

		if (debug) {
			System.out.println("Table created in "
					+ new DecimalFormat("###,###").format(timeEnd - timeStart)
					+ "ms");
		}

		// Read last, after initDocument has created every column, so the saved order covers the
		// full table.
		this.columnOrder = this.getTable().getColumnOrder();

	}

	/**
	 * Copies the input's field separator and delimiter into csvUtils2 before parse is called.
	 */
	private void initCsvUtils() {
		this.csvUtils2.setSeparator(this.editorInput.getFieldSeparator());
		this.csvUtils2.setDelimiter(this.editorInput.getFieldDelimiter());
	}

	/**
	 * Writes a blank template: one unquoted header line of 28 names joined by ';', then 1000 lines
	 * of 28 empty quoted fields, each line reading "" followed by ;"" 27 more times. FileWriter
	 * without append replaces any existing file.
	 */
	public static void createEmptyDocument(File outputFile) throws IOException {
		final int numRows = 1000;
		final String[] columnNames = { "Database", "Sequence", "Subject mapping",
				"GI", "Accession", "Species", "Score", "e-value", "Query-from",
				"Query-to", "Subject-from", "Subject-to", "Query frame",
				"Subject frame", "Identities", "Positives", "Query length",
				"Hit length", "Align length", "Similarity", "Hsp/Query",
				"Hsp/Hit", "GO#", "GO", "Evidence codes", "Enzyme codes",
				"InterProScan", "Comments" };
		final BufferedWriter writer = new BufferedWriter(
				new FileWriter(outputFile));
		try {
			// Concatenating with "" turns the char separator into the String that join expects.
			writer.append(StringUtils.join(columnNames, FIELD_SEPARATOR + ""));
			writer.append("\n");
			List<String> listEmptyRow = new ArrayList<String>();
			for (int i = 0; i < columnNames.length; i++) {
				// FIELD_DELIMITER + "" + FIELD_DELIMITER builds two quote characters, an empty
				// quoted field.
				listEmptyRow.add(FIELD_DELIMITER + "" + FIELD_DELIMITER);
			}

			String stringEmptyRow = StringUtils.join(listEmptyRow,
					FIELD_SEPARATOR + "");
			for (int i = 0; i < numRows; i++) {
				writer.append(stringEmptyRow);
				writer.append("\n");
			}

		} finally {
			// Closing in finally also flushes the buffer, so the file is complete whenever no
			// exception was thrown.
			writer.close();
		}
	}

	/**
	 * Must run on the UI thread, because it creates table columns and sets the viewer input. It is
	 * called from createPartControl's unforked progress run.
	 */
	private void initDocument(IProgressMonitor monitor)
			throws IOException,
			InterruptedException,
			InvocationTargetException,
			CSVUtils2.LineCountNotDoneException,
			CSVUtils2.ColumnCountNotDoneException,
			CSVUtils2.SeparatorNotParsedException,
			CSVUtils2.DelimiterNotParsedException,
			CSVUtils2.CannotOpenFileException,
			CSVUtils2.HeadersNotParsedException,
			CSVUtils2.ModelNotParsedException,
			CSVUtils2.CommentsNotParsedException {
		monitor.beginTask("Load worksheet", 6);
		monitor.subTask("Finding field delimiter");
		monitor.worked(1);

		// A space or 'S' separator takes the assembly-output path. It creates the same columns and
		// providers as the other branch but reads no isoform comments.
		if (editorInput.getFieldSeparator() == ' '
				|| editorInput.getFieldSeparator() == 'S') {
			// The assembly-output parser supplies column count, headers and model in one pass, so
			// no inner progress dialog is needed here.
			ParseAssemblyOut pao = new ParseAssemblyOut(csvFile);
			pao.parse(true, null);
			editorUtils2 = new CsvEditorUtils2(this);
			this.columnCount = pao.getColumnCount();
			this.headers = pao.getHeaders();
			this.model = pao.getModel();
			// The two fixed columns go in at index 0. The headers are then inserted at the table's
			// current column count, 2. For headers [A, B] the columns become Select, #, A, B.
			this.createColumns(new String[] { "Select", "#", }, 0, false, false);
			this.createColumns(this.headers, this.table.getColumnCount(), false, false);
			this.tableViewer.setLabelProvider(new CSVLabelProvider());
			this.tableViewer.setContentProvider(new CSVContentProvider());
		} else {

			String extension = FilenameUtils.getExtension(this.editorInput
					.getInputFile().getName());

			// Parse document
			this.csvUtils2.parse(this.editorInput.getFieldSeparator(),
					this.editorInput.getFieldDelimiter());
			editorUtils2 = new CsvEditorUtils2(this);

			this.columnCount = this.csvUtils2.getColumnCount();
			// A snapshot of the header names taken before the rows are read. The size check after
			// getModel relies on this snapshot being the older one.
			this.headers = this.csvUtils2.getHeaders().toArray(
					new String[this.csvUtils2.getHeaders().size()]);

			if (debug) {
				System.out.println((Arrays.toString(this.headers)));
			}

			monitor.subTask("Creating table columns");
			this.createColumns(new String[] { "Select", "#", }, 0, false, false);

			this.createColumns(this.headers, this.table.getColumnCount(), false, false);
			monitor.worked(1);

			this.tableViewer.setLabelProvider(new CSVLabelProvider());
			this.tableViewer.setContentProvider(new CSVContentProvider());

			monitor.subTask("Parsing data rows");
			// The parse runs on the UI thread and can be cancelled. IO and parse failures are
			// rethrown and reported by createPartControl. The null check before setInput remains.
			new ProgressMonitorDialog(getSite().getShell()).run(false, true,
			new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor progressMonitor)
				throws InvocationTargetException,
				InterruptedException {
					try {
						// The anonymous runnable writes the editor's model field directly. The
						// outer code reads it once run returns.
						model = csvUtils2.getModel(true, true);
					} catch (IOException e) {
						e.printStackTrace();
						throw new InvocationTargetException(e, "Cannot read data rows: " + e.getMessage());
					} catch (CSVUtils2.ModelNotParsedException e) {
						e.printStackTrace();
						throw new InvocationTargetException(e, "Cannot read data rows: " + e.getMessage());
					}
				}
			});

			// Reading the rows can grow the header list in csvUtils2. For example, a snapshot of 5
			// headers that has grown to 7 adds headers 5 and 6 as two new columns at the end, with
			// fill and action registration both on, and then refreshes the headers array.
			if (headers.length != csvUtils2.getHeaders().size()) {
				List<String> extraHeaderList = csvUtils2.getHeaders()
						.subList(headers.length, csvUtils2.getHeaders().size());
				String[] extraHeaders = extraHeaderList
						.toArray(new String[extraHeaderList.size()]);
				this.createColumns(extraHeaders, this.getColumnCount(), true,
						true);
				headers = csvUtils2.getHeaders().toArray(
						new String[csvUtils2.getHeaders().size()]);
			}
			
			// Retrieve comments (isoform data)
			parseIsoformComments();
			
		}
		monitor.worked(1);

		// model stays null if the row read did not produce one; the viewer is then left without
		// input.
		if (model != null) {
			tableViewer.setInput(model);
		}

		// Must follow column creation, because the first listener is attached to table column 0.
		addListeners();
		monitor.subTask("Finished. Please, wait while refreshing table.");
		monitor.done();
	}
	
	/**
	 * Reads isoform settings from the file's comment map, forcing no re-read. A missing key, empty
	 * value or number that fails to parse leaves the field at its current value. If an isoform
	 * file was named, it is parsed afterwards.
	 */
	private void parseIsoformComments() {
		Map<String, String> mapComments = getCommentsAsMap(false);
		if (mapComments != null) {
			
			// Isoform files
			if (mapComments.containsKey(ISOFORM_FILE_COMMENT)) {
				String value = mapComments.get(ISOFORM_FILE_COMMENT);
				if (value != null && value.length() > 0) {
					setIsoformFile(new File(value));
				}
			}

			if (mapComments.containsKey(ISOFORM_COLUMN_COMMENT)) {
				String value = mapComments.get(ISOFORM_COLUMN_COMMENT);
				if (value != null && value.length() > 0) {
					List<Integer> listIndices = new ArrayList<Integer>();
					if (value.endsWith(",")) {
						value.substring(0, value.length() - 1);
					}

					// String.split drops trailing empty tokens, and empty or non-numeric tokens
					// are skipped. So "3,5," gives [3, 5] and "3,x,5" also gives [3, 5].
					String[] tokens = value.split(",");
					for (String token : tokens) {
						if (token != null && token.length() > 0) {
							try {
								listIndices.add(Integer.parseInt(token.trim()));
							} catch (Exception ex) {
							}
						}
					}
					setIsoformColumns(listIndices);
				}
			}

			if (mapComments.containsKey(ISOFORM_OVERLAPPING_COMMENT)) {
				String value = mapComments.get(ISOFORM_OVERLAPPING_COMMENT);
				if (value != null && value.length() > 0) {
					try {
						// Boolean.parseBoolean returns true only for "true" in any letter case;
						// any other text gives false.
						setIsoformFilterOverlapping(Boolean.parseBoolean(value));
					} catch (Exception ex) {
						setIsoformFilterOverlapping(false);
					}
				}
			}
			
			if (mapComments.containsKey(ISOFORM_HSP_QUERY_COLUMN_COMMENT)) {
				String value = mapComments.get(ISOFORM_HSP_QUERY_COLUMN_COMMENT);
				if (value != null && value.length() > 0) {
					try {
						setIsoformHspQueryColumn(Integer.parseInt(value));
					} catch (Exception ex) {
					}
				}
			}
			
			if (mapComments.containsKey(ISOFORM_HSP_HIT_COLUMN_COMMENT)) {
				String value = mapComments.get(ISOFORM_HSP_HIT_COLUMN_COMMENT);
				if (value != null && value.length() > 0) {
					try {
						setIsoformHspHitColumn(Integer.parseInt(value));
					} catch (Exception ex) {
					}
				}
			}
			
			if (mapComments.containsKey(ISOFORM_SIMILARITY_COLUMN_COMMENT)) {
				String value = mapComments.get(ISOFORM_SIMILARITY_COLUMN_COMMENT);
				if (value != null && value.length() > 0) {
					try {
						setIsoformSimilarityColumn(Integer.parseInt(value));
					} catch (Exception ex) {
					}
				}
			}
			
			if (mapComments.containsKey(ISOFORM_EVALUE_COLUMN_COMMENT)) {
				String value = mapComments.get(ISOFORM_EVALUE_COLUMN_COMMENT);
				if (value != null && value.length() > 0) {
					try {
						setIsoformEValueColumn(Integer.parseInt(value));
					} catch (Exception ex) {
					}
				}
			}

			if (mapComments.containsKey(ISOFORM_DEPTH_COLUMN_COMMENT)) {
				String value = mapComments.get(ISOFORM_DEPTH_COLUMN_COMMENT);
				if (value != null && value.length() > 0) {
					try {
						setIsoformDepthColumn(Integer.parseInt(value));
					} catch (Exception ex) {
					}
				}
			}
			
			// Parsed in a forked, cancellable thread, with headers on. modelIsoform is assigned
			// from that worker thread. A parse failure is shown in an error dialog, and cancelling
			// is ignored.
			if (getIsoformFile() != null) {
				try {
					new ProgressMonitorDialog(getSite().getShell()).run(true,
							true, new IRunnableWithProgress() {

								@Override
								public void run(IProgressMonitor monitor)
										throws InvocationTargetException,
										InterruptedException {
									CSVUtils2 utilsIsoform = CSVUtils2
											.createNewUtils(isoformFile, true);
									try {
										utilsIsoform.parse();
										modelIsoform = utilsIsoform.getModel(
												false, false);
										if (debug) {
											System.out.println("Isoform file. Found " + modelIsoform.size() + " records");
										}
									} catch (Exception ex) {
										throw new InvocationTargetException(ex);
									}
								}
							});
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
					MessageDialog
							.openError(getSite()
									.getShell(),
									"Parse Isoform file",
									"Failed parsing isoform file: "
											+ ex.getTargetException().getMessage());
				} catch (InterruptedException ex) {
				}

			}
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	/**
	 * Undoes the newest action together with every action that follows it in the list and shares
	 * either its timestamp or its type. For example, with [sort at t1, delete at t2, delete at
	 * t2], both deletes are undone and the sort stops the loop, because both its time and its type
	 * differ. The loop reads the list's last element again after each undo, so every undo runnable
	 * is expected to remove the action it handled from listActions.
	 */
	public void undoByTimestamp() throws InvocationTargetException,
			InterruptedException {
		int countActions = this.listActions.size() - 1;
		if (countActions < 0) {
			MessageDialog.openInformation(getSite().getShell(), "Undo",
					"There are not actions to undo");
			return;
		}

		CsvAction lastAction = this.listActions.get(countActions);
		// The timestamp and type of the first action fix the grouping for the whole loop; later
		// actions are compared against these.
		long timestamp = lastAction.getTimestamp();
		int type = lastAction.getType();

		while (
		// Same time
		(lastAction != null && lastAction.getTimestamp() == timestamp) ||
		// Same type
				(lastAction.getType() == type)) {

			// Action type codes of CsvAction
			switch (lastAction.getType()) {
			case CsvAction.TYPE_ROW_ADD:
				this.undoRowAdd(lastAction);
				break;

			case CsvAction.TYPE_ROW_DEL:
				this.undoRowDelete(lastAction);
				break;
			case CsvAction.TYPE_ROW_EDIT:
				this.undoRowEdit(lastAction);
				break;
			case CsvAction.TYPE_COL_ADD:
				this.undoColumnAdd(lastAction);
				break;
			case CsvAction.TYPE_COL_DELETE:
				this.undoColumnDelete(lastAction);
				break;
			case CsvAction.TYPE_COL_RENAME:
				this.undoColumnEdit(lastAction);
				break;
			case CsvAction.TYPE_ROW_COLOR:
				this.undoRowColor(lastAction);
				break;

			case CsvAction.TYPE_ROW_CHECK:
				this.undoRowCheck(lastAction);
				break;
			case CsvAction.TYPE_COL_CHECK:
				this.undoColumnCheck(lastAction);
				break;
			case CsvAction.TYPE_COL_JOIN:
				this.undoColumnJoin(lastAction);
				break;
			case CsvAction.TYPE_COL_SPLIT:
				this.undoColumnSplit(lastAction);
				break;
			case CsvAction.TYPE_COL_HIDE:
				this.undoColumnHide(lastAction);
				break;
			case CsvAction.TYPE_COL_SORT:
				this.undoColumnSort(lastAction);
				break;
			}

			// Reading the size again after each undo lets the loop end at -1 once the list has
			// been emptied.
			countActions = this.listActions.size() - 1;

			if (countActions == -1) {
				break;
			}

			lastAction = this.listActions.get(countActions);
		}
	}

	public void undoByTimestamp(long limitTimestamp)
			throws InvocationTargetException, InterruptedException {
		int countActions = this.listActions.size() - 1;
		if (countActions < 0) {
			MessageDialog.openInformation(getSite().getShell(), "Undo",
					"There are not actions to undo");
			return;
		}

		CsvAction lastAction = this.listActions.get(countActions);
		long timestamp = lastAction.getTimestamp();
		int type = lastAction.getType();

		while (
		// Same time
		(lastAction != null && lastAction.getTimestamp() == timestamp) ||
		// Same type
				(lastAction.getType() == type)) {

			// Action type codes of CsvAction
			switch (lastAction.getType()) {
			case CsvAction.TYPE_ROW_ADD:
				this.undoRowAdd(lastAction);
				break;

			case CsvAction.TYPE_ROW_DEL:
				this.undoRowDelete(lastAction);
				break;
			case CsvAction.TYPE_ROW_EDIT:
				this.undoRowEdit(lastAction);
				break;
			case CsvAction.TYPE_COL_ADD:
				this.undoColumnAdd(lastAction);
				break;
			case CsvAction.TYPE_COL_DELETE:
				this.undoColumnDelete(lastAction);
				break;
			case CsvAction.TYPE_COL_RENAME:
				this.undoColumnEdit(lastAction);
				break;
			case CsvAction.TYPE_ROW_COLOR:
				this.undoRowColor(lastAction);
				break;

			case CsvAction.TYPE_ROW_CHECK:
				this.undoRowCheck(lastAction);
				break;
			case CsvAction.TYPE_COL_CHECK:
				this.undoColumnCheck(lastAction);
				break;
			case CsvAction.TYPE_COL_JOIN:
				this.undoColumnJoin(lastAction);
				break;
			case CsvAction.TYPE_COL_SPLIT:
				this.undoColumnSplit(lastAction);
				break;
			case CsvAction.TYPE_COL_HIDE:
				this.undoColumnHide(lastAction);
				break;
			case CsvAction.TYPE_COL_SORT:
				this.undoColumnSort(lastAction);
				break;
			}

			// As in the other overload, the size is read again after each undo so the loop ends
			// when the list is empty.
			countActions = this.listActions.size() - 1;

			if (countActions == -1) {
				break;
			}

			lastAction = this.listActions.get(countActions);
		}
	}

	/**
	 * Unlike the array overload, this one runs the column runnable forked and cancellable.
	 */
	public void createColumns(List<String> headers, int insertionIndex,
			boolean fillColumn, boolean addAction) throws InvocationTargetException, InterruptedException {

		CSVEditorCreateNewColumnRunnable createColumnRunnable = new CSVEditorCreateNewColumnRunnable(
				this, headers, insertionIndex, fillColumn, addAction);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				createColumnRunnable);

	}

	/**
	 * Runs unforked, so columns are created on the calling UI thread; initDocument relies on this
	 * from inside its own progress run. The names are copied into a new list in array order.
	 */
	public void createColumns(String[] headers, int insertionIndex,
			boolean fillColumn, boolean addAction) throws InvocationTargetException, InterruptedException {

		List<String> listHeaders = new ArrayList<String>();
		for (String header : headers) {
			listHeaders.add(header);
		}
		CSVEditorCreateNewColumnRunnable createColumnRunnable = new CSVEditorCreateNewColumnRunnable(
				this, listHeaders, insertionIndex, fillColumn, addAction);
		new ProgressMonitorDialog(getSite().getShell()).run(false, true,
				createColumnRunnable);
	}

	/**
	 * Like the other undo helpers, this runs its runnable forked and cancellable and lets
	 * InvocationTargetException and InterruptedException reach the undo loop.
	 */
	private void undoRowEdit(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoRowEditRunnable undoEditRunnable = new CsvUndoRowEditRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoEditRunnable);
	}

	private void undoRowDelete(CsvAction action) throws InvocationTargetException, InterruptedException {
				
		CsvUndoRowDeleteRunnable undoDeleteRunnable = new CsvUndoRowDeleteRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell())
				.run(true, true, undoDeleteRunnable);

		
		// Undoing a delete puts rows back, so the row indices are reset afterwards; cutRows resets
		// them the same way after deleting.
		this.resetModelIndices(true, false);
	}

	private void undoRowAdd(CsvAction action) throws InvocationTargetException, InterruptedException {
		
		CsvUndoRowAddRunnable undoAddRunnable = new CsvUndoRowAddRunnable(this,
				action);
		new ProgressMonitorDialog(getSite().getShell())
				.run(true, true, undoAddRunnable);

		// Undoing an add removes rows, so the indices are reset as after a delete.
		this.resetModelIndices(true, false);
	}

	private void undoColumnSort(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoColumnSortRunnable runnable = new CsvUndoColumnSortRunnable(this,
				action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true, runnable);
	}

	private void undoRowColor(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoRowColorRunnable undoColorRunnable = new CsvUndoRowColorRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoColorRunnable);
	}

	private void undoRowCheck(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoRowCheckRunnable undoCheckRunnable = new CsvUndoRowCheckRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoCheckRunnable);
	}

	private void undoColumnEdit(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoColumnEditRunnable undoEditRunnable = new CsvUndoColumnEditRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoEditRunnable);
	}

	private void undoColumnCheck(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoColumnCheckRunnable undoCheckRunnable = new CsvUndoColumnCheckRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoCheckRunnable);

	}

	private void undoColumnJoin(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoColumnJoinRunnable undoJoinRunnable = new CsvUndoColumnJoinRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoJoinRunnable);
	}

	private void undoColumnAdd(CsvAction action) throws InvocationTargetException, InterruptedException {

		CsvUndoColumnAddRunnable undoAddRunnable = new CsvUndoColumnAddRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoAddRunnable);

	}

	private void undoColumnDelete(CsvAction action) throws InvocationTargetException, InterruptedException {

		CsvUndoColumnDeleteRunnable undoDeleteRunnable = new CsvUndoColumnDeleteRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoDeleteRunnable);
	}

	private void undoColumnSplit(CsvAction action) throws InvocationTargetException, InterruptedException {

		CsvUndoColumnSplitRunnable undoSplitRunnable = new CsvUndoColumnSplitRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoSplitRunnable);
	}

	private void undoColumnHide(CsvAction action) throws InvocationTargetException, InterruptedException {
		CsvUndoColumnHideRunnable undoHideRunnable = new CsvUndoColumnHideRunnable(
				this, action);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				undoHideRunnable);
	}

	/**
	 * A new detail action is built for each double-click, so no state carries over between
	 * openings.
	 */
	private void openSequenceDetails() {
		CsvSequenceDetailAction sequenceDetailAction = new CsvSequenceDetailAction(
				this);
		sequenceDetailAction.run();

	}

	/**
	 * Needs all three preferences. If any is empty, the table keeps its default font. The size may
	 * carry a "pt" suffix: family "Arial", style "1" and size "10pt" give FontData("Arial", 10,
	 * 1), where style is an SWT style bit such as SWT.BOLD. A style or size that is not a number
	 * throws NumberFormatException.
	 */
	public void loadDefaultFont() {
		String family = PreferenceManager.getInstance().get("worksheetFontFamily","");
		String style = PreferenceManager.getInstance().get("worksheetFontStyle","");
		String size = PreferenceManager.getInstance().get("worksheetFontSize","");
		if (family.isEmpty() || style.isEmpty() || size.isEmpty()) {
			return;
		}
			size = size.replace("pt", "");

			FontData fontData = new FontData(family, Integer.parseInt(size),
					Integer.parseInt(style));

			this.updateFontAll(fontData);

	}

	/**
	 * The runnable runs forked and cancellable; its failures reach the caller as
	 * InvocationTargetException.
	 */
	public void loadAnnotationColors() throws InterruptedException, InvocationTargetException {
		// Load annotation colors
		CsvAnnotationColorsRunnable annotationRunnable = new CsvAnnotationColorsRunnable(this);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true, annotationRunnable);
	}

	public void resetAnnotationColors() throws InterruptedException, InvocationTargetException {
		CsvResetAnnotationColorsRunnable resetAnnotationRunnable = new CsvResetAnnotationColorsRunnable(this);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true, resetAnnotationRunnable);
	}

	public List<CsvColumnSelectionListener> getListColumnListeners() {
		return this.listColumnListeners;
	}

	/**
	 * Public wrapper so code outside the part can call the protected setPartName.
	 */
	public void changePartName(String newName) {
		this.setPartName(newName);
	}

	/**
	 * Registers with the part service of the active workbench window. The listener reacts to any
	 * part closing, not only this editor, and hides the sequence view once no editor with ID
	 * remains. dispose removes it.
	 */
	private void addPartListener() {
		IPartService ip = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getService(IPartService.class);
		partService = ip;

		partListener = new IPartListener2() {

			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				if (WorkspaceUtils.getEditorReference(CSVEditor.ID) == null) {
					// Close the sequence view when no CSV editor is left open
					WorkspaceUtils.hideView("com.calvetro.csveditor.views.SequenceView");
				}

			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
			}
		};
		ip.addPartListener(partListener);

	}

	private void addListeners() {
		// Check all rows
		tableViewer.getTable().getColumn(0)
				.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							// Forked and cancellable. The header image is chosen only after the
							// run returns, from allSelected as it is then.
							checkAllRows(!allSelected, true, true);
							if (CSVEditor.this.allSelected) {
								table.getColumn(0)
										.setImage(CHECK_ENABLED);
							} else {
								table.getColumn(0).setImage(
										CHECK_DISABLED);
							}
						} catch (InvocationTargetException e1) {
							if (debug) {
								e1.printStackTrace();
							}
						} catch (InterruptedException e1) {
						}
					}
				});

		// Select Row
		table.addListener(SWT.EraseItem, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Clearing HOT stops the native hover highlight. Clearing SELECTED below stops the
				// native selection paint from covering the gray fill.
				event.detail &= ~SWT.HOT;
				if ((event.detail & SWT.SELECTED) == 0)
					return; /* item not selected */
				// The width is the sum of the column widths, so zero-width hidden or deleted
				// columns add nothing, and space to the right of the last column is not filled.
				int clientWidth = getTableWidth();
				GC gc = event.gc;
				Color oldForeground = gc.getForeground();
				Color oldBackground = gc.getBackground();
				gc.setForeground(colorRowSelected);
				gc.setBackground(colorRowSelected);
				gc.fillRectangle(0, event.y, clientWidth, event.height);

				gc.setForeground(oldForeground);
				gc.setBackground(oldBackground);
				event.detail &= ~SWT.SELECTED;
				return;
			}
		});

		// Refresh rows around the top index after scrolling
		table.addListener(SWT.Paint, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (model != null) {
					Table t = (Table) event.widget;
					int topIndex = t.getTopIndex();
					// Refreshes only after the view has moved more than 10 rows. Scrolling from
					// top row 0 to 25 updates rows 25..74 and rows 25 down to 0, then stores 25. A
					// later scroll to 30 is a difference of 5 and does nothing.
					if (Math.abs(lastTopIndex - topIndex) > 10) {
						updateRows(topIndex, 50);
						updateRows(topIndex, -50);

						lastTopIndex = topIndex;
					}

				}

			}
		});

		// Save
		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {				
				if ((e.stateMask & SWT.CTRL) != 0) {
					// SWT reports letter keys as their lowercase character, so Ctrl+S arrives as
					// 's'.
					char c = (char) e.keyCode;

					switch (c) {

					case 's':
						// A null monitor means a failed save here cancels nothing; only the error
						// dialog is shown.
						doSave(null);
						break;
					}

				}
			}
		});

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				openSequenceDetails();
			}
		});

	}

	/**
	 * Used by the EraseItem listener as the width of the selection fill.
	 */
	private int getTableWidth() {
		int totalWidth = 0;
		for (int i = 0; i < table.getColumnCount(); i++) {
			totalWidth += table.getColumn(i).getWidth();
		}

		return totalWidth;
	}

	public List<TableViewerColumn> getTableViewerColumns() {
		return this.listTableViewerColumns;
	}

	/**
	 * Only CSV and GFF formats get a save runnable. Both steps run unforked and cannot be
	 * cancelled. A failed save step is reported and the post-save step is then skipped.
	 */
	public void doSave(IProgressMonitor monitor) {
		CSVEditorSaveDocumentRunnable saveRunnable = null;
		if (editorInput.getFileFormat() == CSVEditorInput.Formats.CSV) {
			// For any format other than CSV and GFF, saveRunnable stays null when it is handed to
			// the dialog. Both runnables write to csvFile with FIELD_SEPARATOR and
			// FIELD_DELIMITER, whatever separator the file was opened with.
			saveRunnable = new CSVEditorSaveCSVDocumentRunnable(this, csvFile,
					FIELD_SEPARATOR, FIELD_DELIMITER);
		} else if (editorInput.getFileFormat() == CSVEditorInput.Formats.GFF) {
			saveRunnable = new CSVEditorSaveGFFDocumentRunnable(this, csvFile,
					FIELD_SEPARATOR, FIELD_DELIMITER);
		}

		try {
			new ProgressMonitorDialog(getSite().getShell()).run(false, false, saveRunnable);
		} catch (InvocationTargetException e) {
			if (debug) {
				e.printStackTrace();
			}
			MessageDialog.openError(getSite().getShell(), "Save worksheet",
					"Cannot save worksheet: " + e.getTargetException());
			// A cancelled monitor keeps the workbench from closing the editor with its edits.
			if (monitor != null)
				monitor.setCanceled(true);
			return;
		} catch (InterruptedException e1) {
		}

		// Reached only after the save step returned normally. Failures here are printed only in
		// debug mode and are not reported to the user.
		CSVEditorPostSaveRunnable postSaveRunnable = new CSVEditorPostSaveRunnable(this);
		try {
			new ProgressMonitorDialog(getSite().getShell()).run(false, false, postSaveRunnable);
		} catch (InvocationTargetException e) {
			if (debug) {
				e.printStackTrace();
			}
		} catch (InterruptedException e1) {
		}
	}

	public void doSaveAs() {
		// After the save, the file explorer view, if open, is asked to reload its input. Any
		// exception from that refresh is dropped.
		editorUtils2.doSaveAs();

		try {
			IViewPart viewPart = WorkspaceUtils
					.findView(FileExplorerBasic.ID);
			if (viewPart == null) {
				return;
			}
			FileExplorerBasic fileExplorerBasic = (FileExplorerBasic) viewPart;
			fileExplorerBasic.updateInput();
		} catch (Exception e) {
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// Site and input must be set before createPartControl, which reads getEditorInput. The
		// cast means any input that is not a CSVEditorInput fails with ClassCastException rather
		// than PartInitException.
		setSite(site);
		setInput(input);
		csvFile = ((CSVEditorInput) input).getInputFile();
		headersOn = ((CSVEditorInput) input).isHeadersOn();
		setPartName(csvFile.getName());

	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// Both fields are null if createPartControl never reached addPartListener, so both are
		// checked.
		if (partService != null && partListener != null) {
			partService.removePartListener(partListener);
		}
		if (tableFont != null) {
			tableFont.dispose();
		}
		// The superclass dispose is called last, after this editor's own listener and font are
		// released.
		super.dispose();
	}

	public void setAsModified() {
		this.modified = true;
		this.firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {
		if (modified) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	private void createContextMenu() {
		// Builds two submenus, Column and Rows, on the table control. Paste uses the shared
		// csvPasteCheckRows field so that copy and cut can change its enabled state.
		MenuManager popup = new MenuManager();

		Menu contextMenu = popup.createContextMenu(tableViewer.getControl());

		MenuManager menuColumn = new MenuManager("Column");
		MenuManager menuRow = new MenuManager("Rows");
		popup.add(menuColumn);
		popup.add(menuRow);

		menuColumn.add(new CsvSelectAllColumnsAction(this, true));
		menuColumn.add(new CsvSelectAllColumnsAction(this, false));

		menuColumn.add(new Separator("additions"));

		menuColumn.add(new CsvAddColumnAction(this));
		menuColumn.add(new CsvDeleteColumnAction(this));

		menuColumn.add(new Separator("additions"));

		menuColumn.add(new CsvRenameColumnsAction(this));
		menuColumn.add(new CsvFitToContentAction(this));

		menuColumn.add(new Separator("additions"));

		menuColumn.add(new CsvJoinColumnsAction(this));
		menuColumn.add(new CsvSplitColumnAction(this));
		menuColumn.add(new CsvShowHideColumnsAction(this));

		// row
		menuRow.add(new CsvCheckSelectedRowsAction(this));
		menuRow.add(new CsvUncheckSelectedRowsAction(this));

		menuRow.add(new Separator("additions"));

		menuRow.add(new CsvCopyCheckedRowsAction(this));
		menuRow.add(new CsvCutCheckedRowsAction(this));
		menuRow.add(this.csvPasteCheckRows);
		menuRow.add(new CsvDeleteCheckedRowsAction(this));

		menuRow.add(new Separator("additions"));

		menuRow.add(new CsvAddRowsAction(this));
		menuRow.add(new Separator("additions"));

		menuRow.add(new CsvSelectMultiHitAction(this));
		menuRow.add(new Separator("additions"));
		menuRow.add(new CsvSequenceDetailAction(this));

		tableViewer.getControl().setMenu(contextMenu);
	}

	public void refreshTableViewerColumnListeners() {
		editorUtils2.refreshTableViewerColumnListeners();
	}

	/**
	 * Toggles by header text through toggleStateForColumnName, so every column with the same text
	 * changes. Any exception is turned into a false result.
	 */
	public boolean toggleStateForColumn(final TableViewerColumn col) {
		try {
			this.toggleStateForColumnName(col.getColumn().getText());
			return true;
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
			return false;
		}

	}

	public void toggleStateForColumnIndex(int index) {
		// The check state is kept only as which of the two shared images the header shows; equals
		// compares against CHECK_DISABLED.
		if (table.getColumn(index).getImage().equals(CHECK_DISABLED)) {
			table.getColumn(index).setImage(CHECK_ENABLED);
		} else {
			table.getColumn(index).setImage(CHECK_DISABLED);
		}
	}

	/**
	 * Walks every column, so duplicate names all toggle and an unknown name changes nothing.
	 */
	public void toggleStateForColumnName(String columnName) {
		for (TableColumn tc : table.getColumns()) {
			if (tc.getText().equals(columnName)) {
				if (tc.getImage().equals(CHECK_DISABLED)) {
					tc.setImage(CHECK_ENABLED);
				} else {
					tc.setImage(CHECK_DISABLED);
				}
			}
		}

	}

	public void saveXmlAssociation(String csvPath, String fastaPath,
			int[] associationColumnIndices, String columnSeparator)
			throws ParserConfigurationException, SAXException, IOException {
		editorUtils2.saveXmlAssociation(csvPath, fastaPath,
				associationColumnIndices, columnSeparator);
	}

	public void saveAsDefaultWorksheet(String absolutePath) {
		String message = "Successfully saved as default worksheet";
		// Null or empty stores "" under the "worksheet" key and reports a deletion; the
		// no-argument overload relies on this.
		if (absolutePath == null || absolutePath.isEmpty()) {
			absolutePath = "";
			message = "Successfully deleted as default worksheet";

		}
		PreferenceManager.getInstance().put("worksheet", absolutePath);
		MessageDialog.openInformation(getSite().getShell(),
				"Default worksheet", message);
	}

	public void saveAsDefaultWorksheet() {
		saveAsDefaultWorksheet("");
	}

	/**
	 * Replaces one model row with an isoform record chosen by the user, then saves. Isoform rows
	 * are matched when, for any position j, the field at columnIndex[j] equals subject[j]. A row
	 * is added once for each position that matches.
	 */
	public void showSelectMultiIsoform(final int rowIndex, final String[] subject,
			int[] columnIndex) {

		// Old row
		List<String> oldRow = this.model.get(rowIndex);

		// Lazy parse in a forked thread. A parse failure is only printed, which leaves the model
		// null and triggers the warning below.
		if (getModelIsoform() == null) {
			try {
				new ProgressMonitorDialog(getSite().getShell()).run(true,
						true, new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException {
								CSVUtils2 csvUtils = CSVUtils2.createNewUtils(
										getIsoformFile(), true);
								try {
									csvUtils.parse();
									setModelIsoform(csvUtils.getModel(false,
											false));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
			} catch (InvocationTargetException ie) {
				ie.printStackTrace();
			} catch (InterruptedException ie) {
			}
		}

		if (getModelIsoform() == null) {
			MessageDialog.openWarning(this.getSite().getShell(),
					"Select isoform", "Cannot parse isoform file");
			return;
		} else {
			List<List<String>> listMatching = new ArrayList<List<String>>();

			List<List<String>> modelIso = this.getModelIsoform();

			if (modelIso == null || modelIso.size() == 0) {
				MessageDialog.openWarning(this.getSite().getShell(), "Select isoform", "No records found in isoform file");
				return;
			}


			for (int i = 0; i < modelIso.size(); i++) {
				List<String> row = modelIso.get(i);
				for (int j = 0; j < columnIndex.length; j++) {
					if (row.get(columnIndex[j]).equals(subject[j])) {
						List<String> matchingRow = new ArrayList<String>();
						// Each candidate starts with its 1-based position in the isoform model, so
						// the third isoform row is shown as "3".
						matchingRow.add(0, String.valueOf(i + 1));
						for (String field : row) {
							matchingRow.add(field);
						} 

						listMatching.add(matchingRow);
					}
				}
			}
			
		if (listMatching != null && listMatching.size() > 0) {
			ScoreFilteringModel scoreFilteringModel = new ScoreFilteringModel();
			scoreFilteringModel.parseScore(listMatching, this.getIsoformHspQueryColumn(), this.getIsoformHspHitColumn(), 
					this.getIsoformSimilarityColumn(), this.getIsoformEValueColumn(), this.getIsoformDepthColumn());
			
			// Sort by the score column (last column)
			scoreFilteringModel.sortByScore(listMatching, listMatching.get(0).size() - 1);
			
		}
			

			CsvSelectIsoformMultiDialog dialog = new CsvSelectIsoformMultiDialog(
					this.getSite().getShell(), getEditorUtils2()
							.getColumnNamesAsArray(true, false, false),
					listMatching);
			
			if (dialog.open() == Dialog.OK) {
				List<String> replaceRow = dialog.getSelectedRow();

				if (debug) {
					System.out.println("selected value:" + replaceRow);
				}

				if (replaceRow == null) {
					return;
				}

				// Keep the first two fields of the old row
				replaceRow.add(0, oldRow.get(0));
				replaceRow.set(1, oldRow.get(1));

				// Replace old row with replace row
				model.set(rowIndex, dialog.getSelectedRow());

				// Refresh table viewer
				tableViewer.refresh();

				int fastaRowIndex = -1;
				int fastaColIndex = -1;

				// Records the row, the data column plus the two leading fields, -1 for both FASTA
				// indices, and the old and new cell values. doSave then writes the file straight
				// away.
				this.getListModifiedRecords().add(
						new CsvModifiedRecord(
								rowIndex,
								columnIndex[0] + 2,
								fastaRowIndex,
								fastaColIndex,
								oldRow.get(columnIndex[0] + 2),
								replaceRow.get(columnIndex[0] + 2)));

				this.doSave(null);
			}
		}
	}
	
	/**
	 * Replaces one model row with a multihit record whose first field equals subject, then saves.
	 * The multihit file is parsed on the UI thread the first time; a failure shows an error and
	 * returns without changes.
	 */
	public void showSelectMultiHit(final int rowIndex, final String subject,
			final int columnIndex)
			throws CsvParser.CSVParserDocumentNotParsed, IOException {
		
		List<String> oldRow = this.model.get(rowIndex);

		if (getModelMultihit() == null) {
			CSVUtils2 csvUtils = CSVUtils2.createNewUtils(getMultiHitFile(), true);
			try {
				csvUtils.parse();
				setModelMultihit(csvUtils.getModel(false, false));
			} catch (Exception ex) {
				MessageDialog.openError(getSite().getShell(), "com.calvetro.csveditor.editors.CSVEditor", "Cannot read multihit file: " + ex.getMessage());
				return;
			}
		} 
		List<List<String>> listMatching = new ArrayList<List<String>>();
		List<List<String>> modelMultihit = (List<List<String>>) this.getModelMultihit();
		for (int i = 0; i < modelMultihit.size(); i++) {
			List<String> row = modelMultihit.get(i);
			if (row.get(0).equals(subject)) {
				List<String> matchingRow = new ArrayList<String>();
				// Each candidate row is prefixed with its 1-based position in the multihit model,
				// as in the isoform case.
				matchingRow.add(0, String.valueOf(i + 1));
				for (String field : row) {
					matchingRow.add(field);
				}
				listMatching.add(matchingRow);
			}
		}

		
		CsvSelectMultiHitDialog multiHitDialog = new CsvSelectMultiHitDialog(
				this.getSite().getShell(), getEditorUtils2()
						.getColumnNamesAsArray(true, false, false),
				listMatching, 0);
		
		if (multiHitDialog.open() == Dialog.OK) {
			List<String> replaceRow = multiHitDialog.getSelectedRow();

			if (debug) {
				System.out.println("selected value:" + replaceRow);
			}

			if (replaceRow == null) {
				return;
			}

			// Keep the first two fields of the old row
			replaceRow.add(0, oldRow.get(0));
			replaceRow.set(1, oldRow.get(1));

			// Replace old row with replace row
			model.set(rowIndex, multiHitDialog.getSelectedRow());

			// Refresh table viewer
			tableViewer.refresh();

			int fastaRowIndex = -1;
			int fastaColIndex = -1;

			this.getListModifiedRecords().add(
					new CsvModifiedRecord(
							rowIndex,
							columnIndex + 2,
							fastaRowIndex,
							fastaColIndex,
							oldRow.get(columnIndex + 2),
							replaceRow.get(columnIndex + 2)));

			this.doSave(null);
		}
	}

	public boolean switchRows(File switchFile, int index1, int index2,
			boolean hasHeaders) {
		// Works on the given file through a new CSVUtils2 instance, not on the open model or
		// table.
		CSVUtils2 utils = CSVUtils2.createNewUtils(switchFile, hasHeaders);
		return utils.switchRows(index1, index2, hasHeaders);

	}

	public void fillColumn(final int columnIndex, final String value)
			throws InterruptedException, InvocationTargetException {
		// Covers the whole model: start 0, end model.size().
		fillColumn(columnIndex, value, 0, this.model.size());
	}
	
	/**
	 * The order of parameters differs from the other overloads: column, start, then value. The end
	 * is always model.size().
	 */
	public void fillColumn(int columnIndex, int startIndex, String value) throws InterruptedException, InvocationTargetException  {
		fillColumn(columnIndex, value, startIndex, model.size());
	}

	public void fillColumn(final int columnIndex, final String value,
			final int startIndex, final int endIndex)
			throws InterruptedException,
			InvocationTargetException {

		CsvFillColumnRunnable fillRunnable = new CsvFillColumnRunnable(this,
				columnIndex, value, startIndex, endIndex);
		new ProgressMonitorDialog(getSite().getShell()).run(true, true,
				fillRunnable);

	}

	private void updateFontAll(FontData fontData) {
		// The new font is applied before the old one is disposed, so the table never holds a
		// disposed font.
		Font f = new Font(this.getSite().getShell().getDisplay(), fontData);
		this.tableViewer.getTable().setFont(f);
		if (this.tableFont != null) {
			this.tableFont.dispose();
		}
		this.tableFont = f;
	}

	public void selectNotEmptyCellRows(final int columnIndex, boolean fork, boolean cancelable)
			throws InvocationTargetException, InterruptedException {
		CsvSelectNotEmptyCellRowsRunnable selectRunnable = new CsvSelectNotEmptyCellRowsRunnable(
				this, columnIndex);
		new ProgressMonitorDialog(getSite().getShell()).run(fork, cancelable, selectRunnable);
	}

	/**
	 * Selects the table rows whose cell in the column is empty (or "--UD--", the mark of a value
	 * not found) when empty is set, or the rows whose cell holds a value otherwise.
	 */
	public void selectByColumnInformation(int columnModelIndex, boolean empty) {
		this.getTable().deselectAll();
		for (int i = 0; i < this.model.size(); i++) {
			String value = this.model.get(i).get(columnModelIndex);
			// One test handles both modes: a cell that is empty or holds the marker is selected
			// exactly when empty is true. The model index is used directly as the table item
			// index.
			if ((value.isEmpty() || value.equals(NULLSTRING)) == empty) {
				this.getTable().select(i);
			}
		}
		this.getTable().showSelection();
	}

	/**
	 * Translates the GI or accession values of the column through GISearch; returns the count of
	 * processed rows.
	 */
	public int searchGiAccession(int tableColumn, int columnType, IProgressMonitor monitor) {
		return new GISearch(this).searchGi(tableColumn, columnType, monitor);
	}

	/**
	 * Writes the given rows to the output directory in the annotation layout of
	 * CsvExportAnnotationRunnable.
	 */
	public void exportAnnotation(String[] headerNames, String[] exportNames, String separator,
			String outputDirectory, List<JoinedExportColumns> listJoined, List<Integer> rowIndices,
			boolean fork, boolean cancelable) throws InvocationTargetException, InterruptedException {
		new ProgressMonitorDialog(getSite().getShell()).run(fork, cancelable,
				new CsvExportAnnotationRunnable(this, headerNames, exportNames, separator,
						outputDirectory, listJoined, rowIndices));
	}

	public File getAssociationFile() {
		return associationFile;
	}

	public int[] getAssociationColumnIndices() {
		return associationColumnIndices;
	}

	public String getAssociationSeparator() {
		return associationSeparator;
	}

	public int getAssociationReferenceType() {
		return associationReferenceType;
	}

	public void fitToContent() throws Exception {
		// Runs fitToContent for each index returned by the utility, in the order returned.
		int[] columnIndices = getEditorUtils2().getColumnIndicesAsArray(true,
				true, true);

		for (int columnIndex : columnIndices) {
			editorUtils2.fitToContent(columnIndex);
		}
	}

	public int getColumnCount() {
		// Counts table columns, including "Select" and "#" and zero-width deleted columns, so it
		// differs from the parsed columnCount.
		return this.tableViewer.getTable().getColumnCount();
	}

	/**
	 * Marks the named columns as deleted (prefix, zero width, unchecked).
	 * 
	 * @return number of columns marked as deleted
	 */
	public int deleteColumn(List<String> deleteColumnNames, boolean registerAction) {
		long timestamp = System.currentTimeMillis();
		// Sorts the caller's list in place, because binarySearch needs sorted input. Columns are
		// not removed: a match is renamed with DELETED_COLUMN_PREFIX, set to width 0 and
		// unchecked, so "Score" becomes "!@_Score". Every action recorded in one call shares one
		// timestamp, so undoByTimestamp undoes them together.
		Collections.sort(deleteColumnNames);
		int deleteCounter = 0;
		for (TableColumn tc : table.getColumns()) {
			String columnName = tc.getText();
			int res = Collections.binarySearch(deleteColumnNames, columnName);
			if (res < 0) {
				continue;
			} else {
				tc.setText(DELETED_COLUMN_PREFIX + columnName);
				tc.setWidth(0);
				tc.setImage(CHECK_DISABLED);

				if (registerAction) {
					this.getListActions().add(
							new CsvActionColumnDelete(this
									.getColumnIndexForName(columnName),
									columnName, timestamp));
				}

				deleteCounter++;
			}
		}

		return deleteCounter;
	}

	public int deleteColumn(String[] deleteColumnNames, boolean registerAction) {
		// Arrays.asList is backed by the array, so the sort in the list overload also reorders the
		// caller's array.
		List<String> listNames = Arrays.asList(deleteColumnNames);
		return deleteColumn(listNames, registerAction);

	}

	public void testFunction() {
		printModel();
	}

	/**
	 * Appends the empty cells at the end of every row. With numColumns 2, each row grows by two ""
	 * fields.
	 */
	public void addEmptyColumnsToModel(int numColumns) {
		for (List<String> row : model) {
			for (int i = 0; i < numColumns; i++) {
				row.add("");
			}
		}
	}

	/**
	 * The separator is a regular expression given to String.split. Returns the first row whose
	 * non-empty cell splits into a different number of tokens than the first non-empty cell, or -1
	 * if all agree. With ",", rows "a,b" and then "c,d,e" at row 4 return 4. Trailing empty tokens
	 * are dropped, so "a,b," counts as 2.
	 */
	public int splitCheckSeparator(int columnIndex, String separator) {
		int tokenCount = -1;
		for (int i = 0; i < model.size(); i++) {
			List<String> row = model.get(i);
			String value = row.get(columnIndex);
			if (value != null && value.length() > 0) {
				String[] tokens = value.split(separator);
				if (tokenCount == -1 && tokens.length > 0) {
					tokenCount = tokens.length;
				} else {
					if (tokenCount != tokens.length) {
						return i;
					}
				}

			}
		}

		return -1;
	}

	private void printModel() {
		editorUtils2.printModel();
	}

	public void printAssociation() {
		for (AssociatedFastaSequence afs : listAssociated) {
			System.out.println(afs.toString());
		}
	}

	public void printAssociationInFile(File outputFile) throws Exception {
		try {
			// Writes one AssociatedFastaSequence per line. The writer is closed in finally, and
			// any failure is rethrown wrapped in a plain Exception.
			final BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
			try {
				for (AssociatedFastaSequence afs : listAssociated) {
					writer.append(afs.toString());
					writer.newLine();
				}
			} finally {
				writer.close();
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		}

	}

	/**
	 * A record missing its FASTA index is counted as FASTA-missing only, even if its worksheet
	 * index is also -1, because the first check continues the loop. The worksheet-missing count is
	 * shown against model.size().
	 */
	public void printAssociationResume() {

		DecimalFormat df = new DecimalFormat("###,###");

		int countOk = 0;
		int countNAFasta = 0;
		int countNACsv = 0;
		for (AssociatedFastaSequence afs : listAssociated) {
			if (afs.getIndexFasta() == -1) {
				countNAFasta++;
				continue;
			}

			if (afs.getIndexWorksheet() == -1) {
				countNACsv++;
				continue;
			}

			countOk++;
		}
		if (countNACsv == 0 && countNAFasta == 0) {
			MessageDialog.openInformation(getSite().getShell(),
					"Database association",
					df.format(countOk)
							+ " successfully associated sequences.\n\n"
							+ "All sequences have been successfully associated.\n");
		} else {
			MessageDialog.openInformation(getSite().getShell(),
					"Database association",
					df.format(countOk)
							+ " successfully associated sequences.\n\n"
							+ df.format(countNACsv) + "/"
							+ df.format(model.size())
							+ " worksheet sequences without association.\n"
							+ df.format(countNAFasta)
							+ " database sequences without association");
		}
	}

	/**
	 * Checks that every row has the same number of separators in the given
	 * column as the first row.
	 */
	private boolean splitCheckSeparator(List<List<String>> input,
			int columnIndex, char separator) {
		int firstSeparatorCount = 0;
		final String firstField = input.get(0).get(columnIndex + 2);
		for (int i = 0; i < firstField.length(); i++) {
			if (firstField.charAt(i) == separator)
				firstSeparatorCount++;
		}
		int separatorCount = 0;
		for (List<String> row : input) {
			separatorCount = 0;
			String field = row.get(columnIndex + 2);
			for (int i = 0; i < field.length(); i++) {
				if (field.charAt(i) == separator)
					separatorCount++;
			}
			if (firstSeparatorCount != separatorCount) {
				return false;
			}
		}

		return true;
	}

	public void deleteRows(List<Integer> listSelectedRows, long timestamp)
			throws InvocationTargetException, InterruptedException {

		// Forked and cancellable. The timestamp is passed in so that callers can group this delete
		// with other actions for undo.
		CsvDeleteRowsRunnable deleteRunnable = new CsvDeleteRowsRunnable(this,
				listSelectedRows, timestamp);
		new ProgressMonitorDialog(this.getSite().getShell()).run(true, true,
				deleteRunnable);
	}

	public void copyRows(List<Integer> listSelectedRows) {

		// An empty selection returns before the clipboard is touched, so earlier copied rows stay
		// available.
		if (listSelectedRows.size() == 0) {
			return;
		}

		Object[] copyRows = new Object[listSelectedRows.size()];
		for (int i = 0; i < listSelectedRows.size(); i++) {
			// Stores references to the model rows. Edits made to the source rows before pasting
			// therefore show up in the pasted copies.
			copyRows[i] = model.get(listSelectedRows.get(i));
		}

		this.setCopyRows(copyRows);

		if (getCopyRows().length != 0) {
			this.csvPasteCheckRows.setEnabled(true);
		}

	}

	public void cutRows(List<Integer> listSelectedRows)
			throws InvocationTargetException, InterruptedException {
		if (listSelectedRows.size() == 0) {
			return;
		}

		// Filled the same way as copyRows, but the rows are then deleted and the indices reset.
		Object[] copyRows = new Object[listSelectedRows.size()];
		for (int i = 0; i < listSelectedRows.size(); i++) {
			copyRows[i] = model.get(listSelectedRows.get(i));
		}
		this.setCopyRows(copyRows);

		this.deleteRows(listSelectedRows, System.currentTimeMillis());
		this.resetModelIndices(true, false);

		if (getCopyRows().length != 0) {
			this.csvPasteCheckRows.setEnabled(true);
		}

	}

	/**
	 * Reads table widget state, so it must run on the UI thread. Rows must be ArrayList instances
	 * for the cast and clone. After pasting, all rows are unchecked.
	 */
	public void pasteRows(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {

		try {

			monitor.beginTask("Paste rows", getCopyRows().length);
			monitor.subTask("Pasting rows...");

			// Calculate index
			int count = table.getItemCount();
			int index = table.getSelectionIndex();
			if (count == 0) {
				if (index == -1) {
					index = 0;
				}
			} else {
				if (index == -1) {
					index = count;
				} else {
					index = table.getSelectionIndex() + 1;
				}
			}

			if (getCopyRows() != null) {
				// Inserting from last to first at one fixed index keeps the copied order: copying
				// [A, B, C] at index 5 leaves A, B and C at 5, 6 and 7.
				for (int i = getCopyRows().length - 1; i >= 0; i--) {
					model.add(index, (ArrayList<String>) ((ArrayList<String>) copyRows[i])
							.clone());
					monitor.worked(1);
				}

				this.checkAllRows(false, true, true);

			}

		} finally {
			monitor.done();
		}
	}

	public void openAddRowsDialog() {
		InputDialog dialog = new InputDialog(
				this.getSite().getShell(),
				"Insert rows",
				"How many rows?",
				"1",
				new IInputValidator() {

					@Override
					public String isValid(String newText) {

						// Any non-digit character makes the regex match, so "-3" and "1a" are
						// rejected. A number too large for an int, such as "99999999999", fails
						// parseInt and is also rejected. "0" is accepted.
						if (newText.isEmpty() || newText.matches("(.+)?\\D+(.+)?")) {
							return "Invalid number";
						}
						try {
							Integer.parseInt(newText);
						} catch (NumberFormatException ex) {
							return "Invalid number";
						}

						return null;
					}
				});

		if (dialog.open() == InputDialog.CANCEL) {
			return;
		}

		int newRowCount = Integer.parseInt(dialog.getValue());
		dialog.close();

		int[] selIndices = tableViewer.getTable().getSelectionIndices();
		// Insert at the last selected row
		if (selIndices.length > 0) {
			int insertionIndex = selIndices[selIndices.length - 1];

			this.addRows(tableViewer, insertionIndex, newRowCount);
		}
	}

	private void addRows(TableViewer tViewer, int insertionIndex, int numRows) {
		editorUtils2.addRows(tViewer, insertionIndex, numRows);
	}

	public void checkSelectedRows(boolean check, boolean fork, boolean cancelable)
			throws InvocationTargetException, InterruptedException {
		// Uses the table's current selection indices, so it only makes sense while the selection
		// matches the rows the user chose.
		CsvCheckRowsRunnable checkRunnable = new CsvCheckRowsRunnable(this,
				this.getTable().getSelectionIndices(), check);
		new ProgressMonitorDialog(this.getSite().getShell()).run(fork, cancelable,
				checkRunnable);

	}

	/**
	 * Checks or unchecks the rows of the given model indices.
	 */
	public void checkSelectedRows(List<Integer> indices, boolean check)
			throws InvocationTargetException, InterruptedException {
		// Forked and cancellable, with the indices given by the caller instead of the table
		// selection.
		new ProgressMonitorDialog(this.getSite().getShell()).run(true, true,
				new CsvCheckRowsRunnable(this, indices, check));
	}

	public void checkAllRows(boolean check, boolean fork, boolean cancelable)
			throws InvocationTargetException, InterruptedException {

		CsvCheckRowsRunnable checkRunnable = new CsvCheckRowsRunnable(this,
				check);
		new ProgressMonitorDialog(this.getSite().getShell()).run(fork, cancelable,
				checkRunnable);

	}

	public void checkAllColumns(boolean check, boolean ignoreInvisible)
			throws Exception {
		try {
			TableColumn[] tableColumns = this.table.getColumns();
			// Starts at 2 to skip "Select" and "#". Columns carrying DELETED_COLUMN_PREFIX are
			// never changed, and zero-width columns are left alone when ignoreInvisible is set.
			for (int i = 2; i < tableColumns.length; i++) {
				String name = tableColumns[i].getText();
				int width = tableColumns[i].getWidth();

				boolean modify = true;

				if (name.startsWith(DELETED_COLUMN_PREFIX)) {
					modify = false;
				}

				if (ignoreInvisible && width == 0) {
					modify = false;
				}

				if (modify) {
					if (check) {
						tableColumns[i].setImage(CHECK_ENABLED);
					} else {
						tableColumns[i].setImage(CHECK_DISABLED);
					}
				}
			}
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	public TableViewer getTableViewer() {
		return this.tableViewer;
	}

	public void checkColumnsByName(List<String> names, boolean ignoreInvisible,
			boolean check) {
		// Sorts the caller's list in place. The comparator uses the natural String order, the same
		// order the sort produces, so binarySearch finds matches; columns 0 and 1 are skipped. The
		// ignoreInvisible flag is not consulted.
		Collections.sort(names);
		Image checkImage = CHECK_ENABLED;
		if (!check) {
			checkImage = CHECK_DISABLED;
		}

		TableColumn[] tableColumns = this.getTable().getColumns();

		for (int i = 2; i < tableColumns.length; i++) {
			int res = Collections.binarySearch(names,
					tableColumns[i].getText(), new Comparator<String>() {

						@Override
						public int compare(String o1, String o2) {
							return o1.compareTo(o2);
						}
					});
			if (res >= 0) {
				tableColumns[i].setImage(checkImage);
			}
		}

	}

	public void hideColumns(List<String> columnNames) {
		editorUtils2.hideColumns(columnNames);

	}

	public int[] getPreviousColumnOrder() {
		return columnOrder;
	}

	public void setPreviousColumnOrder(int[] columnOrder) {
		this.columnOrder = columnOrder;
	}

	/**
	 * Returns -1 when the utility finds no column with that name, otherwise the first index it
	 * returns.
	 */
	public int getColumnIndexForName(String name) {
		int[] indices = this.getEditorUtils2().getColumnIndicesAsArray(
				new String[] { name });
		if (indices == null || indices.length == 0) {
			return -1;
		}
		return indices[0];
	}

	public int[] getHiddenColumns() {
		return this.hiddenColumns;
	}

	public void setHiddenColumns(int[] hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Fires PROP_DIRTY even when the flag is being cleared, so the workbench also sees the editor
	 * become clean.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
		this.firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public List<CsvAction> getListActions() {
		return this.listActions;
	}

	public void selectByColor(RGB rgbRow, boolean selection)
			throws InvocationTargetException, InterruptedException {

		// The temporary Color is disposed in finally once the search run ends, whether or not it
		// succeeded. The check step that follows only needs the collected indices.
		Color rowColor = new Color(this.getSite().getShell().getDisplay(), rgbRow);
		CsvRowIndicesByColorRunnable colorRunnable = new CsvRowIndicesByColorRunnable(
				this,
				new Color[] { rowColor });
		try {
			new ProgressMonitorDialog(this.getSite().getShell()).run(true, true,
					colorRunnable);
		} finally {
			rowColor.dispose();
		}

		CsvCheckRowsRunnable checkRowsRunnable = new CsvCheckRowsRunnable(this,
				colorRunnable.getIndices(), selection);
		new ProgressMonitorDialog(this.getSite().getShell()).run(true, true,
				checkRowsRunnable);

		// The count shown is the number of rows found by color, whether the check step checked or
		// unchecked them.
		MessageDialog.openInformation(this.getSite().getShell(),
				"Check by color", new DecimalFormat("###,###").format(colorRunnable
						.getIndices().size())
						+ " rows selected");

	}

	public List<List<Integer>> selectByTerms(CsvSelectTermDialog.Term[] terms,
			int columnIndex, boolean exact, boolean ignoreCase, boolean regexp,
			boolean fork, boolean cancelable)
			throws InvocationTargetException, InterruptedException {
		CsvSelectByTermRunnable termRunnable = new CsvSelectByTermRunnable(this,
				columnIndex, terms, exact, ignoreCase, regexp);
		new ProgressMonitorDialog(this.getSite().getShell()).run(fork, cancelable,
				termRunnable);

		// Read only after run returns; when run throws, the exception propagates and nothing is
		// returned.
		return termRunnable.getMatchingIndices();
	}

	public int[] searchTerm(String term, int columnIndex, boolean exactMatch,
			boolean caseSensitive, boolean regexp) throws InterruptedException,
			PatternSyntaxException, InvocationTargetException {

		CsvSearchTermRunnable termRunnable = new CsvSearchTermRunnable(this,
				columnIndex, term, exactMatch, caseSensitive, regexp);
		new ProgressMonitorDialog(this.getSite().getShell()).run(true, true,
				termRunnable);

		return termRunnable.getMatchingIndices();
	}

	public String escapeTerm(String term, boolean exact, boolean caseSensitive,
			boolean regexp) {
		return TermMatcher.escapeTerm(term, exact, caseSensitive, regexp);
	}

	public List<Integer> getCheckedRowIndices(boolean fork, boolean cancelable)
			throws InvocationTargetException, InterruptedException {
		CsvGetCheckedRowsIndicesRunnable checkedRunnable = new CsvGetCheckedRowsIndicesRunnable(
				(List<List<String>>) this.getModel());
		new ProgressMonitorDialog(this.getSite().getShell()).run(fork, cancelable,
				checkedRunnable);
		return checkedRunnable.getListIndices();
	}

	public void deselectAll() {
		this.tableViewer.getTable().deselectAll();
	}

	public void selectRows(int[] indices) {
		this.tableViewer.getTable().deselectAll();
		this.tableViewer.getTable().select(indices);
		this.tableViewer.getTable().showSelection();
	}

	public void selectRows(List<Integer> indices, IProgressMonitor monitor)
			throws InterruptedException {
		try {

			this.tableViewer.getTable().deselectAll();
			monitor.beginTask("Select rows", indices.size());

			// Cancelling throws InterruptedException after some rows have been selected, leaving a
			// partial selection; monitor.done runs in finally either way.
			for (int i : indices) {
				this.tableViewer.getTable().select(i);

				monitor.worked(1);

				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
			}

			this.tableViewer.getTable().showSelection();

		} finally {
			monitor.done();
		}

	}

	public void replaceAll(String regexp, String replacement, int column,
			int[] rowIndices) throws PatternSyntaxException,
			InterruptedException, InvocationTargetException {
		CsvReplaceAllRunnable replaceAllRunnable = new CsvReplaceAllRunnable(
				this, regexp, replacement, column, rowIndices);
		new ProgressMonitorDialog(this.getSite().getShell()).run(true, true,
				replaceAllRunnable);

		// Reached only if the runnable finished without throwing, so a failed or cancelled replace
		// leaves the dirty flag unchanged.
		this.setModified(true);
	}

	public void replace(String regexp, String replacement, int column,
			int rowIndice) throws PatternSyntaxException {
		editorUtils2.replace(regexp, replacement, column, rowIndice);
	}

	public void selectColumn(int indice) {
		editorUtils2.selectColumn(indice);

	}

	public void sortAsAlphaNum(int columnIndex, boolean ascending,
			boolean registerAction) throws InvocationTargetException, InterruptedException {

		// The undo record is built from the model before sorting. The same table column index
		// names the record and is passed to the sort runnable.
		if (registerAction) {
			this.listActions.add(new CsvActionColumnSort(this.getTable()
					.getColumn(columnIndex).getText(), (List<List<String>>) this
					.getModel()));
		}

		int sortType = CsvSortRunnable.TYPE_ALPHANUM;
		CsvSortRunnable sortRunnable = new CsvSortRunnable(
				(List<List<String>>) this.getModel(), columnIndex, sortType,
				ascending);
		// Unforked and not cancellable, so the sort runs on the UI thread and cannot stop
		// part-way.
		new ProgressMonitorDialog(this.getSite().getShell()).run(false, false,
				sortRunnable);

	}

	public void sortAsScientific(int columnIndex, boolean ascending, boolean registerAction,
			String columnName) throws InvocationTargetException,
			InterruptedException {

		if (registerAction) {
			this.listActions.add(new CsvActionColumnSort(this.getTable()
					.getColumn(columnIndex).getText(), (List<List<String>>) this
					.getModel()));
		}

		// Sort type codes of CsvSortRunnable
		int sortType = CsvSortRunnable.TYPE_ALPHANUM;
		if (columnName.equalsIgnoreCase("E-value")
				|| columnName.equals("Evalue")) {
			sortType = CsvSortRunnable.TYPE_EVALUE;
		} else if (columnName.equalsIgnoreCase("Score")) {
			sortType = CsvSortRunnable.TYPE_SCORE;
		} else if (columnName.equalsIgnoreCase("identities")) {
			sortType = CsvSortRunnable.TYPE_IDENTITIES;
		} else if (columnName.equalsIgnoreCase("positives")) {
			sortType = CsvSortRunnable.TYPE_POSITIVES;
		} else if (columnName.equalsIgnoreCase("align-length")
				|| columnName.equalsIgnoreCase("align_length")
				|| columnName.equals("align length")
				|| columnName.equalsIgnoreCase("align-len")
				|| columnName.equalsIgnoreCase("align_len")
				|| columnName.equals("align len")) {
			sortType = CsvSortRunnable.TYPE_ALIGN_LENGTH;
		} else if (columnName.equalsIgnoreCase("hsp/query")
				|| columnName.equalsIgnoreCase("hsp/hit")) {
			sortType = CsvSortRunnable.TYPE_HSP_QUERY_HIT;
		} else if (columnName.equalsIgnoreCase("subject-from")
				|| columnName.equalsIgnoreCase("hit-from")
				|| columnName.equalsIgnoreCase("subject_from")
				|| columnName.equalsIgnoreCase("hit_from")
				|| columnName.equalsIgnoreCase("subject from")
				|| columnName.equalsIgnoreCase("hit from")
				|| columnName.equalsIgnoreCase("query-from")
				|| columnName.equalsIgnoreCase("query from")) {
			sortType = CsvSortRunnable.TYPE_RANGE_START;
		} else if (columnName.equalsIgnoreCase("subject-to")
				|| columnName.equalsIgnoreCase("hit-to")
				|| columnName.equalsIgnoreCase("subject_to")
				|| columnName.equalsIgnoreCase("hit_to")
				|| columnName.equalsIgnoreCase("subject to")
				|| columnName.equalsIgnoreCase("hit to")
				|| columnName.equalsIgnoreCase("query-to")
				|| columnName.equalsIgnoreCase("query to")) {
			sortType = CsvSortRunnable.TYPE_RANGE_END;
		}

		CsvSortRunnable sortRunnable = new CsvSortRunnable(
				(List<List<String>>) this.getModel(), columnIndex, sortType,
				ascending);
		new ProgressMonitorDialog(this.getSite().getShell()).run(false, false,
				sortRunnable);
	}

	public void resetModelIndices(boolean fork, boolean cancelable) throws InvocationTargetException,
			InterruptedException {

		CsvResetModelIndicesRunnable resetRunnable = new CsvResetModelIndicesRunnable(
				this);
		new ProgressMonitorDialog(this.getSite().getShell()).run(fork, cancelable,
				resetRunnable);
	}

	public int detectDataTypeForColumn(int columnIndex)
			throws PatternSyntaxException, IndexOutOfBoundsException {
		return this.editorUtils2.detectDataType(columnIndex);
	}

	/**
	 * A range of 0.0 leaves the runnable's default range in place.
	 */
	public void exportByCategory(int categoryColumnIndex,
			List<Integer> columnIndices, List<Integer> rowIndices,
			File outputFolder, boolean withFasta, List<String> columnNames, double range)
			throws InterruptedException, InvocationTargetException {

		CsvExportCategoriesRunnable categoryRunnable;

		// When FASTA is asked for and an association file is set, the export also receives its
		// column indices and separator.
		if (withFasta && this.associationFile != null) {
			// Association
			categoryRunnable = new CsvExportCategoriesRunnable(
					(List<List<String>>) this.getModel(), rowIndices,
					categoryColumnIndex, columnNames, columnIndices,
					outputFolder, associationFile, associationColumnIndices,
					associationSeparator);
		} else {
			categoryRunnable = new CsvExportCategoriesRunnable(
					(List<List<String>>) this.getModel(), rowIndices,
					categoryColumnIndex, columnNames, columnIndices,
					outputFolder);
		}
		
		if (range != 0.0) {
			categoryRunnable.setRange(range);
		}

		new ProgressMonitorDialog(this.getSite().getShell()).run(true, true,
				categoryRunnable);

	}

	/**
	 * Returned as Object, so callers cast it back to List<List<String>>.
	 */
	public Object getModel() {
		return this.model;
	}

	public Object getModelMultihit() {
		return this.modelMultihit;
	}

	public void setModelMultihit(List<List<String>> modelMultihit) {
		this.modelMultihit = modelMultihit;
	}

	public Table getTable() {
		return this.table;
	}

	public int getEvalueColumn() {
		return editorUtils2.getEvalueColumn();
	}

	public boolean isShowAnnotationColors() {
		return showAnnotationColors;
	}

	public void joinColumns(final int[] columnIndices,
			final char separator, final String joinName, boolean fork, boolean cancelable)
			throws InterruptedException, InvocationTargetException {

		CsvJoinColumnsRunnable joinRunnable = new CsvJoinColumnsRunnable(this,
				columnIndices, separator, joinName, System.currentTimeMillis());
		new ProgressMonitorDialog(this.getSite().getShell()).run(fork, cancelable,
				joinRunnable);

	}

	public void setShowAnnotationColors(boolean showAnnotationColors) {
		this.showAnnotationColors = showAnnotationColors;
	}

	public void renameColumn(String oldName, String newName) {
		editorUtils2.renameColumn(oldName, newName);
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public int[] getExportColumnIndices() {
		return exportColumnIndices;
	}

	public void setExportColumnIndices(int[] exportColumnIndices) {
		this.exportColumnIndices = exportColumnIndices;
	}

	public void setAssociationFile(File associationFile) {
		this.associationFile = associationFile;
	}

	public void setAssociationColumnIndices(int[] associationColumnIndices) {
		this.associationColumnIndices = associationColumnIndices;
	}

	public void setAssociationSeparator(String associationSeparator) {
		this.associationSeparator = associationSeparator;
	}

	public void setAssociationReference(int associationReferenceType) {
		this.associationReferenceType = associationReferenceType;
	}

	public File getCsvFile() {
		return csvFile;
	}

	public void setCsvFile(File csvFile) {
		this.csvFile = csvFile;
	}

	/**
	 * Reads the static clipboard. The public setter writes that same static field, so every editor
	 * instance sees the change.
	 */
	private static Object[] getCopyRows() {
		return copyRows;
	}

	public void setCopyRows(Object[] copyRows) {
		CSVEditor.copyRows = copyRows;
	}

	public List<TableViewerColumn> getListTableViewerColumns() {
		return listTableViewerColumns;
	}

	public void setListTableViewerColumns(
			List<TableViewerColumn> listTableViewerColumns) {
		this.listTableViewerColumns = listTableViewerColumns;
	}

	public boolean isHeadersOn() {
		return headersOn;
	}

	public void setHeadersOn(boolean headersOn) {
		this.headersOn = headersOn;
	}

	public boolean isAllSelected() {
		return allSelected;
	}

	public void setAllSelected(boolean allSelected) {
		this.allSelected = allSelected;
	}

	public Color getColorNotAssociated() {
		return colorNotAssociated;
	}

	public void setColorNotAssociated(Color colorNotAssociated) {
		this.colorNotAssociated = colorNotAssociated;
	}

	public List<CsvModifiedRecord> getListModifiedRecords() {
		return listModifiedRecords;
	}

	public void setListModifiedRecords(
			List<CsvModifiedRecord> listModifiedRecords) {
		this.listModifiedRecords = listModifiedRecords;
	}

	public boolean isMultiHit() {
		return this.editorInput.isMultiHit();
	}

	public File getMultiHitFile() {
		return this.editorInput.getMultiHitFile();
	}

	public CsvParser getCsvParser() {
		return this.csvParser;
	}

	public Map<String, Color> getMapAnnotationColors() {
		return mapAnnotationColors;
	}

	public void setMapAnnotationColors(
			Map<String, Color> mapAnnotationColors) {
		this.mapAnnotationColors = mapAnnotationColors;
	}

	public Map<String, Integer> getMapAnnotationIndices() {
		return mapAnnotationIndices;
	}

	public void setMapAnnotationIndices(Map<String, Integer> mapAnnotationIndices) {
		this.mapAnnotationIndices = mapAnnotationIndices;
	}

	public CsvEditorUtils2 getEditorUtils2() {
		return editorUtils2;
	}

	public static void ErrorNoActiveEditor() {
	}

	public List<Integer> getSelectedIndices() {
		return selectedIndices;
	}

	public void setSelectedIndices(List<Integer> selectedIndices) {
		this.selectedIndices = selectedIndices;
	}

	/**
	 * A positive length walks forward from start, a negative one walks backward from start
	 * inclusive. Indices outside the model are skipped: start 3 with length -5 updates rows 3, 2,
	 * 1 and 0. A length of 0 does nothing.
	 */
	public void updateRows(int start, int length) {
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				int index = start + i;
				if (index >= 0 && index < model.size()) {
					List<String> row = model.get(index);
					tableViewer.update(row, null);
				}
			}
		} else if (length < 0) {
			for (int i = 0; i < -length; i++) {
				int index = start - i;
				if (index >= 0 && index < model.size()) {
					List<String> row = model.get(index);
					tableViewer.update(row, null);
				}
			}
		}

	}

	public int getRowCount() {
		try {
			// Reports the line count kept by csvUtils2, not model.size(), and returns 0 when
			// csvUtils2 throws LineCountNotDoneException.
			return this.csvUtils2.getLineCount();
		} catch (CSVUtils2.LineCountNotDoneException ex) {
			return 0;
		}
	}
	
	/**
	 * Returns null both when there is no csvUtils2 and when reading the comments fails with
	 * IOException.
	 */
	public String getComments(boolean force) {
		if (this.csvUtils2 != null) {
			try {
				return this.csvUtils2.getComments(force);
			} catch (IOException ex) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty map, rather than null, when csvUtils2 is missing or reading fails.
	 */
	public Map<String, String> getCommentsAsMap(boolean force) {
		if (this.csvUtils2 != null) {
			try {
				return this.csvUtils2.getCommentsAsMap(force);
			} catch (IOException ex) {
				return new HashMap<String, String>();
			}
		}
		
		return new HashMap<String, String>();
	}

	public List<Integer> getIsoformColumns() {
		return isoformColumns;
	}

	public void setIsoformColumns(List<Integer> isoformColumns) {
		this.isoformColumns = isoformColumns;
	}

	public File getIsoformFile() {
		return isoformFile;
	}

	public void setIsoformFile(File isoformFile) {
		this.isoformFile = isoformFile;
	}

	public boolean isIsoformFilterOverlapping() {
		return isoformFilterOverlapping;
	}

	public void setIsoformFilterOverlapping(boolean isoformFilterOverlapping) {
		this.isoformFilterOverlapping = isoformFilterOverlapping;
	}

	public List<List<String>> getModelIsoform() {
		return modelIsoform;
	}

	public void setModelIsoform(List<List<String>> modelIsoform) {
		this.modelIsoform = modelIsoform;
	}

	public int getIsoformHspQueryColumn() {
		return isoformHspQueryColumn;
	}

	public void setIsoformHspQueryColumn(int isoformHspQueryColumn) {
		this.isoformHspQueryColumn = isoformHspQueryColumn;
	}

	public int getIsoformHspHitColumn() {
		return isoformHspHitColumn;
	}

	public void setIsoformHspHitColumn(int isoformHspHitColumn) {
		this.isoformHspHitColumn = isoformHspHitColumn;
	}

	public int getIsoformSimilarityColumn() {
		return isoformSimilarityColumn;
	}

	public void setIsoformSimilarityColumn(int isoformSimilarityColumn) {
		this.isoformSimilarityColumn = isoformSimilarityColumn;
	}

	public int getIsoformEValueColumn() {
		return isoformEValueColumn;
	}

	public void setIsoformEValueColumn(int isoformEValueColumn) {
		this.isoformEValueColumn = isoformEValueColumn;
	}

	public int getIsoformDepthColumn() {
		return isoformDepthColumn;
	}

	public void setIsoformDepthColumn(int isoformDepthColumn) {
		this.isoformDepthColumn = isoformDepthColumn;
	}
	
	public void setAssociatedSequenceFileInfo(SequenceFileInfo sequenceFileInfo) {
		this.associatedSequenceFileInfo = sequenceFileInfo;
	}
	
	public SequenceFileInfo getAssociatedSequenceFileInfo() {
		return this.associatedSequenceFileInfo;
	}

}
