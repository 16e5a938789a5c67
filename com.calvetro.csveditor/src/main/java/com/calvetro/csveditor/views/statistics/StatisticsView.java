/*
 * Shows statistics charts inside an Eclipse view. createPartControl builds an empty tab folder,
 * and each public generate method turns parallel arrays into a JFreeChart dataset, builds a chart
 * from it and adds a closable tab. That tab holds a horizontal sash with the chart panes. Panes
 * built through createSaveAsPdfMenu show whatever chart1 holds at that moment and add a PDF export
 * to the chart popup menu, which asks for a file and calls saveChartToPDF. chart1 is the shared
 * hand-off between building a chart and building its pane, so it must be set first, and
 * createPartControl must run before any generate method.
 */
package com.calvetro.csveditor.views.statistics;

import com.calvetro.utils.PreferenceManager;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;

public class StatisticsView extends ViewPart {

	public static final String ID = "com.calvetro.gydbpro.views.statistics.StatisticsView";
	private static final boolean DEBUG = true;
	
	/**
	 * Each generate call reassigns these to its newest tabs; tabs from earlier calls stay in the
	 * folder until the user closes them.
	 */
	private CTabItem tab2;
	private CTabItem tab1;
	private Text text;
	private JFreeChart chart1;
	private JFreeChart chart2;
	/**
	 * Keep the most recent chart for each GO domain (process, function, component); each is set
	 * only when its domain array is non-null.
	 */
	private JFreeChart chartGO1;
	private JFreeChart chartGO2;
	private JFreeChart chartGO3;
	/**
	 * Created by createPartControl; stays null until then, so every generate method depends on
	 * that call having run.
	 */
	private CTabFolder tabfolder;

