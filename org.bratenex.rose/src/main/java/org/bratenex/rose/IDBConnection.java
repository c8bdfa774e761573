package org.bratenex.rose;

import org.bratenex.rose.db.DatabaseProvider;

/**
 * Lifecycle for a database user: init before use, close afterwards to end the registration.
 */
public interface IDBConnection {

    /**
     * Initalizes the connection.
     *
     * @param db
     *            the db
     * @throws RosePluginException
     *             if something goes wrong
     */
    void init(DatabaseProvider db) throws RosePluginException;

    /**
     * Closes the connection.
     *
     * @throws RosePluginException
     *             if something goes wrong
     */
    void close() throws RosePluginException;

}
