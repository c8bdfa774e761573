package org.bratenex.rose.data.mirror.db;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bratenex.rose.ccvs.model.BranchItem;
import org.bratenex.rose.ccvs.model.LogInfo;
import org.bratenex.rose.ccvs.model.RevisionItem;
import org.bratenex.rose.ccvs.model.TagItem;
import org.bratenex.rose.ccvs.model.TransactionItem;
import org.bratenex.rose.data.mirror.MirrorPlugin;
import org.bratenex.rose.db.DBConnectionProperties;
import org.bratenex.rose.db.DatabaseProvider;
import org.bratenex.util.StringUtils;

/**
 * This class eases low level database access.
 *
 */
public class DatabaseOperations {

    /** Keeps the JDBC connection to the database. */
    private Connection connection = null;

    /** Keep the properties of the connection. */
    private DBConnectionProperties properties;

    /** Keeps the type for Integers supported by the respective database. */
    private final String INT;

    /** Keeps the type for Strings supported by the respective database. */
    private final String TEXT;

    /** Keeps the type for VarChar Strings supported by the respective
     * database. */
    private final String VARCHAR;

    /** Keeps the type for TimeStamps supported by the respective database. */
    private final String TIMESTAMP;

    /** The statement for communication with the database. */
    private Statement stmt;

    /** Provides a connection to the database. */
    private DatabaseProvider provider;

    /** The PrepadedStatement to insert branches. */
    private PreparedStatement stmtBranch;

    /** The PrepadedStatement to insert directories. */
    private PreparedStatement stmtDirectory;

    /** The PrepadedStatement to insert files. */
    private PreparedStatement stmtFile;

    /** The PrepadedStatement to insert revisions. */
    private PreparedStatement stmtRevision;

    /** The PrepadedStatement to insert tags. */
    private PreparedStatement stmtTag;

    /** The PrepadedStatement to insert transactions. */
    private PreparedStatement stmtTransaction;

    /** The PrepadedStatement to update transactions. */
    private PreparedStatement stmtUpdateTxInRevision;


    /**
     * Initialize database operations with information for connection handling.
     *
     * @param provider
     *            the DatabaseProvider for providing connections
     */
    public DatabaseOperations(final DatabaseProvider provider) {
        // Type names are resolved once here through the database's type mapping, so every CREATE
        // TABLE below emits the dialect-specific column types.
        this.provider = provider;
        this.properties = provider.getConnectionProperties();
        INT = properties.getDatabaseProperties().getTypeMapping("INT");
        TEXT = properties.getDatabaseProperties().getTypeMapping("TEXT");
        VARCHAR = properties.getDatabaseProperties().getTypeMapping("VARCHAR");
        TIMESTAMP = properties.getDatabaseProperties().getTypeMapping(
                "TIMESTAMP");
    }


    /**
     * Initialize the connection and the (basic) parameters.
     */
    public void init() throws SQLException {
        // init() must run before any other method that touches the database, because stmt and
        // connection stay null until this point.
        connection = provider.getConnection();
        stmt = connection.createStatement();
    }


    /**
     * If the database operations are to be used to write a log of some
     * repository this method should be called after init(). It sets up the
     * several (Prepared-)Statements and/or PreparedStatements for performance.
     * The methods insertXXX will fail if this method is not called before them.
     */
    public void setupStmts() throws SQLException {
        // The parameter counts must equal the number of columns in each CREATE TABLE below,
        // because the INSERT statements list no column names and bind values by position: Branches
        // 5, Directorys 2, Files 8, Revisions 9, Tags 3, Transactions 7.
        stmtBranch = createInsertStatement(getTableName(Tables.TABLE_BRANCHES),
                5);
        stmtDirectory = createInsertStatement(
                getTableName(Tables.TABLE_DIRECTORIES), 2);
        stmtFile = createInsertStatement(getTableName(Tables.TABLE_FILES), 8);
        stmtRevision = createInsertStatement(
                getTableName(Tables.TABLE_REVISIONS), 9);
        stmtTag = createInsertStatement(getTableName(Tables.TABLE_TAGS), 3);
        stmtTransaction = createInsertStatement(
                getTableName(Tables.TABLE_TRANSACTIONS), 7);
        // The parameter order is the new transaction id first, then the FileID and RevisionID key;
        // updateTxInRevision binds them in that order.
        stmtUpdateTxInRevision = connection
                .prepareStatement(new StringBuffer("UPDATE ").append(
                        getTableName(Tables.TABLE_REVISIONS)).append(
                        " SET TransaktionID=? WHERE FileID=? AND RevisionID=?;")
                        .toString());

    }


