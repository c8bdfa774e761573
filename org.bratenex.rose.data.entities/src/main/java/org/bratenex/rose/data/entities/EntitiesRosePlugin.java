/*
 * Connects the fine-grained entity analysis to the plugin lifecycle. init builds the database
 * helper and must come first, because every other method uses it. setup creates the entity and
 * changed-entity tables only when they are missing and then prepares statements. createJob passes
 * that helper and the repository provider to a new EntitiesJob, reset drops every known table that
 * exists, and close releases the helper.
 */
package org.bratenex.rose.data.entities;

import java.sql.SQLException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.bratenex.rose.AbstractRoseCVSPlugin;
import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.data.entities.db.DatabaseOperations;
import org.bratenex.rose.data.entities.db.Tables;
import org.bratenex.rose.db.DatabaseProvider;

/**
 * Plugin parsing each revision to detect all fine grained changes. Stores
 * changes and mapping of fine grained entity to source files, line numbers and
 * columns into database.
 * 
 */
public class EntitiesRosePlugin extends AbstractRoseCVSPlugin {

    /**
     * Database operation object performing all database operations.
     */
    private DatabaseOperations dbOperation = null;

    /**
     * {@inheritDoc}
     */
    public void reset() throws RosePluginException {
        // drop each table if existing
        String[] tables = Tables.ALL_TABLES;
        // Tables are dropped one by one; the first SQL failure is rethrown and the tables after it
        // stay in place.
        for (int i = 0; i < tables.length; i++) {
            String tableName = dbOperation.getTableName(tables[i]);
            if (dbOperation.existsTable(tableName)) {
                try {
                    dbOperation.dropTable(tableName);
                } catch (SQLException e) {
                    throw new RosePluginException(e);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setup() throws RosePluginException {
        // Each table is created only when it is missing, so calling setup again keeps the data
        // already stored.
        if (!dbOperation.existsTable(dbOperation.getTableName(Tables.TABLE_ENTITIES))) {
            try {
                dbOperation.createTableEntities(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }
        if (!dbOperation.existsTable(dbOperation
                .getTableName(Tables.TABLE_CHANGED_ENTITIES))) {
            try {
                dbOperation.createTableChangedEntities(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }

        // pre-compile statements
        try {
            // Statements are prepared only after both tables are sure to exist.
            dbOperation.setupStmts();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Job createJob(final IProject project) {
        EntitiesJob job = new EntitiesJob(dbOperation, cvs);
        return job;
    }

    /**
     * {@inheritDoc}
     */
    public void init(final DatabaseProvider db) throws RosePluginException {
        super.init(db);
        // A new helper is built on every init, and its own init must succeed before the plugin can
        // be used.
        dbOperation = new DatabaseOperations(db);
        try {
            dbOperation.init();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        }
    }

    public void close() throws RosePluginException {
        try {
            dbOperation.close();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        } finally {
            // The helper is cleared and the superclass is closed even if closing the helper
            // throws.
            dbOperation = null;
            super.close();
        }
    }
}
