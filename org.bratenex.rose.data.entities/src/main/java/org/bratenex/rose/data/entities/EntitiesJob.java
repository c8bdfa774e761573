/*
 * Runs as a background job that walks the stored revision history of every file, checks out each
 * live revision of files whose extension has a structure creator, and diffs consecutive revisions
 * to record fine-grained changes in the database. It first copies every file into the entities
 * table, then reads all revisions grouped into per-file lists of branches, and then steps through
 * each branch comparing a left and a right revision according to their pair of states.
 * Fine-grained entities get fresh IDs that continue from the current maximum, and a per-file map
 * from item ID to entity ID is shared by all branches of that file. Each checkout is moved to a
 * path with a revision suffix, and that copy is deleted once it has served as the left side of the
 * next diff.
 */
package org.bratenex.rose.data.entities;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.bratenex.rose.ccvs.IRepositoryProvider;
import org.bratenex.rose.ccvs.RepositoryException;
import org.bratenex.rose.compare.ModificationItem;
import org.bratenex.rose.compare.RoseComparePlugin;
import org.bratenex.rose.data.entities.db.DatabaseOperations;
import org.bratenex.rose.data.entities.db.Tables;
import org.bratenex.rose.data.entities.model.ChangedEntity;
import org.bratenex.rose.data.entities.model.Entity;

/**
 * Job extracts all fine-grained changes from all available revisions of all
 * files of a project.
 * 
 */
public class EntitiesJob extends Job {

    /**
     * Total work of this job.
     */
    public static final int WORK = 700;

    /**
     * {@link DatabaseOperations} used by the job.
     */
    private DatabaseOperations dbOperations;

    /**
     * Repository provider of the project corresponding to the job.
     */
    private IRepositoryProvider cvs;

    /**
     * Creates a new entity job.
     * 
     * @param dbOperations
     *            database operation
     * @param cvs
     *            repository provider
     */
    public EntitiesJob(final DatabaseOperations dbOperations,
            final IRepositoryProvider cvs) {
        // The job name is shown by the Eclipse job framework; the two collaborators are only
        // stored here and used in run.
        super("Parse revisions for fine-grained changes");
        this.dbOperations = dbOperations;
        this.cvs = cvs;
    }