    /**
     * closes the stmts.
     *
     * @throws SQLException
     *             could not close the statements
     */
    public void close() throws SQLException {
        // Every prepared statement is closed without a null check, so calling close() without
        // setupStmts() having run throws a NullPointerException before stmt is closed.
        stmtBranch.close();
        stmtDirectory.close();
        stmtFile.close();
        stmtRevision.close();
        stmtTag.close();
        stmtTransaction.close();
        stmtUpdateTxInRevision.close();
        // The plain statement is closed last; if any close before it throws, this line is never
        // reached.
        stmt.close();
    }


    /**
     * Issues a ALTER Table command on the given table to add an UNIQUE
     * constraint.
     *
     * @param constraintName
     *            The name of the constraint in the database
     * @param tableName
     *            The name of the table in the database
     * @param columnList
     *            The columns of the table that should be unique
     */
    public void addConstraintUnique(final String constraintName,
            final String tableName, final String[] columnList)
            throws SQLException {
        String query = new StringBuffer("ALTER TABLE ").append(tableName)
                .append(" ").append("ADD CONSTRAINT ").append(constraintName)
                .append(" ").append("UNIQUE (").append(
                        StringUtils.join(columnList, ",")).append(");")
                .toString();
        executeUpdate(query);
    }


    /**
     * Issues a ALTER Table command on the given table to add an
     * FOREIGN-KEY-constraint.
     *
     * @param constraintName
     *            The name of the constraint in the database
     * @param tableName
     *            The name of the table in the database
     * @param columnList
     *            The columns of this table constrained to the target table
     * @param targetTable
     *            The name of the target table
     * @param targetColumnList
     *            The columns of the target table restrict the columns of this
     *            table
     */
    public void addConstraintForeignKey(final String constraintName,
            final String tableName, final String[] columnList,
            final String targetTable, final String[] targetColumnList)
            throws SQLException {
        // ON UPDATE CASCADE carries key changes in the target table over to this table; no ON
        // DELETE rule is given, so the database default applies to deletes.
        String query = new StringBuffer("ALTER TABLE ").append(tableName)
                .append(" ").append("ADD CONSTRAINT ").append(constraintName)
                .append(" ").append("FOREIGN KEY (").append(
                        StringUtils.join(columnList, ",")).append(") ")
                .append("REFERENCES ").append(targetTable).append(" (").append(
                        StringUtils.join(targetColumnList, ",")).append(") ")
                .append("ON UPDATE CASCADE").toString();
        executeUpdate(query);
    }


    /**
     * Creates a new table containing directories. If tableName is null the
     * table CVS_Directorys is created.
     *
     * @param tableName
     *            the name for the new table.
     * @throws SQLException
     *             could not access database
     */
    public void createTableDirectorys(String tableName) throws SQLException {
        // A null name falls back to the prefixed default; a given name is used exactly as passed
        // and is not prefixed.
        tableName = tableName == null ? getTableName(Tables.TABLE_DIRECTORIES)
                : tableName;
        String query = new StringBuffer("CREATE TABLE ")
                .append(tableName)
                .append(" ( ")
                // directory name or fully qualified name
                .append("DirectoryName ")
                .append(VARCHAR)
                .append("(250) NOT NULL, ")
                .append("Depth ")
                .append(INT)
                .append(" NOT NULL, ")
                // Constraints
                .append("CONSTRAINT ")
                .append(tableName)
                .append("_pkey ")
                .append("PRIMARY KEY (DirectoryName) ")
                .append(");").toString();
        executeUpdate(query);
    }


