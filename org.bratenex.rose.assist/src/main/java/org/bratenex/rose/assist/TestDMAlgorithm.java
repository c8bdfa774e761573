/*
 * Returns one result per changed entity without consulting any data: each result copies the
 * entity's ID into both its entity name and its id, takes the attached file name, and keeps the
 * default confidence, support and action. Every IDBConnection method is empty apart from
 * getProperties, which returns null.
 */
package org.bratenex.rose.assist;

import java.util.Properties;

import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.compare.ModificationItem;
import org.bratenex.rose.db.DatabaseProvider;

public class TestDMAlgorithm implements IDataMiningAlgorithm {

    public String getName() {
        return "Dummy Mining Algorithm";
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.bratenex.rose.assist.IDataMiningAlgorithm#performMining(org.bratenex.rose.compare.ModificationItem[])
     */
    public Object[] performMining(ModificationItem[] changedEntities) {
        // The result array matches the input in length and order, so an empty input yields an
        // empty array.
        IDataMiningResult[] result = new IDataMiningResult[changedEntities.length];

        for (int i = 0; i < changedEntities.length; i++) {
            String id = changedEntities[i].getID();
            String fileName = changedEntities[i].getAttachedFileName();
            // The entity's ID fills the entityName slot as well as the id slot.
            result[i] = new DataMiningResult(id, fileName, id);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.bratenex.rose.IDBConnection#setProperties(java.util.Properties)
     */
    public void setProperties(Properties p) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.bratenex.rose.IDBConnection#getProperties()
     */
    public Properties getProperties() {
        // Callers get null, never an empty Properties object.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.bratenex.rose.IDBConnection#close()
     */
    public void close() throws RosePluginException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.bratenex.rose.IDBConnection#init(org.bratenex.rose.db.DatabaseProvider)
     */
    public void init(DatabaseProvider db) throws RosePluginException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.bratenex.rose.assist.IDataMiningAlgorithm#refreshProperties()
     */
    public void refreshProperties() {

    }
}
