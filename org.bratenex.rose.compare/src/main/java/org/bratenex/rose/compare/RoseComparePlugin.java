package org.bratenex.rose.compare;

import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.compare.internal.StructureCreatorDescriptor;
import org.eclipse.compare.structuremergeviewer.DiffContainer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 *
 */
public class RoseComparePlugin extends Plugin {

    /**
     * The shared instance.
     */

    private static RoseComparePlugin plugin;
    /**
     * Resource bundle.
     */
    private ResourceBundle resourceBundle;

    private static final String ID = "org.bratenex.rose.compare";

/**
 * This is the default constructor for a plugin.
 */
    public RoseComparePlugin() {
        super();
        // The shared instance is set in the constructor. getDefault and the static log helpers
        // depend on it, so they fail with a NullPointerException before the plugin is constructed.
        plugin = this;
        try {
            // A missing bundle is tolerated: getResourceString then returns the key itself.
            resourceBundle = ResourceBundle
                    .getBundle("org.bratenex.rose.compare.ComparePluginResources");
        } catch (MissingResourceException x) {
            resourceBundle = null;
        }
    }

    /**
     * Starts the plugin.
     * @param context The runtime context of the bundle.
     * @throws Exception Throws any runtime exception.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }
/**
 * Stops the plugin.
 * @param context The runtime context of the bundle.
 * @throws Exception Throws any runtime exception.
 */
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     *
     * @return RoseComparePlugin.
     */
    public static RoseComparePlugin getDefault() {
        return plugin;
    }

/**
 * Returns the string from the plugin's resource bundle,
 * or 'key' if not found.
 * @param key Key for reading the resource bundle.
 * @return Read String to the key.
 */
    public static String getResourceString(String key) {
        // Returns the key unchanged when there is no bundle or the key is absent. For example,
        // "title" with no entry returns "title".
        ResourceBundle bundle = RoseComparePlugin.getDefault()
                .getResourceBundle();
        try {
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }

/**
 * Returns the plugin's resource bundle.
 * @return ResourceBundle.
 */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

/**
 * Finds the structure creator for the given type of files. The method checks if
 * there a StructureCreatorDescriptor defined for the given type. If this is
 * true, the type's structure is build via the createStructureCreator() method
 * in StructureCreatorDescriptor.
 * @param type String as the required type for which a structure shall be
 * created.
 * @return IStructureCreator as the structure creator for the given file type
 * or null when none is defined.
 */
    public static IStructureCreator getStructureCreator(String type) {
        if (type == null) {
            return null;
        }
        // The lookup uses the extension without its dot: ".java" and "java" both look up "java".
        if (type.startsWith(".")) { //$NON-NLS-1$
            type = type.substring(1);
        }
        StructureCreatorDescriptor scd = CompareUIPlugin.getDefault()
                .getStructureCreator(type);
        if (scd == null) {
            return null;
        }
        return scd.createStructureCreator();
    }
/**
 * Creates a LinkedList of ComparePlugins modificationItems which (hopefully) contains
 * all modificationItems differing two IFiles.
 * @param structureCreator structureCreator
 * @param before IFile
 * @param after IFile
 * @return LinkedList LinkedList of ModificationItems.
 */
    public static LinkedList doStructureCompare(IStructureCreator structureCreator,
            IFile before, IFile after) {
        return doStructureCompare(structureCreator, new ResourceNode(before),
                new ResourceNode(after));
    }
/**
 * Creates a LinkedList of ComparePlugins modificationItems which (hopefully) contains
 * all modificationItems differing two inputs.
 * @param structureCreator structureCreator
 * @param before input for the structure creator
 * @param after input for the structure creator
 * @return LinkedList LinkedList of ModificationItems.
 */
    public static LinkedList doStructureCompare(IStructureCreator structureCreator,
            Object before, Object after) {
        IStructureComparator left = structureCreator
                .getStructure(before);
        IStructureComparator right = structureCreator
                .getStructure(after);
        return doStructureCompare(left, right);
    }
/**
 * Creates a LinkedList of ComparePlugins modificationItems which (hopefully) contains
 * all modificationItems differing two structures.
 * @param left IStructureComparator
 * @param right IStructureComparator
 * @return LinkedList LinkedList of ModificationItems.
 */
    public static LinkedList doStructureCompare(IStructureComparator left,
            IStructureComparator right) {
        LinkedList result = new LinkedList();
        // False selects a two-way compare, which is why no ancestor is passed to findDifferences.
        boolean threeWay = false;

        Differencer d = new Differencer();
        Object r = d.findDifferences(threeWay,
                new NullProgressMonitor(), null, null, left, right);
        // A null result means the structures showed no differences, and the caller gets an empty
        // list.
        if (r == null || !(r instanceof DiffNode)) {
            return result;
        }
        DiffNode dd = (DiffNode) r;
        LinkedList stack = new LinkedList();
        for (int i = 0; i < dd.getChildren().length; i++) {
            stack.addLast(dd.getChildren()[i]);
        }
        // depth-first walk; only leaf nodes yield modification items
        while (!stack.isEmpty()) {
            Object obj = stack.removeFirst();
            // Only leaf containers that are DiffNodes yield items. Inner containers are only
            // expanded, and non-container children are skipped.
            if (obj instanceof DiffContainer) {
                DiffContainer dnat = (DiffContainer) obj;
                if (dnat.getChildren() == null
                        || dnat.getChildren().length == 0) {
                    if (dnat instanceof DiffNode) {
                        result.addAll(getModificationItems((DiffNode) dnat));
                    }
                } else {
                    // Children are pushed in reverse so the first child is popped next. The
                    // depth-first walk therefore visits leaves in the order the tree lists them.
                    for (int i = dnat.getChildren().length - 1; i > -1; i--) {
                        stack.addFirst(dnat.getChildren()[i]);
                    }
                }
            }
        }

        return result;
    }
/**
 * Creates the ModificationItems for a leaf of the difference tree.
 * @param dn DiffNode.
 * @return LinkedList.
 */
    private static LinkedList getModificationItems(DiffNode dn) {
        // With no left side the element is new (ADDED). With no right side it is gone (DELETED).
        // With both sides it is CHANGED.
        int type = ModificationItem.CHANGED;
        if (dn.getLeft() == null) {
            type = ModificationItem.ADDED;
        } else if (dn.getRight() == null) {
            type = ModificationItem.DELETED;
        }
        // The node passed is dn.getId(). Its kind decides whether a whole subtree or a single item
        // is returned, and an unsupported kind gives an empty list.
        return ModificationItem.createModificationItems(dn.getId(), type);
    }

/**
 * Interface for debug code. Output will only be shown in debug mode.
 * @param out String to be output.
 */
    public static void debugInfo(String out) {
        // Prints only when the platform has debugging enabled for this plugin.
        if (plugin.isDebugging()) {
            System.out.println(out);
        }
    }
/**
 * Logs an info message to the plugin's log, only in debug mode.
 * @param message the string to log.
 */
    public static void logInfo(String message) {
        if (plugin.isDebugging()) {
            plugin.getLog().log(
                    new Status(IStatus.INFO, RoseComparePlugin.ID, IStatus.OK,
                            message, null));
        }
    }

    public static void logWarning(String message, Throwable exception) {
        plugin.getLog().log(
                new Status(IStatus.WARNING, RoseComparePlugin.ID, IStatus.OK,
                        message, exception));
    }

    public static void logError(String message, Throwable exception) {
        plugin.getLog().log(
                new Status(IStatus.ERROR, RoseComparePlugin.ID, IStatus.OK,
                        message, exception));
    }

    /**
     * The status message is taken from the exception and may be null when the exception carries no
     * message.
     */
    public static void logException(Throwable exception, int severity) {
        plugin.getLog().log(
                new Status(severity, RoseComparePlugin.ID, IStatus.OK, exception.getMessage(),
                        exception));
    }
}
