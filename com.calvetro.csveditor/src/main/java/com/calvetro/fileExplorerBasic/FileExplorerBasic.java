package com.calvetro.fileExplorerBasic;

import com.calvetro.e3utils.PreferenceManager;
import com.calvetro.fileExplorerBasic.actions.FileExplorerRefreshAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * A view that shows the files of the directory folder (the "workspace" setting) as a tree.
 * Double-click opens a file; subclasses add their entries to the context menu.
 */
public class FileExplorerBasic extends ViewPart {

	/** The id of the explorer view; the worksheet explorer is the one the program registers. */
	public static String ID = "com.calvetro.csveditor.views.CsvFileExplorer";

	protected MenuManager popup;
	protected MenuManager menuNew;

	private TreeViewer viewer;
	private File workspace;

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return getChildren(input);
			}
			public Object[] getChildren(Object element) {
				File[] files = ((File) element).listFiles();
				return files == null ? new Object[0] : files;
			}
			public Object getParent(Object element) {
				return ((File) element).getParentFile();
			}
			public boolean hasChildren(Object element) {
				return ((File) element).isDirectory();
			}
			public void dispose() {
			}
			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((File) element).getName();
			}
		});
		viewer.setComparator(new ViewerComparator() {
			public int category(Object element) {
				return ((File) element).isDirectory() ? 0 : 1;
			}
		});
		viewer.addDoubleClickListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (element == null)
				return;
			File file = (File) element;
			if (file.isDirectory()) {
				viewer.setExpandedState(file, !viewer.getExpandedState(file));
				return;
			}
			try {
				openSystemEditor(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		getSite().setSelectionProvider(viewer);
		createContextMenu();
		// With no folder chosen yet the home folder is shown, and stored for every reader of the setting
		if (PreferenceManager.getInstance().get("workspace", "").isEmpty())
			PreferenceManager.getInstance().put("workspace", System.getProperty("user.home"));
		setWorkspace(new File(PreferenceManager.getInstance().get("workspace", "")));
	}

	/** Builds the context menu with its "New" submenu; subclasses add through the hook. */
	protected void createContextMenu() {
		popup = new MenuManager();
		menuNew = new MenuManager("New");
		popup.add(menuNew);
		insertItemIntoContextMenu();
		popup.add(new FileExplorerRefreshAction(this));
		viewer.getControl().setMenu(popup.createContextMenu(viewer.getControl()));
	}

	/** Hook for subclasses to add entries to the context menu. */
	protected void insertItemIntoContextMenu() {
	}

	/**
	 * Opens the file with the program the system associates with it. Worksheets (csv and gff)
	 * are left to the subclass: false is returned for them.
	 */
	public boolean openSystemEditor(File file) throws InvocationTargetException, IllegalArgumentException,
			FileNotFoundException, IOException, InterruptedException, PartInitException {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".csv") || name.endsWith(".gff"))
			return false;
		return Program.launch(file.getAbsolutePath());
	}

	public File[] getSelectedFiles() {
		List<File> files = new ArrayList<File>();
		for (Object element : getSelection().toList())
			files.add((File) element);
		return files.toArray(new File[files.size()]);
	}

	public IStructuredSelection getSelection() {
		return viewer.getStructuredSelection();
	}

	public TreeViewer getFileViewer() {
		return viewer;
	}

	/** Reloads the tree from the folder. */
	public void updateInput() {
		Object[] expanded = viewer.getExpandedElements();
		viewer.setInput(workspace);
		viewer.setExpandedElements(expanded);
	}

	public void setWorkspace(File workspace) {
		this.workspace = workspace;
		setContentDescription(workspace.getAbsolutePath());
		viewer.setInput(workspace);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
