package com.calvetro.users;

import com.calvetro.commons.model.ServiceStatus;
import com.calvetro.commons.model.UserLoginInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * Signs a user in on a pipeline server and keeps the settings it hands out (the pipeline database's
 * names and credentials) in the program's preferences.
 */
public abstract class UserManager {

	public abstract String get(String propKey, String defaultValue);

	public abstract void put(String propKey, String propValue);

	public abstract void savePreferences();

	/**
	 * Called after a successful login.
	 */
	protected abstract void postLoginHandle() throws IOException;

	protected abstract void chechIfRooted();

	/**
	 * @return the checks that a login must pass
	 */
	public abstract List<ServiceStatus> getCheckStatus(UserLoginInfo userLogin);

	/**
	 * Runs every check of the login.
	 * 
	 * @return true when all of them pass
	 */
	public boolean testConnection(UserLoginInfo userLogin) {
		for (ServiceStatus status : getCheckStatus(userLogin)) {
			if (!status.runCheck())
				return false;
		}
		return true;
	}

	/**
	 * Signs in with the login. When every check passes, the server and the user are kept as the
	 * "ssh_host", "ssh_user" and "ssh_password" preferences, which the queries on the
	 * pipeline database read.
	 * 
	 * @return false when a check failed
	 * @throws InvalidLoginInfoException
	 *             when the login has no server or no user name
	 */
	public boolean setLogin(UserLoginInfo userLogin) throws InvalidLoginInfoException, IOException {
		if (userLogin.getHostInfo().getServerURL().isEmpty() || userLogin.getUserName().isEmpty())
			throw new InvalidLoginInfoException("The login needs a server and a user name");
		if (!testConnection(userLogin))
			return false;
		put("ssh_host", userLogin.getHostInfo().getServerURL());
		put("ssh_user", userLogin.getUserName());
		put("ssh_password", userLogin.getPassword());
		savePreferences();
		postLoginHandle();
		chechIfRooted();
		return true;
	}

	/**
	 * Calls the login API of the pipeline server and stores every setting it answers with
	 * (DB_USER, DB_PASS, DB_PIPELINE, DB_COG, DB_KOG, DB_TAXONOMY) through {@link #put}. The
	 * server's address is the system property "calvetro.signin.url", by default https://host.
	 * 
	 * @param host
	 *            the server, with ":port" when its HTTP port is not 80
	 * @param md5Password
	 *            the MD5 hash of the user's password
	 * @throws IOException
	 *             when the server refuses the login or cannot be reached
	 */
	public static void fetchDatabaseSettings(UserManager manager, String host, String user, String md5Password)
			throws Exception {
		URL url = new URL(System.getProperty("calvetro.signin.url", "https://" + host) + "/login");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		String form = "user=" + URLEncoder.encode(user, "UTF-8") + "&password="
				+ URLEncoder.encode(md5Password, "UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("Login refused by " + url + ": " + connection.getResponseCode() + " "
					+ connection.getResponseMessage());
		Properties settings = new Properties();
		try (InputStream in = connection.getInputStream()) {
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		for (String key : settings.stringPropertyNames())
			manager.put(key, settings.getProperty(key));
		manager.savePreferences();
	}
}
