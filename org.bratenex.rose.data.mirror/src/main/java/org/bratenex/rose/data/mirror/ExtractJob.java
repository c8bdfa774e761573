/*
 * Mirrors a CVS repository into database tables as a background Eclipse job, in two phases. The
 * first phase walks the repository content only to count files, and that count sizes the progress
 * of the second phase. The second phase streams log output through a parser whose callbacks insert
 * directories, files, branches, tags, transactions and revisions. File and transaction ids
 * continue from the current maxima in the tables and are held in mutable counters shared with the
 * anonymous listeners. A failed insert logs a warning and marks the monitor cancelled instead of
 * throwing, so the job ends with a cancel status.
 */
package org.bratenex.rose.data.mirror;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.bratenex.rose.ccvs.IRepositoryProvider;
import org.bratenex.rose.ccvs.RepositoryException;
import org.bratenex.rose.ccvs.listener.AbstractLogOutputListener;
import org.bratenex.rose.ccvs.listener.IRepositoryContentListener;
import org.bratenex.rose.ccvs.model.BranchItem;
import org.bratenex.rose.ccvs.model.LogInfo;
import org.bratenex.rose.ccvs.model.RevisionItem;
import org.bratenex.rose.ccvs.model.TagItem;
import org.bratenex.rose.ccvs.parser.DefaultLogParser;
import org.bratenex.rose.data.mirror.db.DatabaseOperations;
import org.bratenex.rose.data.mirror.db.Tables;

/**
 * An Eclipse Job that mirrors the cvs log data into the database.
 *
 */
public class ExtractJob extends Job {
    /**
     * The work value for this job.
     */
    public static final int WORK = 200;

    /**
     * Table access used by both listeners; run reads it through the final local db.
     */
    private DatabaseOperations dbOperations;

    /**
     * Walked for content, then read for logs; closed only when both phases finish without a
     * RepositoryException.
     */
    private IRepositoryProvider cvs;

    /**
     * Creates a new extract job with the given parameters.
     *
     * @param dbOperations
     *            The {@link org.bratenex.rose.data.mirror.db.DatabaseOperations}
     *            data operations.
     * @param cvs
     *            The cvs repository provider.
     */
    public ExtractJob(final DatabaseOperations dbOperations,
            final IRepositoryProvider cvs) {
        super("Mirror CVS repository into database");
        this.dbOperations = dbOperations;
        this.cvs = cvs;
    }

