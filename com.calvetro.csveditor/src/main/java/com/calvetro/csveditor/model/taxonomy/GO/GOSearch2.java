/*
 * Annotates the rows of the editor's table with Gene Ontology terms fetched from a MySQL database
 * whose host, schema and credentials come from preferences. The constructor opens the connection
 * and prepares the GI lookup query, which must happen before searchGo is called. searchGo walks
 * every row of the editor model, passes the value of the chosen column to getGoByGi, and appends
 * the term count, formatted terms and evidence codes as three new cells. getGoByGi keeps one
 * result per term, and getBestMap picks the one whose evidence code ranks first in ARRAY_EV.
 * shutdown closes the shared connection.
 */
package com.calvetro.csveditor.model.taxonomy.GO;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.Driver;
import com.mysql.jdbc.PreparedStatement;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;

public class GOSearch2 {
		
	//Global variables
	public final static int FILE_NOT_FOUND = -1;
	private final String NULLSTRING = "--UD--";
	public final static String[] COLTYPE = {"GI", "UniProt"};
	public final static String[] COLTYPERESULT = {"GI", "GO", "Uniprot", "EC", "GO terms", "InterProScan", "UniprotKB_ID", "EntrezGene", "RefSeq", "EMBL_GenBank_DDBJ", "EMBL_protein_id", "NCBI_taxonomy"};
	public final static String[] COLANNOTRESULT = {"seqName", "GI", "Similarity", "Hsp/Hit", "Hsp/Query", "evalue", "annotID", "GO", "Evidence", "EvidenceDb", "GOScore"};;		
	private Connection connection;
	
	/**
	 * The same key is bound to all three placeholders, so a row matches when any of the RNA,
	 * genomic or protein GI equals the key; because LIKE is used, '%' or '_' in a key act as
	 * wildcards.
	 */
	private String queryGoByGi =
		"SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category " +
		"FROM gene2go AS go " +
		"JOIN gene2accession AS ga " +
		"ON ga.GeneID=go.GeneID " +
		"WHERE ga.RNA_nucleotide_gi LIKE ? " +
		"OR ga.genomic_nucleotide_gi LIKE ? " +
		"OR ga.protein_gi LIKE ?";
	private String queryEcByGo =
		"SELECT ec2go.ecid, ec2go.ec_desc, ec2go.go " +
		"FROM ec2go " +
		"WHERE ec2go.go LIKE ?";
	private PreparedStatement stmGoByGi;
	private PreparedStatement stmEcByGo;
	private HashSet<Integer> rowsAffected = new HashSet<Integer>();
	private ResultSet rs;
	private Boolean ifDebug = false;
	public Integer nRecords = 0;
	
	public String dbServer = "jdbc:mysql://" +
	PreferenceManager.getInstance().get("ssh_host", "") +
	"/" + PreferenceManager.getInstance().get("DB_PIPELINE", "");
	public String dbUser = PreferenceManager.getInstance().get("DB_USER", "");
	public String dbPass = PreferenceManager.getInstance().get("DB_PASS", "");
	private DecimalFormat df = new DecimalFormat("#.##");
	
	private CSVEditor csvEditor;
	
	/**
	 * Weights from 0 to 1 per GO evidence code: experimental codes get 1, computational ones 0.7
	 * to 0.9, ND 0.5 and NR 0.
	 */
	private HashMap<String, Float> mapWeights = new HashMap<String,Float>(){{
		put("EXP", (float) 1);
		put("IDA", (float) 1);
		put("IPI", (float) 1);
		put("IMP", (float) 1);
		put("IGI", (float) 1);
		put("IEP", (float) 1);

		put("ISS", (float) 0.8);
		put("ISO", (float) 0.8);
		put("ISA", (float) 0.8);
		put("ISM", (float) 0.8);
		put("IGC", (float) 0.7);
		put("RCA", (float) 0.9);

		put("TAS", (float) 0.9);
		put("NAS", (float) 0.8);

		put("IC", (float) 0.9);

		put("ND", (float) 0.5);

		put("IEA", (float) 0.7);

		put("NR", (float) 0);

	}};
	
	/**
	 * Priority order of evidence codes: getBestMap returns the entry whose code appears earliest
	 * here, so EXP beats ISS, which beats IEA.
	 */
	private final String[] ARRAY_EV = {
			"EXP","IDA","IPI",
			"IMP","IGI","IEP",
			"ISS","ISO","ISA",
			"ISM","IGC","RCA",
			"TAS","NAS","IC",
			"ND", "IEA", "NR"};
		
