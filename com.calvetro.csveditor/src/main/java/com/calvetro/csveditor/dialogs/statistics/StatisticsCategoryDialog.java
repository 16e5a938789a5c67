/*
 * Provides a modal dialog where the user picks one or more worksheet columns and chart options,
 * then builds categorical bar or pie charts from the editor's rows and adds them to the statistics
 * view. createDialogArea builds the widgets and wires listeners that keep the orientation field,
 * the enabled state of the bar-only options and the OK button in line with the user's choices. On
 * OK, okPressed opens the statistics view, stores it, and sends each selected column by name to a
 * GO, EC, InterPro or generic chart builder. Each builder makes a fresh StatisticsModel, computes
 * datasets inside a cancelable ProgressMonitorDialog run on the UI thread, and passes the result
 * to the view. A failure or cancel on any column stops the loop and keeps the dialog open.
 */
package com.calvetro.csveditor.dialogs.statistics;

import com.calvetro.csveditor.dialogs.CustomColorDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.StatisticsModel;
import com.calvetro.csveditor.views.StatsView;
import com.calvetro.e3utils.WorkspaceUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;

public class StatisticsCategoryDialog extends TitleAreaDialog
{   
   /**
    * Used as the dialog title in create() and as the warning title for the generic-column branch
    * of okPressed.
    */
   private static final String TITLE = "Categorical statistics";
   public static final String[] CATEGORIES_VALUES = new String[] { "50", "40", "30", "20", "15", "10"};
   public static final String[] GO_CHARTS_OPTIONS = new String[] { "domDistrChart", "splitDomsChart", "annotDistrChart"};
   /**
    * Shared with CustomColorDialog, so the swatch images here are the same objects that dialog
    * uses; ColorMouseListener picks from this array by index.
    */
   private Image[] imageArray = CustomColorDialog.imageArray;
   /**
    * Multi-select list of column names; each selected entry becomes one chart run in okPressed, in
    * list order.
    */
   private List listColumns;
   private Text textMaxCategories;
   private Button buttonOrientationHorizontal;
   private Button buttonOrientationVertical;
   private Button buttonTypeBar;
   private Button buttonTypePie;
   private Button button2d;
   private Button button3d;
   private Button buttonColor;
   
   /**
    * Supplies both the column names shown in the list and the row model and column indexes passed
    * to every dataset builder.
    */
   private CSVEditor csvEditor;            
   /**
    * Set in okPressed before any generate method runs; the chart runnables read this field, so
    * they depend on that order.
    */
   private StatsView statsView;
   /**
    * Starts as HORIZONTAL to match the horizontal radio button that createLayoutGroup preselects;
    * switchOrientation keeps it in step afterwards.
    */
   private PlotOrientation plotOrientation = PlotOrientation.HORIZONTAL;
   /**
    * Bar color chosen by the user; it stays null until a color is picked in the color dialog or
    * through ColorMouseListener, and is passed as is to every addBarGraph call.
    */
   private RGB rgbRow;
   /**
    * Parallel to imageArray: the same index gives a swatch image there and its RGB value here.
    */
   private RGB[] rgbArray = CustomColorDialog.rgbArray;
   private Label  labelColor;
   private Label labelSelected;
   private Spinner spinerPercent;
   
   /**
    * Constructor
    */
   public StatisticsCategoryDialog(Shell parentShell, CSVEditor csvEditor)
   {
      // Only the editor is stored here; widgets do not exist until createDialogArea runs during
      // create().
      super(parentShell);
      this.csvEditor = csvEditor;
   }

