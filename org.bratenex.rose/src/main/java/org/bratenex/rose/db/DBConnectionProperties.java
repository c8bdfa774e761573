package org.bratenex.rose.db;

/**
 * Where a database is and how to log in to it.
 */
public class DBConnectionProperties {

    /**
     * All three values are fixed at construction and may be null; nothing here checks them.
     */
    private final String url;

    private final String user;

    private final String password;

    /**
     * Creates the properties of a connection.
     *
     * @param url
     *            the JDBC URL of the database
     * @param user
     *            the user name
     * @param password
     *            the password
     */
    public DBConnectionProperties(final String url, final String user,
            final String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @return the properties of the database system behind the URL
     */
    public DatabaseProperties getDatabaseProperties() {
        // Every URL gets the PostgreSQL properties; the URL itself is not looked at.
        return DatabaseProperties.POSTGRESQL;
    }
}
