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
import org.eclipse.swt.widgets.Display;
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
