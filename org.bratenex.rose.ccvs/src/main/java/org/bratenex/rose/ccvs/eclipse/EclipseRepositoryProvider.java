package org.bratenex.rose.ccvs.eclipse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSTag;
import org.eclipse.team.internal.ccvs.core.ICVSFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.client.Checkout;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Command.GlobalOption;
import org.eclipse.team.internal.ccvs.core.client.Command.LocalOption;
import org.eclipse.team.internal.ccvs.core.client.Log;
import org.eclipse.team.internal.ccvs.core.client.Session;
import org.eclipse.team.internal.ccvs.core.client.listeners.ICommandOutputListener;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.team.internal.ccvs.core.util.KnownRepositories;
import org.bratenex.rose.ccvs.CCVSPlugin;
import org.bratenex.rose.ccvs.IRepositoryProvider;
import org.bratenex.rose.ccvs.RepositoryException;
import org.bratenex.rose.ccvs.listener.ILogOutputListener;
import org.bratenex.rose.ccvs.listener.IRepositoryContentListener;
import org.bratenex.rose.ccvs.model.LogInfo;
import org.bratenex.rose.ccvs.parser.ILogParser;

/**
 * This class is the Eclipse specific variant to access a repository. It assumes
 * that the project is associated with a repository already.
 */
public class EclipseRepositoryProvider implements IRepositoryProvider {

    /**
     * System temporary directory; checkouts are placed in a private "rose..."
     * subdirectory of it, made for each provider.
     */
    private static final String TMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * The private directory on disk that ".rose.tmp" links to.
     */
    private File actualTmp;

    /**
     * Pattern used to detect the name of a file in a CVS logfile.
     */
    final static Pattern CVS_RCS = Pattern.compile("RCS file: (.+),v");

    /**
     * Pattern used to detect the end of the log section for one file.
     */
    final static Pattern CVS_TERMINATOR = Pattern.compile("={77}");

    /**
     * Used to split text into lines.
     */
    final static String LINE_SEP = System.getProperty("line.separator");

    /**
     * Session used for all operations to the repository.
     */
    private Session session;

    /**
     * Project with an associated repository.
     */
    private IProject project;

    /**
     * CVS folder used for logging, the root, to be more precise.
     */
    private ICVSFolder cvsFolder;

    /**
     * Location of the repository.
     */
    private ICVSRepositoryLocation repository;

