package org.zalletro.epos.eposee.pixmap.gui;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.zalletro.epos.eposee.pixmap.data.SparePixMap;

/**
 * The main EPOSpix window: a menu bar, a scrollable PixMap canvas and three status labels. Every
 * listener works on the shared couplingspanel.
 */
public class EPOSpix {

	/**
	 * This class implements an action for the menu item "File->Open", which
	 * opens a PixMap from a CSV, GML or TXT file.
	 */
	public class FileOpenListener implements Listener {
		public void handleEvent(Event e) {
			// let the user explicitely select a file to open.
			FileDialog chooser = new FileDialog(mainframe);
			chooser.setText("Select CSV or GML File To Open");
			String filename = chooser.open();
			if (filename != null) {

				try {
					SparePixMap pm = openFile(filename);
					if (pm == null) {
						printNotImplemented();
					} else {
						// set the PixMap for the coupling screen
						couplingspanel.setPixMap(pm);
					}

				} catch (IOException e1) {
					// a problem while reading the file occured.
					MessageBox messageBox = new MessageBox(mainframe,
							SWT.ICON_ERROR | SWT.OK);
					messageBox.setMessage("File cannot be loaded");
					messageBox.open();
				}
			}

		}
	}

	/**
	 * This class implements an action for the menu items "File->Save pixmap to
	 * GML...", "File->Export To PNG/JPG/BMP...", and "File->Save Item
	 * Map...", which saves the currently loaded PixMap to a GML file, exports
	 * it to a PNG file, or saves the corresponding item map to a text file,
	 * respectively.
	 */
	public class FileSaveListener implements Listener {

		// PNG file flag
		public static final int PNG_FILE = 0;

		// Map File flag
		public static final int MAP_FILE = 1;

		// GML File flag
		public static final int GML_FILE = 2;

		private int mode;

		public FileSaveListener(int a_mode) {
			this.mode = a_mode;
		}

		public void handleEvent(Event e) {
			// do nothing, if no PixMap is currently loaded
			if (couplingspanel.getPixMap() == null)
				return;

			// let the user select a filename
			FileDialog chooser = new FileDialog(mainframe);
			chooser.setText("Select File To Save To");
			String filename = chooser.open();
			if (filename == null)
				return;

			// Unknown modes fall through to the "not implemented" message.
			if (mode == PNG_FILE) {
				// export the PixMap to a PNG file (or a JPG or BMP file,
				// depending on the filename extension)
				try {
					couplingspanel.exportToPNG(filename);
				} catch (IOException e1) {
					// show an error message box
					MessageBox messageBox = new MessageBox(mainframe,
							SWT.ICON_ERROR | SWT.OK);
					messageBox.setMessage("File cannot be written");
					messageBox.open();
					System.out.println(filename + " not writable.");
				}
			} else if (mode == MAP_FILE) {
				// save the PixMap map to a corresponding text file
				try {
					// Writes one item per line with "\n" separators whatever the platform. If a
					// write fails, the writer is closed all the same.
					BufferedWriter wr = new BufferedWriter(new FileWriter(
							filename));
					try {
						String[] myitems = couplingspanel.getItems();
						for (int i = 0; i < myitems.length; i++) {
							wr.write(myitems[i] + "\n");
						}
					} finally {
						wr.close();
					}
					return;
				} catch (IOException e1) {
					// show an error message box
					MessageBox messageBox = new MessageBox(mainframe,
							SWT.ICON_ERROR | SWT.OK);
					messageBox.setMessage("File cannot be written");
					messageBox.open();
				}
			} else if (mode == GML_FILE) {
				try {
					couplingspanel.getPixMap().exportToGML(filename);
				} catch (IOException e1) {
					// show an error message box
					MessageBox messageBox = new MessageBox(mainframe,
							SWT.ICON_ERROR | SWT.OK);
					messageBox.setMessage("File cannot be written");
					messageBox.open();
				}
			} else {
				printNotImplemented();
			}
		}
	}

