package org.bratenex.rose.assist;

import java.util.HashMap;
import java.util.Vector;

/**
 * Any class that should be informed about changes in methods (the set of
 * changed entities) should implement this interface.
 *  
 *
 */
public interface IChangedEntitiesListener {

    /**
     * A listener that implements this interface is informed by this method,
     * about the actual set of changed methods. This signals that the resources
     * have been changed (if this plugin was enabled).
     * 
     * @param changedEntities
     *            holds the changed entities as Vector for a given IProject.
     * @param changedProjects
     *            List of projects (IProjects) whose information in the
     *            changedEntities Object has changed. Be careful, might be null
     *            if the list of changed entities was cleared. This also means
     *            that this object lists the Projects for which the contained
     *            changeentities information was updated because of changes in
     *            the entities, and hence, it may be necessary to update the UI.
     *            If this parameter is null, the whole data model needs to be
     *            refreshed.
     */
    public void updateChangedEntities(HashMap changedEntities,
            Vector changedProjects);
}
