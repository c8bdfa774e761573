/*
 * Checks the assist plug-in as the running workbench sees it. Its bundle must be active, and the
 * class named by its startup extension must resolve to the shared instance. The two project pop-up
 * actions turn the feature off and on, and both views open with the expected menu. The delegates
 * and the startup object are created from the extension registry, so what is checked is what the
 * manifest declares rather than hand-built objects. The toggling test restores the enabled state
 * in a finally block, so a failure there leaves later tests with the feature on.
 */
package org.bratenex.rose.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.bratenex.rose.assist.ui.views.ChangedEntitiesView;
import org.bratenex.rose.assist.ui.views.RoseView;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The assist plug-in inside the running workbench.
 */
public class AssistPluginTest {

    /**
     * Plug-in id; it filters extension contributors by name and is the prefix of the action and
     * view ids below.
     */
    private static final String ID = "org.bratenex.rose.assist";

    @Test
    public void startsWithTheWorkbenchOnTheSharedInstanceEnabledByDefault() throws CoreException {
        AssistPlugin plugin = AssistPlugin.getDefault();
        assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
        // The workbench creates what plugin.xml names as startup class and calls its earlyStartup;
        // that must be the shared instance that listens to the workspace, not a second one.
        List startups = new ArrayList();
        IConfigurationElement[] elements = Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.startup");
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getContributor().getName().equals(ID)) {
                // createExecutableExtension builds the object that the class attribute names; the
                // assertSame below holds only if this yields the instance that getDefault returns.
                startups.add(elements[i].createExecutableExtension("class"));
            }
        }
        assertEquals(1, startups.size());
        assertSame(plugin, startups.get(0));
        assertSame(plugin, AssistPlugin.getDefault());
        assertTrue(plugin.isEnabled());
    }

    @Test
    public void turnRoseOffAndOnKeepThePreferenceAndClearTheList() throws CoreException {
        AssistPlugin plugin = AssistPlugin.getDefault();
        IObjectActionDelegate off = delegate(ID + ".ui.actions.TurnRoseOffAction");
        IObjectActionDelegate on = delegate(ID + ".ui.actions.TurnRoseOnAction");
        // A bare action whose enabled flag the delegates set in selectionChanged, so the checks
        // below can read it back.
        IAction action = new Action() { };
        final List cleared = new ArrayList();
        // Records a copy of each map it is sent, so later changes to the plug-in's own map do not
        // alter what was recorded; the projects argument must be null.
        IChangedEntitiesListener listener = new IChangedEntitiesListener() {
            public void updateChangedEntities(HashMap changedEntities, Vector changedProjects) {
                assertNull(changedProjects);
                cleared.add(new HashMap(changedEntities));
            }
        };
        plugin.addChangedEntitiesListener(listener);
        try {
            off.run(action);
            assertFalse(plugin.isEnabled());
            assertFalse(plugin.getPreferenceStore().getBoolean("ROSE_IS_ENABLED"));
            // With the feature off, the On action is enabled and the Off action is disabled; after
            // turning on, the On action is disabled.
            on.selectionChanged(action, StructuredSelection.EMPTY);
            assertTrue(action.isEnabled());
            off.selectionChanged(action, StructuredSelection.EMPTY);
            assertFalse(action.isEnabled());

            on.run(action);
            assertTrue(plugin.isEnabled());
            assertTrue(plugin.getPreferenceStore().getBoolean("ROSE_IS_ENABLED"));
            on.selectionChanged(action, StructuredSelection.EMPTY);
            assertFalse(action.isEnabled());
            // One notification per run, each with an empty map: turning off and turning on both
            // clear the list.
            assertEquals(2, cleared.size());
            assertTrue(((HashMap) cleared.get(0)).isEmpty());
            assertTrue(((HashMap) cleared.get(1)).isEmpty());
        } finally {
            plugin.removeChangedEntitiesListener(listener);
            // Restores the enabled state even when an assertion above has failed.
            plugin.setEnabled(true);
        }
    }

    @Test
    public void bothViewsOpenAndRoseViewOffersTheContributedAlgorithm() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        assertTrue(page.showView(ID + ".ui.views.ChangedEntitiesView") instanceof ChangedEntitiesView);
        RoseView view = (RoseView) page.showView(ID + ".ui.views.RoseView");
        List labels = new ArrayList();
        IContributionItem[] items = view.getViewSite().getActionBars().getMenuManager().getItems();
        for (int i = 0; i < items.length; i++) {
            // Each menu item is cast to ActionContributionItem; any other kind of item ends the
            // test with a ClassCastException.
            labels.add(((ActionContributionItem) items[i]).getAction().getText());
        }
        // List.of compares by elements with the ArrayList, so the menu must hold exactly this one
        // action text.
        assertEquals(List.of("Use Dummy Mining Algorithm"), labels);
    }

    /** The delegate of the project pop-up action with the given id, as plugin.xml declares it. */
    private static IObjectActionDelegate delegate(String actionId) throws CoreException {
        // Searches the pop-up contributions of every plug-in and returns the first action element
        // with the id; if none is found, the test fails with an AssertionError.
        IConfigurationElement[] contributions = Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.popupMenus");
        for (int i = 0; i < contributions.length; i++) {
            IConfigurationElement[] actions = contributions[i].getChildren("action");
            for (int j = 0; j < actions.length; j++) {
                if (actionId.equals(actions[j].getAttribute("id"))) {
                    return (IObjectActionDelegate) actions[j].createExecutableExtension("class");
                }
            }
        }
        throw new AssertionError("no pop-up action " + actionId);
    }
}