    /**
     * Creates the repository provider. Requires that the given {@link IProject}
     * is already shared with a repository.
     * 
     * @param project
     *            with an associated repository
     * @throws RepositoryException
     *             if anything goes wrong
     */
    public EclipseRepositoryProvider(IProject project)
            throws RepositoryException {
        try {
            this.project = project;
            this.cvsFolder = CVSWorkspaceRoot.getCVSFolderFor(project);
            String root = cvsFolder.getFolderSyncInfo().getRoot();
            repository = KnownRepositories.getInstance().getRepository(root);
            this.session = new Session(repository, cvsFolder);

            // The directory must exist on disk before the workspace link points at it; a new one
            // of this user's alone, so no directory that is already there is used.
            actualTmp = Files.createTempDirectory(new File(TMP_DIR).toPath(), "rose").toFile();

            // Link the temporary folder to the system temporary directory, or
            // create it as a plain folder if linking did not succeed. A link left
            // behind by an earlier provider is pointed at the new directory.
            IFolder roseTmp = project.getFolder(".rose.tmp");
            if (!roseTmp.exists() || roseTmp.isLinked()) {
                try {
                    roseTmp.createLink(new Path(actualTmp.getAbsolutePath()),
                            IResource.REPLACE, null);
                } catch (CoreException e) {
                    CCVSPlugin.logWarning(e.getMessage(), e);
                }
            }
            if (!roseTmp.exists()) {
                roseTmp.create(false, true, null);
            }
        } catch (CVSException e) {
            // CVS failures abort construction.
            throw new RepositoryException(e);
        } catch (CoreException | IOException e) {
            // Failures while preparing ".rose.tmp" are only logged; the object is still
            // constructed and log queries work without it.
            CCVSPlugin.logWarning(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public IFile checkout(String fileName, String revision,
            IProgressMonitor monitor) throws RepositoryException {
        try {
            CVSTag revisionTag = new CVSTag(revision, CVSTag.VERSION);

            // For "mod/src/A.java" this is the folder ".rose.tmp/mod/src".
            IFolder folder = project.getFolder(".rose.tmp").getFolder(
                    new File(fileName).getParent());
            IPath targetDirectory = folder.getFullPath().removeFirstSegments(1);
            // The target folder chain is created in the workspace before CVS writes into it.
            myCreateFolder(folder, true, true, null);
            String targetDirectoryName = targetDirectory.toString();
            if (targetDirectoryName.startsWith("/")) {
                targetDirectoryName = targetDirectoryName.substring(1);
            }
            // DO_NOT_SHORTEN keeps the full repository path and the directory option roots it at
            // ".rose.tmp", so the file lands at ".rose.tmp/<fileName>", which is what gets
            // returned below.
            Command.CHECKOUT.execute(session, new GlobalOption[0],
                    new LocalOption[] { Checkout.DO_NOT_SHORTEN,
                            Checkout.makeDirectoryNameOption(".rose.tmp"),
                            Command.makeTagOption(revisionTag) },
                    new String[] { fileName },
                    new ICommandOutputListener() {
                        public IStatus messageLine(String line,
                                ICVSRepositoryLocation location,
                                ICVSFolder commandRoot, IProgressMonitor monitor) {
                            // Standard output of the checkout is ignored; only the checked out
                            // file matters.
                            return OK;
                        }

                        public IStatus errorLine(String line,
                                ICVSRepositoryLocation location,
                                ICVSFolder commandRoot, IProgressMonitor monitor) {
                            // Error lines are only logged for debugging and never fail the
                            // checkout.
                            CCVSPlugin.debugInfo(line);
                            return OK;
                        }
                    },
                    monitor);
            // Returns a handle only; the file need not exist if the server sent nothing.
            return project.getFolder(".rose.tmp").getFile(new Path(fileName));
        } catch (CVSException e) {
            throw new RepositoryException("Failed to checkout revision "
                    + revision + " of file " + fileName, e);
        } catch (CoreException e) {
            throw new RepositoryException("Failed to checkout revision "
                    + revision + " of file " + fileName, e);
        }

    }

    /**
     * Creates a folder together with all missing parent folders.
     * 
     * @param folder
     *            to be created
     * @param force
     *            if true, the folder will be forcefully created
     * @param local
     *            if true, the folder will be made local
     * @param progress
     *            a progress monitor, or null if progress reporting and
     *            cancellation are not desired
     * 
     * @exception CoreException
     *                if creating a folder fails
     */
    private void myCreateFolder(IFolder folder, boolean force, boolean local,
            IProgressMonitor progress) throws CoreException {
        IContainer parent = folder.getParent();
        if (!parent.exists()) {
            // Recursion stops at the first parent that is not a folder, such as the project; if
            // that parent is missing, the create below throws.
            if (parent instanceof IFolder) {
                myCreateFolder((IFolder) parent, force, local, progress);
            }
        }
        if (!folder.exists()) {
            folder.create(force, local, progress);
        }
    }

    /**
     * Iterates over the output of {@link Command#LOG}, constructs the
     * {@link LogInfo} objects and propagates them to the consumer of type
     * {@link ILogOutputListener}.
     */
    private class DefaultLogOutputListener implements ICommandOutputListener {

        /**
         * Computed when the listener is created, from the repository set in the constructor.
         */
        final int POS = repository.getRootDirectory().length();

        String fileName = null;

        StringBuffer content = null;

        private ILogOutputListener listener = null;

        private ILogParser parser = null;

        public DefaultLogOutputListener(ILogOutputListener listener,
                ILogParser parser) {
            this.listener = listener;
            this.parser = parser;
        }

        public IStatus messageLine(String line, ICVSRepositoryLocation location,
                ICVSFolder commandRoot, IProgressMonitor monitor) {
            Matcher mRCS = CVS_RCS.matcher(line);
            // matches() requires the whole line, so only a line of exactly 77 '=' ends a file's
            // section.
            Matcher mTerminator = CVS_TERMINATOR.matcher(line);
            // An RCS line always starts a fresh buffer, so each file's section is collected
            // separately.
            if (mRCS.matches()) {
                content = new StringBuffer(4000);
                content.append(line);
                content.append(LINE_SEP);
                // Strips the repository root and any Attic segment, so deleted files get their
                // live path: with root "/cvsroot", the line "RCS file:
                // /cvsroot/mod/Attic/A.java,v" yields "/mod/A.java".
                fileName = mRCS.group(1).substring(POS).replaceFirst(
                        "/Attic/", "/");
            } else if (mTerminator.matches()) {
                content.append(line);
                content.append(LINE_SEP);
                // The parser receives the whole section, from the RCS line through the terminator
                // line.
                LogInfo logInfo = parser.getLogInfo(fileName, content
                        .toString());
                listener.doLogInfo(logInfo);
            } else {
                // Lines arriving before the first RCS line are dropped because no buffer exists
                // yet.
                if (content != null) {
                    content.append(line);
                    content.append(LINE_SEP);
                }
            }
            return ICommandOutputListener.OK;
        }

        public IStatus errorLine(String line, ICVSRepositoryLocation location,
                ICVSFolder commandRoot, IProgressMonitor monitor) {
            return ICommandOutputListener.OK;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void getLogsForFile(ILogOutputListener listener, ILogParser parser,
            String fileName, IProgressMonitor monitor)
            throws RepositoryException {
        try {
            // Only the named file is logged, but the same listener and parser are used.
            Command.LOG.execute(session, new GlobalOption[0],
                    new LocalOption[0], new String[] { fileName },
                    new DefaultLogOutputListener(listener, parser), monitor);
        } catch (CVSException e) {
            throw new RepositoryException("Failed to get log for file "
                    + fileName, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void getLogs(ILogOutputListener listener, ILogParser parser,
            IProgressMonitor monitor) throws RepositoryException {
        try {
            // Runs on the root CVS folder, so logs for the whole tree are reported, one LogInfo
            // per rcs-file.
            Command.LOG.execute(session, new GlobalOption[0],
                    new LocalOption[0], new ICVSResource[] { cvsFolder },
                    new DefaultLogOutputListener(listener, parser), monitor);
        } catch (CVSException e) {
            throw new RepositoryException("Failed to get all logs", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void getRepositoryContent(final IRepositoryContentListener listener, IProgressMonitor monitor)
            throws RepositoryException {
        try {
            // "cvs log -R" on each subdirectory: only the rcs-file names and
            // the directory names are reported.
            Command.LOG.execute(session, new GlobalOption[0], new LocalOption[] { Log.RCS_FILE_NAMES_ONLY },
                    new ICVSResource[] { cvsFolder }, new ICommandOutputListener() {
                        // For a folder synced to repository "mod" this is "/mod/" on Unix, the
                        // prefix every reported directory is built on.
                        final String MODULE = File.separator
                                + cvsFolder.getFolderSyncInfo().getRepository() + File.separator;

                        final String ROOT = repository.getRootDirectory();

                        final int POS = ROOT.length();

                        public IStatus messageLine(String line, ICVSRepositoryLocation location,
                                ICVSFolder commandRoot, IProgressMonitor monitor) {
                            // Only lines carrying an rcs-file path under the repository root name
                            // a file; all other output is skipped.
                            if (line.startsWith(ROOT)) {
                                String fileName = line.substring(POS);
                                // Files kept in an Attic are reported as deleted, with the Attic
                                // segment removed from their path.
                                if (fileName.indexOf("/Attic/") < 0) {
                                    listener.doFile(fileName);
                                } else {
                                    listener.doDeletedFile(fileName
                                            .replaceFirst("/Attic/", "/"));
                                }
                            }
                            return ICommandOutputListener.OK;
                        }

                        public IStatus errorLine(String line, ICVSRepositoryLocation location,
                                ICVSFolder commandRoot, IProgressMonitor monitor) {
                            // Directory names are reported on the error stream.
                            if (line.startsWith("cvs log: Logging ")) {
                                // 17 is the length of "cvs log: Logging ", so "cvs log: Logging
                                // src/ui" gives "src/ui"; "." stands for the module root and maps
                                // to an empty suffix, so MODULE alone is reported.
                                String directory = line.substring(17);
                                directory = directory.equals(".") ? "" : directory + File.separator;
                                listener.doDirectory(MODULE + directory);
                            }
                            return ICommandOutputListener.OK;
                        }
                    },
                    monitor);
        } catch (CVSException e) {
            throw new RepositoryException("Failed to get repository content", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void unshareResource(IResource resource, IProgressMonitor progress)
            throws RepositoryException {
        ICVSResource cvsResource = CVSWorkspaceRoot.getCVSResourceFor(resource);
        try {
            // Drops the CVS sync information for the resource, including metadata such as
            // CVS/Entries.
            cvsResource.unmanage(progress);
        } catch (CVSException e) {
            throw new RepositoryException("Failed to unshare resource", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void open() throws RepositoryException {
        try {
            // Opening cannot be cancelled because no caller monitor is passed.
            session.open(new NullProgressMonitor());
        } catch (CVSException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        // The session is closed first; the object must not be used after this.
        session.close();

        IFolder roseTmp = project.getFolder(".rose.tmp");

        try {
            // CVS metadata is removed first; a failure is only logged so the remaining cleanup
            // still runs.
            unshareResource(roseTmp, null);
        } catch (RepositoryException e) {
            CCVSPlugin.logException(e, IStatus.WARNING);
        }

        // Get rid of our temporary files and directories.
        try {
            // Forced delete, keeping no local history.
            roseTmp.delete(true, false, null);
        } catch (CoreException e) {
            CCVSPlugin.logException(e, IStatus.WARNING);
        }

        // Deleting a linked folder from the workspace removes only the link, so the directory on
        // disk is removed separately.
        if (actualTmp != null) {
            deleteAllDirsAndFiles(actualTmp);
        }
    }

    /**
     * Recursively deletes all files and directories. Use with care!
     * 
     * @param dir
     *            to delete. If this is a file, then it gets deleted as well.
     */
    public static void deleteAllDirsAndFiles(File dir) {
        // Children are deleted first because File.delete fails on a non-empty directory. A link
        // is deleted itself, never what it points at.
        if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteAllDirsAndFiles(new File(dir, children[i]));
            }
        }

        // Failures are silent; File.delete only returns false.
        dir.delete();
    }

    /**
     * Local CVS option with a freely chosen option string and argument.
     */
    public static class RoseOption extends LocalOption {
        public RoseOption(String option) {
            super(option);
        }

        public RoseOption(String option, String argument) {
            super(option, argument);
        }
    }
}
