/*
 * A modal dialog that lets the user pick columns of the editor's table and chart options, then
 * adds one distribution chart per selected column to a statistics view. createDialogArea builds
 * the column list and five radio or colour groups, keeping the widgets in fields that okPressed
 * and the graph methods read later, so those fields exist only after create() has run. On OK the
 * view is opened and every selected column is checked for non-numeric cells, stopping at the first
 * bad one. Each valid column then goes to createGraphLog or createGraphSimple, which build a
 * StatisticsModel dataset inside a progress dialog and hand it to the view.
 */
package com.calvetro.csveditor.dialogs.statistics;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.StatisticsModel;
import com.calvetro.csveditor.views.StatsView;
import com.calvetro.e3utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;

public class StatisticsDistributionDialog extends TitleAreaDialog {

  /**
   * Shown both as the title and as the message line by create().
   */
  public final static String TITLE = "Append Statistics data to current worksheet";
  public static String[] SMOOTHFACTOR = {"Auto", "1", "2", "5", "10", "15", "20"};

  /**
   * Holds display names from the editor; okPressed maps each selected name back to a model column
   * index through getColumnIndexForName.
   */
  private List listColumns;
  private Button buttonLogEvalue;
  private Button buttonSimpleDistribution;
  private Button buttonColor;

  private CSVEditor csvEditor;
  /**
   * Stays null until the user confirms a colour in the ColorDialog and is passed as is to every XY
   * graph; pie graphs never receive it.
   */
  private RGB rgbRow;
  private Label labelColor;
  /**
   * Fixed at 2.0 in this class and passed as the smoothing argument to both dataset generators.
   */
  private double smooth = 2.0;
  /**
   * Assigned in okPressed before any graph method runs, because the progress runnables dereference
   * it.
   */
  private StatsView statsView;
  private Button buttonTypePie;
  private Button buttonTypeBarplot;
  private Button buttonLayoutHorizontal;
  private Button buttonLayoutVertical;
  private Button buttonDimensions2D;
  private Button buttonDimensions3D;

  /**
   * Only keeps the editor; no widget exists until create() builds the dialog area.
   */
  public StatisticsDistributionDialog(Shell parentShell, CSVEditor csvEditor) {
    super(parentShell);
    this.csvEditor = csvEditor;
  }

  @Override
  public void create() {
    // super.create() builds the dialog area and the button bar, so the title, message and OK
    // button can only be set after it returns.
    super.create();
    setTitle(TITLE);
    setMessage(TITLE);
    // OK starts enabled even with no column selected; then the loop in okPressed does nothing and
    // the dialog just closes.
    getButton(IDialogConstants.OK_ID).setEnabled(true);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    getShell().setText("Statistics");
    Composite compositeParent = (Composite) super.createDialogArea(parent);
    compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
    Composite composite = new Composite(compositeParent, SWT.NONE);
    // FormLayout attaches each control to ones created before it, so the creation order below
    // decides the placement and must keep attachment targets first.
    FormLayout layout = new FormLayout();
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    composite.setLayout(layout);
    //Select text
    Label label = new Label(composite, SWT.NONE);
    label.setText("Select data columns.");
    FormData layoutData = new FormData();
    layoutData.top = new FormAttachment(0, 0);
    layoutData.left = new FormAttachment(0, 0);
    label.setLayoutData(layoutData);
    //Data columns
    Label labelName = new Label(composite, SWT.NONE);
    labelName.setText("Data columns: ");
    layoutData = new FormData();
    layoutData.top = new FormAttachment(label, 10);
    layoutData.left = new FormAttachment(0, 0);
    labelName.setLayoutData(layoutData);

    //Data columns selection items
    listColumns = new List(composite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL);
    listColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
    layoutData = new FormData();
    // The list's top lines up with the "Data columns" label and sits 4 pixels to its right.
    layoutData.top = new FormAttachment(labelName, 0, SWT.TOP);
    layoutData.left = new FormAttachment(labelName, 4);
    layoutData.height = 300;
    layoutData.width = 300;
    listColumns.setLayoutData(layoutData);

    Label labelMultiple = new Label(composite, SWT.NONE);
    labelMultiple.setText("Multiple column selection by Ctrl+click or Cmd+click");
    layoutData = new FormData();
    layoutData.top = new FormAttachment(listColumns, 4);
    layoutData.left = new FormAttachment(listColumns, 0, SWT.LEFT);
    labelMultiple.setLayoutData(layoutData);

    // The options group sits 20 pixels below the selection hint, flush with the left margin.
    Group groupShow = createShowGroup(composite, SWT.NONE);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(labelMultiple, 20);
    layoutData.left = new FormAttachment(0, 0);
    layoutData.width = 320;
    groupShow.setLayoutData(layoutData);

    // Top and bottom are attached to the options group so both groups get the same height, with
    // the colour group 20 pixels to its right.
    Group compositeColor = createColorGroup(composite, SWT.NONE);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(groupShow, 0, SWT.TOP);
    layoutData.left = new FormAttachment(groupShow, 20);
    layoutData.bottom = new FormAttachment(groupShow, 0, SWT.BOTTOM);
    layoutData.width = 320;
    compositeColor.setLayoutData(layoutData);

    // Plot type goes below the options group, layout to the right of plot type, and dimensions
    // below plot type.
    Group compositeType = createTypeGroup(composite, SWT.NONE);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(groupShow, 10);
    layoutData.left = new FormAttachment(groupShow, 0, SWT.LEFT);
    layoutData.width = 320;
    compositeType.setLayoutData(layoutData);

    Group compositeLayout = createLayoutGroup(composite, SWT.NONE);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(compositeType, 0, SWT.TOP);
    layoutData.left = new FormAttachment(compositeType, 10);
    layoutData.width = 320;
    compositeLayout.setLayoutData(layoutData);

    Group compositeDimensions = createDimensionsGroup(composite, SWT.NONE);
    layoutData = new FormData();
    layoutData.top = new FormAttachment(compositeType, 10);
    layoutData.left = new FormAttachment(compositeType, 0, SWT.LEFT);
    layoutData.width = 320;
    compositeDimensions.setLayoutData(layoutData);

    // With an "e-value" column present, the last item named exactly "Similarity" is pre-selected,
    // or item 0 if none matches; for items [A, Similarity, B] index 1 is selected.
    if (csvEditor.getColumnIndexForName("e-value") >= 0) {
      String[] columnNames = listColumns.getItems();
      int similarityIndex = 0;
      for (int i = 0; i < columnNames.length; i++) {
        if (columnNames[i].contentEquals("Similarity")) {
          similarityIndex = i;
        }
      }
      listColumns.select(similarityIndex);
    } else {
      buttonSimpleDistribution.setText("Simple distribution");
    }
    // Listeners are added after the pre-selection, so validate() does not run for it and OK keeps
    // the state set in create().
    addListeners();
    return compositeParent;
  }

