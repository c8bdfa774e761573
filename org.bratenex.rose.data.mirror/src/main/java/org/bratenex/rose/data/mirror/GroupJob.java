/*
 * Merges per-revision transaction rows into commit-level transactions. It copies the transaction
 * table into a _TMP table, recreates an empty transaction table, and reads revisions joined to
 * their old transactions, sorted by author, message hash, message and time. A new group starts
 * whenever the author or hash changes, the gap to the previous revision exceeds 200000 ms, or a
 * file repeats within the group. Each revision is pointed at its group's new id, numbered after
 * the old maximum, and each finished group is inserted with begin and end times. The revision
 * foreign key is dropped during the rewrite and added again at the end.
 */
package org.bratenex.rose.data.mirror;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.bratenex.rose.ccvs.model.TransactionItem;
import org.bratenex.rose.data.mirror.db.DatabaseOperations;
import org.bratenex.rose.data.mirror.db.Tables;

/**
 * An Eclipse Job that groups commited revision items into transactions.
 *
 */
public class GroupJob extends Job {
    /**
     * The work value for this job.
     */
    public static final int WORK = 50;

    private DatabaseOperations dbOperations;

    /**
     * Creates a new group job with the given parameters.
     *
     * @param dbOperations
     *            The {@link org.bratenex.rose.data.mirror.db.DatabaseOperations}
     *            data operations.
     */
    public GroupJob(final DatabaseOperations dbOperations) {
        super("Group revisions to transactions");
        this.dbOperations = dbOperations;
    }

