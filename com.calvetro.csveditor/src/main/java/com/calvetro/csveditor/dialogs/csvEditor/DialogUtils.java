/*
 * Holds shared label texts, separator and delimiter choices, and lists of header aliases, plus
 * helpers that preselect a Combo item. autodetectComboItem scans items in order and, for each
 * item, the aliases in order, selecting the first item equal to any alias ignoring case; otherwise
 * it clears the selection. The four wrappers apply it to the query, subject, score and e-value
 * alias lists. getComboSelectedColumnIndex turns the selection into a column index, optionally
 * shifted by a padding.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import org.eclipse.swt.widgets.Combo;

public class DialogUtils {

	public final static String LABEL_INPUT_FILE = "Input file: ";
	public final static String LABEL_INPUT_FOLDER = "Input folder: ";
	public final static String LABEL_INPUT_FILE_OR_FOLDER = "Input file or folder: ";
	public final static String LABEL_OUTPUT_FILE = "Output file: ";
	public final static String LABEL_OUTPUT_FOLDER = "Output folder: ";
	public final static String LABEL_OUTPUT_FILE_OR_FOLDER = "Output file or folder: ";

	public final static String LABEL_FIELD_SEPARATOR = "Field separator: ";
	public final static String LABEL_FIELD_DELIMITER = "Field delimiter: ";
	public final static String LABEL_OTHER = "Other: ";

	public final static String LABEL_QUERY = "Query: ";
	public final static String LABEL_SUBJECT = "Subject: ";
	public final static String LABEL_SCORE = "Score: ";
	public final static String LABEL_EVALUE = "E-value: ";

	/**
	 * "None", "Tab" and "Space" are display words rather than the characters themselves.
	 */
	public final static String[] ARRAY_SEPARATORS = new String[] { "None", ";", ":", ",", "Tab", "Space" };
	public final static String[] ARRAY_DELIMITERS = new String[] { "None", "\"", "'" };

	public final static String[] ARRAY_QUERY_LABELS = new String[] { "Query", "name", "query name", "Sequence" };
	public final static String[] ARRAY_SUBJECT_LABELS = new String[] { "Subject", "Subject mapping", "hit", "description" };
	public final static String[] ARRAY_SCORE_LABELS = new String[] { "Score" };
	/**
	 * Matching is whole-string, so "e" only matches a header that is exactly "e" or "E".
	 */
	public final static String[] ARRAY_EVALUE_LABELS = new String[] { "evalue", "e-value", "e value", "e" };

	public final static String[] ARRAY_HSP_QUERY_LABELS = new String[] { "hsp/query", "hsp_query", "hsp-query" };
	public final static String[] ARRAY_SIMILARITY_LABELS = new String[] { "Similarity", "Sim", "Sim." };
	public final static String[] ARRAY_DEPTH_LABELS = new String[] { "depth" };
	/**
	 * Every spelling variant is listed separately because no substring or separator-insensitive
	 * matching is done.
	 */
	public final static String[] ARRAY_SUBJECT_START_LABELS = new String[] { "Hit from", "hit-from", "hit_from", "hit start", "hit-start", "hit_start", "subject from", "subject-from", "subject_from", "subject start", "subject-start", "subject_start" };
	public final static String[] ARRAY_SUBJECT_END_LABELS = new String[] { "Hit to", "hit-to", "hit_to", "hit end", "hit-end", "hit_end", "subject to", "subject-to", "subject_to", "subject end", "subject-end", "subject_end" };

	public static void autodetectComboQuery(Combo combo) {
		autodetectComboItem(combo, ARRAY_QUERY_LABELS);
	}

	public static void autodetectComboSubject(Combo combo) {
		autodetectComboItem(combo, ARRAY_SUBJECT_LABELS);
	}

	public static void autodetectComboScore(Combo combo) {
		autodetectComboItem(combo, ARRAY_SCORE_LABELS);
	}

	public static void autodetectComboEvalue(Combo combo) {
		autodetectComboItem(combo, ARRAY_EVALUE_LABELS);
	}

	public static void autodetectComboItem(Combo combo, String[] searchStrings) {
		// Item order decides ties. With items ["description", "Subject"] and the subject aliases,
		// index 0 is selected, even though "Subject" comes first among the aliases.
		for (int i = 0; i < combo.getItemCount(); i++) {
			String itemName = combo.getItem(i);
			for (String label : searchStrings) {
				// A result of zero means equal ignoring case. For example, "E-Value" matches
				// "e-value", while "evalue (best)" matches nothing.
				if (itemName.compareToIgnoreCase(label) == 0) {
					combo.select(i);
					return;
				}
			}
		}
		// Clearing on no match keeps an earlier selection from surviving, so getSelectionIndex
		// then reports -1.
		combo.deselectAll();
	}

	public static int getComboSelectedColumnIndex(Combo combo) {
		if (combo.getSelectionIndex() == -1) {
			return -1;
		}
		return combo.getSelectionIndex();
	}

	public static int getComboSelectedColumnIndex(Combo combo, int columnPadding) {
		// The padding is added only to a real selection, so -1 still means none. Selection 2 with
		// padding 1 returns 3.
		if (combo.getSelectionIndex() == -1) {
			return -1;
		}
		return (combo.getSelectionIndex() + columnPadding);
	}
}