    /**
     * {@inheritDoc}
     */
    protected IStatus run(final IProgressMonitor monitor) {
        try {
            // All WORK units go to the single sub-monitor created below, which rescales them so
            // that each analysed file counts as one step.
            monitor.beginTask("Detect fine-grained changes", WORK);
            // This must run before the Max(EntityID) query so the maximum already covers the file
            // rows, whose entity ID is their FileID, and new fine-grained IDs start above all of
            // them.
            insertFilesAsEntities();
            TreeMap fileRevisionGraphs = getFileRevisionGraphs();
            int maxEntityID = -1;
            // highest entity ID so far
            String query = new StringBuffer("SELECT Max(EntityID) FROM ")
                    .append(dbOperations.getTableName(Tables.TABLE_ENTITIES)).toString();
            // The code reads the first row without checking it; through JDBC a NULL maximum reads
            // as 0. If the largest stored ID is 42, the first new entity gets 43 because of the
            // pre-increment below.
            ResultSet rset = dbOperations.executeQuery(query);
            rset.next();
            maxEntityID = rset.getInt(1);
            rset.close();

            // Holds the parent folder of the latest checkout across all files, so a checkout that
            // lands in a different folder can be detected and the old folders cleared.
            IContainer cvsParent = null;

            // The sub-monitor's total is the number of files, and worked(1) is reported once per
            // file as its loop starts.
            SubProgressMonitor pm = new SubProgressMonitor(monitor, WORK);
            // for all files
            pm.beginTask("Analyzing files", fileRevisionGraphs.keySet().size());
            for (Iterator fileIter = fileRevisionGraphs.keySet().iterator(); fileIter
                    .hasNext()
                    && !pm.isCanceled();) {
                SimpleFile file = (SimpleFile) fileIter.next();
                String fileName = file.getFileName();
                int fileID = file.getFileID();
                // get branches of the files
                List branchList = (List) fileRevisionGraphs.get(file);

                // for cleaning the cvs, the left files are kept
                IFile cvsFile = null;

                pm.subTask(fileName);
                pm.worked(1);
                // The creator is looked up by the extension including its dot, such as ".java";
                // null means no structure comparison for that file type.
                IStructureCreator creator = RoseComparePlugin
                        .getStructureCreator(file.getExtension());
                if (creator != null
                        && creator.getName().equals("Jar Archive Compare")) {
                    creator = null;
                }
                // Jar and zip archive creators are discarded so archives are handled like files
                // with no creator: no checkout, no parse, only file-level rows.
                if (creator != null
                        && creator.getName().equals("Zip Archive Compare")) {
                    creator = null;
                }
                // flag if this file is parsable
                boolean parseable = (creator != null);
                // empty structure, compared against added or deleted files
                IStructureComparator emptyStructure = ((parseable) ? creator
                        .getStructure(new EmptyContent()) : null);
                // entity IDs of this file
                HashMap entities = new HashMap();

                // Every branch of the file uses the same entities map, so an item ID first seen on
                // one branch keeps its entity ID on the others.
                for (Iterator branchIter = branchList.iterator(); branchIter
                        .hasNext()
                        && !pm.isCanceled();) {

                    SimpleBranch branch = (SimpleBranch) branchIter.next();
                    // initialize revisions (used to detect rebirth of deleted
                    // files)
                    String revisionL = null;
                    // Left revision and state start as null for each branch; the literal is always
                    // the receiver in the state checks, so the null never causes an exception.
                    String stateL = null;

                    // the left side file and structure
                    IFile fileL = null;
                    // The left structure is the parsed right structure of the previous step; it
                    // stays null while the previous revision was dead, unparseable or failed to
                    // check out.
                    IStructureComparator structureL = null;

                    // for each revision of each branch
                    for (int i = 0; i < branch.size() && !pm.isCanceled(); i++) {
                        // set the right side revision
                        SimpleRevision simpleRevision = (SimpleRevision) branch
                                .get(i);
                        String revisionR = simpleRevision.getRevision();
                        // Only the states "Exp" and "dead" are recognised below; any other pair
                        // matches no case, so no file-level row is written and nothing is diffed.
                        String stateR = simpleRevision.getState();
                        IFile fileR = null;
                        IStructureComparator structureR = null;
                        pm.subTask(new StringBuffer(fileName).append("::")
                                .append(revisionR).toString());
                        EntitiesPlugin.debugInfo(new StringBuffer(fileName)
                                .append("::").append(revisionR).toString());
                        // get a right side file

                        if (parseable && !"dead".equals(stateR)) {
                            // Only parseable revisions that are not dead are checked out;
                            // otherwise structureR stays null and every diff that needs it is
                            // skipped.
                            try {
                                pm.subTask(new StringBuffer(fileName).append(
                                        "::").append(revisionR).append(
                                        " checkout").toString());
                                String cvsFileName = fileName;
                                // A leading slash is removed from the stored name before it is
                                // passed to checkout.
                                if (fileName.startsWith("/")) {
                                    cvsFileName = fileName.substring(1);
                                }
                                cvsFile = cvs.checkout(cvsFileName, revisionR,
                                        null);
                                pm.subTask(new StringBuffer(fileName).append(
                                        "::").append(revisionR).append(
                                        " unshare").toString());
                                // The first checkout of the whole job only records its parent
                                // folder.
                                if (cvsParent == null) {
                                    cvsParent = cvsFile.getParent();
                                }
                                // checkout went to another folder: remove the
                                // old folders that are not its ancestors
                                else {
                                    if (cvsParent != null
                                            && !cvsParent.equals(cvsFile
                                                    .getParent())) {
                                        IContainer oldParent = cvsParent;
                                        cvsParent = cvsFile.getParent();

                                        IPath cvsParentPath = cvsParent
                                                .getFullPath();
                                        try {
                                            // Walks upward from the old folder, unsharing and
                                            // deleting each one, until it reaches a folder whose
                                            // path is a prefix of the new parent. Example: old
                                            // /p/a/b and new /p/a/c deletes /p/a/b and stops at
                                            // /p/a.
                                            while (!oldParent.getFullPath()
                                                    .isPrefixOf(cvsParentPath)) {
                                                cvs.unshareResource(oldParent,
                                                        null);
                                                oldParent.delete(true, null);
                                                oldParent = oldParent
                                                        .getParent();
                                            }
                                        } catch (RepositoryException e) {
                                            // If unsharing fails the walk stops, and the remaining
                                            // old folders are kept.
                                            EntitiesPlugin.logException(e,
                                                    IStatus.WARNING);
                                        }
                                    }
                                }
                               
                                pm.subTask(new StringBuffer(fileName).append(
                                        "::").append(revisionR).append(" move")
                                        .toString());
                                // The target is the checkout's full path with "__" and the
                                // revision appended, for example /p/src/Foo.java__1.3, so copies
                                // of different revisions never collide.
                                Path targetPath = new Path(new StringBuffer()
                                        .append(cvsFile.getFullPath()).append(
                                                "__").append(revisionR)
                                        .toString());

                                try {
                                    // The working file is unshared and moved to the target, then
                                    // an empty file is created at the original path.
                                    cvs.unshareResource(cvsFile, null);
                                    cvsFile.move(targetPath, true, null);
                                    cvsFile.create(new EmptyInputStream(),
                                            true, null);
                                } catch (RepositoryException e) {
                                    // When unsharing fails the working file is copied rather than
                                    // moved, so it stays at its original path as well as at the
                                    // target.
                                    EntitiesPlugin.logException(e,
                                            IStatus.WARNING);
                                    // fallback
                                    cvsFile.copy(targetPath, true, null);
                                }
                                pm.subTask(new StringBuffer(fileName).append(
                                        "::").append(revisionR).append(" parse")
                                        .toString());
                                // The revision copy at the target path is what gets parsed, and it
                                // becomes the left file of the next step.
                                fileR = ResourcesPlugin.getWorkspace()
                                        .getRoot().getFile(targetPath);
                                structureR = creator
                                        .getStructure(new ResourceNode(fileR));
                            } catch (RepositoryException e) {
                                // A failed checkout or parse leaves structureR null: the structure
                                // diff is skipped, but the file-level row below is still written.
                                EntitiesPlugin.logException(e,
                                        IStatus.WARNING);
                            } catch (CoreException e) {
                                EntitiesPlugin.logException(e,
                                        IStatus.WARNING);
                            }
                        }

                        pm.subTask(new StringBuffer(fileName).append("::")
                                .append(revisionR).append(" diff/insert")
                                .toString());
                        // do the diff
                        LinkedList changes = new LinkedList();
                        // For the first revision in a branch list only "1.1" in state Exp counts
                        // as creation, diffed against the empty structure; any other first
                        // revision records nothing and serves only as the left side of the next
                        // step.
                        if (i == 0) {
                            // special case new file
                            if (revisionR.equals("1.1")
                                    && stateR.equals("Exp")) {
                                if (emptyStructure != null
                                        && structureR != null) {
                                    changes = RoseComparePlugin
                                            .doStructureCompare(
                                                    emptyStructure, structureR);
                                }
                                ChangedEntity newFile = new ChangedEntity(
                                        fileID, revisionR, fileID, ChangedEntity.ADDED);
                                dbOperations.insertChangedEntity(newFile);
                            }
                            // no other possible start
                            else if (revisionR.equals("1.1")) {
                            }
                        }
                        // subsequent dead states
                        else if ("dead".equals(stateL) && "dead".equals(stateR)) {
                            // Two dead revisions in a row produce no rows, only a debug message.
                            EntitiesPlugin.debugInfo(new StringBuffer(
                                    "Two subsequent dead states for ").append(
                                    fileName).append("::").append(revisionL)
                                    .append("::").append(revisionR).toString());
                        }
                        // re-birth
                        else if ("dead".equals(stateL) && "Exp".equals(stateR)) {
                            // A revival is diffed against the empty structure, so every entity of
                            // the revived content appears as an addition, and the file is recorded
                            // as added again.
                            if (emptyStructure != null && structureR != null) {
                                changes = RoseComparePlugin.doStructureCompare(
                                        emptyStructure, structureR);
                            }

                            ChangedEntity rebornFile = new ChangedEntity(fileID,
                                    revisionR, fileID, ChangedEntity.ADDED);
                            dbOperations.insertChangedEntity(rebornFile);
                        }
                        // deletion
                        else if ("Exp".equals(stateL) &&  "dead".equals(stateR)) {
                            // A deletion diffs the last live structure against the empty one, so
                            // every remaining entity is reported as deleted, and the file row
                            // carries the previous revision.
                            if (structureL != null && emptyStructure != null) {
                                changes = RoseComparePlugin.doStructureCompare(
                                        structureL, emptyStructure);
                            }

                            ChangedEntity deletedFile = new ChangedEntity(
                                    fileID, revisionR, fileID, ChangedEntity.DELETED);
                            deletedFile.setPreviousRevisionId(revisionL);
                            dbOperations.insertChangedEntity(deletedFile);
                        }
                        // normal change
                        else if ("Exp".equals(stateL) && "Exp".equals(stateR)) {
                            // For an ordinary change the file-level action tells whether the file
                            // type was parseable, even when one of the parses failed and no diff
                            // was done.
                            if (structureL != null && structureR != null) {
                                changes = RoseComparePlugin.doStructureCompare(
                                        structureL, structureR);
                            }

                            String action = parseable ? ChangedEntity.CHANGED_PARSEABLE_FILE
                                    : ChangedEntity.CHANGED_NON_PARSEABLE_FILE;
                            ChangedEntity changedFile = new ChangedEntity(fileID,
                                    revisionR, fileID, action);
                            changedFile.setPreviousRevisionId(revisionL);
                            dbOperations.insertChangedEntity(changedFile);
                        }

                        // insert the changes into the databases
                        for (Iterator iter = changes.iterator(); iter
                                .hasNext();) {
                            // Each item's ID is looked up in this file's map to decide whether it
                            // needs a new entity row or reuses an earlier entity ID.
                            ModificationItem item = (ModificationItem) iter
                                    .next();
                            int entityid = -1;
                            if (!entities.containsKey(item.getID())) {
                                // warn if the first change of an entity is
                                // not its addition (type 1)
                                if (item.getType() != ModificationItem.ADDED) {
                                    // An item whose first appearance is not an addition is only
                                    // logged; a new entity is still created for it.
                                    EntitiesPlugin.logWarning(new StringBuffer(
                                            "WARNING: ").append(item.getID())
                                            .append(
                                                    " has been changed/deleted"
                                                            + " before it was created.")
                                            .toString(), null);
                                }
                                // create a new entity
                                Entity entity = new Entity(++maxEntityID, item
                                        .getID(), fileID);
                                // maxEntityID was already incremented in the constructor call, so
                                // it now holds the ID just given to the entity.
                                entityid = maxEntityID;
                                entities.put(item.getID(), new Integer(
                                        entityid));
                                dbOperations.insertEntity(entity);
                            } else {
                                entityid = ((Integer) entities
                                        .get(item.getID())).intValue();
                            }
                            // The item's change type is mapped to the action string stored with
                            // the change row.
                            String action = ChangedEntity
                                    .getCorrespondingAction(item.getType());
                            ChangedEntity changedEntity = new ChangedEntity(
                                    fileID, revisionR, entityid, action);
                            // On the first revision of a branch the previous revision is null.
                            changedEntity.setPreviousRevisionId(revisionL);
                            changedEntity.setContent(item.getContent());
                            dbOperations.insertChangedEntity(changedEntity);
                        }

                        // update indexes for next diff
                        if (fileL != null) fileL.delete(true, false, null);

                        // The old left copy was deleted just above, so after this shift only the
                        // current revision's copy stays on disk until the next step has diffed it.
                        revisionL = revisionR;
                        stateL = stateR;
                        fileL = fileR;
                        structureL = structureR;
                    }
                    // The last revision's copy is still on disk after the loop ends, so it is
                    // deleted here.
                    if (fileL != null) {
                        fileL.delete(true, false, null);
                    }
                }
                // cvsFile refers to the file's most recent checkout location; deleting it removes
                // whatever was left at that path after the move or copy.
                if (cvsFile != null) {
                    // remove the checked-out file
                    cvsFile.delete(true, false, null);
                }
            }
        }  catch (SQLException e) {
            // Any SQL failure aborts the whole run; files not yet analysed are skipped and the job
            // ends with an ERROR status.
            EntitiesPlugin.logException(e,
                    IStatus.WARNING);
            return new Status(IStatus.ERROR, EntitiesPlugin.ID, e.getMessage(), e);
        } catch (CoreException e) {
            // Workspace failures outside the per-revision try block, such as deleting a revision
            // copy, also end the run with ERROR.
            EntitiesPlugin.logException(e,
                    IStatus.WARNING);
            return new Status(IStatus.ERROR, EntitiesPlugin.ID, e.getMessage(), e);
        }
        // An error that stopped the analysis is reported as such; otherwise the job reports OK
        // unless it was canceled.
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    private void insertFilesAsEntities() throws SQLException {
        // One INSERT ... SELECT copies every file row into the entities table, using the FileID
        // both as entity ID and as owning file ID and the qualified name as the entity name.
        String query = new StringBuffer("INSERT INTO ").append(
                dbOperations.getTableName(Tables.TABLE_ENTITIES)).append(" ").append(
                "SELECT FileID, QualifiedFileName, FileID ").append("FROM ")
                .append(Tables.TABLE_FILES).toString();
        dbOperations.executeUpdate(query);

    }

    /**
     * @return the file revisions
     * @throws SQLException
     */
    private TreeMap getFileRevisionGraphs() throws SQLException {
        TreeMap result = new TreeMap();
        // The grouping loop below relies on this ordering: all rows of a file come together, and
        // within a file all rows sharing a branch prefix are consecutive.
        String query = "SELECT f.QualifiedFileName AS Name, f.FileID As FileID, RevisionID, BranchPrefix AS Branch,"
                +
                " State FROM CVS_Revisions AS r, CVS_Files AS f"
                + " WHERE f.FileID=r.FileId"
                + " ORDER BY f.QualifiedFileName, BranchPrefix DESC, LogPosition DESC;";
        ResultSet rset = dbOperations.executeQuery(query);
        // This is the starting value the first row's name is compared with; a row whose name
        // differs starts a new file entry.
        String fileName = "/";
        String branch = "";
        SimpleBranch simpleBranch = null;
        LinkedList simpleBranchList = null;
        while (rset.next()) {
            String rsBranch = rset.getString("Branch");
            // A null branch prefix becomes an empty string, so rows without a prefix compare equal
            // and form one branch.
            rsBranch = (rsBranch == null) ? "" : rsBranch;
            // new file
            if (!fileName.equals(rset.getString("Name"))) {
                fileName = rset.getString("Name");
                simpleBranchList = new LinkedList();

                // Each new file gets a fresh branch list, and its first branch is opened right
                // away so the revision appended below always has a target.
                result.put(new SimpleFile(fileName,rset.getInt("FileID")), simpleBranchList);
                branch = rsBranch;
                simpleBranch = new SimpleBranch();
                simpleBranchList.addLast(simpleBranch);
            }
            // subsequent revisions
            else {
                // new branch
                if (!branch.equals(rsBranch)) {
                    branch = rsBranch;
                    simpleBranch = new SimpleBranch();
                    simpleBranchList.addLast(simpleBranch);
                }
            }
            // Revisions are appended in query order, so index 0 of a branch is the first row the
            // query returned for it.
            simpleBranch.addRevision(new SimpleRevision(rset
                    .getString("RevisionID"), rset.getString("State")));
        }
        rset.close();
        return result;
    }

    /**
     * Stores relevant information for a simple file.
     * 
     * 
     */
    protected class SimpleFile implements Comparable {
        /**
         * Pattern used to detect file extensions.
         */
        private Pattern p = Pattern
                .compile("(.*/)((.+)(\\.[^.]*)|(\\.?[^.]+))");
        /**
         * Name of the file.
         */
        private String fileName;
        
        /**
         * ID of the file.
         */
        private int fileID;

        /**
         * Creates a simple file object.
         * 
         * @param fileName
         *            name of the file
         * @param fileID
         *            ID of the file
         */
        public SimpleFile(final String fileName, final int fileID) {
            this.fileName = fileName;
            this.fileID = fileID;
        }

        /**
         * @return the name of the file.
         */
        public String getFileName() {
            return fileName;
        }
        
        /**
         * @return the id of the file.
         */
        public int getFileID() {
            return fileID;
        }

        /**
         * @return the file's extension or null
         */
        public String getExtension() {
            // Group 4 is the extension with its dot. "/src/Foo.java" gives ".java";
            // "/src/Makefile" and "/p/.project" match the second alternative and give null; a name
            // with no slash does not match at all and also gives null.
            Matcher m = p.matcher(fileName);
            if (m.matches()) {
                return m.group(4);
            }
            return null;
        }

        /**
         * Allows to sort files by name.
         * 
         * @param o other file
         * @return comparison result
         */
        public int compareTo(final Object o) {
            // Files sort by name, and the ID breaks ties, so two files with the same name but
            // different IDs are still distinct keys in the TreeMap.
            SimpleFile sf = (SimpleFile) o;
            if(fileName.equals(sf.getFileName())){
                return new Integer(fileID).compareTo(new Integer(sf.getFileID()));
            }
            return fileName.compareTo(sf.getFileName());
        }
    }

    /**
     * Stores some information about a revision.
     * 
     *
     */
    protected class SimpleRevision {

        /**
         * Revision string of this revision.
         */
        private String revision;

        /**
         * Status of this revision.
         */
        private String state;

        /**
         * Creates a new simple revision.
         * 
         * @param revision
         *            string of the revision
         * @param state
         *            of the revision
         */
        public SimpleRevision(final String revision, final String state) {
            this.revision = revision;
            this.state = state;
        }

        /**
         * @return the revision string.
         */
        public String getRevision() {
            return revision;
        }

        /**
         * @return the status.
         */
        public String getState() {
            return state;
        }
    }

    /**
     * Simple class storing all revisions of one branch.
     * 
     *
     */
    protected class SimpleBranch extends LinkedList {
        /**
         * serial version id, change if fields are changed.
         */
        private static final long serialVersionUID = 6009335074727417445L;

        /**
         * Adds the given revision to the branch.
         * 
         * @param revision
         *            to be added
         */
        public void addRevision(final SimpleRevision revision) {
            // Appending keeps the revisions in the order they are added.
            addLast(revision);
        }
    }

    /**
     * Empty content, used as the counterpart of added or deleted files.
     * 
     *
     */
    private class EmptyContent implements IStreamContentAccessor {

        /**
         * {@inheritDoc}
         */
        public InputStream getContents() throws CoreException {
            // Each call returns a new stream that is at its end from the start, so the creator
            // parses an empty document.
            return new EmptyInputStream();
        }
    }

    /**
     * Simulates an empty input stream.
     * 
     *
     */
    private class EmptyInputStream extends InputStream {

        /**
         * @return always -1 (end of stream)
         */
        public int read() throws IOException {
            return -1;
        }
    }
}