    /**
     * Creates a new table containing files. If tableName is null the table
     * CVS_Files is created.
     *
     * @param tableName
     *            the name for the new table.
     * @throws SQLException
     *             could not access database
     */
    public void createTableFiles(String tableName) throws SQLException {
        tableName = tableName == null ? getTableName(Tables.TABLE_FILES)
                : tableName;
        // The foreign key always points at the default prefixed directories table, even when a
        // custom table name is passed, so that table must already exist.
        String query = new StringBuffer("CREATE TABLE ")
                .append(tableName)
                .append(" ( ")
                // Parameter: fileID
                .append("FileID ")
                .append(INT)
                .append(" NOT NULL, ")
                // Parameter: file name, directory name and qualified name
                .append("FileName ")
                .append(VARCHAR)
                .append("(100) NOT NULL, ")
                .append("DirectoryName ")
                .append(VARCHAR)
                .append("(250) NOT NULL, ")
                .append("QualifiedFileName ")
                .append(VARCHAR)
                .append("(250) NOT NULL, ")
                // Parameter: file extension
                .append("FileExtension ")
                .append(VARCHAR)
                .append("(20), ")
                // Parameter: Directory depth
                .append("Depth ")
                .append(INT)
                .append(" NOT NULL, ")
                // Parameter: Expansion mode
                .append("KeywordExpansion ")
                .append(VARCHAR)
                .append("(10), ")
                // Parameter: File revision counter
                .append("NumberOfRevisions ")
                .append(INT)
                .append(", ")
                // Constraints
                .append("CONSTRAINT ")
                .append(tableName)
                .append("_fkey ")
                .append("FOREIGN KEY (DirectoryName) REFERENCES ")
                .append(getTableName(Tables.TABLE_DIRECTORIES))
                .append(" (DirectoryName), ")
                .append("CONSTRAINT ")
                .append(tableName)
                .append("_pkey ")
                .append("PRIMARY KEY (FileID) ").append(");").toString();
        executeUpdate(query);
    }


    /**
     * Creates a new table containing transactions. If tableName is null the
     * table CVS_Transactions is created.
     *
     * @param tableName
     *            the name for the new table.
     * @throws SQLException
     *             could not access database
     */
    public void createTableTransactions(String tableName) throws SQLException {
        // Find the right tablename
        tableName = tableName == null ? getTableName(Tables.TABLE_TRANSACTIONS)
                : tableName;
        // The query
        String query = new StringBuffer("CREATE TABLE ")
                .append(tableName)
                .append(" ( ")
                // Parameter: transaction ID
                .append("TransaktionID ")
                .append(INT)
                .append(" NOT NULL, ")
                // Parameter: transaction author
                .append("Author ")
                .append(VARCHAR)
                .append("(60) NOT NULL, ")
                // Parameter: transaction message
                .append("Message ")
                .append(TEXT)
                .append(" NOT NULL, ")
                // Parameter: transaction message hash (MD5)
                .append("MessageMD5 ")
                .append(VARCHAR)
                .append("(32) NOT NULL, ")
                // Parameter: transaction begin and end time
                .append("BeginTime ")
                .append(TIMESTAMP)
                .append(" NOT NULL, ")
                .append("EndTime ")
                .append(TIMESTAMP)
                .append(" NOT NULL, ")
                // Parameter: transaction is it noise?
                .append("IsNoise ")
                .append(VARCHAR)
                .append("(1) NOT NULL, ")
                // Constraints
                .append("CONSTRAINT ").append(tableName).append("_pkey ")
                .append("PRIMARY KEY (TransaktionID) ").append(");")
                .toString();
        executeUpdate(query);
    }


