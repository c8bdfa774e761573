package org.bratenex.rose;

/**
 * Single checked exception for plugin failures; other failures are wrapped as the cause so their
 * detail is kept.
 */
public class RosePluginException extends Exception {

    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 3904956473749746999L;

    /**
     * Creates a new RosePluginException.
     */
    public RosePluginException() {
        super();
    }

    /**
     * Creates a new RosePluginException.
     *
     * @param message
     *            the detailed message
     */
    public RosePluginException(final String message) {
        super(message);
    }

    /**
     * Creates a new RosePluginException.
     *
     * @param message
     *            the detailed message
     * @param cause
     *            the cause of the excpetion
     */
    public RosePluginException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RosePluginException.
     *
     * @param cause
     *            the cause of the excpetion
     */
    public RosePluginException(final Throwable cause) {
        super(cause);
    }

}
