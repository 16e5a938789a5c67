/*
 * Keeps the active pipeline login in Equinox secure storage and hands it to a LocalUserManager.
 * The constructor runs init, which follows the ACTIVE_LOGIN entry to a child node and rebuilds a
 * UserLoginInfo from its ssh fields. changeLogin has the manager accept the new login first, and
 * only then updates activeLogin and writes it back to storage. The user list filled by
 * addLoginInfo exists only in memory.
 */
package com.calvetro.csveditor;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.users.IUsersService;
import com.calvetro.users.InvalidLoginInfoException;
import com.calvetro.users.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class LocalUsersServiceImplE3 implements IUsersService {

	/**
	 * Root node under the default secure preferences; ACTIVE_LOGIN and one child node per saved
	 * login live beneath it.
	 */
	private static String PREF_STORE_PATH = "com.calvetro.userservice.local.UsersServiceImpl";

	ISecurePreferences prefs;

	UserManager currentUserManager;

	/**
	 * Only appended to; nothing here stores or reloads it.
	 */
	private List<UserLoginInfo> users = new ArrayList<>();
	private List<RemoteServerInfo> hostsInfo;

	@Override
	public void addLoginInfo(UserLoginInfo newInfo) {
		users.add(newInfo);
	}

	public LocalUsersServiceImplE3() {
		init();
	}

	/**
	 * Stays null until a stored login is found in init or changeLogin succeeds.
	 */
	private UserLoginInfo activeLogin = null;

	public List<UserLoginInfo> getLoginInfoList() {
		return users;
	}

	public List<RemoteServerInfo> getHostsInfoList() {
		return hostsInfo;
	}

	@Override
	public void init() {
		ISecurePreferences preferences = SecurePreferencesFactory.getDefault();

		prefs = preferences.node(PREF_STORE_PATH);

		currentUserManager = new LocalUserManager();
		String activeUserNode = null;
		try {
			activeUserNode = prefs.get("ACTIVE_LOGIN", null);

			// With no ACTIVE_LOGIN entry, or a name whose node is gone, nothing is restored and
			// activeLogin stays null.
			if (activeUserNode != null && prefs.nodeExists(activeUserNode)) {
				ISecurePreferences userPrefs = prefs.node(activeUserNode);
				String preferenceEmail = userPrefs.get("email", "");
				String preferenceHost = userPrefs.get("ssh_host", "");
				String preferencePort = userPrefs.get("ssh_port", "22");
				String preferenceUser = userPrefs.get("ssh_user", "");
				String preferencePassword = userPrefs.get("ssh_password", "");
				UserLoginInfo user = new UserLoginInfo();
				// The stored host is passed twice, and only the ssh port comes from storage; the
				// other two ports are fixed numbers.
				user.setHostInfo(new RemoteServerInfo(preferenceHost,
						preferenceHost, 80, Integer.parseInt(preferencePort),
						21));
				user.setUserName(preferenceUser);
				user.setPassword(preferencePassword);
				user.setEmailAddress(preferenceEmail);
				activeLogin = user;

				// activeLogin is kept even when the manager rejects it; only the context update
				// depends on the result.
				if (currentUserManager.setLogin(activeLogin)) {
					setActiveLoginInCntx();
				}
			}

		} catch (StorageException | InvalidLoginInfoException | IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean changeLogin(UserLoginInfo newInfo) {
		// Node name such as "alice#12345", built from the user name and the object's hashCode.
		String activeUserNode = newInfo.getUserName() + "#" + newInfo.hashCode();

		try {
			// A rejected login leaves both storage and activeLogin untouched.
			if (!currentUserManager.setLogin(newInfo)) {
				return false;
			}
			activeLogin = newInfo;

			// The last argument of ISecurePreferences.put is the encrypt flag: the active-login
			// pointer, user and password are encrypted, while email, host and port are not.
			prefs.put("ACTIVE_LOGIN", activeUserNode, true);

			ISecurePreferences userPrefs = prefs.node(activeUserNode);
			userPrefs.put("email", activeLogin.getEmailAddress(), false);
			userPrefs.put("ssh_host", activeLogin.getHostInfo().getServerURL(),
					false);
			userPrefs.put("ssh_port", String.valueOf(activeLogin.getHostInfo()
					.getSshPort()), false);
			userPrefs.put("ssh_user", activeLogin.getUserName(), true);
			userPrefs.put("ssh_password", activeLogin.getPassword(), true);
			setActiveLoginInCntx();
			return true;
		} catch (StorageException e) {
			// Each failure is printed and reported as false.
			e.printStackTrace();
			return false;
		} catch (InvalidLoginInfoException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public UserLoginInfo getActiveLogin() {
		return activeLogin;
	}

	private void setActiveLoginInCntx() {
	}

	/**
	 * @return the currentUserManager
	 */
	public UserManager getUserManager() {
		return currentUserManager;
	}

	public boolean canLogin(UserLoginInfo newUser) {
		return currentUserManager.testConnection(newUser);
	}

	@Override
	public boolean initLogin() throws Exception {
		return true;
	}

}
