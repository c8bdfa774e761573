package org.bratenex.rose.assist.ui.views;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.tasklist.ITaskListResourceAdapter;
import org.bratenex.rose.RosePluginException;
import org.bratenex.rose.assist.AssistPlugin;
import org.bratenex.rose.assist.DataMiningResult;
import org.bratenex.rose.assist.IChangedEntitiesListener;
import org.bratenex.rose.assist.IDataMiningAlgorithm;
import org.bratenex.rose.assist.IDataMiningResult;
import org.bratenex.rose.compare.ModificationItem;
import org.bratenex.rose.db.DatabaseProvider;
import org.bratenex.rose.db.DbPlugin;

/**
 * Sample Data Mining with Rose View.
 *
 */

public class RoseView extends ViewPart implements
    IChangedEntitiesListener {

  /** the viewer for this view. */
  private TableViewer viewer;

  /** the available actions. */
  private Vector actions;

  /** all available data mining algos. */
  private Vector dataMiningAlgorithms;

  /** the currently active data mining algorithm. */
  private MiningAlgorithmDescription activeAlgorithmDescription;


  /**
   * the active algorithm in use by this view.
   * computed by activeAlgorithmDescription.
   */
  private IDataMiningAlgorithm activeAlgorithm = null;

  /**
   * the actually focussed projects.
   */
  private HashSet focussedProjects = new HashSet();

  /**
   * map for lazy instantiation of algorithms.
   */
  private HashMap providerToAlgorithmMap = new HashMap();

  /**
   * listener for the preferences, removed when the view is closed.
   */
  private IPropertyChangeListener preferenceListener;

  /**
   * Extension point name.
   */
  private static final String EXT_DMALGORITHM = "org.bratenex.rose.assist.DMAlgorithm";

  /**
   * Tag name.
   */
  private static final String TAG_ALGORITHM = "algorithm";

  /**
   * Attribute name.
   */
  private static final String ATT_CLASS = "class";

  /**
   * Attribute name.
   */
  private static final String ATT_DESCRIPTION = "description";

  /**
   * Column index of the action.
   */
  private static final int COL_ACTION = 0;

  /**
   * Column index of the entity name.
   */
  private static final int COL_ENTITY_NAME = 1;

  /**
   * Column index of the file name.
   */
  private static final int COL_FILE_NAME = 2;

  /**
   * Column index of the support.
   */
  private static final int COL_SUPPORT = 3;

  /**
   * Column index of the confidence.
   */
  private static final int COL_CONFIDENCE = 4;


  /**
   * Content provider.
   */
  class ViewContentProvider implements IStructuredContentProvider {

    /**
     * {@inheritDoc}
     */
    public void inputChanged(final Viewer v, final Object oldInput,
        final Object newInput) {
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
    }

    /**
     * {@inheritDoc}
     */
    public Object[] getElements(final Object parent) {
      // Only an array of results produces rows.
      if (parent instanceof IDataMiningResult[]) {
        return (IDataMiningResult[]) parent;
      } else {
        return null;
      }
    }
  }

  /**
   * Label provider.
   */
  class ViewLabelProvider extends LabelProvider implements
      ITableLabelProvider {

    /**
     * {@inheritDoc}
     */
    public String getColumnText(final Object obj, final int index) {
      IDataMiningResult result = (IDataMiningResult) obj;
      if (index == COL_CONFIDENCE) {
        String s = Double.toString(result.getConfidence());
        // The text is cut to six characters, not rounded, e.g. 0.6666666666666666 shows as
        // "0.6666".
        return s.length() > 6 ? s.substring(0, 6) : s;
      } else if (index == COL_SUPPORT) {
        return Integer.toString(result.getSupport());
      } else if (index == COL_ENTITY_NAME) {
        // Equal entity and file names mean the row is a whole file, so only the last path segment
        // is shown, e.g. "src/a/B.java" becomes "B.java".
        if (result.getEntityName().equals(result.getFileName())) {
          // the entity is the whole file
          return new File(result.getEntityName()).getName();
        } else {
          return result.getEntityName();
        }
      } else if (index == COL_FILE_NAME) {
        return getFirstAndLast(result.getFileName());
      } else if (index == COL_ACTION) {
        // The mined action names are shown in a different wording; any other action appears
        // unchanged, and an unset action shows empty.
        if (result.getAction() == null) {
          return "";
        } else if (result.getAction().equals("DEL_IN")) {
          return "DEL_FROM";
        } else if (result.getAction().equals("ADD_IN")) {
          return "ADD_TO";
        } else {
          return result.getAction();
        }
      } else {
        return "";
      }
    }

    /**
     * Shortens a path of five or more segments to its first two and
     * last two segments.
     * @param fileName the file name.
     * @return the shortened path.
     */
    private String getFirstAndLast(final String fileName) {
      String[] parts = fileName.split("/");
      if (parts == null) {
        return fileName;
      }
      int count = parts.length;
      // Paths with fewer than five segments are kept whole. For "a/b/c/d/e" the result is
      // "a/b/.../d/e"; a leading slash adds an empty first segment, so "/a/b/c/d" gives
      // "/a/.../c/d".
      if (count < 5) {
        return fileName;
      } else {
        String sep = "/";
        return new StringBuffer(parts[0]).append(sep).append(
            parts[1]).append(sep).append("...").append(sep).append(
            parts[count - 2]).append(sep).append(parts[count - 1]).toString();
      }
    }

    /**
     * {@inheritDoc}
     */
    public Image getColumnImage(final Object obj, final int index) {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public Image getImage(final Object obj) {
      return null;
    }
  }

  /**
   * Name sorter.
   */
  class NameSorter extends ViewerSorter {

    /**
     * The sort column.
     */
    private int sortField = COL_CONFIDENCE;

    /**
     * The sort order.
     */
    private int order = 1;

    /**
     * Reverse order.
     */
    public void reverseOrder() {
      // The order toggles between 1 (descending) and 0 (ascending).
      order = 1 - order;
    }

    /**
     * @return column.
     */
    public int getSortby() {
      return sortField;
    }

    /**
     * Sort by specific column.
     * @param column the column number
     */
    public void sortBy(final int column) {
      AssistPlugin.debugInfo("Sort by column " + sortField);
      sortField = column;
    }

    /**
     * {@inheritDoc}
     */
    public int compare(final Viewer view, final Object e1, final Object e2) {
      // Rows are compared by their displayed column text, ignoring case; support is compared as a
      // number, so 9 comes before 10.
      if (sortField == COL_SUPPORT) {
        int support1 = ((IDataMiningResult) e1).getSupport();
        int support2 = ((IDataMiningResult) e2).getSupport();
        return order == 1 ? Integer.compare(support2, support1)
            : Integer.compare(support1, support2);
      }
      String s1 = ((ViewLabelProvider) viewer.getLabelProvider())
      .getColumnText(e1, sortField);
      String s2 = ((ViewLabelProvider) viewer.getLabelProvider())
          .getColumnText(e2, sortField);
      if (order == 1) {
        // descending order
        return s2.toLowerCase().compareTo(s1.toLowerCase());
      } else {
        // ascending order
        return s1.toLowerCase().compareTo(s2.toLowerCase());
      }
    }
  }

  /**
   * Registered with the page in createPartControl; forwards workbench selection changes to
   * focusSelectionChanged.
   */
  private ISelectionListener focusListener = new ISelectionListener() {
    public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
      focusSelectionChanged(part, selection);
    }
  };

  /**
   * The constructor.
   */
  public RoseView() {
    // register for changedItems
    AssistPlugin.getDefault().addChangedEntitiesListener(this);
  }


  /**
   * A null project list forces a recalculation; otherwise it recalculates at most once, and only
   * if a changed project is in focus.
   */
  public void updateChangedEntities(final HashMap changedEntities, final Vector changedProjects) {
    if (changedProjects == null) {
      recalculate();
      return;
    }
    Iterator iter = changedProjects.iterator();
    while (iter.hasNext()) {
      Object element = iter.next();
      if (focussedProjects.contains(element)) {
        recalculate();
        return;
      }
    }
  }

  /**
   * Recalculates.
   */
  private void recalculate() {
    // no algorithm, no recalculation.
    if (activeAlgorithmDescription != null) {
      // An algorithm is built only when none is active and something is focussed; one project from
      // the focus set picks the database provider.
      if (activeAlgorithm == null && !focussedProjects.isEmpty()) {
        // instantiate new algorithm.
        // do this lazily in dependency of providerToAlgorithmMap.
        IProject project = (IProject) focussedProjects.iterator()
            .next();
        DatabaseProvider db =
            DbPlugin.getDefault().getProviderForProject(project);
        try {
          if (db == null) {
            // Without a provider the table is emptied and activeAlgorithm stays null, so every
            // later recalculation retries the lookup.
            viewer.setInput(new DataMiningResult[0]);
            viewer.refresh();
          } else {
            // One algorithm instance is cached per provider, so returning to projects with the
            // same provider reuses an already initialized instance instead of calling init again.
            if (providerToAlgorithmMap.containsKey(db)) {
              activeAlgorithm = (IDataMiningAlgorithm)
                  providerToAlgorithmMap.get(db);
            } else {
              // The class is loaded by the plug-in that contributes the algorithm.
              Class algorithmClass =
                  ContributorFactoryOSGi.resolve(activeAlgorithmDescription.getContributor())
                  .loadClass(activeAlgorithmDescription
                      .getClassName());
              activeAlgorithm =
                  (IDataMiningAlgorithm) algorithmClass.newInstance();
              activeAlgorithm.init(db);
              // Cached only after init succeeds; if init throws, the catch clears activeAlgorithm
              // and nothing is stored, so the next recalculation tries again.
              providerToAlgorithmMap.put(db, activeAlgorithm);
            }
          }
        } catch (InstantiationException e) {
          // Any failure is logged as a warning and leaves the table showing its previous input.
          activeAlgorithm = null;
          AssistPlugin.logException(e, Status.WARNING);
        } catch (IllegalAccessException e) {
          activeAlgorithm = null;
          AssistPlugin.logException(e, Status.WARNING);
        } catch (ClassNotFoundException e) {
          activeAlgorithm = null;
          AssistPlugin.logException(e, Status.WARNING);
        } catch (RosePluginException e) {
          activeAlgorithm = null;
          AssistPlugin.logException(e, Status.WARNING);
        }
      }
      // use current algorithm.
      if (activeAlgorithm != null) {
        // Mining runs over the changed items of every focussed project, not only the selected one.
        ModificationItem[] changedEntities = getRelevantModificationItems();
        viewer.setInput(activeAlgorithm.performMining(changedEntities));
        viewer.refresh();
      }
    }
  }

  /**
   * Return the relevant items for this view.
   * @return the changed items of all focussed projects
   */
  private ModificationItem[] getRelevantModificationItems() {
    Vector union = new Vector();
    Iterator iter = focussedProjects.iterator();
    while (iter.hasNext()) {
      IProject project = (IProject) iter.next();
      Vector items =
        AssistPlugin.getDefault()
          .getChangedEntitiesForProject(project);
      if (items != null) {
        union.addAll(items);
      }
    }
    return (ModificationItem[]) union
      .toArray(new ModificationItem[0]);
  }



  /**
   * Creates the view elements. this function is part of the API
   * and called by the framework.
   *
   * {@inheritDoc}
   */
  public void createPartControl(final Composite parent) {
    // Register first, then sync with the current selection so the focus is set before any
    // algorithm exists. activeAlgorithmDescription is still null here, so this recalculation
    // returns before touching the viewer, which is created below.
    getSite().getPage().addSelectionListener(focusListener);
    focusSelectionChanged(getSite().getPage().getActivePart(), getSite().getPage().getSelection());
    AssistPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(
        preferenceListener = new IPropertyChangeListener() {

          // Every cached algorithm reloads its properties, not only the active one, so an instance
          // taken from the cache later is already up to date. The table is only recomputed when an
          // algorithm is active.
          public void propertyChange(final PropertyChangeEvent event) {
            Iterator iter = providerToAlgorithmMap.values().iterator();
            while (iter.hasNext()) {
              IDataMiningAlgorithm algo = (IDataMiningAlgorithm) iter.next();
              algo.refreshProperties();
            }
            if (activeAlgorithm != null) {
              recalculate();
            }
          }
        });
    // setup the content area
    viewer =
      new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL
          | SWT.FULL_SELECTION);
    viewer.getTable().setHeaderVisible(true);
    viewer.getTable().setLinesVisible(true);
    viewer.setContentProvider(new ViewContentProvider());
    viewer.setLabelProvider(new ViewLabelProvider());
    // Rows are initially sorted by confidence, in descending order.
    viewer.setSorter(new NameSorter());
    viewer.setInput(new IDataMiningResult[0]);


    SelectionListener headerListener = new SelectionAdapter() {
      public void widgetSelected(final SelectionEvent e) {
        NameSorter sorter = (NameSorter) viewer.getSorter();
        // Clicking the current sort column flips the order; clicking another column switches to it
        // and keeps the current order.
        int column = viewer.getTable().indexOf((TableColumn) e.widget);
        if (column == sorter.getSortby()) {
          sorter.reverseOrder();
        } else {
          sorter.sortBy(column);
        }
        viewer.refresh();
      }
    };

    // Each column is inserted at its COL_ index; the label provider and sorter rely on these
    // indices, so the constants and this column order must stay in step.
    TableColumn tableColumn =
      new TableColumn(viewer.getTable(), SWT.NONE, COL_ACTION);
    tableColumn.setText("Action");
    tableColumn.setWidth(50);
    tableColumn.setResizable(true);
    tableColumn.addSelectionListener(headerListener);

    tableColumn =
      new TableColumn(viewer.getTable(), SWT.NONE, COL_ENTITY_NAME);
    tableColumn.setText("Symbol");
    tableColumn.setWidth(250);
    tableColumn.setResizable(true);
    tableColumn.addSelectionListener(headerListener);

    tableColumn =
      new TableColumn(viewer.getTable(), SWT.NONE, COL_FILE_NAME);
    tableColumn.setText("File");
    tableColumn.setWidth(275);
    tableColumn.setResizable(true);
    tableColumn.setImage(null);
    tableColumn.addSelectionListener(headerListener);

    tableColumn =
      new TableColumn(viewer.getTable(), SWT.RIGHT, COL_SUPPORT);
    tableColumn.setText("Support");
    tableColumn.setWidth(50);
    tableColumn.setResizable(true);
    tableColumn.setImage(null);
    tableColumn.addSelectionListener(headerListener);

    tableColumn = new TableColumn(viewer.getTable(), SWT.RIGHT,
        COL_CONFIDENCE);
    tableColumn.setText("Confidence");
    tableColumn.setWidth(75);
    tableColumn.setResizable(true);
    tableColumn.setImage(null);
    tableColumn.addSelectionListener(headerListener);

    // read the data mining algorithms
    AssistPlugin.debugInfo("Reading data mining algorithms.");
    dataMiningAlgorithms = readDataMiningAlgorithms();
    // The first contributed algorithm becomes active; if there are none the table stays empty and
    // the pull-down menu has no entries.
    if (dataMiningAlgorithms.size() > 0) {
      setActiveAlgorithm((MiningAlgorithmDescription)
          dataMiningAlgorithms.get(0));
    }
    AssistPlugin.debugInfo("Reading data mining algorithms (done).");

    recalculate();

    // The actions are built from dataMiningAlgorithms, so this must follow the read above, and
    // contributeToActionBars needs the actions list.
    makeActions();
    hookContextMenu();
    hookDoubleClickAction();
    contributeToActionBars();
  }

  @SuppressWarnings("unchecked")
  private void focusSelectionChanged(final IWorkbenchPart activePart, final ISelection selection) {
    List resources = new ArrayList();
    // For an editor only the file behind a FileEditorInput counts and the selection is ignored;
    // other parts contribute the adaptable elements of a structured selection.
    if (activePart instanceof IEditorPart) {
      IEditorInput input = ((IEditorPart) activePart).getEditorInput();
      if (input instanceof FileEditorInput) {
        resources.add(((FileEditorInput) input).getFile());
      }
    } else if (selection instanceof IStructuredSelection) {
      for (Iterator i = ((IStructuredSelection) selection).iterator(); i.hasNext();) {
        Object object = i.next();
        if (object instanceof IAdaptable) {
          IAdaptable adaptable = (IAdaptable) object;
          Object adapter = adaptable.getAdapter(ITaskListResourceAdapter.class);
          IResource resource = null;
          // The task-list adapter is preferred; otherwise the element is adapted to IResource, and
          // to IFile only if that returns null.
          if (adapter != null && adapter instanceof ITaskListResourceAdapter) {
            ITaskListResourceAdapter taskListResourceAdapter = (ITaskListResourceAdapter) adapter;
            resource = taskListResourceAdapter.getAffectedResource(adaptable);
          } else {
            resource = adaptable.getAdapter(IResource.class);
            if (resource == null) {
              resource = adaptable.getAdapter(IFile.class);
            }
          }
          if (resource != null) {
            resources.add(resource);
          }
        }
      }
    }
    boolean updateFocussedProjects = false;
    HashSet projects = new HashSet();
    for (Iterator i = resources.iterator(); i.hasNext();) {
      IResource resource = (IResource) i.next();
      projects.add(resource.getProject());
      updateFocussedProjects =
        updateFocussedProjects
          || !focussedProjects.contains(resource.getProject());
    }
    // Focus is rebuilt only when a selected project is not yet focussed, or when no algorithm is
    // active. An empty selection with an active algorithm keeps the old focus.
    if (updateFocussedProjects || activeAlgorithm == null) {
      // rebuild this view when the focus changes, as it will depend on the
      // database input.
      focussedProjects = new HashSet();
      Iterator iter = projects.iterator();
      while (iter.hasNext()) {
        IProject project = (IProject) iter.next();
        AssistPlugin.debugInfo("Focus on " + project.getName());
        // Focus widens to the projects colocated with each selection, and the check above tests
        // against this widened set, so selecting a colocated project does not trigger a rebuild.
        focussedProjects.addAll(Arrays.asList(
            DbPlugin.getDefault().getColocatedProjects(project)));
      }
      // Dropping the algorithm makes recalculate choose the provider for the new focus; the
      // per-provider cache keeps this cheap.
      activeAlgorithm = null;
      recalculate();
    }
  }



  /**
   * @param newAlgorithm sets a new algorithm for this view.
   */
  public void setActiveAlgorithm(final MiningAlgorithmDescription newAlgorithm) {
    // Descriptions compare by class name, so choosing the algorithm already in use does nothing. A
    // null argument throws here.
    if (newAlgorithm.equals(activeAlgorithmDescription)) {
      // nothing to do.
      return;
    }

    // Cached instances belong to the previous algorithm class, so the whole cache is discarded.
    providerToAlgorithmMap = new HashMap();
    activeAlgorithm = null;
    activeAlgorithmDescription = newAlgorithm;
    recalculate();
  }

  /**
   * Reads the data mining algorithms.
   * @return non-null but a possibly empty vector
   */
  private Vector readDataMiningAlgorithms() {
    Vector result = new Vector();
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IConfigurationElement[] elements =
        registry.getConfigurationElementsFor(EXT_DMALGORITHM);
    for (int j = 0; j < elements.length; j++) {
      // The element name matches "algorithm" ignoring case, and elements lacking a class or
      // description are skipped.
      if (elements[j].getName().toLowerCase().equals(TAG_ALGORITHM)
          && (elements[j].getAttribute(ATT_CLASS) != null)
          && (elements[j].getAttribute(ATT_DESCRIPTION) != null)) {
        String className = elements[j].getAttribute(ATT_CLASS);
        String description = elements[j].getAttribute(ATT_DESCRIPTION);
        MiningAlgorithmDescription algorithmDescription =
          new MiningAlgorithmDescription(className, description,
              elements[j].getContributor());
        result.add(algorithmDescription);
      }
    }
    return result;
  }

  /**
   * Creates a context menu.
   */
  private void hookContextMenu() {
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    // The menu is emptied before every showing and refilled by fillContextMenu.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      public void menuAboutToShow(final IMenuManager manager) {
        fillContextMenu(manager);
      }
    });
    Menu menu = menuMgr.createContextMenu(viewer.getControl());
    viewer.getControl().setMenu(menu);
    getSite().registerContextMenu(menuMgr, viewer);
  }

  /**
   * Contributes to the action bars.
   */
  private void contributeToActionBars() {
    IActionBars bars = getViewSite().getActionBars();
    fillLocalPullDown(bars.getMenuManager());
    fillLocalToolBar(bars.getToolBarManager());
  }

  /**
   * Fills the local pull down.
   * @param manager the mgr.
   */
  private void fillLocalPullDown(final IMenuManager manager) {
    int counter;
    for (counter = 0; counter < actions.size(); counter++) {
      Action action =
        (Action) actions.get(counter);
      manager.add(action);
    }
  }

  /**
   * Fills the context menu.
   * @param manager the manager
   */
  private void fillContextMenu(final IMenuManager manager) {
    // Other plug-ins can contribute there actions here
    manager.add(new Separator("additions"));
  }

  /**
   * Fills the local tool bar.
   * @param manager the manager
   */
  private void fillLocalToolBar(final IToolBarManager manager) {
  }

  /**
   * Makes the current actions.
   */
  private void makeActions() {
    actions = new Vector();
    int counter = 0;
    while (counter < dataMiningAlgorithms.size()) {
      MiningAlgorithmDescription desc =
        (MiningAlgorithmDescription) dataMiningAlgorithms.get(counter);
      actions.add(new SetMiningAlgorithmAction(desc));
      counter++;
    }
  }

  /**
   * Open the selection in the editor.
   * @param selection the selection.
   */
  private void openSelection(final ISelection selection) {
    if (!(selection instanceof IStructuredSelection)) {
      return;
    }
    // Only the first selected result is opened.
    Object o = ((IStructuredSelection) selection).getFirstElement();
    if (o instanceof IDataMiningResult) {
      IDataMiningResult item = (IDataMiningResult) o;
      openItem(item);
    }
  }

  /**
   * Open the item in the editor.
   * @param item the item
   */
  private void openItem(final IDataMiningResult item) {
    // All focussed projects are passed so the file can be looked up in any of them.
    IProject[] projects = new IProject[focussedProjects.size()];
    int i = 0;
    Iterator iter = focussedProjects.iterator();
    while (iter.hasNext()) {
      projects[i] = (IProject) iter.next();
      i++;
    }

    AssistPlugin.getDefault().openInEditor(item.getFileName(),
        item.getEntityName(), projects);
  }

  /**
   * Sets a new data mining algorithm.
   */
  private class SetMiningAlgorithmAction extends Action {

    /**
     * The algorithm to set.
     */
    private MiningAlgorithmDescription miningDescription;

    /**
     * Creates a new action to set the mining algorithm.
     * @param miningDescription the new algorithm
     */
    public SetMiningAlgorithmAction(final MiningAlgorithmDescription
            miningDescription) {
      // The menu label is "Use " followed by the description.
      super("Use " + miningDescription.getDescription());
      this.miningDescription = miningDescription;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
      setActiveAlgorithm(miningDescription);
    }
  }

  /**
   * Hook double click events.
   */
  private void hookDoubleClickAction() {
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(final DoubleClickEvent event) {
        openSelection(event.getSelection());
      }
    });
  }

  /**
   * Passing the focus request to the viewer's control. this function is part of the API
   * and called by the framework.
   *
   * {@inheritDoc}
   */
  public void setFocus() {
    viewer.getControl().setFocus();
  }

  /**
   * A closed view no longer listens for changed entities, selections and preferences.
   */
  public void dispose() {
    AssistPlugin.getDefault().removeChangedEntitiesListener(this);
    getSite().getPage().removeSelectionListener(focusListener);
    AssistPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(
        preferenceListener);
    super.dispose();
  }

  /**
   * Describes one mining algorithm.
   */
  private class MiningAlgorithmDescription {

    /** fully name of class. */
    private String className = null;

    /** the description. */
    private String description = null;

    /** the plug-in that contributes the algorithm. */
    private IContributor contributor = null;

    /**
     * Represents meta information regarding one data mining algorithm.
     * @param className fully qualified class name of an IDataMiningAlgorithm
     * @param description a description of the algorithm
     * @param contributor the plug-in that contributes the algorithm
     */
    public MiningAlgorithmDescription(final String className,
        final String description, final IContributor contributor) {
      // className is required because equals and hashCode depend on it; description may be null.
      if (className == null) {
        throw new NullPointerException("classname must not be null");
      }
      this.className = className;
      this.description = description;
      this.contributor = contributor;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(final Object obj) {
      if (obj instanceof MiningAlgorithmDescription) {
        return className
            .equals(((MiningAlgorithmDescription) obj).getClassName());
      } else {
        // Any other type cannot be this object, so this always yields false, including for null.
        return super.equals(obj);
      }
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
      return className.hashCode();
    }

    /**
     * Returns the className.
     *
     * @return returns the className
     */
    public String getClassName() {
      return className;
    }

    /**
     * Returns the description.
     *
     * @return returns the description.
     */
    public String getDescription() {
      return description;
    }

    /**
     * Returns the contributing plug-in.
     *
     * @return returns the contributor.
     */
    public IContributor getContributor() {
      return contributor;
    }
  }

}
