package org.bratenex.rose.assist;

import org.eclipse.core.runtime.IExecutableExtensionFactory;

/**
 * Gives the workbench's startup extension the activated plug-in, so that its
 * earlyStartup runs on the instance that getDefault returns. Loading this
 * class activates the bundle.
 */
public class AssistPluginStartup implements IExecutableExtensionFactory {

    /**
     * Hands back the plug-in instance that already exists instead of constructing a new one.
     */
    public Object create() {
        return AssistPlugin.getDefault();
    }
}