	/**
	 * Builds two area charts from paired x/y arrays and adds two tabs, a text tab and a tab with
	 * both charts side by side. Each y array must be at least as long as its x array, because
	 * createXYDataset indexes both by the x length.
	 */
	public void generateBlastCharts(int[] eValueXmatrixInt, int[] evalueYmatrixInt, int[] simXmatrixInt, int[] simYmatrixInt, String xLabel) {
		
		// chart1 has to be assigned before createSaveAsPdfMenu runs below, since that method reads
		// the field to choose the chart for its pane.
		this.chart1 = createXYChart(createXYDataset(eValueXmatrixInt, evalueYmatrixInt), "eValue Distribution", xLabel);
		this.chart2 = createXYChart(createXYDataset(simXmatrixInt, simYmatrixInt), "Similarity Distribution", xLabel);
		
		this.tab1 = new CTabItem(tabfolder, SWT.CLOSE);
		this.tab1.setText("Taxonomy Statistics output");
		Group group = new Group(tabfolder, SWT.NONE);

		this.text = new Text(tabfolder, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

		for (int i = 0; i < 600; i++) {
			this.text.append(i + "-This is a line of text of Statistics analysis-" + i + "\n");
		}
		this.tab1.setControl(text);

		this.tab2 = new CTabItem(tabfolder, SWT.CLOSE);
		this.tab2.setText("Graphics ouput");
		 SashForm sashForm = new org.eclipse.swt.custom.SashForm(tabfolder,
		 SWT.HORIZONTAL);
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.HORIZONTAL;
		sashForm.setLayout(fillLayout);
		
		createSaveAsPdfMenu(sashForm);

		// The pane from createSaveAsPdfMenu shows chart1, with chart2 in the second pane.
		ChartComposite simCh = new ChartComposite(sashForm, SWT.NONE, this.chart2, true);
		
		tab2.setControl(sashForm);
		
		tabfolder.redraw();
	
	}
	
	
	/**
	 * Builds up to three GO-domain bar charts in one new tab titled tabTitle. Each value array
	 * must be at least as long as its category array, and graphOptions only affects bar
	 * orientation. No colours are passed, so every chart keeps the default renderer. After the
	 * call, chart1 holds the last non-null domain chart.
	 */
	public void generateGOcharts(String[] categoryXmatrix1, Integer [] valuesYmatrix1, String [] categoryXmatrix2, Integer[] valuesYmatrix2,String[] categoryXmatrix3, Integer[] valuesYmatrix3, String tabTitle, ArrayList<String> graphOptions) {
		System.out.println(" Generando el output ..."); 
		this.tab2 = new CTabItem(tabfolder, SWT.CLOSE);
		this.tab2.setText(tabTitle);
		SashForm sashForm = new org.eclipse.swt.custom.SashForm(tabfolder,	 SWT.HORIZONTAL);	
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.HORIZONTAL;
		sashForm.setLayout(fillLayout);
		
		// Each domain array that is null gets no pane, so the sash holds between zero and three GO
		// charts.
		if (categoryXmatrix1 != null){
			// Each GO chart is assigned to chart1 so that its pane offers the PDF export.
			chartGO1 = createBarChart(createBarDataset(categoryXmatrix1, valuesYmatrix1), "Biological process distribution", "GO terms by domain:[P]",graphOptions, null);
			this.chart1 = chartGO1;
			createSaveAsPdfMenu(sashForm);
		}
		if (categoryXmatrix2 != null){
			chartGO2 = createBarChart(createBarDataset(categoryXmatrix2, valuesYmatrix2), "Molecular function distribution", "GO terms by domain:[F]",graphOptions, null);
			this.chart1 = chartGO2;
			createSaveAsPdfMenu(sashForm);
		}
		if (categoryXmatrix3 != null){
			chartGO3 = createBarChart(createBarDataset(categoryXmatrix3, valuesYmatrix3), "Cellular component distribution", "GO terms by domain:[C]",graphOptions, null);
			this.chart1 = chartGO3;
			createSaveAsPdfMenu(sashForm);
		}	
		tab2.setControl(sashForm);
		
		tabfolder.redraw();
		// The new tab is brought forward so that the newly added charts are visible at once.
		tabfolder.setFocus();
		tabfolder.setVisible(true);
		tabfolder.setSelection(tab2);
	
	}
	/**
	 * Makes one area chart and shows it in a new tab titled with the x label plus " Chart", for
	 * example "Length" gives "Length Chart".
	 */
	public void generateXYChart(int[] eValueXmatrixInt, int[] evalueYmatrixInt, String chartTitle, String chartXlabel) {
		this.chart1 = createXYChart(createXYDataset(eValueXmatrixInt, evalueYmatrixInt), chartTitle, chartXlabel);
		
		this.tab2 = new CTabItem(tabfolder, SWT.CLOSE);
		this.tab2.setText(chartXlabel+" Chart");
		SashForm sashForm = new org.eclipse.swt.custom.SashForm(tabfolder,	 SWT.HORIZONTAL);	
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.HORIZONTAL;
		sashForm.setLayout(fillLayout);
		
		createSaveAsPdfMenu(sashForm);
		// The empty label is the second sash pane, so the chart shares the tab width with it
		// rather than filling the tab.
		Label l2= new Label(sashForm, SWT.NONE);
		l2.setText("");
		
		tab2.setControl(sashForm);
		
		tabfolder.redraw();
		tabfolder.setFocus();
		tabfolder.setVisible(true);
		tabfolder.setSelection(tab2);
	}
	
	/**
	 * Makes one bar chart, optionally coloured per category by barColors, in a new tab titled with
	 * the x label directly followed by "Chart". A null barColors keeps the default renderer. A
	 * non-empty array is required whenever one is passed.
	 */
	public void generateBarChart(String[] categoryXmatrix, Integer[] valuesYmatrix, String chartTitle, String chartXlabel, ArrayList<String> graphOptions, Paint[] barColors) {
		this.chart1 = createBarChart(createBarDataset(categoryXmatrix, valuesYmatrix), chartTitle, chartXlabel,graphOptions, barColors);
		
		this.tab2 = new CTabItem(tabfolder, SWT.CLOSE);
		this.tab2.setText(chartXlabel+"Chart");
		SashForm sashForm = new org.eclipse.swt.custom.SashForm(tabfolder,	 SWT.HORIZONTAL);	
		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.HORIZONTAL;
		sashForm.setLayout(fillLayout);
		
		createSaveAsPdfMenu(sashForm);
		// As in generateXYChart, this label is a second pane next to the chart.
		Label l2= new Label(sashForm, SWT.NONE);
		l2.setText("....");
		
		tab2.setControl(sashForm);
		
		tabfolder.redraw();
		tabfolder.setFocus();
		tabfolder.setVisible(true);
		tabfolder.setSelection(tab2);
	}

	// Adds a composite showing chart1 whose popup menu also offers saving the chart as PDF.
	private void createSaveAsPdfMenu(SashForm sashForm) {
		
		// Copied into a final local so the menu listener keeps this chart even after chart1 is
		// reassigned by a later call.
		final JFreeChart pdfChart = this.chart1;
		// Passing the sash as parent makes this composite a new pane on the right of any earlier
		// ones. false turns off the off-screen buffer.
		ChartComposite r = new ChartComposite(sashForm, SWT.NONE, pdfChart, false){
		    @Override
			protected Menu createPopupMenu(boolean properties, boolean save,
		            boolean print, boolean zoom) {
		        // The superclass menu is kept whole, and the separator and the PDF item are
		        // appended after its entries.
		        Menu menu = super.createPopupMenu(properties, save, print, zoom);
		        MenuItem separator = new MenuItem(menu, SWT.SEPARATOR);
		        final MenuItem myItem = new MenuItem(menu, SWT.NONE);
		        myItem.setText("Save as pdf");
		        myItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						try {
							FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
							// The listener uses the chart captured when this pane was built, so
							// a later generate call does not change what an older tab exports
							// and names. Any exception here is only printed.
							dialog.setFileName(pdfChart.getTitle().getText()+ ".pdf");
							// The dialog starts in the folder stored under the "workspace"
							// preference, and "" is the fallback when none is stored.
							String prefSaveLocation =   PreferenceManager.getInstance().get("workspace","");
							if(prefSaveLocation != null && !prefSaveLocation.isEmpty())
								dialog.setFilterPath(prefSaveLocation);
							else
								dialog.setFilterPath(prefSaveLocation);
							String fileName = dialog.open();
							// the dialog returns null when cancelled
							if (fileName != null)
								saveChartToPDF(pdfChart,fileName, 480, 480);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});
		     
		        return ( menu );
		    }
		};
	}
	 /**
	  * Puts all points into a single series named "First", pairing Xmatrix[i] with Ymatrix[i]. An
	  * empty Xmatrix gives an empty series, and a shorter Ymatrix throws
	  * ArrayIndexOutOfBoundsException.
	  */
	 private XYDataset createXYDataset(int[] Xmatrix, int[] Ymatrix) {
	        
	        final XYSeries series1 = new XYSeries("First");
	               
			for (int i = 0; i <Xmatrix.length; i++) {
				series1.add(Xmatrix[i], Ymatrix[i]);
			}
	        
	        
	        final XYSeriesCollection dataset = new XYSeriesCollection();
	        dataset.addSeries(series1);
	        
	        return dataset;
	        
	    }


