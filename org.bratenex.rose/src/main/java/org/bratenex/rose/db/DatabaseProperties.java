package org.bratenex.rose.db;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a database system, such as its spelling of the column types.
 */
public class DatabaseProperties {

    /**
     * PostgreSQL, the database whose SQL the Rose plug-ins write.
     */
    public static final DatabaseProperties POSTGRESQL = new DatabaseProperties(
            new String[][] {{"INT", "INTEGER"}, {"TEXT", "TEXT"},
                    {"VARCHAR", "VARCHAR"}, {"TIMESTAMP", "TIMESTAMP"}});

    /**
     * Keys are the generic type names and values are the database's spellings; a repeated key
     * keeps the last pair.
     */
    private final Map typeMapping = new HashMap();

    private DatabaseProperties(final String[][] types) {
        for (int i = 0; i < types.length; i++) {
            typeMapping.put(types[i][0], types[i][1]);
        }
    }

    /**
     * Returns the database's name for a generic column type.
     *
     * @param type
     *            INT, TEXT, VARCHAR or TIMESTAMP
     * @return the type as the database spells it
     */
    public String getTypeMapping(final String type) {
        // The lookup is exact and case-sensitive, so "int" or an unknown type gives null.
        return (String) typeMapping.get(type);
    }
}
