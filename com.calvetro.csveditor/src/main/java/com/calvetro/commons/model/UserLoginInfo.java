package com.calvetro.commons.model;

import java.util.Objects;

/**
 * A login on a pipeline server: the server, the user's name, password and e-mail address.
 */
public class UserLoginInfo {

	private RemoteServerInfo hostInfo;
	private String userName;
	private String password;
	private String emailAddress;

	public RemoteServerInfo getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(RemoteServerInfo hostInfo) {
		this.hostInfo = hostInfo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * The same user on the same server and port gives the same hash, so its stored login node is
	 * reused.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(userName, hostInfo.getServerURL(), hostInfo.getSshPort());
	}
}
