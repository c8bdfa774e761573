/*
 * Builds a CVS module with a known history using the local cvs command and checks it out over
 * pserver into the workspace. It then runs the Preprocess Project pop-up action on it and compares
 * the PostgreSQL tables, read back through rows, as sorted strings. checkedOut repeats the user's
 * setup steps. runAction and preprocess start the action and wait for its job while dispatching UI
 * events. closeDialogs records the title and text of each open message dialog, which the tests
 * check to learn the outcome. Other test classes reuse DB_URL, CVS_REPO, CVS_ROOT, DB and rows.
 */
package org.bratenex.rose.assist.preprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bratenex.rose.ccvs.eclipse.EclipseRepositoryProvider;
import org.bratenex.rose.db.DBConnectionProperties;
import org.bratenex.rose.db.DatabaseProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.progress.IProgressConstants;
import org.junit.Test;

/**
 * Preprocess Project on a CVS-shared project: a module with a known history is built with the
 * local cvs command, checked out over pserver into the workspace as a user would, opened as a
 * project, and preprocessed through the menu action into PostgreSQL.
 */
public class PreprocessProjectTest {

    /**
     * Each setting comes from the environment variable when it is set, otherwise from the default
     * given.
     */
    public static final String DB_URL = env("ROSE_DB_URL", "jdbc:postgresql://127.0.0.1:54329/rose");

    public static final String CVS_REPO = env("ROSE_CVS_REPO", "/tmp/rose-cvs");

    /**
     * The pserver root ends in CVS_REPO, so checkouts over pserver and local imports reach the
     * same repository.
     */
    public static final String CVS_ROOT = env("ROSE_CVS_ROOT", ":pserver:rose@127.0.0.1:2401" + CVS_REPO);

    /**
     * A file name whose extension the test expects to be stored as null.
     */
    static final String LONG = "notes.extension-longer-than-twenty";

    /** The test's own handle on the database, for reading the tables. */
    static final DatabaseProvider DB = new DatabaseProvider(new DBConnectionProperties(DB_URL,
            "rose", "rose"));

    /** Titles and texts of the dialogs closed by closeDialogs. */
    private final List<String> dialogs = new ArrayList<String>();

