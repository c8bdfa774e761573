package org.bratenex.rose.data.mirror;

import java.sql.SQLException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.bratenex.rose.AbstractRoseCVSPlugin;
import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.data.mirror.db.DatabaseOperations;
import org.bratenex.rose.db.DatabaseProvider;

/**
 * Diese Klasse dient dazu die Informationen die aus dem cvs geholt wurden,
 * nach Commit Zeit, Author und Nachricht aufzusplitten. So entstehen eigentliche
 * die Commits, welche ein Benutzer gemacht hat.
 *
 */
public class GroupRosePlugin extends AbstractRoseCVSPlugin {
    private DatabaseOperations dbOperation = null;

    /**
     * Nothing to reset.
     * @throws RosePluginException thrown if reset fails
     */
    public void reset() throws RosePluginException {

    }

    /**
     * Called to init database.
     * @throws RosePluginException thrown if setup fails
     */
    public void setup() throws RosePluginException {
        try {
            // Only statements are prepared; the tables are expected to exist already, created by
            // the extract plugin's setup.
            dbOperation.setupStmts();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Job createJob(IProject project) {
        // The job shares this plugin's database operations, so it must finish before close sets
        // them to null.
        return new GroupJob(dbOperation);
    }

    /**
     * {@inheritDoc}
     */
    public void init(final DatabaseProvider db) throws RosePluginException {
        super.init(db);
        dbOperation = new DatabaseOperations(db);
        try {
            dbOperation.init();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws RosePluginException {
        try {
            dbOperation.close();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        } finally {
            // Runs even when closing the operations fails, so the base class is always closed.
            dbOperation = null;
            super.close();
        }
    }
}