	/**
	 * This class is the listener for the menu items "Set Clipping Area...",
	 * which lets the user set the area of the PixMap to be shown in the
	 * visualization panel
	 */
	public class ViewClippingAreaListener implements Listener {

		public static final int AREA_START = 0;

		// Area length flag
		public static final int AREA_LENGTH = 1;

		private int mode;

		public ViewClippingAreaListener(int _mode) {
			this.mode = _mode;
		}

		public void handleEvent(Event e) {
			if (couplingspanel.getPixMap() == null)
				return;

			switch (mode) {
			case AREA_START:
				// Show a value selection dialog for the start of the clipping
				// area
				IntegerSelectionDialog dialog = new IntegerSelectionDialog(
						mainframe, 0, couplingspanel.getPixMap().size()
								- couplingspanel.getClippingAreaLength(),
						couplingspanel.getClippingAreaStart());
				Integer newareastart = dialog.open();
				if (newareastart != null) {
					couplingspanel.setClippingAreaStart(newareastart);
				}
				break;
			// AREA_LENGTH is declared but takes no action. It shares the empty default branch.
			case AREA_LENGTH:
			default:
				break;
			}
		}
	}

	/**
	 * This class is the listener for the menu items "Zoom In", "Zoom Out", and
	 * "Adjust Zoom...", which let the user set the zoom factor for the PixMap
	 * view.
	 */
	public class ViewZoomListener implements Listener {

		public static final int ZOOM_IN = 0;

		// Zoom Out mode flag
		public static final int ZOOM_OUT = 1;

		// Adjust zoom mode flag
		public static final int ZOOM_ADJUST = 2;

		private int mode;

		public ViewZoomListener(int a_mode) {
			this.mode = a_mode;
		}

		public void handleEvent(Event e) {
			if (couplingspanel.getPixMap() == null)
				return;
			int oldzoom = couplingspanel.getZoom();
			int newzoom = oldzoom;
			switch (mode) {
			case ZOOM_IN:
				newzoom++;
				break;
			case ZOOM_OUT:
				newzoom--;
				// Zoom out stops at 1; zoom in has no upper bound here. The adjust dialog limits
				// the value to 1..20.
				if (newzoom < 1)
					newzoom = 1;
				break;
			case ZOOM_ADJUST:
				// Show a value selection dialog for the zoom factor
				IntegerSelectionDialog dialog = new IntegerSelectionDialog(
						mainframe, 1, 20, oldzoom);
				Integer newzoomint = dialog.open();
				if (newzoomint != null) {
					// Sets the new zoom factor
					newzoom = newzoomint;
				}
				break;
			default:
				printNotImplemented();
				break;
			}
			// setZoom is only called on a real change, so cancelling the dialog or zooming out at
			// 1 leaves the canvas untouched.
			if (newzoom != oldzoom)
				couplingspanel.setZoom(newzoom);
		}
	}

	/**
	 * This class implements an action for the menu item "File->Exit". It lets
	 * the program exit.
	 */
	public class FileExitListener implements Listener {
		public void handleEvent(Event e) {
			// let the program exit.
			System.exit(0);
		}
	}

	/**
	 * This class implements an action for the menu item "Help->About...". It
	 * shows the about dialog.
	 */
	public class HelpAboutListener implements Listener {
		public void handleEvent(Event e) {
			AboutDialog about = new AboutDialog(mainframe);
			about.open();
		}
	}

	/**
	 * This class implements an action for the two menu items "Display
	 * Confidence", and "Display Support" in the "View->Select Metric" submenu,
	 * which lets the user select whether to display confidence or support
	 * values
	 */
	public class MetricSelectListener implements Listener {

		// Flag for displaying the confidence values
		public static final int METRIC_CONFIDENCE = 0;

		// Flag for the displaying the support values
		public static final int METRIC_SUPPORT = 1;

		private int mode;

		/**
		 * @param a_mode
		 *            an integer which is either METRIC_CONFIDENCE, or
		 *            METRIC_SUPPORT
		 */
		public MetricSelectListener(int a_mode) {
			this.mode = a_mode;
		}

