package org.bratenex.rose.ccvs.model;

import java.io.Serializable;

/**
 * This class represents the branch as informed by CVS's log command.
 */
public class BranchItem implements Serializable {

    private static final long serialVersionUID = 349676243929024061L;

    /**
     * the branch name.
     */
    private String branchName = null;

    /**
     * the branch prefix revision.
     */
    private String prefixRevision = null;

    /**
     * the branch revision.
     */
    private String internalRevision = null;

    /**
     * The revision from which the branch was created.
     */
    private String originRevision = null;

    /**
     * Constructs a new <code>BranchItem</code> object.
     * 
     * @param branchName
     *            the branch name.
     * @param prefixRevision
     *            the revision prefix.
     * @param internalRevision
     *            the concrete branch revision (x.y.z.w).
     * @param originRevision The revision from which the branch was created.
     */
    public BranchItem(final String branchName, final String prefixRevision,
            final String internalRevision, final String originRevision) {
        // Any argument may be null; no value is checked or normalised.
        super();
        this.branchName = branchName;
        this.prefixRevision = prefixRevision;
        this.internalRevision = internalRevision;
        this.originRevision = originRevision;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The internal revision is left out of this text, so two branches that differ only there
        // print the same.
        return new StringBuffer("Branch ").append(branchName).append(
                "  [prefix = ").append(prefixRevision).append(", origin = ")
                .append(originRevision).append("]").toString();
    }

    public String getBranchName() {
        return branchName;
    }

    /**
     * The concrete branch revision, of the form x.y.z.w, kept apart from the prefix revision.
     */
    public String getInternalRevision() {
        return internalRevision;
    }
    
    public String getOriginRevision() {
        return originRevision;
    }

    public String getPrefixRevision() {
        return prefixRevision;
    }

    public void setBranchName(final String branchName) {
        this.branchName = branchName;
    }

    public void setInternalRevision(final String internalRevision) {
        this.internalRevision = internalRevision;
    }

    public void setOriginRevision(String originRevision) {
        this.originRevision = originRevision;
    }
    
    public void setPrefixRevision(final String prefixRevision) {
        this.prefixRevision = prefixRevision;
    }
}