    /**
     * Creates a new table containing revisions. If tableName is null the
     * table CVS_Revisions is created.
     *
     * @param tableName
     *            the name for the new table.
     * @throws SQLException
     *             could not access database
     */
    public void createTableRevisions(String tableName) throws SQLException {
        tableName = tableName == null ? getTableName(Tables.TABLE_REVISIONS)
                : tableName;
        // Revisions reference both the files and the transactions tables, so both must be created
        // first. The primary key (FileID, RevisionID) means a second insert of the same revision
        // of the same file fails.
        String query = new StringBuffer("CREATE TABLE ")
                .append(tableName)
                .append(" ( ")
                // Parameter: file identification
                .append("FileID ")
                .append(INT)
                .append(" NOT NULL, ")
                // Parameter: revision identification
                .append("RevisionID ")
                .append(VARCHAR)
                .append("(50) NOT NULL, ")
                // Parameter: transaction identification
                .append("TransaktionID ")
                .append(INT)
                .append(" NOT NULL, ")
                // Parameter: revision attributes
                .append("CheckinTime ")
                .append(TIMESTAMP)
                .append(" NOT NULL, ")
                .append("Plus ")
                .append(INT)
                .append(", ")
                .append("Minus ")
                .append(INT)
                .append(", ")
                .append("State ")
                .append(VARCHAR)
                .append("(20), ")
                // Parameter: to which branch is this revision attached to?
                // a branch is not reachable on the trunk using parent
                // references.
                .append("BranchPrefix ")
                .append(VARCHAR)
                .append("(50), ")
                // where in the complete log does this version occour
                .append("LogPosition ")
                .append(INT)
                .append(" NOT NULL, ")
                // Constraints
                .append("CONSTRAINT ")
                .append(tableName)
                .append("_f_fkey ")
                .append("FOREIGN KEY (FileID) REFERENCES ")
                .append(getTableName(Tables.TABLE_FILES))
                .append(" (FileID) ").append("ON UPDATE CASCADE, ")
                .append("CONSTRAINT ").append(tableName).append("_t_fkey ")
                .append("FOREIGN KEY (TransaktionID) REFERENCES ").append(
                        getTableName(Tables.TABLE_TRANSACTIONS)).append(
                        " (TransaktionID) ").append("ON UPDATE CASCADE, ")
                .append("CONSTRAINT ").append(tableName).append("_pkey ")
                .append("PRIMARY KEY (FileID, RevisionID) ").append(");")
                .toString();
        executeUpdate(query);
    }


    /**
     * Creates a new table containing branches. If tableName is null the table
     * CVS_Branches is created.
     *
     * @param tableName
     *            the name for the new table.
     * @throws SQLException
     *             could not access database
     */
    public void createTableBranches(String tableName) throws SQLException {
        tableName = tableName == null ? getTableName(Tables.TABLE_BRANCHES)
                : tableName;
        // The composite foreign key needs (FileID, RevisionID) in the revisions table, which its
        // primary key supplies, so revisions must be created before branches.
        String query = new StringBuffer("CREATE TABLE ")
                .append(tableName)
                .append(" ( ")
                // Parameter: file identification
                .append("FileID ")
                .append(INT)
                .append(" NOT NULL, ")
                // Parameter: branch name
                .append("BranchPrefix ")
                .append(VARCHAR)
                .append("(50) NOT NULL, ")
                // Parameter: start of the current branch (the origin)
                .append("OriginRevision ")
                .append(VARCHAR)
                .append("(50) NOT NULL, ")
                // Parameter: what is the real name of this branch (today)
                .append("BranchName ")
                .append(VARCHAR)
                .append("(100) NOT NULL, ")
                // Parameter: where did I leave the world on this branch
                .append("InternalRevision ")
                .append(VARCHAR)
                .append("(50) NOT NULL, ")
                // Constraints
                .append("CONSTRAINT ")
                .append(tableName)
                .append("_fkey ")
                .append("FOREIGN KEY (FileID, OriginRevision) REFERENCES ")
                .append(getTableName(Tables.TABLE_REVISIONS)).append(
                        " (FileID, RevisionID) ").append("ON UPDATE CASCADE, ")
                .append("CONSTRAINT ").append(tableName).append("_pkey ")
                .append("PRIMARY KEY (FileID, BranchPrefix) ").append(");")
                .toString();
        executeUpdate(query);

    }


    /**
     * Creates a new table containing tags. If tableName is null the table
     * CVS_Tags is created.
     *
     * @param tableName
     *            the name for the new table.
     * @throws SQLException
     *             could not access database
     */
    public void createTableTags(String tableName) throws SQLException {
        tableName = tableName == null ? getTableName(Tables.TABLE_TAGS)
                : tableName;
        // Tags reference only the files table, and the primary key (FileID, TagName) allows only
        // one revision per tag name per file.
        String query = new StringBuffer("CREATE TABLE ")
                .append(tableName)
                .append(" ( ")
                // Parameter: file identification
                .append("FileID ")
                .append(INT)
                .append(" NOT NULL, ")
                // Parameter: tag name
                .append("TagName ")
                .append(VARCHAR)
                .append("(100) NOT NULL, ")
                // Parameter: revision this is tagged to
                .append("RevisionID ")
                .append(VARCHAR)
                .append("(50) NOT NULL, ")
                // Constraints
                .append("CONSTRAINT ")
                .append(tableName)
                .append("_fkey ")
                .append("FOREIGN KEY (FileID) REFERENCES ")
                .append(getTableName(Tables.TABLE_FILES)).append(" (FileID) ")
                .append("ON UPDATE CASCADE, ").append("CONSTRAINT ").append(
                        tableName).append("_pkey ").append(
                        "PRIMARY KEY (FileID, TagName) ").append(");")
                .toString();
        executeUpdate(query);
    }


