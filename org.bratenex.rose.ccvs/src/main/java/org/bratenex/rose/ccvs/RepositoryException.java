package org.bratenex.rose.ccvs;

/**
 * Thrown when the repository cannot be accessed.
 */
public class RepositoryException extends Exception {

    /**
     * Kept fixed so the serialized form does not change between builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new RepositoryException.
     *
     * @param cause
     *            the cause of the exception
     */
    public RepositoryException(final Throwable cause) {
        // With no message given, getMessage returns the cause's toString.
        super(cause);
    }

    /**
     * Creates a new RepositoryException.
     *
     * @param message
     *            the detailed message
     * @param cause
     *            the cause of the exception
     */
    public RepositoryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
