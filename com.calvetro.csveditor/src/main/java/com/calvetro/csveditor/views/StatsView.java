/*
 * Shows JFreeChart area, bar and pie charts as closable tabs in an Eclipse view, and lets the user
 * save each chart's data to a CSV file. createPartControl builds the tab folder, and every add
 * method needs it to exist first. Each add method builds one chart as the tab's control, or a
 * SashForm holding one chart per dataset. Each chart is wrapped in a ChartComposite whose popup
 * menu gets an extra export item. That item calls selectFile, then the export method that matches
 * the dataset type, and reports the boolean result in a dialog; lastSelectedFile carries the last
 * chosen path from one export to the next.
 */
package com.calvetro.csveditor.views;

import com.calvetro.utils.PreferenceManager;

import java.awt.Color;
import java.awt.Paint;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.util.Rotation;

public class StatsView extends ViewPart {

	public static final String ID = "com.calvetro.gydbpro.views.StatsView";

	/**
	 * Parent of every tab and chart control the add methods create; it stays null until
	 * createPartControl runs.
	 */
	private CTabFolder tabFolder;

	/**
	 * Pieces of the CSV format shared by all three exporters: every field is wrapped in double
	 * quotes and followed by a semicolon, so each row also ends in a separator, e.g.
	 * "KEY";"COUNT"; and then a newline.
	 */
	private final String KEY_TEXT = "KEY";
	private final String VALUE_TEXT = "COUNT";
	private final String DELIMITER = "\"";
	private final String SEPARATOR = ";";
	private final String NEW_LINE = "\n";