    /**
     * Drops the table with the given name.
     *
     * @param tableName
     *            the name of the table to delete.
     * @throws SQLException
     *             could not access database
     */
    public void dropTable(final String tableName) throws SQLException {
        String query = new StringBuffer("DROP TABLE ").append(tableName)
                .append(";").toString();
        executeUpdate(query);
    }


    /**
     * Drops the index with the given name.
     *
     * @param indexName
     *            the name of the index to delete.
     * @throws SQLException
     *             could not access database
     */
    public void dropIndex(final String indexName) throws SQLException {
        String query = new StringBuffer("DROP INDEX ").append(indexName).append(
                ";").toString();
        executeUpdate(query);
    }


    /**
     * Drops the described constraint.
     *
     * @param tableName
     *            in which table
     * @param constraintName
     *            the name of the constraint listed in the table specificiation
     * @throws SQLException
     */
    public void dropConstraint(final String tableName,
            final String constraintName) throws SQLException {
        String query = new StringBuffer("ALTER TABLE ").append(tableName)
                .append(" ").append("DROP CONSTRAINT ").append(constraintName)
                .toString();
        executeUpdate(query);

    }


    /**
     * Checks if the given table exists.
     *
     * @param tableName
     *            the name of the table to find.
     * @return true if the table exists.
     */
    public boolean existsTable(final String tableName) {
        // The WHERE 1=0 clause returns no rows, so the query only checks that the table can be
        // resolved. Any SQLException, whatever its cause, is read as "table does not exist".
        String query = new StringBuffer("SELECT 1 FROM ").append(tableName)
                .append(" WHERE 1=0;").toString();
        try {
            stmt.executeQuery(query);
        } catch (SQLException e) {
            return false;
        }
        return true;
    }


    /**
     * Returns a pre-defined string of the TableName. The prefix defined in the
     * constants will be added.
     *
     * @param tableID
     *            the ID of the table.
     * @return the complete table name.
     */
    public String getTableName(final String tableID) {
        // For example, TABLE_FILES gives "CVS_Files"; every table and constraint name built in
        // this class goes through this prefix.
        return new StringBuffer(Tables.PREFIX_CVS).append(tableID).toString();
    }


    /**
     * Inserts a entry into the {@link Tables#TABLE_BRANCHES} table.
     *
     * First {@link #setupStmts() setupStmts} must be called!
     *
     * @param fileID
     *            the id of the file.
     * @param item
     *            the branch item.
     * @throws SQLException
     */
    public void insertBranch(final int fileID, final BranchItem item)
            throws SQLException {
        stmtBranch.setInt(1, fileID);
        // The branch item's prefix revision is stored in the BranchPrefix column, column 2 of the
        // table.
        stmtBranch.setString(2, item.getPrefixRevision());
        stmtBranch.setString(3, item.getOriginRevision());
        stmtBranch.setString(4, item.getBranchName());
        stmtBranch.setString(5, item.getInternalRevision());
        stmtBranch.execute();
    }


    /**
     * Inserts a entry into the {@link Tables#TABLE_DIRECTORIES} table.
     *
     * First {@link #setupStmts() setupStmts} must be called!
     *
     * @param directory
     *            the directory file.
     * @throws SQLException
     */
    public void insertDirectory(String directory) throws SQLException {
        // Separators are normalised to '/' first so the same directory gets the same key
        // (DirectoryName is the primary key) and the same depth on every platform.
        directory = directory.replace(File.separatorChar, '/');
        // The depth is the slash count minus one after separators are normalised to '/', so
        // "/src/util" gives 2 - 1 = 1 and "src" gives -1; the stored Depth therefore depends on
        // whether the caller passes a leading slash.
        int depth = StringUtils.countFrequency(directory, "/") - 1;
        stmtDirectory.setString(1, directory);
        stmtDirectory.setInt(2, depth);
        stmtDirectory.execute();
    }


