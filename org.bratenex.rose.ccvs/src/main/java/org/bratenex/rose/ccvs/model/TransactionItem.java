package org.bratenex.rose.ccvs.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;

import org.eclipse.core.runtime.IStatus;
import org.bratenex.rose.ccvs.CCVSPlugin;

/**
 * A class for a transaction from a CVS repository.
 */
public class TransactionItem {

    /**
     * the author of the commit for the transaction.
     */
    private String author = null;

    /**
     * the commit message of the transaction.
     */
    private String message = null;

    /**
     * The start time of the transaction.
     */
    private Timestamp beginTime = null;

    /**
     * The end time of the transaction.
     */
    private Timestamp endTime = null;

    /**
     * Whether the transaction was classified as noise.
     */
    boolean noise = false;

    /**
     * Constructs a new transaction item.
     * 
     * @param author
     *            The author of the transaction.
     * @param message
     *            The commit message of the transaction.
     */
    public TransactionItem(final String author, final String message) {
        // The begin and end times stay null until their setters are called. The noise flag starts
        // false.
        super();
        this.author = author;
        this.message = message;
    }

    public String getAuthor() {
        return author;
    }

    public Timestamp getBeginTime() {
        return beginTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The hash is computed the same way as in RevisionItem, so a transaction and a revision with
     * the same message text get equal hex strings. A null message throws a NullPointerException.
     */
    public String getMessageMD5() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(this.message.getBytes());
            return RevisionItem.byte2hex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            CCVSPlugin.logException(e, IStatus.WARNING);
            return null;
        }
    }

    /**
     * The flag becomes "Y" or "N", a single-character text form of isNoise.
     */
    public String getNoise() {
        return noise ? "Y" : "N";
    }

    public boolean isNoise() {
        return noise;
    }

    public void setBeginTime(Timestamp beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public void setNoise(boolean noise) {
        this.noise = noise;
    }

}
