package org.bratenex.rose.assist;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The assist plug-in inside the running workbench.
 */
public class AssistPluginTest {

    @Test
    public void startsEnabledByDefault() {
        assertTrue(AssistPlugin.getDefault().isEnabled());
    }
}
