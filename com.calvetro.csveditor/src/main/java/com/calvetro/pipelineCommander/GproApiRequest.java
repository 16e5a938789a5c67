package com.calvetro.pipelineCommander;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GO terms, evidence codes and enzymes answered from the pipeline database of the signed-in user
 * (preferences ssh_host, DB_USER, DB_PASS and DB_PIPELINE), through PipelineCommanderQueryUtils.
 * The list forms give one answer per input, in input order; an input without data gets null.
 */
public class GproApiRequest {

	private static final String QUERY_GO_BY_DESCRIPTION = "SELECT d.description, s.id, s.ev, s.term, s.category "
			+ "FROM swissprot2description AS d JOIN swissprot2go AS s ON s.swissprot = d.swissprot "
			+ "WHERE d.description IN (%s) ORDER BY s.id";
	private static final String QUERY_GO_BY_ACCESSION = "SELECT s.swissprot, s.uniprot_accession, s.id, s.ev, s.term, s.category "
			+ "FROM swissprot2go AS s WHERE s.swissprot IN (%s) OR s.uniprot_accession IN (%s) ORDER BY s.id";
	private static final String QUERY_ENZYME_BY_GO = "SELECT ecid, go FROM ec2go WHERE go IN (%s)";
	private static final String QUERY_GO_BY_ID = "SELECT acc, name, term_type FROM term WHERE acc = ?";

	/**
	 * GO entries of one protein: go holds "[P]GO:0008150:term;" entries and evidence the evidence
	 * codes in the same order, as "IDA;".
	 */
	public static class GoEvidence {
		public String go = "";
		public String evidence = "";
		private int goCount = 0;

		private void add(String id, String ev, String term, String category) {
			go += "[" + (category == null || category.isEmpty() ? "" : category.substring(0, 1)) + "]" + id + ":" + term + ";";
			evidence += ev + ";";
			goCount++;
		}

		public int getGoCount() {
			return goCount;
		}

		public List<String> getGoCodes() {
			return getGoCodes(go);
		}

		/**
		 * The GO codes ("GO:0008150") of a GO string, in order.
		 */
		public static List<String> getGoCodes(String goString) {
			List<String> codes = new ArrayList<String>();
			Matcher matcher = Pattern.compile("GO:\\d+").matcher(goString == null ? "" : goString);
			while (matcher.find()) {
				codes.add(matcher.group());
			}
			return codes;
		}
	}

	/**
	 * An enzyme code ("EC:1.1.1.1") reached from a GO code. Enzymes are equal by their code, so a
	 * set keeps one enzyme reached through several GO codes.
	 */
	public static class Enzyme {
		public String ecid;
		public String go;

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Enzyme && ecid.equals(((Enzyme) obj).ecid);
		}

		@Override
		public int hashCode() {
			return ecid.hashCode();
		}
	}

	public static List<GoEvidence> getGoByDescriptionInstance(List<String> descriptions) {
		return getGoEvidences(descriptions, String.format(QUERY_GO_BY_DESCRIPTION, marks(descriptions.size())), 1, descriptions);
	}

	public static GoEvidence getGoByDescriptionInstance(String description) throws IOException {
		return getGoByDescriptionInstance(Collections.singletonList(description)).get(0);
	}

	/**
	 * Keyed by SwissProt accession or UniProt accession.
	 */
	public static List<GoEvidence> getGoBySwissprotAccessionInstance(List<String> accessions) {
		List<String> values = new ArrayList<String>(accessions);
		values.addAll(accessions);
		String marks = marks(accessions.size());
		return getGoEvidences(accessions, String.format(QUERY_GO_BY_ACCESSION, marks, marks), 2, values);
	}

	public static GoEvidence getGoBySwissprotAccessionInstance(String accession) {
		return getGoBySwissprotAccessionInstance(Collections.singletonList(accession)).get(0);
	}

	public static List<Enzyme> getEnzymeInstanceByGo(Set<String> goCodes) {
		List<Enzyme> enzymes = new ArrayList<Enzyme>();
		List<List<String>> result = PipelineCommanderQueryUtils.runPipelineQuery(String.format(QUERY_ENZYME_BY_GO, marks(goCodes.size())), new ArrayList<String>(goCodes));
		for (int i = 1; result != null && i < result.size(); i++) {
			Enzyme enzyme = new Enzyme();
			enzyme.ecid = result.get(i).get(0);
			enzyme.go = result.get(i).get(1);
			enzymes.add(enzyme);
		}
		return enzymes;
	}

	public static Collection<Enzyme> getEnzymeByGo(List<String> goCodes) {
		return getEnzymeInstanceByGo(new HashSet<String>(goCodes));
	}

	/**
	 * The GO term of an id as "acc name (term type)".
	 */
	public static String getGoDataById(String id) throws IOException {
		List<List<String>> result = PipelineCommanderQueryUtils.runPipelineQuery(QUERY_GO_BY_ID, Collections.singletonList(id));
		if (result == null || result.size() < 2) {
			throw new IOException("GO term not found: " + id);
		}
		return result.get(1).get(0) + " " + result.get(1).get(1) + " (" + result.get(1).get(2) + ")";
	}

	/**
	 * Result rows carry keyColumns key columns and then id, evidence, term and category; a row
	 * belongs to every input equal to one of its keys.
	 */
	private static List<GoEvidence> getGoEvidences(List<String> keys, String sql, int keyColumns, List<String> values) {
		GoEvidence[] evidences = new GoEvidence[keys.size()];
		List<List<String>> result = keys.isEmpty() ? null : PipelineCommanderQueryUtils.runPipelineQuery(sql, values);
		for (int r = 1; result != null && r < result.size(); r++) {
			List<String> row = result.get(r);
			for (int i = 0; i < keys.size(); i++) {
				if (row.subList(0, keyColumns).contains(keys.get(i))) {
					if (evidences[i] == null) {
						evidences[i] = new GoEvidence();
					}
					evidences[i].add(row.get(keyColumns), row.get(keyColumns + 1), row.get(keyColumns + 2), row.get(keyColumns + 3));
				}
			}
		}
		return Arrays.asList(evidences);
	}

	private static String marks(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
}
