/*
 * Builds a tab-separated file that maps enzyme codes to pathway maps. run opens a connection, and
 * getAllEnzymeCodes reads every code and name from ec2kegg. For each code it asks
 * ScanEnzymePathway for that code's pathways and writes one line per pathway to a fixed absolute
 * file path. Any failure, SQL or I/O, reaches the caller wrapped in InvocationTargetException
 * after the connection is closed.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.csveditor.model.DbConnector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class QueryEcMapsRemoteRunnable implements IRunnableWithProgress {

    private List<SequenceEnzyme> listSequenceEnzyme;

    private DbConnector dbConnector;

    private Connection connection;
    
    private final String QUERY_FETCH_CODE = "SELECT ec, name FROM ec2kegg";

    public QueryEcMapsRemoteRunnable(List<SequenceEnzyme> listSequenceEnzymes) {
        this.listSequenceEnzyme = listSequenceEnzymes;
        this.dbConnector = new DbConnector(); 
    }
    
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // Catching Exception wraps both SQLException and IOException in InvocationTargetException,
        // the form IRunnableWithProgress callers unwrap. The finally block closes the connection
        // before that happens.
        try {
            this.connection = this.dbConnector.openConnection();
            try {
                getAllEnzymeCodes();
            } finally {
                this.dbConnector.closeConnection();
            }
            
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        }
    }
    
    private void getMaps(IProgressMonitor monitor) throws InterruptedException, SQLException {

        try {

            monitor.beginTask("Query EC maps", this.listSequenceEnzyme.size());
            monitor.subTask("Fetching maps for enzyme codes");
            
            for (int i = 0; i < this.listSequenceEnzyme.size(); i++) {

                String code = this.listSequenceEnzyme.get(i).getEnzyme();                
                
                monitor.worked(1);

                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            monitor.done();
        }
    }
    
    private List<String> getAllEnzymeCodes() throws SQLException, IOException {        
        List<String> listCodes = new ArrayList<>();
        List<SequenceEnzyme> listSequenceEnzyme = new ArrayList<>();
        
        ScanEnzymePathway scanEnzymePathway = new ScanEnzymePathway();
        
        // The writer is opened before the query and closed in the outer finally, so the file is
        // flushed and released even when the query or a lookup fails. FileWriter truncates any
        // existing file on each run.
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File("/home/someuser/Escritorio/workdir/enzyme_maps.txt")));
        try {
            Statement stmt = this.connection.createStatement();
            
            // execute returns true only when the query yields a ResultSet; otherwise nothing is
            // written and the file is left empty.
            if (stmt.execute(QUERY_FETCH_CODE)) {
                
                ResultSet res = stmt.getResultSet();
                
                while (res.next()) {
                    String code = res.getString(1);
                    String description = res.getString(2);

                    System.out.println("code: " + code);
                    System.out.println("description: " + description);
                    
                    SequenceEnzyme sequenceEnzyme = new SequenceEnzyme(code, description);
                    
                    List<EnzymePathway> listEnzymePathway = new ArrayList<>();
                    
                    String cleanCode = sequenceEnzyme.getEnzyme().replaceAll("EC:?\\s*", "");
                    
                    // The lookup gets the cleaned code and a fresh list, and the list it returns
                    // is the one iterated below.
                    listEnzymePathway = scanEnzymePathway.getListEnzymePathway(cleanCode, listEnzymePathway);
                    
                    for (EnzymePathway ep : listEnzymePathway) {
                        String mapCode = ep.getMapID();
                        String mapName = ep.getMapName();
                        
                        // Each line is the original code from the table, not the cleaned one, then
                        // a tab, the map ID, a tab and the map name. A code with no pathways adds
                        // no line.
                        writer.append(code);
                        writer.append("\t");
                        writer.append(mapCode);
                        writer.append("\t");
                        writer.append(mapName);
                        writer.newLine();
                        System.out.println("map: " + mapCode);
                        System.out.println("name: " + mapName);
                    }
                }
                
                try {
                    // The one-second pause runs once, after all rows are read. If it is
                    // interrupted, the interrupt is printed and swallowed, so the method still
                    // closes the writer and returns.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
            }
        } finally {
            writer.close();
        }
        
        return listCodes;
    }
}
