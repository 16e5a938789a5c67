/*
 * Context-menu action that reloads the explorer's tree from its folder and keeps expanded folders
 * open; FileExplorerBasic adds one to its popup.
 */
package com.calvetro.fileExplorerBasic.actions;

import com.calvetro.fileExplorerBasic.FileExplorerBasic;

import org.eclipse.jface.action.Action;

/**
 * Reloads the explorer's tree.
 */
public class FileExplorerRefreshAction extends Action {

	private final FileExplorerBasic explorer;

	public FileExplorerRefreshAction(FileExplorerBasic explorer) {
		this.explorer = explorer;
		setText("Refresh");
	}

	@Override
	public void run() {
		explorer.updateInput();
	}
}
