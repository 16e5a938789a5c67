/*
 * Builds the CSV editor's toolbar: a row of drop-down tool items, each opening a pop-up menu whose
 * entries act on the given editor. createCsvEditorToolbar does all the work in one pass. It picks
 * a toolbar font by platform, creates the tool items in display order, and then, for each item,
 * builds a shell-owned pop-up menu and a listener that opens that menu just below the item. Nearly
 * every menu entry builds a new action object around the editor on each click and runs it at once,
 * so no action state carries over between clicks. The fonts and pop-ups created here are tied to
 * the toolbar's lifetime through a dispose listener registered before any of them is used.
 */
package com.calvetro.csveditor.editors;

import com.calvetro.csveditor.actions.AddEnzymeCodesByGoAction;
import com.calvetro.csveditor.actions.csvEditor.CsvAnnotationColorsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvAppendWorksheetAction;
import com.calvetro.csveditor.actions.csvEditor.CsvAssociateDatabaseAction;
import com.calvetro.csveditor.actions.csvEditor.CsvCombineWorksheetAction;
import com.calvetro.csveditor.actions.csvEditor.CsvCurationAction;
import com.calvetro.csveditor.actions.csvEditor.CsvDeleteCheckedRowsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvDeleteRowColorsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvExportAction;
import com.calvetro.csveditor.actions.csvEditor.CsvExportCategoriesAction;
import com.calvetro.csveditor.actions.csvEditor.CsvGenBankDownloadAction;
import com.calvetro.csveditor.actions.csvEditor.CsvGoSearchAction;
import com.calvetro.csveditor.actions.csvEditor.CsvMetabolicAction;
import com.calvetro.csveditor.actions.csvEditor.CsvOpenAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSaveAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSaveAsAction;
import com.calvetro.csveditor.actions.csvEditor.CsvScoreFilteringAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSearchAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectByColorAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectByTermAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectByValueAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSelectMultipleAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSequenceMergeAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSequenceTrimmerAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSortAction;
import com.calvetro.csveditor.actions.csvEditor.CsvUnassociateDatabaseAction;
import com.calvetro.csveditor.actions.csvEditor.CsvUndoAction;
import com.calvetro.csveditor.actions.goAnnotation.DisplayGraphAction;
import com.calvetro.csveditor.actions.goAnnotation.StatisticsByDepthAction;
import com.calvetro.csveditor.actions.statistics.StatisticsCategoriesAction;
import com.calvetro.csveditor.actions.statistics.StatisticsNumericalAction;
import com.calvetro.csveditor.dialogs.csvEditor.AnnotationDialog;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CSVEditorToolbar {
    
    /**
     * The toolbar passed into createCsvEditorToolbar. It is kept in a field so each drop-down
     * listener can convert its item's bounds into screen coordinates with toDisplay.
     */
    private ToolBar toolBar;
    /**
     * Drop-down tool items shown on the toolbar. Each one that is created gets a selection
     * listener that positions and shows its matching pop-up menu.
     */
    private ToolItem menuFile;
    private ToolItem menuEdit;
    private ToolItem menuSort;
    private ToolItem menuAnnotation;
    private ToolItem menuSelect;
    private ToolItem menuAssociate;
    private ToolItem menuStatistics;
    private ToolItem menuPostprocessing;
    private ToolItem menuMetrics;
    private ToolItem menuStats;
    
    /**
     * Pop-up menus whose parent is the editor's shell rather than the toolbar. For that reason
     * they do not go away when the toolbar is disposed, and the toolbar's dispose listener
     * disposes them explicitly.
     */
    private Menu menuFilePopup;
    private Menu menuEditPopup;
    private Menu menuSortPopup;
    private Menu menuAnnotationPopup;
    private Menu menuPopSelect;
    private Menu menuAssociatePopup;
    private Menu menuStatisticsPopup;
    private Menu menuPostprocessingPopup;
    private Menu menuMetricsPopup;
    private Menu menuStatsPopup;
        
    /**
     * Visible labels for tool items and cascade entries. MENU_ANNOTATION_GO_ANNOTATION is used
     * twice, once for the cascade in the Annotation pop-up and once for the cascade in the
     * Statistics pop-up.
     */
    private final String MENU_FILE = "File";
    private final String MENU_EDIT = "Edit";
    private final String MENU_SORT = "Sorting/Filtering";
    private final String MENU_FILE_IMPORT = "Import";
    private final String MENU_FILE_EXPORT = "Export";
    private final String MENU_ANNOTATION = "Annotation";
    private final String MENU_ANNOTATION_GO_ANNOTATION = "GO analyses";
    private final String MENU_SELECT = "Select";
    private final String MENU_ASSOCIATE = "Associate database";
    private final String MENU_STATISTICS = "Plots";
    private final String MENU_METABOLIC = "Metabolic pathways";
    private final String MENU_POSTPROCESSING = "Postprocessing";
    private final String MENU_METRICS = "Metrics";
    private final String MENU_STATS = "Statistics";
    
    /**
     * sysFont is borrowed from the Display, which owns it, so it must never be disposed here.
     * fontForMac and font are allocated by this class and are released in the toolbar's dispose
     * listener.
     */
    private Font sysFont;
    private Font fontForMac;
    private Font font; 
    private FontData sysFontData;
    
    /**
     * Populates the given toolbar for the given editor. Every later listener captures csvEditor
     * and reads the fields assigned here, so the method sets all of them before the user can click
     * anything. Each call appends a fresh set of tool items and reassigns the fields.
     */
    public void createCsvEditorToolbar(final ToolBar toolbar, final CSVEditor csvEditor) {
        
        toolBar = toolbar;
        
        // Only the first FontData entry of the system font is used to derive the macOS font below.
        sysFont = csvEditor.getSite().getShell().getDisplay().getSystemFont();
        sysFontData = sysFont.getFontData()[0];
        // Same face and style as the system font but one point larger. For example, a 12-point
        // system font gives a 13-point toolbar font. The Font is created on the shell's Display
        // and must be disposed by this class.
        fontForMac = new Font(csvEditor.getSite().getShell().getDisplay(), sysFontData.getName(), sysFontData.getHeight() + 1, sysFontData.getStyle());
        
        // On platforms other than macOS, the toolbar uses a fixed 9-point normal SansSerif font.
        font = new Font(csvEditor.getSite().getShell().getDisplay(), "SansSerif", 9, SWT.NORMAL);
        
        // The fonts and the shell-owned pop-up menus live only as long as this toolbar.
        toolBar.addDisposeListener(new DisposeListener() {
            // Runs once, when the toolbar is disposed. It releases the two fonts this class
            // allocated and the shell-parented pop-ups, which would otherwise live until the shell
            // closes.
            public void widgetDisposed(DisposeEvent e) {
                fontForMac.dispose();
                font.dispose();
                menuFilePopup.dispose();
                menuEditPopup.dispose();
                menuSortPopup.dispose();
                menuAnnotationPopup.dispose();
                menuAssociatePopup.dispose();
                menuPopSelect.dispose();
                menuStatsPopup.dispose();
                menuPostprocessingPopup.dispose();
            }
        });
        
        // "carbon" and "cocoa" are SWT's macOS platform names. There the toolbar follows the
        // system font, one point larger; every other platform gets the fixed SansSerif font.
        if (SWT.getPlatform().equals("carbon") || SWT.getPlatform().equals("cocoa")) {
            toolBar.setFont(fontForMac);
        } else {
            toolBar.setFont(font);            
        }
        
        FontData[] fontList = csvEditor.getSite().getShell().getDisplay().getFontList(null, true);
        
        //create a set to reduce tons of useless font names.
        HashSet<String> fontSet = new HashSet<String>();
        for ( FontData fd: fontList ) {
            fontSet.add(fd.getName());
        }
        
        //get an array of font names, then sort
        String[] fontNames = fontSet.toArray(new String[fontSet.size()]);
        Arrays.sort(fontNames);
                                
        // ToolItems are appended in creation order, so this sequence fixes the left-to-right
        // layout: File, Edit, Sorting/Filtering, Annotation, Select, Associate database,
        // Postprocessing, Statistics. SWT.DROP_DOWN adds the arrow part to each item.
        menuFile = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuFile.setText(MENU_FILE);
        
        menuEdit = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuEdit.setText(MENU_EDIT);
        
        menuSort = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuSort.setText(MENU_SORT);
        
        menuAnnotation = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuAnnotation.setText(MENU_ANNOTATION);
        
        menuSelect = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuSelect.setText(MENU_SELECT);
        
        menuAssociate = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuAssociate.setText(MENU_ASSOCIATE);
        
        menuPostprocessing = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuPostprocessing.setText(MENU_POSTPROCESSING);
        
        menuStats = new ToolItem(toolbar, SWT.DROP_DOWN);
        menuStats.setText(MENU_STATS);
        
        // The File pop-up is parented to the shell, so it can be shown at any screen location,
        // independent of the toolbar's own bounds.
        menuFilePopup = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        // The listener does not check e.detail, so a click on the arrow and a click on the item
        // body both open the menu.
        menuFile.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Rectangle r = menuFile.getBounds();
                // getBounds is relative to the toolbar, so the item's bottom-left corner (x, y +
                // height) is converted to screen coordinates. For example, an item at (40, 2) that
                // is 22 pixels high anchors the menu at toolbar point (40, 24), directly under the
                // item.
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuFilePopup.setLocation(p);
                // Making a POP_UP menu visible shows it at the location set just before, which is
                // why setLocation must come first.
                menuFilePopup.setVisible(true);
            }
        });
        
        MenuItem menuFilePopupOpen = new MenuItem(menuFilePopup, SWT.PUSH);
        menuFilePopupOpen.setText("Open worksheet...");
        menuFilePopupOpen.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A new CsvOpenAction is built on each click and run immediately. The toolbar
                // keeps no reference to it, so each open starts from the editor's current state.
                new CsvOpenAction(csvEditor).run();
            }
        });
        
        // The separator sets Open apart from the Save and Save as entries that follow.
        MenuItem menuPopupSeparator1 = new MenuItem(menuFilePopup, SWT.SEPARATOR);
        
        MenuItem menuFilePopupSave = new MenuItem(menuFilePopup, SWT.PUSH);
        menuFilePopupSave.setText("Save");
        menuFilePopupSave.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
               // Like every other entry that runs an action, Save wraps the same editor instance
               // captured by this method.
               new CsvSaveAction(csvEditor).run();
           }
        });
        
        MenuItem menuFilePopupSaveAs = new MenuItem(menuFilePopup, SWT.PUSH);
        menuFilePopupSaveAs.setText("Save as...");
        menuFilePopupSaveAs.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvSaveAsAction(csvEditor).run();
            }
        });
        
        MenuItem menuFileSeparator2 = new MenuItem(menuFilePopup, SWT.SEPARATOR);
        
        // A CASCADE item shows a submenu only after setMenu attaches one. new Menu(Menu) creates
        // the drop-down style menu that setMenu requires.
        MenuItem menuFilePopupImport = new MenuItem(menuFilePopup, SWT.CASCADE);
        menuFilePopupImport.setText(MENU_FILE_IMPORT);
        Menu subMenuImport = new Menu(menuFilePopup);
        menuFilePopupImport.setMenu(subMenuImport);
        MenuItem menuAppendWorksheet = new MenuItem (subMenuImport, SWT.PUSH);
        menuAppendWorksheet.setText("Append worksheet...");
        menuAppendWorksheet.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Appending and combining both use a second worksheet as input. The difference
                // between them lies in the two action classes, not in this toolbar.
                new CsvAppendWorksheetAction(csvEditor).run();
            }
        });
        
        MenuItem menuImportCombine = new MenuItem (subMenuImport, SWT.PUSH);
        menuImportCombine.setText("Combine worksheet...");
        menuImportCombine.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvCombineWorksheetAction(csvEditor).run();
            }
        });
        
        MenuItem menuFilePopupExport = new MenuItem(menuFilePopup, SWT.CASCADE);
        menuFilePopupExport.setText(MENU_FILE_EXPORT);
        Menu subMenuExport = new Menu(menuFilePopup);
        menuFilePopupExport.setMenu(subMenuExport);
        MenuItem menuFilePopupExportCsv = new MenuItem (subMenuExport, SWT.PUSH);
        menuFilePopupExportCsv.setText("Export worksheet and FASTA...");
        menuFilePopupExportCsv.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The export entries sit in their own cascade under File, next to the Import
                // cascade.
                new CsvExportAction(csvEditor).run();
            }
        });
        MenuItem menuExportCategories = new MenuItem (subMenuExport, SWT.PUSH);
        menuExportCategories.setText("Export categories and clusters...");
        menuExportCategories.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvExportCategoriesAction(csvEditor).run();
            }
        });
        MenuItem menuExportSeparator1 = new MenuItem(subMenuExport, SWT.SEPARATOR);
        
        
        // The Edit pop-up follows the same pattern as File: it is parented to the shell and
        // positioned under its tool item on each click.
        menuEditPopup = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        menuEdit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Rectangle r = menuEdit.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuEditPopup.setLocation(p);
                menuEditPopup.setVisible(true);
            }
        });
        
        MenuItem menuEditUndo = new MenuItem(menuEditPopup, SWT.PUSH);
        menuEditUndo.setText("Undo");
        menuEditUndo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Undo is delegated entirely to CsvUndoAction. The toolbar keeps no undo history
                // of its own.
                new CsvUndoAction(csvEditor).run();
            }
        });

        // The separator divides Undo from the search-and-replace entry.
        MenuItem menuEditSeparator1 = new MenuItem(menuEditPopup, SWT.SEPARATOR);
        
        MenuItem menuEditPopupSearch = new MenuItem(menuEditPopup, SWT.PUSH);
        menuEditPopupSearch.setText("Search and replace...");
        menuEditPopupSearch.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvSearchAction(csvEditor).run();
            }
        });
        
        
        
        // The Sorting/Filtering pop-up holds the sort dialog entry and the best-isoform/hit
        // filter.
        menuSortPopup = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        menuSort.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Rectangle r = menuSort.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuSortPopup.setLocation(p);
                menuSortPopup.setVisible(true);
            }
        });
        
        MenuItem menuSortSort = new MenuItem(menuSortPopup, SWT.PUSH);
        menuSortSort.setText("Sort...");
        menuSortSort.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvSortAction(csvEditor).run();
            }
        });
        
        MenuItem menuScoreFiltering = new MenuItem(menuSortPopup, SWT.PUSH);
        menuScoreFiltering.setText("Filter best isoform or hit");
        menuScoreFiltering.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The filter runs as soon as it is chosen. Its label ends with no ellipsis, unlike
                // the entries that open a dialog.
                new CsvScoreFilteringAction(csvEditor).run();
            }
        });
        
        //Annotation
        menuAnnotationPopup = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        // The Annotation drop-down opens the pop-up created just above, using the same
        // bounds-to-display placement as the other tool items.
        menuAnnotation.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Rectangle r = menuAnnotation.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuAnnotationPopup.setLocation(p);
                menuAnnotationPopup.setVisible(true);
            }
        });
        
        MenuItem menuAnnotationPopupGenbank = new MenuItem(menuAnnotationPopup, SWT.PUSH);
        menuAnnotationPopupGenbank.setText("Download GenBank Accession files");
        menuAnnotationPopupGenbank.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // This entry runs CsvGenBankDownloadAction against the current editor.
                new CsvGenBankDownloadAction(csvEditor).run();
            }
        });
                        
        // The GO analyses cascade in this pop-up holds only the "Add GO terms" entry. GO graphs
        // and distributions appear under Statistics instead.
        MenuItem menuAnnotationPopupGOAnnotation = new MenuItem(menuAnnotationPopup, SWT.CASCADE);
        menuAnnotationPopupGOAnnotation.setText(MENU_ANNOTATION_GO_ANNOTATION);
        Menu subMenuGOAnnotation = new Menu(menuFilePopup);
        menuAnnotationPopupGOAnnotation.setMenu(subMenuGOAnnotation);
        MenuItem menuCategoriesGO = new MenuItem (subMenuGOAnnotation, SWT.PUSH);
        menuCategoriesGO.setText("Add GO terms");
        menuCategoriesGO.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvGoSearchAction(csvEditor).run();
            }
        });
        
        // The Enzymes Commission Number entry is placed directly in the Annotation pop-up, not
        // inside the GO analyses cascade, even though its action class is named for GO.
        MenuItem menuEnzymes = new MenuItem (menuAnnotationPopup, SWT.PUSH);
        menuEnzymes.setText("Add Enzymes Commission Number");
        menuEnzymes.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new AddEnzymeCodesByGoAction(csvEditor).run();
            }
        });
        
        MenuItem menuAddAnnotations = new MenuItem (menuAnnotationPopup, SWT.PUSH);
        menuAddAnnotations.setText("Add annotations from knowledge databases");
        menuAddAnnotations.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Unlike the other entries, this one builds a dialog rather than an action. The
                // dialog gets the shell as its parent and the editor as its second argument, and
                // close() is called as soon as open() returns.
                AnnotationDialog dialog = new AnnotationDialog(csvEditor.getSite().getShell(), csvEditor);
                dialog.open();
                dialog.close();
            }
        });
        
        MenuItem menuMetabolic = new MenuItem (menuAnnotationPopup, SWT.PUSH);
        menuMetabolic.setText("Add Metabolic pathways");
        menuMetabolic.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvMetabolicAction(csvEditor).run();
            }
        });
        
        // The separator divides the entries that add annotation data from the two entries that
        // change row colors.
        MenuItem menuAnnotationSeparator1 = new MenuItem(menuAnnotationPopup, SWT.SEPARATOR);
        
        MenuItem menuAnnotationColors = new MenuItem(menuAnnotationPopup, SWT.PUSH);
        menuAnnotationColors.setText("Coloring annotations...");
        menuAnnotationColors.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvAnnotationColorsAction(csvEditor).run();
            }
        });
        
        MenuItem menuRemoveBackgroundColors = new MenuItem(menuAnnotationPopup, SWT.PUSH);
        menuRemoveBackgroundColors.setText("Remove row colors...");
        menuRemoveBackgroundColors.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Removing row colors is handled by CsvDeleteRowColorsAction. Select by color, in
                // the Select pop-up, works from these same row colors.
                new CsvDeleteRowColorsAction(csvEditor).run();
            }
        });
        
        // The Associate database pop-up links a sequence database to the worksheet or unlinks it.
        // Both entries pass only the editor to their actions.
        menuAssociatePopup = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        menuAssociate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Rectangle r = menuAssociate.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuAssociatePopup.setLocation(p);
                menuAssociatePopup.setVisible(true);
            }
        });
        
        MenuItem menuAssociateAssociate = new MenuItem(menuAssociatePopup, SWT.PUSH);
        menuAssociateAssociate.setText("Link sequence database");
        menuAssociateAssociate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvAssociateDatabaseAction(csvEditor).run();
            }
        });
        
        MenuItem menuAssociateUnassociate = new MenuItem(menuAssociatePopup, SWT.PUSH);
        menuAssociateUnassociate.setText("Unlink database");
        menuAssociateUnassociate.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvUnassociateDatabaseAction(csvEditor).run();
            }
        });
        
        //Select
        menuPopSelect = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        // The Select drop-down uses the same placement logic as the others, under the Select tool
        // item.
        menuSelect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Rectangle r = menuSelect.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuPopSelect.setLocation(p);
                menuPopSelect.setVisible(true);
            }
        });
        
        MenuItem menuPopSelectTerms = new MenuItem(menuPopSelect, SWT.PUSH);
        menuPopSelectTerms.setText("Select by key terms...");
        menuPopSelectTerms.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Each select entry opens its own criteria action. The resulting checked rows are
                // what "Delete checked rows" in this same pop-up acts on.
                new CsvSelectByTermAction(csvEditor).run();
            }
        });
        
        MenuItem menuPopSelectExpect = new MenuItem(menuPopSelect, SWT.PUSH);
        menuPopSelectExpect.setText("Select by expect or statistics...");
        menuPopSelectExpect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvSelectByValueAction(csvEditor).run();
            }
        });
        
        MenuItem menuPopSelectColor = new MenuItem(menuPopSelect, SWT.PUSH);
        menuPopSelectColor.setText("Select by color...");
        menuPopSelectColor.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvSelectByColorAction(csvEditor).run();
            }
        });
        
        MenuItem menuPopSelectMultiple = new MenuItem(menuPopSelect, SWT.PUSH);
        menuPopSelectMultiple.setText("Select by multiple criteria...");
        menuPopSelectMultiple.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new CsvSelectMultipleAction(csvEditor).run();
            }
        });
        
        // The separator sets the row-deleting entry apart from the selection entries above it.
        MenuItem menuPopSelectSeparator = new MenuItem(menuPopSelect, SWT.SEPARATOR);
        
        MenuItem menuPopSelectRemove = new MenuItem(menuPopSelect, SWT.PUSH);
        menuPopSelectRemove.setText("Delete checked rows...");
        menuPopSelectRemove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Deletion works on rows that are already checked. This pop-up passes no row set
                // itself; the action reads it from the editor.
                new CsvDeleteCheckedRowsAction(csvEditor).run();
            }
        });
        
        
        
        // The Statistics pop-up groups two cascades: Plots and GO analyses.
        menuStatsPopup = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        menuStats.addSelectionListener(new SelectionAdapter() {
            // The event parameter is named event here rather than e, but it is used the same way;
            // its detail field is not checked.
            public void widgetSelected(SelectionEvent event) {
                Rectangle r = menuStats.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuStatsPopup.setLocation(p);
                menuStatsPopup.setVisible(true);
            }
        }); 
    
        MenuItem subMenuStatsPlots = new MenuItem(menuStatsPopup, SWT.CASCADE);
        subMenuStatsPlots.setText(MENU_STATISTICS);
        // new Menu(MenuItem) creates the drop-down menu that is attached to the Plots cascade item
        // with setMenu.
        Menu menuStatsPlotsSubmenu = new Menu(subMenuStatsPlots);
        subMenuStatsPlots.setMenu(menuStatsPlotsSubmenu);
        MenuItem menuStatsPlotsSubmenuNumerical = new MenuItem (menuStatsPlotsSubmenu, SWT.PUSH);
        menuStatsPlotsSubmenuNumerical.setText("Numerical data plots");
        menuStatsPlotsSubmenuNumerical.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Numerical and categorical plots are separate actions, chosen by the user from
                // this submenu, not by inspecting the column data here.
                new StatisticsNumericalAction(csvEditor).run();
            }
        });
        MenuItem menuStatsPlotsSubmenuCategorical = new MenuItem (menuStatsPlotsSubmenu, SWT.PUSH);
        menuStatsPlotsSubmenuCategorical.setText("Categorical data plots");
        menuStatsPlotsSubmenuCategorical.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new StatisticsCategoriesAction(csvEditor).run();
            }
        });
        
        MenuItem subMenuStatsGo = new MenuItem(menuStatsPopup, SWT.CASCADE);
        // This cascade reuses the "GO analyses" label from the Annotation pop-up, but it holds the
        // graph display and depth-distribution entries.
        subMenuStatsGo.setText(MENU_ANNOTATION_GO_ANNOTATION);
        Menu menuStatsGoSubmenu = new Menu(subMenuStatsGo);
        subMenuStatsGo.setMenu(menuStatsGoSubmenu);
        MenuItem menuStatsGoSubmenuGraph = new MenuItem (menuStatsGoSubmenu, SWT.PUSH);
        menuStatsGoSubmenuGraph.setText("Display graph");
        menuStatsGoSubmenuGraph.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new DisplayGraphAction(csvEditor).run();
            }
        });
        MenuItem menuStatsGoSubmenuDistribution = new MenuItem (menuStatsGoSubmenu, SWT.PUSH);
        menuStatsGoSubmenuDistribution.setText("GO distributions");
        menuStatsGoSubmenuDistribution.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The "GO distributions" entry runs StatisticsByDepthAction.
                new StatisticsByDepthAction(csvEditor).run();
            }
        });        
        
        // Postprocessing
        menuPostprocessingPopup = new Menu(csvEditor.getSite().getShell(), SWT.POP_UP);
        // The Postprocessing drop-down opens its pop-up under the item, using the same placement
        // steps as the other tool items.
        menuPostprocessing.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                Rectangle r = menuPostprocessing.getBounds();
                Point p = toolBar.toDisplay(r.x, r.y + r.height);
                menuPostprocessingPopup.setLocation(p);
                menuPostprocessingPopup.setVisible(true);                
            }
        });
        
        MenuItem menuPosprocessingEdit = new MenuItem(menuPostprocessingPopup, SWT.PUSH);
        menuPosprocessingEdit.setText("Editing sequences...");
        menuPosprocessingEdit.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
               // The "Editing sequences..." entry runs CsvSequenceTrimmerAction.
               new CsvSequenceTrimmerAction(csvEditor).run();
           } 
        });
        
        MenuItem menuPosprocessingMerge = new MenuItem(menuPostprocessingPopup, SWT.PUSH);
        menuPosprocessingMerge.setText("Merging sequences by common subject...");
        menuPosprocessingMerge.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
               // Merging by common subject is handled by CsvSequenceMergeAction. Like the trimmer,
               // it receives only the editor.
               new CsvSequenceMergeAction(csvEditor).run();
           } 
        });
        
        MenuItem menuPosprocessingCuration = new MenuItem(menuPostprocessingPopup, SWT.PUSH);
        menuPosprocessingCuration.setText("Curate Annotations");
        menuPosprocessingCuration.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
               // Curation is the last Postprocessing entry, and this is the last listener the
               // method installs.
               new CsvCurationAction(csvEditor).run();
           } 
        });        
    }
}
