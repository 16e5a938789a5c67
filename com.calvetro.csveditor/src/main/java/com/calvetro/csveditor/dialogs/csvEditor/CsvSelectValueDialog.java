/*
 * Splits the editor table's rows by a numeric cutoff in one chosen column into higher, lower and
 * no-hit groups, then colors each group and optionally checks its rows. createDialogArea builds
 * the cutoff field, the column combo and the color group, then wires the color pickers. okPressed
 * validates the cutoff, and run() then runs three progress dialogs in sequence: classifying the
 * rows, coloring them, then checking them. The field listMatches carries the three row lists
 * between these steps in the order higher, lower, no hit, and the color, label and flag arrays
 * passed later follow that same order.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csvUtils.WorksheetUtils;
import com.calvetro.csveditor.dialogs.CustomColorDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.csvEditor.CsvCheckRowsMultipleRunnable;
import com.calvetro.csveditor.jobs.csvEditor.CsvColorRowsMultipleRunnable;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CsvSelectValueDialog extends Dialog {

	public static final String TITLE = "Select by expect or statistics";

	/**
	 * Width hint for the three color swatch labels.
	 */
	private final int BUTTON_WIDTH = 20;
	private Text textValue;
	private Label buttonLower;
	private Label buttonHigher;
	private Label buttonNohit;
	private int[] searchIndices = null;
	private Combo comboColumns;
	private RGB rgbLower;
	private RGB rgbHigher;
	private RGB rgbNohit;
	/**
	 * Shared with CustomColorDialog; the pickers use one selection index for both arrays, so
	 * rgbArray[i] and imageArray[i] always describe the same color.
	 */
	private RGB[] rgbArray = CustomColorDialog.rgbArray;
	private Image[] imageArray = CustomColorDialog.imageArray;
	private CSVEditor csvEditor;
	private Button buttonSelectLower;
	private Button buttonSelectHigher;
	private Button buttonSelectNohit;
	/**
	 * Row indices produced by filterByValue, in the order higher, lower, no hit; it is replaced at
	 * the start of each run.
	 */
	private List<List<Integer>> listMatches;
	/**
	 * Default-locale formatter, used only for the row counts in the progress text.
	 */
	private NumberFormat numberFormat = NumberFormat.getInstance();

	public CsvSelectValueDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	/**
	 * Lays out a two-column grid: cutoff field, separator spanning both columns, column combo,
	 * then the colors group spanning both columns.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Base container
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText(TITLE);
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		// Value
		Label labelValue = new Label(composite, SWT.NONE);
		labelValue.setText("Value cutoff:");
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		labelValue.setLayoutData(layoutData);
		textValue = new Text(composite, SWT.SINGLE | SWT.BORDER);
		layoutData = new GridData();
		layoutData.widthHint = 100;
		textValue.setLayoutData(layoutData);
		textValue.setFocus();

		// Separator
		Label separator = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		separator.setLayoutData(layoutData);

		// Column
		Label labelColumn = new Label(composite, SWT.NONE);
		labelColumn.setText("In column:");
		layoutData = new GridData();
		labelColumn.setLayoutData(layoutData);
		comboColumns = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		comboColumns.setItems(csvEditor.getEditorUtils2()
				.getColumnNamesAsArray(true, false, true));
		int evalColumn = csvEditor.getEvalueColumn();
		// -1 means no evalue column. Any other value is a table column, selected by its name.
		if (evalColumn != -1) {
			// The table column's header text is looked up in the combo; if the name is absent,
			// indexOf gives -1, which SWT's select ignores, leaving the combo empty.
			comboColumns.select(comboColumns.indexOf(csvEditor.getTable().getColumn(evalColumn).getText()));
		}

		layoutData = new GridData();
		comboColumns.setLayoutData(layoutData);

		// Colors
		Group groupColors = createColorsGroup(composite, SWT.NONE);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		groupColors.setLayoutData(layoutData);

		composite.pack();
		// Must come after createColorsGroup, since the listeners attach to the swatch labels
		// created there.
		addListeners();
		return composite;
	}

	/**
	 * Builds three rows in a three-column grid, each with a caption, a bordered swatch label and a
	 * check box; every swatch starts at color index 0.
	 */
	private Group createColorsGroup(Composite parent, int style) {
		Group group = new Group(parent, style);
		group.setText("Select row colors:");
		GridLayout layout = new GridLayout(3, false);
		group.setLayout(layout);
		
		// Lower values
		Label labelLower = new Label(group, SWT.NONE);
		labelLower.setText("Lower values:");
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		labelLower.setLayoutData(layoutData);
		buttonLower = new Label(group, SWT.BORDER);
		buttonLower.setImage(imageArray[0]);
		rgbLower = rgbArray[0];
		layoutData = new GridData();
		layoutData.widthHint = BUTTON_WIDTH;
		buttonLower.setLayoutData(layoutData);
		buttonSelectLower = new Button(group, SWT.CHECK);
		buttonSelectLower.setText("Check rows");
		buttonSelectLower.setSelection(false);
		buttonSelectLower.setToolTipText("Click here to select color");
		layoutData = new GridData();
		layoutData.horizontalIndent = 20;
		buttonSelectLower.setLayoutData(layoutData);
		
		// Higher values
		Label labelHigher = new Label(group, SWT.NONE);
		labelHigher.setText("Higher values:");
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		labelHigher.setLayoutData(layoutData);
		buttonHigher = new Label(group, SWT.BORDER);
		buttonHigher.setImage(imageArray[0]);
		rgbHigher = rgbArray[0];
		layoutData = new GridData();
		layoutData.widthHint = BUTTON_WIDTH;
		buttonHigher.setLayoutData(layoutData);
		buttonSelectHigher = new Button(group, SWT.CHECK);
		buttonSelectHigher.setSelection(false);
		buttonSelectHigher.setText("Check rows");
		buttonSelectHigher.setToolTipText("Click here to select color");
		layoutData = new GridData();
		layoutData.horizontalIndent = 20;
		buttonSelectHigher.setLayoutData(layoutData);
		
		// No hit
		Label labelNohit = new Label(group, SWT.NONE);
		labelNohit.setText("No hit:");
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		labelNohit.setLayoutData(layoutData);
		buttonNohit = new Label(group, SWT.BORDER);
		buttonNohit.setImage(imageArray[0]);
		rgbNohit = rgbArray[0];
		layoutData = new GridData();
		layoutData.widthHint = BUTTON_WIDTH;
		buttonNohit.setLayoutData(layoutData);
		buttonSelectNohit = new Button(group, SWT.CHECK);
		buttonSelectNohit.setSelection(false);
		buttonSelectNohit.setText("Check rows");
		buttonSelectNohit.setToolTipText("Click here to select color");
		layoutData = new GridData();
		layoutData.horizontalIndent = 20;
		buttonSelectNohit.setLayoutData(layoutData);
		return group;
	}

	/**
	 * Each swatch opens a CustomColorDialog on mouse release; on cancel nothing changes, otherwise
	 * the chosen index updates the swatch image and the stored RGB together.
	 */
	private void addListeners() {
		// Color dialog
		buttonLower.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				CustomColorDialog dialog = new CustomColorDialog(getShell());
				int res = dialog.open();
				if (res == Dialog.CANCEL) {
					return;
				}
				int selection = dialog.getSelectedRGB();
				buttonLower.setImage(imageArray[selection]);
				rgbLower = rgbArray[selection];
				dialog.close();
			}

		});
		buttonHigher.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				CustomColorDialog dialog = new CustomColorDialog(getShell());
				int res = dialog.open();
				if (res == Dialog.CANCEL) {
					return;
				}
				int selection = dialog.getSelectedRGB();
				buttonHigher.setImage(imageArray[selection]);
				rgbHigher = rgbArray[selection];
				dialog.close();
			}

		});
		buttonNohit.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				CustomColorDialog dialog = new CustomColorDialog(getShell());
				int res = dialog.open();
				if (res == Dialog.CANCEL) {
					return;
				}
				int selection = dialog.getSelectedRGB();
				buttonNohit.setImage(imageArray[selection]);
				rgbNohit = rgbArray[selection];
				dialog.close();
			}

		});
	}

	/**
	 * Rewrites the field itself, so the parse in run() reads the same normalized text; for example
	 * "0,05" becomes "0.05" and parses to 0.05.
	 */
	private boolean validateValue() {
		// Replace comma
		textValue.setText(textValue.getText().replace(",", "."));
		try {
			Double.parseDouble(textValue.getText());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Shows a warning and returns false when the cutoff is not a number; the dialog stays open
	 * because okPressed returns early.
	 */
	private boolean validate() {
		boolean valid = true;
		if (!validateValue()) {
			MessageDialog.openWarning(getShell(), "Select by value",
					"Not valid number format");
			valid = false;
		}
		return valid;
	}

	/**
	 * The dialog closes with OK only after both validation and all three steps of run() succeed.
	 */
	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}

		// A failure or cancel in run() is reported, and the dialog stays open.
		try {
			run();
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(getShell(), "Select by value",
					"Select by value did not complete. Rows may be only partly colored or checked.");
			return;
		}
		super.okPressed();
	}

	private void run() throws InvocationTargetException, InterruptedException,
			NumberFormatException {
		// Taken once and passed to both the color and the check runnables, so both receive the
		// same value.
		long timestamp=System.currentTimeMillis();
		
		listMatches = new ArrayList<List<Integer>>();
		// Reads the combo and text widgets directly, which works because this operation is run
		// without forking, on the UI thread.
		IRunnableWithProgress operation = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				String columnName = comboColumns.getText();
				int columnModelIndex = csvEditor
						.getColumnIndexForName(columnName);
				listMatches = filterByValue(columnModelIndex,
						Double.parseDouble(textValue.getText()),
						comboColumns.getText(), monitor);
			}

		};
		// fork is false and the dialog is cancelable; an InterruptedException or
		// InvocationTargetException thrown here ends run() before any coloring starts.
		new ProgressMonitorDialog(getShell()).run(false, true, operation);

		// Colors
		Color[] arrayColor = new Color[3];
		arrayColor[0] = new Color(getShell().getDisplay(), rgbHigher);
		arrayColor[1] = new Color(getShell().getDisplay(), rgbLower);
		arrayColor[2] = new Color(getShell().getDisplay(), rgbNohit);
		CsvColorRowsMultipleRunnable colorRunnable = new CsvColorRowsMultipleRunnable(
				csvEditor, listMatches, arrayColor, timestamp);
		// Unlike the other two steps, coloring is run with fork true, so it runs outside the UI
		// thread.
		new ProgressMonitorDialog(getShell()).run(true, true, colorRunnable);

		// Check rows
		CsvCheckRowsMultipleRunnable checkMultipleRunnable = 
				new CsvCheckRowsMultipleRunnable(	csvEditor, 
										listMatches, 
										new String[] { "Higher values",
														"Lower values",
														"No hit" },
										new boolean[] {	buttonSelectHigher.getSelection(),
														buttonSelectLower.getSelection(),
														buttonSelectNohit.getSelection() },
										timestamp);
		// The labels and check-box flags are in the same higher, lower, no hit order as
		// listMatches; a flag of false is passed for a group whose box is unchecked.
		new ProgressMonitorDialog(getShell()).run(false, true, checkMultipleRunnable);
	}

	/**
	 * Only delegates to Dialog.open.
	 */
	public int open() {
		return super.open();
	}

	public int[] getSearchIndices() {
		return this.searchIndices;
	}

	/**
	 * Walks every table item in index order and reads the cell at column. Empty, null or
	 * unparseable cells go to no hit; a value at or below the threshold goes to lower, and
	 * anything else goes to higher. With threshold 0.01, cells "0.01", "0.02" and "" go to lower,
	 * higher and no hit. The result is a new list of three lists in the order higher, lower, no
	 * hit.
	 */
	public List<List<Integer>> filterByValue(int column, double threshold,
			String columnName, IProgressMonitor monitor) {
		try {
			int rowCount = csvEditor.getTable().getItemCount();

			List<List<Integer>> listMatches = new ArrayList<List<Integer>>();
			List<Integer> listHigher = new ArrayList<Integer>();
			List<Integer> listLower = new ArrayList<Integer>();
			List<Integer> listNoHit = new ArrayList<Integer>();
			listMatches.add(listHigher);
			listMatches.add(listLower);
			listMatches.add(listNoHit);
			// The task is declared as 100 units. With 40 rows, stepSize stays 1 and 40 units are
			// reported; with 250 rows, stepSize is 2 and worked(1) is called on every second row,
			// 125 times.
			int stepSize = 1;
			if (rowCount > 100) {
				stepSize = rowCount / 100;
			}
			int counterParsed = 0;
			monitor.beginTask("Select by value", 100);
			for (int i = 0; i < rowCount; i++) {
				int counter = i;
				// Cell value of the row in the selected column
				String cellValue = csvEditor.getTable().getItem(counter)
						.getText(column);
				// A blank cell is counted as no hit without any parse attempt.
				if (cellValue == null || cellValue.isEmpty()) {
					// No hit
					listNoHit.add(counter);
				} else {
					try {
						// The cell text passes through parseColValueAuto with the column name
						// before parsing, and a NumberFormatException from either call sends the
						// row to no hit.
						double value = Double.parseDouble(WorksheetUtils
								.parseColValueAuto(columnName, cellValue));
						// A value equal to the cutoff counts as lower.
						if (value <= threshold) {
							listLower.add(counter);
						} else {
							listHigher.add(counter);
						}
					} catch (NumberFormatException e) {
						// Value cannot be parsed
						listNoHit.add(counter);
						e.printStackTrace();
					}
				}

				// Update progress monitor
				counterParsed++;
				// counterParsed always equals i + 1 here, so the text shows the 1-based row
				// number.
				if (counterParsed % stepSize == 0) {
					monitor.worked(1);
					monitor.subTask("Reading row "
							+ numberFormat.format(i + 1) + " of "
							+ numberFormat.format(rowCount));
				}
			}
			return listMatches;
		} finally {
			// Runs even when reading a row throws, so the monitor is always closed.
			monitor.done();
		}
	}

}
