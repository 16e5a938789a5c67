/*
 * Checks CSVUtils2 on small worksheets written to fresh temporary folders. Each test creates the
 * utils for a file, calls parse, and then reads what parsing found: separator, quote character,
 * headers, comments, row count and row model. The last test also writes a filtered copy of a
 * multi-hit file and compares its whole text.
 */
package com.calvetro.csvUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.calvetro.csveditor.WorksheetFiles;

/**
 * The worksheet reading rules that every open rests on: dialect detection, quoting, comments,
 * GFF column names, row numbering and the multi-HSP best-hit filter.
 */
public class CSVUtils2Test {

	/**
	 * Each call makes a new temporary folder, so tests that reuse a file name never share a file.
	 */
	private static File write(String name, String text) throws Exception {
		return WorksheetFiles.write(Files.createTempDirectory("csvutils").toFile(), name, text);
	}

	/**
	 * parse must come before the getters; unparsedWorksheetReportsIt shows getLineCount throwing
	 * without it.
	 */
	private static CSVUtils2 parse(String name, String text, boolean headers) throws Exception {
		CSVUtils2 utils = CSVUtils2.createNewUtils(write(name, text), headers);
		utils.parse();
		return utils;
	}

	@ParameterizedTest
	@CsvSource({ "',', '\"'", "':', N", "'\t', ''''", "' ', '\"'" })
	public void separatorAndDelimiterAreDetected(char separator, char delimiter) throws Exception {
		// In the CsvSource rows, N marks a file without quotes; for "':', N" the fields are
		// written bare, yet getDelimiter is still expected to answer 'N'.
		String q = delimiter == 'N' ? "" : String.valueOf(delimiter);
		String s = String.valueOf(separator);
		// Each run builds a header line plus two rows whose last cell is empty, so the unquoted
		// colon case ends its second row with "seq2:7:".
		String text = q + "Query" + q + s + q + "Score" + q + s + q + "Name" + q + "\n" + q + "seq1" + q + s + q + "12.5"
				+ q + s + q + "kinase" + q + "\n" + q + "seq2" + q + s + q + "7" + q + s + q + "" + q + "\n";
		CSVUtils2 utils = parse("dialect.csv", text, true);
		assertEquals(separator, utils.getSeparator());
		assertEquals(delimiter, utils.getDelimiter());
		assertEquals(List.of("Query", "Score", "Name"), utils.getHeaders());
		// The count covers data rows only: the header line is not included, giving 2.
		assertEquals(2, utils.getLineCount());
		assertEquals(List.of("seq1", "12.5", "kinase"), utils.getModel(false, true).get(0));
	}

	@Test
	public void quotedFieldsKeepSeparatorsAndQuotesAndATrailingSeparatorAddsNoField() throws Exception {
		// Values are written back unescaped, so a quote inside a value only closes it before a separator.
		CSVUtils2 utils = parse("quoted.csv", "\"A\";\"B\";\"C\";\n\"x;y\";\"say \"hi\" now\";\"\";\n", true);
		assertEquals(List.of("A", "B", "C"), utils.getHeaders());
		// The trailing separator after the last quoted cell adds no fourth field, and the inner
		// quotes of "say "hi" now" stay in the value.
		assertEquals(List.of(List.of("x;y", "say \"hi\" now", "")), utils.getModel(false, false));
		// The new-worksheet template: an unquoted header over quoted empty cells
		utils = parse("template.csv", "Database;Sequence\n\"\";\"\"\n", true);
		// The quote character is found from the quoted data row even though the header is bare.
		assertEquals('"', utils.getDelimiter());
		assertEquals(List.of(List.of("", "")), utils.getModel(false, false));
	}

	@Test
	public void commentsAreKeptApartFromHeaderAndRows() throws Exception {
		CSVUtils2 utils = parse("comments.csv",
				"#multihit=/data/run_multiHit.csv\n#isoformColumns=3,5,\n# free text\n\"A\";\"B\"\n\"1\";\"2\"\n\n\"3\";\"4\"\n",
				true);
		// The comment lines come back verbatim, newlines included, and separate from the header.
		assertEquals("#multihit=/data/run_multiHit.csv\n#isoformColumns=3,5,\n# free text\n", utils.getComments(false));
		assertEquals("/data/run_multiHit.csv", utils.getMultiHitComment());
		assertEquals("3,5,", utils.getCommentsAsMap(false).get("isoformColumns"));
		// Only the two "#key=value" lines become map entries; "# free text" has no "=" and is left
		// out.
		assertEquals(2, utils.getCommentsAsMap(false).size());
		assertEquals(List.of("A", "B"), utils.getHeaders());
		// The empty line between the two data rows is skipped, so the count is 2.
		assertEquals(2, utils.getLineCount());
		assertEquals(List.of(List.of("1", "2"), List.of("3", "4")), utils.getModel(false, false));
		assertNull(parse("plain.csv", "A;B\n1;2\n", true).getMultiHitComment());
	}

