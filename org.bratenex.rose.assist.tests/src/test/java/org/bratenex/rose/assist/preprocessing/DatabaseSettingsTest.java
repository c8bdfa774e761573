/*
 * Creates projects whose settings name one database, another database or none. It checks that
 * DbPlugin gives projects naming the same database one provider and reports them as colocated. The
 * URLs differ only in an ApplicationName parameter, so all of them reach the same server, yet the
 * test expects a different provider for a different URL.
 */
package org.bratenex.rose.assist.preprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.bratenex.rose.db.DatabaseProvider;
import org.bratenex.rose.db.DbPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.Test;

/**
 * The database a project names in .settings/org.bratenex.rose.prefs, as DbPlugin hands it out.
 */
public class DatabaseSettingsTest {

    @Test
    public void projectsNamingOneDatabaseShareItsProvider() throws Exception {
        // Names of the database of their own, so that no other test's project names it.
        String name = "settings" + System.currentTimeMillis();
        // Adds the parameter with ? or &, depending on whether the URL already has a query.
        String url = PreprocessProjectTest.DB_URL
                + (PreprocessProjectTest.DB_URL.contains("?") ? "&" : "?") + "ApplicationName=";
        IProject a = project(name + "a", url + name);
        IProject b = project(name + "b", url + name);
        IProject other = project(name + "c", url + name + "c");
        IProject none = project(name + "d", null);
        // Names the same database as a and b but is then closed; getColocatedProjects(b) must
        // leave it out.
        IProject closed = project(name + "e", url + name);
        closed.close(null);
        DbPlugin plugin = DbPlugin.getDefault();

        DatabaseProvider provider = plugin.getProviderForProject(a);
        assertSame(provider, plugin.getProviderForProject(b));
        assertNotSame(provider, plugin.getProviderForProject(other));
        assertNull(plugin.getProviderForProject(none));
        // isValid waits at most 5 seconds for the connection check.
        assertTrue(provider.getConnection().isValid(5));

        // b comes first, followed by the other open project that names its database.
        assertArrayEquals(new IProject[] {b, a}, plugin.getColocatedProjects(b));
        // A project without a database is colocated only with itself.
        assertArrayEquals(new IProject[] {none}, plugin.getColocatedProjects(none));
    }

    private static IProject project(String name, String url) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        if (url != null) {
            IEclipsePreferences settings = new ProjectScope(project).getNode(DbPlugin.ID);
            settings.put("database.url", url);
            settings.put("database.user", "rose");
            settings.put("database.password", "rose");
            // flush writes the values to the project's settings file.
            settings.flush();
        }
        return project;
    }
}
