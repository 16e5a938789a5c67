/*
 * Rewrites one column of the CSV editor's table in place by looking each cell up in a MySQL
 * gene2accession table. The constructor opens the connection from stored preferences and prepares
 * one single-parameter query per lookup direction. searchGi then walks the rows, picks a lookup by
 * column type, records an undoable edit, writes the result back and refreshes the row on the UI
 * thread. Each lookup returns the first match, or --UD-- when nothing matches or the query fails.
 * shutdown belongs after the last searchGi call, because every lookup reuses statements tied to
 * the connection.
 */
package com.calvetro.csveditor.model.taxonomy.GI;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.csveditor.model.CsvEditor.actions.CsvActionRowEdit;
import com.calvetro.utils.PreferenceManager;
import com.mysql.jdbc.Connection;
import com.mysql.jdbc.PreparedStatement;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;

public class GISearch {

	public static final int FILE_NOT_FOUND = -1;
	/**
	 * The index of each label is the colTypeIndex that searchGi switches on, and the label names
	 * the input column: 0 maps protein GI to protein accession, 1 nucleotide GI to nucleotide
	 * accession, 2 protein accession to protein GI, 3 nucleotide accession to nucleotide GI.
	 */
	public static String[] COLTYPE = {"Protein GI",
			"Nucleotide GI", 
			"GenBank protein accession",
			"GenBank nucleotide accession"};
	
	private Connection connection;
	/**
	 * Each statement holds one query with a single LIKE parameter; lookups rebind and rerun the
	 * same object, so an instance serves one lookup at a time.
	 */
	private PreparedStatement stmProteinAccessionByProteinGi;
	private PreparedStatement stmNucleotideAccessionByNucleotideGi;
	private PreparedStatement stmProteinGiByProteinAccession;
	private PreparedStatement stmNucleotideGiByNucleotideAccession;
	private PreparedStatement stmGiByProteinAccession;
	private PreparedStatement stmGiByNucleotideAccession;
	private PreparedStatement stmGiByProteinGi;
	private PreparedStatement stmGiByNucleotideGi;
	private PreparedStatement stmProteinAccessionByGi;
	private PreparedStatement stmNucleotideAccessionByGi;
	private PreparedStatement stmProteinGiByGi;
	private PreparedStatement stmNucleotideGiByGi;
	/**
	 * Supplies the row model that gets rewritten, the action list that receives edit records and
	 * the table viewer that is refreshed.
	 */
	private CSVEditor csvEditor;

