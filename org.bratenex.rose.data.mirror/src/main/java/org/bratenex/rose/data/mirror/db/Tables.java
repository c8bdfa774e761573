package org.bratenex.rose.data.mirror.db;

/**
 * This class contains constants for the database provider.
 *
 * @see Tables#PREFIX_CVS
 * @see Tables#ALL_TABLES
 * @see Tables#TABLE_BRANCHES
 * @see Tables#TABLE_DIRECTORIES
 * @see Tables#TABLE_FILES
 * @see Tables#TABLE_REVISIONS
 * @see Tables#TABLE_TAGS
 * @see Tables#TABLE_TRANSACTIONS
 *
 */
public class Tables {

    /**
     * The table for the branches.
     */
    public static final String TABLE_BRANCHES = "Branches";

    /**
     * The table for the directories.
     */
    public static final String TABLE_DIRECTORIES = "Directorys";

    /**
     * The table for files.
     */
    public static final String TABLE_FILES = "Files";

    /**
     * The table for the Revisions.
     */
    public static final String TABLE_REVISIONS = "Revisions";

    /**
     * The table for tags.
     */
    public static final String TABLE_TAGS = "Tags";

    /**
     * The table for transactions.
     */
    public static final String TABLE_TRANSACTIONS = "Transactions";

    /**
     * All tables.
     */
    public static final String[] ALL_TABLES = {TABLE_BRANCHES, TABLE_TAGS,
            TABLE_REVISIONS, TABLE_TRANSACTIONS, TABLE_FILES, TABLE_DIRECTORIES};

    /**
     * Prefix for all mirror tables.
     */
    public static final String PREFIX_CVS = "CVS_";
}
