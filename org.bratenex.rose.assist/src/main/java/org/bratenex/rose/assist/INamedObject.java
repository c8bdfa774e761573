package org.bratenex.rose.assist;

/**
 * All object holding unique names must implement this interface.
 * 
 * 
 */
public interface INamedObject {

    /**
     * Returns the filename the entity belongs to.
     * 
     * @return the fileName.
     */
    public String getFileName();

    /**
     * Returns the entity's name.
     * 
     * @return the name.
     */
    public String getEntityName();

    /**
     * Returns the id assigend to the entity.
     * 
     * @return the id.
     */
    public String getId();

}
