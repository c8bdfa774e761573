/*
 * Plugin base that leaves reset, setup and job creation to subclasses. It runs a plugin by
 * scheduling, through the Eclipse jobs framework, the job a subclass builds for the project.
 */
package org.bratenex.rose;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractRosePlugin extends AbstractDBConnection
        implements IRosePlugin {

    /**
     * @throws RosePluginException
     * @see org.bratenex.rose.IRosePlugin#reset()
     */
    public abstract void reset() throws RosePluginException;

    /**
     * @throws RosePluginException
     * @see org.bratenex.rose.IRosePlugin#setup()
     */
    public abstract void setup() throws RosePluginException;

    /**
     * @param project
     * @see org.bratenex.rose.IRosePlugin#run(org.eclipse.core.resources.IProject)
     */
    public void run(final IProject project) {
        Job job = createJob(project);
        // Marks the job as long-running and user-started; schedule returns at once and the job
        // runs later.
        job.setPriority(Job.LONG);
        job.setUser(true);
        job.schedule();
    }

}
