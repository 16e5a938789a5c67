/*
 * A JFace dialog that edits a pipeline-server login: host, SSH port, user, password and e-mail.
 * createDialogArea builds two-column label and field rows, a test button and a results table, then
 * fills the fields from the users service's active login when there is one. getLogin turns the
 * fields into a UserLoginInfo, runChecks runs the user manager's checks on it under a busy cursor
 * and lists each outcome, and okPressed reruns the checks and closes only after changeLogin
 * succeeds. setUsersService has to be called before the dialog opens for the fields to be
 * prefilled; without a service the test button does nothing and OK just closes.
 */
package com.calvetro.servercommons.dialogs.preferences;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.ServiceStatus;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.IUsersService;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for the login on the pipeline server (host, SSH port, user, password, e-mail). It runs the
 * user manager's checks of the login and shows each result; on OK it signs in with the login
 * through the users service, which keeps it as the active one.
 */
public class PreferencesSSHDialog extends TitleAreaDialog {

	/**
	 * May stay null; every use below checks for that first.
	 */
	private IUsersService usersService;
	private Text textHost;
	private Text textPort;
	private Text textUser;
	private Text textPassword;
	private Text textEmail;
	private Table tableChecks;

	public PreferencesSSHDialog(Shell parentShell) {
		super(parentShell);
	}

	public void setUsersService(IUsersService usersService) {
		this.usersService = usersService;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(compositeParent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		textHost = createField(composite, "Host:", SWT.BORDER);
		textPort = createField(composite, "SSH port:", SWT.BORDER);
		textUser = createField(composite, "User:", SWT.BORDER);
		textPassword = createField(composite, "Password:", SWT.BORDER | SWT.PASSWORD);
		textEmail = createField(composite, "E-mail:", SWT.BORDER);

		Button buttonTest = new Button(composite, SWT.NONE);
		buttonTest.setText("Test connection");
		buttonTest.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		buttonTest.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runChecks();
			}
		});

		tableChecks = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		tableChecks.setHeaderVisible(true);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		layoutData.heightHint = 80;
		tableChecks.setLayoutData(layoutData);
		new TableColumn(tableChecks, SWT.NONE).setText("Check");
		new TableColumn(tableChecks, SWT.NONE).setText("Result");
		tableChecks.getColumn(0).setWidth(250);
		tableChecks.getColumn(1).setWidth(100);

		UserLoginInfo login = usersService == null ? null : usersService.getActiveLogin();
		// Set before the login lookup so that a dialog with no service or no active login still
		// offers the standard SSH port; an active login overwrites it.
		textPort.setText("22");
		if (login != null) {
			textHost.setText(login.getHostInfo().getServerURL());
			textPort.setText(String.valueOf(login.getHostInfo().getSshPort()));
			textUser.setText(login.getUserName());
			textPassword.setText(login.getPassword());
			textEmail.setText(login.getEmailAddress());
		}

		setTitle("Pipeline connection settings");
		setMessage("Sign in on the pipeline server");
		getShell().setText("Pipeline connection settings");
		return compositeParent;
	}

	private Text createField(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.widthHint = 250;
		text.setLayoutData(layoutData);
		return text;
	}

	/**
	 * @return the login the fields describe, or null (with a message) when the port is not a number
	 */
	private UserLoginInfo getLogin() {
		int sshPort;
		try {
			// Fails on an empty field or text such as "22a"; the null return is what the callers
			// treat as a failed check.
			sshPort = Integer.parseInt(textPort.getText().trim());
		} catch (NumberFormatException e) {
			setMessage("The SSH port must be a number", IMessageProvider.ERROR);
			return null;
		}
		String host = textHost.getText().trim();
		UserLoginInfo login = new UserLoginInfo();
		// Only the SSH port comes from the form; the host fills both name arguments and the other
		// constructor values are fixed.
		login.setHostInfo(new RemoteServerInfo(host, host, 80, sshPort, 21));
		login.setUserName(textUser.getText().trim());
		// Not trimmed, unlike the other fields, so leading or trailing spaces stay part of the
		// password.
		login.setPassword(textPassword.getText());
		login.setEmailAddress(textEmail.getText().trim());
		return login;
	}

	/**
	 * Runs the user manager's checks of the login in the fields and lists each result.
	 * 
	 * @return true when every check passed
	 */
	private boolean runChecks() {
		final UserLoginInfo login = getLogin();
		if (login == null || usersService == null)
			return false;
		// Clears the rows of an earlier test so the table shows only this run.
		tableChecks.removeAll();
		// A one-element array because the anonymous Runnable can only capture effectively final
		// locals yet must update the flag.
		final boolean[] passed = { true };
		// showWhile runs the Runnable synchronously on this UI thread, so table items can be
		// created inside it and passed[0] is settled once it returns.
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				for (ServiceStatus status : usersService.getUserManager().getCheckStatus(login)) {
					boolean result = status.runCheck();
					new TableItem(tableChecks, SWT.NONE)
							.setText(new String[] { status.getName(), result ? "OK" : "Failed" });
					// Keeps running after a failure so that every check gets a row; results OK,
					// Failed, OK leave false.
					passed[0] &= result;
				}
			}
		});
		// An empty list of checks leaves the flag true, so it counts as passing.
		if (passed[0])
			setMessage("Every check passed", IMessageProvider.INFORMATION);
		else
			setMessage("The login failed; check the host, user and password", IMessageProvider.ERROR);
		return passed[0];
	}

	@Override
	protected void okPressed() {
		// Without a service there is nothing to check or keep, so the dialog simply closes.
		if (usersService == null) {
			super.okPressed();
			return;
		}
		// runChecks has already shown the error, and returning keeps the dialog open for
		// corrections.
		if (!runChecks())
			return;
		// The fields are read again; the port parsed moments earlier in runChecks, so getLogin
		// does not return null here.
		if (usersService.changeLogin(getLogin()))
			super.okPressed();
		else
			setMessage("The login could not be kept", IMessageProvider.ERROR);
	}
}
