/*
 * Dialog with a text field and a Browse button for choosing the directory folder. It starts from
 * the stored "workspace" setting and writes the field's text back on OK, while Cancel leaves the
 * setting unchanged. The text is stored as typed; the explorer reads the setting when it creates
 * its tree.
 */
package com.calvetro.fileExplorerBasic.dialogs;

import com.calvetro.e3utils.PreferenceManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the directory folder and, on OK, stores it as the "workspace" setting.
 */
public class WorkspaceDialog extends Dialog {

	private Text textFolder;

	public WorkspaceDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Select directory folder");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// Two columns: the text field and the Browse button share one row.
		area.setLayout(new GridLayout(2, false));
		textFolder = new Text(area, SWT.BORDER);
		// An unset key gives "", so the field starts empty.
		textFolder.setText(PreferenceManager.getInstance().get("workspace", ""));
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Gives the field a usable width even when its text is short or empty.
		data.widthHint = 400;
		textFolder.setLayoutData(data);
		Button button = new Button(area, SWT.PUSH);
		button.setText("Browse");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				dialog.setFilterPath(textFolder.getText());
				String folder = dialog.open();
				// Null means the directory chooser was cancelled, so the typed text is kept.
				if (folder != null)
					textFolder.setText(folder);
			}
		});
		return area;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes textFolder; the put is
		// flushed to disk at once.
		PreferenceManager.getInstance().put("workspace", textFolder.getText());
		super.okPressed();
	}
}