		public void handleEvent(Event e) {
			if (couplingspanel.getPixMap() == null)
				return;

			switch (mode) {
			case METRIC_CONFIDENCE:
				// display confidence values
				couplingspanel.setDisplayedMetric(PixMapCanvas.PIXMAP_SHOW_CONFIDENCE);
				break;
			case METRIC_SUPPORT:
				// display support values
				couplingspanel.setDisplayedMetric(PixMapCanvas.PIXMAP_SHOW_SUPPORT);
				break;
			default:
			}

		}
	}

	/**
	 * This class implements an action for three menu items in the
	 * "View->Change Colors" submenu. It lets the user change the color scales
	 * used in the PixMap View.
	 */
	public class ColorSelectListener implements Listener {

		// Flag for the background color.
		public static final int BACKGROUND_COLOR = 2;

		// Flag for the empty field color
		public static final int EMPTY_FIELD_COLOR = 3;

		// Flag for the confidence colorscale.
		public static final int CONFIDENCE_COLORSCALE = 4;

		// Which color to select?
		private int mode;

		public ColorSelectListener(int a_mode) {
			mode = a_mode;
		}

		public void handleEvent(Event e) {
			// does nothing if no PixMap is currently loaded.
			if (couplingspanel.getPixMap() == null)
				return;

			switch (mode) {

			case BACKGROUND_COLOR:
				// Change the background color
				ColorDialog backgroundDialog = new ColorDialog(mainframe);
				backgroundDialog.setText("Choose New Background Color");
				backgroundDialog.setRGB(couplingspanel.getBackgroundColor());
				RGB backgroundColor = backgroundDialog.open();
				if (backgroundColor != null) {
					couplingspanel.setBackgroundColor(backgroundColor);
				}
				break;
			case EMPTY_FIELD_COLOR:
				// Change the color of PixMap fields with value 0
				ColorDialog emptyFieldDialog = new ColorDialog(mainframe);
				emptyFieldDialog
						.setText("Choose New Color For Fields With Value 0");
				// The dialog is preselected with the background color, not the current empty field
				// color.
				emptyFieldDialog.setRGB(couplingspanel.getBackgroundColor());
				RGB emptyFieldColor = emptyFieldDialog.open();
				if (emptyFieldColor != null) {
					couplingspanel.setEmptyFieldColor(emptyFieldColor);
				}
				break;
			case CONFIDENCE_COLORSCALE:
				// lets the user select the confidence colorscale for this
				// PixMap
				ColorScaleDialog dialog = new ColorScaleDialog(mainframe);
				RGB[] selectedScale = dialog.open();
				// Null means the dialog was cancelled, so the current scale is kept.
				if (selectedScale != null)
					couplingspanel.setConfidenceColorScale(selectedScale);
				break;
			default:
				printNotImplemented();
				break;
			}
		}
	}

	/**
	 * This class implements an action for four menu items in the "Tools->Filter"
	 * submenu, responsible for applying a support, confidence and normalization
	 * filter and difference calculation.
	 */
	public class FilterListener implements Listener {
		
		// Flag for perfoming support filtering
		public static final int MINSUP = 0;
		// Flag for perfoming confidence filtering
		public static final int MINCONF = 1;
		// Flag for perfoming pixmap difference filtering
		public static final int PIXMAP = 2;
		// Flag for filtering by changing the "normalization to support"-value
		public static final int NORMSUP = 3;
		
		private int mode; 			// value representing the type of operation  
		
		/**
		 * This constructor creates a new "FilterListener" with a specific mode
		 * @param a_mode the flag that represent the wanted operation
		 */
		public FilterListener(int a_mode) {
			mode = a_mode;
		}
		
