package org.bratenex.rose.ccvs.model;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.bratenex.rose.ccvs.CCVSPlugin;

/**
 * This class represents a CVS Revision (i.e. commit) as informed by the CVS log command.
 */
public class RevisionItem implements Serializable {

    private static final long serialVersionUID = 9007329459739568493L;

    /**
     * the number of the revision.
     */
    private String revision = null;

    /**
     * the author of the commit.
     */
    private String author = null;

    /**
     * the commit message.
     */
    private String message = null;

    /**
     * the commit Date.
     */
    private Date date = null;

    /**
     * the total number of added lines.
     */
    private int plusLines = -1;

    /**
     * the total number of removed lines.
     */
    private int minusLines = -1;

    /**
     * the commit state (i.e. Exp, etc.).
     */
    private String state = null;

    /**
     * The position of this revision in the ordered revision list.
     */
    private int position = -1;

    /**
     * {@inheritDoc}
     */
    public String toString() {
        String linesep = System.getProperty("line.separator");
        
        // The revision line, the author line and the message are separated by the platform line
        // separator.
        return new StringBuffer("Revision ").append(revision)
                .append("  [ ").append("pos = #").append(this.position)
                .append(", ").append("+").append(plusLines).append("/")
                .append(minusLines).append(" lines, ").append("state = ")
                .append(state)
                .append(" ]").append(linesep)
                .append("  author = ").append(author).append(linesep)
                .append(message).toString();
    }

    /**
     * This method returns author of the commit.
     *
     * @return the author's name.
     */
    public String getAuthor() {
        return author;
    }
    
    public String getBranchPrefix() {
        String branch = this.revision.replaceFirst("\\.[0-9]+\\z", "");
        if (branch.indexOf(".") < 0) {
            branch = null;
        }
        return branch;
    }

    /**
     * This method returns the commit's message.
     *
     * @return the commit's message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Computes the MD5 hash of the message associated with this revision item.
     *
     * @return the MD5 hash as a String (hexadecimal readable)
     */
    public String getMessageMD5() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The platform default charset turns the text into bytes, so the hash of a non-ASCII
            // message can differ between machines. A null message throws a NullPointerException.
            md5.update(this.message.getBytes());
            return byte2hex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            // Null is returned only when the runtime lacks MD5; callers have to handle that case.
            CCVSPlugin.logException(e, IStatus.WARNING);
            return null;
        }
    }

    /**
     * @return Returns the minusLines.
     */
    public int getMinusLines() {
        return minusLines;
    }

    /**
     * @return Returns the plusLines.
     */
    public int getPlusLines() {
        return plusLines;
    }

    /**
     * @return Returns the position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return Returns the revision.
     */
    public String getRevision() {
        return revision;
    }

    /**
     * @return Returns the state.
     */
    public String getState() {
        return state;
    }

    /**
     * @return Returns the timestamp.
     */
    public Date getDate() {
        return date;
    }

    public Timestamp getTimestamp() {
        // Each call returns a new Timestamp. A null date throws a NullPointerException here.
        return new Timestamp(this.date.getTime());
    }

    /**
     * @param string
     *            the name of the author.
     */
    public void setAuthor(final String string) {
        author = string;
    }

    /**
     * @param string
     *            the commit message.
     */
    public void setMessage(String string) {
        message = string;
    }

    /**
     * @param i
     *            sets the minusLines.
     */
    public void setMinusLines(final int i) {
        minusLines = i;
    }

    /**
     * @param i
     *            sets the plusLines.
     */
    public void setPlusLines(final int i) {
        plusLines = i;
    }

    /**
     * @param i
     *            set the position.
     */
    public void setPosition(final int i) {
        position = i;
    }

    /**
     * @param string
     *            set the revision.
     */
    public void setRevision(final String string) {
        revision = string;
    }

    /**
     * @param string
     *            set the state.
     */
    public void setState(final String string) {
        state = string;
    }

    /**
     * @param timestamp
     *            set the timestamp.
     */
    public void setDate(Date timestamp) {
        date = timestamp;
    }
    
    // Converts the bytes to an upper-case hexadecimal string.
    public static String byte2hex(final byte[] b) {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // The mask undoes sign extension, so a byte of -1 gives "ff" and not "ffffffff".
            // Single digits are zero-padded, so each byte always yields two characters. A 16-byte
            // MD5 digest therefore gives 32 characters.
            stmp = (Integer.toHexString(b[n] & 0xFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        // Upper case is applied only at the end; a zero-length array gives "".
        return hs.toUpperCase();
    }
}