    /**
     * {@inheritDoc}
     */
    protected IStatus run(final IProgressMonitor monitor) {

        try {

            // Work of 50 is split into 5 units for counting, 5 for the query and 40 for grouping.
            monitor.beginTask("Infer transactions", WORK);

            final String revisionTable = dbOperations.getTableName(Tables.TABLE_REVISIONS);
            final String transactionTable = dbOperations
                    .getTableName(Tables.TABLE_TRANSACTIONS);
            String tmpTable = new StringBuffer(transactionTable).append("_TMP")
                    .toString();
            String query = null;
            ResultSet rset = null;

            SubProgressMonitor pm = new SubProgressMonitor(monitor, 5);
            pm.beginTask("Count transactions", IProgressMonitor.UNKNOWN);
            // New ids start above the old maximum so they cannot collide with old ids that
            // revisions still hold during the rewrite: with a maximum of 100, the first group gets
            // 101.
            query = new StringBuffer("SELECT MAX(TransaktionID) FROM ")
                    .append(transactionTable).toString();
            rset = dbOperations.executeQuery(query);
            rset.next();
            int maxTransaktionID = rset.getInt(1);
            rset.close();
            pm.done();

            // The foreign key must go first, because the transaction table is dropped and
            // recreated while revisions still reference it.
            dbOperations.dropConstraint(revisionTable, new StringBuffer(
                    revisionTable).append("_t_fkey").toString());
            // A copy left by an earlier failed run is removed so SELECT ... INTO can create it
            // again.
            if (dbOperations.existsTable(tmpTable)) {
                dbOperations.dropTable(tmpTable);
            }
            // SELECT ... INTO creates the copy as a new table; the join below reads old messages
            // and times from it after the original is dropped.
            query = new StringBuffer("SELECT * INTO ").append(tmpTable).append(
                    " FROM ").append(transactionTable).toString();
            dbOperations.executeUpdate(query);
            if (dbOperations.existsTable(transactionTable)) {
                dbOperations.dropTable(transactionTable);
            }
            String[] columnList = new String[] { "TransaktionID" };
            dbOperations.addConstraintUnique(new StringBuffer(tmpTable)
                    .append("_unique").toString(), tmpTable, columnList);
            dbOperations.createTableTransactions(transactionTable);
            pm = new SubProgressMonitor(monitor, 5);
            pm.beginTask("Get transactions", IProgressMonitor.UNKNOWN);
            // The sort places revisions with the same author and message next to each other in
            // time order, so a single pass can split them into groups.
            query = new StringBuffer(
                    "SELECT FileID, RevisionID, MessageMD5, Message, Author, CheckinTime FROM ")
                    .append(revisionTable).append(" r JOIN ").append(tmpTable)
                    .append(" t ").append("ON t.TransaktionID = r.TransaktionID ").append(
                            "ORDER BY Author, MessageMD5, Message, CheckinTime")
                    .toString();
            rset = dbOperations.executeQuery(query);
            pm.done();
            // tId stays at the old maximum until the first row opens a group, so the check tId >
            // maxTransaktionID means that a group is open.
            int tId = maxTransaktionID;
            long lastCommitDate = 0;
            String author;
            String message;
            String messageMD5;
            HashSet hset = new HashSet();
            // Sentinel values ensure the first row differs and opens the first group.
            author = "__AUTHOR__";
            messageMD5 = "__MESSAGE__";
            message = "";
            Timestamp beginTime = null;

            pm = new SubProgressMonitor(monitor, 40);
            // The task is sized by the old maximum id, which is about one per revision after
            // ExtractJob, and each row reports one unit.
            pm.beginTask("Group transactions", maxTransaktionID);
            // Turning off auto-commit batches the many row updates; a cancel or an error rolls
            // them back.
            dbOperations.setAutoCommit(false);
            // Cancelling stops reading rows; the work done so far is rolled back below.
            while (rset.next() && !pm.isCanceled()) {
                int rFileID = rset.getInt("FileID");
                String rRevision = rset.getString("RevisionID");
                String rMessageMD5 = rset.getString("MessageMD5");
                String rAutor = rset.getString("Author");
                long rDate = rset.getTimestamp("CheckinTime").getTime();

                // Example: one author and hash at 0 s, 150 s and 400 s. A gap of 150000 ms joins
                // the group, while 250000 ms starts a new one. Gaps are measured from the previous
                // revision, so a group can span more than 200 s. A repeated FileID means two
                // revisions of one file, which also forces a split.
                if (
                        !author.equals(rAutor) ||
                        !messageMD5.equals(rMessageMD5) ||
                        rDate - lastCommitDate > 200000 ||
                        hset.contains(new Integer(rFileID))) {
                    // Skipped for the first row, when no group is open to write.
                    if (tId > maxTransaktionID) {
                        TransactionItem tx = new TransactionItem(author,
                                message);
                        tx.setBeginTime(beginTime);
                        // The end time is the time of the closing group's last revision.
                        tx.setEndTime(new Timestamp(lastCommitDate));
                        dbOperations.insertTransaktion(tId, tx);
                        beginTime = null;
                        pm.subTask(new StringBuffer(String.valueOf(tId - maxTransaktionID))
                        .append(" transactions").toString());
                    }
                    ++tId;
                    author = rAutor;
                    messageMD5 = rMessageMD5;
                    message = rset.getString("Message");
                    beginTime = new Timestamp(rDate);
                    // The set of files is reset for each group, so only repeats within one group
                    // force a split.
                    hset = new HashSet();
                }

                lastCommitDate = rDate;
                hset.add(new Integer(rFileID));

                // Each revision gets the id of the group it fell into.
                dbOperations.updateTxInRevision(rFileID, rRevision, tId);
                pm.worked(1);
            }
            // The last group has no following row to write it.
            if (tId > maxTransaktionID) {
                TransactionItem tx = new TransactionItem(author, message);
                tx.setBeginTime(beginTime);
                tx.setEndTime(new Timestamp(lastCommitDate));
                dbOperations.insertTransaktion(tId, tx);
            }
            rset.close();
            pm.done();
            if (pm.isCanceled()) {
                // A cancelled grouping is undone: the revisions keep their old transactions, which
                // come back from the copy.
                dbOperations.rollback();
                dbOperations.dropTable(transactionTable);
                // After the rollback, revisions hold their old ids again, so restoring the copy
                // keeps the foreign key below satisfiable.
                dbOperations.renameTable(tmpTable, transactionTable);
            } else {
                dbOperations.dropTable(tmpTable);
            }
            // Commits the grouping, or its undoing, as one.
            dbOperations.setAutoCommit(true);
            // The key is added again on TransaktionID of both tables. Every revision now points at
            // a new or restored id present in the transaction table.
            dbOperations.addConstraintForeignKey(new StringBuffer(revisionTable)
                    .append("_t_fkey").toString(), revisionTable, columnList,
                    transactionTable, columnList);
        } catch (SQLException e) {
            // Any SQL failure is logged and returned as an ERROR status after the rollback
            // attempt.
            MirrorPlugin.logException(e, IStatus.WARNING);
            // The copy of the old transactions is kept; the connection is left in auto-commit.
            try {
                dbOperations.rollback();
                dbOperations.setAutoCommit(true);
            } catch (SQLException e2) {
                MirrorPlugin.logException(e2, IStatus.WARNING);
            }
            return new Status(IStatus.ERROR, MirrorPlugin.ID, e.getMessage(), e);
        }

        // Reports a cancel from the parent monitor, including a grouping undone above.
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }
}
