/*
 * Checks the running workbench: its window title and perspective, its menu bar, the Directory menu
 * that picks the explorer's root folder and shows or hides the explorer view, and Help › About.
 * All widget reads go through ui(), and states that settle later are polled with waitFor().
 * explorer() and rootNames() look the view up again on every call, because Hide and Show replace
 * the view and findView then returns null or a new instance. Choosing a folder also writes it to
 * the workspace preference.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.calvetro.e3utils.PreferenceManager;
import com.calvetro.e3utils.WorkspaceUtils;
import com.calvetro.fileExplorerBasic.FileExplorerBasic;
import com.calvetro.fileExplorerBasic.actions.FileExplorerRefreshAction;
import com.calvetro.utils.Constants;

/**
 * The window, its menus, the directory explorer and the about box, run from the program's start.
 */
public class ApplicationTest {

	@Test
	public void startOpensTheTitledWindowWithItsMenus() throws Exception {
		// ui() runs the call on the display thread, because SWT widgets throw when they are
		// touched from any other thread.
		Shell shell = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		assertEquals(Constants.MODULE_NAME + " GPRO v" + Constants.APP_VERSION, ui(() -> shell.getText()));
		assertEquals("com.calvetro.csvEditor.perspective",
				ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId()));
		List<String> menus = ui(() -> {
			List<String> labels = new ArrayList<String>();
			for (MenuItem item : shell.getMenuBar().getItems())
				labels.add(item.getText().replace("&", ""));
			return labels;
		});
		// containsAll, rather than equals, lets the bar hold further menus in any order.
		assertTrue(menus.containsAll(List.of("Directory", "File", "Worksheet settings", "Preferences", "Help")), menus.toString());
	}

	@Test
	public void selectedDirectoryBecomesTheExplorersRootAndIsRemembered() throws Exception {
		File folder = Files.createTempDirectory("explorer").toFile();
		new File(folder, "hits.csv").createNewFile();
		menu("Directory", "Select directory folder");
		Shell dialog = shell("Select directory folder");
		// Filling the dialog's first Text with the path takes the place of browsing to the folder.
		ui(() -> find(dialog, Text.class).get(0).setText(folder.getPath()));
		press(dialog, "OK");
		// The explorer may not exist yet, or may still show its old input, so the wait checks both
		// that it is found and that its viewer's input equals the folder.
		waitFor(() -> explorer() != null && folder.equals(explorer().getFileViewer().getInput()));
		// Confirming the folder also saves its path under the workspace preference.
		assertEquals(folder.getPath(), PreferenceManager.getInstance().get("workspace", ""));
		assertEquals(List.of("hits.csv"), ui(() -> rootNames()));

		// The explorer refreshes, and its context menu holds the worksheet entries.
		new File(folder, "more.csv").createNewFile();
		// The refresh action is run directly so that more.csv, created after the tree was filled,
		// appears in it.
		ui(() -> new FileExplorerRefreshAction(explorer()).run());
		assertEquals(List.of("hits.csv", "more.csv"), ui(() -> rootNames()));
		List<String> entries = ui(() -> {
			List<String> ids = new ArrayList<String>();
			Menu menu = explorer().getFileViewer().getControl().getMenu();
			// Menus fill in their items on SWT.Show, so the event is sent by hand before the items
			// are read, and again for each submenu.
			menu.notifyListeners(org.eclipse.swt.SWT.Show, new org.eclipse.swt.widgets.Event());
			for (MenuItem item : menu.getItems()) {
				ids.add(item.getText());
				if (item.getMenu() != null) {
					item.getMenu().notifyListeners(org.eclipse.swt.SWT.Show, new org.eclipse.swt.widgets.Event());
					for (MenuItem sub : item.getMenu().getItems())
						ids.add(sub.getText());
				}
			}
			return ids;
		});
		assertTrue(entries.containsAll(List.of("Open worksheet file", "Open database as worksheet", "Refresh")), entries.toString());
	}

	@Test
	public void directoryHideAndShowCloseAndOpenTheExplorer() throws Exception {
		// Show, Hide and Show again checks that the view can be reopened after it has been closed,
		// not only opened once.
		menu("Directory", "Show");
		waitFor(() -> explorer() != null);
		menu("Directory", "Hide");
		waitFor(() -> explorer() == null);
		menu("Directory", "Show");
		waitFor(() -> explorer() != null);
	}

	@Test
	public void helpAboutOpensTheAboutDialog() throws Exception {
		menu("Help", "About");
		Shell about = shell("About");
		pressToClose(about, "OK");
	}

	private static FileExplorerBasic explorer() {
		// Finds the view by its ID each time it is called; the result is null while the explorer
		// is hidden.
		return (FileExplorerBasic) WorkspaceUtils.findView(FileExplorerBasic.ID);
	}

	private static List<String> rootNames() {
		List<String> names = new ArrayList<String>();
		// Only the tree's top-level items are read, in display order.
		for (TreeItem item : explorer().getFileViewer().getTree().getItems())
			names.add(item.getText());
		return names;
	}
}
