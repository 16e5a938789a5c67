/*
 * Attaches metabolic pathway maps to each SequenceEnzyme in a list by querying ec2map with the
 * entry's enzyme code, while reporting progress. run opens a connection, prepares the map query,
 * and getMaps reuses that single statement for every entry, adding results to the list's own
 * objects. The statement and then the connection are closed in nested finally blocks. SQL errors
 * are printed rather than rethrown, while cancellation escapes as InterruptedException.
 */
package com.calvetro.metabolicPathEditor.data;

import com.calvetro.csveditor.model.DbConnector;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class QueryEcMapsRunnable implements IRunnableWithProgress {
    
    private List<SequenceEnzyme> listSequenceEnzyme;

    private DbConnector dbConnector;

    private final String QUERY_EC_DESCRIPTION = "SELECT ec_desc FROM ec2go WHERE ecid = ?";

    /**
     * The code is matched with LIKE, so any % or _ in it acts as a wildcard. A code without them
     * matches only that exact text.
     */
    private final String QUERY_MAP = "SELECT map, description FROM ec2map WHERE ec LIKE ?";

    private PreparedStatement stmtMap;

    private Connection connection;

    public QueryEcMapsRunnable(List<SequenceEnzyme> listSequenceEnzymes) {
        this.listSequenceEnzyme = listSequenceEnzymes;
        this.dbConnector = new DbConnector();
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
            this.connection = this.dbConnector.openConnection();
            try {
                this.stmtMap = this.connection.prepareStatement(QUERY_MAP);
                try {
                    getMaps(monitor);
                } finally {
                    stmtMap.close();
                }
            } finally {
                this.dbConnector.closeConnection();
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    private void getMaps(IProgressMonitor monitor) throws InterruptedException, SQLException {

        try {

            monitor.beginTask("Query EC maps", this.listSequenceEnzyme.size());
            monitor.subTask("Fetching maps for enzyme codes");

            for (int i = 0; i < this.listSequenceEnzyme.size(); i++) {

                String code = this.listSequenceEnzyme.get(i).getEnzyme();

                this.stmtMap.setString(1, code);

                if (this.stmtMap.execute()) {
                    ResultSet resultSet = this.stmtMap.getResultSet();
                    // Each matching row adds one pathway, so a code can gain several maps. A code
                    // with no match adds nothing.
                    while (resultSet.next()) {
                        String map = resultSet.getString(1);
                        String description = resultSet.getString(2);
                        this.listSequenceEnzyme.get(i).addPathway(map, description);
                    }
                }
                
                // One unit per entry against a total equal to the list size, so the monitor
                // reaches its end at the last entry.
                monitor.worked(1);

                // Cancellation is checked after the entry's pathways are added, so earlier entries
                // keep theirs, and the finally block still calls done.
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            monitor.done();
        }
    }

}
