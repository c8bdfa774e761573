package org.bratenex.rose.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.bratenex.rose.IDBConnection;
import org.bratenex.rose.RosePluginException;

/**
 * Shares one JDBC connection to a database among its registered users. The connection is opened
 * when it is first asked for and closed when the last user deregisters.
 */
public class DatabaseProvider {

    private final DBConnectionProperties properties;

    /**
     * This is a set, so registering the same user twice counts once, and a single deregistration
     * removes it.
     */
    private final Set users = new HashSet();

    private Connection connection = null;

    /**
     * Creates a provider for the database.
     *
     * @param properties
     *            where the database is
     */
    public DatabaseProvider(final DBConnectionProperties properties) {
        this.properties = properties;
    }

    public DBConnectionProperties getConnectionProperties() {
        return properties;
    }

    /**
     * @param user
     *            an object that will use the connection
     */
    public synchronized void registerUser(final IDBConnection user) {
        users.add(user);
    }

    /**
     * Closes the connection when the last user is gone.
     *
     * @param user
     *            an object that no longer uses the connection
     * @throws RosePluginException
     *             if the connection cannot be closed
     */
    public synchronized void deRegisterUser(final IDBConnection user)
            throws RosePluginException {
        users.remove(user);
        // A connection opened while no user was registered stays open until some deRegisterUser
        // call finds the set empty.
        if (users.isEmpty() && connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new RosePluginException(e);
            } finally {
                // This is cleared even when close fails, so the next getConnection opens a new
                // connection instead of returning the old one.
                connection = null;
            }
        }
    }

    /**
     * @return the shared connection, opened if there is none
     * @throws SQLException
     *             if the database cannot be reached
     */
    public synchronized Connection getConnection() throws SQLException {
        // A connection closed elsewhere is replaced here rather than handed out again.
        if (connection == null || connection.isClosed()) {
            try {
                // Registers the driver, which the bundle class loader sees.
                Class.forName("org.postgresql.Driver");
            } catch (ClassNotFoundException e) {
                throw new SQLException(e);
            }
            connection = DriverManager.getConnection(properties.getUrl(),
                    properties.getUser(), properties.getPassword());
        }
        return connection;
    }
}
