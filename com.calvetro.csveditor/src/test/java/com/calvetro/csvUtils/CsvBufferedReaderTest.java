/*
 * Round-trips rows through CsvWriter and CsvBufferedReader on temporary files. The writer's exact
 * bytes are checked first and then read back, for a quoted file and for files whose quote
 * character is N, meaning none.
 */
package com.calvetro.csvUtils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rows the append and combine jobs read and write: quoted fields with separators and quotes
 * inside, unquoted files, blank lines and trailing separators.
 */
public class CsvBufferedReaderTest {

	@Test
	public void quotedFieldsKeepSeparatorsAndQuotesInside() throws Exception {
		File file = File.createTempFile("quoted", ".csv");
		List<String> row = List.of("a;b", "say \"hi\"", "", "tab\there");
		CsvWriter writer = new CsvWriter(file, ';', '"');
		writer.write(row);
		writer.close();
		// Every field is quoted, inner quotes are written unescaped, and the line ends with a bare
		// "\n".
		assertEquals("\"a;b\";\"say \"hi\"\";\"\";\"tab\there\"\n", new String(Files.readAllBytes(file.toPath())));

		CsvBufferedReader reader = new CsvBufferedReader(file, ';', '"');
		assertEquals(row, reader.readLine());
		// null marks only the end of the file.
		assertNull(reader.readLine());
		reader.close();
	}

	@Test
	public void unquotedRowsBlankLinesAndTrailingSeparators() throws Exception {
		File file = File.createTempFile("plain", ".csv");
		Files.write(file.toPath(), "id\tname\t\n\n'x'\t\t\n".getBytes());
		// With N as the quote character, apostrophes stay part of the value, as "'x'" shows below.
		CsvBufferedReader reader = new CsvBufferedReader(file, '\t', 'N');
		assertEquals(List.of("id", "name"), reader.readLine());
		// A blank line gives an empty list, not null, so reading goes on past it.
		assertEquals(List.of(), reader.readLine());
		// "'x'\t\t" keeps the empty middle field but drops the one after the trailing tab.
		assertEquals(List.of("'x'", ""), reader.readLine());
		assertNull(reader.readLine());
		// The blank line counts, giving 3 lines.
		assertEquals(3, reader.getLineCount());
		reader.close();

		// Overwrites the same file; with N both fields are written bare, joined by a space.
		CsvWriter writer = new CsvWriter(file, ' ', 'N');
		writer.write(List.of("a", "b"));
		writer.close();
		assertEquals("a b\n", new String(Files.readAllBytes(file.toPath())));
	}
}
