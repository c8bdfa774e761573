/*
 * Keeps a flat, sorted list of the changed entities belonging to the projects the user is working
 * in. A page selection listener turns the active editor's file, or the resources of a structured
 * selection, into projects, widens them with their colocated projects from DbPlugin and rebuilds
 * the list when that set changes. As a changed-entities listener, the view also rebuilds when the
 * plugin reports changes for a focussed project. Double-clicking an item opens it in an editor,
 * and the Clear action empties the plugin's list. Both listeners are removed in dispose.
 */
package org.bratenex.rose.assist.ui.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.tasklist.ITaskListResourceAdapter;
import org.bratenex.rose.assist.AssistPlugin;
import org.bratenex.rose.assist.IChangedEntitiesListener;
import org.bratenex.rose.compare.ModificationItem;
import org.bratenex.rose.db.DbPlugin;

/**
 * Shows the changed entities of the projects that are currently in focus in
 * the workbench.
 */
public class ChangedEntitiesView extends ViewPart implements
        IChangedEntitiesListener {

    /**
     * The tree viewer used to display the changed entities
     */
    private TreeViewer treeViewer = null;

    /**
     * Adds nothing to ViewerSorter, whose default orders elements by their label text, which here
     * is the item ID.
     */
    class NameSorter extends ViewerSorter {
    }

    private Action clearAction;

    /**
     * Held in a field so that the same instance can be removed from the page in dispose.
     */
    private ISelectionListener focusListener = new ISelectionListener() {

        public void selectionChanged(IWorkbenchPart part, ISelection selection) {
            focusSelectionChanged(part, selection);
        }
    };

    /**
     * The projects currently in focus, including their colocated projects.
     */
    private HashSet focussedProjects = new HashSet();

    /**
     * The constructor.
     */
    public ChangedEntitiesView() {
        super();
        // Registered before any viewer exists; recalculate ignores notifications until
        // createPartControl has built the tree.
        AssistPlugin.getDefault().addChangedEntitiesListener(this);
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
    public void createPartControl(Composite parent) {
        getSite().getPage().addSelectionListener(this.focusListener);
        // Fills focussedProjects from the current page state before the viewer is built; the
        // recalculate call inside it returns early, and the input is set further down instead.
        focusSelectionChanged(getSite().getPage().getActivePart(), getSite()
                .getPage().getSelection());

        this.treeViewer = new TreeViewer(parent);
        // Flat content: the top-level elements are the input array itself, and no element has
        // children.
        this.treeViewer.setContentProvider(new ITreeContentProvider() {

            public Object[] getChildren(Object parentElement) {
                return null;
            }

            public Object getParent(Object element) {
                return null;
            }

            public boolean hasChildren(Object element) {
                return false;
            }

            public Object[] getElements(Object inputElement) {
                // Returns the array last passed to setInput, so the setInput call in recalculate
                // is what changes the rows.
                return (Object[]) ChangedEntitiesView.this.treeViewer.getInput();
            }

            public void dispose() {
            }

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }
        });
        this.treeViewer.setLabelProvider(new ILabelProvider() {

            public Image getImage(Object element) {
                if (!(element instanceof ModificationItem)) {
                    return null;
                }
                ModificationItem item = (ModificationItem) element;
                // Type 1 shows "plus", 2 shows "change" and 3 shows "minus"; any other type gets
                // no icon. The images are the registry's, which disposes them.
                switch (item.getType()) {

                case ModificationItem.ADDED: {
                    return AssistPlugin.getDefault()
                            .getImageRegistry().get("plus");
                }
                case ModificationItem.CHANGED:
                    return AssistPlugin.getDefault()
                            .getImageRegistry().get("change");

                case ModificationItem.DELETED:
                    return AssistPlugin.getDefault()
                            .getImageRegistry().get("minus");

                }
                return null;
            }

            public String getText(Object element) {
                if (element instanceof ModificationItem) {
                    // The ID serves as the label and, through NameSorter, as the sort key.
                    return ((ModificationItem) element).getID();
                }
                return null;
            }

            public void addListener(ILabelProviderListener listener) {
            }

            public void dispose() {
            }

            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            public void removeListener(ILabelProviderListener listener) {
            }
        });
        this.treeViewer.setSorter(new NameSorter());
        this.treeViewer.setInput(getRelevantModificationItems());

        makeActions();
        hookContextMenu();
        hookDoubleClickAction();
        contributeToActionBars();
    }

    private void focusSelectionChanged(IWorkbenchPart activePart,
            ISelection selection) {
        List resources = new ArrayList();

        // An active editor takes precedence over the selection: only its file counts, and an
        // editor on a non-file input yields no resources at all.
        if (activePart instanceof IEditorPart) {
            IEditorInput input = ((IEditorPart) activePart).getEditorInput();
            if (input instanceof FileEditorInput) {
                resources.add(((FileEditorInput) input).getFile());
            }
        } else if (selection instanceof IStructuredSelection) {
            Object object;
            Iterator iterator = ((IStructuredSelection) selection).iterator();
            while (iterator.hasNext()) {
                object = iterator.next();

                // The resource lookup tries the task-list resource adapter first, then an
                // IResource adapter, then an IFile adapter; objects that yield none of these are
                // skipped.
                if (object instanceof IAdaptable) {
                    Object adapter = ((IAdaptable) object)
                            .getAdapter(ITaskListResourceAdapter.class);
                    IResource resource = null;
                    if (adapter != null
                            && adapter instanceof ITaskListResourceAdapter) {
                        ITaskListResourceAdapter taskListResourceAdapter = (ITaskListResourceAdapter) adapter;
                        resource = taskListResourceAdapter
                                .getAffectedResource((IAdaptable) object);
                    } else {
                        resource = ((IAdaptable) object)
                                .getAdapter(IResource.class);
                        if (resource == null) {
                            resource = ((IAdaptable) object)
                                    .getAdapter(IFile.class);
                        }
                    }
                    if (resource != null) {
                        resources.add(resource);
                    }
                }
            }
        }
        // A rebuild happens only if some selected project is not yet in the widened set. Example:
        // with focus {A, B}, where B is colocated with A, selecting a file in B changes nothing,
        // while selecting a file in C replaces the set with C's colocated projects. An empty
        // selection keeps the previous focus.
        boolean updateFocussedProjects = false;
        HashSet projects = new HashSet();
        Iterator iter = resources.iterator();
        while (iter.hasNext()) {
            IProject project = ((IResource) iter.next()).getProject();
            projects.add(project);
            updateFocussedProjects = updateFocussedProjects
                    || (!this.focussedProjects.contains(project));
        }
        if (updateFocussedProjects) {
            this.focussedProjects = new HashSet();
            Iterator projectIterator = projects.iterator();
            while (projectIterator.hasNext()) {
                IProject project = (IProject) projectIterator.next();
                // Several selected projects may share colocated projects; the set keeps one copy
                // of each.
                this.focussedProjects.addAll(Arrays.asList(DbPlugin
                        .getDefault().getColocatedProjects(project)));
            }
            recalculate();
        }

    }

    /**
     * Recalculates the changed entities and updates the treeViewer
     */
    private void recalculate() {
        // Null until createPartControl has run, so updates that come from the listeners or from
        // the early focus call are skipped until then.
        if (this.treeViewer == null) {
            return;
        }
        this.treeViewer.setInput(getRelevantModificationItems());
        this.treeViewer.refresh();
    }

    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied each time before it opens, so fillContextMenu rebuilds it on every
        // show.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {

            public void menuAboutToShow(IMenuManager manager) {
                ChangedEntitiesView.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(this.treeViewer.getControl());
        this.treeViewer.getControl().setMenu(menu);
        // Registering the menu lets other plug-ins add entries at the additions separator.
        getSite().registerContextMenu(menuMgr, this.treeViewer);
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        fillLocalPullDown(bars.getMenuManager());
        fillLocalToolBar(bars.getToolBarManager());
    }

    private void fillLocalPullDown(IMenuManager manager) {
        manager.add(this.clearAction);
        manager.add(new Separator());
    }

    private void fillContextMenu(IMenuManager manager) {
        manager.add(this.clearAction);
        // Other plug-ins can contribute their actions here
        manager.add(new Separator("additions"));
    }

    private void fillLocalToolBar(IToolBarManager manager) {
        manager.add(this.clearAction);
    }

    private void makeActions() {
        this.clearAction = new Action() {

            public void run() {
                // Clears the list held by the plugin; the tree itself is not touched here.
                AssistPlugin.getDefault().clearChangedEntitiesList();
            }
        };
        this.clearAction.setText("Clear");
        this.clearAction.setToolTipText("Clears the list of changed entities");
        this.clearAction.setImageDescriptor(PlatformUI.getWorkbench()
                .getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
    }

    /**
     * Opens only the first selected item, and only if it has an attached file and is not a deleted
     * entity; any other selection is ignored.
     */
    private void openSelection(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object o = ((IStructuredSelection) selection).getFirstElement();
            if (o instanceof ModificationItem) {
                ModificationItem mi = (ModificationItem) o;
                if (mi.getAttachedFileName() != null) {
                    // deleted entities cannot be opened
                    if (mi.getType() != ModificationItem.DELETED) {
                        // Copies the focussed projects into an array in the set's iteration order,
                        // which HashSet leaves unspecified, and openInEditor receives all of them.
                        IProject[] projects = new IProject[this.focussedProjects
                                .size()];
                        int i = 0;
                        Iterator iter = this.focussedProjects.iterator();
                        while (iter.hasNext()) {
                            projects[i] = (IProject) iter.next();
                            i++;
                        }
                        AssistPlugin.getDefault().openInEditor(
                                mi.getAttachedFileName(), mi.getID(), projects);
                    }
                }
            }
        }
    }

    private void hookDoubleClickAction() {
        this.treeViewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {
                openSelection(event.getSelection());
            }
        });
    }

    public void updateChangedEntities(HashMap changedEntities,
            Vector changedProjects) {
        // A null project list means the changed projects are not named, so the list is rebuilt;
        // otherwise it is rebuilt once if any changed project is focussed, and left alone if none
        // is.
        if (changedProjects == null) {
            recalculate();
            return;
        }
        Iterator iter = changedProjects.iterator();
        while (iter.hasNext()) {
            if (this.focussedProjects.contains(iter.next())) {
                recalculate();
                return;
            }
        }
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        this.treeViewer.getControl().setFocus();
    }

    /**
     * A closed view no longer listens for changed entities and selections.
     */
    public void dispose() {
        AssistPlugin.getDefault().removeChangedEntitiesListener(this);
        getSite().getPage().removeSelectionListener(this.focusListener);
        super.dispose();
    }

    /**
     * Returns an array of all <code>ModificationItem</code> objects that are
     * changed in the currently focussed projects.
     * 
     * @return the relevant <code>ModificationItem</code> that are modified
     */
    private ModificationItem[] getRelevantModificationItems() {
        // Joins the changed-entity lists of every focussed project. Projects without a list are
        // skipped, an item listed under two projects appears twice, and an empty focus gives an
        // empty array.
        Vector union = new Vector();
        Iterator iter = this.focussedProjects.iterator();
        while (iter.hasNext()) {
            IProject project = (IProject) iter.next();
            Vector items = AssistPlugin.getDefault()
                    .getChangedEntitiesForProject(project);
            if (items != null) {
                union.addAll(items);
            }
        }
        return (ModificationItem[]) union.toArray(new ModificationItem[0]);
    }

}
