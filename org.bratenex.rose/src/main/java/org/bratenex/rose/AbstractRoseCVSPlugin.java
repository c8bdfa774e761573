/*
 * Adds repository handling to the plugin base. initCVS stores the provider and opens it, setCVS
 * only stores it, and closeCVS closes whichever provider is currently held. A RepositoryException
 * from opening is rethrown as RosePluginException, so callers see one checked type.
 */
package org.bratenex.rose;

import org.bratenex.rose.ccvs.IRepositoryProvider;
import org.bratenex.rose.ccvs.RepositoryException;

public abstract class AbstractRoseCVSPlugin extends AbstractRosePlugin
        implements IRoseCVSPlugin {
    protected IRepositoryProvider cvs;

    /**
     * @param cvs
     * @throws RosePluginException
     * @see org.bratenex.rose.IRoseCVSPlugin#initCVS(org.bratenex.rose.ccvs.IRepositoryProvider)
     */
    public void initCVS(final IRepositoryProvider cvs)
            throws RosePluginException {
        this.cvs = cvs;
        try {
            cvs.open();
        } catch (RepositoryException e) {
            // The original RepositoryException is kept as the cause.
            throw new RosePluginException(e);
        }
    }

    /**
     * @param cvs
     * @see org.bratenex.rose.IRoseCVSPlugin#setCVS(org.bratenex.rose.ccvs.IRepositoryProvider)
     */
    public void setCVS(final IRepositoryProvider cvs) {
        this.cvs = cvs;
    }

    /**
     * @see org.bratenex.rose.IRoseCVSPlugin#closeCVS()
     */
    public void closeCVS() {
        // Throws NullPointerException if neither initCVS nor setCVS set a provider.
        cvs.close();
    }

}