    @Test
    public void preprocessesTheHistoryOfACvsSharedProject() throws Exception {
        String module = "pre" + System.currentTimeMillis();
        File work = Files.createTempDirectory("rose-history").toFile();
        // Importing the empty work directory creates the module; the checkout then gives a working
        // copy to commit from.
        cvs(work, "-d", CVS_REPO, "import", "-m", "start", module, "rose", "start");
        cvs(work, "-d", CVS_REPO, "checkout", module);
        File m = new File(work, module);
        write(m, "src/Foo.java", "public class Foo {\n void a() {}\n void b() {}\n}\n");
        write(m, "README.txt", "read me\n");
        write(m, LONG, "one\n");
        // The directory is added before the files in it.
        cvs(m, "add", "src");
        cvs(m, "add", "src/Foo.java", "README.txt", LONG);
        // The commit named first gives revision 1.1 of all three files in one transaction.
        cvs(m, "commit", "-m", "first");
        write(m, "src/Foo.java", "public class Foo {\n void a() { a(); }\n void c() {}\n}\n");
        // Foo.java 1.2: a() changes, b() goes away, c() is added.
        cvs(m, "commit", "-m", "second");
        new File(m, "README.txt").delete();
        cvs(m, "remove", "README.txt");
        // README.txt 1.2 is a dead revision; the commit named readme back makes 1.3.
        cvs(m, "commit", "-m", "drop readme");
        write(m, "README.txt", "read me again\n");
        cvs(m, "add", "README.txt");
        cvs(m, "commit", "-m", "readme back");
        write(m, "src/Foo.java",
                "public class Foo {\n void a() { a(); }\n void c() {}\n int f;\n}\n");
        // Two commits by the same author with the same message, one file each: Foo.java 1.3 adds
        // field f, and the long file gets 1.2. The grouping counts them as one transaction.
        cvs(m, "commit", "-m", "twin", "src/Foo.java");
        write(m, LONG, "two\n");
        cvs(m, "commit", "-m", "twin", LONG);
        // REL_1 tags the current revisions; BR_1 branches from them, and the update moves the
        // working copy onto the branch.
        cvs(m, "tag", "REL_1");
        cvs(m, "tag", "-b", "BR_1");
        cvs(m, "update", "-r", "BR_1");
        write(m, "src/Foo.java", "public class Foo {\n void a() { a(); }\n void c() {}\n int f;\n"
                + " void d() {}\n}\n");
        cvs(m, "commit", "-m", "on branch");
        // From here on only the repository holds the history; the project is checked out afresh
        // below.
        EclipseRepositoryProvider.deleteAllDirsAndFiles(work);
        // Another program's directory of the name that checkouts were once placed in.
        File foreign = new File(System.getProperty("java.io.tmpdir"), "rose/foreign.txt");
        // write creates the rose directory under the temporary directory if it is missing, then
        // the file that must survive preprocessing.
        write(foreign.getParentFile(), foreign.getName(), "keep\n");

        IProject project = checkedOut(module, null);
        preprocessAndShowResult(project);
        assertTrue(dialogs.toString(), dialogs.contains("Preprocessing Complete"));
        assertTrue(foreign.exists());
        EclipseRepositoryProvider.deleteAllDirsAndFiles(foreign.getParentFile());

        String top = "/" + module + "/";
        String foo = top + "src/Foo.java";
        String notes = top + LONG;
        String readme = top + "README.txt";
        // Depths count path levels: the module directory is 1 and src is 2.
        assertEquals("[" + top + " 1, " + top + "src/ 2]",
                rows("SELECT DirectoryName, Depth FROM CVS_Directorys"));
        // An extension longer than its column allows is left out.
        assertEquals("[" + readme + " README.txt .txt 2 3, " + notes + " " + LONG + " null 2 2, "
                + foo + " Foo.java .java 3 4]", rows("SELECT QualifiedFileName, FileName,"
                + " FileExtension, Depth, NumberOfRevisions FROM CVS_Files"));
        // Only the branch revision has a BranchPrefix; the others read null.
        assertEquals("[" + readme + " 1.1 Exp null, " + readme + " 1.2 dead null, " + readme
                + " 1.3 Exp null, " + notes + " 1.1 Exp null, " + notes + " 1.2 Exp null, " + foo
                + " 1.1 Exp null, " + foo + " 1.2 Exp null, " + foo + " 1.3 Exp null, " + foo
                + " 1.3.2.1 Exp 1.3.2]", rows("SELECT QualifiedFileName, RevisionID, State,"
                + " BranchPrefix FROM CVS_Revisions r JOIN CVS_Files f ON f.FileID = r.FileID"));
        // One transaction a commit; the two "twin" commits of one author are one transaction.
        String author = System.getProperty("user.name") + " ";
        // BTRIM strips newlines around each message before comparing.
        assertEquals("[" + author + "drop readme 1, " + author + "first 3, " + author
                + "on branch 1, " + author + "readme back 1, " + author + "second 1, " + author
                + "twin 2]", rows("SELECT t.Author, BTRIM(t.Message, E'\\n'), COUNT(*)"
                + " FROM CVS_Transactions t JOIN CVS_Revisions r"
                + " ON r.TransaktionID = t.TransaktionID GROUP BY t.TransaktionID"));
        // Only Foo.java has a revision on BR_1, so it gives the only branch row.
        assertEquals("[" + foo + " 1.3.2 1.3 BR_1]", rows("SELECT QualifiedFileName,"
                + " BranchPrefix, OriginRevision, BranchName FROM CVS_Branches b"
                + " JOIN CVS_Files f ON f.FileID = b.FileID"));
        // REL_1 tags README.txt 1.3, the long file 1.2 and Foo.java 1.3.
        assertEquals("[" + readme + " REL_1 1.3, " + notes + " REL_1 1.2, " + foo + " REL_1 1.3]",
                rows("SELECT QualifiedFileName, TagName, RevisionID FROM CVS_Tags t"
                + " JOIN CVS_Files f ON f.FileID = t.FileID"));
        // Files are entities of their own; the Java structure creator adds the type, methods and
        // fields. A dead revision deletes the file and a reborn one adds it again; the first
        // revision on a branch records nothing.
        assertEquals("[" + readme + " 1.1 " + readme + " ADD, " + readme + " 1.2 " + readme
                + " DEL, " + readme + " 1.3 " + readme + " ADD, " + notes + " 1.1 " + notes
                + " ADD, " + notes + " 1.2 " + notes + " CHG, " + foo + " 1.1 " + foo + " ADD, "
                + foo + " 1.1 [Foo ADD, " + foo + " 1.1 ~a() ADD, " + foo + " 1.1 ~b() ADD, "
                + foo + " 1.2 " + foo + " CHG_P, " + foo + " 1.2 ~a() CHG, " + foo
                + " 1.2 ~b() DEL, " + foo + " 1.2 ~c() ADD, " + foo + " 1.3 " + foo + " CHG_P, "
                + foo + " 1.3 ^f : int ADD]", rows("SELECT f.QualifiedFileName, c.RevisionID,"
                + " e.EntityName, c.Action FROM CVS_Changed_Entities c JOIN CVS_Entities e"
                + " ON e.EntityID = c.EntityID JOIN CVS_Files f ON f.FileID = c.FileID"));
        // Each transaction entity row must equal a changed-entity row with its revision's
        // transaction id filled in, with no rows added or missing: the two sorted lists are
        // compared whole.
        assertEquals(rows("SELECT r.TransaktionID, c.EntityID, c.Action FROM CVS_Changed_Entities c"
                + " JOIN CVS_Revisions r ON r.FileID = c.FileID AND r.RevisionID = c.RevisionID"),
                rows("SELECT TransaktionID, EntityID, Action FROM CVS_Transaction_Entities"));
    }

