package org.bratenex.rose.ccvs.listener;

import org.bratenex.rose.ccvs.model.LogInfo;

/**
 * This interface determines the basic log output.
 */
public interface ILogOutputListener {

    /**
     * Handles the passed {@link LogInfo} object.
     * 
     * @param logInfo
     *            contains the log information for one particular file.
     */
    void doLogInfo(final LogInfo logInfo);
}
