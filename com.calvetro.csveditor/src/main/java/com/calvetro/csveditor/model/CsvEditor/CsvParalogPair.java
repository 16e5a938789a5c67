package com.calvetro.csveditor.model.CsvEditor;

/**
 * One line of a paralog pairs file: a query sequence, its paralog subject and the pair's value.
 */
public class CsvParalogPair {

	private String query;
	private String subject;
	private String value;

	public CsvParalogPair(String query, String subject, String value) {
		this.query = query;
		this.subject = subject;
		this.value = value;
	}

	public String getQuery() {
		return query;
	}

	public String getSubject() {
		return subject;
	}

	public String getValue() {
		return value;
	}
}