    @Test
    public void unreachableRepositoryIsNotReportedAsComplete() throws Exception {
        String module = "gone" + System.currentTimeMillis();
        File work = Files.createTempDirectory("rose-history").toFile();
        write(work, "A.txt", "a\n");
        // The import from the local path still works; only the pserver root will point nowhere.
        cvs(work, "-d", CVS_REPO, "import", "-m", "start", module, "rose", "start");
        EclipseRepositoryProvider.deleteAllDirsAndFiles(work);
        // The server has since gone: nothing listens on the port the checkout names.
        ServerSocket socket = new ServerSocket(0);
        // Port 0 lets the system pick a free port; closing the socket leaves no listener on it.
        socket.close();

        // Replaces the first colon, digits and slash in the root; for a chosen port 54321, :2401/
        // becomes :54321/, and the checkout's CVS/Root receives that value.
        preprocessAndShowResult(checkedOut(module, CVS_ROOT.replaceFirst(":[0-9]+/",
                ":" + socket.getLocalPort() + "/")));
        // The unreachable server must end in the Cancelled dialog, not in Complete.
        assertTrue(dialogs.toString(), dialogs.contains("Preprocessing Cancelled"));
    }

    /**
     * The user's steps: check the module out over pserver into the workspace folder, name the
     * database in the project's settings file, then create and open a project of that name. A
     * non-null root then replaces the repository that the checkout names.
     */
    private static IProject checkedOut(String module, String root) throws Exception {
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        cvs(workspace, "-d", CVS_ROOT, "checkout", module);
        // The settings file is written directly into the checked-out folder before the project
        // exists, so the project opens with it.
        write(new File(workspace, module), ".settings/org.bratenex.rose.prefs", "database.url="
                + DB_URL + "\ndatabase.user=rose\ndatabase.password=rose\n");
        if (root != null) {
            // The checkout itself used the reachable CVS_ROOT; only afterwards is the top-level
            // CVS/Root rewritten.
            write(new File(workspace, module), "CVS/Root", root + "\n");
        }
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(module);
        project.create(null);
        // A new project with the folder's name takes the workspace folder of that name as its
        // location, so it opens on the checkout.
        project.open(null);
        // Team > Share Project; team.cvs.core alone does not share a checkout by itself.
        RepositoryProvider.map(project, CVSProviderPlugin.getTypeId());
        return project;
    }

    /** Preprocesses the project and opens the result from the progress view. */
    private void preprocessAndShowResult(IProject project) throws CoreException {
        Job job = runAction(project);
        // The result action the job set as a property, if any, as the progress view offers it.
        IAction result = (IAction) job.getProperty(IProgressConstants.ACTION_PROPERTY);
        if (result != null) {
            // Not shown in a dialog: the user opens the result from the progress view.
            Display.getCurrent().timerExec(500, this::closeDialogs);
            result.run();
        }
        // Dispatches the events that remain after the job.
        spin();
    }

