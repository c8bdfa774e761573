package org.bratenex.rose.assist;

/**
 * Holds all information about a single item that can be displayed.
 * 
 * 
 */
public interface IDataMiningResult extends INamedObject {

    /**
     * Returns the action. This value might be null.
     * 
     * @return the action.
     */
    public String getAction();

    /**
     * Returns the confidence.
     * 
     * @return the confidence.
     */
    public double getConfidence();

    /**
     * Returns the support for this item.
     * 
     * @return the support (absolute value).
     */
    public int getSupport();

}