	/**
	 * This class allows to translate GIs and Accession codes from columns using the 'gene2accession' table.
	 * @param csvEditor 
	 */
	public GISearch(CSVEditor csvEditor) {
		this.csvEditor = csvEditor;

		try {
			//init MySQL connection
			Class.forName("com.mysql.jdbc.Driver");
			connection = (Connection) DriverManager.getConnection(
					"jdbc:mysql://"+PreferenceManager.getInstance().get("ssh_host","")+"/"+PreferenceManager.getInstance().get("DB_TAXONOMY","")
					,PreferenceManager.getInstance().get("DB_USER",""),
					PreferenceManager.getInstance().get("DB_PASS","")
					);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed driver load or connection aborts construction, so no instance exists
			// without a connection object.
			throw new IllegalStateException("Could not connect to the taxonomy database", e);
		}
		// If a prepare fails, the trace is printed and the constructor still returns; statements
		// after the failing one stay unassigned.
		try {
			//prepare queries
			stmProteinAccessionByProteinGi = (PreparedStatement) connection.prepareStatement("SELECT protein_accession FROM gene2accession WHERE protein_gi LIKE ?");
			stmNucleotideAccessionByNucleotideGi = (PreparedStatement) connection.prepareStatement("SELECT genomic_nucleotide_accession FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?");
			stmProteinGiByProteinAccession = (PreparedStatement) connection.prepareStatement("SELECT protein_gi FROM gene2accession WHERE protein_accession LIKE ?");
			stmNucleotideGiByNucleotideAccession = (PreparedStatement) connection.prepareStatement("SELECT genomic_nucleotide_gi FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?");
			stmGiByProteinAccession = (PreparedStatement) connection.prepareStatement("SELECT GeneID FROM gene2accession WHERE protein_accession LIKE ?");
			stmGiByNucleotideAccession = (PreparedStatement) connection.prepareStatement("SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_accession LIKE ?");
			stmGiByProteinGi = (PreparedStatement) connection.prepareStatement("SELECT GeneID FROM gene2accession WHERE protein_gi LIKE ?");
			stmGiByNucleotideGi = (PreparedStatement) connection.prepareStatement("SELECT GeneID FROM gene2accession WHERE genomic_nucleotide_gi LIKE ?");
			stmProteinAccessionByGi = (PreparedStatement) connection.prepareStatement("SELECT protein_accession FROM gene2accession WHERE GeneID LIKE ?");
			stmNucleotideAccessionByGi = (PreparedStatement) connection.prepareStatement("SELECT genomic_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?");
			stmProteinGiByGi = (PreparedStatement) connection.prepareStatement("SELECT protein_gi FROM gene2accession WHERE GeneID LIKE ?");
			stmNucleotideGiByGi = (PreparedStatement) connection.prepareStatement("SELECT genomic_nucleotide_accession FROM gene2accession WHERE GeneID LIKE ?");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * translate the values of a column
	 * @param column
	 * @param colTypeIndex 
	 * @param monitor 
	 * @return 	count of processed lines 
	 */
	public int searchGi(int column, int colTypeIndex, final IProgressMonitor monitor) { 
		// Taken once so that every CsvActionRowEdit created by this call carries the same value.
		long timestamp=System.currentTimeMillis(); //for history actions
		// Total work is the row count, matched by one worked(1) per finished row.
		if(monitor!=null) monitor.beginTask("GI - Uniprot Accession translation",((ArrayList) csvEditor.getModel()).size());

		// A colTypeIndex outside 0..3 throws ArrayIndexOutOfBoundsException here, before any row
		// is touched.
		System.out.println("Searching by:"+COLTYPE[colTypeIndex]);

		// Serves both as the row index stored in each edit record and as the returned count.
		int counter = 0;

		final ArrayList<ArrayList<String>> model = (ArrayList) csvEditor.getModel();
		String ud="--UD--";
		for (final ArrayList<String> row : model) { 	//each row
			ud="--UD--";
			// Returns the number of rows finished before cancellation; those rows keep their new
			// values and edit records.
			if (monitor!=null && monitor.isCanceled()) { //cancel progress monitor
				monitor.done(); //ends work on monitor
				return counter;
			}
			if(monitor!=null) monitor.subTask(row.get(column));

			switch(colTypeIndex) {
			case 0:
				// Example: with colTypeIndex 0 and a cell holding a protein GI, the first matching
				// protein_accession replaces it, or --UD-- if no row matches.
				ud = getProteinAccessionByProteinGi(row.get(column));
				// The action is built from row.get(column) before row.set, so it captures the old
				// value; reversing the two steps would record the new value as both old and new.
				csvEditor.getListActions().add(new CsvActionRowEdit(counter, column, row.get(column), ud,timestamp));
				row.set(column, ud);
				break;
			case 1:
				ud = getNucleotideAccessionByNucleotideGi(row.get(column));
				csvEditor.getListActions().add(new CsvActionRowEdit(counter, column, row.get(column), ud,timestamp));
				row.set(column, ud);
				break;
			case 2:
				ud = getProteinGiByProteinAccession(row.get(column));
				csvEditor.getListActions().add(new CsvActionRowEdit(counter, column, row.get(column), ud,timestamp));
				row.set(column, ud);
				break;	
			case 3:
				ud = getNucleotideGiByNucleotideAccession(row.get(column));
				csvEditor.getListActions().add(new CsvActionRowEdit(counter, column, row.get(column), ud,timestamp));
				row.set(column, ud);
				break;
			// Other indexes never reach this point because of the COLTYPE lookup above, but the
			// row would still be refreshed and counted unchanged.
			default:
				break;
			}

			// syncExec runs the refresh on the UI thread and blocks until it finishes, so each row
			// is shown before the next lookup when this runs in a background job.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					csvEditor.getTableViewer().update(row, null);
				}
			});

			counter++;

			if(monitor!=null) monitor.worked(1);
		}
		if(monitor!=null) monitor.done();
		return counter;
	}
	

	/**
	 * search protein accession by protein gi 
	 * @param proteinGi
	 * @return protein accession or --UD--
	 */
	private String getProteinAccessionByProteinGi(String proteinGi) { 
		// The looked-up value is printed here, and the result below, so each lookup can be
		// followed in the console.
		System.out.println("proteinGi: "+proteinGi);

		try {
			stmProteinAccessionByProteinGi.setString(1, proteinGi);

			ResultSet rs = stmProteinAccessionByProteinGi.executeQuery();
			// Only the first matching row is used; further matches are ignored.
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Reached only after an SQLException, so a failed query and a missing match both show up
		// as --UD--.
		return "--UD--";
	}

	/**
	 * search nucleotide accession by nucleotide gi 
	 * @param nucleotideGi
	 * @return nucleotide accession or --UD--
	 */
	private String getNucleotideAccessionByNucleotideGi(String nucleotideGi) { 
		try {
			// Matches the cell against genomic_nucleotide_gi and returns the first
			// genomic_nucleotide_accession.
			stmNucleotideAccessionByNucleotideGi.setString(1, nucleotideGi);
			ResultSet rs = stmNucleotideAccessionByNucleotideGi.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "--UD--";
	}
	
	/**
	 * search protein gi by protein accession
	 * @param proteinAccession
	 * @return protein gi or --UD--
	 */
	private String getProteinGiByProteinAccession(String proteinAccession) { 
		try {
			stmProteinGiByProteinAccession.setString(1, proteinAccession);
			ResultSet rs = stmProteinGiByProteinAccession.executeQuery();
			if (!rs.next()) return "--UD--";
			
			System.out.println(rs.getString(1));
			// The returned protein GI is uppercased, which none of the other lookups do.
			return rs.getString(1).toUpperCase();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "--UD--";
	}

	/**
	 * search nucleotide GI by nucleotide accession
	 * @param nucleotideAccession
	 * @return nucleotide gi or --UD--
	 */
	private String getNucleotideGiByNucleotideAccession(String nucleotideAccession) { 
		try {
			// Matches against genomic_nucleotide_accession and returns the first
			// genomic_nucleotide_gi as stored.
			stmNucleotideGiByNucleotideAccession.setString(1, nucleotideAccession);
			ResultSet rs = stmNucleotideGiByNucleotideAccession.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "--UD--";
	}

	/**
	 * search GI by protein accession
	 * @param proteinAccession
	 * @return GI of protein or --UD--
	 */
	private String getGiByProteinAccession(String proteinAccession) {
		try {
			// Returns the GeneID of the first row whose protein_accession matches the pattern.
			stmGiByProteinAccession.setString(1, proteinAccession);
			ResultSet rs = stmGiByProteinAccession.executeQuery();
			if (!rs.next()) return "--UD--";

			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "--UD--";
	}
	
	/**
	 * search GI by nucleotide accession
	 * @param nucleotideAccession
	 * @return gi or --UD--
	 */
	private String getGiByNucleotideAccession(String nucleotideAccession) {
		System.out.println("nucleotideAccession: "+nucleotideAccession);

		try {
			// Same flow as the other lookups, keyed on genomic_nucleotide_accession and returning
			// GeneID.
			stmGiByNucleotideAccession.setString(1, nucleotideAccession);
			ResultSet rs = stmGiByNucleotideAccession.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return "--UD--";
	}
	
	/**
	 * search GI by protein GI
	 * @param proteinGi
	 * @return gi or --UD--
	 */
	private String getGiByProteinGi(String proteinGi) {	
		System.out.println("proteinGi: "+proteinGi);

		try {
			// Keyed on protein_gi; the GeneID of the first match is returned.
			stmGiByProteinGi.setString(1, proteinGi);
			ResultSet rs = stmGiByProteinGi.executeQuery();
			if (!rs.next()) return "--UD--";

			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return "--UD--";
	}
	
	
	/**
	 * search GI by nucleotide GI
	 * @param nucleotideGi
	 * @return gi or --UD--
	 */
	private String getGiByNucleotideGi(String nucleotideGi) {	
		System.out.println("nucleotideGi: "+nucleotideGi);

		try {
			// Keyed on genomic_nucleotide_gi; the GeneID of the first match is returned.
			stmGiByNucleotideGi.setString(1, nucleotideGi);
			ResultSet rs = stmGiByNucleotideGi.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return "--UD--";
	}
	
	/**
	 * search Protein accession by GI
	 * @param gi
	 * @return protein accession or --UD--
	 */
	private String getProteinAccessionByGi(String gi) {	
		System.out.println("gi: "+gi);
		try {
			// The GeneID column is the key here, with the first protein_accession returned.
			stmProteinAccessionByGi.setString(1, gi);
			ResultSet rs = stmProteinAccessionByGi.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return "--UD--";
	}
	
	/**
	 * search Nucleotide accession by gi
	 * @param gi
	 * @return nucleotide accession or --UD--
	 */
	private String getNucleotideAccessionByGi(String gi) {	
		System.out.println("gi: "+gi);

		try {
			// The GeneID column is the key here, with the first genomic_nucleotide_accession
			// returned.
			stmNucleotideAccessionByGi.setString(1, gi);
			ResultSet rs = stmNucleotideAccessionByGi.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return "--UD--";
	}
	
	/**
	 * search Protein Gi by gi
	 * @param gi
	 * @return Protein Gi or --UD--
	 */
	private String getProteinGiByGi(String gi) {	
		System.out.println("gi: "+gi);

		try {
			// Keyed on GeneID, returning the first protein_gi.
			stmProteinGiByGi.setString(1, gi);
			ResultSet rs = stmProteinGiByGi.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return "--UD--";
	}
	
	
	/**
	 * search Nucleotide Gi by gi
	 * @param gi
	 * @return value of the genomic_nucleotide_accession column or --UD--
	 */
	private String getNucleotideGiByGi(String gi) {	
		System.out.println("gi: "+gi);

		try {
			// Keyed on GeneID; whatever the statement selects in its first column is returned
			// unchanged.
			stmNucleotideGiByGi.setString(1, gi);
			ResultSet rs = stmNucleotideGiByGi.executeQuery();
			if (!rs.next()) return "--UD--";
			System.out.println(rs.getString(1));
			return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return "--UD--";
	}
	
	/**
	 * close the connection
	 */
	public void shutdown(){
		try {
			// Under JDBC, closing the connection also closes its prepared statements, so later
			// lookups raise SQLException and return --UD--.
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


}
