package org.bratenex.rose.assist.ui.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.assist.AssistPlugin;
import org.bratenex.rose.assist.preprocessing.PreprocessingRosePlugin;
import org.bratenex.rose.db.DatabaseProvider;
import org.bratenex.rose.db.DbPlugin;

/**
 * Menu action that preprocesses the selected project into the database named in its settings:
 * the tables are dropped and created again, then the preprocessing job is scheduled.
 */
public class PreprocessProjectAction implements IObjectActionDelegate {

    /** The project selected when the menu was opened. */
    private IProject project = null;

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
        // project is whatever selectionChanged last adapted. A null provider means the project's
        // settings name no database.
        DatabaseProvider db = DbPlugin.getDefault().getProviderForProject(project);
        if (db == null) {
            MessageDialog.openError(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell(), "Preprocess Project",
                    "The project " + project.getName() + " names no database. Set database.url,"
                    + " database.user and database.password in its settings file"
                    + " .settings/org.bratenex.rose.prefs.");
            return;
        }
        // Each run uses a new plugin instance, so nothing carries over from an earlier run.
        PreprocessingRosePlugin preprocessing = new PreprocessingRosePlugin();
        try {
            // init comes first, because reset and setup execute their statements through this
            // database.
            preprocessing.init(db);
            // Reset comes before setup, so the tables are created anew instead of reused.
            preprocessing.reset();
            preprocessing.setup();
        } catch (RosePluginException e) {
            // On any failure the method returns here, and the job is never scheduled.
            AssistPlugin.logException(e, IStatus.ERROR);
            MessageDialog.openError(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell(), "Preprocess Project",
                    "The database of " + project.getName() + " could not be prepared: "
                    + e.getMessage());
            return;
        }
        // Schedules the job and returns at once. The work runs in the background.
        preprocessing.run(project);
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *          org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // The contribution is adaptable, so a Java project in the Package Explorer arrives here
        // as itself and is adapted to its project.
        if (selection instanceof IStructuredSelection) {
            // If the first element cannot be adapted, or the selection is empty, project becomes
            // null.
            project = Adapters.adapt(((IStructuredSelection) selection)
                    .getFirstElement(), IProject.class);
        }
    }
}
