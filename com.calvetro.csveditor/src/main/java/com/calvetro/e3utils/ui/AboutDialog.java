/*
 * A modal box that shows one centred label with the running product's name and the version of the
 * bundle defining it, closed by a single OK button.
 */
package com.calvetro.e3utils.ui;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the product's name and the version of its bundle.
 */
public class AboutDialog extends TrayDialog {

	public AboutDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("About");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The area from Dialog has a GridLayout, which the GridData set on the label relies on.
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = new Label(area, SWT.NONE);
		IProduct product = Platform.getProduct();
		label.setText(product.getName() + " " + product.getDefiningBundle().getVersion());
		// Grabbing both directions lets the label sit in the middle of the whole area.
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// True makes OK the default button, so Enter also closes the box.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
