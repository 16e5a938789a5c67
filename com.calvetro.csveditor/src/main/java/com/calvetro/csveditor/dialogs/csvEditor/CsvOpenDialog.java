/*
 * Builds and runs a dialog that picks a delimited worksheet file, previews and parses it, and
 * opens it in the CSV editor. Each change to the path field calls updatePreview, which shows the
 * first non-comment lines, creates and parses a fresh CSVUtils2 and fills the separator, delimiter
 * and column combos from what it detects. When OK is pressed, okPressed reads those widgets and
 * the parsed csvUtils state to build a CSVEditorInput. That input is either plain, linked to a
 * multihit file named in a comment, or made by copying the file and filtering it to one row per
 * match. Before opening the editor, a MemoryDialog may warn when the line count is large for the
 * detected Xms value.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csvUtils.CSVUtils2;
import com.calvetro.csveditor.dialogs.MemoryDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.editors.CSVEditorInput;
import com.calvetro.e3utils.DetectAppParameters;
import com.calvetro.csveditor.model.FileCopierRunnable;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.utils.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;

public class CsvOpenDialog extends TitleAreaDialog
{

	private final String SHELL_TITLE = "Open worksheet";
	private final String TITLE = "Open worksheet file";
	private final String MESSAGE = "Open annotation files with data delimited in columns";

	/**
	 * Parallel to FILTER_EXTS: entry i labels pattern i, so both arrays must keep the same order
	 * and length; the first entry matches all three annotation extensions at once.
	 */
	private final String FILTER_NAMES[] = { ".csv, .gff and .gtf files",
			".csv (Comma Separated Value)",
			".gff (General Feature Format v3)",
			".gtf (General Transfer Format)", "*.* (All files)" };
	private final String FILTER_EXTS[] =
	{ "*.csv;*.gff;*.gtf", "*.csv", "*.gff", "*.gtf", "*.*" };

	private Label labelInput;
	private Label labelSeparator;
	private Label labelSeparatorOther;
	private Label labelRowDelimiter;
	private Text textInput;
	private Text textSeparatorOther;
	private Text textPreview;
	private Button buttonInput;
	private Button buttonHeaders;
	private Button buttonFilter;
	private Combo comboFieldSeparator;
	private Combo comboFieldDelimiter;
	private Combo comboQueryColumn;
	private Combo comboSubjectColumn;
	private Combo comboScoreColumn;
	private Combo comboEvalueColumn;

	private String csvFile;

	/**
	 * Controls stack traces and console output here, and is also passed to each opened CSVEditor
	 * through setDebug.
	 */
	private boolean debug = true;

	/**
	 * Replaced by every successful updatePreview and again by openMultiHitFileNew; okPressed
	 * relies on it already holding a parsed file, so a preview must have run before OK.
	 */
	private CSVUtils2 csvUtils;

	private Group groupMultihit;

	/**
	 * Header names from the last parse; they become the items of all four multihit column combos.
	 */
	private List<String> listHeaders;

	/**
	 * Starting column positions, overwritten from the combos in okPressed before any multihit
	 * method reads them.
	 */
	private int columnQueryIndex = 0;
	private int columnSubjectIndex = 1;
	private int columnScoreIndex = 5;
	private int columnEvalueIndex = 6;

	public CsvOpenDialog(Shell parentShell, String csvFile)
	{
		super(parentShell);

		this.csvFile = csvFile;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout;
		GridData layoutData;

		// Create Composite
		layout = new GridLayout();
		composite.setLayout(layout);

		Composite compositeArea = new Composite(composite, SWT.NONE);
		// Three columns: a label, a field and an optional button; rows without a button span two
		// columns.
		GridLayout layoutArea = new GridLayout(3, false);
		compositeArea.setLayout(layoutArea);
		compositeArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		labelInput = new Label(compositeArea, SWT.NONE);
		labelInput.setText("Input file: ");
		layoutData = new GridData();
		labelInput.setLayoutData(layoutData);

		textInput = new Text(compositeArea, SWT.BORDER | SWT.SINGLE);
		if (csvFile != null)
		{
			textInput.setText(csvFile);
		}
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textInput.setLayoutData(layoutData);

		buttonInput = new Button(compositeArea, SWT.PUSH);
		buttonInput.setText("Browse");
		layoutData = new GridData();
		buttonInput.setLayoutData(layoutData);

		labelSeparator = new Label(compositeArea, SWT.NONE);
		labelSeparator.setText("Field separator: ");
		layoutData = new GridData();
		labelSeparator.setLayoutData(layoutData);

		// Adds the separator combo plus the "Other" label and text as one cell spanning the two
		// remaining columns.
		createFieldSeparatorComposite(compositeArea);

		labelRowDelimiter = new Label(compositeArea, SWT.NONE);
		labelRowDelimiter.setText("Field delimiter: ");
		layoutData = new GridData();
		labelRowDelimiter.setLayoutData(layoutData);

		comboFieldDelimiter = new Combo(compositeArea, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboFieldDelimiter.setItems(DialogUtils.ARRAY_DELIMITERS);
		// Index 1 is only the starting choice; updatePreview reselects from the detected
		// delimiter.
		comboFieldDelimiter.select(1);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		comboFieldDelimiter.setLayoutData(layoutData);

		// Create preview and options panels
		Group groupPreview = createGroupPreview(compositeArea);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		layoutData.verticalIndent = 10;
		groupPreview.setLayoutData(layoutData);

		Group groupOptions = createGroupOptions(compositeArea);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		layoutData.verticalIndent = 10;
		groupOptions.setLayoutData(layoutData);

		// Runs only after every widget exists, because updatePreview writes to the headers
		// checkbox and to all of the combos.
		try
		{
			updatePreview();
		} catch (Exception ex)
		{
			if(debug)
				ex.printStackTrace();
		}

		// browseInput sets the path text, so a browsed file also reaches updatePreview through the
		// modify listener below.
		buttonInput.addSelectionListener(new BrowseInputListener());
		// A typed path is previewed and parsed like a browsed one
		textInput.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				try
				{
					// Runs on every edit of the path; updatePreview returns early until the text
					// names an existing file, so partial paths only print traces when debug is on.
					updatePreview();
				} catch (Exception ex)
				{
					if (debug)
						ex.printStackTrace();
				}
			}
		});

		return composite;
	}

	private void createFieldSeparatorComposite(Composite parent)
	{
		// Nested grid with zero margins so the combo, label and text line up with the outer rows.
		Composite composite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		composite.setLayout(layout);
		composite.setLayoutData(layoutData);

		comboFieldSeparator = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboFieldSeparator.setItems(DialogUtils.ARRAY_SEPARATORS);
		comboFieldSeparator.select(1);
		layoutData = new GridData();
		comboFieldSeparator.setLayoutData(layoutData);

		labelSeparatorOther = new Label(composite, SWT.NONE);
		labelSeparatorOther.setText("Other: ");
		layoutData = new GridData();
		labelSeparatorOther.setLayoutData(layoutData);

		textSeparatorOther = new Text(composite, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textSeparatorOther.setLayoutData(layoutData);
	}

	/**
	 * Create preview panel.
	 */
	private Group createGroupPreview(Composite parent)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText("Worksheet preview");

		GridLayout layoutGroup = new GridLayout(1, false);
		group.setLayout(layoutGroup);

		textPreview = new Text(group, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI
				| SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// Fixed hints give the preview a visible size even before any text is loaded.
		layoutData.heightHint = 100;
		layoutData.widthHint = 500;
		textPreview.setLayoutData(layoutData);

		return group;
	}

	private Group createGroupOptions(Composite parent)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText("Options");

		GridLayout layout = new GridLayout(1, false);
		group.setLayout(layout);

		GridData layoutData = new GridData();
		buttonHeaders = new Button(group, SWT.CHECK);
		buttonHeaders.setText("Take first line as header names");
		buttonHeaders.setSelection(true);

		buttonFilter = new Button(group, SWT.CHECK);
		buttonFilter.setText("Worksheet contains multiple HSPs for each match");
		buttonFilter.setSelection(false);
		// Enables or disables the column combos as the multiple-HSP box is toggled.
		buttonFilter.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				activateGroupMultihit(buttonFilter.getSelection());
			};
		});

		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// Indents the column selector under the checkbox that governs it.
		layoutData.horizontalIndent = 40;
		groupMultihit = createGroupMultihit(group);
		groupMultihit.setLayoutData(layoutData);

		// Called with false at creation, so the column combos start disabled.
		activateGroupMultihit(buttonFilter.getSelection());

		return group;
	}

	private void activateGroupMultihit(boolean activate)
	{
		// Only the children are toggled; the group frame stays enabled.
		for (Control c : groupMultihit.getChildren())
		{
			c.setEnabled(activate);
		}

	}

	private Group createGroupMultihit(Composite parent)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText("Select required columns for filtering multiple HSPs:");

		GridLayout layout = new GridLayout(4, false);
		group.setLayout(layout);

		GridData layoutData = null;

		Label labelQuery = new Label(group, SWT.NONE);
		labelQuery.setText("Query: ");
		// Read-only combos, so a column can only be picked from the parsed headers.
		comboQueryColumn = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		layoutData = new GridData();
		layoutData.widthHint = 150;
		comboQueryColumn.setLayoutData(layoutData);

		Label labelSubject = new Label(group, SWT.NONE);
		labelSubject.setText("Subject: ");
		comboSubjectColumn = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		layoutData = new GridData();
		layoutData.widthHint = 150;
		comboSubjectColumn.setLayoutData(layoutData);

		Label labelScore = new Label(group, SWT.NONE);
		labelScore.setText("Score: ");
		comboScoreColumn = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		layoutData = new GridData();
		layoutData.widthHint = 150;
		comboScoreColumn.setLayoutData(layoutData);

		Label labelEvalue = new Label(group, SWT.NONE);
		labelEvalue.setText("E-value: ");
		comboEvalueColumn = new Combo(group, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		layoutData = new GridData();
		layoutData.widthHint = 150;
		comboEvalueColumn.setLayoutData(layoutData);

		return group;
	}

	@Override
	public void create()
	{
		super.create();
		// Title and message are set after super.create because the title area exists only then.
		setTitle(TITLE);
		setMessage(MESSAGE);

		// OK stays enabled even with an empty path; the empty case is caught later in okPressed.
		getButton(Window.OK).setEnabled(true);
		getShell().setText(SHELL_TITLE);
	}

	@Override
	protected void okPressed()
	{
		// Takes the first character of the chosen item; both combos always have a selection
		// because they start at index 1 and updatePreview always selects one.
		char separator = comboFieldSeparator
				.getItem(comboFieldSeparator.getSelectionIndex()).charAt(0);

		char delimiter = comboFieldDelimiter
				.getItem(comboFieldDelimiter.getSelectionIndex()).charAt(0);

		// Column positions are taken even when the multiple-HSP box is unchecked, since the
		// multihit branch below only needs them once a filter is actually chosen.
		columnQueryIndex = DialogUtils
				.getComboSelectedColumnIndex(comboQueryColumn);
		columnSubjectIndex = DialogUtils
				.getComboSelectedColumnIndex(comboSubjectColumn);
		columnScoreIndex = DialogUtils
				.getComboSelectedColumnIndex(comboScoreColumn);
		columnEvalueIndex = DialogUtils
				.getComboSelectedColumnIndex(comboEvalueColumn);

		// For a space or 'S' separator, the editor opens straight from the typed path, with no
		// existence check, no multihit handling and no memory warning.
		if (separator == ' ' || separator == 'S')
		{
			CSVEditorInput input = new CSVEditorInput(new File(
					textInput.getText()), separator, delimiter,
					buttonHeaders.getSelection(), false);
			input.setMultiHit(false);
			input.setMultiHitFile(null);
			try
			{
				IEditorPart part = WorkspaceUtils.openEditor(input,
						"com.calvetro.csveditor.editors.CSVEditor");

				if (part instanceof CSVEditor)
				{
					((CSVEditor) part).setDebug(debug);
				}
			} catch (PartInitException e)
			{
				if (debug)
					e.printStackTrace();
			}
			// The dialog closes even when the editor part failed to initialise.
			super.okPressed();
		}

		else
		{
			// An empty path warns and returns without closing, so the user can fix it.
			if (textInput.getText().isEmpty())
			{
				MessageDialog.openWarning(getShell(), SHELL_TITLE,
						"Please, select a valid file.");
				return;
			}

			try
			{
				File inputFile = new File(textInput.getText());
				String initialName = inputFile.getAbsolutePath();

				FilenameUtils.getExtension(textInput.getText());

				// An unreadable or missing file shows a warning and leaves the dialog
				// open.
				if (inputFile.exists() && inputFile.canRead())
				{
					CSVEditorInput input = null;

					// Check for multihit file
					String multiHitPath = csvUtils.getMultiHitComment();
					// Sibling path for a generated multihit copy; for example, /data/run.csv gives
					// /data/run_multiHit.csv.
					String newMultiHitName = inputFile.getParent()
							+ File.separator
							+ FilenameUtils.getBaseName(inputFile
									.getAbsolutePath()) + "_multiHit.csv";
					if (debug)
					{
						System.out.println("Multihit path: " + multiHitPath);
						System.out.println("Multihit new name: "
								+ newMultiHitName);
					}

					// A multihit path recorded in the file's comments takes precedence over
					// detecting repeated queries.
					if (multiHitPath != null && multiHitPath.length() > 0)
					{
						input = openMultiHitFileWithComment(multiHitPath,
								inputFile, separator, delimiter,
								buttonHeaders.getSelection(), false);
					}

					else if (csvUtils
							.hasRepeatedQueries(columnQueryIndex)
							&& buttonFilter.getSelection())
					{
						// Chosen only when the parsed data repeats values in the query column and
						// the user ticked the multiple-HSP box; either condition alone falls
						// through to a plain input.
						input = openMultiHitFileNew(inputFile, newMultiHitName,
								initialName, separator, delimiter,
								buttonHeaders.getSelection());
					}

					else
					{
						// Plain single-hit input with no linked multihit file.
						input = new CSVEditorInput(inputFile, separator,
								delimiter, buttonHeaders.getSelection(), false);
						input.setMultiHit(false);
						input.setMultiHitFile(null);
					}

					// Check lines in the selected file
					int lineCount = csvUtils.getLineCount();

					// The first matching pair decides, so larger files need a larger Xms value;
					// for example, 40000 lines with Xms 800 fails the 80000 and 50000 tests but
					// matches the 30000/1000 one, while Xms 1500 matches none.
					DetectAppParameters dap = new DetectAppParameters();
					boolean showMemoryDialog = false;

					if (lineCount > 80000 && dap.getXms() < 3000)
					{
						showMemoryDialog = true;
					} else if (lineCount > 50000 && dap.getXms() < 2000)
					{
						showMemoryDialog = true;
					} else if (lineCount > 30000 && dap.getXms() < 1000)
					{
						showMemoryDialog = true;
					} else if (lineCount > 10000 && dap.getXms() < 512)
					{
						showMemoryDialog = true;
					}

					if (showMemoryDialog)
					{
						MemoryDialog dialog = new MemoryDialog(getShell(),
								dap.getXms(), lineCount);
						// Cancel leaves this dialog open without opening the editor; otherwise the
						// warning closes and opening continues.
						if (dialog.open() == Window.CANCEL)
							return;
						dialog.close();
					}

					// Uses the line count of the csvUtils left by the last parse, which
					// openMultiHitFileNew replaces with a parse of the copy.
					IEditorPart part = WorkspaceUtils
							.openEditor(input, "com.calvetro.csveditor.editors.CSVEditor");

					if (part instanceof CSVEditor)
					{
						((CSVEditor) part).setDebug(debug);
					}
				}
				else
				{
					MessageDialog.openWarning(getShell(), SHELL_TITLE,
							"The selected file does not exist or cannot be read.");
					return;
				}

			} catch (Exception e1)
			{
				// Any failure above, including errors from the multihit progress runs, is reported
				// here, and the dialog then closes through the call below.
				e1.printStackTrace();
				MessageDialog.openError(getShell(), SHELL_TITLE,
						"Failed opening worksheet:\n" + e1.getMessage());
			}

			super.okPressed();
		}
	}

	private void browseInput()
	{
		// Single selection; the start folder comes from the "workspace" preference and falls back
		// to an empty path.
		FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
		dialog.setFilterExtensions(FILTER_EXTS);
		dialog.setFilterNames(FILTER_NAMES);
		dialog.setFilterPath(PreferenceManager.getInstance().get("workspace", ""));
		String res = dialog.open();

		// A cancelled file dialog leaves the current path and preview untouched.
		if (res == null)
			return;

		textInput.setText(res);
	}

	private void updatePreview() throws IOException,
			InvocationTargetException, InterruptedException,
			CSVUtils2.LineCountNotDoneException, CSVUtils2.ColumnCountNotDoneException,
			CSVUtils2.SeparatorNotParsedException, CSVUtils2.DelimiterNotParsedException,
			CSVUtils2.CannotOpenFileException, CSVUtils2.HeadersNotParsedException,
			CSVUtils2.CommentsNotParsedException
	{
		// Empty or missing paths return quietly, keeping the previous preview and parse state.
		if (textInput.getText().isEmpty())
			return;

		File inputFile = new File(textInput.getText());
		if (!inputFile.exists())
			return;

		// A null preview means the file could not be read, so the old preview text stays.
		String preview = getPreview(textInput.getText());
		if (preview != null)
			textPreview.setText(preview);

		boolean isGFF = false;

		// If gff file
		String extension = FilenameUtils.getExtension(textInput.getText());
		// The case-insensitive match means "a.GFF" also counts; GFF input is parsed without a
		// header row and with the separator combo locked.
		if (extension.equalsIgnoreCase("gff"))
		{
			isGFF = true;
			buttonHeaders.setSelection(false);
			buttonHeaders.setEnabled(false);
			comboFieldSeparator.setEnabled(false);
		}
		else if (!buttonHeaders.getEnabled())
		{
			// Restores the defaults only when leaving the GFF state, so a user's header choice for
			// ordinary files is not reset on every edit.
			buttonHeaders.setSelection(true);
			buttonHeaders.setEnabled(true);
			comboFieldSeparator.setEnabled(true);
		}

		// Use my utils with comments filter
		csvUtils = CSVUtils2.createNewUtils(textInput.getText(),
				buttonHeaders.getSelection(), isGFF);
		// Must finish before the getters below, which read the detected separator, delimiter and
		// headers.
		csvUtils.parse();

		// Update UI
		switch (csvUtils.getSeparator())
		{
		// Maps each detected separator to its fixed combo position; any other character falls back
		// to index 1, the same as ';'.
		case '\t':
			comboFieldSeparator.select(4);
			break;
		case ' ':
			comboFieldSeparator.select(5);
			break;
		case ',':
			comboFieldSeparator.select(3);
			break;
		case ':':
			comboFieldSeparator.select(2);
			break;
		case ';':
			comboFieldSeparator.select(1);
			break;
		default:
			comboFieldSeparator.select(1);
			break;
		}

		switch (csvUtils.getDelimiter())
		{
		// 'N' selects index 0; any unrecognised delimiter falls back to index 1, the same as '"'.
		case '"':
			comboFieldDelimiter.select(1);
			break;
		case '\'':
			comboFieldDelimiter.select(2);
			break;
		case 'N':
			comboFieldDelimiter.select(0);
			break;
		default:
			comboFieldDelimiter.select(1);
			break;
		}

		if (debug)
		{
			System.out.println("Autodetected separator: "
					+ csvUtils.getSeparator());
			System.out.println("Autodetected delimiter: "
					+ csvUtils.getDelimiter());
		}

		// Update combos items with headers
		listHeaders = csvUtils.getHeaders();
		// All four combos share one header array, so a column keeps the same index in each of
		// them.
		String[] arrayHeaders = listHeaders
				.toArray(new String[listHeaders.size()]);

		comboQueryColumn.setItems(arrayHeaders);
		comboSubjectColumn.setItems(arrayHeaders);
		comboScoreColumn.setItems(arrayHeaders);
		comboEvalueColumn.setItems(arrayHeaders);

		// Each helper preselects a likely column in its combo from the header names just loaded.
		DialogUtils.autodetectComboQuery(comboQueryColumn);
		DialogUtils.autodetectComboSubject(comboSubjectColumn);
		DialogUtils.autodetectComboScore(comboScoreColumn);
		DialogUtils.autodetectComboEvalue(comboEvalueColumn);
	}

	private String getPreview(String fileName)
	{
		StringBuilder sBuilder = new StringBuilder();

		// At most ten non-comment lines are shown, keeping the preview cheap for large files.
		final int MAX_LINES = 10;
		File csvFile = new File(fileName);
		try
		{
			BufferedReader bReader = new BufferedReader(new FileReader(csvFile));
			try
			{
				String line;
				int counter = 0;

				// The counter test comes after readLine, so the eleventh line is read but not used
				// before the loop ends.
				while ((line = bReader.readLine()) != null
						&& counter < MAX_LINES)
				{
					// Lines whose first character is '#' are skipped and do not count toward the
					// limit.
					if (line.indexOf("#") == 0)
					{
						continue;
					}
					sBuilder.append(line);
					sBuilder.append("\n");
					counter++;
				}

				// The ellipsis is added whenever at least one line was shown, even for a file that
				// has fewer than ten lines.
				if (counter > 0)
				{
					sBuilder.append("...");
				}
			} finally
			{
				bReader.close();
			}

		} catch (Exception e)
		{
			if(debug)
				e.printStackTrace();
			// Any read failure gives null, which updatePreview treats as "leave the preview as it
			// is".
			return null;
		}

		return sBuilder.toString();
	}

	private CSVEditorInput openMultiHitFileWithComment(String multiHitPath,
			File inputFile, char separator, char delimiter, boolean hasHeaders,
			boolean isTemporary)
	{

		if (debug)
			System.out.println("Singlehit file with associated multihit file in comment: "
					+ multiHitPath);

		CSVEditorInput input = new CSVEditorInput(inputFile,
				separator, delimiter, hasHeaders, isTemporary);

		File multiHitFile = new File(multiHitPath);
		// A recorded multihit path that is missing or unreadable degrades to a plain single-hit
		// input instead of failing.
		if (multiHitFile.exists() && multiHitFile.canRead())
		{
			input.setMultiHit(true);
			input.setMultiHitFile(multiHitFile);
		} else
		{
			input.setMultiHit(false);
			input.setMultiHitFile(null);
		}

		return input;
	}

	private CSVEditorInput openMultiHitFileNew(File inputFile,
			String newMultiHitName, String initialName, char separator,
			char delimiter, boolean hasHeaders) throws IOException,
			InvocationTargetException, InterruptedException
	{

		if (debug)
			System.out.println("Multihit file with repeated queries");

		// Copies the input to the _multiHit path inside a forked, non-cancellable progress dialog.
		File newMultiHitFile = new File(newMultiHitName);

		try
		{
			FileCopierRunnable copyRunnable = new FileCopierRunnable(inputFile,
					newMultiHitFile);

			new ProgressMonitorDialog(this.getShell()).run(true, false,
					copyRunnable);

		} catch (Exception e1)
		{
			MessageDialog.openError(getShell(), "Multi Hit file",
					"Error renaming multihit worksheet file");
			e1.printStackTrace();
			// The error dialog is shown here, and the wrapped IOException then also reaches
			// okPressed's catch, which shows a second error.
			throw new IOException("Error renaming multihit worksheet file", e1);
		}

		// From here on, inputFile means the copy; that copy is parsed and later linked as the
		// multihit file.
		inputFile = new File(newMultiHitName);

		// Replaces the preview's parser, so later calls in okPressed, such as getLineCount, read
		// the copy.
		this.csvUtils = CSVUtils2.createNewUtils(inputFile,
				buttonHeaders.getSelection());

		if (debug)
		{
			System.out.println("Updating input files");
			System.out.println("Query index: "
					+ columnQueryIndex);
			System.out.println("Subject index: "
					+ columnSubjectIndex);
			System.out.println("Score index: "
					+ columnScoreIndex);
			System.out.println("Evalue index: "
					+ columnEvalueIndex);
		}

		ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());

		// Forked and cancellable; parse and filter failures are wrapped as
		// InvocationTargetException and rethrown by run to okPressed.
		dialog.run(true, true, new IRunnableWithProgress()
		{

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException
			{
				try
				{
					// The total work is unknown, so the progress bar shows no fixed amount of
					// work.
					monitor.beginTask("Parsing multihit file", IProgressMonitor.UNKNOWN);
					try
					{
						// Parse errors are printed and stop the operation before filtering.
						csvUtils.parse();
					} catch (Exception e)
					{
						e.printStackTrace();
						throw new InvocationTargetException(e);
					}
					System.out.println("Entra aqu\u00ed ----------------------------------------");
					try
					{
						// Write the best-match file to the initial name
						csvUtils.filterMultiHitBufferedBestDescription(
								columnQueryIndex,
								columnSubjectIndex,
								columnScoreIndex,
								columnEvalueIndex, initialName);

					} catch (Exception ex)
					{
						ex.printStackTrace();
						throw new InvocationTargetException(ex);
					}
				} finally
				{
					monitor.done();
				}
			}
		});

		// The editor opens at the original absolute path, where the filter wrote its output, while
		// the copy is kept as the multihit file.
		CSVEditorInput input = new CSVEditorInput(new File(initialName),
				separator, delimiter, buttonHeaders.getSelection(), false);

		input.setMultiHit(true);
		input.setMultiHitFile(inputFile);

		return input;
	}

	class BrowseInputListener implements SelectionListener
	{

		/**
		 * Default selection, such as pressing Enter on the button, deliberately does nothing.
		 */
		@Override
		public void widgetDefaultSelected(SelectionEvent e)
		{

		}

		@Override
		public void widgetSelected(SelectionEvent e)
		{
			browseInput();
			try
			{
				// Runs again after browseInput; failures here are shown to the user as a message,
				// not just printed.
				updatePreview();
			} catch (Exception ex)
			{
				MessageDialog.openInformation(getShell(),
						"Worksheet preview",
						"Cannot generate worksheet preview");
				if(debug)
					ex.printStackTrace();
			}
		}
	}

}
