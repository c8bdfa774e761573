package org.bratenex.rose.data.entities.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bratenex.rose.data.entities.EntitiesPlugin;
import org.bratenex.rose.data.entities.model.ChangedEntity;
import org.bratenex.rose.data.entities.model.Entity;
import org.bratenex.rose.db.DBConnectionProperties;
import org.bratenex.rose.db.DatabaseProvider;
import org.bratenex.util.StringUtils;

/**
 * Runs schema changes and inserts for the entity tables over one connection from a provider; call
 * init before setupStmts, and both before any query, insert or close.
 */
public class DatabaseOperations {
    /* Database connection. */
    private Connection connection = null;

    /* The properties of the database connection. */
    private DBConnectionProperties properties;

    /* Data types. */
    private final String INT;
    /**
     * Column type names come from the provider's type mapping, so the DDL below uses
     * database-specific spellings for INT, TEXT and VARCHAR.
     */
    private final String TEXT;
    private final String VARCHAR;

    /* The statement to use for query execution. */
    private Statement stmt;

    /* The data base provider to use. */
    private DatabaseProvider provider;

    /* Prepare statements for faster query execution. */
    private PreparedStatement stmtEntities;
    /**
     * Bound to the column order of the CREATE TABLE statements below; a column added or reordered
     * there needs its parameter index changed in the insert methods.
     */
    private PreparedStatement stmtChangedEntities;

    /**
     * Initialize the data base operations with the specified provider.
     * 
     * @param cDatabaseProvider
     *            the database provider.
     */
    public DatabaseOperations(DatabaseProvider cDatabaseProvider) {
        provider = cDatabaseProvider;
        properties = cDatabaseProvider.getConnectionProperties();
        // Resolved once at construction; the mapping is not consulted again after this.
        INT = properties.getDatabaseProperties().getTypeMapping("INT");
        TEXT = properties.getDatabaseProperties().getTypeMapping("TEXT");
        VARCHAR = properties.getDatabaseProperties().getTypeMapping("VARCHAR");
    }

    /**
     * Opens the connection and the shared plain statement used by executeUpdate, executeQuery and
     * existsTable; none of those work before this call.
     */
    public void init() throws SQLException {
        connection = provider.getConnection();
        this.stmt = connection.createStatement();
    }

    /**
     * Needs init first, because the prepared inserts are created on the connection; the field
     * counts 3 and 6 match the columns of the two tables.
     */
    public void setupStmts() throws SQLException {
        stmtEntities = createInsertStatement(getTableName(Tables.TABLE_ENTITIES),
                3);
        stmtChangedEntities = createInsertStatement(
                getTableName(Tables.TABLE_CHANGED_ENTITIES), 6);
    }

    /**
     * Close all open resources.
     * 
     * @throws SQLException
     *             when any SQL errors occur.
     */
    public void close() throws SQLException {
        // Closes only the statements; the connection stays open. Calling this before setupStmts
        // throws a NullPointerException.
        stmtEntities.close();
        stmtChangedEntities.close();
        stmt.close();
    }

    /**
     * Create a new constraint of type UNIQUE on the specified columns.
     * 
     * @param constraintName
     *            The name to use for the new constraint.
     * @param tableName
     *            the table of the constraint.
     * @param columnList
     *            the list of columns of the constraint.
     * @throws SQLException
     *             if any SQL errors occur.
     */
    public void addConstraintUnique(String constraintName, String tableName,
            String[] columnList) throws SQLException {
        // Names are joined into the SQL text unquoted, so they must already be valid identifiers
        // for the target database.
        String query = new StringBuffer("ALTER TABLE ").append(tableName)
                .append(" ").append("ADD CONSTRAINT ").append(constraintName)
                .append(" ").append("UNIQUE (")
                .append(StringUtils.join(columnList, ",")).append(");")
                .toString();

        executeUpdate(query);
    }

    /**
     * Create a new constraint of type FOREIGN KEY on the specified columns.
     * 
     * @param constraintName
     *            The name to use for the new constraint.
     * @param tableName
     *            the table of the constraint.
     * @param columnList
     *            the list of columns of the constraint.
     * @param targetTable
     *            the target table to use for the foreign key constraint.
     * @param targetColumnList
     *            the list of columns from the target table.
     * @throws SQLException
     *             if any SQL errors occur.
     */
    public void addConstraintForeignKey(String constraintName,
            String tableName, String[] columnList, String targetTable,
            String[] targetColumnList) throws SQLException {
        // ON UPDATE CASCADE carries key changes in the target table over to the referencing rows.
        String query = new StringBuffer("ALTER TABLE ").append(tableName)
                .append(" ").append("ADD CONSTRAINT ").append(constraintName)
                .append(" ").append("FOREIGN KEY (")
                .append(StringUtils.join(columnList, ",")).append(") ")
                .append("REFERENCES ").append(targetTable).append(" (")
                .append(StringUtils.join(targetColumnList, ",")).append(") ")
                .append("ON UPDATE CASCADE").toString();

        executeUpdate(query);
    }

