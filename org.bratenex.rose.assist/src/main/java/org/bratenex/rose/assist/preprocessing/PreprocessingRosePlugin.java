/*
 * Runs four sub-plugins (extract, group, entities and setup) as one Eclipse job, with their
 * progress reported through a single shared progress group. The job schedules each plugin's
 * sub-job and joins it before starting the next, so the plugins run strictly in array order. The
 * first plugin runs once per selected project and the others run once on the first project. A
 * cancelled monitor or a sub-job without an OK status stops the chain and makes the job report a
 * cancel status. Setup, init and close are forwarded to the sub-plugins in array order, and reset
 * in reverse order.
 */
package org.bratenex.rose.assist.preprocessing;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressConstants;
import org.bratenex.rose.AbstractRoseCVSPlugin;
import org.bratenex.rose.IRoseCVSPlugin;
import org.bratenex.rose.IRosePlugin;
import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.assist.AssistPlugin;
import org.bratenex.rose.assist.mining.SetupRosePlugin;
import org.bratenex.rose.ccvs.IRepositoryProvider;
import org.bratenex.rose.ccvs.RepositoryException;
import org.bratenex.rose.ccvs.eclipse.EclipseRepositoryProvider;
import org.bratenex.rose.data.entities.EntitiesJob;
import org.bratenex.rose.data.entities.EntitiesRosePlugin;
import org.bratenex.rose.data.mirror.ExtractJob;
import org.bratenex.rose.data.mirror.ExtractRosePlugin;
import org.bratenex.rose.data.mirror.GroupJob;
import org.bratenex.rose.data.mirror.GroupRosePlugin;
import org.bratenex.rose.db.DatabaseProvider;

public class PreprocessingRosePlugin extends AbstractRoseCVSPlugin {

    private IRosePlugin[] plugins = null;

    /**
     * Progress-group ticks for each sub-plugin, matched to plugins by index, so both arrays must
     * keep the same order and length; the setup plugin gets 50, and the first entry is split over
     * all projects when the job runs.
     */
    private int[] ticks = { ExtractJob.WORK, GroupJob.WORK, EntitiesJob.WORK, 50 };

    public PreprocessingRosePlugin() {
        // This order is the processing order: the job treats index 0 as the per-project step and
        // every later index as a step run once after it.
        IRosePlugin[] newPlugins = { new ExtractRosePlugin(),
                new GroupRosePlugin(), new EntitiesRosePlugin(),
                new SetupRosePlugin() };
        plugins = newPlugins;
    }

    public void reset() throws RosePluginException {
        // Resets in reverse of the setup order, so the last plugin set up is the first one reset.
        for (int i = plugins.length - 1; i >= 0; i--) {
            (plugins[i]).reset();
        }
    }

    public void setup() throws RosePluginException {
        for (int i = 0; i < plugins.length; i++) {
            (plugins[i]).setup();
        }
    }

    public Job createJob(IProject project) {
        IProject[] projects = { project };
        return createJob(projects);
    }

