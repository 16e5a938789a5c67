/*
 * Checks the Pipeline connection settings dialog and LocalUsersServiceImplE3 against the sign-in
 * server named by the calvetro.signin.url property. The first test signs in with the right
 * password, checks the database and SSH preferences written on OK, and checks that a new service
 * instance restores the login. The second test checks that a wrong password, an empty host, and a
 * plain-HTTP server used without the property all fail. It also checks that these failures leave
 * the active login unchanged and store no database setting. forgetDatabaseSettings() clears those
 * keys just before each sign-in, so whatever is found afterwards can only come from that sign-in.
 */
package com.calvetro.csveditor;

import static com.calvetro.TestUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.Arrays;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.e3utils.PreferenceManager;

/**
 * Preferences > Pipeline connection settings: the sign-in on the pipeline server (the stand-in
 * stubs/signin/server.py with its user demo / demo-password, started with db/setup.sh's MariaDB)
 * through LocalUsersServiceImplE3 and LocalUserManager.
 */
public class PipelineSignInTest {

	/**
	 * The preference keys a successful sign-in fills in. The tests clear them before signing in
	 * and check them afterwards.
	 */
	private static final String[] DB_KEYS = { "DB_USER", "DB_PASS", "DB_PIPELINE", "DB_COG", "DB_KOG", "DB_TAXONOMY" };

	@BeforeAll
	public static void pointAtStandIn() {
		// A URL given on the command line is kept; the local default is set only when none is
		// given.
		if (System.getProperty("calvetro.signin.url") == null)
			System.setProperty("calvetro.signin.url", "http://localhost:18081");
	}

	@Test
	public void signInWithTheRightPasswordStoresTheDatabaseSettingsAndKeepsTheLogin() throws Exception {
		Shell dialog = openDialog("demo-password");
		// "Test connection" writes its outcome into the checks table, and one row there means the
		// check has finished.
		press(dialog, "Test connection");
		waitFor(() -> checks(dialog).getItemCount() == 1);
		assertEquals("Server API LOGIN", ui(() -> checks(dialog).getItem(0).getText(0)));
		assertEquals("OK", ui(() -> checks(dialog).getItem(0).getText(1)));
		// Clearing the settings after the check and before OK shows that OK itself writes them.
		forgetDatabaseSettings();
		pressToClose(dialog, "OK");

		PreferenceManager prefs = PreferenceManager.getInstance();
		assertEquals("pipeline", prefs.get("DB_PIPELINE", null));
		assertEquals("cog", prefs.get("DB_COG", null));
		assertEquals("kog", prefs.get("DB_KOG", null));
		assertEquals("taxonomy", prefs.get("DB_TAXONOMY", null));
		assertEquals("pipeline", prefs.get("DB_USER", null));
		assertEquals("localhost", prefs.get("ssh_host", null));
		assertEquals("demo", prefs.get("ssh_user", null));
		// the login is kept in secure storage and restored at the next start
		UserLoginInfo restored = new LocalUsersServiceImplE3().getActiveLogin();
		assertEquals("demo", restored.getUserName());
		assertEquals("localhost", restored.getHostInfo().getServerURL());
		// The SSH port typed into the dialog comes back as a number.
		assertEquals(2222, restored.getHostInfo().getSshPort());
		assertEquals("demo@example.org", restored.getEmailAddress());
	}

	@Test
	public void aWrongPasswordOrAnIncompleteLoginFailsAndStoresNothing() throws Exception {
		Shell dialog = openDialog("wrong-password");
		// (opening it signed in again with the kept login, if any)
		forgetDatabaseSettings();
		// With a wrong password, OK runs the check and leaves the dialog open instead of closing
		// it.
		press(dialog, "OK");
		waitFor(() -> checks(dialog).getItemCount() == 1);
		assertEquals("Failed", ui(() -> checks(dialog).getItem(0).getText(1)));
		assertFalse(ui(() -> dialog.isDisposed()));
		pressToClose(dialog, "Cancel");
		// The failed OK must not have stored any database setting.
		for (String key : DB_KEYS)
			assertNull(PreferenceManager.getInstance().get(key, null), key);

		LocalUsersServiceImplE3 service = new LocalUsersServiceImplE3();
		// Kept so the test can show at the end that no failed changeLogin replaced the active
		// login.
		UserLoginInfo before = service.getActiveLogin();
		forgetDatabaseSettings();
		UserLoginInfo wrong = login("localhost", "demo", "wrong-password");
		assertFalse(service.changeLogin(wrong));
		// An empty host fails even with the right password.
		assertFalse(service.changeLogin(login("", "demo", "demo-password")));
		// without the setting, the sign-in speaks TLS, so the plain-HTTP stand-in gets no login
		String standIn = System.clearProperty("calvetro.signin.url");
		try {
			UserLoginInfo plain = login("localhost", "demo", "demo-password");
			// The host info uses the server's own port, so only the protocol differs from a
			// working sign-in.
			plain.setHostInfo(new RemoteServerInfo("localhost", "localhost", URI.create(standIn).getPort(), 22, 21));
			assertFalse(service.changeLogin(plain));
		} finally {
			System.setProperty("calvetro.signin.url", standIn);
		}
		// assertSame requires the very same object to remain the active login.
		assertSame(before, service.getActiveLogin());
		for (String key : DB_KEYS)
			assertNull(PreferenceManager.getInstance().get(key, null), key);
	}

	private static void forgetDatabaseSettings() {
		for (String key : DB_KEYS)
			PreferenceManager.getInstance().remove(key);
	}

	private static UserLoginInfo login(String host, String user, String password) {
		UserLoginInfo login = new UserLoginInfo();
		login.setHostInfo(new RemoteServerInfo(host, host, 80, 22, 21));
		login.setUserName(user);
		login.setPassword(password);
		login.setEmailAddress("");
		return login;
	}

	/** Opens the dialog from the menu and fills it in for user demo on this machine. */
	private static Shell openDialog(String password) throws Exception {
		menu("Preferences", "Pipeline connection settings");
		Shell dialog = shell("Pipeline connection settings");
		ui(() -> {
			// Each field is found through the label beside it.
			field(dialog, "Host:").setText("localhost");
			field(dialog, "SSH port:").setText("2222");
			field(dialog, "User:").setText("demo");
			field(dialog, "Password:").setText(password);
			field(dialog, "E-mail:").setText("demo@example.org");
		});
		return dialog;
	}

	private static Text field(Shell dialog, String label) {
		for (Label candidate : find(dialog, Label.class))
			if (label.equals(candidate.getText())) {
				Control[] siblings = candidate.getParent().getChildren();
				// Takes the control right after the label among its parent's children, so each
				// field must directly follow its label in the same composite.
				return (Text) siblings[Arrays.asList(siblings).indexOf(candidate) + 1];
			}
		throw new AssertionError("no field " + label);
	}

	private static Table checks(Shell dialog) {
		// The first Table in the dialog holds the check results: each row has a check name in
		// column 0 and its outcome in column 1.
		return find(dialog, Table.class).get(0);
	}
}
