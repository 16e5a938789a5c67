/*
 * Adapts the shared UserManager to this application. Property reads and writes go to the
 * PreferenceManager singleton, and the post-login and rooted-check hooks do nothing.
 * getCheckStatus supplies one connection check, which logs in by fetching database settings from
 * the server.
 */
package com.calvetro.csveditor;

import com.calvetro.commons.model.ServiceStatus;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.pipelineCommander.PipelineCommander;
import com.calvetro.users.UserManager;
import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalUserManager extends UserManager{
	
	/**
	 * Taken once, when the manager is built. Each accessor guards against null, so a missing store
	 * makes reads return null and writes and saves do nothing.
	 */
	IPrefs preferences=PreferenceManager.getInstance();
	
	@Override
	public String get(String propKey, String defaultValue) {
		// With no store, null is returned even when the caller passes a default.
		if (preferences == null)
			return null;
		return preferences.get(propKey, defaultValue);
	}

	@Override
	public void put(String propKey, String propValue) {
		if (preferences != null)
			preferences.put(propKey, propValue);

	}

	@Override
	public void savePreferences() {
		if (preferences != null)
			preferences.savePreferences();
	}

	@Override
	protected void postLoginHandle() throws IOException {

	}

	@Override
	protected void chechIfRooted() {

	}

	/**
	 * Builds the check without running it; the server is contacted only when the caller invokes
	 * runCheck.
	 */
	public List<ServiceStatus> getCheckStatus(final UserLoginInfo userLogin) {

		List<ServiceStatus> services = new ArrayList<ServiceStatus>();

		services.add(new ServiceStatus() {

			{
				this.name = "Server API LOGIN";
			}

			@Override
			public boolean runCheck() {
				String userName = userLogin.getUserName();
				String host = userLogin.getHostInfo().getServerURL();
				int sshPort = userLogin.getHostInfo().getSshPort();
				int ftpPort = userLogin.getHostInfo().getFtpPort();
				int httpPort = userLogin.getHostInfo().getHttpPort();
				String password = userLogin.getPassword();
				String scheme = userLogin.getHostInfo().getScheme();

				// A non-default HTTP port is appended to the host. For example, host "srv" with
				// port 8080 becomes "srv:8080", while port 80 leaves "srv" as it is.
				if (httpPort != 80) {
					host += ":" + httpPort;
				}
				try {
					// The password is sent as the MD5 hash of the stored text. The check counts as
					// passed only if the fetch throws nothing.
					LocalUserManager
							.fetchDatabaseSettings(LocalUserManager.this, host,
									userName, PipelineCommander.md5Hash(password));

					return true;
				} catch (Exception e) {
					// Any failure is printed and reported as a failed check instead of being
					// thrown.
					e.printStackTrace();
				}
				return false;
			}
		});

		return services;
	}

}
