/*
 * Keeps a per-project record of changed code entities in the workspace and tells registered
 * listeners when that record changes. On start it subscribes to workspace resource-change events.
 * For each POST_CHANGE event, resourceChanged walks the delta down to each project and runs a
 * DeltaProcessor over that project's subtree. It then merges the reported ModificationItems into
 * the changedEntities map, where an add and a later delete of the same item cancel out. If the
 * merge altered anything, every listener receives the whole map and the projects that reported
 * entities; clearing the map, directly or by toggling enabled, notifies them with a null project
 * list instead. It also opens a file named by its repository path in an editor and jumps to a
 * named entity, and it offers logging and image helpers.
 */
package org.bratenex.rose.assist;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DocumentRangeNode;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.BundleContext;
import org.bratenex.rose.compare.ModificationItem;
import org.bratenex.rose.compare.RoseComparePlugin;

/**
 * The main class of this plugin. It is the component that contains access
 * methods that should be used by other components in Eclipse.
 *
 */
public class AssistPlugin extends AbstractUIPlugin
        implements IResourceChangeListener, IStartup {

    /**
     * The one and only instance of this class.
     */
    private static AssistPlugin plugin;

    /**
     * Resource bundles for accessing strings.
     */
    private ResourceBundle resourceBundle;

    /** The id of this plugin. */
    private static final String ID = "org.bratenex.rose.assist";

    /** indicates, if this plugin is enabled. */
    private boolean enabled = true;

    /** indicates, if changes are filtered. */
    private boolean preprocessing = false;

    /** List of registered listeners. */
    private Vector changeListeners = null;

    /**
     * The modified entities in the projects: maps each IProject to a Vector
     * of its changed entities.
     */
    private HashMap changedEntities = null;

    /**
     * The constructor.
     */
    public AssistPlugin() {
        // The static instance read by getDefault and by every static log helper; those helpers
        // dereference it, so they only work after this constructor has run.
        plugin = this;
        try {
            resourceBundle = ResourceBundle.getBundle(
                "org.bratenex.rose.assist.AssistPluginResources");
        } catch (MissingResourceException x) {
            // With no bundle, getResourceString falls back to returning the key itself.
            resourceBundle = null;
        }
        // Both collections are created here, so listener registration and resourceChanged never
        // meet a null field.
        this.changeListeners = new Vector();
        this.changedEntities = new HashMap();
    }

    /**
     * This method is called upon plug-in activation.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Registered for three event types, but resourceChanged acts only on POST_CHANGE;
        // PRE_CLOSE and PRE_DELETE events pass through without effect.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(
            this, IResourceChangeEvent.POST_CHANGE
            | IResourceChangeEvent.PRE_CLOSE
            | IResourceChangeEvent.PRE_DELETE);
        // The stored preference replaces the field's initial true, so that initial value only
        // matters before start runs.
        this.enabled = this.getPreferenceStore()
                .getBoolean("ROSE_IS_ENABLED");
    }

    /**
     * This method is called when the plug-in is stopped.
     */
    public void stop(BundleContext context) throws Exception {
        // Unregistered before the superclass shuts down, so no event reaches a plugin that is
        // stopping.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     */
    public static AssistPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the string from the plugin's resource bundle, or 'key' if not
     * found.
     */
    public static String getResourceString(String key) {
        // Relies on the shared instance, so this must not run before the constructor.
        ResourceBundle bundle = AssistPlugin.getDefault().getResourceBundle();
        try {
            // Both a missing bundle and a missing key yield the key, so callers always get a
            // non-null string for a non-null key.
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Returns the plugin's resource bundle,
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * This method is invoked when changes in the workspace takes place.
     */
    public void resourceChanged(final IResourceChangeEvent event) {
        // Events that arrive while disabled or preprocessing are dropped, and their changes are
        // not picked up later, because each delta only carries its own event's changes.
        if (!this.enabled) {
            return;
        }
        if (this.preprocessing) {
            /* don't work during preprocessing */
            return;
        }
        // A mutable holder is needed because the anonymous visitor may only capture final locals,
        // yet it must report whether the map changed.
        final BooleanBox changed = new BooleanBox(false);
        // Gets every project whose delta yielded entities, even when the merge left that project's
        // list unchanged.
        final Vector changedProjects = new Vector();
        if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
            final IResourceDeltaVisitor projectProcessor
                = new IResourceDeltaVisitor() {
                public boolean visit(IResourceDelta delta)
                                throws CoreException {
                    // The visitor returns true for resources above project level, such as the
                    // workspace root, so traversal reaches the projects. At a project it hands the
                    // whole subtree to a fresh DeltaProcessor and returns false.
                    IResource resource = delta.getResource();

                    /* if this is a Project */
                    if (resource instanceof IProject) {
                        IProject project = (IProject) resource;
                        DeltaProcessor processor = new DeltaProcessor();
                        delta.accept(processor);
                        if (processor.hasChangedEntities()) {
                            /* register this project */
                            changedProjects.add(project);

                            // A project gets a map entry only once it has reported entities, so
                            // getChangedEntitiesForProject returns null for the others.
                            if (!changedEntities.containsKey(project)) {
                                changedEntities.put(project, new Vector());
                            }

                            /*
                             * update internal vector
                             */
                            Vector changedEntitiesForProject = (Vector)
                            changedEntities.get(project);
                            Vector deltaChanges = processor
                                    .getChangedEntities();

                            // contains and indexOf rely on ModificationItem equality, so a repeat
                            // report of an entity lands on its stored item instead of being
                            // appended.
                            Iterator iter = deltaChanges.iterator();
                            while (iter.hasNext()) {
                                Object object = iter.next();
                                if (!changedEntitiesForProject
                                        .contains(object)) {
                                    changedEntitiesForProject.add(object);
                                    changed.b = true;

                                } else {
                                    /*
                                     * Handle Rename/Move-issues
                                     */
                                    int pos = changedEntitiesForProject
                                              .indexOf(object);
                                    // The cast assumes that every entry a DeltaProcessor reports
                                    // is a ModificationItem.
                                    ModificationItem item = (ModificationItem)
                                                            object;
                                    ModificationItem oldItem = (ModificationItem)
                                            changedEntitiesForProject.
                                            get(pos);

                                    /*
                                     * item was added and is now deleted
                                     * again... so it is dropped.
                                     */
                                    if (oldItem.getType() == ModificationItem.ADDED
                                            && item.getType() == ModificationItem.DELETED) {
                                        // For example, an entity stored as ADDED that now arrives
                                        // as DELETED disappears from the list; the reverse pair
                                        // below does the same. Any other pair, such as CHANGED
                                        // then CHANGED, keeps the stored item and leaves the flag
                                        // untouched.
                                        changedEntitiesForProject.remove(pos);
                                        changed.b = true;
                                    } else
                                    /*
                                     * item was deleted and is now added
                                     * again... so it is dropped.
                                     */
                                    if (oldItem.getType() == ModificationItem.DELETED
                                            && item.getType() == ModificationItem.ADDED) {
                                        changedEntitiesForProject.remove(pos);
                                        changed.b = true;
                                    } else
                                    /*
                                     * item was changed, but was deleted in the
                                     * meanwhile... so we have to delete it too
                                     */
                                    if (oldItem.getType() == ModificationItem.CHANGED
                                            && item.getType() == ModificationItem.DELETED) {
                                        // The stored item is retyped in place rather than
                                        // replaced, so its position and other data are kept.
                                        oldItem.changeType(ModificationItem.DELETED);
                                        changed.b = true;
                                    }

                                }
                            }
                        }
                        /* don't go any deeper */
                        return false;
                    }
                    /* we need to look deeper */
                    return true;
                }
            };
            try {
                // If a CoreException stops the walk, it is logged as a warning. Entities merged
                // before the failure stay in the map, and listeners are still notified when the
                // flag was already set.
                event.getDelta().accept(projectProcessor);
            } catch (CoreException ex) {
                logException(ex, IStatus.WARNING);
            }

            // Listeners hear nothing when every reported entity was already stored with no type
            // change.
            if (changed.b) {
                fireChangeListeners(changedProjects);
            }
        }
    }

    /**
     * Listeners are called in registration order, and each receives the plugin's own map object
     * together with the projects from this event.
     */
    private void fireChangeListeners(Vector changedProjects) {
        for (int counter = 0; counter < this.changeListeners.size();
             counter++) {
            IChangedEntitiesListener ice = (IChangedEntitiesListener)
                    this.changeListeners.get(counter);
            ice.updateChangedEntities(this.changedEntities, changedProjects);
        }

    }

    /**
     * The null project list tells listeners to rebuild their whole model rather than update single
     * projects.
     */
    public void clearChangedEntitiesList() {
        this.changedEntities.clear();
        fireChangeListeners(null);
    }

    public Vector getChangedEntitiesForProject(IProject project) {
        // Returns the stored Vector itself, or null for a project that has no entry.
        return (Vector) this.changedEntities.get(project);
    }

    /**
     * Remove the given listener from the list of registered listeners.
     *
     *
     */
    public boolean removeChangedEntitiesListener(IChangedEntitiesListener ice) {
        // Returns true only if the listener had been registered.
        return this.changeListeners.remove(ice);
    }

    /**
     * Add a new Listener to the list of registered listeners.
     *
     *
     */
    public void addChangedEntitiesListener(IChangedEntitiesListener ice) {
        // A listener already in the list is not added again, so it is notified only once per
        // change.
        if (this.changeListeners.contains(ice)) {
            return;
        }
        this.changeListeners.add(ice);
    }

    /**
     * Internal class for use in method resourceChanged.
     *
     *
     */
    private class BooleanBox {
        /**
         * The flag that the visitor in resourceChanged sets whenever the merge alters the map.
         */
        public boolean b = false;

        /**
         * Empty Constructor.
         */
        public BooleanBox() {

        }

        /**
         * Standard Contructor.
         *
         * @param b
         */
        public BooleanBox(boolean b) {
            this.b = b;
        }
    }

    /**
     * Opens a file in an editor of the running workbench and, if possible,
     * jumps to the given entity.
     *
     */
    public void openInEditor(
        final String fileName, final String entityName, final IProject[] projects) {

        IProject project = null;
        String remoteName = null;
        // The first project whose CVS repository path, with a leading slash and followed by a
        // slash, prefixes fileName wins. A project whose CVS lookup throws is skipped.
        for (int i = 0; i < projects.length; i++) {
            try {
                remoteName = CVSWorkspaceRoot.getCVSFolderFor(projects[i])
                             .getRepositoryRelativePath();

                // For example, remoteName "mod/src" matches fileName "/mod/src/a/B.java" but not
                // "/mod/srcx/B.java", because of the trailing slash.
                if (fileName.startsWith("/" + remoteName + "/")) {
                    project = projects[i];
                    break;
                }
            } catch (CVSException ex) {

            }
        }

        IResource res = null;
        if (project == null) {
            // With no project matched, fileName is looked up as a path relative to the workspace
            // root.
            res = ResourcesPlugin.getWorkspace().getRoot().findMember(fileName);

        } else {
            // Strips the leading slash, remoteName and the trailing slash: with remoteName
            // "mod/src" (7 characters) the cut is at 9, so "/mod/src/a/B.java" becomes "a/B.java".
            res = project.findMember(fileName.substring(remoteName.length() + 2));
        }

        if (res != null) {
            // Folders, projects and names that resolve to nothing are ignored without any message.
            if (res instanceof IFile) {
                IFile file = (IFile) res;

                IEditorRegistry editorRegistry = PlatformUI.getWorkbench()
                                                 .getEditorRegistry();
                IEditorDescriptor editorDesc = editorRegistry
                                               .getDefaultEditor(file.getName());

                if (editorDesc == null) {
                    // Asks for the default editor of a dummy ".txt" name, so files with no editor
                    // of their own open in the editor registered for plain text.
                    editorDesc = editorRegistry.getDefaultEditor("a.txt");
                }

                IEditorPart editorPart = null;
                if (editorDesc != null) {
                    IWorkbenchPage page =
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage();

                    try {
                        editorPart = page.openEditor(new FileEditorInput(file),
                            editorDesc.getId(), true);
                    } catch (PartInitException ex) {
                        // Failing to open the editor is logged as a warning and ends the method
                        // before any jump is tried.
                        logException(ex, IStatus.WARNING);
                        return;

                    }
                    /*
                     * Trying to jump to the element
                     */
                    if (!entityName.equals(fileName)
                        && editorPart instanceof ITextEditor) {

                        // The jump is tried only when entityName differs from fileName, which asks
                        // for the whole file, and the editor is a text editor. Without a structure
                        // creator for the extension, the file stays open at its default position.
                        IStructureCreator creator =
                            RoseComparePlugin
                            .getStructureCreator(file.getFileExtension());
                        if (creator != null) {
                            IStructureComparator structure =
                                creator.getStructure(new ResourceNode(file));

                            /*
                             * the object is searched depth first, so a stack
                             * is used.
                             */
                            if (structure instanceof DocumentRangeNode) {
                                // The LinkedList serves as a stack: children are pushed onto the
                                // front, so the last child is visited first. The first node whose
                                // id equals entityName wins.
                                LinkedList stack = new LinkedList();
                                stack.addFirst(structure);

                                while (!stack.isEmpty()) {
                                    DocumentRangeNode drn = (DocumentRangeNode)
                                            stack.removeFirst();

                                    if (entityName.equals(drn.getId())) {
                                        // Places a zero-length selection at the start of the
                                        // entity's range. If no node matches, the editor stays
                                        // where it opened.
                                        int offset = drn.getRange().getOffset();
                                        ((ITextEditor) editorPart).
                                        selectAndReveal(offset, 0);
                                        return;
                                    }
                                    /*
                                     * Child Traversal
                                     */
                                    for (int i = 0; i < drn.getChildren().
                                                        length; i++) {
                                        Object o = drn.getChildren()[i];

                                        // Children that are not DocumentRangeNodes are skipped
                                        // together with everything below them.
                                        if (o instanceof DocumentRangeNode) {
                                            stack.addFirst(o);

                                        }
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }

    }

    /**
     * Inits the image registry, so all icons used in this plug-in can be found
     * there.
     */
    protected void initializeImageRegistry(ImageRegistry registry) {
        super.initializeImageRegistry(registry);
        // Each icon is stored under a short key, and other code fetches it from the registry by
        // that key.
        put(registry, "change", "icons/change.gif");
        put(registry, "minus", "icons/minus.gif");
        put(registry, "plus", "icons/plus.gif");
        put(registry, "rose", "icons/rose.gif");
        put(registry, "newlocation", "icons/newlocation_rose_wizban.gif");
    }

    /**
     * Utility method for initializing the image registry.
     */
    private void put(ImageRegistry registry, String key, String fileName) {
        // Platform.find resolves the path inside this plugin's bundle.
        registry.put(
            key,
            ImageDescriptor.createFromURL(Platform.find(
                this.getBundle(), new Path(fileName))));
    }

    /*
     * the following methods are just helpers for puting out some info in the
     * console or the log, so you see some traces ;-)
     */
    public static void debugInfo(String message) {
        // Prints to standard output, and only when the plugin runs in debug mode.
        if (plugin.isDebugging()) {
            System.out.println(message);
        }
    }

    public static void logInfo(String message) {
        // Info entries reach the log only in debug mode, while warnings and errors below are
        // always logged.
        if (plugin.isDebugging()) {
            plugin.getLog()
                    .log(new Status(IStatus.INFO, ID, 0, message, null));
        }
    }

    public static void logWarning(String message, Throwable ex) {
        plugin.getLog().log(new Status(IStatus.WARNING, ID, 0, message, ex));
    }

    public static void logError(String message, Throwable ex) {
        plugin.getLog().log(new Status(IStatus.ERROR, ID, 0, message, ex));
    }

    public static void logException(Throwable ex, int severity) {
        // The log text is the exception's own message, and the exception itself is attached to the
        // entry.
        plugin.getLog().log(
            new Status(severity, ID, 0, ex.getMessage(), ex));
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean b) {
        // A call that does not change the state is a no-op, so it neither writes the preference
        // nor clears the list.
        if (this.enabled == b) {
            return;
        }
        this.enabled = b;
        this.getPreferenceStore().setValue(
            "ROSE_IS_ENABLED", b);
        // Both enabling and disabling drop all recorded entities and notify listeners with a null
        // project list.
        this.clearChangedEntitiesList();
    }

    public boolean isPreprocessing() {
        return this.preprocessing;
    }

    public void setPreprocessing(boolean b) {
        // While true, resourceChanged drops every event.
        this.preprocessing = b;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup() {
    }

}
