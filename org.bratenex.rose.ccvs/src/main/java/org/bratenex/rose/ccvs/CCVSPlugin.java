package org.bratenex.rose.ccvs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * The main plugin class of the bundle org.bratenex.rose.ccvs.
 */
public class CCVSPlugin extends Plugin {

    /**
     * The shared instance.
     */
    private static CCVSPlugin plugin;

    private static final String ID = "org.bratenex.rose.ccvs";

    /**
     * This is the default constructor for a plugin.
     */
    public CCVSPlugin() {
        super();
        // The framework creates the one instance here; until then getDefault returns null and
        // logging falls back to the console.
        plugin = this;
    }

    /**
     * Returns the shared instance.
     *
     * @return CCVSPlugin.
     */
    public static CCVSPlugin getDefault() {
        return plugin;
    }

    /**
     * Interface for debug code. Output will only be shown in debug mode.
     * @param out String to be output.
     */
    public static void debugInfo(String out) {
        // Outside Eclipse no debug output is printed at all.
        if (plugin != null && plugin.isDebugging()) {
            System.out.println(out);
        }
    }

    /**
     * Severity is WARNING and the status code is always OK.
     */
    public static void logWarning(String message, Throwable exception) {
        log(new Status(IStatus.WARNING, ID, IStatus.OK, message, exception));
    }

    /**
     * The status message is taken from the exception.
     */
    public static void logException(Throwable exception, int severity) {
        // A null exception message becomes the text "null"; the exception itself must not be null.
        log(new Status(severity, ID, IStatus.OK, String.valueOf(exception.getMessage()),
                exception));
    }

    private static void log(IStatus status) {
        if (plugin == null) {
            // Outside Eclipse, e.g. when DefaultLogParser runs as a command.
            System.err.println(status.getMessage());
            if (status.getException() != null) {
                status.getException().printStackTrace();
            }
            return;
        }
        plugin.getLog().log(status);
    }
}
