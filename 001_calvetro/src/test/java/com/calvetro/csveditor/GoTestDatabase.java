package com.calvetro.csveditor;

import java.sql.Connection;
import java.sql.Statement;

import com.calvetro.csveditor.model.DbConnector;
import com.calvetro.e3utils.PreferenceManager;

/**
 * The pipeline database of the GO jobs (db/setup.sh's MariaDB): the settings the sign-in as demo
 * leaves (stubs/signin/users.json), and a small Gene Ontology graph written by the test.
 */
public class GoTestDatabase {

	/** The worksheet GO column over the graph: one term at level 1, one at level 2 (twice), one function. */
	public static final String WORKSHEET = "\"Name\";\"GO\"\n\"seq1\";\"[P]GO:9990002:stats branch A\"\n"
			+ "\"seq2\";\"[P]GO:9990004:stats leaf;[F]GO:9990010:stats function\"\n\"seq3\";\"[P]GO:9990004:stats leaf\"\n";

	public static void signIn() {
		PreferenceManager prefs = PreferenceManager.getInstance();
		prefs.put("ssh_host", "localhost");
		prefs.put("ssh_user", "demo");
		prefs.put("ssh_password", "demo-password");
		prefs.put("DB_USER", "pipeline");
		prefs.put("DB_PASS", "pipeline-password");
		prefs.put("DB_PIPELINE", "pipeline");
	}

	/**
	 * Biological process terms: GO:9990001 (the root, level 0) above GO:9990002 and GO:9990003
	 * (level 1), both above GO:9990004 (level 2).
	 */
	public static void writeGoGraph() throws Exception {
		signIn();
		try (Connection connection = new DbConnector().openConnection(); Statement statement = connection.createStatement()) {
			statement.executeUpdate("DELETE FROM graph_path WHERE term2_id BETWEEN 9990001 AND 9990004");
			statement.executeUpdate("REPLACE INTO term VALUES (9990001, 'stats root', 'biological_process', 'GO:9990001', 0), "
					+ "(9990002, 'stats branch A', 'biological_process', 'GO:9990002', 0), "
					+ "(9990003, 'stats branch B', 'biological_process', 'GO:9990003', 0), "
					+ "(9990004, 'stats leaf', 'biological_process', 'GO:9990004', 0)");
			statement.executeUpdate("INSERT INTO graph_path VALUES (9990001, 9990002, 1, 1, 1), (9990001, 9990003, 1, 1, 1), "
					+ "(9990002, 9990004, 1, 1, 1), (9990003, 9990004, 1, 1, 1), (9990001, 9990004, 1, 2, 2)");
			statement.executeUpdate("REPLACE INTO go_depth VALUES ('GO:9990001', 0), ('GO:9990002', 1), ('GO:9990003', 1), "
					+ "('GO:9990004', 2)");
		}
	}
}