    /**
     * {@inheritDoc}
     */
    protected IStatus run(final IProgressMonitor monitor) {

        try {

            // Total work of 200 is split into 25 units for counting (0.125 * 200) and 175 for
            // reading logs (0.875 * 200).
            monitor.beginTask("Mirror repository", WORK);
            final SubProgressMonitor pm = new SubProgressMonitor(monitor, (int) (0.125 * WORK));
            // The size is UNKNOWN because the number of files is known only after the walk ends.
            pm.beginTask("Get repository content", IProgressMonitor.UNKNOWN);
            // The counter sits in a holder object because anonymous classes can only capture final
            // locals; the listener increments it and phase two uses it as its task size.
            final MyInteger files = new MyInteger();
            final DatabaseOperations db = dbOperations;
            cvs.getRepositoryContent(new IRepositoryContentListener() {
                public void doFile(final String fileName) {
                    files.i++;
                    pm.subTask(new StringBuffer(String.valueOf(files.i))
                        .append(" files").toString());
                    pm.worked(1);
                }

                // Deleted files are counted the same as live ones, so they add to the second
                // phase's total.
                public void doDeletedFile(final String fileName) {
                    files.i++;
                    pm.subTask(new StringBuffer(String.valueOf(files.i))
                            .append(" files").toString());
                    pm.worked(1);
                }

                // Directories are not counted; phase two inserts them as log entries name them.
                public void doDirectory(final String directoryName) {
                }
            }, pm);

            pm.done();
            final SubProgressMonitor pm2 = new SubProgressMonitor(monitor, (int) (0.875 * WORK));
            // Each doLog calls worked(1), so one log entry per counted file fills this task.
            pm2.beginTask("Get log messages", files.i);
            // Counters start at the current table maxima (0 when a table is empty or cannot be
            // queried), so new rows follow existing ones: with a maximum FileID of 40, the first
            // new file gets 41.
            final MyInteger fileID = new MyInteger(
                    getFileId());
            final MyInteger transactionID = new MyInteger(
                    getTransaktionId());
            cvs.getLogs(new AbstractLogOutputListener() {
                // Names of directories already inserted in this run, so each directory is inserted
                // once.
                private TreeSet directories = new TreeSet();

                // Branches, tags and revisions attach to fileID.i, the id of the file last
                // inserted by doLog, so the parser must deliver a file's log before these items.
                public void doBranch(final BranchItem branch) {
                    try {
                        db.insertBranch(fileID.i, branch);
                    } catch (SQLException e) {
                        // A failure cancels and logs instead of throwing, because the listener
                        // method does not declare SQLException.
                        pm2.setCanceled(true);
                        MirrorPlugin.logException(e, IStatus.WARNING);
                    }
                }

                public void doLog(final LogInfo logInfo) {
                    try {
                        pm2.subTask(logInfo.getFileName());
                        pm2.worked(1);
                        String directoryName = logInfo.getDirectoryName();
                        if (!directories.contains(directoryName)) {
                            try {
                                db.insertDirectory(directoryName);
                            } catch (SQLException e) {
                                pm2.setCanceled(true);
                                MirrorPlugin.logException(e, IStatus.WARNING);
                            }
                            // The name is recorded even when its insert failed, so a failing
                            // directory is attempted only once.
                            directories.add(directoryName);
                        }
                        // The pre-increment gives the new file the next id, which then stays
                        // current for that file's following callbacks.
                        db.insertFile(++fileID.i, logInfo);
                    } catch (SQLException e) {
                        pm2.setCanceled(true);
                        MirrorPlugin.logException(e, IStatus.WARNING);
                    }
                }

                public void doRevision(final RevisionItem revision) {
                    try {
                        // Each revision gets its own new transaction id, and the revision row
                        // links that transaction to the current file; GroupJob later merges
                        // revisions into shared transactions.
                        db.insertTransaktion(++transactionID.i, revision);
                        db.insertRevision(transactionID.i, fileID.i, revision);
                    } catch (SQLException e) {
                        pm2.setCanceled(true);
                        MirrorPlugin.logException(e, IStatus.WARNING);
                    }
                }

                public void doTag(final TagItem tag) {
                    try {
                        db.insertTag(fileID.i, tag);
                    } catch (SQLException e) {
                        pm2.setCanceled(true);
                        MirrorPlugin.logException(e, IStatus.WARNING);
                    }
                }
            }, new DefaultLogParser(), pm2);
            pm2.done();
            // Skipped when a RepositoryException is thrown; the caller closes the provider after
            // the job on every path.
            cvs.close();
        } catch (RepositoryException e) {
            // A repository failure is logged and also returned as an ERROR status carrying the
            // exception.
            MirrorPlugin.logException(e, IStatus.WARNING);
            return new Status(IStatus.ERROR, MirrorPlugin.ID, e.getMessage(), e);
        }

        // A repository failure is an error; otherwise OK unless the monitor was cancelled,
        // including a cancel set by a failed insert.
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    /**
     * MAX over an empty table is SQL NULL, which getInt reads as 0; any SQLException also leaves
     * 0, so numbering then starts at 1.
     */
    private int getTransaktionId() {
        String transactionTable = dbOperations.getTableName(Tables.TABLE_TRANSACTIONS);
        int maxTransaktionID = 0;
        try {
            String query = new StringBuffer("SELECT MAX(TransaktionID) FROM ")
                    .append(transactionTable).toString();
            ResultSet rset = dbOperations.executeQuery(query);
            // The result of next() is not checked, since an aggregate query without GROUP BY
            // yields exactly one row.
            rset.next();
            maxTransaktionID = rset.getInt(1);
            rset.close();
        } catch (SQLException e) {
            // Keep 0 if the table cannot be queried
        }
        return maxTransaktionID;
    }

    /**
     * Same rule as getTransaktionId, for FileID: 0 on an empty table or a failed query.
     */
    private int getFileId() {
        String fileTable = dbOperations.getTableName(Tables.TABLE_FILES);
        int maxFileID = 0;
        try {
            String query = new StringBuffer("SELECT MAX(FileID) FROM ")
                    .append(fileTable).toString();
            ResultSet rset = dbOperations.executeQuery(query);
            rset.next();
            maxFileID = rset.getInt(1);
            rset.close();
        } catch (SQLException e) {
            // Keep 0 if the table cannot be queried
        }
        return maxFileID;
    }

    /**
     * Mutable int holder; its public field lets the listener classes update a counter that run
     * reads afterwards.
     */
    private class MyInteger {
        public MyInteger() {

        }

        public MyInteger(int i) {
            this.i = i;
        }

        public int i = 0;
    }
}