	@Test
	public void gffIsTabSeparatedWithMadeUpColumnNames() throws Exception {
		File gff = write("genes.gff", "##gff-version 3\nchr1\tmaker\tgene\t10\t200\t.\t+\t.\tID=g1;Name=kinase A\n");
		CSVUtils2 utils = CSVUtils2.createNewUtils(gff.getPath(), false, true);
		// A separator given for the editor input does not apply to a GFF file
		utils.parse(';', '"');
		// Tab is used because the file is GFF, whatever separator parse was given.
		assertEquals('\t', utils.getSeparator());
		assertEquals(List.of("seqid", "source", "type", "start", "end", "score", "strand", "phase", "attributes"),
				utils.getHeaders());
		assertEquals(List.of("chr1", "maker", "gene", "10", "200", ".", "+", ".", "ID=g1;Name=kinase A"),
				utils.getModel(false, false).get(0));
		assertEquals("##gff-version 3\n", utils.getComments(false));
	}

	@Test
	public void modelRowsAreNumberedAndPaddedToTheHeader() throws Exception {
		// The second row is shorter and the third longer than the three-column header.
		CSVUtils2 utils = parse("rows.csv", "A;B;C\n1;2;3\n4\n5;6;7;8\n", true);
		// Checked before getModel, which widens the headers to fit the longer row.
		assertEquals(3, utils.getColumnCount());
		List<List<String>> model = utils.getModel(true, true);
		// Each model row starts with "0" and its 1-based number, then is padded with "" to four
		// data cells: "4" becomes 4, "", "", "".
		assertEquals(List.of(List.of("0", "1", "1", "2", "3", ""), List.of("0", "2", "4", "", "", ""),
				List.of("0", "3", "5", "6", "7", "8")), model);
		// A longer row adds a made-up name
		assertEquals(List.of("A", "B", "C", "Column_3"), utils.getHeaders());
		// Without header line the first line is a row
		utils = parse("noheader.csv", "1;2\n3;4\n", false);
		// Without a header line the names are made up from zero-based indexes.
		assertEquals(List.of("Column_0", "Column_1"), utils.getHeaders());
		assertEquals(2, utils.getModel(false, false).size());
	}

	@Test
	public void unparsedWorksheetReportsIt() throws Exception {
		CSVUtils2 utils = CSVUtils2.createNewUtils(write("late.csv", "A\n1\n"), true);
		// The utils were created but never parsed.
		assertThrows(CSVUtils2.LineCountNotDoneException.class, () -> utils.getLineCount());
		assertThrows(CSVUtils2.CannotOpenFileException.class,
				() -> CSVUtils2.createNewUtils(new File(write("x", "").getParentFile(), "missing.csv"), true).parse());
	}

	@Test
	public void multiHspFilterKeepsTheBestHitOfEachQuery() throws Exception {
		// q1: the higher score wins; q2: equal scores, the lower e-value wins; q3: a hit wins over no hit
		File hits = write("hits_multiHit.csv", "#note=kept\nQuery;Subject;Score;e-value\nq1;sA;50;1e-5\nq1;sB;80,5;1e-3\n"
				+ "q2;sC;40;1e-2\nq2;sD;40;1e-9\nq3;;90;0\nq3;sE;10;1\n");
		CSVUtils2 utils = CSVUtils2.createNewUtils(hits, true);
		utils.parse();
		// Column 0 repeats q1, q2 and q3, while column 3 holds no value twice.
		assertTrue(utils.hasRepeatedQueries(0));
		assertFalse(utils.hasRepeatedQueries(3));
		File best = new File(hits.getParentFile(), "hits.csv");
		utils.filterMultiHitBufferedBestDescription(0, 1, 2, 3, best.getPath());
		// The existing comment is kept, a "#multihit=" line with the source's absolute path
		// follows it, and one row per query remains in input order.
		assertEquals("#note=kept\n#multihit=" + hits.getAbsolutePath() + "\nQuery;Subject;Score;e-value\nq1;sB;80,5;1e-3\n"
				+ "q2;sD;40;1e-9\nq3;sE;10;1\n", new String(Files.readAllBytes(best.toPath())));
	}
}