		public void handleEvent(Event e) {
			// do nothing if no PixMap is loaded.
			if (couplingspanel.getPixMap() == null)
				return;

			switch (mode) {
			case PIXMAP:
				// Ask for a CSV file
				FileDialog chooser = new FileDialog(mainframe);
				chooser.setText("Select CSV File To Open");
				String filename = chooser.open();
				if (filename != null) {

					try {
						// openFile returns null for an unrecognised extension, which gets the
						// "not implemented" box. The current PixMap is changed in place and then
						// set again so the canvas picks up the change.
						SparePixMap pm2 = openFile(filename);
						if (pm2 == null) {
							printNotImplemented();
							break;
						}
						SparePixMap pm = couplingspanel.getPixMap();
						pm.getDifferencesTo(pm2);
						couplingspanel.setPixMap(pm);
					} catch (IOException e1) {
						// a problem while reading the file occured.
						MessageBox messageBox = new MessageBox(mainframe,
								SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("File cannot be loaded");
						messageBox.open();
					}
				}
				break;
			case MINSUP:
				// Query the value for the minimum support
				IntegerSelectionDialog dialog = new IntegerSelectionDialog(
						mainframe, 1, couplingspanel.getMaxSupportCount(),
						couplingspanel.getMinSupportCount());
				Integer value = dialog.open();
				if (value != null) {
					couplingspanel.setMinSupportCount(value);
				}
				break;
			case MINCONF:
				// Query the value for the minimum confidence and read the
				// string
				ValueSelectionDialog valdialog = new ValueSelectionDialog(
						mainframe);
				String val = valdialog.open();
				if (val != null) {
					try {
						double mcnew = Double.parseDouble(val);
						// Both bounds are inclusive, so 0 and 1 are accepted. Out-of-range input
						// and unparsable input show the same message.
						if (mcnew >= 0 && mcnew <= 1) {
							couplingspanel.setMinConfidence(mcnew);
						} else {
							// Message "please type a value between 0 and 1"
							MessageBox messageBox = new MessageBox(mainframe,
									SWT.ICON_ERROR | SWT.OK);
							messageBox
									.setMessage("The given value must be a real number between 0 and 1.");
							messageBox.open();
						}
					} catch (NumberFormatException nfe) {
						// Message "please type a real number"
						MessageBox messageBox = new MessageBox(mainframe,
								SWT.ICON_ERROR | SWT.OK);
						messageBox
								.setMessage("The given value must be a real number between 0 and 1.");
						messageBox.open();
					}
				}
				break;
			case NORMSUP:
				// Uses the same 1..max range as the minimum support dialog, preselecting the
				// current normalization count.
				IntegerSelectionDialog dialog_normsup = new IntegerSelectionDialog(
						mainframe, 1, couplingspanel.getMaxSupportCount(),
						couplingspanel.getNormalizeToSupportCount());
				Integer value_normsup = dialog_normsup.open();
				if (value_normsup != null) {
					couplingspanel.setNormalizeToSupportCount(value_normsup); 
				}
				break;
			default :
				printNotImplemented(); 
				break;
			}
		}
	}

	/**
	 * The Listener that updates the status bar when the mouse is moved in the
	 * coupling view area.
	 */
	public class MyMouseMoveListener implements MouseMoveListener {
		public void mouseMove(MouseEvent e) {
			// compute item numbers from x and y-coordinates
			int itematx = couplingspanel.getItemNumber(e.x);
			// A result of -1 on either axis means no item is under the pointer.
			int itematy = couplingspanel.getItemNumber(e.y);

			// The labels are only updated when both axes hit an item. Moving off the map leaves
			// the last values showing rather than the empty texts.
			if (itematx > -1 && itematy > -1) {
				// display the new values in the status bar labels.
				x_bar.setText("x: " + itematx + " = "
						+ couplingspanel.getItems()[itematx]);
				y_bar.setText("y: " + itematy + " = "
						+ couplingspanel.getItems()[itematy]);
				coupling_bar.setText("Coupling Strength: Support Count = "
						+ couplingspanel.getSupportCount(itematx, itematy)
						+ "; Confidence = "
						+ couplingspanel.getConfidence(itematx, itematy));
			}
		}
	}

	// main window widgets
	private Shell mainframe;

	private PixMapCanvas couplingspanel;

	public static final String x_bar_empty_text = "No item selected on the x-axis.";
	public static final String y_bar_empty_text = "No item selected on the y-axis.";
	public static final String coupling_bar_empty_text = "No coupling selected.";
	private Label x_bar;
	private Label y_bar;
	private Label coupling_bar;

