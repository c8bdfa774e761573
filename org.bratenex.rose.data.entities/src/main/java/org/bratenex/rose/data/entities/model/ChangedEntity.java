package org.bratenex.rose.data.entities.model;

/**
 * Representation of a changed entity.
 */
public class ChangedEntity {
    /**
     * Action of creating a new entity.
     */
    public static final String ADDED = "ADD";

    /**
     * Action of deleting an entity.
     */
    public static final String DELETED = "DEL";

    /**
     * Action of changing an entity.
     */
    public static final String CHANGED = "CHG";

    /**
     * Action of changing a entity where the change doesn't refer to a parseable
     * file.
     */
    public static final String CHANGED_NON_PARSEABLE_FILE = "CHG";

    /**
     * Action of changing a entity where the change does refer to a parseable
     * file.
     */
    public static final String CHANGED_PARSEABLE_FILE = "CHG_P";

    /* The ID of the file where the entity was changed. */
    private int fileId = -1;

    /* The ID of the revision preceeding the changed entity. */
    private String previousRevisionId = null;

    /* The ID of the revision of the changed entity. */
    private String revisionId = null;

    /* The ID of the entity having changed. */
    private int entityId = -1;

    /* The action describing the type of change. */
    private String action = null;

    /* The changed content of an entity. */
    private String content = null;

    /* Short descriptions for the type of action. */
    public static final String[] ACTION_DESCRIPTIONS = new String[] { null,
            ADDED, CHANGED, DELETED };

    /**
     * Initialize a new representation of a changed entity.
     * 
     * @param cFileId
     *            the ID of the file.
     * @param cRevisionId
     *            the ID of the changed revision.
     * @param cEntityId
     *            the ID of the entity within the revision.
     * @param action
     *            the type of the change.
     */
    public ChangedEntity(int cFileId, String cRevisionId, int cEntityId,
	    String action) {
	// Previous revision ID and content stay null until set through their setters.
	this.fileId = cFileId;
	this.revisionId = cRevisionId;
	this.entityId = cEntityId;
	this.action = action;
    }

    /**
     * Get the description for the given integer value of the type of action.
     * 
     * @param type
     *            the type of action as integer.
     * @return the corresponding action description.
     */
    public static final String getCorrespondingAction(int type) {
	// Only 1 to 3 map to ADD, CHG and DEL; index 0 holds null and every other value also gives
	// null, so the array is never read out of bounds.
	String result = null;

	switch (type) {
	case 1:
	case 2:
	case 3:
	    result = ACTION_DESCRIPTIONS[type];
	    break;
	default:
	    result = null;
	}

	return result;
    }

    /**
     * Get the raw text of the changed entity.
     * 
     * @return the raw text of the changed entity.
     */
    public String getContent() {
	return content;
    }

    /**
     * @param content
     *            the content to set
     */
    public void setContent(String content) {
	this.content = content;
    }

    /**
     * Get the ID of the preceeding revision.
     * 
     * @return the ID of the preceeding revision.
     */
    public String getPreviousRevisionId() {
	return previousRevisionId;
    }

    /**
     * @param previousRevisionId
     *            the previousRevisionId to set
     */
    public void setPreviousRevisionId(String previousRevisionId) {
	this.previousRevisionId = previousRevisionId;
    }

    /**
     * Get the type of action for this entity.
     * 
     * @return the type of action for this entity.
     */
    public String getAction() {
	return action;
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
     * Get the ID of the file.
     * 
     * @return the ID of the file.
     */
    public int getFileId() {
	return fileId;
    }

    /**
     * Get the ID of the revision the changed entity belongs to.
     * 
     * @return the ID of the revision.
     */
    public String getRevisionId() {
	return revisionId;
    }
}
