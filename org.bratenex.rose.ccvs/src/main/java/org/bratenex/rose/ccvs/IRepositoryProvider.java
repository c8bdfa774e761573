package org.bratenex.rose.ccvs;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.bratenex.rose.ccvs.listener.ILogOutputListener;
import org.bratenex.rose.ccvs.listener.IRepositoryContentListener;
import org.bratenex.rose.ccvs.parser.ILogParser;

/**
 * This interface is the API to access a repository.
 */
public interface IRepositoryProvider {

    /**
     * Checks out a revision of a file into a subdirectory of the temporary
     * folder called ".rose.tmp".
     * 
     * @param fileName
     *            name of file to be checked out
     * @param revision
     *            revision number of file to be checked out
     * @param monitor
     *            to check for canceled signal
     * @return the IFile object of the checked out file
     * @throws RepositoryException
     *             if anything goes wrong
     */
    IFile checkout(String fileName, String revision, IProgressMonitor monitor)
            throws RepositoryException;

    /**
     * Asks the repository provider to invoke "cvs log" for a specified file. For
     * each rcs-file the listener is called once.
     * 
     * @param listener
     *            to receive the results of "cvs log"
     * @param parser
     *            to parse the output of "cvs log" and construct a
     *            {@link org.bratenex.rose.ccvs.model.LogInfo}
     * @param fileName
     *            name of file to investigate
     * @param monitor
     *            to check for canceled signal
     * @throws RepositoryException
     *             if anything goes wrong
     */
    void getLogsForFile(ILogOutputListener listener, ILogParser parser,
            String fileName, IProgressMonitor monitor)
            throws RepositoryException;

    /**
     * Asks the repository provider to invoke "cvs log" recursively for all files
     * of the repository. For each rcs-file the listener is called once.
     * 
     * @param listener
     *            to receive the results of "cvs log"
     * @param parser
     *            to parse the output of "cvs log" and construct a
     *            {@link org.bratenex.rose.ccvs.model.LogInfo}
     * @param monitor
     *            to check for canceled signal
     * @throws RepositoryException
     *             if anything goes wrong
     */
    void getLogs(ILogOutputListener listener, ILogParser parser,
            IProgressMonitor monitor) throws RepositoryException;

    /**
     * Asks the repository provider to generate a list of all files present at
     * the repository.
     * 
     * @param listener
     *            to receive the list of all files
     * @param monitor
     *            to check for canceled signal
     * @throws RepositoryException
     *             if anything goes wrong
     */
    void getRepositoryContent(IRepositoryContentListener listener,
            IProgressMonitor monitor) throws RepositoryException;

    /**
     * Unmanages the given resource from the repository. The CVS meta data
     * associated with the file (like CVS/Entries etc.) are removed as well.
     * 
     * @param resource
     *            to unshare
     * @param monitor
     *            for progress information
     * @throws RepositoryException
     *             if anything goes wrong
     */
    void unshareResource(IResource resource, IProgressMonitor monitor)
            throws RepositoryException;

    /**
     * Opens a session to the repository provider.
     * 
     * @throws RepositoryException
     *             if anything goes wrong
     */
    void open() throws RepositoryException;

    /**
     * Closes the session to the repository provider. After invoking this method
     * you are not allowed to call other methods of this object.
     */
    void close();
}
