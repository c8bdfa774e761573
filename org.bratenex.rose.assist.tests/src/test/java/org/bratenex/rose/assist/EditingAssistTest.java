/*
 * Drives edits through real text editors in projects checked out from a CVS server. It checks what
 * AssistPlugin records per project and what ChangedEntitiesView and RoseView show and open.
 * cvsProject imports a module, checks it out into the workspace folder and maps the new project to
 * the CVS provider. editedProject then saves A.java from ORIGINAL to EDITED and changes notes.txt,
 * and typesOf reduces the plug-in's list to a map of item id to type for comparison. The views'
 * private viewer fields are reached by reflection and driven by SWT events, and menu actions are
 * run by their text. tearDown closes editors and views, re-enables the feature, deletes the
 * created projects, clears the list and fails the test if the workbench logged any error.
 */
package org.bratenex.rose.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bratenex.rose.assist.preprocessing.PreprocessProjectTest;
import org.bratenex.rose.assist.ui.actions.TurnRoseOffAction;
import org.bratenex.rose.assist.ui.actions.TurnRoseOnAction;
import org.bratenex.rose.assist.ui.views.ChangedEntitiesView;
import org.bratenex.rose.assist.ui.views.RoseView;
import org.bratenex.rose.compare.ModificationItem;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Edits saved in a CVS-shared project reach AssistPlugin's resource listener, its list of changed
 * entities and the two views, as in the running IDE.
 */
public class EditingAssistTest {

    /**
     * The repository path, pserver root and database URL are shared with PreprocessProjectTest, so
     * both tests use one CVS server and one database.
     */
    private static final String REPO = PreprocessProjectTest.CVS_REPO;
    private static final String ROOT = PreprocessProjectTest.CVS_ROOT;
    private static final String DB_URL = PreprocessProjectTest.DB_URL;

    /**
     * Read together with the comments on EDITED and EDITED_TYPES, item types are 1 for an added
     * entity, 2 for a changed one and 3 for a deleted one; notes.txt is 2 because it existed
     * before and its text changed.
     */
    private static final String ORIGINAL =
            "class A {\n  int f;\n  void m() {}\n  void d() {}\n}\n";
    /** Adds g and n(), changes m(), deletes d() against ORIGINAL. */
    private static final String EDITED =
            "class A {\n  int f;\n  int g;\n  void m() { f = 1; }\n  void n() {}\n}\n";
    /** The items EDITED gives, with the changed notes.txt. */
    private static final Map EDITED_TYPES = types(new Object[] {"^g : int", 1, "~m()", 2,
        "~n()", 1, "~d()", 3, "notes.txt", 2});

    /**
     * Projects each test creates; tearDown deletes them together with their contents.
     */
    private final List projects = new ArrayList();

    /** Errors the workbench logs, such as exceptions thrown in the views' listeners. */
    private final List errors = new ArrayList();
    /**
     * Collects only ERROR statuses; tearDown asserts that the list is empty, so an exception
     * logged from a view's listener fails the test.
     */
    private final ILogListener logListener = (status, plugin) -> {
        if (status.getSeverity() == IStatus.ERROR) {
            errors.add(status);
        }
    };

    @Before
    public void listenToLog() {
        Platform.addLogListener(logListener);
    }

