package com.calvetro.commons.model;

/**
 * A pipeline server: its name, address and the ports of its HTTP, SSH and FTP services.
 */
public class RemoteServerInfo {

	private String name;
	private String serverURL;
	private int httpPort;
	private int sshPort;
	private int ftpPort;

	public RemoteServerInfo(String name, String serverURL, int httpPort, int sshPort, int ftpPort) {
		this.name = name;
		this.serverURL = serverURL;
		this.httpPort = httpPort;
		this.sshPort = sshPort;
		this.ftpPort = ftpPort;
	}

	public String getServerURL() {
		return serverURL;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getSshPort() {
		return sshPort;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	/**
	 * @return the scheme of the server's HTTP service
	 */
	public String getScheme() {
		return httpPort == 443 ? "https" : "http";
	}
}