		/**
		 * Builds a one-series dataset with one column per category. A repeated category name
		 * replaces its earlier value: {"a","b","a"} with {1,2,3} gives a=3 and b=2.
		 */
		private CategoryDataset createBarDataset(String[] categoriesMatrix, Integer[] integers) {
			
			final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			
			String series1 = new String("First");
					 
			for (int i = 0; i < categoriesMatrix.length; i++) {
				 dataset.addValue(integers[i], series1, categoriesMatrix[i]);
			}
			
			return dataset;
			
		}
		
   
   
	    private JFreeChart createXYChart(XYDataset xyDataset, String title, String  xLabel) {

	        // The range axis is always labelled "Sequences". The booleans turn off the legend,
	        // turn on tooltips and turn off URLs.
	        final JFreeChart chart = ChartFactory.createXYAreaChart(
	            title, 
	            xLabel, 
	            "Sequences", 
	            xyDataset, 
	            PlotOrientation.VERTICAL , 
	            false, 
	            true, 
	            false
	            );
	        XYPlot plot = (XYPlot) chart.getPlot();
	        plot.setBackgroundPaint(Color.white);	        
	        plot.setDomainGridlinePaint(Color.lightGray);
	        plot.setRangeGridlinePaint(Color.lightGray);
	        // At 0.6 opacity the filled area lets the grid lines behind it show through.
	        plot.setForegroundAlpha(0.6f);
	        plot.setBackgroundAlpha(1.0f);
	        
	        XYItemRenderer renderer= plot.getRenderer();
	        // Series 0 is the only series the datasets from createXYDataset contain.
	        renderer.setSeriesPaint(0, Color.RED);
	          
	        return chart;

	    }
	    