	public GOSearch2(CSVEditor csvEditor){
		this.csvEditor = csvEditor;
		try {
			DriverManager.registerDriver(new Driver());
			connection = DriverManager.getConnection(dbServer, dbUser, dbPass);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stmGoByGi = (PreparedStatement) connection.prepareStatement(queryGoByGi);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds the connection and the GI statement with the same preference values the constructor
	 * used.
	 */
	private void reconectToSQL() throws SQLException{
		DriverManager.registerDriver(new Driver());
		connection = DriverManager.getConnection(dbServer, dbUser, dbPass);
		stmGoByGi = (PreparedStatement) connection.prepareStatement(queryGoByGi);
	}

	
	/**
	 * Looks up the GO annotations of the IDs in a column
	 * and appends three columns to the table: number of
	 * GO terms, GO terms and evidence codes
	 * @param column to look the IDs
	 * @return value of the row counter, or 0 on error or cancellation
	 * @throws SQLException
	 * @throws InterruptedException 
	 */
	public int searchGo(int column, int columnType, String[] outputColumns,
			IProgressMonitor monitor) throws InterruptedException, SQLException
	{
		boolean showGO = false;
		boolean showEC = false;
		boolean showIpr = false;
		csvEditor.getColumnIndexForName("GO");
		csvEditor.getColumnIndexForName("EC");
		csvEditor.getColumnIndexForName("InterProScan");
		ArrayList<ArrayList<String>> model = (ArrayList<ArrayList<String>>) csvEditor.getModel();
		int modelLength = model.size();
		try {
			rowsAffected = new HashSet<Integer>();

			monitor.beginTask("Gene Ontology search", modelLength);

			// Output names are compared case-insensitively with COLTYPERESULT entries 1, 3 and 5,
			// that is "GO", "EC" and "InterProScan".
			for (String outputColumn : outputColumns) {
				if (outputColumn.equalsIgnoreCase(COLTYPERESULT[1]))
					showGO = true;
				if (outputColumn.equalsIgnoreCase(COLTYPERESULT[3]))
					showEC = true;
				if (outputColumn.equalsIgnoreCase(COLTYPERESULT[5]))
					showIpr = true;
			}			
			int counter = 0;
			//Create three new columns in table
			csvEditor.getSite().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {					
					try {
						csvEditor.createColumns(
								new String[]{"GO#", "GO", "Evidence code"},	csvEditor.getColumnCount(), true, true);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
					}					
				}
			});	
			for(ArrayList<String> row: (ArrayList<ArrayList<String>>)csvEditor.getModel()){
				String key = row.get(column);
				monitor.subTask(key);
				ArrayList<HashMap<String,String>> goMapList = getGoByGi(key);
				// Every row gains exactly three cells, empty when the key has no GO match, so the
				// new columns stay aligned.
				if (goMapList == null || goMapList.size() == 0) {
					row.add("");
					row.add("");
					row.add("");
				} else {
					row.add(String.valueOf(goMapList.size()));
					row.add(createGoString(goMapList));
					row.add(createEvidenceString(goMapList));
				}
				System.out.println(row);
				counter++;
				monitor.worked(1);
				// Cancellation is reported by throwing, but the catch below takes any Exception,
				// so a cancelled search returns 0 rather than the rows already done.
				if(monitor.isCanceled()) throw new InterruptedException();
			}
			return counter;
		}	catch ( Exception ex ){
			ex.printStackTrace();
			return 0;
		}
		finally{
			monitor.done();
		}
	}
	/**
	 * Each entry becomes "[" + first letter of the category + "]" + id + ":" + term + ";", e.g.
	 * category "Function", id "GO:0005515", term "protein binding" gives "[F]GO:0005515:protein
	 * binding;". The category must be non-empty.
	 */
	private String createGoString(ArrayList<HashMap<String,String>> listMaps){
		StringBuilder builder = new StringBuilder();
		for(HashMap<String,String> map: listMaps){
			builder.append("["+map.get("category").substring(0,1)+"]");
			builder.append(map.get("id"));
			builder.append(":");
			builder.append(map.get("term"));
			builder.append(";");
		}
		return builder.toString();
	}
	
