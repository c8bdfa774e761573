package org.bratenex.rose.assist;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.eclipse.compare.HistoryItem;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.bratenex.rose.compare.ModificationItem;
import org.bratenex.rose.compare.RoseComparePlugin;

/**
 * This class implements the IResourceDeltaVisitor-Interface. After the visiting
 * the visitor knows, if changes have taken place in the resource.
 *  
 *
 */
public class DeltaProcessor implements IResourceDeltaVisitor {

    private Vector changedEntities = null;

    /**
     * Constructor. Initializes the vector with the modified entities.
     */
    public DeltaProcessor() {
        this.changedEntities = new Vector();
    }

    /**
     * This method answers the question, weather any changes have taken place. @
     * return If this visitor has seents changes, it returs true false otherwise
     */
    public boolean hasChangedEntities() {
        // Items accumulate across every delta this instance visits. AssistPlugin uses a fresh
        // instance per project.
        return !this.changedEntities.isEmpty();
    }

    public Vector getChangedEntities() {
        return this.changedEntities;
    }

    /**
     * Processes a delta and stores the modified entities in the vector.
     */
    public boolean visit(IResourceDelta delta) throws CoreException {

        IResource resource = delta.getResource();
        // Files are leaves: every path through this branch returns false.
        if (resource instanceof IFile) {
            IFile file = (IFile) resource;
            if (!CVSWorkspaceRoot.isSharedWithCVS(file)) {
                /* Resource must be under CVS control */
                return false;
            }
            if (".rose.tmp"
                    .equals(file.getProjectRelativePath().segment(0))) {
                /* ignore/exclude folder */
                return false;
            }

            IStructureCreator structureCreator = RoseComparePlugin
                    .getStructureCreator(file.getFileExtension());
            if (structureCreator != null) {
                /*
                 * File with unique structure
                 */

                IFileState lastHistoryState = this
                        .getLastHistoryElement(file);
                // Without a local history state, nothing is recorded for the file.
                if (lastHistoryState != null) {
                    HistoryItem historyItem = new HistoryItem(new ResourceNode(
                            file), lastHistoryState);

                    LinkedList modificationItems = RoseComparePlugin
                            .doStructureCompare(structureCreator, historyItem,
                                    new ResourceNode(file));
                    Iterator iter = modificationItems.iterator();
                    while (iter.hasNext()) {
                        ModificationItem item = (ModificationItem) iter.next();

                        // Items get "/" plus the CVS repository path, which is the form
                        // openInEditor matches against each project's repository path.
                        String remoteFileName = new StringBuffer("/")
                                .append(CVSWorkspaceRoot.getCVSFileFor(file)
                                        .getRepositoryRelativePath())
                                .toString();

                        item.setAttachedFileName(remoteFileName);

                        // Duplicates are dropped using ModificationItem equality.
                        if (!this.changedEntities.contains(item)) {
                            this.changedEntities.add(item);
                        }
                    }

                }
            } else {
                /*
                 * File with no unique structure
                 */

                /* determine type: 1 added, 2 changed, 3 deleted */
                int kind = -1;
                switch (delta.getKind()) {
                case IResourceDelta.ADDED:
                    kind = ModificationItem.ADDED;
                    break;
                case IResourceDelta.REMOVED:
                    kind = ModificationItem.DELETED;
                    break;
                case IResourceDelta.CHANGED:
                    kind = ModificationItem.CHANGED;
                    break;
                default:

                }

                /* only changed files are recorded */
                if (kind == ModificationItem.CHANGED) {
                    ModificationItem item = new ModificationItem(
                            new ResourceNode(file), kind);
                    // The workspace full path is recorded here. openInEditor resolves it against
                    // the workspace root when no repository path matches.
                    item.setAttachedFileName(file.getFullPath().toString());

                    if (!this.changedEntities.contains(item)) {
                        this.changedEntities.add(item);
                    }
                }

            }
            return false;
        }
        // Folders and projects are descended into only when shared with CVS.
        return CVSWorkspaceRoot.isSharedWithCVS(resource);
    }

    /*
     * begin private methods
     */

    /**
     * Get the newest revision of a file. @ return The href{IFileState} of the
     * newest element in the HistoryItem. Returns null if the history is
     * empty.
     */
    private IFileState getLastHistoryElement(IFile file) {
        try {
            IFileState[] ifs = file.getHistory(new NullProgressMonitor());
            if (ifs.length < 1) {
                return null;
            }
            int pos = 0;
            long max = -1;
            // The newest state is chosen by modification time, not array order. When times are
            // equal, the earlier index is kept.
            for (int i = 0; i < ifs.length; i++) {
                if (ifs[i].getModificationTime() > max) {
                    max = ifs[i].getModificationTime();
                    pos = i;
                }
            }
            return ifs[pos];
        } catch (CoreException ex) {
            // A failure to read the history is treated like missing history.
            return null;
        }
    }

}
