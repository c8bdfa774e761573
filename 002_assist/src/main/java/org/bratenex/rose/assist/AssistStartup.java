package org.bratenex.rose.assist;

import org.eclipse.ui.IStartup;

/**
 * Named by the startup extension: loading it starts this plug-in with the workbench, so that
 * AssistPlugin listens for changes from the first edit on.
 */
public class AssistStartup implements IStartup {

    public void earlyStartup() {
    }
}
