/*
 * Covers adding metabolic pathways to a worksheet and the KEGG viewer, on data prepared once by
 * AnnotationData.signInAndSeed(). seed() also restarts the file explorer with no workspace
 * preference and a temporary home folder. The first test runs the metabolic action with colour
 * option 2. It then reads the Metabolic Paths view's selected tab to check the pathways found, the
 * pixels of the coloured map, a repeated map download and the exported report. The second test
 * opens the Sequence view for a selected row, follows its "Search KEGG maps" link into the KEGG
 * viewer, navigates a map page back and forth, and schedules a map download. Where a file dialog
 * would come first, the tests call what that dialog leads to directly.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.actions.csvEditor.CsvMetabolicAction;
import com.calvetro.csveditor.actions.csvEditor.CsvSequenceDetailAction;
import com.calvetro.csveditor.actions.metabolic.MetabolicDownloadAllAction;
import com.calvetro.csveditor.dialogs.csvEditor.CsvMetabolicPathwaysDialog;
import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.jobs.keggViewer.KeggMapDownloadJob;
import com.calvetro.csveditor.views.KeggViewer;
import com.calvetro.csveditor.views.MetabolicPathsView;
import com.calvetro.e3utils.PreferenceManager;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.metabolicPathEditor.data.EnzymePathway;
import com.calvetro.metabolicPathEditor.data.MetabolicExportDataRunnable;
import com.calvetro.metabolicPathEditor.main.MetabolicPathMainComposite;

/**
 * Annotation › Add Metabolic pathways (the Metabolic Paths view, its coloured maps, report and
 * map download) and the KEGG viewer opened from the Sequence view, on the pipeline database and
 * the KEGG stand-in.
 */
public class MetabolicPathwaysTest {

	/**
	 * The colour that painted enzyme boxes must show at the sampled pixels.
	 */
	private static final RGB RED = new RGB(255, 0, 0);