	/**
	 * Starts null, so the first selectFile reads the workspace preference; after each save it
	 * holds the full path of the chosen file and is passed to the next dialog as its filter path.
	 */
	private String lastSelectedFile = null;
	/** Disposes a closed tab's chart with it, so closed charts do not stay alive hidden in the folder. */
	private final DisposeListener disposeTabControl = new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			// The listener is only registered on CTabItems, so this cast holds; the control is
			// either a single ChartComposite or a SashForm of them.
			Control control = ((CTabItem) e.widget).getControl();
			// Skips a control that has already been disposed another way, so dispose is never
			// called on it twice.
			if (control != null && !control.isDisposed()) {
				control.dispose();
			}
		}
	};

	/**
	 * Constructor
	 */
	public StatsView() {
	}

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		container.setLayout(gl_container);
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gd_container);

		// Tabs are added later by the add methods; the folder starts empty.
		tabFolder = new CTabFolder(container, SWT.BORDER);
		gd_container = new GridData(GridData.FILL_BOTH);
		tabFolder.setLayoutData(gd_container);

	}

	/**
	 * Left empty, so the view moves focus to none of its widgets.
	 */
	@Override
	public void setFocus() {
	}

	/**
	 * Adds new xy graph tab to main cTabFolder
	 * 
	 * @param windowTitle
	 * @param graphName
	 * @param xyDataset
	 * @param xLabel
	 * @param yLabel
	 * @param orientation
	 * @param legend
	 * @param tooltips
	 * @param urls
	 */
	public void addXYGraph(String windowTitle, String[] graphName, XYDataset[] xyDataset, String[] xLabel,
			String[] yLabel, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {

		// One tab titled windowTitle holds every chart; graphName, xLabel and yLabel are indexed
		// in step with xyDataset and must be at least as long as it.
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(windowTitle);
		tabItem.setShowClose(true);
		// Closing the tab disposes the SashForm and, through it, every chart inside.
		tabItem.addDisposeListener(disposeTabControl);

		// SWT.NONE gives the SashForm its horizontal default, so the charts sit side by side in
		// dataset order.
		SashForm sashForm = new SashForm(tabFolder, SWT.NONE);

		for (int i = 0; i < xyDataset.length; i++) {
			JFreeChart chart = ChartFactory.createXYAreaChart(graphName[i], xLabel[i], yLabel[i], xyDataset[i],
					orientation, legend, tooltips, urls);

			XYPlot plot = (XYPlot) chart.getPlot();
			plot.setBackgroundPaint(Color.WHITE);
			plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
			plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
			// A foreground alpha of 0.6 makes the filled areas translucent, so the light gray
			// gridlines behind them stay visible.
			plot.setForegroundAlpha(0.6f);
			plot.setBackgroundAlpha(1.0f);

			XYItemRenderer renderer = plot.getRenderer();
			// Only series 0 is painted red; any further series keep the renderer's own colors.
			renderer.setSeriesPaint(0, Color.RED);

			// The loop variable is copied into a final local so that each chart's menu exports its
			// own dataset, not the one at the loop's last index.
			final int c = i;
			// No reference is kept, because the SashForm parent owns the composite. The override
			// adds a separator and the export item below the library's standard menu.
			new ChartComposite(sashForm, SWT.NONE, chart, true) {
				protected Menu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom) {
					Menu localMenu = super.createPopupMenu(properties, save, print, zoom);
					new MenuItem(localMenu, SWT.SEPARATOR);

					MenuItem exportMatrix = new MenuItem(localMenu, SWT.NONE);
					exportMatrix.setText("Export data matrix");

					exportMatrix.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							File fileSelection = selectFile();
							if (fileSelection == null)
								return;
							// The export result decides between a success dialog and an error
							// dialog; cancelling the file dialog returns above without showing
							// either.
							if (exportXYDatasetMatrix(xyDataset[c], fileSelection)) {
								MessageDialog.openInformation(getShell(), "Export data matrix", "Exported successfully");
							} else {
								MessageDialog.openError(getShell(), "Export data matrix", "Error exporting data matrix");
							}
						}
					});
					return localMenu;
				}
			};
		}
		// The SashForm becomes the tab's content only after every chart has been added to it.
		tabItem.setControl(sashForm);
		// showItem scrolls the new tab into view in the tab strip, and setSelection makes it the
		// active tab.
		tabFolder.showItem(tabItem);
		tabFolder.setSelection(tabItem);
	}

	/**
	 * Added new xy graph tab to main cTabFolder
	 * 
	 * @param windowTitle
	 * @param graphName
	 * @param xyDataset
	 * @param xLabel
	 * @param yLabel
	 * @param orientation
	 * @param legend
	 * @param tooltips
	 * @param urls
	 * @param rgbRow
	 * @throws NullPointerException
	 */
	public void addXYGraph(String windowTitle, String graphName, XYDataset xyDataset, String xLabel, String yLabel,
			PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls, RGB rgbRow)
					throws NullPointerException {
		// Single-chart variant: the ChartComposite itself is the tab content, and the area color
		// can come from rgbRow.
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);

		tabItem.setText(windowTitle);
		tabItem.setShowClose(true);
		tabItem.addDisposeListener(disposeTabControl);

		JFreeChart chart = ChartFactory.createXYAreaChart(graphName, xLabel, yLabel, xyDataset, orientation, legend,
				tooltips, urls);

		// A null chart is reported as a NullPointerException with a message, before the plot cast
		// below.
		if (chart == null)
			throw new NullPointerException("Chart is null");

		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

		// Used when rgbRow is null; otherwise the SWT RGB is copied component by component, so
		// RGB(0,128,255) becomes an AWT Color(0,128,255).
		Color barColor = new Color(255, 80, 80);
		if (rgbRow != null) {
			barColor = new Color(rgbRow.red, rgbRow.green, rgbRow.blue);
		}

		plot.setForegroundAlpha(0.6f);
		plot.setBackgroundAlpha(1.0f);

		XYItemRenderer renderer = plot.getRenderer();
		renderer.setSeriesPaint(0, barColor);

		// The composite is parented directly on tabFolder because a CTabItem's control must be a
		// child of its folder.
		ChartComposite chartComposite = new ChartComposite(tabFolder, SWT.NONE, chart, true) {
			protected Menu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom) {
				Menu localMenu = super.createPopupMenu(properties, save, print, zoom);
				new MenuItem(localMenu, SWT.SEPARATOR);

				MenuItem exportMatrix = new MenuItem(localMenu, SWT.NONE);
				exportMatrix.setText("Export data matrix");

				exportMatrix.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						File fileSelection = selectFile();
						if (fileSelection == null)
							return;
						if (exportXYDatasetMatrix(xyDataset, fileSelection)) {
							MessageDialog.openInformation(getShell(), "Export data matrix", "Exported successfully");
						} else {
							MessageDialog.openError(getShell(), "Export data matrix", "Error exporting data matrix");
						}
					}
				});

				return localMenu;
			}
		};
		tabItem.setControl(chartComposite);
		tabItem.setControl(chartComposite);
		tabFolder.showItem(tabItem);
		tabFolder.setSelection(tabItem);
	}

	/**
	 * Adds new Bar graph tab to main cTabFolder
	 * 
	 * @param windowTitle
	 * @param graphName
	 * @param categoryDataset
	 * @param xLabel
	 * @param yLabel
	 * @param orientation
	 * @param legend
	 * @param tooltips
	 * @param urls
	 * @param is3D
	 * @param rgbRow
	 */
	public void addBarGraph(String windowTitle, String graphName, CategoryDataset categoryDataset, String xLabel,
			String yLabel, PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls, boolean is3D,
			RGB rgbRow) {

		// Same color rule as the XY variant: (255,80,80) unless rgbRow supplies the components.
		Color barColor = new Color(255, 80, 80);
		if (rgbRow != null) {
			barColor = new Color(rgbRow.red, rgbRow.green, rgbRow.blue);
		}

		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		// This tab is labelled with graphName, which also becomes the chart title.
		tabItem.setText(graphName);
		tabItem.setShowClose(true);
		tabItem.addDisposeListener(disposeTabControl);

		JFreeChart chart = null;

		// The choice between the 3D and flat factory also decides which renderer class is cast
		// further down.
		if (is3D == true) {
			chart = ChartFactory.createBarChart3D(graphName, xLabel, yLabel, categoryDataset, orientation, legend,
					tooltips, urls);

		} else {
			chart = ChartFactory.createBarChart(graphName, xLabel, yLabel, categoryDataset, orientation, legend,
					tooltips, urls);
		}
		CategoryPlot categoryPlot = (CategoryPlot) chart.getPlot();
		ValueAxis axis = categoryPlot.getRangeAxis();

		// Integer tick units keep a count axis from showing fractions such as 2.5; the instanceof
		// guard covers a range axis that is not numeric.
		if (axis instanceof NumberAxis) {
			((NumberAxis) axis).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		}

		if (is3D == true) {
			// The cast relies on createBarChart3D installing a BarRenderer3D. Both branches set a
			// flat StandardBarPainter with no shadow or outline, so the bars are plain fills of
			// barColor.
			BarRenderer3D renderer = (BarRenderer3D) categoryPlot.getRenderer();
			renderer.setBarPainter(new StandardBarPainter());
			renderer.setShadowVisible(false);
			// An item margin of 0.1 reserves 10% of each category's width as the gap between bars
			// of different series.
			renderer.setItemMargin(0.1);
			renderer.setDrawBarOutline(false);

			renderer.setSeriesPaint(0, barColor);

		} else {

			BarRenderer renderer = (BarRenderer) categoryPlot.getRenderer();
			renderer.setBarPainter(new StandardBarPainter());
			renderer.setShadowVisible(false);
			renderer.setItemMargin(0.1);
			renderer.setDrawBarOutline(false);

			renderer.setSeriesPaint(0, barColor);
		}

		// On vertical plots the category labels are turned up by 90 degrees (PI/2), so long keys
		// stack upright instead of overlapping.
		if (orientation == PlotOrientation.VERTICAL) {
			CategoryAxis domainAxis = categoryPlot.getDomainAxis();
			domainAxis.setCategoryLabelPositions(
					CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 2.0));
		}

		ChartComposite chartComposite = new ChartComposite(tabFolder, SWT.NONE, chart, true) {
			protected Menu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom) {
				Menu localMenu = super.createPopupMenu(properties, save, print, zoom);
				new MenuItem(localMenu, SWT.SEPARATOR);

				MenuItem exportMatrix = new MenuItem(localMenu, SWT.NONE);
				exportMatrix.setText("Export data matrix");

				exportMatrix.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {

						File fileSelection = selectFile();
						if (fileSelection == null)
							return;
						// Exports the same dataset object that was charted, so the file matches
						// the chart as it is when the menu item is chosen.
						if (exportBarDatasetMatrix(categoryDataset, fileSelection)) {
							MessageDialog.openInformation(getShell(), "Export data matrix", "Exported successfully");
						} else {
							MessageDialog.openError(getShell(), "Export data matrix", "Error exporting data matrix");
						}
					}
				});
				return localMenu;
			}
		};

		tabItem.setControl(chartComposite);
		tabFolder.showItem(tabItem);
		tabFolder.setSelection(tabItem);
	}

	/**
	 * Colors each bar by its column index, ignoring the series, cycling through the twelve paints;
	 * for example, column 13 gives 13 % 12 = 1, which is blue.
	 */
	class CustomBarRenderer extends BarRenderer {

		private static final long serialVersionUID = 535083166512960717L;
		private Paint[] colors = { Color.red, Color.blue, Color.green, Color.yellow, Color.orange, Color.cyan,
				Color.magenta, Color.blue, Color.LIGHT_GRAY, Color.CYAN, Color.ORANGE, Color.PINK };

		public CustomBarRenderer() {
			super();
		}

		@Override
		public Paint getItemPaint(int row, int column) {
			// The modulo keeps any column index inside the array, however many categories there
			// are.
			return (this.colors[column % this.colors.length]);
		}
	}

	/**
	 * Adds new BarGraph tab to main cTabFolder
	 * 
	 * @param windowTitle
	 * @param categoryDataset
	 * @param graphNames
	 * @param xLabels
	 * @param yLabels
	 * @param orientation
	 * @param legend
	 * @param tooltips
	 * @param urls
	 * @param is3D
	 */
	public void addBarGraph(String windowTitle, CategoryDataset[] categoryDataset, String[] graphNames,
			String[] xLabels, String[] yLabels, PlotOrientation orientation, boolean legend, boolean tooltips,
			boolean urls, boolean is3D) {

		// Multi-chart bar variant: one tab titled windowTitle with a horizontal SashForm of
		// charts; graphNames, xLabels and yLabels must be at least as long as categoryDataset.
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(windowTitle);
		tabItem.setShowClose(true);
		tabItem.addDisposeListener(disposeTabControl);

		SashForm sashForm = new SashForm(tabFolder, SWT.HORIZONTAL);
		sashForm.setLayout(new FillLayout());
		// The sash width in pixels equals the number of charts, so three datasets give 3-pixel
		// dividers.
		sashForm.setSashWidth(categoryDataset.length);

		for (int i = 0; i < categoryDataset.length; i++) {

			JFreeChart chart = null;

			if (is3D == true) {
				chart = ChartFactory.createBarChart3D(graphNames[i], xLabels[i], yLabels[i], categoryDataset[i],
						orientation, legend, tooltips, urls);
			} else {
				chart = ChartFactory.createBarChart(graphNames[i], xLabels[i], yLabels[i], categoryDataset[i],
						orientation, legend, tooltips, urls);
			}

			CategoryPlot categoryPlot = (CategoryPlot) chart.getPlot();
			if (is3D == true) {
				// The 3D branch styles the bars the same way as the single-chart method, but
				// always with the fixed (255,80,80) color for series 0.
				BarRenderer3D renderer = (BarRenderer3D) categoryPlot.getRenderer();
				renderer.setBarPainter(new StandardBarPainter());
				renderer.setShadowVisible(false);
				renderer.setItemMargin(0.1);
				renderer.setDrawBarOutline(false);
				renderer.setSeriesPaint(0, new Color(255, 80, 80));
			} else {
				// The flat branch swaps in a new BarRenderer with no shadow and no gradient
				// transformer; its painter and series colors stay at BarRenderer's own settings.
				BarRenderer renderer = new BarRenderer();
				renderer.setShadowVisible(false);
				renderer.setGradientPaintTransformer(null);
				categoryPlot.setRenderer(renderer);
			}

			if (orientation == PlotOrientation.VERTICAL) {
				CategoryAxis domainAxis = categoryPlot.getDomainAxis();
				domainAxis.setCategoryLabelPositions(
						CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 2.0));
			}

			// Captured index, so each chart's export item writes its own dataset.
			final int c = i;
			new ChartComposite(sashForm, SWT.NONE, chart, true) {
				protected Menu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom) {
					Menu localMenu = super.createPopupMenu(properties, save, print, zoom);
					new MenuItem(localMenu, SWT.SEPARATOR);

					MenuItem exportMatrix = new MenuItem(localMenu, SWT.NONE);
					exportMatrix.setText("Export data matrix");

					exportMatrix.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {

							File fileSelection = selectFile();
							if (fileSelection == null)
								return;
							if (exportBarDatasetMatrix(categoryDataset[c], fileSelection)) {
								MessageDialog.openInformation(getShell(), "Export data matrix", "Exported successfully");
							} else {
								MessageDialog.openError(getShell(), "Export data matrix", "Error exporting data matrix");
							}
						}
					});
					return localMenu;
				}
			};

		}

		tabItem.setControl(sashForm);

		tabFolder.showItem(tabItem);
		tabFolder.setSelection(tabItem);
	}

	/**
	 * Adds new Pie Chart tab to main cTabFolder
	 * 
	 * @param windowTitle
	 * @param pieDataset
	 * @param graphName
	 * @param legend
	 * @param tooltips
	 * @param urls
	 * @param is3D
	 */
	public void addPieGraph(String windowTitle, PieDataset pieDataset, String graphName, boolean legend,
			boolean tooltips, boolean urls, boolean is3D) {

		// Single pie chart as the tab content; the tab shows graphName.
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(graphName);
		tabItem.setShowClose(true);
		tabItem.addDisposeListener(disposeTabControl);

		JFreeChart chart = null;

		if (is3D == true) {
			chart = ChartFactory.createPieChart3D(graphName, pieDataset, legend, tooltips, urls);

			PiePlot3D plot = (PiePlot3D) chart.getPlot();
			// The 3D pie starts its first section at 290 degrees and runs clockwise at 0.7
			// opacity. It draws no section labels and shows a message when the dataset has no
			// data.
			plot.setStartAngle(290);
			plot.setDirection(Rotation.CLOCKWISE);
			plot.setForegroundAlpha(0.7f);
			plot.setNoDataMessage("No data to display");
			plot.setLabelGenerator(null);
		} else {
			chart = ChartFactory.createPieChart(graphName, pieDataset, legend, tooltips, urls);

			PiePlot plot = (PiePlot) chart.getPlot();
			plot.setSimpleLabels(false);
			// In JFreeChart's pattern {0} is the section key and {1} its value, so a key A with
			// value 12 is labelled "A (12)"; setSimpleLabels(false) places the labels outside the
			// pie.
			StandardPieSectionLabelGenerator labels = new StandardPieSectionLabelGenerator("{0} ({1})");
			plot.setLabelGenerator(labels);

		}

		ChartComposite chartComposite = new ChartComposite(tabFolder, SWT.NONE, chart, true) {
			protected Menu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom) {
				Menu localMenu = super.createPopupMenu(properties, save, print, zoom);
				new MenuItem(localMenu, SWT.SEPARATOR);

				MenuItem exportMatrix = new MenuItem(localMenu, SWT.NONE);
				exportMatrix.setText("Export data matrix");

				exportMatrix.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {

						File fileSelection = selectFile();
						if (fileSelection == null)
							return;
						// Pie exports write one key/value row per section of this dataset.
						if (exportPieDatasetMatrix(pieDataset, fileSelection)) {
							MessageDialog.openInformation(getShell(), "Export data matrix", "Exported successfully");
						} else {
							MessageDialog.openError(getShell(), "Export data matrix", "Error exporting data matrix");
						}
					}
				});
				return localMenu;
			}
		};
		tabItem.setControl(chartComposite);

		tabFolder.showItem(tabItem);
		tabFolder.setSelection(tabItem);
	}

	/**
	 * Adds new pie-chart to main cTabFolder
	 * 
	 * @param windowTitle
	 * @param pieDataset
	 * @param graphName
	 * @param legend
	 * @param tooltips
	 * @param urls
	 * @param is3D
	 */
	public void addPieGraph(String windowTitle, PieDataset[] pieDataset, String[] graphName, boolean legend,
			boolean tooltips, boolean urls, boolean is3D) {

		// Multi-pie variant: one chart per dataset side by side, with graphName indexed in step
		// with pieDataset.
		final CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(windowTitle);
		tabItem.setShowClose(true);
		tabItem.addDisposeListener(disposeTabControl);

		SashForm sashForm = new SashForm(tabFolder, SWT.HORIZONTAL);
		sashForm.setLayout(new FillLayout());
		// The divider width again equals the number of charts.
		sashForm.setSashWidth(pieDataset.length);

		for (int i = 0; i < pieDataset.length; i++) {
			JFreeChart chart = null;

			if (is3D == true) {
				chart = ChartFactory.createPieChart3D(graphName[i], pieDataset[i], legend, tooltips, urls);

				PiePlot3D plot = (PiePlot3D) chart.getPlot();
				plot.setStartAngle(290);
				plot.setDirection(Rotation.CLOCKWISE);
				plot.setForegroundAlpha(0.7f);
				plot.setNoDataMessage("No data to display");
				plot.setLabelGenerator(null);

			} else {
				chart = ChartFactory.createPieChart(graphName[i], pieDataset[i], legend, tooltips, urls);

				PiePlot plot = (PiePlot) chart.getPlot();
				plot.setSimpleLabels(false);
				StandardPieSectionLabelGenerator labels = new StandardPieSectionLabelGenerator("{0} ({1})");
				plot.setLabelGenerator(labels);
			}

			// Captured index, so each chart's export item writes its own dataset.
			final int c = i;
			new ChartComposite(sashForm, SWT.NONE, chart, true) {
				protected Menu createPopupMenu(boolean properties, boolean save, boolean print, boolean zoom) {
					Menu localMenu = super.createPopupMenu(properties, save, print, zoom);
					new MenuItem(localMenu, SWT.SEPARATOR);

					MenuItem exportMatrix = new MenuItem(localMenu, SWT.NONE);
					exportMatrix.setText("Export data matrix");

					exportMatrix.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {

							File fileSelection = selectFile();
							if (fileSelection == null)
								return;
							if (exportPieDatasetMatrix(pieDataset[c], fileSelection)) {
								MessageDialog.openInformation(getShell(), "Export data matrix", "Exported successfully");
							} else {
								MessageDialog.openError(getShell(), "Export data matrix", "Error exporting data matrix");
							}
						}
					});
					return localMenu;
				}
			};
		}
		tabItem.setControl(sashForm);

		tabFolder.showItem(tabItem);
		tabFolder.setSelection(tabItem);
	}

	/**
	 * Asks the user for a CSV file to save to.
	 * 
	 * @return the chosen file, or null if the dialog was cancelled
	 */
	final File selectFile() {
		// A save dialog on the view site's shell; dialog.open blocks until the user picks a path
		// or cancels.
		final FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);

		// Filter names pair with the extensions at the same index, so the first choice filters to
		// *.csv.
		dialog.setFilterNames(new String[] { "Comma separated values(CSV", "All files" });
		dialog.setFilterExtensions(new String[] { "*.csv", "*.*" });
		// Pre-fills the name box with only the extension, so the user types the name in front of
		// it.
		dialog.setFileName(".csv");

		// open file dialog to initial workspace
		if (lastSelectedFile == null) {
			// Only the first call reads the preference; later calls reuse the path of the previous
			// save.
			lastSelectedFile = PreferenceManager.getInstance().get("workspace", "");
		}
		dialog.setFilterPath(lastSelectedFile);

		String selectedPath = dialog.open();

		if (selectedPath != null) {
			// Appends the extension when it is missing, so "report" becomes "report.csv" and
			// "data.txt" becomes "data.txt.csv".
			if (selectedPath.endsWith(".csv") == false) {
				selectedPath += ".csv";
			}

			// Remembered so the next dialog opens at this location.
			lastSelectedFile = selectedPath;
			return new File(selectedPath);

		} else {
			return null;
		}

	}

	/**
	 * Writes the keys and values of a pie dataset as CSV.
	 * 
	 * @param pieDataset
	 * @param file
	 * @return true if the file was written
	 */
	final boolean exportPieDatasetMatrix(PieDataset pieDataset, File file) {

		// Read outside the try block, so an exception here leaves the method instead of becoming a
		// false result.
		int itemCount = pieDataset.getItemCount();

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			try {

				// Header row: "KEY";"COUNT";
				bw.append(DELIMITER + KEY_TEXT + DELIMITER + SEPARATOR + DELIMITER + VALUE_TEXT + DELIMITER + SEPARATOR
						+ NEW_LINE);

				for (int i = 0; i < itemCount; i++) {
					// Key and value go through string concatenation, so key A with a Double value
					// 5 gives the row "A";"5.0"; and a null value is written as null.
					bw.append(DELIMITER + pieDataset.getKey(i) + DELIMITER + SEPARATOR + DELIMITER
							+ pieDataset.getValue(i) + DELIMITER + SEPARATOR + NEW_LINE);
				}
				// Returning from inside the try still runs the finally block, so the writer is
				// closed, and its buffer flushed, before true reaches the caller.
				return true;

			} finally {
				// If close itself throws, the catch below turns that into false even after every
				// row was appended.
				bw.close();
			}
		} catch (Exception e) {
			// Any exception is reported as false, and the caller then shows the error dialog. That
			// includes a failed write. The writer is already closed by the finally block.
			return false;
		}
	}

	/**
	 * Writes the column keys and first-row values of a category dataset as CSV.
	 * 
	 * @param categoryDataset
	 * @param file
	 * @return true if the file was written
	 */
	final boolean exportBarDatasetMatrix(CategoryDataset categoryDataset, File file) {

		// Rows are written per column key, and only row 0's values are read, so any further series
		// in the dataset are left out of the file.
		int itemCount = categoryDataset.getColumnCount();

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			try {

				bw.append(DELIMITER + KEY_TEXT + DELIMITER + SEPARATOR + DELIMITER + VALUE_TEXT + DELIMITER + SEPARATOR
						+ NEW_LINE);

				for (int i = 0; i < itemCount; i++) {
					// A column key C1 with value 3 in row 0 is written as "C1";"3";
					bw.append(DELIMITER + categoryDataset.getColumnKey(i) + DELIMITER + SEPARATOR
							+ DELIMITER + categoryDataset.getValue(0, i) + DELIMITER + SEPARATOR + NEW_LINE);
				}
				return true;

			} finally {
				bw.close();
			}
		} catch (Exception e) {
			// Any failure while opening, writing or closing gives false, and the calling menu item
			// then shows the error dialog.
			return false;
		}
	}

	/**
	 * Writes the first series of an xy dataset as CSV, values truncated to int.
	 * 
	 * @param xyDataset
	 * @param file
	 * @return true if the file was written
	 */
	final boolean exportXYDatasetMatrix(XYDataset xyDataset, File file) {

		// Only series 0 is exported; its item count sets how many data rows are written.
		int itemCount = xyDataset.getItemCount(0);

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			try {

				// Header row: "VALUE";"COUNT";
				bw.append(DELIMITER + "VALUE" + DELIMITER + SEPARATOR + DELIMITER + VALUE_TEXT + DELIMITER + SEPARATOR
						+ NEW_LINE);

				for (int i = 0; i < itemCount; i++) {
					// Both coordinates are cast to int, which truncates toward zero: x 3.9 becomes
					// 3 and y -2.7 becomes -2.
					bw.append(DELIMITER + (int) xyDataset.getXValue(0, i) + DELIMITER + SEPARATOR + DELIMITER
							+ (int) xyDataset.getYValue(0, i) + DELIMITER + SEPARATOR + NEW_LINE);
				}
				return true;

			} finally {
				bw.close();
			}
		} catch (Exception e) {
			// As in the other exporters, any exception becomes false and is reported to the user
			// by the menu item's error dialog.
			return false;
		}
	}
}
