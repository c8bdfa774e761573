/*
 * Declares three callbacks, each receiving one name string, for implementers to handle.
 */
package org.bratenex.rose.ccvs.listener;

public interface IRepositoryContentListener {

    void doFile(final String filename);

    void doDeletedFile(final String filename);

    void doDirectory(final String directoryName);
}
