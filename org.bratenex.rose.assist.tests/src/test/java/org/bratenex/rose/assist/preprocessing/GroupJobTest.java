/*
 * Checks how GroupRosePlugin's job joins mirrored revisions into transactions, and what a
 * cancelled run leaves behind. mirror recreates the tables through PreprocessingRosePlugin and
 * stores five revisions through DatabaseOperations, each in a transaction of its own. The job then
 * regroups them, and PreprocessProjectTest.rows reads the results back as sorted rows. The group
 * plug-in is driven through init, setup, createJob and finally close.
 */
package org.bratenex.rose.assist.preprocessing;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Date;

import org.bratenex.rose.ccvs.model.LogInfo;
import org.bratenex.rose.ccvs.model.RevisionItem;
import org.bratenex.rose.data.mirror.GroupRosePlugin;
import org.bratenex.rose.data.mirror.db.DatabaseOperations;
import org.bratenex.rose.db.DatabaseProvider;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

/**
 * The rules by which GroupJob joins revisions, mirrored as ExtractJob stores them, into
 * transactions.
 */
public class GroupJobTest {

    /**
     * Base time in epoch milliseconds; each revision's date is T0 plus its offset in seconds.
     */
    private static final long T0 = 1700000000000L;

    @Test
    public void splitsOnAuthorGapAndRepeatedFile() throws Exception {
        DatabaseProvider db = PreprocessProjectTest.DB;
        mirror(db);

        GroupRosePlugin group = new GroupRosePlugin();
        group.init(db);
        group.setup();
        Job job = group.createJob(null);
        // schedule followed by join waits until the grouping has finished on its job thread.
        job.schedule();
        job.join();
        group.close();

        // Times are seconds from the earliest transaction's begin. Alice's revisions at 0 and 150
        // are joined. A.java again at 200 starts a new transaction. 401 comes 201 s after 200 and
        // splits off. Bob's revision at 402 stands alone.
        assertEquals("[alice 1:1.1,2:1.1 0 150, alice 1:1.2 200 200, alice 2:1.2 401 401,"
                + " bob 1:1.3 402 402]", PreprocessProjectTest.rows("SELECT t.Author,"
                + " string_agg(r.FileID || ':' || r.RevisionID, ',' ORDER BY r.FileID),"
                + " EXTRACT(EPOCH FROM t.BeginTime - s.T0)::int,"
                + " EXTRACT(EPOCH FROM t.EndTime - s.T0)::int"
                + " FROM CVS_Transactions t"
                + " JOIN CVS_Revisions r ON r.TransaktionID = t.TransaktionID"
                + " CROSS JOIN (SELECT MIN(BeginTime) T0 FROM CVS_Transactions) s"
                + " GROUP BY t.TransaktionID, t.Author, t.BeginTime, t.EndTime, s.T0"));
    }

    @Test
    public void cancelledGroupingKeepsTheMirroredTransactions() throws Exception {
        DatabaseProvider db = PreprocessProjectTest.DB;
        mirror(db);
        String query = "SELECT r.FileID, r.RevisionID, t.TransaktionID, t.Author"
                + " FROM CVS_Revisions r JOIN CVS_Transactions t"
                + " ON t.TransaktionID = r.TransaktionID";
        String mirrored = PreprocessProjectTest.rows(query);

        GroupRosePlugin group = new GroupRosePlugin();
        group.init(db);
        group.setup();
        Job job = group.createJob(null);
        // run is called through reflection on this thread, so the job checks the monitor passed
        // below.
        Method run = job.getClass().getDeclaredMethod("run", IProgressMonitor.class);
        run.setAccessible(true);
        // The user cancels when the first transaction is written.
        Object status = run.invoke(job, new NullProgressMonitor() {
            public void subTask(String name) {
                setCanceled(true);
            }
        });
        group.close();

        assertEquals(Status.CANCEL_STATUS, status);
        // The rows linking revisions to transactions must read as they did before grouping, and
        // the foreign key constraint must still exist.
        assertEquals(mirrored, PreprocessProjectTest.rows(query));
        assertEquals("[cvs_revisions_t_fkey]", PreprocessProjectTest.rows("SELECT conname"
                + " FROM pg_constraint WHERE conname = 'cvs_revisions_t_fkey'"));
    }

    /** Five revisions of two files, mirrored as ExtractJob stores them. */
    private static void mirror(DatabaseProvider db) throws Exception {
        PreprocessingRosePlugin tables = new PreprocessingRosePlugin();
        // reset followed by setup gives fresh tables before the rows go in.
        tables.init(db);
        tables.reset();
        tables.setup();
        DatabaseOperations ops = new DatabaseOperations(db);
        ops.init();
        ops.setupStmts();
        ops.insertDirectory("/m/");
        ops.insertFile(1, new LogInfo("/m/A.java"));
        ops.insertFile(2, new LogInfo("/m/B.java"));
        // The first argument serves as both transaction id and revision id, so each revision
        // starts in a transaction of its own.
        revision(ops, 1, 1, "1.1", "alice", 0);
        revision(ops, 2, 2, "1.1", "alice", 150);
        // A.java again, 50 s later: a new transaction.
        revision(ops, 3, 1, "1.2", "alice", 200);
        // 201 s after the previous revision: a new transaction.
        revision(ops, 4, 2, "1.2", "alice", 401);
        // Another author, sorted last: a transaction of its own.
        revision(ops, 5, 1, "1.3", "bob", 402);
        tables.close();
    }

    private static void revision(DatabaseOperations ops, int id, int file, String number,
            String author, int seconds) throws Exception {
        RevisionItem revision = new RevisionItem();
        revision.setRevision(number);
        revision.setAuthor(author);
        revision.setMessage("fix\n");
        // The seconds are multiplied by 1000L, so the multiplication is done in long.
        revision.setDate(new Date(T0 + seconds * 1000L));
        revision.setState("Exp");
        revision.setPosition(1);
        ops.insertTransaktion(id, revision);
        ops.insertRevision(id, file, revision);
    }
}
