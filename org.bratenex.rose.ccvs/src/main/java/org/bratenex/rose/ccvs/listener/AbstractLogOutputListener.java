package org.bratenex.rose.ccvs.listener;

import java.util.Iterator;

import org.bratenex.rose.ccvs.model.BranchItem;
import org.bratenex.rose.ccvs.model.LogInfo;
import org.bratenex.rose.ccvs.model.RevisionItem;
import org.bratenex.rose.ccvs.model.TagItem;

/**
 * Abstract adapter class implementing the {@link ILogOutputListener} interface.
 */
public abstract class AbstractLogOutputListener implements ILogOutputListener {

    /**
     * {@inheritDoc}
     */
    public final void doLogInfo(final LogInfo logInfo) {
        // The entry itself is handled first, then all revisions, then all branches, then all tags,
        // so subclasses can rely on doLog running before any item callback. The method is final to
        // keep this order fixed.
        doLog(logInfo);

        for (Iterator<?> it = logInfo.getRevisions().iterator(); it.hasNext(); ) {
            // The lists are raw, so a foreign element type fails here with a ClassCastException
            // and stops the remaining callbacks.
            RevisionItem item = (RevisionItem) it.next();
            doRevision(item);
        }

        for (Iterator<?> it = logInfo.getBranches().iterator(); it.hasNext(); ) {
            BranchItem item = (BranchItem) it.next();
            doBranch(item);
        }

        for (Iterator<?> it = logInfo.getTags().iterator(); it.hasNext(); ) {
            TagItem item = (TagItem) it.next();
            doTag(item);
        }
    }

    /**
     * Handles the set of log entries of one particular file. Some internal information of the
     * special log entries is handled separately.
     *
     * @param logInfo
     *            one particular file's log entry.
     */
    public abstract void doLog(final LogInfo logInfo);

    /**
     * Handles the file's current revision entry.
     *
     * @param revisionItem
     *            the revision item to be handled.
     */
    public abstract void doRevision(final RevisionItem revisionItem);

    /**
     * Handles the file's current branch entry.
     *
     * @param branchItem
     *            the branch item to be handled.
     */
    public abstract void doBranch(final BranchItem branchItem);

    /**
     * Handles the file's current tag entry.
     *
     * @param tagItem
     *            the tag item to be handled.
     */
    public abstract void doTag(final TagItem tagItem);
}