    /**
     * Inserts a entry into the {@link Tables#TABLE_FILES} table.
     *
     * First {@link #setupStmts() setupStmts} must be called!
     *
     * @param fileID
     *            the id of the file.
     * @param logInfo
     *            the log info item to process.
     * @throws SQLException
     */
    public void insertFile(final int fileID, final LogInfo logInfo)
            throws SQLException {
        String fileName = logInfo.getFileName();

        String shortFileName = logInfo.getFileShortName();
        String directoryName = logInfo.getDirectoryName();
        // A row is only written when both the short name and the directory are known; otherwise
        // the file is skipped with a warning and no exception, so later inserts that reference
        // this FileID will fail their foreign key.
        if (shortFileName != null && directoryName != null) {
            String extension = logInfo.getFileExtension();
            int depth = logInfo.getFileDepth();

            // extensions longer than the column allows are dropped
            if (extension != null && extension.length() > 20) {
                // FileExtension is VARCHAR(20) and nullable, so an over-long extension becomes
                // null rather than making the insert fail; the other string columns get no such
                // guard.
                extension = null;
            }
            stmtFile.setInt(1, fileID);
            stmtFile.setString(2, shortFileName);
            stmtFile.setString(3, directoryName);
            // The full name from getFileName goes into QualifiedFileName, column 4, while the
            // short name goes into FileName, column 2.
            stmtFile.setString(4, fileName);
            stmtFile.setString(5, extension);
            stmtFile.setInt(6, depth);
            stmtFile.setString(7, logInfo.getKeywordExpansion());
            stmtFile.setInt(8, logInfo.getSelectedRevisions());
            stmtFile.execute();
        } else {
            MirrorPlugin.logWarning(new StringBuffer("Could not match file: [")
                    .append(fileName).append("]").toString(), null);
        }
    }


    /**
     * Inserts a entry into the {@link Tables#TABLE_REVISIONS} table.
     *
     * First {@link #setupStmts() setupStmts} must be called!
     *
     * @param transactionID
     *            the id of the changeSet.
     * @param fileID
     *            the id of the file.
     * @param rev
     *            the revision item.
     * @throws SQLException
     */
    public void insertRevision(final int transactionID, final int fileID,
            final RevisionItem rev) throws SQLException {

        stmtRevision.setInt(1, fileID);
        stmtRevision.setString(2, rev.getRevision());
        stmtRevision.setInt(3, transactionID);
        stmtRevision.setTimestamp(4, rev.getTimestamp());
        // setInt cannot store SQL NULL, so Plus and Minus are always written even though those
        // columns are nullable.
        stmtRevision.setInt(5, rev.getPlusLines());
        stmtRevision.setInt(6, rev.getMinusLines());
        stmtRevision.setString(7, rev.getState());
        stmtRevision.setString(8, rev.getBranchPrefix());
        stmtRevision.setInt(9, rev.getPosition());
        stmtRevision.execute();
    }


    /**
     * Inserts a entry into the {@link Tables#TABLE_TAGS} table.
     *
     * First {@link #setupStmts() setupStmts} must be called!
     *
     * @param fileID
     *            the id of the file.
     * @param tagItem
     *            the tag item.
     * @throws SQLException
     */
    public void insertTag(final int fileID, final TagItem tagItem)
            throws SQLException {

        stmtTag.setInt(1, fileID);
        stmtTag.setString(2, tagItem.getTagName());
        stmtTag.setString(3, tagItem.getRevision());
        stmtTag.execute();
    }


    /**
     * Inserts a entry into the {@link Tables#TABLE_TRANSACTIONS} table.
     *
     * First {@link #setupStmts() setupStmts} must be called!
     *
     * @param transactionID
     *            the id of the transation.
     * @param rev
     *            the revision item.
     * @throws SQLException
     */
    public void insertTransaktion(final int transactionID,
            final RevisionItem rev) throws SQLException {
        stmtTransaction.setInt(1, transactionID);
        stmtTransaction.setString(2, rev.getAuthor());
        stmtTransaction.setString(3, rev.getMessage());
        stmtTransaction.setString(4, rev.getMessageMD5());
        stmtTransaction.setTimestamp(5, rev.getTimestamp());
        // A single revision has one timestamp, so it is used for both BeginTime and EndTime, and
        // the transaction is always marked as not noise with "N", which fits the VARCHAR(1)
        // IsNoise column.
        stmtTransaction.setTimestamp(6, rev.getTimestamp());
        stmtTransaction.setString(7, "N");
        stmtTransaction.execute();
    }


