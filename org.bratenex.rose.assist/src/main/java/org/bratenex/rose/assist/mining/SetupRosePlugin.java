/*
 * Builds the CVS_Transaction_Entities table in three steps: reset drops it, setup creates it, and
 * the job from createJob empties and refills it. The refill joins each changed entity to its
 * revision to get the transaction ID. setup must run before the job, because the job never creates
 * the table. Every statement goes through execute on the inherited db connection.
 */
package org.bratenex.rose.assist.mining;

import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.bratenex.rose.AbstractRosePlugin;
import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.assist.AssistPlugin;

/**
 * The last step of preprocessing: lists, for each transaction, the entities changed in it and
 * the action, the input that the mining algorithms read.
 */
public class SetupRosePlugin extends AbstractRosePlugin {

    /**
     * The table that the mining algorithms read.
     */
    public static final String TABLE_TRANSACTION_ENTITIES = "CVS_Transaction_Entities";

    public void reset() throws RosePluginException {
        execute("DROP TABLE IF EXISTS " + TABLE_TRANSACTION_ENTITIES);
    }

    public void setup() throws RosePluginException {
        execute("CREATE TABLE IF NOT EXISTS " + TABLE_TRANSACTION_ENTITIES
                + " (TransaktionID INTEGER NOT NULL, EntityID INTEGER NOT NULL,"
                + " Action VARCHAR(5) NOT NULL)");
    }

    public Job createJob(IProject project) {
        return new Job("Setup mining") {

            protected IStatus run(IProgressMonitor monitor) {
                monitor.beginTask("Setup mining", 1);
                try {
                    // Emptying the table first lets the job run again without duplicating rows; if
                    // this fails, the insert is skipped.
                    execute("DELETE FROM " + TABLE_TRANSACTION_ENTITIES);
                    // A changed entity with FileID 7 and RevisionID 3 that matches a revision with
                    // TransaktionID 12 gives (12, its EntityID, its Action); the inner join drops
                    // entities with no matching revision.
                    execute("INSERT INTO " + TABLE_TRANSACTION_ENTITIES
                            + " SELECT r.TransaktionID, c.EntityID, c.Action"
                            + " FROM CVS_Changed_Entities c JOIN CVS_Revisions r"
                            + " ON c.FileID = r.FileID AND c.RevisionID = r.RevisionID");
                } catch (RosePluginException e) {
                    // Errors are only logged as warnings, and the job still returns OK.
                    AssistPlugin.logException(e, IStatus.WARNING);
                }
                monitor.done();
                return Status.OK_STATUS;
            }
        };
    }

    private void execute(String query) throws RosePluginException {
        try {
            Statement stmt = db.getConnection().createStatement();
            try {
                stmt.executeUpdate(query);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new RosePluginException(e);
        }
    }
}