    /**
     * Create the entities table.
     * 
     * @param tableName
     *            the table name of the entities table.
     * @throws SQLException
     *             if the table cannot be created.
     */
    public void createTableEntities(String tableName) throws SQLException {
        // A null name falls back to the prefixed default, e.g. CVS_ plus Entities gives
        // CVS_Entities.
        tableName = (tableName == null) ? getTableName(Tables.TABLE_ENTITIES)
                : tableName;

        // The constraint name is derived from the table name, e.g. CVS_Entities_pkey, so two
        // tables cannot share a name here.
        String query = new StringBuffer("CREATE TABLE ").append(tableName)
                .append(" ( ").append("EntityID ").append(INT)
                .append(" NOT NULL, ").append("EntityName ").append(VARCHAR)
                .append("(600) NOT NULL, ").append("FileID ").append(INT)
                .append(", ").append("CONSTRAINT ").append(tableName)
                .append("_pkey ").append("PRIMARY KEY (EntityID) ").append(");")
                .toString();

        executeUpdate(query);
    }

    /**
     * Create the changed entities table.
     * 
     * @param tableName
     *            the table name of the changed entities table.
     * @throws SQLException
     *             if the table cannot be created.
     */
    public void createTableChangedEntities(String tableName)
            throws SQLException {
        // Must run after the entities table exists, since this table references it by foreign key.
        tableName = (tableName == null) ? getTableName(
                Tables.TABLE_CHANGED_ENTITIES) : tableName;

        // The second foreign key uses Tables.TABLE_REVISIONS as given, without getTableName, so it
        // already holds the full name CVS_Revisions.
        String query = new StringBuffer("CREATE TABLE ").append(tableName)
                .append(" ( ").append("FileID ").append(INT)
                .append(" NOT NULL, ").append("PrevisionRevisionID ")
                .append(VARCHAR).append("(50), ").append("RevisionID ")
                .append(VARCHAR).append("(50) NOT NULL, ").append("EntityID ")
                .append(INT).append(" NOT NULL, ").append("Action ")
                .append(VARCHAR).append("(5) NOT NULL, ").append("Content ")
                .append(TEXT).append(", ").append("CONSTRAINT ")
                .append(tableName).append("_e_fkey ")
                .append("FOREIGN KEY (EntityID) REFERENCES ")
                .append(getTableName(Tables.TABLE_ENTITIES)).append(" (EntityID) ")
                .append("ON UPDATE CASCADE, ").append("CONSTRAINT ")
                .append(tableName).append("_n_fkey ")
                .append("FOREIGN KEY (FileID, RevisionID) REFERENCES ")
                .append(Tables.TABLE_REVISIONS).append(" (FileID, RevisionID) ")
                .append("ON UPDATE CASCADE ").append(");").toString();

        executeUpdate(query);
    }

    /**
     * Drop the specified table.
     * 
     * @param tableName
     *            the table to drop.
     * @throws SQLException
     *             if the table cannot be dropped.
     */
    public void dropTable(String tableName) throws SQLException {
        String query = new StringBuffer("DROP TABLE ").append(tableName)
                .append(";").toString();

        executeUpdate(query);
    }

    /**
     * Drop the specified index.
     * 
     * @param indexName
     *            the name of the index to drop.
     * @throws SQLException
     *             if the index cannot be dropped.
     */
    public void dropIndex(String indexName) throws SQLException {
        String query = new StringBuffer("DROP INDEX ").append(indexName)
                .append(";").toString();

        executeUpdate(query);
    }

    /**
     * Drop the specified constraint.
     * 
     * @param tableName
     *            the table name of the constraint.
     * @param constraintName
     *            the name of the constraint to drop.
     * @throws SQLException
     *             if the constraint cannot be dropped.
     */
    public void dropConstraint(String tableName, String constraintName)
            throws SQLException {
        String query = new StringBuffer("ALTER TABLE ").append(tableName)
                .append(" ").append("DROP CONSTRAINT ").append(constraintName)
                .toString();

        executeUpdate(query);
    }

