package org.bratenex.rose.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * The main plugin class of org.bratenex.rose. It hands out the database of a project, named in
 * the project's settings file <code>.settings/org.bratenex.rose.prefs</code> by the keys
 * <code>database.url</code>, <code>database.user</code> and <code>database.password</code>.
 */
public class DbPlugin extends Plugin {

    /**
     * The id of the plugin, also the settings' node.
     */
    public static final String ID = "org.bratenex.rose";

    /**
     * The constructor sets this, so getDefault returns null until the platform has created the
     * plugin, and the last instance created wins.
     */
    private static DbPlugin plugin;

    /**
     * One provider for each database URL.
     */
    private final Map providers = new HashMap();

    /**
     * This is the default constructor for a plugin.
     */
    public DbPlugin() {
        super();
        plugin = this;
    }

    /**
     * Returns the shared instance.
     *
     * @return DbPlugin.
     */
    public static DbPlugin getDefault() {
        return plugin;
    }

    private static IEclipsePreferences getSettings(final IProject project) {
        return new ProjectScope(project).getNode(ID);
    }

    /**
     * @param project
     *            a project
     * @return the provider of the database that the project names, shared by all projects that
     *         name it, or null for a project without database settings
     */
    public synchronized DatabaseProvider getProviderForProject(
            final IProject project) {
        IEclipsePreferences settings = getSettings(project);
        String url = settings.get("database.url", null);
        // With no URL nothing is created or cached; user and password, by contrast, may be missing
        // and stay null.
        if (url == null) {
            return null;
        }
        // Providers are keyed by URL only, so a later project naming the same URL with another
        // user or password gets the first provider and its credentials.
        DatabaseProvider provider = (DatabaseProvider) providers.get(url);
        if (provider == null) {
            provider = new DatabaseProvider(new DBConnectionProperties(url,
                    settings.get("database.user", null),
                    settings.get("database.password", null)));
            providers.put(url, provider);
        }
        return provider;
    }

    /**
     * @param project
     *            a project
     * @return the open projects that name the same database as the project, the project itself
     *         always included
     */
    public IProject[] getColocatedProjects(final IProject project) {
        List result = new ArrayList();
        result.add(project);
        String url = getSettings(project).get("database.url", null);
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
                .getProjects();
        // Without a URL the loop does not run, and only the project itself is returned.
        for (int i = 0; url != null && i < projects.length; i++) {
            // Closed projects are left out, and the project itself is skipped so it appears once,
            // first.
            if (projects[i].isOpen() && !projects[i].equals(project)
                    && url.equals(getSettings(projects[i]).get(
                            "database.url", null))) {
                result.add(projects[i]);
            }
        }
        return (IProject[]) result.toArray(new IProject[result.size()]);
    }
}
