package org.bratenex.rose.ccvs.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bratenex.util.StringUtils;

/**
 * This class stores the log information for one cvs-controlled file.
 */
public class LogInfo implements Serializable {

    /**
     * The serial version UID of this serializable class.
     */
    private static final long serialVersionUID = -3843617192970007176L;

    /**
     * This is the filename without any prefixes (note that this filename does not include the path
     * leading up to the repository).
     */
    private String fileName;

    /**
     * The commits.
     */
    private LinkedList revisions = null;

    /**
     * The branches of the currently handled file.
     */
    private LinkedList branches = null;

    /**
     * This list contains all tags.
     */
    private LinkedList tags = null;

    /**
     * The number of selected revisions (-1 if not yet set).
     */
    private int selectedRevisions = -1;

    /**
     * The total number of revisions (-1 if not yet set).
     */
    private int totalRevisions = -1;

    /**
     * The keyword expansion of this file.
     */
    private String keywordExpansion = null;

    /**
     * This constructor initialises the <code>revisions</code>, <code>tags</code> and
     * <code>branches</code> collections.
     * 
     * @param fileName
     *            the filename of this log.
     * @see #revisions
     * @see #tags
     * @see #branches
     */
    public LogInfo(final String fileName) {
        super();
        // Runs of slashes collapse to one, e.g. "a//b///c.java" becomes "a/b/c.java". This keeps
        // the depth count and the path groups from seeing empty segments. A null file name throws
        // a NullPointerException here.
        this.fileName = fileName.replaceAll("/{2,}", "/");
        this.revisions = new LinkedList();
        this.tags = new LinkedList();
        this.branches = new LinkedList();
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        String linesep = System.getProperty("line.separator");

        result.append(new StringBuffer("Filename = ").append(fileName)
                .append("  [").append(keywordExpansion).append("]").toString());
        result.append(linesep);

        result.append(new StringBuffer("  revisions selected = ").append(
                selectedRevisions).toString());
        result.append(new StringBuffer("  total = ").append(totalRevisions)
                .toString());
        result.append(linesep).append(linesep);

        result.append(new StringBuffer("** Revisions **").append(linesep)
                .toString());
        // Revisions print in list order, which is insertion order.
        for (Iterator it = revisions.iterator(); it.hasNext(); ) {
            RevisionItem ri = (RevisionItem) it.next();
            result.append(ri.toString());
            result.append(linesep);
        }

        result.append(linesep);
        result.append(new StringBuffer("** Branches **").append(linesep)
                .toString());
        for (Iterator it = branches.iterator(); it.hasNext(); ) {
            BranchItem bi = (BranchItem) it.next();
            result.append(bi.toString());
            result.append(linesep);
        }

        result.append(linesep);
        result.append(new StringBuffer("** Tags **").append(linesep)
                .toString());
        for (Iterator it = tags.iterator(); it.hasNext(); ) {
            TagItem ti = (TagItem) it.next();
            result.append(ti.toString());
            result.append(linesep);
        }
        return result.toString();
    }

    /**
     * Adds a new branch to the branches collection.
     * 
     * @param branch
     *            the branch item.
     * @return true if the add operation returned true.
     */
    public boolean addBranch(final BranchItem branch) {
        return this.branches.add(branch);
    }

    /**
     * Adds a new revision to the revisions collection.
     * 
     * @param revisionItem
     *            the RevisionItem to be added.
     * @return true if the add operation returned true.
     */
    public boolean addRevision(final RevisionItem revisionItem) {
        return this.revisions.add(revisionItem);
    }

    /**
     * Adds a new tag to the tags collection.
     * 
     * @param tag
     *            the TagItem to be added.
     * @return true if the add operation returned true.
     */
    public boolean addTag(final TagItem tag) {
        return tags.add(tag);
    }

    /**
     * The live list is returned, not a copy, so callers that add to it change this log directly.
     */
    public LinkedList getBranches() {
        return branches;
    }

    public String getFileName() {
        return fileName;
    }

    public String getKeywordExpansion() {
        return keywordExpansion;
    }

    /**
     * <code>LinkedList</code> containing {@link RevisionItem}s.
     * 
     * @return <code>revisions</code>.
     */
    public LinkedList getRevisions() {
        return revisions;
    }

    public int getSelectedRevisions() {
        return selectedRevisions;
    }

    /**
     * <code>LinkedList</code> of {@link TagItem}s in the repository for this file.
     * 
     * @return <code>tags</code>.
     */
    public LinkedList getTags() {
        return tags;
    }

    public int getTotalRevisions() {
        return totalRevisions;
    }

    public void setKeywordExpansion(final String keywordExpansion) {
        this.keywordExpansion = keywordExpansion;
    }

    /**
     * The default is -1 until a value is set, which lets callers tell "not set" from zero.
     */
    public void setSelectedRevisions(final int selectedRevisions) {
        this.selectedRevisions = selectedRevisions;
    }

    public void setTotalRevisions(final int totalRevisions) {
        this.totalRevisions = totalRevisions;
    }


    /**
     * Group 1 is the directory part up to and including the last slash. Group 2 is the short name
     * after it. Group 4 is the extension with its dot, when the name has one. A name with no slash
     * does not match, so every getter below returns null. For "src/a/Foo.java" the groups are
     * "src/a/", "Foo.java" and ".java".
     */
    private static final Pattern FILE_PATTERN = Pattern
            .compile("(.*/)((.+)(\\.[^.]*)|(\\.?[^.]+))");

    /**
     * Derives the directory path of this file
     * 
     * @return a String representing the directory path.
     */
    public String getDirectoryName() {
        Matcher m = FILE_PATTERN.matcher(this.fileName);
        if (m.matches()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    public String getFileShortName() {
        Matcher m = FILE_PATTERN.matcher(this.fileName);
        if (m.matches()) {
            return m.group(2);
        } else {
            return null;
        }
    }

    /**
     * For a dotless name such as "src/Makefile", or a leading-dot name such as "src/.cvsignore",
     * the fifth alternative matches instead and group 4 is null.
     */
    public String getFileExtension() {
        Matcher m = FILE_PATTERN.matcher(this.fileName);
        if (m.matches()) {
            return m.group(4);
        } else {
            return null;
        }
    }

    /**
     * This is the number of slashes in the normalised name, e.g. 2 for "src/a/Foo.java". A file at
     * the top level gives 0.
     */
    public int getFileDepth() {
        return StringUtils.countFrequency(this.fileName, "/");
    }
}
