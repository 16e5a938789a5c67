package com.calvetro.csveditor.jobs.taxonomy;

import com.calvetro.csveditor.editors.CSVEditor;
import com.calvetro.pipelineCommander.GproApiRequest;
import com.calvetro.pipelineCommander.PipelineCommanderQueryUtils;
import com.calvetro.utils.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Job for annotating the rows of the csv model with Gene Ontology data
 */
public class SearchGoHTTPRunnable implements IRunnableWithProgress {

	private final String NULLSTRING = "--UD--";
	public static final int FILE_NOT_FOUND = -1;
	// Search types
	public final static String[ ] COLTYPE = { "GI", "Accession" };
	// Database data
	private final String DB_USER = PreferenceManager.getInstance().get( "DB_USER", "" );
	private final String DB_PASS = PreferenceManager.getInstance().get( "DB_PASS", "" );
	private final String DB_NAME = PreferenceManager.getInstance().get( "DB_PIPELINE", "" );

	// Parameters model values
	private CSVEditor csvEditor; // The main csv editor model
	private List< String > row; // The row being annotated
	private List< String > ecList = null; // Enzyme codes found for the current row
	private List< String > interproList = null; // InterPro ids found for the current row
	/**
	 * Formats the row counters in progress text, for example 1234 shown as "1234".
	 */
	private DecimalFormat df = new DecimalFormat( "###.###" );
	private SimpleDateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
	// Output parameters
	private int startColumn; // The startColumn for annotating Gos (startColumn: GOs, startColumn+1: terms, startColumn+2: evidences)
	private int column; // The column holding the id to search
	private int columnType; // The field type 0:GI, 1: Accession, 2: SwissProt
	private boolean addEnzymeCodes = false; // Whether to annotate enzyme codes
	private boolean addInterPro = false; // Whether to annotate InterPro ids
	private boolean debug = false;
	private int goColumnIndex;
	private int ecColumnIndex;
	private int interproColumnIndex;

	private final String GENE2ACCESSION_NULL = "-";
	// Queries
	private final String queryGoByGi = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "LEFT JOIN gi2go as gi ON gi.go=go.GO_ID "
			+ "WHERE gi.gi=?";
	private final String queryGoBySwissprotAccession = "SELECT id, ev, term, category "
			+ "FROM swissprot2go "
			+ "WHERE swissprot LIKE ? "
			+ "OR uniprot_accession LIKE ?";
	private final String queryInterproBySwissprotAccession = "SELECT interpro "
			+ "FROM swissprot2go "
			+ "WHERE swissprot LIKE ? "
			+ "OR uniprot_accession LIKE ? LIMIT 0,1";
	private final String queryGeneIdByGi = "SELECT DISTINCT (ga.GeneID) "
			+ "FROM gene2accession AS ga "
			+ "WHERE ga.RNA_nucleotide_gi LIKE ? "
			+ "OR ga.genomic_nucleotide_gi LIKE ? "
			+ "OR ga.protein_gi LIKE ?";
	private final String queryGoByGeneId = "SELECT go.GO_ID, go.Evidence, go.GO_term, go.Category "
			+ "FROM gene2go AS go "
			+ "WHERE go.GeneID=?";
	private final String queryEcByGo = "SELECT ec2go.ecid, ec2go.ec_desc, ec2go.go "
			+ "FROM ec2go "
			+ "WHERE ec2go.go LIKE ?";
	private final String queryUniprotByGi = "SELECT g.uniprot "
			+ "FROM gi2uniprot AS g "
			+ "WHERE g.gi LIKE ?";
	private final String queryInterproByUniprot = "SELECT p.interpro "
			+ "FROM protein2ipr AS p "
			+ "WHERE p.uniprot LIKE ?";
	private final String queryGiByAccession = "SELECT protein_gi, genomic_nucleotide_gi, RNA_nucleotide_gi "
			+ "FROM gene2accession "
			+ "WHERE protein_accession LIKE ? "
			+ "OR genomic_nucleotide_accession LIKE ? "
			+ "OR RNA_nucleotide_accession LIKE ?";
	private final String queryGoByUniprot = "SELECT go.GO_ID AS id, go.Evidence AS evidence, go.Aspect AS category, REPLACE(ec.ec_desc, 'GO:', '') AS term "
			+ "FROM goa_uniprot AS go "
			+ "JOIN ec2go AS ec ON ec.go LIKE go.GO_ID "
			+ "WHERE go.UniprotKB LIKE ?";
	// This are the evidences, with priority order
	private final String[ ] ARRAY_EV = new String[ ] {
			"EXP", // Inferred from Experiment
			"IDA", // Inferred from Direct Assay
			"IPI", // Inferred from Physical Interaction
			"IMP", // Inferred from Mutant Phenotype
			"IGI", // Inferred from Genetic Interaction
			"IEP", // Inferred from Expression Pattern
			"ISS", // Inferred from Sequence or Structural Similarity
			"ISO", // Inferred from Sequence Orthology
			"ISA", // Inferred from Sequence Alignment
			"ISM", // Inferred from Sequence Model
			"IGC", // Inferred from Genomic Context
			"RCA", // Inferred from Reviewed Computational Analysis
			"TAS", // Traceable Author Statement
			"NAS", // Non-traceable Author Statement
			"IC", // Inferred by Curator
			"ND", // No Biological Data available
			"IEA", // Inferred from Electronic Annotation
			"NR", // Not Recorded
	};
	
