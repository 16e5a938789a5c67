/*
 * Tests prepareQuery and runQuery. prepareQuery replaces each "?" outside quotes with the next
 * value, in order: type "s" binds it as a quoted, backslash-escaped string, and type "i" binds it
 * as a bare integer. runQuery runs the SQL on the pipeline database and returns the column names
 * as the first row, then each row as strings, or null when the query fails. The connection
 * settings are read from the shared preferences.
 */
package com.calvetro.pipelineCommander;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvetro.csveditor.AnnotationData;
import com.calvetro.e3utils.PreferenceManager;

/**
 * The binding of values into the pipeline database's queries and their run on the test database
 * (MariaDB brought up by db/setup.sh, its settings fetched by signing in on the sign-in stand-in).
 */
public class PipelineCommanderQueryUtilsTest {

	/**
	 * The bound value holds no "%" or "_", so this LIKE acts as an exact match on go.
	 */
	private static final String QUERY_EC_BY_GO = "SELECT ec2go.ecid, ec2go.ec_desc, ec2go.go FROM ec2go WHERE ec2go.go LIKE ?";
	private static PreferenceManager prefs = PreferenceManager.getInstance();

	@BeforeAll
	public static void signIn() throws Exception {
		// Must run before any query, since run reads the user, password and database name from the
		// preferences, falling back to empty strings.
		AnnotationData.signIn();
	}

	@Test
	public void valuesAreBoundAsEscapedStringsAndIntegers() {
		// Traced: ' becomes \', \ becomes \\ and " becomes \". The quoted '?' is left alone. "42",
		// "0" and "10" are bound without quotes.
		assertEquals("SELECT * FROM term WHERE name = 'it\\'s \\\\ \\\"x\\\"' AND id = 42 AND acc = '?' LIMIT 0 , 10",
				PipelineCommanderQueryUtils.prepareQuery("SELECT * FROM term WHERE name = ? AND id = ? AND acc = '?' LIMIT ? , ?",
						new String[] { "it's \\ \"x\"", "42", "0", "10" }, new String[] { "s", "i", "i", "i" }));
		// a bound value holding "?" is not bound again; a value that is no integer is refused
		assertEquals("SELECT 'a?', 'b'", PipelineCommanderQueryUtils.prepareQuery("SELECT ?, ?",
				new String[] { "a?", "b" }, new String[] { "s", "s" }));
		// "1 OR 1=1" does not parse as an integer, so binding it with type "i" throws
		// NumberFormatException.
		assertThrows(NumberFormatException.class, () -> PipelineCommanderQueryUtils.prepareQuery(
				"SELECT * FROM term WHERE id = ?", new String[] { "1 OR 1=1" }, new String[] { "i" }));

		// on the database, a hostile string comes back as it was given
		String hostile = "x' OR '1'='1\\'; DROP TABLE ec2go; -- \"%_\n";
		// The value mixes quotes, a backslash, a comment marker, "%", "_" and a newline. Getting
		// it back unchanged shows each one was escaped as data.
		List<List<String>> result = run(PipelineCommanderQueryUtils.prepareQuery("SELECT ? AS v",
				new String[] { hostile }, new String[] { "s" }));
		assertEquals(Arrays.asList(Arrays.asList("v"), Arrays.asList(hostile)), result);
	}

	@Test
	public void runQueryAnswersTheHeaderThenTheRowsOrNullOnFailure() throws Exception {
		// Rows are cleared first so leftovers from an earlier run do not add to the results.
		String clean = "DELETE FROM ec2go WHERE go LIKE 'GO:99999%'";
		// The NULL ec_desc row checks that SQL NULL comes back as a Java null.
		AnnotationData.run(new String[] { clean, "INSERT INTO ec2go (ecid, ec_desc, go) VALUES ('EC:1.1.1.1', "
				+ "'GO:alcohol dehydrogenase', 'GO:9999901'), ('EC:1.1.1.2', NULL, 'GO:9999901'), ('EC:2.7.1.1', 'GO:hexokinase', 'GO:9999902')" });
		try {
			// ORDER BY fixes the row order for the comparison, and the GO:9999902 row is excluded
			// by the filter.
			List<List<String>> result = run(PipelineCommanderQueryUtils.prepareQuery(QUERY_EC_BY_GO + " ORDER BY ecid",
					new String[] { "GO:9999901" }, new String[] { "s" }));
			assertEquals(Arrays.asList(Arrays.asList("ecid", "ec_desc", "go"),
					Arrays.asList("EC:1.1.1.1", "GO:alcohol dehydrogenase", "GO:9999901"),
					Arrays.asList("EC:1.1.1.2", null, "GO:9999901")), result);
			// With no matching rows, only the header row remains, so the size is 1.
			assertEquals(1, run(PipelineCommanderQueryUtils.prepareQuery(QUERY_EC_BY_GO,
					new String[] { "GO:0000000" }, new String[] { "s" })).size());
		} finally {
			// Runs even when an assertion fails, so the inserted rows never outlive the test.
			AnnotationData.run(new String[] { clean });
		}
		// A failing query yields null rather than an exception.
		assertNull(run("SELECT * FROM no_such_table"));
	}

	private static List<List<String>> run(String sql) {
		return PipelineCommanderQueryUtils.runQuery(prefs, "localhost", prefs.get("DB_USER", ""), prefs.get("DB_PASS", ""),
				prefs.get("DB_PIPELINE", ""), sql);
	}
}