    /**
     * Inserts a entry into the {@link Tables#TABLE_TRANSACTIONS} table.
     *
     * First {@link #setupStmts() setupStmts} must be called!
     *
     * @param transactionID
     *            the id of the transation.
     * @param tx
     *            the transaction item.
     * @throws SQLException
     */
    public void insertTransaktion(final int transactionID,
            final TransactionItem tx) throws SQLException {
        stmtTransaction.setInt(1, transactionID);
        stmtTransaction.setString(2, tx.getAuthor());
        stmtTransaction.setString(3, tx.getMessage());
        stmtTransaction.setString(4, tx.getMessageMD5());
        // Unlike the RevisionItem overload, this one copies the begin and end times and the noise
        // flag from the transaction item itself.
        stmtTransaction.setTimestamp(5, tx.getBeginTime());
        stmtTransaction.setTimestamp(6, tx.getEndTime());
        stmtTransaction.setString(7, tx.getNoise());
        stmtTransaction.execute();
    }


    /**
     * Renames the given table.
     *
     * @param oldName
     *            the old tablename
     * @param newName
     *            the new tablename
     */
    public void renameTable(final String oldName, final String newName)
            throws SQLException {
        String query = new StringBuffer("ALTER TABLE ").append(oldName).append(
                " RENAME TO ").append(newName).toString();
        executeUpdate(query);
    }


    /** If false the writes must be commited manually. */
    public void setAutoCommit(final boolean b) throws SQLException {
        // With auto-commit off, none of the insert methods commit their writes; the caller has to
        // commit through the connection.
        connection.setAutoCommit(b);
    }


    /** Discards the writes made since auto-commit was turned off, if it is off. */
    public void rollback() throws SQLException {
        if (!connection.getAutoCommit()) {
            connection.rollback();
        }
    }


    /**
     * Updates the transaction for the given file and revision.
     *
     * @param fileID
     *            the fileID of the file.
     * @param revisionID
     *            the ID of the revision
     * @param tID
     *            the ID of the new transaction.
     * @throws SQLException
     */
    public void updateTxInRevision(final int fileID, final String revisionID,
            final int tID) throws SQLException {
        stmtUpdateTxInRevision.setInt(1, tID);
        stmtUpdateTxInRevision.setInt(2, fileID);
        stmtUpdateTxInRevision.setString(3, revisionID);
        stmtUpdateTxInRevision.execute();
    }


    /**
     * Creates a prepared statement to insert values in the table.
     *
     * @param tableName
     *            the tableName.
     * @param numberOfFields
     *            the number of elements to insert.
     * @return the created PreparedStatement.
     */
    private PreparedStatement createInsertStatement(final String tableName,
            final int numberOfFields) throws SQLException {
        StringBuffer query = new StringBuffer("INSERT INTO ")
                .append(tableName).append(" VALUES (");
        // Builds one placeholder per field; for example 3 gives "INSERT INTO t VALUES (?,?,?);".
        for (int i = 0; i < numberOfFields; i++) {
            if (i > 0) {
                query.append(",?");
            } else {
                query.append("?");
            }
        }
        query.append(");");
        return connection.prepareStatement(query.toString());
    }


    /**
     * Executes the specified query.
     *
     * @param query
     *            the query to execute.
     * @throws SQLException
     */
    public void executeUpdate(final String query) throws SQLException {
        // Every DDL and update string is passed to debugInfo before it runs, so a failing
        // statement can be traced in the debug output.
        MirrorPlugin.debugInfo(query);
        stmt.executeUpdate(query);

    }


    /**
     * Executes the specified query.
     *
     * @param query
     *            the query to execute.
     * @throws SQLException
     */
    public ResultSet executeQuery(final String query) throws SQLException {
        // The returned ResultSet belongs to the shared statement and is closed when that statement
        // runs its next query, so callers must read it fully before issuing another query.
        return stmt.executeQuery(query);
    }

}