    @After
    public void tearDown() throws Exception {
        // Editors are closed without saving, so no save happens during teardown.
        page().closeAllEditors(false);
        // The view ids equal these classes' qualified names, which is also the form of the ids
        // AssistPluginTest opens them by.
        IViewPart[] views = {page().findView(ChangedEntitiesView.class.getName()),
            page().findView(RoseView.class.getName())};
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                page().hideView(views[i]);
            }
        }
        // A test may have turned the feature off; the next test needs it recording again.
        AssistPlugin.getDefault().setEnabled(true);
        for (Iterator iter = projects.iterator(); iter.hasNext();) {
            ((IProject) iter.next()).delete(true, true, null);
        }
        // The list is cleared after the projects are deleted, so the next test starts with an
        // empty list.
        AssistPlugin.getDefault().clearChangedEntitiesList();
        Platform.removeLogListener(logListener);
        // Comparing the toString output makes a failure show the logged statuses.
        assertEquals("[]", errors.toString());
    }

    @Test
    public void savedEditsAreRecordedByTypeAndOthersIgnored() throws Exception {
        IProject project = editedProject(null);
        // A project that is not CVS-shared: saving in it must leave it without any list.
        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject(
                "plain" + System.nanoTime());
        plain.create(null);
        projects.add(plain);
        plain.open(null);
        // The file is first created empty, so that save can open it in an editor.
        plain.getFile("y.txt").create(new ByteArrayInputStream(new byte[0]), true, null);
        save(plain.getFile("y.txt"), "changed");
        // A file under .rose.tmp in the shared project; EDITED_TYPES has no entry for it, so it
        // must be ignored.
        save(project.getFile(".rose.tmp/x.txt"), "changed");

        assertEquals(EDITED_TYPES, typesOf(project));
        assertNull(AssistPlugin.getDefault().getChangedEntitiesForProject(plain));
    }

    @Test
    public void laterSavesDropOrTurnEarlierItems() throws Exception {
        IProject project = editedProject(null);
        // n() added then deleted, d() deleted then added, m() changed then deleted
        save(project.getFile("A.java"), "class A {\n  int f;\n  int g;\n  void d() {}\n}\n");

        // d() is back as in ORIGINAL and n() is gone again, so neither has an item; m() turns from
        // changed, 2, to deleted, 3.
        assertEquals(types(new Object[] {"^g : int", 1, "~m()", 3, "notes.txt", 2}),
                typesOf(project));
    }

    @Test
    public void turnRoseOffClearsAndStopsRecordingTurnRoseOnResumes() throws Exception {
        IProject project = editedProject(null);
        // The actions are built directly rather than taken from the registry, and they are run
        // with a null action.
        new TurnRoseOffAction().run(null);
        assertNull(AssistPlugin.getDefault().getChangedEntitiesForProject(project));
        save(project.getFile("notes.txt"), "off");
        // The save made while the feature is off records nothing.
        assertNull(AssistPlugin.getDefault().getChangedEntitiesForProject(project));

        new TurnRoseOnAction().run(null);
        save(project.getFile("notes.txt"), "on");
        // Only the save made after turning on is recorded; the earlier A.java items were dropped
        // when the feature was turned off and are not rebuilt.
        assertEquals(types(new Object[] {"notes.txt", 2}), typesOf(project));
    }

    @Test
    public void changedEntitiesViewListsColocatedItemsOpensAndClears() throws Exception {
        IProject project = editedProject(DB_URL);
        // a name that extends the first project's, one the view's set of projects holds after it
        String name = project.getName() + "2";
        // HashSet order follows hash codes, so each pass adds a 2 until a set of the two projects
        // yields the first project first; the view's set then lists the colocated project after
        // it.
        while (new HashSet(Arrays.asList(project, project.getWorkspace().getRoot()
                .getProject(name))).iterator().next() != project) {
            name += "2";
        }
        // Naming the same database makes the two projects colocated, so the view lists the items
        // of both.
        IProject colocated = cvsProject(name, DB_URL);
        save(colocated.getFile("notes.txt"), "colocated");
        // The editor of A.java is active when the view opens.
        page().activate(IDE.openEditor(page(), project.getFile("A.java")));
        ChangedEntitiesView view = (ChangedEntitiesView) page().showView(
                ChangedEntitiesView.class.getName(), null, IWorkbenchPage.VIEW_VISIBLE);
        StructuredViewer viewer = viewer(view, "treeViewer");

        TreeItem[] rows = ((Tree) viewer.getControl()).getItems();
        // The five items of the edited project plus the colocated project's notes.txt: 5 + 1 = 6
        // rows.
        assertEquals(EDITED_TYPES.size() + 1, rows.length);
        ImageRegistry registry = AssistPlugin.getDefault().getImageRegistry();
        List icons = Arrays.asList(registry.get("plus"), registry.get("change"),
                registry.get("minus"));
        for (int i = 0; i < rows.length; i++) {
            // Every row shows one of the three registry images; the row text is the failure
            // message.
            assertTrue(rows[i].getText(), icons.contains(rows[i].getImage()));
        }
        assertOpens(viewer, project.getFile("A.java"), "~n()", "void n()");
        assertOpens(viewer, project.getFile("A.java"), "~d()", null);
        assertOpens(viewer, colocated.getFile("notes.txt"), "notes.txt", "colocated");

        // Clear empties both the tree and the plug-in's list for the project.
        run(view.getViewSite().getActionBars().getMenuManager(), "Clear");
        assertEquals(0, ((Tree) viewer.getControl()).getItemCount());
        assertNull(AssistPlugin.getDefault().getChangedEntitiesForProject(project));
    }

    @Test
    public void roseViewShowsSortsAndOpensTheMinedRows() throws Exception {
        IProject project = editedProject(DB_URL);
        RoseView view = (RoseView) page().showView(RoseView.class.getName(), null,
                IWorkbenchPage.VIEW_VISIBLE);
        StructuredViewer viewer = viewer(view, "viewer");
        Table table = (Table) viewer.getControl();
        // Column texts are read through the label provider from each row's data, not from the
        // table cells.
        ITableLabelProvider labels = (ITableLabelProvider) viewer.getLabelProvider();

        // One row per recorded item, 5 in all.
        assertEquals(EDITED_TYPES.size(), table.getItemCount());
        for (int column = 0; column < table.getColumnCount(); column++) {
            // A selection event on the header stands for a click, which sorts the table by that
            // column.
            table.getColumn(column).notifyListeners(SWT.Selection, new Event());
            List texts = new ArrayList();
            TableItem[] rows = table.getItems();
            for (int i = 0; i < rows.length; i++) {
                texts.add(labels.getColumnText(rows[i].getData(), column).toLowerCase());
            }
            List sorted = new ArrayList(texts);
            Collections.sort(sorted);
            // Either direction is accepted: the texts must equal the ascending order or its
            // reverse.
            if (!sorted.equals(texts)) {
                Collections.reverse(sorted);
            }
            assertEquals("column " + column, sorted, texts);
        }
        // Support, column 3, is sorted as a number.
        table.getColumn(3).notifyListeners(SWT.Selection, new Event());
        DataMiningResult[] results = {new DataMiningResult("e", "A.java", "e"),
            new DataMiningResult("e", "A.java", "e"), new DataMiningResult("e", "A.java", "e")};
        results[0].setSupport(2);
        results[1].setSupport(9);
        results[2].setSupport(10);
        ViewerComparator sorter = viewer.getComparator();
        // Comparing supports 2, 9 and 10 pairwise must give the same sign. As numbers, 2 < 9 and 9
        // < 10 agree. As text, 2 < 9 but 9 > 10, because the character 1 sorts before 9.
        assertEquals(Integer.signum(sorter.compare(viewer, results[0], results[1])),
                Integer.signum(sorter.compare(viewer, results[1], results[2])));
        // Runs the contributed algorithm from the view menu; the rows it shows must still open
        // A.java at void n().
        run(view.getViewSite().getActionBars().getMenuManager(), "Use Dummy Mining Algorithm");
        assertOpens(viewer, project.getFile("A.java"), "~n()", "void n()");
    }

    @Test
    public void roseViewIsEmptyForAProjectWithoutDatabase() throws Exception {
        IProject project = editedProject(null);
        RoseView view = (RoseView) page().showView(RoseView.class.getName(), null,
                IWorkbenchPage.VIEW_VISIBLE);

        // The project has a list, yet without a database the table stays empty.
        assertNotNull(AssistPlugin.getDefault().getChangedEntitiesForProject(project));
        assertEquals(0, ((Table) viewer(view, "viewer").getControl()).getItemCount());
    }

    /**
     * Double-clicks the row of the file whose text is entity; expects the file's editor at the
     * offset of found, or no editor for a null found.
     */
    private static void assertOpens(StructuredViewer viewer, IFile file, String entity,
            String found) throws Exception {
        // Editors are closed first, so any active editor afterwards can only come from the
        // double-click.
        page().closeAllEditors(false);
        Object row = null;
        Object[] rows = (Object[]) viewer.getInput();
        for (int i = 0; i < rows.length; i++) {
            // ModificationItem rows match by ID and by the full workspace path of the attached
            // file; other rows match by their INamedObject id. If several rows match, the last one
            // wins.
            if (entity.equals(rows[i] instanceof ModificationItem
                    ? ((ModificationItem) rows[i]).getID() : ((INamedObject) rows[i]).getId())
                    && (!(rows[i] instanceof ModificationItem) || file.getFullPath().toString()
                            .equals(((ModificationItem) rows[i]).getAttachedFileName()))) {
                row = rows[i];
            }
        }
        viewer.setSelection(new StructuredSelection(row));
        // DefaultSelection is the event a double-click or Enter sends.
        viewer.getControl().notifyListeners(SWT.DefaultSelection, new Event());
        if (found == null) {
            assertNull(page().getActiveEditor());
            return;
        }
        ITextEditor editor = (ITextEditor) page().getActiveEditor();
        assertEquals(file, editor.getEditorInput().getAdapter(IFile.class));
        String text = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
        assertEquals(text.substring(0, text.indexOf(found)).split("\n", -1).length - 1,
                ((ITextSelection) editor.getSelectionProvider().getSelection()).getStartLine());
    }

    /**
     * Runs the first action item whose text matches; otherwise fails and lists the texts it saw.
     */
    private static void run(IMenuManager menu, String text) {
        IContributionItem[] items = menu.getItems();
        List texts = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof ActionContributionItem) {
                texts.add(((ActionContributionItem) items[i]).getAction().getText());
                if (text.equals(((ActionContributionItem) items[i]).getAction().getText())) {
                    ((ActionContributionItem) items[i]).getAction().run();
                    return;
                }
            }
        }
        throw new AssertionError(text + " not in " + texts);
    }

    private static StructuredViewer viewer(IViewPart view, String field) throws Exception {
        // getDeclaredField sees only fields declared by the view's own class, not inherited ones.
        Field f = view.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (StructuredViewer) f.get(view);
    }

    /** A CVS-shared project whose A.java was saved once, from ORIGINAL to EDITED, and notes.txt. */
    private IProject editedProject(String dbUrl) throws Exception {
        // nanoTime keeps module and project names distinct across tests.
        IProject project = cvsProject("editing" + System.nanoTime(), dbUrl);
        // A.java is saved first, then notes.txt.
        save(project.getFile("A.java"), EDITED);
        save(project.getFile("notes.txt"), "changed");
        return project;
    }

    /**
     * Imports a module of the name into the repository, checks it out over pserver into the
     * workspace and maps the project to the CVS provider. A non-null dbUrl names the project's
     * database.
     */
    private IProject cvsProject(String name, String dbUrl) throws Exception {
        // The module directory holds A.java, notes.txt and a file under .rose.tmp, plus the
        // settings file naming the database when dbUrl is given.
        File module = Files.createTempDirectory(name).toFile();
        write(new File(module, "A.java"), ORIGINAL);
        write(new File(module, "notes.txt"), "notes");
        write(new File(module, ".rose.tmp/x.txt"), "temporary");
        if (dbUrl != null) {
            write(new File(module, ".settings/org.bratenex.rose.prefs"),
                    "database.url=" + dbUrl + "\ndatabase.user=rose\ndatabase.password=rose\n");
        }
        // One password file per module, placed beside the module rather than inside it so the
        // import does not pick it up; CVS_PASSFILE points cvs at it.
        File passFile = new File(module.getParentFile(), name + ".cvspass");
        write(passFile, "/1 " + ROOT + " A\n");
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        // Imports from the local repository path with vendor tag rose and release tag start.
        cvs(module, passFile, "-d", REPO, "import", "-m", "test", name, "rose", "start");
        // Checks out over pserver into the workspace folder under the project's name, so the
        // project created next finds the files there.
        cvs(workspace, passFile, "-d", ROOT, "co", "-d", name, name);

        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        projects.add(project);
        project.open(null);
        // The refresh makes the workspace see the checked-out files before the project is mapped
        // to the provider.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        // Shares the project with the CVS provider, as Team > Share Project does.
        RepositoryProvider.map(project, CVSProviderPlugin.getTypeId());
        return project;
    }

    private static void cvs(File dir, File passFile, String... args) throws Exception {
        List command = new ArrayList();
        command.add("cvs");
        Collections.addAll(command, args);
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
                .redirectErrorStream(true);
        builder.environment().put("CVS_PASSFILE", passFile.getPath());
        Process process = builder.start();
        // Standard error is merged into the output, which is read to the end before waitFor; a
        // nonzero exit fails the test with the output as the message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Saves the text in the file's editor, as a user does. */
    private static void save(IFile file, String text) throws Exception {
        // a later history state needs a later modification time
        Thread.sleep(10);
        // Opens the file's editor, replaces the whole document and saves through the editor, so
        // the change reaches the workspace as a user's save does.
        ITextEditor editor = (ITextEditor) IDE.openEditor(page(), file);
        editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(text);
        editor.doSave(null);
        // An editor that is still dirty means the save did not take.
        assertTrue(!editor.isDirty());
    }

    private static Map typesOf(IProject project) {
        Map result = new HashMap();
        // Expects the project to have a list; null would throw a NullPointerException here. For
        // duplicate ids, the last type is kept.
        List items = AssistPlugin.getDefault().getChangedEntitiesForProject(project);
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            ModificationItem item = (ModificationItem) iter.next();
            result.put(item.getID(), Integer.valueOf(item.getType()));
        }
        return result;
    }

    private static Map types(Object[] idsAndTypes) {
        Map result = new HashMap();
        // Reads pairs of id then type; the int literals autobox to Integer, so these maps equal
        // the ones typesOf builds.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            result.put(idsAndTypes[i], idsAndTypes[i + 1]);
        }
        return result;
    }

    private static IWorkbenchPage page() {
        // The active page of the active workbench window, looked up anew on each call.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }
}
