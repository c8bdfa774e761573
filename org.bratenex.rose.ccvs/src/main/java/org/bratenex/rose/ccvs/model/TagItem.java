package org.bratenex.rose.ccvs.model;

import java.io.Serializable;

/**
 * This class represents a tag as informed by CVS's log command.
 */
public class TagItem implements Serializable {

    private static final long serialVersionUID = 3900981796546623025L;

    /**
     * the tag name.
     */
    private String tagName = null;

    /**
     * the tag revision.
     */
    private String revision = null;

    /**
     * Constructs a new <code>TagItem</code> object.
     * 
     * @param tagName
     *            the tag name.
     * @param revision
     *            the tag revision.
     */
    public TagItem(final String tagName, final String revision) {
        // Neither argument is checked, so a null name or revision is stored as is.
        super();
        this.tagName = tagName;
        this.revision = revision;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The text shows the tag name and its revision. Both may be null and then print as "null".
        return new StringBuffer("Tag ").append(tagName).append(
                "  [revision = ").append(revision).append("]").toString();
    }

    public String getRevision() {
        return revision;
    }

    public String getTagName() {
        return tagName;
    }

    public void setRevision(final String revision) {
        this.revision = revision;
    }

    public void setTagName(final String tagName) {
        this.tagName = tagName;
    }
}
