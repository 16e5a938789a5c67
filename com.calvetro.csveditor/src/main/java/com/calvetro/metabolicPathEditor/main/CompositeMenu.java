/*
 * Adds a flat, wrapping toolbar to the main composite with three push buttons. Export report and
 * Download all maps each build a new action around the main composite on every click and run it at
 * once. Open map folder hands the main composite's project path to the operating system's default
 * program. None of the buttons keeps state between clicks.
 */
package com.calvetro.metabolicPathEditor.main;

import com.calvetro.csveditor.actions.metabolic.MetabolicDownloadAllAction;
import com.calvetro.csveditor.actions.metabolic.MetabolicExportAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CompositeMenu extends Composite {

	private ToolBar toolBar;

	public CompositeMenu(final MetabolicPathMainComposite metabolicPathMainComposite, int style) {

		super(metabolicPathMainComposite, style);
		setLayout(new FillLayout());

		toolBar = new ToolBar(this, SWT.FLAT | SWT.WRAP | SWT.RIGHT);

		ToolItem menuExport = new ToolItem(toolBar, SWT.PUSH);
		menuExport.setText("Export report");
		menuExport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {				
				MetabolicExportAction action = new MetabolicExportAction(metabolicPathMainComposite);			
				action.run();
			};
		});

		ToolItem menuOpenFolder = new ToolItem(toolBar, SWT.PUSH);
		menuOpenFolder.setText("Open map folder");
		menuOpenFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// Program.launch opens the path with the operating system's default handler;
					// any exception is only printed, so the user sees no error.
					Program.launch(metabolicPathMainComposite.getProjectPath());
				} catch (Exception ex) {
					ex.printStackTrace();					
				}
			};
		});

		ToolItem menuDownloadAll = new ToolItem(toolBar, SWT.PUSH);
		menuDownloadAll.setText("Download all maps");
		menuDownloadAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MetabolicDownloadAllAction action = new MetabolicDownloadAllAction(metabolicPathMainComposite);			
				action.run();
			};
		});
		
	}
}
