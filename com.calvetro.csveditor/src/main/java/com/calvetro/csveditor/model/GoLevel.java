package com.calvetro.csveditor.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The GO level of terms: the distance the pipeline database's go_depth table gives each accession
 * (0 for the domain roots). It keeps its own connection, opened by initConnection and closed by
 * closeConnection.
 */
public class GoLevel {

	/**
	 * Thrown when a level is asked for while the connection is not open.
	 */
	public static class GoLevelConnectionNotStarted extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The first run of digits of a GO token is its accession number, as in "[P]GO:0008150:name",
	 * "GO:0008150 name" or "0008150".
	 */
	private static final Pattern accessionPattern = Pattern.compile("\\d+");

	private DbConnector dbConnector;
	private PreparedStatement levelStatement;

	/**
	 * Opens the connection (preferences ssh_host, DB_PIPELINE, DB_USER and DB_PASS).
	 */
	public void initConnection() throws SQLException {
		dbConnector = new DbConnector();
		levelStatement = dbConnector.openConnection().prepareStatement("SELECT distance FROM go_depth WHERE acc = ?");
	}

	public void closeConnection() throws SQLException {
		levelStatement = null;
		if (dbConnector != null) {
			dbConnector.closeConnection();
		}
	}

	/**
	 * @param goToken a GO term as written in a worksheet
	 * @return the level of the term, or -1 when the token names no accession or go_depth has none
	 */
	public int getLevel(String goToken) throws GoLevelConnectionNotStarted, SQLException {
		if (levelStatement == null) {
			throw new GoLevelConnectionNotStarted();
		}
		Matcher matcher = accessionPattern.matcher(goToken);
		if (!matcher.find()) {
			return -1;
		}
		levelStatement.setString(1, "GO:" + matcher.group());
		try (ResultSet resultSet = levelStatement.executeQuery()) {
			return resultSet.next() ? resultSet.getInt(1) : -1;
		}
	}

	/**
	 * @return the entries of the map whose GO term (the key) is at the given level, in map order
	 */
	public Map<String, Integer> filterByLevel(Map<String, Integer> map, int level) throws GoLevelConnectionNotStarted, SQLException {
		Map<String, Integer> filtered = new LinkedHashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			if (getLevel(entry.getKey()) == level) {
				filtered.put(entry.getKey(), entry.getValue());
			}
		}
		return filtered;
	}
}
