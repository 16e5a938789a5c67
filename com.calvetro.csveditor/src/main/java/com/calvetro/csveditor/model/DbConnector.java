/*
 * Opens and closes a MySQL JDBC connection whose URL, user and password come from stored
 * preferences, each falling back to an empty string when unset.
 */
package com.calvetro.csveditor.model;

import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.Driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbConnector {
	private Connection connection;

	private final String DB_HOST = "jdbc:mysql://" + PreferenceManager.getInstance().get("ssh_host", "") + "/" + PreferenceManager.getInstance().get("DB_PIPELINE", "");
	private final String DB_USER = PreferenceManager.getInstance().get("DB_USER", "");
	private final String DB_PASS = PreferenceManager.getInstance().get("DB_PASS", "");
	
	public Connection openConnection() throws SQLException{
		DriverManager.registerDriver (new Driver());
		connection = DriverManager.getConnection(DB_HOST, DB_USER, DB_PASS);
		return connection;
	}
	
	/**
	 * Closes only the connection from the latest openConnection call, and does nothing if none was
	 * opened or it is already closed.
	 */
	public void closeConnection() throws SQLException {
		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
	}
}
