/*
 * Fills in the enzyme name of each SequenceEnzyme in a list by looking up its code in the ec2go
 * table, while reporting progress. run opens a connection, prepares the one query, and hands it to
 * getEcDescriptions, which reuses it for every entry and writes results into the list's own
 * objects. The statement is closed before the connection through nested finally blocks. SQL errors
 * are printed, not rethrown, so the caller sees a normal return.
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

public class QueryEcDescriptionsRunnable implements IRunnableWithProgress {

    private List<SequenceEnzyme> listSequenceEnzyme;

    private DbConnector dbConnector;

    private final String QUERY_EC_DESCRIPTION = "SELECT ec_desc FROM ec2go WHERE ecid = ?";

    private PreparedStatement stmtEcDesc;

    private Connection connection;

    /**
     * Progress units reported per worked call; it stays 1 unless the list has more than 100
     * entries.
     */
    int stepSize = 1;

    public QueryEcDescriptionsRunnable(List<SequenceEnzyme> listSequenceEnzymes) {
        this.listSequenceEnzyme = listSequenceEnzymes;
        this.dbConnector = new DbConnector();
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
            // The nested finally blocks close the statement and then the connection even when
            // cancellation throws InterruptedException, which passes up unchanged because only
            // SQLException is caught.
            this.connection = this.dbConnector.openConnection();
            try {
                this.stmtEcDesc = this.connection.prepareStatement(QUERY_EC_DESCRIPTION);
                try {
                    getEcDescriptions(monitor);
                } finally {
                    stmtEcDesc.close();
                }
            } finally {
                dbConnector.closeConnection();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void getEcDescriptions(IProgressMonitor monitor) throws InterruptedException, SQLException {

        try {

            monitor.beginTask("Query EC descriptions", this.listSequenceEnzyme.size());
            monitor.subTask("Fetching descriptions for enzyme codes");

            // Report progress in at most about 100 steps
            if (listSequenceEnzyme.size() > 100) {
                // Integer division: 250 entries give stepSize 2, so worked(2) is called on each
                // even index, 125 times, for a total of 250, matching beginTask.
                stepSize = (listSequenceEnzyme.size() / 100);
            }

            for (int i = 0; i < listSequenceEnzyme.size(); i++) {
                String code = listSequenceEnzyme.get(i).getEnzyme();

                this.stmtEcDesc.setString(1, code);

                if (this.stmtEcDesc.execute()) {
                    ResultSet resultSet = this.stmtEcDesc.getResultSet();
                    // With several matching rows, each overwrites the name and the last one wins.
                    // With no row, the name is left as it was. Any "GO:" text in the description
                    // is removed before storing.
                    while (resultSet.next()) {
                        String description = resultSet.getString(1);
                        listSequenceEnzyme.get(i).setEnzymeName(description.replace("GO:", ""));
                    }
                }

                if (i % stepSize == 0) {
                    monitor.worked(stepSize);
                }

                // Cancellation is checked after each entry is written, so entries already
                // processed keep their new names.
                if (monitor.isCanceled()) {
                    throw new InterruptedException();
                }
            }

        } finally {
            monitor.done();
        }
    }
}