    public Job createJob(final IProject[] projects) {
        IJobManager jobMan = Job.getJobManager();
        // One progress group is shared by the outer job and every sub-job; beginTask gives it 1000
        // units, and each sub-job claims its tick share of them.
        final IProgressMonitor group = jobMan.createProgressGroup();
        Job job = new Job("Preprocess project") {

            // The job counts as modal only when its in-dialog property is set to true; an unset
            // property counts as not modal.
            public boolean isModal(Job job) {
                Boolean isModal = (Boolean) job
                        .getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
                if (isModal == null) {
                    return false;
                }
                return isModal.booleanValue();
            }

            protected IStatus run(IProgressMonitor monitor) {
                boolean jobWasCanceled;
                // The plugin-wide preprocessing flag stays true for the whole chain and is cleared
                // once all sub-jobs have ended.
                AssistPlugin.getDefault().setPreprocessing(true);
                setProperty(IProgressConstants.ICON_PROPERTY, AssistPlugin
                        .getDefault().getImageRegistry().get("rose"));
                group.beginTask("Preprocess project", 1000);
                jobWasCanceled = false;
                // Step one runs the first plugin once per project, each run getting ticks[0]
                // divided by the project count; integer division drops the remainder, so with 3
                // projects and a share of 100 each run gets 33. The loop stops at the first cancel
                // or failed sub-job.
                for (int j = 0; j < projects.length
                        && (!monitor.isCanceled()) && (!jobWasCanceled); j++) {
                    jobWasCanceled = processProject(plugins[0], projects[j],
                            group, ticks[0] / projects.length);
                }
                try {
                    // The first plugin is closed only after every project has passed through it; a
                    // close failure is only logged as a warning.
                    plugins[0].close();
                } catch (RosePluginException e) {
                    AssistPlugin.logException(e, IStatus.WARNING);
                }
                // Step two runs every later plugin once, on projects[0] only, so the array must
                // hold at least one project; each plugin is closed right after its sub-job,
                // whatever that sub-job's result.
                for (int i = 1; i < plugins.length && (!monitor.isCanceled())
                        && (!jobWasCanceled); i++) {
                    IRosePlugin plugin = plugins[i];
                    jobWasCanceled = processProject(plugin, projects[0], group,
                            ticks[i]);
                    try {
                        plugins[i].close();
                    } catch (RosePluginException e) {
                        AssistPlugin.logException(e, IStatus.WARNING);
                    }
                }
                AssistPlugin.getDefault().setPreprocessing(false);
                IStatus result = null;
                Action action = null;
                if ((monitor.isCanceled()) || (jobWasCanceled)) {
                    result = Status.CANCEL_STATUS;
                    action = getJobCancelledAction();
                } else {
                    result = Status.OK_STATUS;
                    action = getJobCompletedAction();
                }
                // A job shown in a dialog reports its result at once; otherwise the job is kept in
                // the progress view with the action attached, and the user opens the message from
                // there.
                if (isModal(this)) {
                    showResults(action);
                } else {
                    setProperty(IProgressConstants.KEEP_PROPERTY,
                            Boolean.TRUE);
                    setProperty(IProgressConstants.ACTION_PROPERTY,
                            action);
                }
                group.done();
                return result;
            }

            // Runs one plugin's sub-job inside the group and blocks until it ends. Returns true
            // when the sub-job was cancelled or failed, so no later plugin works on its result.
            // An interruption while waiting counts as not cancelled.
            private boolean processProject(IRosePlugin plugin,
                    IProject project, IProgressMonitor group, int tick) {
                boolean jobWasCanceled = false;
                // A CVS-aware plugin gets a repository provider for this project before its job is
                // created; if that setup fails, the failure is only logged and the sub-job still
                // runs.
                if (plugin instanceof IRoseCVSPlugin) {
                    try {
                        ((IRoseCVSPlugin) plugin)
                                .initCVS(new EclipseRepositoryProvider(project));
                    } catch (RosePluginException e) {
                        AssistPlugin.logException(e, IStatus.WARNING);
                    } catch (RepositoryException e) {
                        AssistPlugin.logException(e, IStatus.WARNING);
                    }
                }
                Job subJob = plugin.createJob(project);
                subJob.setProperty(IProgressConstants.ICON_PROPERTY,
                        AssistPlugin.getDefault().getImageRegistry().get(
                                "rose"));
                // Joins the shared group with this step's tick share, so its progress counts
                // toward the 1000-unit total.
                subJob.setProgressGroup(group, tick);
                subJob.setPriority(Job.LONG);
                AssistPlugin.debugInfo(new StringBuffer("Starting ").append(
                        subJob.getName()).toString());
                // The sub-job's name is shown as both the task and the sub-task of the group, and
                // the task name is set back to the outer one at the end.
                group.setTaskName(subJob.getName());
                group.subTask(subJob.getName());
                subJob.schedule();
                try {
                    AssistPlugin.debugInfo(new StringBuffer("Waiting for ")
                            .append(subJob.getName()).toString());
                    // Blocks the outer job's worker thread until the sub-job ends; this wait is
                    // what keeps the plugins in sequence.
                    subJob.join();
                    jobWasCanceled = !subJob.getResult().isOK();
                    AssistPlugin.debugInfo(new StringBuffer("Finished ")
                            .append(subJob.getName()).toString());
                } catch (InterruptedException e) {
                }
                // The repository connection is closed after every run, whether the sub-job
                // succeeded or not.
                if (plugin instanceof IRoseCVSPlugin) {
                    ((IRoseCVSPlugin) plugin).closeCVS();
                }
                group.setTaskName("Preprocess project");
                return jobWasCanceled;
            }

            protected Action getJobCompletedAction() {
                Action apply = new Action("View preprocessing status") {

                    public void run() {
                        MessageDialog
                                .openInformation(PlatformUI.getWorkbench()
                                        .getActiveWorkbenchWindow().getShell(),
                                        "Preprocessing Complete",
                                        "The preprocessing has been completed.");
                    }
                };
                return apply;
            }

            protected Action getJobCancelledAction() {
                Action apply = new Action("View preprocessing status") {

                    public void run() {
                        MessageDialog
                                .openInformation(PlatformUI.getWorkbench()
                                        .getActiveWorkbenchWindow().getShell(),
                                        "Preprocessing Cancelled",
                                        "The preprocessing has been cancelled.");
                    }
                };
                return apply;
            }

            protected void showResults(final Action action) {
                final Display display = Display.getDefault();
                // The job body runs on a worker thread, so the dialog action is handed to the
                // display thread with asyncExec and runs there later.
                display.asyncExec(new Runnable() {

                    public void run() {
                        action.run();
                    }
                });
            }
        };
        // The outer job joins the group with zero ticks, so only the sub-jobs advance its
        // progress.
        job.setProgressGroup(group, 0);
        return job;
    }

    public void run(IProject project) {
        IProject[] projects = { project };
        run(projects);
    }

    public void run(IProject[] projects) {
        Job job = createJob(projects);
        job.setPriority(Job.LONG);
        job.setUser(true);
        job.schedule();
    }

    public void init(DatabaseProvider db) throws RosePluginException {
        for (int i = 0; i < plugins.length; i++) {
            (plugins[i]).init(db);
        }
    }

    public void close() throws RosePluginException {
        for (int i = 0; i < plugins.length; i++) {
            (plugins[i]).close();
        }
    }

    public void initCVS(IRepositoryProvider cvs) throws RosePluginException {
        // Only stores the provider in the inherited field; the sub-plugins get their own
        // per-project providers when the job runs.
        this.cvs = cvs;
    }
}
