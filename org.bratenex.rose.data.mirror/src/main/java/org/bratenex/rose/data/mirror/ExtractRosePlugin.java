/*
 * Owns the database access for the mirror step. init builds and initializes a DatabaseOperations
 * over the given provider. setup creates whichever mirror tables are missing and prepares
 * statements, while reset drops every mirror table that exists. createJob hands the same
 * DatabaseOperations and the inherited cvs provider to an ExtractJob, and close releases it. Calls
 * must follow the order init, then setup or reset, then createJob, then close, because reset,
 * setup and close dereference dbOperation, which is null before init and after close.
 */
package org.bratenex.rose.data.mirror;

import java.sql.SQLException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.bratenex.rose.AbstractRoseCVSPlugin;
import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.data.mirror.db.DatabaseOperations;
import org.bratenex.rose.data.mirror.db.Tables;
import org.bratenex.rose.db.DatabaseProvider;

/**
 * Diese Klasse dient dazu die Informationen aus dem CVS
 * Repository entsprechend in die Datenbank zu insertieren.
 *
 */
public class ExtractRosePlugin extends AbstractRoseCVSPlugin {
    /**
     * Null outside the span from init to close.
     */
    private DatabaseOperations dbOperation = null;

    /**
     * Reset database.
     * @throws RosePluginException thrown if reset fails
     */
    public void reset() throws RosePluginException {
        // Each logical name is mapped through getTableName before the existence check, and absent
        // tables are skipped. The first SQL failure aborts the loop, leaving later tables in
        // place.
        String[] tables = Tables.ALL_TABLES;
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
     * Called to init database.
     * @throws RosePluginException thrown if setup fails
     */
    public void setup() throws RosePluginException {
        // Each table is created only when absent, so setup can be repeated. Tables are created in
        // the order directories, files, transactions, revisions, tags, branches.
        if (!dbOperation.existsTable(dbOperation
                .getTableName(Tables.TABLE_DIRECTORIES))) {
            try {
                dbOperation.createTableDirectorys(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }
        if (!dbOperation.existsTable(dbOperation.getTableName(Tables.TABLE_FILES))) {
            try {
                dbOperation.createTableFiles(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }
        if (!dbOperation.existsTable(dbOperation
                .getTableName(Tables.TABLE_TRANSACTIONS))) {
            try {
                dbOperation.createTableTransactions(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }
        if (!dbOperation.existsTable(dbOperation.getTableName(Tables.TABLE_REVISIONS))) {
            try {
                dbOperation.createTableRevisions(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }
        if (!dbOperation.existsTable(dbOperation.getTableName(Tables.TABLE_TAGS))) {
            try {
                dbOperation.createTableTags(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }
        if (!dbOperation.existsTable(dbOperation.getTableName(Tables.TABLE_BRANCHES))) {
            try {
                dbOperation.createTableBranches(null);
            } catch (Exception e) {
                throw new RosePluginException(e);
            }
        }
        try {
            // Statements are prepared only after every table exists.
            dbOperation.setupStmts();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Job createJob(IProject project) {
        // The job shares this plugin's DatabaseOperations instance, so init must have run first.
        return new ExtractJob(dbOperation, cvs);
    }

    /**
     * {@inheritDoc}
     */
    public void init(final DatabaseProvider db) throws RosePluginException {
        // The base class is initialized before the database operations are built.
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
            // If closing fails, the finally block still clears the field and closes the base
            // class, and then the SQLException is rethrown wrapped.
            dbOperation.close();
        } catch (SQLException e) {
            throw new RosePluginException(e);
        } finally {
            dbOperation = null;
            super.close();
        }
    }
}
