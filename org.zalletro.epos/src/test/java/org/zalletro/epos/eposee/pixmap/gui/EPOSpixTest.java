/*
 * Each test opens an EPOSpix window on a new Display holding the eight-item pixmap below, fires
 * Selection on menu items and checks the canvas, written files or colours read back from an
 * exported image. A menu job that opens a dialog blocks in that dialog's event loop, so the answer
 * is set up first: onDialog schedules a UI timer that works an SWT dialog's widgets, and keys
 * starts a Robot thread that types into native dialogs after fixed delays.
 */
package org.zalletro.epos.eposee.pixmap.gui;

import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zalletro.epos.eposee.pixmap.data.SparePixMap;

/**
 * Every menu job of EPOSpix, chosen on the real window (needs an X display, e.g. Xvfb). SWT
 * dialogs are answered through their widgets; native dialogs (file, message, colour) get keys
 * from java.awt.Robot.
 */
public class EPOSpixTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Display display;
	Shell shell;
	String dir;

	/** 8 items; couplings 4->5 (support 3, confidence 0.5), 5->4 (1, 0.9), 0->1 (2, 0.2) */
	static SparePixMap pixmap() {
		SparePixMap pm = new SparePixMap(8);
		pm.setMappings(new String[] { "i0", "i1", "i2", "i3", "i4", "i5", "i6", "i7" });
		pm.putCoupling(4, 5, 3, 0.5);
		pm.putCoupling(5, 4, 1, 0.9);
		pm.putCoupling(0, 1, 2, 0.2);
		return pm;
	}

	@Before
	public void open() {
		dir = tmp.getRoot().getPath();
		// A fresh Display for each test, disposed in close, so no shell or timer carries over to
		// the next test.
		display = new Display();
		new EPOSpix(display, pixmap());
		shell = display.getShells()[0];
	}

	@After
	public void close() {
		display.dispose();
	}

	PixMapCanvas canvas() {
		return (PixMapCanvas) ((ScrolledComposite) shell.getChildren()[0]).getContent();
	}

	/** Chooses the menu item whose text (without mnemonic) starts with the given text. */
	void choose(String text) {
		MenuItem i = find(shell.getMenuBar(), text);
		assertNotNull(text, i);
		// notifyListeners runs the handler at once on this thread and returns only when the
		// handler is done.
		i.notifyListeners(SWT.Selection, new Event());
	}

	static MenuItem find(Menu m, String text) {
		for (MenuItem i : m.getItems()) {
			// Mnemonic ampersands are dropped and the text is matched as a prefix; the search goes
			// depth first through submenus and returns the first hit in menu order.
			if (i.getText().replace("&", "").startsWith(text))
				return i;
			MenuItem sub = i.getMenu() == null ? null : find(i.getMenu(), text);
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** Runs the action on the next SWT dialog shell once it is open. */
	void onDialog(Consumer<Shell> action) {
		// The timer fires inside whatever event loop is running, including a modal dialog's; it
		// acts on the first visible shell other than the main window, and otherwise checks again
		// after 100 ms.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells())
					if (s != shell && s.isVisible()) {
						action.accept(s);
						return;
					}
				display.timerExec(100, this);
			}
		});
	}

	static <T extends Control> T child(Shell s, Class<T> type, String text) {
		for (Control c : s.getChildren())
			if (type.isInstance(c) && (text == null || ((Button) c).getText().equals(text)))
				return type.cast(c);
		return null;
	}

	static void press(Shell s, String button) {
		child(s, Button.class, button).notifyListeners(SWT.Selection, new Event());
	}

	/** Answers an IntegerSelectionDialog with the value. */
	void scale(int value) {
		onDialog(s -> {
			child(s, Scale.class, null).setSelection(value);
			press(s, "Ok");
		});
	}

	/**
	 * From another thread, answers the native dialogs that are to come, one step each: a path is
	 * typed into the location of a file dialog, "" only presses Enter, "\u001b" presses Escape.
	 */
	static void keys(String... steps) {
		Thread t = new Thread(() -> {
			try {
				Robot r = new Robot();
				r.setAutoDelay(15);
				for (String step : steps) {
					// Each step waits 1.5 s for its native dialog to open before any key is sent.
					r.delay(1500);
					if (step.equals("\u001b")) {
						tap(r, KeyEvent.VK_ESCAPE);
						continue;
					}
					if (!step.isEmpty()) {
						// Ctrl+L opens the location entry of the file dialog and Ctrl+A selects
						// what it holds, so the typed path replaces it.
						r.keyPress(KeyEvent.VK_CONTROL);
						tap(r, KeyEvent.VK_L);
						r.keyRelease(KeyEvent.VK_CONTROL);
						r.delay(300);
						tap(r, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
						for (char c : step.toCharArray())
							tap(r, c == '/' ? KeyEvent.VK_SLASH : c == '.' ? KeyEvent.VK_PERIOD
									: KeyEvent.getExtendedKeyCodeForChar(c));
						r.delay(300);
					}
					tap(r, KeyEvent.VK_ENTER);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static void tap(Robot r, int... codes) {
		// Keys are pressed in order and released in reverse, so tap(r, VK_CONTROL, VK_A) is the
		// chord Ctrl+A.
		for (int c : codes)
			r.keyPress(c);
		for (int i = codes.length - 1; i >= 0; i--)
			r.keyRelease(codes[i]);
	}

	/** Colour of a pixel of the canvas image, read back from a BMP export. */
	RGB pixel(int x, int y) throws IOException {
		String f = dir + "/px.bmp";
		// BMP stores pixels without loss, unlike JPEG; palette.getRGB turns the pixel value into a
		// colour for indexed and direct palettes alike.
		canvas().exportToPNG(f);
		ImageData d = new ImageLoader().load(f)[0];
		return d.palette.getRGB(d.getPixel(x, y));
	}

	/** Colour of the cell of items x and y at the current zoom and clipping start. */
	RGB cell(int x, int y) throws IOException {
		int z = canvas().getZoom(), s = canvas().getClippingAreaStart();
		// Items start one pixel in and each takes zoom pixels: item 4 at zoom 3 and start 3 begins
		// at 1 + 1 * 3 = 4.
		return pixel(1 + (x - s) * z, 1 + (y - s) * z);
	}

	String write(String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	static final RGB WHITE = new RGB(255, 255, 255);

	@Test
	public void mainRunsUntilExitOrClose() throws Exception {
		// Runs MainProbe in a child JVM with the same class path, once for each way of ending; the
		// child must end within 60 s with code 0, and destroyForcibly in finally ends it if it did
		// not.
		for (String mode : new String[] { "exit", "close" }) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), MainProbe.class.getName(), mode)
					.redirectErrorStream(true).redirectOutput(new File(dir, mode + ".log")).start();
			try {
				assertTrue(mode, p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
				assertEquals(mode, 0, p.exitValue());
			} finally {
				p.destroyForcibly();
			}
		}
	}

	@Test
	public void openEachKindOfFile() throws Exception {
		write("p.map", "1 b\n2 a\n3 c\n");
		String rel = write("p.relative.csv", "0;0.5;0\n0;0;0\n0.1;0;0\n");
		write("p.absolute.csv", "0;2;0\n0;0;0\n1;0;0\n");
		write("p.filter", "1-2\n");
		new File(dir, "z").mkdir();
		for (String n : new String[] { "p.map", "p.relative.csv", "p.absolute.csv" })
			try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(dir + "/z/" + n + ".gz"))) {
				out.write(Files.readAllBytes(new File(dir, n).toPath()));
			}
		String gml = write("g.gml", "graph [ node [ id 1 label \"y\" ] node [ id 2 label \"x\" ]"
				+ " edge [ source 1 target 2 ] ]");
		write("g.gml.filter", "2\n");
		String txt = write("t.txt", "3 4 0.5\n");

		keys(rel);
		choose("Open...");
		assertArrayEquals(new String[] { "b", "a" }, canvas().getItems());
		assertEquals(2, canvas().getSupportCount(0, 1));
		// The gzipped copies in z have no filter beside them, so all three items load, and the
		// support 1 at row 3, column 1 shows up at (2, 0).
		keys(dir + "/z/p.absolute.csv.gz");
		choose("Open...");
		assertArrayEquals(new String[] { "b", "a", "c" }, canvas().getItems());
		assertEquals(1, canvas().getSupportCount(2, 0));
		keys(gml);
		choose("Open...");
		assertArrayEquals(new String[] { "x" }, canvas().getItems());
		keys(txt);
		choose("Open...");
		// The TXT file gives the fixed 1000 items, with 3->4 at confidence 0.5.
		assertEquals(1000, canvas().getPixMap().size());
		assertEquals(0.5, canvas().getConfidence(3, 4), 1e-9);
	}

	@Test
	public void openUnknownOrUnreadableFileShowsBoxAndKeepsPixmap() throws Exception {
		SparePixMap before = canvas().getPixMap();
		// The empty step presses Enter on the message box that follows the file dialog.
		keys(write("x.xyz", "x"), "");
		choose("Open...");
		// the companion files of this set are missing
		keys(write("q.relative.csv", "0\n"), "");
		choose("Open...");
		// a name with one dot less names the set "d", whose files are missing as well
		keys(write("d.csv", "0\n"), "");
		choose("Open...");
		keys(write("d.csv.gz", "0\n"), "");
		choose("Open...");
		assertSame(before, canvas().getPixMap());
	}

	@Test
	public void saveGmlExportPngJpgBmpAndSaveItemMap() throws Exception {
		keys(dir + "/s.gml");
		choose("Save pixmap to GML");
		// The labels i0 to i7 are already in label order, so the GML read back keeps the indices
		// and 5->4 is found at (5, 4).
		SparePixMap back = SparePixMap.fromGMLFile(dir + "/s.gml", "");
		assertEquals(3, back.getCouplings().length);
		assertEquals(0.9, back.getCouplingAt(5, 4).getConfidence(), 1e-9);
		for (String f : new String[] { "/s.png", "/s.jpg", "/s.bmp" }) {
			keys(dir + f);
			choose("Export To PNG");
			assertEquals(canvas().getSx(), ImageIO.read(new File(dir + f)).getWidth());
		}
		keys(dir + "/s.map");
		choose("Save Item Map");
		assertEquals(java.util.Arrays.asList(canvas().getItems()), Files.readAllLines(new File(dir, "s.map").toPath()));
	}

	@Test
	public void statusLinesNameItemsAfterZoomAndClipping() throws Exception {
		// With length 4 and start 3, items 3 to 6 are in view; two Zoom In steps from zoom 1 give
		// zoom 3.
		canvas().setClippingAreaLength(4);
		scale(3);
		choose("Set Clipping Area");
		assertEquals(3, canvas().getClippingAreaStart());
		choose("Zoom In");
		choose("Zoom In");
		// top left pixel of the cell of 4->5 at zoom 3, start 3: 1 + 1 * 3, 1 + 2 * 3
		Event e = new Event();
		e.x = 4;
		e.y = 7;
		canvas().notifyListeners(SWT.MouseMove, e);
		String[] bars = new String[3];
		int n = 0;
		// The three status labels are read in child order: x, y, then the coupling of the cell.
		for (Control c : shell.getChildren())
			if (c instanceof Label)
				bars[n++] = ((Label) c).getText();
		assertEquals("x: 4 = i4", bars[0]);
		assertEquals("y: 5 = i5", bars[1]);
		assertEquals("Coupling Strength: Support Count = 3; Confidence = 0.5", bars[2]);
	}

	@Test
	public void zoomInOutAndAdjust() {
		choose("Zoom In");
		assertEquals(2, canvas().getZoom());
		choose("Zoom Out");
		choose("Zoom Out");
		assertEquals(1, canvas().getZoom());
		scale(7);
		choose("Adjust Zoom");
		assertEquals(7, canvas().getZoom());
	}

	@Test
	public void displaySupportAndConfidence() throws IOException {
		// 4->5 has the largest support, 3, so under Display Support it takes the last colour of
		// COLD_HOT; Display Confidence brings back the colour it had before.
		RGB conf = cell(4, 5);
		choose("Display Support");
		assertEquals(SWTColorScales.COLD_HOT[SWTColorScales.COLD_HOT.length - 1], cell(4, 5));
		choose("Display Confidence");
		assertEquals(conf, cell(4, 5));
	}

	@Test
	public void metricColorScaleDialog() throws IOException {
		onDialog(s -> {
			child(s, Combo.class, null).select(java.util.Arrays.asList(SWTColorScales.scalenames).indexOf("Linear Gray"));
			press(s, "Ok");
		});
		choose("Metric Color Scale");
		RGB[] gray = SWTColorScales.LINEAR_GRAY;
		// 5->4 has confidence 0.9, so its index into the gray scale is (length - 1) * 0.9,
		// truncated; the Cancel that follows must keep that scale.
		assertEquals(gray[(int) ((gray.length - 1) * 0.9)], cell(5, 4));
		onDialog(s -> press(s, "Cancel"));
		choose("Metric Color Scale");
		assertEquals(gray[(int) ((gray.length - 1) * 0.9)], cell(5, 4));
	}

	@Test
	public void emptyFieldAndBackgroundColorDialogs() throws IOException {
		// the native colour dialogs are only cancelled here: Escape keeps both colours
		keys("\u001b");
		choose("Empty Field Color");
		keys("\u001b");
		choose("Background Color");
		// Items 2 and 2 share no coupling, so the cell shows the empty field colour; pixel 0, 0
		// lies outside the cells and shows the background.
		assertEquals(WHITE, cell(2, 2));
		assertEquals(new RGB(127, 127, 127), pixel(0, 0));
	}

	@Test
	public void minimalSupportAndConfidence() throws IOException {
		scale(2);
		choose("Minimal Support");
		// Minimal support 2 hides 5->4, which has support 1, and keeps 0->1, which has support 2.
		assertEquals(WHITE, cell(5, 4));
		assertNotEquals(WHITE, cell(0, 1));
		for (String bad : new String[] { "abc", "1.5" }) {
			// Each bad entry brings up a native message box after Ok, closed by the Enter from
			// keys; the minimum stays 0.
			keys("");
			onDialog(s -> {
				child(s, Text.class, null).setText(bad);
				press(s, "Ok");
			});
			choose("Minimal Confidence");
			assertEquals(0, canvas().getMinConfidence(), 0);
		}
		onDialog(s -> {
			child(s, Text.class, null).setText("0.3");
			press(s, "Ok");
		});
		choose("Minimal Confidence");
		// Minimal confidence 0.3 hides 0->1 at 0.2 and keeps 4->5 at 0.5.
		assertEquals(WHITE, cell(0, 1));
		assertNotEquals(WHITE, cell(4, 5));
	}

	@Test
	public void normalizeToSupportValue() throws IOException {
		choose("Display Support");
		RGB top = SWTColorScales.COLD_HOT[SWTColorScales.COLD_HOT.length - 1];
		assertNotEquals(top, cell(0, 1));
		scale(2);
		choose("Normalize");
		// Normalizing to support 2 lets 0->1, with support 2, reach the top colour it lacked
		// before.
		assertEquals(2, canvas().getNormalizeToSupportCount());
		assertEquals(top, cell(0, 1));
	}

	@Test
	public void differenceToPixmapRemovesCouplingsWithSameLabels() throws Exception {
		String other = write("d.gml", "graph [ node [ id 7 label \"i5\" ] node [ id 8 label \"i4\" ]"
				+ " edge [ source 8 target 7 ] ]");
		keys(other);
		choose("Difference To Pixmap");
		// The other map's single edge runs from i4 to i5, so only 4->5 is removed by label,
		// leaving 5->4 and 0->1.
		assertNull(canvas().getPixMap().getCouplingAt(4, 5));
		assertEquals(2, canvas().getPixMap().getCouplings().length);
		// an unknown extension gets the box instead of ending the program
		keys(write("d.xyz", "x"), "");
		choose("Difference To Pixmap");
		assertEquals(2, canvas().getPixMap().getCouplings().length);
	}

	@Test
	public void aboutDialogNamesProgramAndCloses() {
		String[] title = new String[1];
		onDialog(s -> {
			title[0] = s.getText() + child(s, Label.class, null).getText();
			press(s, "Ok");
		});
		choose("About");
		assertTrue(title[0], title[0].contains("EPOSpix"));
	}
}
