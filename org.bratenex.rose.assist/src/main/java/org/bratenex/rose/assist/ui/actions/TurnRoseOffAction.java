/*
 * Context-menu action that switches the assist plugin off by clearing its plugin-wide enabled
 * flag.
 */
package org.bratenex.rose.assist.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.bratenex.rose.assist.AssistPlugin;

public class TurnRoseOffAction implements IObjectActionDelegate {

    /**
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
     *          org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        AssistPlugin.getDefault().setEnabled(false);
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *          org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // Re-evaluated on each selection change, so the entry is offered only while the plugin is
        // on; the turn-on action reads the same flag and offers the opposite state.
        action.setEnabled(AssistPlugin.getDefault().isEnabled());
    }
}
