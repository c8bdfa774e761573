package org.bratenex.rose.data.entities;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * The main plugin class of the bundle org.bratenex.rose.data.entities.
 */
public class EntitiesPlugin extends Plugin {

    /**
     * The shared instance.
     */
    private static EntitiesPlugin plugin;

    static final String ID = "org.bratenex.rose.data.entities";

    /**
     * This is the default constructor for a plugin.
     */
    public EntitiesPlugin() {
        super();
        // The platform constructs this class once; the constructor stores that instance so the
        // static helpers can reach it. Until then getDefault returns null.
        plugin = this;
    }

    /**
     * Returns the shared instance.
     *
     * @return EntitiesPlugin.
     */
    public static EntitiesPlugin getDefault() {
        return plugin;
    }

    /**
     * Interface for debug code. Output will only be shown in debug mode.
     * @param out String to be output.
     */
    public static void debugInfo(String out) {
        // The null check lets debug output be called before the plugin exists; the message is then
        // dropped.
        if (plugin != null && plugin.isDebugging()) {
            System.out.println(out);
        }
    }

    public static void logWarning(String message, Throwable exception) {
        // The status code is always IStatus.OK; only the severity marks this as a warning.
        log(new Status(IStatus.WARNING, ID, IStatus.OK, message, exception));
    }

    /**
     * The status message is taken from the exception.
     */
    public static void logException(Throwable exception, int severity) {
        // String.valueOf turns a null exception message into the text "null", so the status always
        // gets a message string.
        log(new Status(severity, ID, IStatus.OK, String.valueOf(exception.getMessage()),
                exception));
    }

    private static void log(IStatus status) {
        // Unlike debugInfo, this has no null check, so logging needs the shared instance to exist
        // already.
        plugin.getLog().log(status);
    }
}
