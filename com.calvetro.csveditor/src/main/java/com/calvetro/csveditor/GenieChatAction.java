package com.calvetro.csveditor;

import com.calvetro.e3utils.ChatWidget;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class GenieChatAction extends Action implements ActionFactory.IWorkbenchAction {

	// / <summary>
	// / Action ID
	// / </summary>
	private final static String ID = "com.calvetro.gydbpro.actions.preferences.GenieChatAction";

	// / <summary>
	// / Class constructor
	// / </summary>
	public GenieChatAction() {
		super();
		this.setId(ID);
		this.setText("Ask Genie");
	}

	// / <summary>
	// / Disposes the action
	// / </summary>
	@Override
	public void dispose() {

	}

	// / <summary>
	// / Executes the action
	// / </summary>
	@Override
	public void run() {
		// Get the current window's shell
		final Shell parent = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		if (ChatWidget.DEFAULT_CHATWIDGET == null) {
			ChatWidget.DEFAULT_CHATWIDGET = new ChatWidget(parent);
			ChatWidget.DEFAULT_CHATWIDGET.open();
		} else {
			ChatWidget.DEFAULT_CHATWIDGET.open();
		}
	}
}