  /**
   * 2D is selected by default; only the pie branch of createGraphSimple reads the 3D button.
   */
  private Group createDimensionsGroup(Composite parent, int style) {
    Group group = new Group(parent, style);
    group.setText("Graphic type:");
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    group.setLayout(layout);

    this.buttonDimensions2D = new Button(group, SWT.RADIO);
    buttonDimensions2D.setText("2D");
    buttonDimensions2D.setSelection(true);
    buttonDimensions2D.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    this.buttonDimensions3D = new Button(group, SWT.RADIO);
    buttonDimensions3D.setText("3D");
    buttonDimensions3D.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    return group;
  }
  /**
   * Bar is the default; createGraphSimple chooses between an XY bar graph and a pie graph from
   * this button, while createGraphLog ignores it.
   */
  private Group createTypeGroup(Composite parent, int style) {
    Group group = new Group(parent, style);
    group.setText("Plot type:");
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    group.setLayout(layout);

    this.buttonTypeBarplot = new Button(group, SWT.RADIO);
    buttonTypeBarplot.setText("Bar");
    buttonTypeBarplot.setSelection(true);
    buttonTypeBarplot.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    this.buttonTypePie = new Button(group, SWT.RADIO);
    buttonTypePie.setText("Pie");
    buttonTypePie.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));


    return group;
  }
  /**
   * Vertical is the default; only the bar branch of createGraphSimple reads the horizontal button,
   * and the log graph is always vertical.
   */
  private Group createLayoutGroup(Composite parent, int style) {
    Group group = new Group(parent, style);
    group.setText("Layout:");
    GridLayout layout = new GridLayout(2, false);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    group.setLayout(layout);

    this.buttonLayoutVertical = new Button(group, SWT.RADIO);
    buttonLayoutVertical.setText("Vertical");
    buttonLayoutVertical.setSelection(true);
    buttonLayoutVertical.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    this.buttonLayoutHorizontal = new Button(group, SWT.RADIO);
    buttonLayoutHorizontal.setText("Horizontal");
    buttonLayoutHorizontal.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    return group;
  }

  /**
   * Simple distribution is the default; okPressed tests the log button first and the simple button
   * second.
   */
  private Group createShowGroup(Composite parent, int style) {

    Group group = new Group(parent, style);
    group.setText("Options");
    GridLayout layout = new GridLayout(1, true);
    layout.marginHeight = 10;
    layout.marginWidth = 10;
    group.setLayout(layout);

    this.buttonSimpleDistribution = new Button(group, SWT.RADIO);
    buttonSimpleDistribution.setText("Simple distribution");
    buttonSimpleDistribution.setSelection(true);

    this.buttonLogEvalue = new Button(group, SWT.RADIO);
    buttonLogEvalue.setText("Log eValue Distribution");
    buttonLogEvalue.setSelection(false);

    return group;
  }

  /**
   * A push button opens a ColorDialog and a 20 by 20 label shows the current colour as its
   * background.
   */
  private Group createColorGroup(Composite parent, int style) {
    final Group composite = new Group(parent, style);
    composite.setText("Graph color");
    GridLayout layout = new GridLayout(2, true);
    layout.marginWidth = 10;
    composite.setLayout(layout);

    this.buttonColor = new Button(composite, SWT.PUSH);
    buttonColor.setText("Select");

    // The swatch starts at 255, 80, 80, but rgbRow is not set from it, so graphs receive null
    // until the user picks a colour.
    Color barColor = new Color(composite.getDisplay(), 255, 80, 80);
    labelColor = new Label(composite, SWT.NONE);
    labelColor.setBackground(barColor);
    GridData layoutData = new GridData();
    layoutData.heightHint = 20;
    layoutData.widthHint = 20;
    labelColor.setLayoutData(layoutData);
    barColor.dispose();

    buttonColor.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        ColorDialog dlg = new ColorDialog(composite.getShell());
        // The dialog opens at the swatch's current colour.
        dlg.setRGB(labelColor.getBackground().getRGB());
        dlg.setText("Graph Color");
        RGB rgb = dlg.open();
        // open() returns null on cancel, leaving rgbRow and the swatch unchanged.
        if (rgb != null) {
          rgbRow = rgb;
          Color colorImage = new Color(composite.getDisplay(), rgbRow);
          labelColor.setBackground(colorImage);
          colorImage.dispose();
        }
      }
    });
    return composite;
  }

  @Override
  protected void okPressed() {
    IViewPart viewPart = null;
    try {
      // If the view cannot be initialised an error is shown and the method returns without
      // super.okPressed(), so the dialog stays open; a null part does the same silently.
      viewPart = WorkspaceUtils.showView("com.calvetro.gydbpro.views.StatsView");
    } catch (PartInitException e) {
      MessageDialog.openError(getShell(), "Statistics", "Cannot find any active worksheet");
      return;
    }
    if (viewPart == null) {
      return;
    }
    // The part opened by that id is cast to StatsView.
    statsView = (StatsView) viewPart;
    // Columns are processed in list order, each with its own progress dialog and graph.
    for (final String columnName : listColumns.getSelection()) {
      // The returned row index is used as the first row holding a non-numeric value, with -1
      // meaning none; the row is selected and scrolled into view, then the dialog closes, keeping
      // graphs already added for earlier columns. For selection [A, B] with a bad value in B's row
      // 7, A's graph is added, the warning names row 7, and B gets no graph.
      int alphaIndex = csvEditor.getEditorUtils2().hasAlphabeticalValuesInColumn(csvEditor.getColumnIndexForName(columnName));
      if (alphaIndex != -1) {
        MessageDialog.openWarning(getShell(), "Statistics", "Invalid numerical value in row: " + alphaIndex + ". Please, check this value.");
        // Any failure while selecting the row is ignored so the dialog still closes.
        try {
          csvEditor.getTable().select(alphaIndex);
          csvEditor.getTable().showSelection();
        } catch (Exception e) {
        }
        super.okPressed();
        return;
      }
      if (buttonLogEvalue.getSelection()) {
        createGraphLog(columnName);
      } else if (buttonSimpleDistribution.getSelection()) {
        createGraphSimple(columnName);
      }
    }
    // Reached only when every selected column passed the check.
    super.okPressed();
  }

  /**
   * Builds a bar or pie distribution for one column. The progress dialog runs the runnable on the
   * UI thread (fork false) and cancelable, so the radio buttons can be read inside it and the
   * monitor is handed to the model.
   */
  private void createGraphSimple(final String columnName) {
    try {
      new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {

        public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
          // A fresh model per column keeps getXLabel tied to the dataset just generated.
          StatisticsModel statsModel = new StatisticsModel();
          final int columnStats = csvEditor.getColumnIndexForName(columnName);
          System.out.println("entra en simple");
          try {
            PlotOrientation orientation = PlotOrientation.VERTICAL;
            if (buttonLayoutHorizontal.getSelection()) {
              orientation = PlotOrientation.HORIZONTAL;
            }
            if (buttonTypeBarplot.getSelection()) {
              System.out.println("barras");
              // The column name comes from a second name array at position columnStats - 2, so
              // model index 5 reads element 3.
              XYDataset xyDataset = statsModel.generateSimpleDistributionDataset((java.util.List) csvEditor.getModel(),
                                                                                 csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, false)[columnStats - 2], columnStats,
                                                                                 smooth, columnName, monitor);
              // The x-axis title is the column name, with the scaling when one applied, and the
              // y-axis title is "Sequences"; the colour is rgbRow, which may be null.
              statsView.addXYGraph(columnName + " distribution", columnName + " distribution", xyDataset, statsModel.getXLabel(), "Sequences", orientation,
                                   false, true, false, rgbRow);
            } else {
              System.out.println("pastel");
              // The pie graph takes its 3D flag from the dimensions group.
              PieDataset pieDataset = statsModel.generatePieDataset((java.util.List) csvEditor.getModel(),columnStats,10,0,monitor);
              statsView.addPieGraph(columnName + " distribution", pieDataset, columnName, true, true, false, buttonDimensions3D.getSelection());
            }
          } catch (NumberFormatException ex) {
            MessageDialog.openWarning(getShell(), "Numerical statistics", "Number format error in selected column:" + ex.getMessage());
          } catch (NullPointerException ex) {
            MessageDialog.openWarning(getShell(), "Numerical statistics", "Cannot not create statistics tab: " + ex.getMessage());
          } catch (StatisticsModel.StatisticsTooSmallNumberException e) {
            MessageDialog.openWarning(getShell(), "Numerical statistics", "Sorry. You should use log distribution function for these values");
          }
        }
      });
    } catch (InvocationTargetException e) {
      MessageDialog.openWarning(getShell(), "Numerical statistics", "Cannot not create statistics tab: " + e.getTargetException());
      e.printStackTrace();
    } catch (InterruptedException e) {
    }
  }

  /**
   * Builds an XY e-value distribution for one column, always vertical and with no plot-type
   * choice; a null dataset is reported as a warning instead of a graph.
   */
  private void createGraphLog(final String columnName) {
    try {
      try {
        new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress() {

          public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            StatisticsModel statsModel = new StatisticsModel();
            final int columnStats = csvEditor.getColumnIndexForName(columnName);
            System.out.println("Entra en log");
            // This generator takes the model column index and smoothing directly, with no lookup
            // in the name array.
            XYDataset xyDataset = statsModel.generateEValueDataset((java.util.List) csvEditor.getModel(), columnStats, smooth, monitor);
            if (xyDataset != null) {
              statsView.addXYGraph(columnName + " distribution", columnName + " distribution", xyDataset, columnName, "Sequences",
                                   PlotOrientation.VERTICAL, false, true, false, rgbRow);
            } else {
              MessageDialog.openWarning(getShell(), "Numerical statistics", "Cannot not create dataset for selected column");
            }
          }
        });
      } catch (InvocationTargetException e) {
        // A failure inside the runnable is reported as "Invalid arguments" and its stack trace
        // printed.
        MessageDialog.openInformation(getShell(), "Evalue statistics", "Invalid arguments");
        e.printStackTrace();
      } catch (InterruptedException e) {
      }
    } catch (NumberFormatException ex) {
      // The outer catches turn number-format and null-pointer exceptions reaching this level into
      // warnings.
      MessageDialog.openWarning(getShell(), "Numerical statistics", "Number format error in selected column:" + ex.getMessage());
    } catch (NullPointerException ex) {
      MessageDialog.openWarning(getShell(), "Numerical statistics", "Cannot not create dataset for selected column");
    }
  }

  /**
   * Only list selection changes trigger validation; switching radio buttons does not.
   */
  private void addListeners() {
    listColumns.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        validate();
      }
    });
  }

  /**
   * OK is disabled and the error cleared first, then OK is re-enabled only when at least one
   * column is selected; getSelectionIndex() returns -1 for an empty selection.
   */
  private boolean validate() {
    getButton(IDialogConstants.OK_ID).setEnabled(false);
    setErrorMessage(null);
    if (listColumns.getSelectionIndex() == -1) {
      setErrorMessage("Select data column");
      return false;
    }
    getButton(IDialogConstants.OK_ID).setEnabled(true);
    return true;
  }

  /**
   * Keeps the names whose model column is detected as type 1, in list order; for [Id, Score] with
   * only Score of type 1 the result is [Score]. Names that map to no column (-1) are skipped, and
   * a null name array gives null.
   */
  private String[] getNumericalColumns(CSVEditor csvEditor) {
    String[] columnNames = csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true);
    if (columnNames == null) {
      return null;
    }
    ArrayList<String> numericColumnList = new ArrayList<String>();
    for (int i = 0; i < columnNames.length; i++) {
      int columnModelIndex = csvEditor.getColumnIndexForName(columnNames[i]);
      if (columnModelIndex != -1) {
        int columnType = csvEditor.detectDataTypeForColumn(columnModelIndex);
        // type 1 marks a numeric column
        if (columnType == 1) {
          numericColumnList.add(columnNames[i]);
        }
      }
    }
    return numericColumnList.toArray(new String[numericColumnList.size()]);
  }
}
