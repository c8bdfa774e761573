/*
 * Checks how LogInfo splits a repository path into directory, short name, extension and depth,
 * including repeated slashes, names without an extension and names with no directory.
 */
package org.bratenex.rose.ccvs.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LogInfoTest {

    @Test
    public void nameSplitsIntoDirectoryShortNameAndExtension() {
        LogInfo logInfo = new LogInfo("src/a/Foo.java");

        assertEquals("src/a/", logInfo.getDirectoryName());
        assertEquals("Foo.java", logInfo.getFileShortName());
        assertEquals(".java", logInfo.getFileExtension());
        // Depth counts the directories, so src and a give 2.
        assertEquals(2, logInfo.getFileDepth());
    }

    @Test
    public void runsOfSlashesCountAsOne() {
        LogInfo logInfo = new LogInfo("src//a///Foo.java");

        assertEquals("src/a/", logInfo.getDirectoryName());
        assertEquals(2, logInfo.getFileDepth());
    }

    @Test
    public void dotlessAndLeadingDotNamesHaveNoExtension() {
        assertNull(new LogInfo("src/Makefile").getFileExtension());
        // A leading dot starts the name itself, so .cvsignore has no extension.
        LogInfo logInfo = new LogInfo("src/.cvsignore");
        assertEquals(".cvsignore", logInfo.getFileShortName());
        assertNull(logInfo.getFileExtension());
    }

    @Test
    public void topLevelNameHasNoPartsAndDepthZero() {
        LogInfo logInfo = new LogInfo("Foo.java");

        // With no slash, both the directory and the short name are null, not the whole name.
        assertNull(logInfo.getDirectoryName());
        assertNull(logInfo.getFileShortName());
        assertEquals(0, logInfo.getFileDepth());
    }
}
