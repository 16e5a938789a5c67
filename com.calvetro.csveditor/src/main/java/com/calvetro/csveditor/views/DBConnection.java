package com.calvetro.csveditor.views;

import com.calvetro.csveditor.model.DbConnector;
import com.mysql.jdbc.Connection;

import java.sql.SQLException;

/**
 * The KEGG viewer's connection to the pipeline database, opened by DbConnector with the
 * signed-in settings. Null when the database cannot be reached.
 */
public class DBConnection {

	public static Connection getConnection() {
		try {
			return (Connection) new DbConnector().openConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