	/**
	 * Evidence codes are written in the same order as createGoString, so the n-th code belongs to
	 * the n-th term.
	 */
	private String createEvidenceString(ArrayList<HashMap<String,String>> listMaps){
		StringBuilder builder = new StringBuilder();
		for(HashMap<String,String> map: listMaps){
			builder.append(map.get("ev"));
			builder.append(";");
		}
		return builder.toString();
	}
	
	private ArrayList<HashMap<String,String>> getGoByGi(String key) throws SQLException{
		ArrayList<HashMap<String,String>> listGoMaps = new ArrayList<HashMap<String,String>>();
		stmGoByGi.setString(1, key); stmGoByGi.setString(2, key); stmGoByGi.setString(3, key);
		ResultSet rs = stmGoByGi.executeQuery();
		while(rs.next()){
			final String goId = rs.getString(1);
			final String goEv = rs.getString(2);
			final String goTerm = rs.getString(3);
			final String goCategory = rs.getString(4);
			listGoMaps.add(new HashMap<String,String>(){{
				put("id",goId);
				put("ev",goEv);
				put("term",goTerm);
				put("category",goCategory);
			}});
		}
		// Sorting by term puts all rows with the same term next to each other, which the grouping
		// loop below relies on.
		Collections.sort(listGoMaps, new Comparator<HashMap<String,String>>(){
			@Override
			public int compare(HashMap<String, String> o1,
					HashMap<String, String> o2) {
				return o1.get("term").compareTo(o2.get("term"));
			}
		});
		// Keep one entry per term: the one with the best evidence code
		ArrayList<HashMap<String,String>> bestGoMaps = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String,String>>currentGoMaps = new ArrayList<HashMap<String,String>>();
		String currentTerm = null;
		// A group is closed when the term changes: its best entry is kept and a new group starts
		// with the current row. The last group is handled after the loop.
		for(int i = 0; i < listGoMaps.size(); i++){
			String term = listGoMaps.get(i).get("term");
			if(currentTerm == null) currentGoMaps.add(listGoMaps.get(i));
			else if(currentTerm.equals(term))
				currentGoMaps.add(listGoMaps.get(i));
			else{
				HashMap<String,String> bestMap = getBestMap(currentGoMaps);
				// Groups whose evidence codes are all outside ARRAY_EV give null and are dropped,
				// so the result can be shorter than the number of distinct terms.
				if(bestMap != null)
					bestGoMaps.add(getBestMap(currentGoMaps));
				currentGoMaps = new ArrayList<HashMap<String,String>>();
				currentGoMaps.add(listGoMaps.get(i));
			}
			currentTerm = term;
		}
		HashMap<String,String> bestMap = getBestMap(currentGoMaps);
		if(bestMap != null)
			bestGoMaps.add(getBestMap(currentGoMaps));
		return bestGoMaps;
	}
	
	/**
	 * Returns the entry whose evidence code comes first in ARRAY_EV,
	 * or null if none matches
	 */
	private HashMap<String, String> getBestMap(ArrayList<HashMap<String,String>> equalMaps){
		HashMap<String,String> bestMap = new HashMap<String,String>();
		
		// binarySearch needs the list sorted by the same key it searches on, here the evidence
		// string.
		Collections.sort(equalMaps, new Comparator<HashMap<String,String>>(){
			@Override
			public int compare(HashMap<String, String> o1,
					HashMap<String, String> o2) {
				return o1.get("ev").compareTo(o2.get("ev"));
			}
		});
		// Codes are tried in priority order, and the first hit wins. Example: a group with "IEA"
		// and "ISS" is sorted to [IEA, ISS]. Scanning ARRAY_EV reaches ISS (position 6) before IEA
		// (position 16), so the ISS entry is returned.
		for (String ev : ARRAY_EV) {
			int res = Collections.binarySearch(equalMaps,ev,new Comparator(){
				@Override
				public int compare(Object o1, Object o2) {
					return ((HashMap<String,String>) o1).get("ev").compareTo((String)o2); 
				}
			});
			if(res >= 0) return equalMaps.get(res);
		}
		return null;
	}
		
	/**
	 * Shutdown the connection to the database
	 * when the application quits
	 */
	public void shutdown()
	{
		try {
			connection.close();
		} catch (SQLException e) {
			// A failed close is printed only when ifDebug is true.
			if(ifDebug) e.printStackTrace();
		}
	}

}
