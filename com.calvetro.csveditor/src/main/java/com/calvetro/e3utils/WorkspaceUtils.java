/*
 * Finds the page of the active workbench window, or of the first open window, and reaches views
 * and editors through it. The find and get methods return null when there is no window or page.
 * showView, activateEditor and openEditor call the page directly, so they need one.
 */
package com.calvetro.e3utils;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import java.util.ArrayList;
import java.util.List;

/**
 * Views, editors and shell of the active workbench window.
 */
public class WorkspaceUtils {

	private static IWorkbenchWindow getWindow() {
		// Can be null, for example when called off the UI thread, so the first window is used
		// instead.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return window;
	}

	private static IWorkbenchPage getPage() {
		IWorkbenchWindow window = getWindow();
		return window == null ? null : window.getActivePage();
	}

	public static Shell getShell() {
		IWorkbenchWindow window = getWindow();
		return window == null ? null : window.getShell();
	}

	public static IViewPart showView(String id) throws PartInitException {
		return getPage().showView(id);
	}

	public static void hideView(String id) {
		// findView returns null without a page, so the hideView call below runs only when a page
		// exists.
		IViewPart view = findView(id);
		if (view != null)
			getPage().hideView(view);
	}

	public static IViewPart findView(String id) {
		IWorkbenchPage page = getPage();
		return page == null ? null : page.findView(id);
	}

	public static IViewReference findViewReference(String id) {
		IWorkbenchPage page = getPage();
		return page == null ? null : page.findViewReference(id);
	}

	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getPage();
		return page == null ? null : page.getActiveEditor();
	}

	/** The active editor's reference when that editor has the given id, else null. */
	public static IEditorReference getActiveEditorReference(String editorId) {
		IWorkbenchPage page = getPage();
		IEditorPart active = page == null ? null : page.getActiveEditor();
		// Also covers a missing page, because active is then null, so page is never dereferenced
		// as null below.
		if (active == null)
			return null;
		for (IEditorReference ref : page.getEditorReferences())
			if (ref.getId().equals(editorId) && ref.getEditor(false) == active)
				return ref;
		return null;
	}

	/** The references of the open editors with the given id, or null when there is none. */
	public static IEditorReference[] getEditorReference(String editorId) {
		IWorkbenchPage page = getPage();
		if (page == null)
			return null;
		List<IEditorReference> refs = new ArrayList<IEditorReference>();
		for (IEditorReference ref : page.getEditorReferences())
			if (ref.getId().equals(editorId))
				refs.add(ref);
		// Returns null rather than an empty array, so callers must check for null.
		return refs.isEmpty() ? null : refs.toArray(new IEditorReference[refs.size()]);
	}

	public static void activateEditor(IEditorReference ref) {
		// getEditor(true) restores the editor if needed, so a reference to an editor that is not
		// yet created can still be activated.
		getPage().activate(ref.getEditor(true));
	}

	public static IEditorPart openEditor(IEditorInput input, String editorId) throws PartInitException {
		return getPage().openEditor(input, editorId);
	}
}