    @Test
    public void namesTheSettingsFileForAProjectWithoutDatabase() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot()
                .getProject("nodb" + System.currentTimeMillis());
        project.create(null);
        project.open(null);
        // Scheduled before preprocess, which may open its dialog before it returns.
        Display.getCurrent().timerExec(500, this::closeDialogs);
        preprocess(project);
        // The dialog text must name the settings file that the project lacks.
        assertTrue(dialogs.toString(),
                dialogs.toString().contains(".settings/org.bratenex.rose.prefs"));
    }

    /**
     * Runs Preprocess Project on the project as the menu does and waits for its job, keeping the
     * UI responsive and closing the dialogs that come up.
     */
    private Job runAction(IProject project) throws CoreException {
        // A one-element array lets the anonymous listener hand the finished job back.
        final Job[] done = new Job[1];
        JobChangeAdapter listener = new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                // Only the preprocessing job counts; other jobs ending meanwhile are ignored.
                if (event.getJob().getName().equals("Preprocess project")) {
                    done[0] = event.getJob();
                }
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        preprocess(project);
        // Waits up to 300000 ms, five minutes, closing dialogs and dispatching events between
        // checks.
        long end = System.currentTimeMillis() + 300000;
        while (done[0] == null && System.currentTimeMillis() < end) {
            closeDialogs();
            spin();
        }
        Job.getJobManager().removeJobChangeListener(listener);
        // Fails if the time ran out without the job ending.
        assertTrue("the preprocessing job did not end", done[0] != null);
        return done[0];
    }

    /** Chooses Rose > Preprocess Project, the entry of plugin.xml, on the project. */
    private static void preprocess(IProject project) throws CoreException {
        // Every pop-up entry labelled Preprocess Project, in any contribution, is run; the loop
        // does not stop after the first one.
        for (IConfigurationElement contribution : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
            for (IConfigurationElement entry : contribution.getChildren("action")) {
                if (entry.getAttribute("label").equals("Preprocess Project")) {
                    IObjectActionDelegate delegate = (IObjectActionDelegate) entry
                            .createExecutableExtension("class");
                    IAction action = new Action() {
                    };
                    // The delegate receives the project as its selection before run, as the menu
                    // gives it.
                    delegate.selectionChanged(action, new StructuredSelection(project));
                    delegate.run(action);
                }
            }
        }
    }

    /** Closes the open message dialogs, recording their title and message. */
    private void closeDialogs() {
        for (Shell shell : Display.getCurrent().getShells()) {
            // JFace windows set themselves as their shell's data, so this picks out the message
            // dialogs among the shells.
            if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
                // Records the title and then the collected label text, two entries per dialog.
                dialogs.add(shell.getText());
                dialogs.add(text(shell));
                shell.close();
            }
        }
    }

    /**
     * Concatenates the text of every Label in the control tree, depth first, with no separator.
     */
    private static String text(Control control) {
        StringBuilder text = new StringBuilder();
        if (control instanceof Label) {
            text.append(((Label) control).getText());
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                text.append(text(child));
            }
        }
        return text.toString();
    }

    private static void spin() {
        Display display = Display.getCurrent();
        // Processes events for about 100 ms, sleeping 10 ms whenever the queue is empty; an
        // interrupt ends the loop early.
        long end = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The rows of a query in the test's database, columns joined by blanks. */
    static String rows(String query) throws Exception {
        // Joins each row's columns with a blank, prints a SQL null as null and sorts the rows, so
        // the result does not depend on the order the database returns them in. For example, a
        // single row (/m/, 1) prints as [/m/ 1].
        List<String> rows = new ArrayList<String>();
        Statement stmt = DB.getConnection().createStatement();
        ResultSet rset = stmt.executeQuery(query);
        while (rset.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rset.getMetaData().getColumnCount(); i++) {
                row.append(i > 1 ? " " : "").append(rset.getString(i));
            }
            rows.add(row.toString());
        }
        stmt.close();
        Collections.sort(rows);
        return rows.toString();
    }

    static void cvs(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        command.add(0, "cvs");
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
                .redirectErrorStream(true);
        // A fresh password file for each call, holding one line for CVS_ROOT; it is deleted once
        // the output has been read.
        File passFile = Files.createTempFile("rose-cvspass", "").toFile();
        Files.write(passFile.toPath(), ("/1 " + CVS_ROOT + " A\n").getBytes());
        builder.environment().put("CVS_PASSFILE", passFile.getAbsolutePath());
        Process process = builder.start();
        // The output is read to the end before waitFor; on a nonzero exit, the command and its
        // output form the failure message.
        String output = new String(process.getInputStream().readAllBytes());
        passFile.delete();
        assertEquals(command + ": " + output, 0, process.waitFor());
    }

    static void write(File dir, String path, String content) throws Exception {
        File file = new File(dir, path);
        // Creates parent directories as needed.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    static String env(String name, String value) {
        // Returns the environment variable's value, or the default when the variable is unset.
        String set = System.getenv(name);
        return set == null ? value : set;
    }
}
