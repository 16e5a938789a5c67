/*
 * Writes small FASTA files and checks the records FASTAReader gives. parse must run before records
 * are read. Each record holds a description, plus the byte offset and length of its raw sequence
 * text, which raw reads back by seeking in the file.
 */
package com.calvetro.javabiotoolkit.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calvetro.javabiotoolkit.exceptions.FastaReaderNotParsedException;
import com.calvetro.javabiotoolkit.exceptions.InvalidSequenceCharacterException;

/**
 * The FASTA records the export and trimming jobs read: the description, and the offset and
 * length of the raw sequence bytes that callers copy from the file.
 */
public class FASTAReaderTest {

	@Test
	public void recordsGiveTheDescriptionAndTheRawSequenceBytes() throws Exception {
		File file = File.createTempFile("db_", ".fasta");
		// The line before the first '>' is not a record, "\r\n" line ends stay in the raw bytes,
		// and ">empty" has no sequence and no final newline.
		Files.write(file.toPath(), "comment\n>seq1 kinase \r\nACGT\r\nAC\r\n>seq2\nGG\n>empty".getBytes());
		FASTAReader reader = new FASTAReader(file);
		// Reading records before parse throws.
		assertThrows(FastaReaderNotParsedException.class, () -> reader.getFastaRecords());
		reader.parse();
		List<FASTAFileRecord> records = reader.getFastaRecords();
		assertEquals(3, records.size());
		// parse() trims the trailing space in the builder, while loadDescription returns it
		// untrimmed.
		assertEquals("seq1 kinase", records.get(0).getDescriptionSB().toString());
		assertEquals("seq1 kinase ", records.get(0).loadDescription());
		assertEquals("ACGT\r\nAC\r\n", raw(file, records.get(0)));
		assertEquals("GG\n", raw(file, records.get(1)));
		assertEquals("", raw(file, records.get(2)));
		// getSequence joins the lines without their breaks: "ACGT" + "AC".
		assertEquals("ACGTAC", reader.getSequence(0).toString());

		reader.parse(false);
		// parse(false) leaves the description's trailing space in the builder.
		assertEquals("seq1 kinase ", reader.getFastaRecords().get(0).getDescriptionSB().toString());
	}

	@Test
	public void aSequenceWithAnInvalidCharacterIsRefused() throws Exception {
		File file = File.createTempFile("bad", ".fasta");
		Files.write(file.toPath(), ">seq1\nAC1T\n".getBytes());
		FASTAReader reader = new FASTAReader(file);
		reader.parse();
		// parse accepts the file; the '1' only fails when the sequence itself is loaded.
		assertThrows(InvalidSequenceCharacterException.class, () -> reader.getSequence(0));
	}

	private static String raw(File file, FASTAFileRecord record) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(record.sequenceOffset());
			// The length is cast to int, so this only suits small records.
			byte[] buffer = new byte[(int) record.sequenceBytes()];
			raf.readFully(buffer);
			return new String(buffer);
		}
	}
}