	/**
	 * A shared warning box for unsupported file types and unhandled listener modes.
	 */
	private void printNotImplemented() {
		// Message "Not yet implemented."
		MessageBox messageBox = new MessageBox(mainframe, SWT.ICON_WARNING | SWT.OK);
		messageBox.setMessage("This function is not implemented.");
		messageBox.open();
	}

	/**
	 * This method opens a file - a GML, CSV or TXT file - and returns the
	 * PixMap loaded from it, or null for any other file type.
	 */
	@SuppressWarnings("unused")
	private SparePixMap openFile(String filename) throws IOException {

		String prefix = "";

		// a GML file is selected?
		if (filename.toLowerCase().endsWith(".gml")
				|| filename.toLowerCase().endsWith(".gml.gz")) {

			return SparePixMap.fromGMLFile(filename, filename
					+ ".filter");
		} else
		// a CSV file is selected?
		if (filename.toLowerCase().endsWith(".csv")) {

			// compute assumed prefix from name of the selected file
			int suffixpos1 = filename.lastIndexOf('.');
			String prefix_help = filename.substring(0, suffixpos1);
			int suffixpos2 = prefix_help.lastIndexOf('.');
			prefix = filename.substring(0, suffixpos2 < 0 ? suffixpos1 : suffixpos2);

			// compose corresponding filenames
			String conffile = prefix + ".relative.csv";
			String supfile = prefix + ".absolute.csv";
			String mapfile = prefix + ".map";
			String filterfile = prefix + ".filter";

			// try to load PixMap from corresponding files
			return SparePixMap.fromCSVFiles(supfile, conffile,
					mapfile, filterfile);
		} else if (filename.toLowerCase().endsWith(".csv.gz")) {
			// Strips three extensions, e.g. "run.relative.csv.gz" gives "run", or the two of
			// "run.csv.gz". The filter file keeps no ".gz" suffix, unlike the other three.
			int suffixpos1 = filename.lastIndexOf('.');
			String prefix_help = filename.substring(0, suffixpos1);
			int suffixpos2 = prefix_help.lastIndexOf('.');
			prefix_help = filename.substring(0, suffixpos2);
			int suffixpos3 = prefix_help.lastIndexOf('.');
			prefix = filename.substring(0, suffixpos3 < 0 ? suffixpos2 : suffixpos3);

			// compose corresponding filenames
			String conffile = prefix + ".relative.csv.gz";
			String supfile = prefix + ".absolute.csv.gz";
			String mapfile = prefix + ".map.gz";
			String filterfile = prefix + ".filter";

			// try to load PixMap from corresponding files
			return SparePixMap.fromCSVFiles(supfile, conffile,
					mapfile, filterfile);
		} else
		// load TXT file with confidence values only
		if (filename.toLowerCase().endsWith(".txt")) {
			// A TXT file is passed as the confidence file, with null for support, map and filter.
			String conffile = filename;
			String supfile = null;
			String mapfile = null;
			String filterfile = null;

			return SparePixMap.fromTXTFiles(supfile, conffile,
					mapfile, filterfile);
		}
		// Null means an unrecognised extension. Callers treat it as "not implemented" rather than
		// as a read error.
		return null;
	}

