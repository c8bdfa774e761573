package org.bratenex.rose.ccvs.parser;

import org.bratenex.rose.ccvs.model.LogInfo;

/**
 * Turns raw cvs log output for a single file into a LogInfo model.
 */
public interface ILogParser {
    /**
     * Returns the parsed log information.
     * 
     * @param fileName name of the file associated with the log
     * @param output the log output from cvs used for parsing
     * @return log information or null if parsing failed
     */
    public LogInfo getLogInfo(String fileName, String output);
}
