/*
 * Tests DefaultLogParser on captured cvs log files from the test resources and on small logs built
 * in code. The checks cover revision fields and order, messages, branch and tag symbols, removed
 * files, how dates are read, a null result for a bad date, and the text that main prints for each
 * file it is given.
 */
package org.bratenex.rose.ccvs.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.bratenex.rose.ccvs.model.BranchItem;
import org.bratenex.rose.ccvs.model.LogInfo;
import org.bratenex.rose.ccvs.model.RevisionItem;
import org.bratenex.rose.ccvs.model.TagItem;
import org.bratenex.util.FileUtils;
import org.junit.Test;

/**
 * Foo.java.log and Old.txt.log are the output of "cvs log" from Debian's cvs 1.12.13.
 */
public class DefaultLogParserTest {

    /**
     * Parsed messages and main's output end their lines with the platform separator, so expected
     * text is built with it.
     */
    private static final String NL = System.getProperty("line.separator");

    private static String path(String resource) {
        // The leading slash looks the resource up from the classpath root, not from this class's
        // package.
        return DefaultLogParserTest.class.getResource("/" + resource).getPath();
    }

    private static LogInfo parse(String resource) throws IOException {
        String path = path(resource);
        return new DefaultLogParser().getLogInfo(path,
                FileUtils.readFileToString(path, "UTF-8"));
    }

    private static void assertRevision(RevisionItem revision, String number, String date,
            String state, int plusLines, int minusLines, int position) {
        assertEquals(number, revision.getRevision());
        // Dates are compared as epoch milliseconds, so the check does not depend on the default
        // time zone.
        assertEquals(Instant.parse(date).toEpochMilli(), revision.getDate().getTime());
        assertEquals("root", revision.getAuthor());
        assertEquals(state, revision.getState());
        assertEquals(plusLines, revision.getPlusLines());
        assertEquals(minusLines, revision.getMinusLines());
        assertEquals(position, revision.getPosition());
    }

    @Test
    public void statusLinesWithCommitIdGiveEachRevision() throws IOException {
        LogInfo logInfo = parse("Foo.java.log");

        assertEquals("kv", logInfo.getKeywordExpansion());
        assertEquals(5, logInfo.getTotalRevisions());
        assertEquals(5, logInfo.getSelectedRevisions());
        List revisions = logInfo.getRevisions();
        assertEquals(5, revisions.size());
        // Revisions keep the order of the log, and position is the 1-based place in it, so index 2
        // has position 3.
        assertRevision((RevisionItem) revisions.get(0), "1.3", "2026-12-12T17:06:37Z", "Exp",
                1, 0, 1);
        // The minus count is stored with its sign, here -1.
        assertRevision((RevisionItem) revisions.get(1), "1.2", "2026-12-12T17:06:36Z", "Exp",
                2, -1, 2);
        // The initial revision's status line has no "lines:" part.
        assertRevision((RevisionItem) revisions.get(2), "1.1", "2026-12-12T17:06:35Z", "Exp",
                0, 0, 3);
        assertRevision((RevisionItem) revisions.get(4), "1.2.2.1", "2026-12-12T17:06:39Z",
                "Exp", 1, 0, 5);
        assertEquals("Change b, add d" + NL, ((RevisionItem) revisions.get(1)).getMessage());
    }

    @Test
    public void lineOfDashesInMessageDoesNotEndTheRevision() throws IOException {
        RevisionItem revision = (RevisionItem) parse("Foo.java.log").getRevisions().get(0);

        // The message holds the same dash line that separates revision entries, yet it stays part
        // of revision 1.3's message.
        assertEquals("Message with a rule" + NL + "----------------------------" + NL
                + "below the rule" + NL, revision.getMessage());
    }

    @Test
    public void branchTagBecomesBranchAndOtherTagsStayTags() throws IOException {
        LogInfo logInfo = parse("Foo.java.log");

        assertEquals(1, logInfo.getBranches().size());
        BranchItem branch = (BranchItem) logInfo.getBranches().get(0);
        assertEquals("FIX_BRANCH", branch.getBranchName());
        assertEquals("1.2.2", branch.getPrefixRevision());
        assertEquals("1.2", branch.getOriginRevision());
        TagItem tag = (TagItem) logInfo.getTags().get(0);
        assertEquals("REL_1", tag.getTagName());
        assertEquals("1.2", tag.getRevision());
        // The branch symbol must not also appear among the plain tags.
        for (Object each : logInfo.getTags()) {
            assertFalse("FIX_BRANCH".equals(((TagItem) each).getTagName()));
        }
    }

    @Test
    public void removedFileEndsInDeadRevision() throws IOException {
        LogInfo logInfo = parse("Old.txt.log");

        assertEquals(3, logInfo.getRevisions().size());
        // The removal is the newest entry, with state dead and no line counts.
        assertRevision((RevisionItem) logInfo.getRevisions().get(0), "1.2",
                "2026-12-12T17:06:40Z", "dead", 0, 0, 1);
        assertEquals("Remove Old.txt" + NL,
                ((RevisionItem) logInfo.getRevisions().get(0)).getMessage());
    }

    private static String log(String statusLine) {
        // Wraps one status line in a minimal single-revision entry, ending with the row of equals
        // signs, so date formats can be tried without a resource file.
        return NL + "RCS file: /cvs/a/Foo.java,v" + NL + "keyword substitution: kv" + NL
                + "description:" + NL + "----------------------------" + NL
                + "revision 1.1" + NL + statusLine + NL + "Initial revision" + NL
                + "=============================================================================" + NL;
    }

    @Test
    public void cvs111DateIsReadInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // A zone other than UTC exposes a date read in local time: 12:30 in Berlin in January
        // would be 11:30 UTC. The old zone is restored afterwards so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            LogInfo logInfo = new DefaultLogParser().getLogInfo("a/Foo.java",
                    log("date: 2004/01/31 12:30:00;  author: joe;  state: Exp;"));

            assertEquals(Instant.parse("2004-01-31T12:30:00Z").toEpochMilli(),
                    ((RevisionItem) logInfo.getRevisions().get(0)).getDate().getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void unreadableDateGivesNull() {
        // The whole LogInfo is null, not only the date of its one revision.
        assertNull(new DefaultLogParser().getLogInfo("a/Foo.java",
                log("date: 2004-01-31 12:30:00 5;  author: joe;  state: Exp;")));
    }

    private static String runMain(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The stream autoflushes, and System.out is restored in finally even when main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            DefaultLogParser.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void mainPrintsTheLogInfoOfEachFile() {
        String path = path("Old.txt.log");

        String output = runMain(path);

        // Each file's block starts with its path and its keyword expansion.
        assertTrue(output, output.startsWith("Filename = " + path + "  [kv]" + NL));
        assertTrue(output, output.contains(
                "Revision 1.2  [ pos = #1, +0/0 lines, state = dead ]" + NL
                        + "  author = root" + NL + "Remove Old.txt" + NL));
        assertTrue(output, output.contains("Tag start  [revision = 1.1.1.1]" + NL));
    }

    @Test
    public void mainSkipsFileThatCannotBeRead() {
        String path = path("Old.txt.log");

        String output = runMain(path + ".missing", path);

        // The missing file prints nothing here and does not stop main from handling the next path.
        assertTrue(output, output.startsWith("Filename = " + path + "  [kv]" + NL));
    }
}
