package org.bratenex.rose.data.entities.db;

/**
 * Database table configuration of the entities plug-in.
 */
public class Tables {
    /**
     * Table name.
     */
    public static final String TABLE_ENTITIES = "Entities";

    /**
     * Table name.
     */
    public static final String TABLE_CHANGED_ENTITIES = "Changed_Entities";

    /**
     * Table name.
     */
    public static final String TABLE_REVISIONS = "CVS_Revisions";

    /**
     * Table name.
     */
    public static final String TABLE_FILES = "CVS_Files";

    /**
     * List of all table names.
     */
    public static final String ALL_TABLES[] = new String[] {
            Tables.TABLE_CHANGED_ENTITIES, Tables.TABLE_ENTITIES, };

    /**
     * Prefix of the tables.
     */
    public static final String PREFIX_CVS = "CVS_";
}
