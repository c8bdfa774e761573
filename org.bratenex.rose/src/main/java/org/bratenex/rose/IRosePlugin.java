package org.bratenex.rose;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A plugin runs per project in the background: setup creates tables, reset deletes old data, run
 * schedules the job.
 */
public interface IRosePlugin extends IDBConnection {

    /**
     * Delete old data.
     *
     * @throws RosePluginException
     *             if something goes wrong
     */
    void reset() throws RosePluginException;

    /**
     * Creates the tables.
     *
     * @throws RosePluginException
     *             if something goes wrong
     */
    void setup() throws RosePluginException;

    /**
     * Runs the plugin for the specified project.
     *
     * @param project
     *            The project to run it for.
     */
    void run(IProject project);

    /**
     * Alocates and initialises the Job.
     *
     * @param project
     *            the selected project
     * @return A new job.
     */
    Job createJob(IProject project);
}