	public EPOSpix(Display maindis, SparePixMap initialpixmap) {

		// create a new main frame
		mainframe = new Shell(maindis);
		mainframe.setText("EPOSpix");

		// the main window layout
		FormLayout mainframelayout = new FormLayout();
		mainframe.setLayout(mainframelayout);

		// the main window menu
		Menu menu = new Menu(mainframe, SWT.BAR);
		mainframe.setMenuBar(menu);

		// "File" menu item
		MenuItem filemenuitem = new MenuItem(menu, SWT.CASCADE);
		filemenuitem.setText("&File");
		Menu filemenu = new Menu(mainframe, SWT.DROP_DOWN);
		filemenuitem.setMenu(filemenu);

		// "File->Open..." menu item
		MenuItem file_open = new MenuItem(filemenu, SWT.PUSH);
		file_open.setText("&Open...\tCtrl+O");
		// SWT.CONTROL + 'O' works as a bitmask combination because the modifier and key bits do
		// not overlap.
		file_open.setAccelerator(SWT.CONTROL + 'O');
		file_open.addListener(SWT.Selection, new FileOpenListener());

		// "File->Save PixMap to GML..."
		MenuItem file_save = new MenuItem(filemenu, SWT.PUSH);
		file_save.setText("&Save pixmap to GML...\tCtrl+S");
		file_save.setAccelerator(SWT.CONTROL + 'S');
		file_save.addListener(SWT.Selection, new FileSaveListener(
				FileSaveListener.GML_FILE));

		// "File->Export To PNG..." menu item
		MenuItem file_export = new MenuItem(filemenu, SWT.PUSH);
		file_export.setText("&Export To PNG/JPG/BMP...\tCrtl+E");
		file_export.setAccelerator(SWT.CONTROL + 'E');
		file_export.addListener(SWT.Selection, new FileSaveListener(
				FileSaveListener.PNG_FILE));

		// "File->Save Item Map..." menu item
		MenuItem file_mapsave = new MenuItem(filemenu, SWT.PUSH);
		file_mapsave.setText("&Save Item Map...\tCtrl+M");
		file_mapsave.setAccelerator(SWT.CONTROL + 'M');
		file_mapsave.addListener(SWT.Selection, new FileSaveListener(
				FileSaveListener.MAP_FILE));

		// "File->Exit" menu item
		MenuItem file_exit = new MenuItem(filemenu, SWT.PUSH);
		file_exit.setText("E&xit\tAlt+F4");
		file_exit.setAccelerator(SWT.ALT + SWT.F4);
		file_exit.addListener(SWT.Selection, new FileExitListener());

		// "View" menu item
		MenuItem view_menuitem = new MenuItem(menu, SWT.CASCADE);
		view_menuitem.setText("&View");
		Menu view_menu = new Menu(mainframe, SWT.DROP_DOWN);
		view_menuitem.setMenu(view_menu);

		// "View->Set Clipping Area..." item
		MenuItem view_menu_clipping = new MenuItem(view_menu, SWT.CASCADE);
		view_menu_clipping.setText("Set &Clipping Area...");
		// This is a CASCADE item with no submenu, yet it still carries the selection listener.
		view_menu_clipping.addListener(SWT.Selection, new ViewClippingAreaListener(ViewClippingAreaListener.AREA_START));

		// "View->Zoom" submenu
		MenuItem view_menu_zoomitem = new MenuItem(view_menu, SWT.CASCADE);
		view_menu_zoomitem.setText("&Zoom");
		Menu view_menu_zoom = new Menu(mainframe, SWT.DROP_DOWN);
		view_menu_zoomitem.setMenu(view_menu_zoom);

		// "View->Zoom->Zoom in" menu item
		MenuItem view_zoomin = new MenuItem(view_menu_zoom, SWT.PUSH);
		view_zoomin.setText("Zoom &In\t+");
		view_zoomin.setAccelerator('+');
		view_zoomin
				.addListener(SWT.Selection, new ViewZoomListener(ViewZoomListener.ZOOM_IN));

		// "View->Zoom->Zoom out" menu item
		MenuItem view_zoomout = new MenuItem(view_menu_zoom, SWT.PUSH);
		view_zoomout.setText("Zoom &Out\t-");
		view_zoomout.setAccelerator('-');
		view_zoomout.addListener(SWT.Selection, new ViewZoomListener(
				ViewZoomListener.ZOOM_OUT));

		// "View->Zoom->Adjust zoom..." menu item
		MenuItem view_zoom = new MenuItem(view_menu_zoom, SWT.PUSH);
		view_zoom.setText("Adjust &Zoom...\tCtrl+Z");
		view_zoom.setAccelerator(SWT.CONTROL + 'Z');
		view_zoom.addListener(SWT.Selection, new ViewZoomListener(
				ViewZoomListener.ZOOM_ADJUST));

		// "View->Select Metric" submenu item
		MenuItem view_menu_metricitem = new MenuItem(view_menu, SWT.CASCADE);
		view_menu_metricitem.setText("Select &Metric");
		Menu view_menu_metric = new Menu(mainframe, SWT.DROP_DOWN);
		view_menu_metricitem.setMenu(view_menu_metric);

		// "View->Select Metric->Confidence" menu item
		MenuItem view_metric_confidence = new MenuItem(view_menu_metric,
				SWT.PUSH);
		view_metric_confidence.setText("Display &Confidence");
		view_metric_confidence.addListener(SWT.Selection,
				new MetricSelectListener(
						MetricSelectListener.METRIC_CONFIDENCE));

		// "View->Select Metric->Support" menu item
		MenuItem view_metric_support = new MenuItem(view_menu_metric, SWT.PUSH);
		view_metric_support.setText("Display &Support");
		view_metric_support.addListener(SWT.Selection,
				new MetricSelectListener(MetricSelectListener.METRIC_SUPPORT));

		// "View->Change Colors..." submenu item of the "View" menu
		MenuItem view_color_subitem = new MenuItem(view_menu, SWT.CASCADE);
		view_color_subitem.setText("Change &Colors");
		Menu view_color_sub = new Menu(mainframe, SWT.DROP_DOWN);
		view_color_subitem.setMenu(view_color_sub);

		// "View->Select Metric Color..." menu item of the "View->Change
		// Colors..." submenu
		MenuItem view_selectconfcolor = new MenuItem(view_color_sub, SWT.PUSH);
		view_selectconfcolor.setText("&Metric Color Scale...");
		view_selectconfcolor.addListener(SWT.Selection, new ColorSelectListener(
				ColorSelectListener.CONFIDENCE_COLORSCALE));

		// "View->Select Empty Field Color..." menu item of the "View->Change
		// Colors..." submenu
		MenuItem view_selectemptycolor = new MenuItem(view_color_sub,
				SWT.PUSH);
		view_selectemptycolor.setText("&Empty Field Color...");
		view_selectemptycolor.addListener(SWT.Selection,
				new ColorSelectListener(ColorSelectListener.EMPTY_FIELD_COLOR));

		// "View->Select Background Color..." menu item of the "View->Change
		// Colors..." submenu
		MenuItem view_selectbgcolor = new MenuItem(view_color_sub, SWT.PUSH);
		view_selectbgcolor.setText("&Background Color...");
		view_selectbgcolor.addListener(SWT.Selection, new ColorSelectListener(
				ColorSelectListener.BACKGROUND_COLOR));

		// "Tools" menu item
		MenuItem tools_menuitem = new MenuItem(menu, SWT.CASCADE);
		tools_menuitem.setText("&Tools");
		Menu tools_menu = new Menu(mainframe, SWT.DROP_DOWN);
		tools_menuitem.setMenu(tools_menu);

		// "Tools->Filter" submenu
		MenuItem tools_filteritem = new MenuItem(tools_menu, SWT.CASCADE);
		tools_filteritem.setText("&Filter");
		Menu tools_filter = new Menu(mainframe, SWT.DROP_DOWN);
		tools_filteritem.setMenu(tools_filter);

		// "Tools->Filter->Minimum Support Value" menu item
		MenuItem tools_filter_sup = new MenuItem(tools_filter, SWT.PUSH);
		tools_filter_sup.setText("Minimal &Support...");
		tools_filter_sup.addListener(SWT.Selection, new FilterListener(
				FilterListener.MINSUP));

		// "Tools->Filter->Minimum Confidence Value" menu item
		MenuItem tools_filter_conf = new MenuItem(tools_filter, SWT.PUSH);
		tools_filter_conf.setText("Minimal &Confidence...");
		tools_filter_conf.addListener(SWT.Selection, new FilterListener(
				FilterListener.MINCONF));
		
		// "Tools->Filter->Normalize support to given value" menu item
		MenuItem tools_filter_normsup = new MenuItem(tools_filter, SWT.PUSH);
		tools_filter_normsup.setText("Normalize to a certain support value...");
		tools_filter_normsup.addListener(SWT.Selection, new FilterListener(
				FilterListener.NORMSUP));

		// "Tools->Filter->Difference to PixMap" menu item
		MenuItem tools_filter_pixmap = new MenuItem(tools_filter, SWT.PUSH);
		tools_filter_pixmap.setText("Difference To &Pixmap...");
		tools_filter_pixmap.addListener(SWT.Selection, new FilterListener(
				FilterListener.PIXMAP));

		// "Help" menu item
		MenuItem help_menuitem = new MenuItem(menu, SWT.CASCADE);
		help_menuitem.setText("&Help");
		Menu help_menu = new Menu(mainframe, SWT.DROP_DOWN);
		help_menuitem.setMenu(help_menu);

		MenuItem help_about = new MenuItem(help_menu, SWT.PUSH);
		help_about.setText("&About...");
		help_about
				.addListener(SWT.Selection, new HelpAboutListener());

		// create the drawing canvas for the coupling view
		ScrolledComposite sc2 = new ScrolledComposite(mainframe, SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);
		couplingspanel = new PixMapCanvas(sc2, SWT.NONE);
		couplingspanel.addMouseMoveListener(new MyMouseMoveListener());
		
		// if a initial PixMap was given, display it in the canvas
		if (initialpixmap != null) {
			couplingspanel.setPixMap(initialpixmap);
		}
		
		// set the canvas as content of the Scrolled Composite
		sc2.setContent(couplingspanel);

		// The layout for the coupling view panel
		FormData data2 = new FormData();
		data2.top = new FormAttachment(0, 0);
		// The canvas leaves 60 pixels at the bottom for the three stacked status labels. Each
		// label is 21 pixels tall, and each overlaps the one below it by one pixel.
		data2.bottom = new FormAttachment(100, -60);
		data2.left = new FormAttachment(0, 0);
		data2.right = new FormAttachment(100, 0);
		sc2.setLayoutData(data2);

		// The status label for the x-axis item
		x_bar = new Label(mainframe, SWT.BORDER);
		x_bar.setText(x_bar_empty_text);

		// Layout for the x-axis status label
		FormData data1 = new FormData();
		data1.height = 15;
		data1.bottom = new FormAttachment(100, -40);
		data1.top = new FormAttachment(100, -61);
		data1.left = new FormAttachment(0, 0);
		data1.right = new FormAttachment(100, 0);
		x_bar.setLayoutData(data1);

		// The status label for the y-axis item
		y_bar = new Label(mainframe, SWT.BORDER);
		y_bar.setText(y_bar_empty_text);

		// Layout for the y-axis status label
		FormData data3 = new FormData();
		data3.height = 15;
		data3.bottom = new FormAttachment(100, -20);
		data3.top = new FormAttachment(100, -41);
		data3.left = new FormAttachment(0, 0);
		data3.right = new FormAttachment(100, 0);
		y_bar.setLayoutData(data3);

		// The status label for the item coupling
		coupling_bar = new Label(mainframe, SWT.BORDER);
		coupling_bar.setText(coupling_bar_empty_text);

		// Layout for the coupling status label
		FormData data4 = new FormData();
		data4.height = 15;
		data4.bottom = new FormAttachment(100, 0);
		data4.top = new FormAttachment(100, -21);
		data4.left = new FormAttachment(0, 0);
		data4.right = new FormAttachment(100, 0);
		coupling_bar.setLayoutData(data4);

		// open the main window
		mainframe.setSize(800, 600);
		mainframe.open();
	}

	/**
	 * The main method. It just creates an object of this class
	 * @param args
	 * 		additional command line arguments
	 */
	public static void main(String[] args) {
		// Runs the event loop until the window is closed; File->Exit ends the program through
		// System.exit in FileExitListener.
		Display display = new Display();
		EPOSpix pix = new EPOSpix(display, null);
		while (!pix.mainframe.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