   @Override
   public void create()
   {
      // super.create() builds the dialog area and the button bar, so the title, message and OK
      // button can only be set after it returns.
      super.create();
      setTitle(TITLE);
      setMessage("Generate a categorical chart from worksheet data.");
      // OK starts enabled, before any column is selected; if it is pressed with an empty
      // selection, okPressed runs no chart loop and simply closes after showing the view.
      getButton(IDialogConstants.OK_ID).setEnabled(true);
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      // The base class returns the composite under the title area; everything below is added to it
      // and it is returned as the dialog area.
      Composite compositeParent = (Composite) super.createDialogArea(parent);
      compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));
      getShell().setText("Statistics");
            
      Composite composite = new Composite(compositeParent, SWT.NONE);
      // Two unequal columns: the heading and input block span both, while the four option groups
      // fill the grid two per row (type and graphic type, then layout and color).
      GridLayout layout = new GridLayout(2, false);
      layout.marginHeight = 10;
      layout.marginWidth = 10;
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      
      Label label = new Label(composite, SWT.NONE);
      label.setText("Select category column:");
      label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
      
      
      //generating user input composite
      Composite compositeInput = new Composite(composite, SWT.NONE);
      compositeInput.setLayout(new GridLayout(2, false));            
              
      Label labelName = new Label(compositeInput, SWT.NONE);
      labelName.setText("Column: ");
      labelName.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
      listColumns = new List(compositeInput, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.BORDER);
      // The three boolean flags are passed straight to the editor helper; whatever names it
      // returns become the selectable entries and the strings okPressed later compares against
      // "GO", "EC" and "InterPro".
      listColumns.setItems(csvEditor.getEditorUtils2().getColumnNamesAsArray(true, false, true));
      listColumns.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      ((GridData) listColumns.getLayoutData()).widthHint = 200;
      ((GridData) listColumns.getLayoutData()).heightHint = 300;
      
      // An empty label fills the left cell so the Ctrl/Cmd hint below lands in the right column,
      // under the list.
      label = new Label(compositeInput, SWT.NONE);
      label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

      label = new Label(compositeInput, SWT.NONE);
      label.setText("Multiple column selection by Ctrl+click or Cmd+click");      
      
      
      
      Label labelType = new Label(compositeInput, SWT.NONE);
      labelType.setText("Max. Categories:");
      labelType.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
      textMaxCategories = new Text(compositeInput, SWT.SINGLE | SWT.BORDER);
      // Default of 10 categories; the text is parsed with Integer.parseInt again inside each chart
      // runnable, not just in validate.
      textMaxCategories.setText("10");
      textMaxCategories.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
      ((GridData) textMaxCategories.getLayoutData()).widthHint = 100;
      
      Label labelPercent = new Label(compositeInput, SWT.NONE);
      labelPercent.setText("Top hits or features(%):");
      labelPercent.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
      spinerPercent = new Spinner(compositeInput, SWT.BORDER);
      // Arguments are selection 0, minimum 0, maximum 100, no decimal digits, increment 1 and page
      // increment 10, so getText() yields a whole number from 0 to 100 for the dataset builders.
      spinerPercent.setValues(0, 0, 100, 0, 1, 10);
      spinerPercent.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
      ((GridData) spinerPercent.getLayoutData()).widthHint = 100;
      compositeInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
           

      Group groupType = createTypeGroup(composite, SWT.NONE);
      groupType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      
      Group groupGraphicType = createGraphicTypeGroup(composite, SWT.NONE);
      groupGraphicType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
      
      Group groupLayout = createLayoutGroup(composite, SWT.NONE);
      groupLayout.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));        
      
      Group compositeColor = createColorGroup(composite, SWT.NONE);
      compositeColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
   
      // Listeners are added last because they refer to widgets that the group builders above
      // create.
      addListeners();            
      return compositeParent;
   }

   /**
    * Builds the bar-color row: a Select button that opens the platform color dialog and a 20 by 20
    * label whose background shows the current color.
    */
   private Group createColorGroup(final Composite parent, int style)
   {
      Group composite = new Group(parent, style);
      composite.setText("Graph color");
      GridLayout layout = new GridLayout(2, true);
      layout.marginWidth = 10;            
      composite.setLayout(layout);
      
      buttonColor = new Button(composite, SWT.PUSH);
      buttonColor.setText("Select");
      // Initial swatch shown in the label; rgbRow is not set from it, so until the user picks a
      // color, the bar charts get null.
      Color barColor = new Color(composite.getDisplay(), 255,80,80);
      labelColor = new Label(composite, SWT.NONE);
      labelColor.setBackground(barColor);
        GridData layoutData = new GridData();
        layoutData.heightHint = 20;
        layoutData.widthHint = 20;
        labelColor.setLayoutData(layoutData);
      barColor.dispose();
      
      buttonColor.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent event)
         {
             ColorDialog dlg = new ColorDialog(composite.getShell());

             // Preselect the color currently shown in the color label
             dlg.setRGB(labelColor.getBackground().getRGB());

             // Change the title bar text
             dlg.setText("Graph Color");

             // Open the dialog and retrieve the selected color
             RGB rgb = dlg.open();
             // open() returns null when the user cancels, in which case rgbRow and the label keep
             // their previous values.
             if (rgb != null) {           
                rgbRow = rgb;
                // Show the new color in the color label
                Color colorImage = new Color(composite.getDisplay(), rgbRow);
                labelColor.setBackground(colorImage);
                colorImage.dispose();
            }
         }
      });      
     
      return composite;
   }
   
   /**
    * Bar is preselected; switchType reads these two radios to enable or disable the bar-only
    * orientation and color controls.
    */
   private Group createTypeGroup(Composite parent, int style)
   {
      Group group = new Group(parent, style);
      group.setText("Chart type");

      GridLayout layout = new GridLayout(2, true);
      layout.marginHeight = 10;
      layout.marginWidth = 10;
      group.setLayout(layout);
      
      buttonTypeBar = new Button(group, SWT.RADIO);
      buttonTypeBar.setText("Bar chart");
      buttonTypeBar.setSelection(true);
        
      buttonTypePie = new Button(group, SWT.RADIO);
      buttonTypePie.setText("Pie chart");
      return group;
   }
   
   /**
    * 2D is preselected; every chart call reads button3d.getSelection() at run time, so this choice
    * is taken when OK is pressed, not when it is clicked.
    */
   private Group createGraphicTypeGroup(Composite parent, int style)
   {
      Group group = new Group(parent, style);
      group.setText("Graphic type");

      GridLayout layout = new GridLayout(2, true);
      layout.marginHeight = 10;
      layout.marginWidth = 10;
      group.setLayout(layout);
      
      
      button2d = new Button(group, SWT.RADIO);
      button2d.setText("2D graphic");
      button2d.setSelection(true);
        
      button3d = new Button(group, SWT.RADIO);
      button3d.setText("3D graphic");
      return group;
   }    

   /**
    * Orientation radios for bar charts; both trigger switchOrientation, which recomputes
    * plotOrientation from the horizontal button.
    */
   private Group createLayoutGroup(Composite parent, int style)
   {
      Group group = new Group(parent, style);
      group.setText("Bar chart options");

      GridLayout layout = new GridLayout(2, true);
      layout.marginHeight = 10;
      layout.marginWidth = 10;
      group.setLayout(layout);

      buttonOrientationVertical = new Button(group, SWT.RADIO);
      buttonOrientationVertical.setText("Vertical layout");
      buttonOrientationVertical.setSelection(false);
        
      buttonOrientationHorizontal = new Button(group, SWT.RADIO);
      buttonOrientationHorizontal.setText("Horizontal layout");
      buttonOrientationHorizontal.setSelection(true);         
         
      return group;
   }
   
   @Override
   protected void okPressed()
   {   
      IViewPart viewPart = null;
      try
      {
         // Opens or activates the statistics view by its ID; if that fails, the trace is printed
         // and the dialog stays open with no chart built.
         viewPart = WorkspaceUtils.showView("com.calvetro.gydbpro.views.StatsView");
      }
      catch(PartInitException e)
      {
         e.printStackTrace();
         return;
      }
      
      if(viewPart == null)
         return;      
      // The cast assumes the part shown for that ID is a StatsView; the stored reference is what
      // all chart runnables add graphs to.
      statsView = (StatsView) viewPart;
      
      String[] outputColumns = listColumns.getSelection();
      // Routing by column name: exactly "GO" or "EC" picks those builders, any name containing
      // "InterPro" (for example "InterPro IDs") picks the InterPro builder, and every other name,
      // including "go" in lower case, goes to the generic category chart.
      for(String col : outputColumns)
         if(col.equals("GO"))
         {
            try
            {
               generateGoChart(col);
            }
            catch(NullPointerException ex)
            {
               // Any catch in this loop returns before super.okPressed, so the dialog stays open;
               // charts already added for earlier columns remain in the view.
               MessageDialog.openWarning(getShell(), "GO statistics", "Null data");
               return;                  
            }
            catch(IndexOutOfBoundsException ex)
            {
               MessageDialog.openWarning(getShell(), "GO statistics", "Error parsing GO values");
               return;                  
            }
            catch(InvocationTargetException e)
            {
               MessageDialog.openError(getShell(), "GO statistics", "Error parsing GO values");
               return;
            }
            catch(InterruptedException e)
            {
               // InterruptedException comes from the user canceling the progress dialog; the
               // method returns quietly and the dialog stays open.
               return;
            }
         }
         else if(col.equals("EC"))
         {
            try
            {
               generateEcChart(col);
            }
            catch(NullPointerException ex)
            {
               MessageDialog.openWarning(getShell(), "EC statistics", "Null data");
               return;                  
            }
            catch(IndexOutOfBoundsException ex)
            {
               MessageDialog.openWarning(getShell(), "EC statistics", "Error parsing EC values");
               return;                  
            }            
            catch(PatternSyntaxException ex)
            {
               MessageDialog.openWarning(getShell(), "EC statistics", "Error parsing EC values");
               return;                  
            }
            catch(InvocationTargetException e)
            {
               MessageDialog.openError(getShell(), "EC statistics", "Error parsing EC values");
               return;
            }
            catch(InterruptedException e)
            {
               return;
            }
         }      
         else if(col.indexOf("InterPro") != -1)
         {
            try
            {
               generateInterproChart(col);
            }
            catch(NullPointerException ex)
            {
               MessageDialog.openWarning(getShell(), "InterPro statistics", "Null data");
               return;                  
            }
            catch(IndexOutOfBoundsException ex)
            {
               MessageDialog.openWarning(getShell(), "InterPro statistics", "Error parsing InterPro values");
               return;                  
            }
            catch(PatternSyntaxException ex)
            {
               MessageDialog.openWarning(getShell(), "InterPro statistics", "Error parsing InterPro values");
               return;                  
            }
            catch(InvocationTargetException e)
            {
               MessageDialog.openError(getShell(), "InterPro statistics", "Error parsing InterPro values");
               return;
            }
            catch(InterruptedException e)
            {
               return;
            }
         }
         else
         {
            try
            {
               generateCategoryChart(col);
            }
            catch(NullPointerException ex)
            {
               MessageDialog.openWarning(getShell(), TITLE, "Null data");
               return;
            }
            catch(IndexOutOfBoundsException ex)
            {
               MessageDialog.openWarning(getShell(), TITLE, "Error parsing category values");
               return;
            }
            catch(InvocationTargetException e)
            {
               MessageDialog.openError(getShell(), TITLE, "Error parsing category values");
               return;
            }
            catch(InterruptedException e)
            {
               return;
            }
         }
      
      // Reached only if every selected column built without an exception; only then does the
      // dialog close.
      super.okPressed();
   }

   /**
    * Builds GO charts in two progress runs: first three per-domain charts from one dataset array,
    * then one overall chart, each as bars or pies according to the chart-type radio.
    */
   private void generateGoChart(final String columnName) throws InvocationTargetException, InterruptedException
   {      
      // A new model per call, shared only by the runnables below.
      final StatisticsModel statsModel = new StatisticsModel();
      
      if(buttonTypeBar.getSelection()) 
      {
         {
            // run(false, true, ...) runs the runnable in the UI thread with a cancel button, which
            // is why it can read widget text and open a MessageDialog directly.
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
            {
               public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
               {
                  try
                  {
                        // The editor model is cast to a raw java.util.List and passed with the
                        // column index, the parsed max-categories text, the percent spinner value
                        // and the progress monitor.
                        CategoryDataset[] categoryDataset = statsModel.generateGoBarDataset((java.util.List) csvEditor.getModel(),
                           csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                           Integer.parseInt(spinerPercent.getText()), monitor);
                        
                        // Indexes 0, 1 and 2 are plotted below as MF, CC and BP; if any one of
                        // them has exactly one column, nothing from this run is plotted.
                        if(categoryDataset[0].getColumnCount() == 1 || categoryDataset[1].getColumnCount() == 1 || categoryDataset[2].getColumnCount() == 1)
                        {
                           MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
                           // This return ends only the first runnable; the second progress run
                           // below still builds the overall "GO domains" chart.
                           return;
                        }
                        statsView.addBarGraph("GO domains distribution [MF]", "GO domains distribution [MF]", categoryDataset[0], "GO terms",
                           "Sequences", plotOrientation, false, true, false, button3d.getSelection(),
                           rgbRow);
                        statsView.addBarGraph("GO domains distribution [CC]", "GO domains distribution [CC]", categoryDataset[1], "GO terms",
                           "Sequences", plotOrientation, false, true, false, button3d.getSelection(),
                           rgbRow);
                        statsView.addBarGraph("GO domains distribution [BP]", "GO domains distribution [BP]", categoryDataset[2], "GO terms",
                           "Sequences", plotOrientation, false, true, false, button3d.getSelection(),
                           rgbRow);
                  }
                  catch(Exception e)
                  {
                     // Every failure, checked or not, is wrapped so okPressed reports it through
                     // its InvocationTargetException branch as a GO parsing error.
                     throw new InvocationTargetException(e);
                  }
               }
            });
                  
            // Second pass over the same model rows, building the totals dataset; it runs only
            // after the first runnable finishes.
            new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
            {
               public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
               {
                  try
                  {
                     CategoryDataset overallDataset = statsModel.generateGoTotalBarDataset((java.util.List) csvEditor.getModel(),
                        csvEditor.getColumnIndexForName(columnName), monitor);
                     statsView.addBarGraph("GO domains", "GO domains", overallDataset, "GO terms",
                        "Sequences", plotOrientation, false, true, false, button3d.getSelection(),
                        rgbRow);
                  }
                  catch(Exception e)
                  {
                     throw new InvocationTargetException(e);
                  }
               }
            });
         }
      }
      else
      {
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
               try
               {                  
                  PieDataset[] pieDataset = statsModel.generateGoPieDataset((java.util.List) csvEditor.getModel(),
                     csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                     Integer.parseInt(spinerPercent.getText()), monitor);
                  // Same rule as the bar case: one slice in any of the three domain pie datasets
                  // stops this run, while the totals pie below is still built.
                  if(pieDataset[0].getItemCount() == 1 || pieDataset[1].getItemCount() == 1 || pieDataset[2].getItemCount() == 1)
                  {
                     MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
                     return;
                  }                     
                  statsView.addPieGraph("GO domains distribution [MF]", pieDataset[0], "GO domains distribution [MF]",
                     true, true, false, button3d.getSelection());
                  statsView.addPieGraph("GO domains distribution [CC]", pieDataset[1], "GO domains distribution [CC]",
                     true, true, false, button3d.getSelection());
                  statsView.addPieGraph("GO domains distribution [BP]", pieDataset[2], "GO domains distribution [BP]",
                     true, true, false, button3d.getSelection());
               }
               catch(Exception e)
               {
                  throw new InvocationTargetException(e);
               }
            }
         });
               
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
               try
               {
                  // A one-element array holding the totals pie dataset, which is then passed to
                  // addPieGraph.
                  PieDataset[] pieDataset = new PieDataset[1];                  
                  pieDataset[0] = statsModel.generateGoTotalPieDataset((java.util.List) csvEditor.getModel(),
                     csvEditor.getColumnIndexForName(columnName), monitor);
                  statsView.addPieGraph("GO domains", pieDataset[0], "GO domains", true, true, false,
                     button3d.getSelection());
               }
               catch(Exception e)
               {
                  throw new InvocationTargetException(e);
               }
            }
         });  
      }
   }
   
   /**
    * Builds one EC chart for the column, as bars or a pie; the runnables here add no catch of
    * their own, so exceptions leave run() as thrown.
    */
   private void generateEcChart(final String columnName) throws InvocationTargetException, InterruptedException
   {      
      final StatisticsModel statsModel = new StatisticsModel();
      
      if(buttonTypeBar.getSelection()) 
      {
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
            
               CategoryDataset categoryDataset = statsModel.generateECBarDataset((java.util.List) csvEditor.getModel(),
                  csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                  Integer.parseInt(spinerPercent.getText()), monitor);
               // A chart needs more than one category; a dataset with 0 or 1 columns only shows
               // the information message, and okPressed still counts the column as done.
               if(categoryDataset.getColumnCount() > 1)
               {
                  statsView.addBarGraph("Category", "EC distribution", categoryDataset, columnName, "Sequences", 
                     plotOrientation, false, true, false, button3d.getSelection(), rgbRow);
               }
               else
               {
                  MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
               }
            }
         });
      }
      else
      {
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
                  PieDataset pieDataset = statsModel.generateECPieDataset((java.util.List) csvEditor.getModel(),
                     csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                     Integer.parseInt(spinerPercent.getText()), monitor);
                  if(pieDataset.getItemCount() > 1)
                  {
                     // Unlike the other pie calls, this one passes false as the first boolean to
                     // addPieGraph.
                     statsView.addPieGraph("Category", pieDataset, "EC distribution", false, true, false, button3d.getSelection());
                  }
                  else
                  {
                     MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
                  }
            }
         });  
      }
   }
   
   /**
    * Builds one InterPro chart for the column; the bar runnable wraps any exception for okPressed,
    * the pie runnable does not.
    */
   private void generateInterproChart(final String columnName) throws InvocationTargetException, InterruptedException
   {      
      final StatisticsModel statsModel = new StatisticsModel();
      
      if(buttonTypeBar.getSelection()) 
      {
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
               try
               {
               
                  CategoryDataset categoryDataset = statsModel.generateInterproBarDataset((java.util.List) csvEditor.getModel(),
                     csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                     Integer.parseInt(spinerPercent.getText()), monitor);
                  // As with EC, at least two categories are needed to plot; otherwise only the
                  // information message is shown.
                  if(categoryDataset.getColumnCount() > 1)
                  {
                     statsView.addBarGraph("Category", "InterPro distribution", categoryDataset, columnName, "Sequences", 
                        plotOrientation, false, true, false,  button3d.getSelection(), rgbRow);
                  }
                  else
                  {
                     MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
                  }
               }
               catch(Exception ex)
               {
                  throw new InvocationTargetException(ex);
               }
            }
         });
      }
      else
      {
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
             
               // Pie path with the same limits as the bar path: the max-categories text and the
               // percent spinner value.
               PieDataset pieDataset = statsModel.generateInterproPieDataset((java.util.List) csvEditor.getModel(),
                  csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                  Integer.parseInt(spinerPercent.getText()), monitor);
               if(pieDataset.getItemCount() > 1)
               {
                  statsView.addPieGraph("Category", pieDataset, "InterPro distribution", true, true, false, button3d.getSelection());
               }
               else
               {
                  MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
               }
            }
         });  
      }
   }
   
   /**
    * Fallback builder for any column not routed to GO, EC or InterPro; the column name forms both
    * the axis label and the chart title, for example "Species" gives "Species distribution".
    */
   private void generateCategoryChart(final String columnName) throws InvocationTargetException, InterruptedException
   {      
      final StatisticsModel statsModel = new StatisticsModel();
      
      if(buttonTypeBar.getSelection()) 
      {
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {            
               CategoryDataset categoryDataset = statsModel.generateCategoryDataset((java.util.List) csvEditor.getModel(),
                  csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                  Integer.parseInt(spinerPercent.getText()), monitor);               
               // The same more-than-one-category rule as the EC and InterPro builders.
               if(categoryDataset.getColumnCount() > 1)
               {
                  statsView.addBarGraph("Category", columnName + " distribution", categoryDataset, columnName, "Sequences", 
                     plotOrientation, false, true, false,  button3d.getSelection(), rgbRow);
               }
               else
               {
                  MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
               }                  
            }
         });        
      }
      else
      {
         new ProgressMonitorDialog(getShell()).run(false, true, new IRunnableWithProgress()
         {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
            {
               // Pie datasets ignore rgbRow and plotOrientation, since addPieGraph takes neither.
               PieDataset pieDataset = statsModel.generatePieDataset((java.util.List) csvEditor.getModel(),
                  csvEditor.getColumnIndexForName(columnName), Integer.parseInt(textMaxCategories.getText()),
                  Integer.parseInt(spinerPercent.getText()), monitor);
               if(pieDataset.getItemCount() > 1)
               {
                  statsView.addPieGraph("Category", pieDataset, columnName + " distribution", true, true, false, button3d.getSelection());
               }
               else
               {
                  MessageDialog.openInformation(getShell(), "Statistics", "Non significant top hits or features are detected");
               }                                            
            }
         });  
      }
   }

   /**
    * Connects the column list to validate, the orientation radios to switchOrientation and the
    * chart-type radios to switchType; no listener is added to the max-categories text, so editing
    * it alone does not re-run validate.
    */
   private void addListeners()
   {
      listColumns.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            validate();
         }
      });
      
      buttonOrientationHorizontal.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // SWT sends selection events to both the radio that turns off and the one that turns
            // on, so switchOrientation may run twice per click; it reads the current state each
            // time, so the result is the same.
            switchOrientation();
         }
      });      
      
      buttonOrientationVertical.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            switchOrientation();
         }
      });

      buttonTypeBar.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            switchType();
         }
      });
      
      buttonTypePie.addSelectionListener(new SelectionAdapter()
      {
         public void widgetSelected(SelectionEvent e)
         {
            switchType();
         }
      });
   }
   
   /**
    * Disables OK first and turns it back on only when every check passes, so any early return
    * leaves OK disabled with an error message shown.
    */
   private boolean validate()
   {
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      setErrorMessage(null);
      
      // With no column selected there is nothing to chart; this fires when the last selected entry
      // is deselected.
      if(listColumns.getSelectionCount() == 0)
      {
         setErrorMessage("Select data column at least");
         return false;
      }
      
      // An empty max-categories field fails validation. Non-empty text has to parse as an int.
      if(textMaxCategories.getText().isEmpty())
      {
         setErrorMessage("Invalid number for max. categories");
         return false;
      }
      if(!textMaxCategories.getText().isEmpty())
      {
         try
         {
            // Only the parse result matters; the value is discarded, so negative numbers such as
            // "-5" pass this check.
            Integer.parseInt(textMaxCategories.getText());
         }
         catch(Exception ex)
         {
            setErrorMessage("Invalid number for max. categories");
            return false;            
         }
      }      
      
      getButton(IDialogConstants.OK_ID).setEnabled(true);
      return true;
   }
   
   private void switchOrientation()
   {
      // Defaults to VERTICAL and switches to HORIZONTAL only when that radio is selected, so the
      // field always matches the radio state at the time of the call.
      plotOrientation = PlotOrientation.VERTICAL;
      if(buttonOrientationHorizontal.getSelection())
         plotOrientation = PlotOrientation.HORIZONTAL;
   }
   
   private void switchType()
   {
      // Re-enables everything first so that going from pie back to bar restores the bar options;
      // the pie branch then turns them off.
      buttonOrientationHorizontal.setEnabled(true);
      buttonOrientationVertical.setEnabled(true);
      buttonColor.setEnabled(true);
      if(buttonTypePie.getSelection())
      {
         buttonOrientationHorizontal.setEnabled(false);
         buttonOrientationVertical.setEnabled(false);
         buttonColor.setEnabled(false);
         // A null background returns the label to its default color; rgbRow keeps its last value,
         // so a later bar chart still uses the previously chosen color.
         labelColor.setBackground(null);
      }
   }
   
   /**
    * Mouse listener for a color swatch at a fixed index into the shared image and RGB arrays; only
    * releasing the button does anything.
    */
   class ColorMouseListener implements MouseListener
   {
      private int index;

      public ColorMouseListener(int index)
      {
         this.index = index;
      }

      public void mouseDoubleClick(MouseEvent e)
      {
      }

      public void mouseDown(MouseEvent e)
      {
      }

      public void mouseUp(MouseEvent e)
      {
	         // The swatch image and the RGB value come from the same index, so the preview and the
	         // bar color match.
	         labelSelected.setImage(imageArray[index]);
	         labelSelected.pack();
	         // Sets the bar color used by later addBarGraph calls, in the same way as picking a
	         // color in the color dialog.
	         rgbRow = rgbArray[index];
      }
   }
}
