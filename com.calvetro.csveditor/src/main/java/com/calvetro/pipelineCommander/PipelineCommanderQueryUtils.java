package com.calvetro.pipelineCommander;

import com.calvetro.utils.IPrefs;
import com.calvetro.utils.PreferenceManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Builds the SQL of the pipeline database's queries and runs it on the pipeline host's MySQL/MariaDB
 * server.
 */
public class PipelineCommanderQueryUtils {

	/**
	 * Puts the values in the places of the statement's "?" marks, in order: a value of type "s" as a
	 * quoted string literal with its special characters escaped (so "%" and "_" stay LIKE
	 * wildcards), one of type "i" as an integer. "?" inside quotes in the statement is left alone,
	 * as are marks beyond the values; values beyond the marks are ignored.
	 * 
	 * @throws NumberFormatException
	 *             when a value of type "i" is not an integer
	 */
	public static String prepareQuery(String sql, String[] values, String[] types) {
		StringBuilder query = new StringBuilder();
		char quote = 0;
		int next = 0;
		for (char c : sql.toCharArray()) {
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '?' && next < values.length) {
				String value = values[next];
				if (value == null)
					query.append("NULL");
				else if ("i".equals(types[next]))
					query.append(Long.parseLong(value.trim()));
				else
					query.append('\'').append(escape(value)).append('\'');
				next++;
				continue;
			}
			query.append(c);
		}
		return query.toString();
	}

	private static String escape(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\0':
				escaped.append("\\0");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			case '\032':
				escaped.append("\\Z");
				break;
			case '\\':
			case '\'':
			case '"':
				escaped.append('\\').append(c);
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Runs the query on the database of the pipeline host.
	 * 
	 * @return the header row (column labels), then one row per result row (SQL NULL as null), or
	 *         null when the query failed
	 */
	public static List<List<String>> runQuery(String host, String user, String password, String database, String sql) {
		try {
			Class.forName("com.mysql.jdbc.Driver");
			try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + host + "/" + database, user,
					password); Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(sql)) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				List<List<String>> rows = new ArrayList<List<String>>();
				List<String> header = new ArrayList<String>();
				for (int i = 1; i <= metaData.getColumnCount(); i++)
					header.add(metaData.getColumnLabel(i));
				rows.add(header);
				while (resultSet.next()) {
					List<String> row = new ArrayList<String>();
					for (int i = 1; i <= metaData.getColumnCount(); i++)
						row.add(resultSet.getString(i));
					rows.add(row);
				}
				return rows;
			}
		} catch (ClassNotFoundException | SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs the statement, its "?" marks filled with the values as strings, on the pipeline database
	 * of the signed-in user (preferences ssh_host, DB_USER, DB_PASS and DB_PIPELINE).
	 */
	public static List<List<String>> runPipelineQuery(String sql, List<String> values) {
		String[] types = new String[values.size()];
		Arrays.fill(types, "s");
		Preferences prefs = PreferenceManager.getInstance();
		return runQuery(prefs.get("ssh_host", ""), prefs.get("DB_USER", ""), prefs.get("DB_PASS", ""),
				prefs.get("DB_PIPELINE", ""), prepareQuery(sql, values.toArray(new String[values.size()]), types));
	}

	/**
	 * Runs the query as {@link #runQuery(String, String, String, String, String)} does, for a caller
	 * that holds the program's preferences.
	 */
	public static List<List<String>> runQuery(IPrefs prefs, String host, String user, String password,
			String database, String sql) {
		return runQuery(host, user, password, database, sql);
	}
}
