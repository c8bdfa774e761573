package org.bratenex.rose.data.entities.model;

/**
 * Plain holder for one row of the entities table; fields are fixed once the entity is built.
 */
public class Entity {
    /* the entity ID. */
    private int entityId = -1;

    /* the name of the entity. */
    private String id = null;

    /* the file id where the entity was extracted. */
    private int fileId = -1;

    /**
     * Initialize a new entity with a defined file ID, entity ID and a name.
     * 
     * @param entityId
     *            the ID of the extracted entity.
     * @param id
     *            the name id for the entity.
     * @param fileId
     *            the file id where the entity was extracted.
     */
    public Entity(int entityId, String id, int fileId) {
	this.entityId = entityId;
	this.id = id;
	this.fileId = fileId;
    }

    /**
     * Initialize a new entity with a defined entity ID and a name.
     * 
     * @param entityId
     *            the ID of the extracted entity.
     * @param id
     *            the name id for the entity.
     */
    public Entity(int entityId, String id) {
	// With this constructor the file ID keeps its -1 default, which is what insertEntity then
	// writes as FileID.
	this.entityId = entityId;
	this.id = id;
    }

    /**
     * Get the ID of the entity.
     * 
     * @return the ID of the entity.
     */
    public int getEntityId() {
	return entityId;
    }

    /**
     * Get the file ID for the entity.
     * 
     * @return the file ID for the entity.
     */
    public int getFileId() {
	return fileId;
    }

    /**
     * Get the name id for this entity.
     * 
     * @return the name id for this entity.
     */
    public String getId() {
	return id;
    }
}