	@BeforeAll
	public static void seed() throws Exception {
		AnnotationData.signInAndSeed();
		// A fresh start: no directory folder chosen, the explorer opens on the user's home folder
		String home = System.getProperty("user.home");
		String workspace = Files.createTempDirectory("workspace").toString();
		// With the workspace preference removed, the explorer falls back to user.home when it is
		// shown again.
		PreferenceManager.getInstance().remove("workspace");
		// user.home points at a new temp folder only while the view is re-created below.
		System.setProperty("user.home", workspace);
		ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// Hiding and then showing the view makes it start afresh and read the home folder
			// again.
			page.hideView(page.findView(FileExplorerBasic.ID));
			page.showView(FileExplorerBasic.ID);
		});
		System.setProperty("user.home", home);
		// Opening on the home folder also stores that folder as the workspace preference, which
		// this assertion checks.
		assertEquals(workspace, PreferenceManager.getInstance().get("workspace", ""));
	}

	@AfterEach
	public void close() throws Exception {
		closeEditors();
	}

	@Test
	public void metabolicPathwaysShowTheSpeciesPathwaysColouredWithOptionTwoAndExportAndDownloadThem() throws Exception {
		File folder = Files.createTempDirectory("metabolic").toFile();
		CSVEditor editor = open(write(folder, "enzymes.csv", "\"Sequence\";\"Notes\";\"Enzyme codes\";\"Evidence codes\";\"Species\"\n"
				+ "\"s1\";\"x\";\"EC:9.1.1.1;EC:9.2.7.1;EC:9.9.-.-\";\"IEA\";\"Testus annotatus\"\n"
				+ "\"s2\";\"y\";\"EC:9.2.7.1\";\"IDA\";\"Testus annotatus\"\n"));
		// a hidden column before the chosen ones
		ui(() -> editor.getTable().getColumn(editor.getColumnIndexForName("Notes")).setWidth(0));
		later(() -> new CsvMetabolicAction(editor).run());
		CsvMetabolicPathwaysDialog dialog = dialog(CsvMetabolicPathwaysDialog.class);
		// Both buttons are set, because setSelection on an SWT radio button does not clear the
		// other buttons of its group.
		ui(() -> {
			((Button) field(dialog, "colorOption1")).setSelection(false);
			((Button) field(dialog, "colorOption2")).setSelection(true);
		});
		pressToClose(dialog.getShell(), "OK");
		// The view is found by its ID string, its private tabFolder is read, and the selected
		// tab's control is the composite holding this run's results.
		MetabolicPathMainComposite paths = ui(() -> (MetabolicPathMainComposite) ((CTabFolder) field(
				WorkspaceUtils.findView("com.calvetro.gydbpro.views.MetabolicPathsView"), "tabFolder")).getSelection().getControl());

		// the species keeps map98010 of EC 9.2.7.1's two maps; the overview map of EC 9.1.1.1 is dropped
		List<EnzymePathway> pathways = new ArrayList<EnzymePathway>(paths.getMapNameList());
		assertEquals(1, pathways.size());
		assertEquals("Test glycolysis", pathways.get(0).getMapName());
		assertEquals(Arrays.asList("EC:9.2.7.1", "EC:9.1.1.1"), Arrays.asList(pathways.get(0).getMatchingEnzymes().get(0).getEnzyme(),
				pathways.get(0).getMatchingEnzymes().get(1).getEnzyme()));
		// option 2: both enzymes' boxes red on the first map shown
		File map = new File(paths.getProjectPath(), "map98010.png");
		// The PNG is read back from the view's project folder and sampled at two points.
		assertEquals(RED, AnnotationData.pixel(map, 5, 5));
		assertEquals(RED, AnnotationData.pixel(map, 30, 5));

		// Download all maps fetches the missing map again, in the same colours
		assertTrue(map.delete());
		ui(() -> new MetabolicDownloadAllAction(paths).run());
		// The same two pixels are red again, so the colouring is applied to the downloaded map as
		// well.
		assertEquals(RED, AnnotationData.pixel(map, 5, 5));
		assertEquals(RED, AnnotationData.pixel(map, 30, 5));

		// Export report (what the action writes once its file dialog has answered)
		File report = new File(folder, "pathways.csv");
		// The runnable is given the view's own enzyme and map lists, so the report reflects what
		// the view holds.
		new MetabolicExportDataRunnable(paths.getListEnzymes(), paths.getMapNameList(), new File(paths.getProjectPath()),
				report.getPath(), true).run(new NullProgressMonitor());
		List<String> lines = Files.readAllLines(report.toPath());
		// The first line is not checked. The second is the quoted header, with every cell followed
		// by the separator.
		assertEquals("\"Pathway\";\"Seqs in Pathway\";\"Enzyme\";\"EzymeId\";\"rSeqs\";\"Seqs\";\"Species\";\"PathwayId\";\"PathwayImage\";", lines.get(1));
		// Seqs in Pathway and rSeqs are both 2, because s1 and s2 share EC:9.2.7.1. The image
		// column holds the map file's path.
		assertEquals("\"Test glycolysis\";\"2\";\"hexokinase\";\"EC:9.2.7.1\";\"2\";\"s1; s2\";\"Testus annotatus\";\"map98010\";\""
				+ map.getPath() + "\";", lines.get(2));
		// Four lines in all: the three checked above and one more.
		assertEquals(4, lines.size());
	}

	@Test
	public void searchKeggMapsOpensATabPerMapOfEachEcAndBrowsesAndDownloadsTheMap() throws Exception {
		File folder = Files.createTempDirectory("kegg").toFile();
		CSVEditor editor = open(write(folder, "ec.csv", "\"Sequence\";\"Enzyme codes\"\n\"s1\";\"EC:9.1.1.1; EC:9.2.7.1\"\n"));
		ui(() -> {
			// The first row is selected before the action runs, so the Sequence view shows that
			// row.
			editor.getTable().setSelection(0);
			new CsvSequenceDetailAction(editor).run();
		});
		Link link = ui(() -> {
			// The link is searched across the editor's whole shell and matched by its exact markup
			// text.
			for (Link candidate : find(editor.getSite().getShell(), Link.class))
				if (candidate.getText().equals("<a>Search KEGG maps</a>"))
					return candidate;
			throw new AssertionError("no KEGG link");
		});
		// The selection is sent through later() so the test thread stays free while the viewer
		// opens.
		later(() -> link.notifyListeners(SWT.Selection, new Event()));
		waitFor(() -> WorkspaceUtils.findView(KeggViewer.ID) != null);
		CTabFolder tabs = ui(() -> field(WorkspaceUtils.findView(KeggViewer.ID), "cTabFolder"));
		// The tabs are added asynchronously, so their count is polled before their titles are
		// read.
		waitFor(() -> tabs.getItemCount() == 3);
		List<String> maps = new ArrayList<String>();
		// Each item's text is read in its own ui() call, because the items may only be touched on
		// the display thread.
		for (CTabItem item : ui(() -> tabs.getItems()))
			maps.add(ui(() -> item.getText()));
		assertEquals(Arrays.asList("map98010", "map98020", "map98030"), maps);

		Composite page = ui(() -> {
			tabs.setSelection(0);
			return (Composite) tabs.getItem(0).getControl();
		});
		Browser browser = ui(() -> find(page, Browser.class).get(0));
		// Waits until the first tab's page has loaded, shown by the map's name appearing in it.
		waitFor(() -> browser.getText().contains("Test glycolysis"));
		String mapUrl = System.getProperty("calvetro.kegg.url") + "/kegg/pathway/map/map98010.png";
		ui(() -> browser.setUrl(mapUrl));
		// Loading a second URL enables Back. Both conditions are awaited because navigation
		// finishes asynchronously.
		waitFor(() -> browser.getUrl().equals(mapUrl) && browser.isBackEnabled());
		toolItem(page, "Back");
		// Back returns to the map's show_pathway page, after which Forward becomes enabled.
		waitFor(() -> browser.getUrl().endsWith("show_pathway?map98010") && browser.isForwardEnabled());
		toolItem(page, "Forward");
		waitFor(() -> browser.getUrl().equals(mapUrl));

		// Download map (the job the button schedules once its file dialog has answered)
		File png = new File(folder, "map98010.png");
		// Cleared so the wait below matches only this job's report.
		messages.clear();
		new KeggMapDownloadJob("KEGG Viewer", "map98010", png.getPath()).schedule();
		waitFor(() -> messages.contains("KEGG Viewer: KEGG map downloaded successfully"));
		// The downloaded file must match the PNG in AnnotationData.KEGG byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(AnnotationData.KEGG, "map98010.png").toPath()), Files.readAllBytes(png.toPath()));
	}

	private static void toolItem(Composite page, String label) throws Exception {
		// Sends Selection to every item of the page's first tool bar whose text equals the label;
		// nothing happens if no item matches.
		ui(() -> {
			for (ToolItem item : find(page, ToolBar.class).get(0).getItems())
				if (item.getText().equals(label))
					item.notifyListeners(SWT.Selection, new Event());
		});
	}
}