		private JFreeChart createBarChart(CategoryDataset BarDataset, String title, String chartXlabel, ArrayList<String>  graphOptions, Paint[] barColors) {

	    	PlotOrientation graphOrientation = PlotOrientation.VERTICAL;
			// If any option string contains "Horizontal bars", for example "Use Horizontal bars",
			// the bars run horizontally. Otherwise, including when graphOptions is null, they stay
			// vertical.
			if (graphOptions != null) {
				for (String options: graphOptions) {
					if(options.contains("Horizontal bars")) 
						graphOrientation = PlotOrientation.HORIZONTAL ;
				}
			}
			else graphOrientation = PlotOrientation.VERTICAL ;
				
	       final JFreeChart chart = ChartFactory.createBarChart(
	            title, 
	            chartXlabel, 
	            "Sequences", 
	            BarDataset, 
	            graphOrientation, 
	            false, 
	            true, 
	            false
	            );
	       
	       
	       CategoryPlot plot = chart.getCategoryPlot();
	       
	       if( barColors != null)  {
	    	   // Swapping the renderer makes each category's bars take their colour from barColors
	    	   // instead of one colour per series.
	    	   CategoryItemRenderer renderer = new CustomRenderer( barColors);	    	 
	    	   plot.setRenderer(renderer);
	        }
	       
	       plot.setBackgroundPaint(Color.lightGray);
	       plot.setDomainGridlinePaint(Color.white);
	       plot.setDomainGridlinesVisible(true);
	        plot.setRangeGridlinePaint(Color.white);
	      
	       Font labelFont = new Font("Sans serif", Font.PLAIN, 12);
	       Font labelTitleFont = new Font("Sans serif", Font.BOLD, 14);
	      CategoryAxis domainAxis = plot.getDomainAxis();
	     	     
	      // Only the domain axis label gets the plain 12-point font, and the range axis keeps the
	      // default.
	      domainAxis.setLabelFont(labelFont);
	      Font domainAxisfont =domainAxis.getLabelFont();
	      
	      return chart;

	    }
	    
        private JFreeChart createPieChart(CategoryDataset pieDataset, String title, Paint[] barColors) {

		       final JFreeChart chart = ChartFactory.createPieChart(
		            title, 
		            (PieDataset) pieDataset, 
		            true, 
		            true,
		            false
		            );
		       
		       CategoryPlot plot = chart.getCategoryPlot();
		       
		       if( barColors != null)  {
		    	   CategoryItemRenderer renderer = new CustomRenderer( barColors);
		    	 
		    	   plot.setRenderer(renderer);
		        }
		       plot.setBackgroundPaint(Color.lightGray);
		       plot.setDomainGridlinePaint(Color.white);
		       plot.setDomainGridlinesVisible(true);
		       plot.setRangeGridlinePaint(Color.white);
		       
		       return chart;	    	
	    }

		@Override
		public void createPartControl(Composite parent) {
			this.tabfolder = new CTabFolder(parent, SWT.NONE);
			this.tabfolder.setSimple(false);
			
		}
		
		/**
		 * Bar renderer that colours items by category index and ignores the series index, so all
		 * series share a colour within one category.
		 */
		class CustomRenderer extends BarRenderer {
		    /** The colors. */
		    private Paint[] colors;


			/**
		     * Creates a new renderer.
		     *
		     * @param colors  the colors.
		     */
		    public CustomRenderer(Paint[] colors) {
		        this.colors = colors;
		    }
		    
		    /**
		     * Returns the paint for an item, cycling through the colors by category.
		     *
		     * @param row  the series.
		     * @param column  the category.
		     *
		     * @return The item color.
		     */
		    public Paint getItemPaint(final int row, final int column) {
		        // With three colours, column 4 uses colors[4 % 3] = colors[1]. An empty array
		        // would cause division by zero here.
		        return this.colors[column % this.colors.length];
		    }
		}

		@Override
		public void setFocus() {
			
		}
		/**
		 * Nothing is written when chart is null. Any failure is rethrown after the document
		 * is closed.
		 */
		public void saveChartToPDF(JFreeChart chart, String fileName, int width, int height) throws Exception {
			if(chart!=null){
	            // The page is always A4, whatever width and height are passed.
	            Document document = new Document(PageSize.A4);
	            try {
	                PdfWriter writer = PdfWriter.getInstance(document,
	                new FileOutputStream(fileName));
	                writer.setMargins(20, 20, 20, 20);
	                document.open();
	                PdfContentByte cb = writer.getDirectContent();
	                // The chart is drawn into a template of width by height points and then placed
	                // with its lower-left corner at the page origin (0,0). The menu passes 480 by
	                // 480.
	                PdfTemplate tp = cb.createTemplate(width, height);
	                Graphics2D g2 = tp.createGraphics(width, height,  new DefaultFontMapper());
	                Rectangle2D r2D = new Rectangle2D.Double(0, 0, width, height);
	                // Passing null as the rendering info means no entity or tooltip data is
	                // collected while drawing.
	                chart.draw(g2, r2D, null);
	                // Disposing the graphics finishes drawing into the template before the
	                // template is added to the page.
	                g2.dispose();
	                cb.addTemplate(tp, 0, 0);
	                    
	            } catch (Exception e) {
	                document.close();
	                throw e;
	            }
	            document.close();
				
			}
	   
	}
	
}
