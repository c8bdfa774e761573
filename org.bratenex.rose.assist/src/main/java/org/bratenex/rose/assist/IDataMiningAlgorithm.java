package org.bratenex.rose.assist;

import org.bratenex.rose.IDBConnection;
import org.bratenex.rose.compare.ModificationItem;

/**
 * This interface defines the methods which must be provided by all mining
 * algorithms.
 * 
 * 
 */
public interface IDataMiningAlgorithm extends IDBConnection {

    /**
     * This method executes the mining.
     * 
     * @param changedEntities
     *            these are the changed entities that are the starting point for
     *            the data mining.
     */
    public Object[] performMining(ModificationItem[] changedEntities);

    /**
     * Returns and human readable name of the algorithm.
     * 
     * @return a internationalized name.
     */
    public String getName();

    /**
     * Tells this algorithm to reread the properties.
     */
    public void refreshProperties();

}