    /**
     * Check whether the specified table exists.
     * 
     * @param tableName
     *            the name of the table.
     * @return true if the specified table exists, false otherwise.
     */
    public boolean existsTable(String tableName) {
        // The WHERE 1=0 clause returns no rows, so only whether the query parses against an
        // existing table matters.
        String query = new StringBuffer("SELECT 1 FROM ").append(tableName)
                .append(" WHERE 1=0;").toString();

        // Any SQLException counts as a missing table, including errors unrelated to existence such
        // as a closed connection.
        try {
            this.stmt.executeQuery(query);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Get the full table name including the table name prefix for the specified
     * ID.
     * 
     * @param tableID
     *            the ID of the table.
     * @return the full table name.
     */
    public String getTableName(String tableID) {
        // Prefixes the ID, e.g. Changed_Entities becomes CVS_Changed_Entities.
        return new StringBuffer(Tables.PREFIX_CVS).append(tableID).toString();
    }

    /**
     * Insert the specified entity into the database.
     * 
     * @param entity
     *            the entity to insert.
     * @throws SQLException
     *             if the entity cannot be inserted.
     */
    public void insertEntity(Entity entity) throws SQLException {
        // Parameter indexes follow the column order EntityID, EntityName, FileID.
        stmtEntities.setInt(1, entity.getEntityId());
        stmtEntities.setString(2, entity.getId());
        stmtEntities.setInt(3, entity.getFileId());
        stmtEntities.execute();
    }

    /**
     * Insert a new entity into the database.
     * 
     * @param entityID
     *            the ID of the entity.
     * @param entityName
     *            the name of the entity.
     * @param fileID
     *            the ID of the file where the entity occurs.
     * @throws SQLException
     *             if the entity cannot be inserted.
     */
    public void insertEntity(int entityID, String entityName, int fileID)
            throws SQLException {
        stmtEntities.setInt(1, entityID);
        stmtEntities.setString(2, entityName);
        stmtEntities.setInt(3, fileID);
        stmtEntities.execute();
    }

    /**
     * Insert a new changed entity into the database.
     * 
     * @param entity
     *            the entity to insert.
     * @throws SQLException
     *             if the entity cannot be inserted.
     */
    public void insertChangedEntity(ChangedEntity entity) throws SQLException {
        // NUL characters become spaces before the text is bound; a null content is stored as NULL.
        String content = entity.getContent();
        /* Remove unsupported characters. */
        content = (content != null) ? content.replace((char) 0x0000, ' ')
                : null;

        // Parameter order follows FileID, PrevisionRevisionID, RevisionID, EntityID, Action,
        // Content.
        stmtChangedEntities.setInt(1, entity.getFileId());
        stmtChangedEntities.setString(2, entity.getPreviousRevisionId());
        stmtChangedEntities.setString(3, entity.getRevisionId());
        stmtChangedEntities.setInt(4, entity.getEntityId());
        stmtChangedEntities.setString(5, entity.getAction());
        stmtChangedEntities.setString(6, content);

        stmtChangedEntities.execute();
    }

    /**
     * Insert a new changed entity into the database.
     * 
     * @param fileID
     *            the ID of the file.
     * @param previousRevisionID
     *            the ID of the preceeding revision.
     * @param revisionID
     *            the ID of the revision being changed.
     * @param entityID
     *            the ID of the changed entity.
     * @param action
     *            the action describing the type of the change.
     * @throws SQLException
     *             if the entity cannot be inserted.
     */
    public void insertChangedEntity(int fileID, String previousRevisionID,
            String revisionID, int entityID, String action) throws SQLException {
        stmtChangedEntities.setInt(1, fileID);
        stmtChangedEntities.setString(2, previousRevisionID);
        stmtChangedEntities.setString(3, revisionID);
        stmtChangedEntities.setInt(4, entityID);
        stmtChangedEntities.setString(5, action);
        // Content is always NULL for inserts through this overload.
        stmtChangedEntities.setString(6, null);

        stmtChangedEntities.execute();
    }

    /**
     * Rename the specified table.
     * 
     * @param oldName
     *            the old name of the table.
     * @param newName
     *            the new name of the table.
     * @throws SQLException
     *             if the table cannot be renamed.
     */
    public void renameTable(String oldName, String newName) throws SQLException {
        String query = new StringBuffer("ALTER TABLE ").append(oldName)
                .append(" RENAME TO ").append(newName).toString();

        executeUpdate(query);
    }

    /**
     * Set the auto commit mode according to the specified parameter.
     * 
     * @param autoCommit
     *            flag indicating if the auto commit mode should be set.
     * @throws SQLException
     *             if the commit mode cannot be set.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    /**
     * Prepare a statement for faster query execution.
     * 
     * @param tableName
     *            the table name of the table.
     * @param numberOfFields
     *            the number of fields within the query.
     * @return the prepared statement of an SQL INSERT query.
     * @throws SQLException
     *             if the prepared statement cannot be created.
     */
    private PreparedStatement createInsertStatement(String tableName,
            int numberOfFields) throws SQLException {

        /* Create prepared query. */
        StringBuffer query = new StringBuffer("INSERT INTO ")
                .append(tableName).append(" VALUES (");

        // Builds one placeholder per column, e.g. 3 gives VALUES (?,?,?); with zero fields the
        // list is empty.
        for (int i = 0; i < numberOfFields; i++)
            if (i > 0)
                query.append(",?");
            else
                query.append("?");

        query.append(");");

        return connection.prepareStatement(query.toString());
    }

    /**
     * Execute the specified database update.
     * 
     * @param query
     *            the query to execute.
     * @throws SQLException
     *             when any SQL errors occur.
     */
    public void executeUpdate(String query) throws SQLException {
        // Logs every update statement before running it; plain queries are not logged.
        EntitiesPlugin.debugInfo(query);
        stmt.executeUpdate(query);
    }

    /**
     * Execute the specified database query.
     * 
     * @param query
     *            the query to execute.
     * @return the result of the query.
     * @throws SQLException
     *             when any SQL errors occur.
     */
    public ResultSet executeQuery(String query) throws SQLException {
        return stmt.executeQuery(query);
    }
}
