/*
 * Base for objects that use a DatabaseProvider: init stores the provider and registers this object
 * with it, and close deregisters it. Call init before close.
 */
package org.bratenex.rose;

import org.bratenex.rose.db.DatabaseProvider;

public abstract class AbstractDBConnection implements IDBConnection {
    protected DatabaseProvider db = null;

    /**
     * @param db
     * @throws RosePluginException
     * @see org.bratenex.rose.IDBConnection#init(org.bratenex.rose.db.DatabaseProvider)
     */
    public void init(final DatabaseProvider db)
            throws RosePluginException {
        this.db = db;
        db.registerUser(this);
    }

    /**
     * @throws RosePluginException
     * @see org.bratenex.rose.IDBConnection#close()
     */
    public void close() throws RosePluginException {
        // Uses the provider stored by init, so calling close before init fails on a null db.
        db.deRegisterUser(this);
    }

}