	/** Constructor providing access to the csv model
	 */
	public SearchGoHTTPRunnable( CSVEditor csvEditor, int column, int columnType, int startColumn, boolean addEnzymeCodes, boolean addInterPro ){ 
		this.csvEditor = csvEditor;
		this.column = column;
		this.columnType = columnType;
		this.startColumn = startColumn;
		this.addEnzymeCodes = addEnzymeCodes;
		this.addInterPro = addInterPro;
		// The editor's debug flag is the starting value. setDebug can change it later.
		this.debug = csvEditor.getDebug();
	}

	/** 
	 * Method called when the progress monitor job is run
	 */
	
	@Override
	public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
		
		try {
			// Call the search method
			searchGo( monitor );
		}
		catch( InterruptedException e ) {
			// A cancel is passed on as is, so the progress dialog reports it as a cancel.
			throw e;
		}
		catch( Exception e ) { 
			// Any other failure, including one already printed, is wrapped so the progress dialog
			// receives it through the IRunnableWithProgress contract.
			e.printStackTrace( );
			throw new InvocationTargetException( e );
		}
	}
	
	/**
	 * This method searches Go for the ids of each row
	 */
	public int searchGo( IProgressMonitor monitor ) throws InterruptedException {

		int goCountColumn = startColumn,
			goTermColumn = goCountColumn+1,
			goEvColumn = goTermColumn+1;
		// Initialize data
		csvEditor.getSite( ).getShell( ).getDisplay( ).syncExec( new Runnable( ) {
			@Override
			public void run( ) {
				goColumnIndex = csvEditor.getColumnIndexForName("GO");
				ecColumnIndex = csvEditor.getColumnIndexForName("Enzyme codes"); 
				interproColumnIndex = csvEditor.getColumnIndexForName("InterProScan"); 
			}
		} );
		
		List< List< String > > model = ( List ) csvEditor.getModel( );
		int modelLength = model.size( );
		try {
			// To let monitor track work
			monitor.beginTask( "Gene Ontology search", modelLength );

			int counter = 0;
			
			for( int i = 0; i < modelLength; i++ ){

				int fi = i;
				this.row = model.get( i );
				String key = this.row.get( this.column );
				monitor.subTask( "Parsing row (" + this.df.format( counter+1 ) + "/" + this.df.format( modelLength ) + ")" );
				
				List< Map< String, String > > goMapList = null;
				// For GI keys, GO comes from the gene id first. The UniProt route is tried only
				// when that gives null or nothing.
				if( this.columnType == 0 ){
					
					String geneId = getGeneIdByGi( key );
					System.out.println( "GI: " + key );
					System.out.println( "GENEID: " + geneId );
					goMapList = getGoByGeneId( geneId );
					if( goMapList == null || goMapList.size( ) == 0 ){
												
						String uniprot = getUniprotByGi( key );
						goMapList = getGoByUniprot( queryGoByUniprot, uniprot );
					}
					
				}else if( this.columnType == 1 ){

					if( debug ) System.out.println( "Search GO by UniProt Accession" );
					String gi = getGiByAccession( key );
					goMapList = getGoByKey( queryGoByGi, gi );
				}else if( this.columnType == 2 ){
					if( debug ) System.out.println( "Search GO by SwissProt Accession" );
					goMapList = getGoByKey( queryGoBySwissprotAccession, key );
				}
				
				// ecList and interproList are fields kept across rows. They are only written to
				// the row in the branch where goMapList is non-empty.
				if( this.addEnzymeCodes && goMapList != null ) ecList = getEcByGo( goMapList );
				if( this.addInterPro && goMapList != null ){
					if( this.columnType == 0 ){
						interproList = getInterproByGi( key );
					}else if( this.columnType == 1 ){
						interproList = getInterproByAccession( key );
					}else if( this.columnType == 2 ){
						interproList = getInterproBySwissprotAccession( key );
					}
				}
				// Any row with no GO results gets all its output cells overwritten, the count with
				// "0" and the others with NULLSTRING, so no value is left from an earlier run.
				if( goMapList == null || goMapList.size( ) == 0 ){
					
					// The row must have at least startColumn+3 cells, or startColumn+5 when
					// InterPro is requested, since cells are set and never added.
					this.row.set( this.startColumn, "0" ); // Write number of 0 GOs
					this.row.set( this.startColumn+1, NULLSTRING ); // Write the terms
					this.row.set( this.startColumn+2, NULLSTRING ); // Write the go evidences
					if( this.addEnzymeCodes ) this.row.set( this.startColumn+3, NULLSTRING );
					if( this.addInterPro ) this.row.set( this.startColumn+4, NULLSTRING );
					
				}else{
					
					// Annotate how many GO terms have been found
					this.row.set( this.startColumn, String.valueOf( goMapList.size( ) ) );
					// Annotate the GO term
					this.row.set( this.startColumn+1, createGoString( goMapList ) );
					// Annotate the GO evidence
					this.row.set( this.startColumn+2, createEvidenceString( goMapList ) );
					
					if( this.addEnzymeCodes ){
						if( ecList == null ) this.row.set( this.startColumn+3, NULLSTRING );
						else{
							String ecString = createEnzymeString( ecList );
							// An empty list yields an empty string, which is written as NULLSTRING
							// rather than left blank.
							if( ecString == null || ecString.length( ) == 0 )
								this.row.set( this.startColumn+3, NULLSTRING );
							else this.row.set( this.startColumn+3, ecString );
						}
					}
					if( this.addInterPro ){
						if( interproList == null ) this.row.set( this.startColumn+4, NULLSTRING );
						else{
							String interproString = createInterproString( interproList );
							if( interproString == null || interproString.length( ) == 0 )
								this.row.set( this.startColumn+4, NULLSTRING );
							else this.row.set( this.startColumn+4, interproString );
						}
					}
				}
				
				// Update table
				csvEditor.getSite( ).getShell( ).getDisplay( ).syncExec( new Runnable( ) {
					@Override
					public void run( ) {
						csvEditor.getTableViewer( ).update( row, null );
					}
				} );
				
				counter++;
				monitor.worked( 1 );
				// Checked after the current row is written, so a cancelled run keeps every row
				// done so far. The InterruptedException is passed on to the caller.
				if( monitor.isCanceled( ) ) throw new InterruptedException( );
			}
			return counter;
		}
		catch( InterruptedException ex ) { throw ex; }
		catch( Exception ex ) { ex.printStackTrace( ); throw new RuntimeException( ex ); }
		finally { monitor.done( ); }
	}

	/**
	 * Concatenates GO data, giving format [category]GO:GOID:GOTerm for each GO found
	 * 
	 * @param listMaps List of parsed GO results
	 * @return String GO results
	 */
	private String createGoString( List< Map< String, String > > listMaps ){

		StringBuilder builder = new StringBuilder( );
		for( Map< String, String > map : listMaps ){

			// Only the first letter of the category is kept, so an empty category throws. For
			// example, category "Process", id "GO:1" and term "x" give "[P]GO:1:x;".
			builder.append( "[" + map.get( "category" ).substring( 0, 1 ) + "]" ); 
			builder.append( map.get( "id" ) );
			builder.append( ":" );
			builder.append( map.get( "term" ) );
			builder.append( ";" );
		}
		return builder.toString( );
	}

	/**
	 * Concatenates evidences for each GO found
	 * 
	 * @param listMaps List of parsed GO results
	 * @return String GO evidences
	 */
	private String createEvidenceString( List< Map< String, String > > listMaps ){

		StringBuilder builder = new StringBuilder( );
		for( Map< String, String > map : listMaps ){

			// Output stays in the same order as createGoString, one entry per GO, each ending with
			// ";".
			builder.append( map.get( "ev" ) );
			builder.append( ";" );
		}
		return builder.toString( );
	}
	
	private String createEnzymeString( List< String > listEC ){
		
		StringBuilder builder = new StringBuilder( );
		for( String ec : listEC ){
			builder.append( ec );
			builder.append( ";" );
		}
		return builder.toString( );
	}
	
	private String createInterproString( List< String > listInterpro ){
		
		StringBuilder builder = new StringBuilder( );
		for( String interpro : listInterpro ){
			builder.append( interpro );
			builder.append( ";" );
		}
		return builder.toString( );
	}
	
	/**
	 * Searches GO for a given geneId to the database using a prepared query.
	 * Read the results and keep the entry with the best evidence for each GO term.
	 */
	private List< Map< String, String > > getGoByGeneId( String key ){

		if( debug ) System.out.println( "Search GO by key: " + key + " (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		List< Map< String, String > > listGoMaps = new ArrayList< Map< String, String > >( );
		if( debug ) System.out.println( "\t->Start query (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		
		// A null or empty gene id gives null, not an empty list. The caller checks for both.
		if( key == null || key.length( ) == 0 ) return null;
		
		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( queryGoByGeneId, new String[ ]{ key }, new String[ ]{ "i" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );
		
		// [ go.id, go.ev, go.term, go.category ]
		if( model == null || model.size( ) <= 0 ) return null;
		
		// Result rows are read from index 1, so row 0 of the returned model is never used as data.
		// Rows are expected to hold at least four columns, matching the query's select list.
		for( int i = 1; i < model.size(); i++ ){

			List< String > row = model.get( i );
			if( row.size( ) > 0 ){
				listGoMaps.add( new HashMap< String, String >( ){{ put( "id", row.get( 0 ) ); put( "ev",  row.get( 1 ) ); put( "term", row.get( 2 ) ); put( "category", row.get( 3 ) ); }} );
			}
		}
		if( debug ) System.out.println( "\t->Start filtering GOs (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		
		/* Order by GO_term */
		Collections.sort( listGoMaps, new Comparator< Map< String, String > >( ) {
			// Every map must carry a non-null "term" here, and a non-null "ev" for getBestMap, or
			// the comparison throws.
			public int compare( Map< String, String > o1, Map< String, String > o2 ) {
				
				return o1.get( "term" ).compareTo( o2.get( "term" ) );
			}
		} );
		
		/* Order terms by evidence */
		List< Map< String, String > > bestGoMaps = new ArrayList< Map< String, String > >( ); 
		List< Map< String, String > > currentGoMaps = new ArrayList< Map< String, String > >( ); 
		String currentTerm = null;
		// The list is sorted by term, so equal terms sit next to each other. Each run of equal
		// terms is reduced to one map by getBestMap. An empty list leaves currentGoMaps empty, and
		// the final getBestMap call returns null, so an empty list comes back.
		for( int i = 0; i < listGoMaps.size( ); i++ ){

			String term = listGoMaps.get( i ).get( "term" );
			if( currentTerm == null ){
				// First term
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			else if( currentTerm.equals( term ) ){
				// Same as last ones so add
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			else{
				// Solve the current term data and add to final list
				Map< String, String > bestMap = getBestMap( currentGoMaps );
				if( bestMap != null ) bestGoMaps.add( getBestMap( currentGoMaps ) );

				// The move to next term detected
				currentGoMaps = new ArrayList< Map< String, String > >( ); 
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			currentTerm = term;
		}
		// Do the same for the last GO 
		Map< String, String > bestMap = getBestMap( currentGoMaps );
		if( bestMap != null ) bestGoMaps.add( bestMap );
		
		if( debug ) System.out.println( "\t->Finished filtering GOs (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		
		return bestGoMaps;
	}
	
	private List< Map< String, String > > getGoByKey( String query, String key){
		
		if( debug ) System.out.println( "Search GO by key: " + key + " (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		List< Map< String, String > > listGoMaps = new ArrayList< Map< String, String > >( );
		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( query, new String[ ]{ key, key, key }, new String[ ]{ "s", "s", "s" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );

		// [ go.id, go.ev, go.term, go.category ]
		if( debug ) System.out.println( "\t->Start query (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		if( model == null ) return null;
		
		// Starts at 1 like the other lookups. Here rows are not checked for length, so a short row
		// throws out of this method.
		for( int i = 1; i < model.size( ); i++ ){
			final int fi = i;
			listGoMaps.add( new HashMap< String, String >( ){{ put( "id", model.get(fi).get( 0 ) ); put( "ev", model.get(fi).get( 1 ) ); put( "term", model.get(fi).get( 2 ) ); put( "category", model.get(fi).get( 3 ) ); }} );
		}
		if( debug ) System.out.println( "\t->End query (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		if( debug ) System.out.println( "\t->Start filtering GOs (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		
		/* Order by GO_term */
		Collections.sort( listGoMaps, new Comparator< Map< String, String > >( ) {
			public int compare( Map< String, String > o1, Map< String, String > o2 ) {
				return o1.get( "term" ).compareTo( o2.get( "term" ) );
			}
		} );
		
		/* Order terms by evidence */
		List< Map< String, String > > bestGoMaps = new ArrayList< Map< String, String > >( ); 
		List< Map< String, String > > currentGoMaps = new ArrayList< Map< String, String > >( ); 
		String currentTerm = null;
		// Same grouping as in getGoByGeneId: after the term sort, each run of equal terms
		// collapses to its best-evidence entry.
		for( int i = 0; i < listGoMaps.size( ); i++ ){

			String term = listGoMaps.get( i ).get( "term" );
			if( currentTerm == null ){
				// First term
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			else if( currentTerm.equals( term ) ){
				// Same as last ones so add
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			else{
				// Solve the current term data and add to final list
				Map< String, String > bestMap = getBestMap( currentGoMaps );
				if( bestMap != null ) bestGoMaps.add( getBestMap( currentGoMaps ) );

				// The move to next term detected
				currentGoMaps = new ArrayList< Map< String, String > >( ); 
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			currentTerm = term;
		}
		// Do the same for the last GO 
		Map< String, String > bestMap = getBestMap( currentGoMaps );
		if( bestMap != null ) bestGoMaps.add( bestMap );
		
		if( debug ) System.out.println( "\t->Finished filtering GOs (" + this.dateFormat.format( System.currentTimeMillis( ) ) + ")" );
		
		return bestGoMaps;
	}
	
	/**
	 * Filter and determine the best parsed go map for a go term,
	 * following the priority order of ARRAY_EV
	 */
	private Map< String, String > getBestMap( List< Map< String, String > > equalMaps ){

		/* Order evidences position */
		Collections.sort( equalMaps, new Comparator< Map< String, String > >( ) {
			public int compare( Map< String, String > o1, Map< String, String > o2 ) {
				return o1.get( "ev" ).compareTo( o2.get( "ev" ) );
			}
		} );
		
		/* Search for best evidence presence in array */
		for( String ev : ARRAY_EV ){
			// The binary search only works because the sort just above orders the list by "ev"
			// with the same comparison. ARRAY_EV is scanned from its first entry, so the first
			// code found wins. For example, evidences {IEA, IDA} sort to [IDA, IEA]; EXP misses,
			// IDA hits, and the IDA map is returned.
			int res = Collections.binarySearch( equalMaps, ev, new Comparator<Object>( ){
				public int compare( Object o1, Object o2 ) {
					return ( ( Map< String, String > ) o1 ).get( "ev" ).compareTo( ( String ) o2 );
				}		
			} );
			if( res >= 0 ) return equalMaps.get( res );
		}
		// Reached when the list is empty or none of its evidence codes is in ARRAY_EV. The caller
		// then drops the whole term, so a term whose only evidence is an unlisted code never
		// reaches the output.
		return null;
	}
	
	private List< String > getEcByGo( List< Map< String, String > > goHashMap ){
		
		if( debug ) System.out.println( "Search EC by GO" );
		List< String > listEc = new ArrayList< String >( );
		for( Map< String, String > goMap : goHashMap ){

			String goId = goMap.get( "id" );
			// Runs one query per GO id. Codes are not de-duplicated, so an enzyme linked to two GO
			// ids appears twice.
			if( goId != null && goId.length( ) > 0 ){
				String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( queryEcByGo, new String[ ]{ goId }, new String[ ]{ "s" } );
				List<List<String>> resultSet = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );
				if( resultSet != null && resultSet.size( ) >= 0 ){
	
					try{
						for( int i = 1; i < resultSet.size( ); i++ ){
							
							String v = resultSet.get(i).get( 0 );
							if( v != null && v.length( ) > 0 ){
								listEc.add( v );
							}
						}
					}
					catch( Exception ex ){ }
				}
			}
		}
		return listEc;
	}
	

	private List< String > getInterproByGi( String gi ){ 
		
		if( debug ) System.out.println( "Search Interpro by GI" );
		List< String > listInterpro = new ArrayList< String >( );
		
		// An empty gi gives an empty list, while a gi with no UniProt match gives null. Both end
		// up as NULLSTRING in the row.
		if( gi == null || gi.length( ) <= 0 ) return listInterpro;
		// Add 'g' to gi to be used in the database, if it's absent
		if( !gi.startsWith( "g" ) ) gi = "g" + gi;
		
		String uniprot = getUniprotByGi( gi );
		if( uniprot == null ) return null;
			
		return getInterproByUniprot( uniprot );
	}
	
	private List< String > getInterproByAccession( String accession ){ 
		
		if( debug ) System.out.println( "Search interpro by accession" );
		List< String > listInterpro = new ArrayList< String >( );
		// An empty accession returns an empty list rather than null.
		if( accession == null || accession.length( ) <= 0 ) return listInterpro;
		// getGiByAccession gives an accession with no version number the default one
		String gi = getGiByAccession( accession );
		if( gi == null ) return null;

		String uniprot = getUniprotByGi( gi );
		if( uniprot == null ) return null;
		
		return getInterproByUniprot( uniprot );
	}
	
	private List< String > getInterproByUniprot( String uniprot ){

		List< String > listInterpro = new ArrayList< String >( );

		try {
			System.out.println("go: " + GproApiRequest.getGoDataById("GO:0000002"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( queryInterproByUniprot, new String[ ]{ uniprot }, new String[ ]{ "s" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );

		if( model != null && model.size( ) >= 0 ){

			try{
				for( int i = 1; i < model.size( ); i++ ){

					String v = model.get(i).get( 0 );
					if( v != null && v.length( ) > 0 ){
						listInterpro.add( v );
					}
				}
			}
			catch( Exception ex ){}
		}
		return listInterpro;
	}
	
	private List< String > getInterproBySwissprotAccession( String swissprot ) throws CannotFindInterproForSwissprotException{ 
		
		List< String > listInterpro = new ArrayList< String >( );
		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( queryInterproBySwissprotAccession, new String[ ]{ swissprot, swissprot }, new String[ ]{ "s", "s" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );

		if( model != null && model.size( ) >= 0 ){

			try{
				for( int i = 1; i < model.size( ); i++ ){

					String v = model.get( i ).get( 0 );
					if( v != null && v.length( ) > 0 ){
						listInterpro.add( v );
					}
				}
			}
			// It does not fetch any result
			catch( Exception ex ){ throw new CannotFindInterproForSwissprotException( swissprot ); }
		}	
		return listInterpro;
	}
	
	private String getGiByAccession( String accession ){
		
		if( debug ) System.out.println( "Search Gi by Accession: " + accession );
		String gi = null;
		if( accession == null || accession.length( ) == 0 ) return gi;
		
		// Add a default version number (.1) to an accession number in case it does not have it at all
		if( !accession.matches( "^.+\\.\\d+$" ) )
			accession += ".1";
		
		String giProtein = null, giNucleotide = null, giRna = null;
		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( queryGiByAccession, new String[ ]{ accession, accession, accession }, new String[ ]{ "s", "s", "s" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );

		if( model != null && model.size( ) >= 0 ){

			try{
				// Only the first data row is read. If no row comes back, the index throws, the
				// catch swallows it, and null is returned.
				giProtein = model.get( 1 ).get( 0 );
				giNucleotide = model.get( 1 ).get( 1 );
				giRna = model.get( 1 ).get( 2 );

				// Priority is protein gi, then genomic, then RNA. "-" counts as absent, the same
				// as null or empty.
				if( giProtein != null && giProtein.length( ) > 0 && ! giProtein.equals( GENE2ACCESSION_NULL ) ) 
					gi = giProtein;
				else if( giNucleotide != null && giNucleotide.length( ) > 0 && ! giNucleotide.equals( GENE2ACCESSION_NULL ) ) 
					gi = giNucleotide;
				else if( giRna != null && giRna.length( ) > 0 && ! giRna.equals( GENE2ACCESSION_NULL ) ) 
					gi = giRna;			
			}
			catch( Exception ex ){ }
		}
		return gi;
	}
	
	private List< Map< String, String > > getGoByUniprot( String query, String key ){
		
		// A null UniProt id, as from a failed getUniprotByGi, yields null, which searchGo treats
		// the same as no GO found.
		if( key == null ) return null;
		List< Map< String, String > > listGoMaps = new ArrayList< Map< String, String > >( );
		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( query, new String[ ]{ key }, new String[ ]{ "s" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );

		if( model == null ) return null;
		
		for( int i = 1; i < model.size( ); i++ ){
			
			final List<String> row = model.get(i);
			try{
				// queryGoByUniprot selects id, evidence, category, term in that order, so term is
				// read from index 3 and category from index 2. Rows too short to fill the map are
				// skipped through the catch.
				listGoMaps.add( new HashMap< String, String >( ){{ put( "id", row.get( 0 ) ); put( "ev", row.get( 1 ) ); put( "term", row.get( 3 ) ); put( "category", row.get( 2 ) ); }} );
			}
			catch( Exception ex ){ ex.printStackTrace( ); }
		}
		/* Order by GO_term */
		Collections.sort( listGoMaps, new Comparator< Map< String, String > >( ) {
			public int compare( Map< String, String > o1, Map< String, String > o2 ) {
				
				return o1.get( "term" ).compareTo( o2.get( "term" ) );
			}
		} );
		
		/* Order terms by evidence */
		List< Map< String, String > > bestGoMaps = new ArrayList< Map< String, String > >( ); 
		List< Map< String, String > > currentGoMaps = new ArrayList< Map< String, String > >( ); 
		String currentTerm = null;
		// Same grouping by term as in getGoByGeneId, keeping one best-evidence entry per term.
		for( int i = 0; i < listGoMaps.size( ); i++ ){

			String term = listGoMaps.get( i ).get( "term" );
			if( currentTerm == null ){
				// First term
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			else if( currentTerm.equals( term ) ){
				// Same as last ones so add
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			else{
				// Solve the current term data and add to final list
				Map< String, String > bestMap = getBestMap( currentGoMaps );
				if( bestMap != null ) bestGoMaps.add( getBestMap( currentGoMaps ) );

				// The move to next term detected
				currentGoMaps = new ArrayList< Map< String, String > >( ); 
				currentGoMaps.add( listGoMaps.get( i ) );
			}
			currentTerm = term;
		}
		// Do the same for the last GO 
		Map< String, String > bestMap = getBestMap( currentGoMaps );
		if( bestMap != null ) bestGoMaps.add( bestMap );
		
		return bestGoMaps;
	}
	
	private String getUniprotByGi( String gi ){
		
		String uniprot = null;
		if( gi == null || gi.length( ) == 0 ) return null;
		// The gi2uniprot table is searched with a "g" prefix, so "12345" becomes "g12345". A value
		// already starting with "g" is left as is.
		if( !gi.startsWith( "g" ) ) gi = "g" + gi;

		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( queryUniprotByGi, new String[ ]{ gi }, new String[ ]{ "s" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );
		if( model != null && model.size( ) >= 0 ){

			try{
				// Only the first match is used. No result leaves uniprot null through the
				// swallowed index exception.
				uniprot = model.get( 1 ).get( 0 );
			}
			catch( Exception ex ){ }
		}
		
		return uniprot;
	}
	
	private String getGeneIdByGi( String gi ){
		
		String geneId = null;
		if( gi == null || gi.length( ) == 0 ) return null;
		
		String preparedQuery = PipelineCommanderQueryUtils.prepareQuery( queryGeneIdByGi, new String[ ]{ gi, gi, gi }, new String[ ]{ "s", "s", "s" } );
		List<List<String>> model = PipelineCommanderQueryUtils.runQuery( PreferenceManager.getInstance().get("ssh_host",""), DB_USER, DB_PASS, DB_NAME, preparedQuery );
		if( model != null && model.size( ) >= 0 ){

			try{
				// Only the first gene id is used, even though the query can return several
				// distinct ones.
				geneId = model.get( 1 ).get( 0 );
			}
			catch( Exception ex ){ }
		}
		
		return geneId;
	}

	public void setDebug( boolean debug ){
		
		this.debug = debug;
	}
	
	/**
	 * Errors in the process of annotation
	 * 
	 */
	private class CannotFindInterproForSwissprotException extends Exception{
		
		CannotFindInterproForSwissprotException( String swissprot ){
			super( "Cannot find InterPro for SwissProt '" + swissprot + "'" );
		}
	}
}
