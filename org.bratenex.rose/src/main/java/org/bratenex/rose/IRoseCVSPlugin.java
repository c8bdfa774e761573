package org.bratenex.rose;

import org.bratenex.rose.ccvs.IRepositoryProvider;

/**
 * Plugin that also reads from a repository provider, which must be set or opened before the job
 * runs.
 */
public interface IRoseCVSPlugin extends IRosePlugin {
    
    /**
     * Initialises the CCVS and open the repository.
     * @param cvs
     *                The CCVS.

     * @throws RosePluginException
     *                 If something goes wrong.
     */
    void initCVS(IRepositoryProvider cvs) throws RosePluginException;
    
    /**
     * Sets the IRepositoryProvider.
     * @param cvs
     *              The CCVS.
     */
    void setCVS(IRepositoryProvider cvs);
    
    /**
     * Closes the repository.
     */
    void closeCVS();
    
    
}
