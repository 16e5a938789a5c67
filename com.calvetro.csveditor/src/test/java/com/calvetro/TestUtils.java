package com.calvetro;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers for tests that run on a background thread inside the workbench. Message boxes that
 * the program opens are closed by a watcher, and their messages kept in {@link #messages}.
 */
public class TestUtils {

	/** Runs the code on the UI thread and hands back its result or its exception. */
	public static <T> T ui(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	public interface UiCode {
		void run() throws Exception;
	}

	public static void ui(UiCode code) throws Exception {
		ui(() -> {
			code.run();
			return null;
		});
	}

	/** Waits (up to 20 s) until the condition, checked on the UI thread, holds. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!ui(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(100);
		}
	}

	/**
	 * Selects a menu entry of the main window as a user would, e.g. menu("Directory", "Show"),
	 * without waiting for what it opens. Labels are compared without mnemonics and accelerators.
	 */
	public static void menu(String... path) throws Exception {
		menu(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar(), path);
	}

	/** Selects an entry of the menu that root answers (on the UI thread), e.g. a context menu, as menu(path) does. */
	public static void menu(Callable<Menu> root, String... path) throws Exception {
		MenuItem item = ui(() -> {
			Menu menu = root.call();
			MenuItem found = null;
			for (String label : path) {
				menu.notifyListeners(SWT.Show, new Event());
				found = null;
				for (MenuItem candidate : menu.getItems())
					if (candidate.getText().replace("&", "").split("\t")[0].trim().equals(label))
						found = candidate;
				if (found == null)
					throw new AssertionError("no menu entry " + label);
				menu = found.getMenu();
			}
			return found;
		});
		Display.getDefault().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	/** Waits for a visible window with the given title and returns it. */
	public static Shell shell(String title) throws Exception {
		AtomicReference<Shell> shell = new AtomicReference<Shell>();
		waitFor(() -> {
			for (Shell candidate : Display.getDefault().getShells())
				if (candidate.isVisible() && title.equals(candidate.getText()))
					shell.set(candidate);
			return shell.get() != null;
		});
		return shell.get();
	}

	/** The widgets of the given type inside the composite, in creation order. */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	/** Presses the button with the given label inside the window (on the UI thread, not waiting for what it opens). */
	public static void press(Shell shell, String label) throws Exception {
		Button button = ui(() -> {
			for (Button candidate : find(shell, Button.class))
				if (candidate.getText().replace("&", "").equals(label))
					return candidate;
			throw new AssertionError("no button " + label);
		});
		Display.getDefault().asyncExec(() -> {
			if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
				button.setSelection(!button.getSelection());
			button.notifyListeners(SWT.Selection, new Event());
		});
	}

	/** Presses the button with the given label inside the window and waits until the window has closed. */
	public static void pressToClose(Shell shell, String label) throws Exception {
		press(shell, label);
		waitFor(() -> shell.isDisposed());
	}

	/** The messages of the message boxes that were closed by the tests' watcher, oldest first. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	static void waitForWorkbench() throws Exception {
		while (!PlatformUI.isWorkbenchRunning())
			Thread.sleep(200);
		waitFor(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
		Thread.sleep(1500);
		Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
						try {
							Field message = IconAndMessageDialog.class.getDeclaredField("message");
							message.setAccessible(true);
							messages.add(shell.getText() + ": " + message.get(shell.getData()));
						} catch (ReflectiveOperationException e) {
							messages.add(shell.getText());
						}
						((MessageDialog) shell.getData()).close();
					}
				display.timerExec(300, this);
			}
		});
	}
}
