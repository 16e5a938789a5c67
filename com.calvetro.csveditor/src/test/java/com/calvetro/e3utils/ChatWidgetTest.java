package com.calvetro.e3utils;

import static com.calvetro.TestUtils.*;
import static com.calvetro.csveditor.WorksheetFiles.field;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Help › Ask Genie on the chat stand-in page (stubs/chat): the widget opens at the bottom right of
 * the main window, the page opens the chat, the page's close and open shrink and restore the
 * widget, it hides while the main window is minimised, and Ask Genie again closes it.
 */
public class ChatWidgetTest {

	@Test
	public void askGenieOpensTheChatWhichShrinksAndRestoresThroughThePage() throws Exception {
		if (System.getProperty("calvetro.chat.url") == null)
			System.setProperty("calvetro.chat.url", "http://127.0.0.1:18084");
		menu("Help", "Ask Genie");
		waitFor(() -> ChatWidget.DEFAULT_CHATWIDGET != null && widget() != null && widget().isVisible());
		Browser browser = field(ChatWidget.DEFAULT_CHATWIDGET, "chatBrowser");
		waitFor(() -> {
			try {
				return Boolean.TRUE.equals(browser.evaluate("return isChatOpen();"));
			} catch (RuntimeException notLoadedYet) {
				return false;
			}
		});
		Rectangle main = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getBounds());
		assertEquals(new Rectangle(main.x + main.width - 350 - 10, main.y + main.height - 450 - 5, 350, 450),
				ui(() -> widget().getBounds()));

		// the page's launcher closes the chat: onChatClose shrinks the widget, onChatOpen restores it
		ui(() -> browser.execute("document.querySelector('.rw-launcher').click();"));
		waitFor(() -> new Point(75, 75).equals(widget().getSize()));
		ui(() -> browser.execute("document.querySelector('.rw-launcher').click();"));
		waitFor(() -> new Point(350, 450).equals(widget().getSize()));

		// it hides while the main window is minimised and comes back with it
		Shell window = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		ui(() -> window.notifyListeners(SWT.Iconify, new Event()));
		assertFalse(ui(() -> widget().isVisible()));
		ui(() -> window.notifyListeners(SWT.Deiconify, new Event()));
		assertTrue(ui(() -> widget().isVisible()));

		menu("Help", "Ask Genie");
		waitFor(() -> widget() == null);
	}

	private static Shell widget() {
		return field(ChatWidget.DEFAULT_CHATWIDGET, "widget");
	}
}
