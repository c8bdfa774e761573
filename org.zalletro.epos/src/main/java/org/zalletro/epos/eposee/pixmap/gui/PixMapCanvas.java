/*
 * Draws a square grid of coupling values from a SparePixMap into an offscreen image and copies
 * that image onto the canvas when it paints. A coupling's antecedent and consequent, shifted by
 * the clipping start, give a cell's column and row. Its confidence, or its support count divided
 * by a normalizing count and capped at 1, picks a colour from the colour scale. Most setters
 * rebuild the whole image through paintImage and then call redraw, and paintImage reads the pix
 * map, so setPixMap has to come before them. The stored image is also what exportToPNG writes to
 * disk.
 */
package org.zalletro.epos.eposee.pixmap.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.zalletro.epos.eposee.pixmap.data.BinaryCouplingI;
import org.zalletro.epos.eposee.pixmap.data.SparePixMap;

public class PixMapCanvas extends Canvas {

	/**
	 * Values for displayed_metric; paintImage switches on them to choose what a cell's colour
	 * encodes.
	 */
	public static final int PIXMAP_SHOW_CONFIDENCE = 0;
	public static final int PIXMAP_SHOW_SUPPORT = 1;

	private int displayed_metric = PIXMAP_SHOW_CONFIDENCE;

	private SparePixMap couplingsmatrix;

	//Size of squares
	private int facx = 1;
	//Spacing of squares
	private int spacex = 0;

	//Standard offset
	private int startx = 1;

	/**
	 * Indexed by a value in [0,1] times the array length minus one; with 10 entries a value of
	 * 0.55 gives 9 * 0.55 = 4.95, which picks index 4.
	 */
	private RGB[] colorscale = SWTColorScales.COLD_HOT;

	private Color background_color;
	private Color empty_color;

	/**
	 * Offscreen image that paintImage disposes and rebuilds; the paint listener only copies it,
	 * and it is null until the first rebuild.
	 */
	private Image myimage;

	//Drawing range and length
	private int startrange = 0;
	/**
	 * Number of items shown per side; setPixMap sets it to the map size capped at maxrange, so a
	 * 5000-item map first shows items 0 to 3999.
	 */
	private int rangelength = 0;
	private int maxrange = 4000;

	//Maximum support
	private int max_support = -1;
	//Normalize color to this count
	private int normalize_support = -1;
	//Minimum support and confidence
	private int minsup = 1;
	/**
	 * Filters applied in paintImage: a cell is drawn only when its confidence is at least minconf
	 * and its support count at least minsup.
	 */
	private double minconf = 0;

	public PixMapCanvas(Composite parent, int style) {
		super(parent, style);
		Display display = getDisplay();
		background_color = new Color(display, 127, 127, 127);
		empty_color = new Color(display, 255, 255, 255);
		addPaintListener(new MyPaintListener());
	}

	/**
	 * Image side in pixels: a startx border on both sides plus one cell and its spacing per item;
	 * zoom 3, no spacing and 100 items give 2 + 300 = 302.
	 */
	public int getSx() {
		return 2 * startx + (facx + spacex) * rangelength;
	}

	/**
	 * Fills the border with the background colour and the cell area with the empty-field colour,
	 * then paints one zoom-sized square per coupling that lies in the clipping range and passes
	 * both filters.
	 */
	private void paintImage() {

		final int sx = 2 * startx + (facx + spacex) * rangelength;
		System.out.println("Size of the image: " + sx);

		if (myimage != null)
			myimage.dispose();

		myimage = new Image(getDisplay(), sx, sx);
		setBounds(0, 0, sx, sx);
		GC gc = new GC(myimage);
		gc.setBackground(background_color);
		gc.fillRectangle(0, 0, sx, sx);
		gc.setBackground(empty_color);
		gc.fillRectangle(startx, startx, (facx + spacex) * rangelength, (facx + spacex)
				* rangelength);

		Color confcolor = new Color(getDisplay(), new RGB(0, 0, 0));

		BinaryCouplingI[] coups = couplingsmatrix.getCouplings();

		// For the support view, the largest support count is found lazily the first time it is
		// needed after a new map, and computeMaxSupport also sets normalize_support to it.
		if (displayed_metric == PIXMAP_SHOW_SUPPORT && max_support < 0) {
			computeMaxSupport();
			normalize_support = max_support;
			System.out.println("Normalizing to new support count: " + normalize_support);
		}

		int coupssize = coups.length;

		int lastpercent = 0;

		for (int i = 0; i < coupssize; i++) {

			int percent = (int) (((double) i / (double) coupssize) * 100d);

			// Logs each new tens step once; lastpercent stops the same step being printed for
			// several couplings.
			if (percent % 10 == 0 && percent > lastpercent) {
				System.out.println(percent + " % of couplings painted.");
				lastpercent = percent;
			}

			int tmp_posx = coups[i].getAntecedent();
			// Positions are made relative to the clipping start, so a coupling at 1005 with start
			// 1000 lands in cell 5.
			int tmp_posx_rg = tmp_posx - startrange;

			int tmp_posy = coups[i].getConsequent();
			int tmp_posy_rg = tmp_posy - startrange;

			double tmp_cval = 0.0;

			switch (displayed_metric) {
			case PIXMAP_SHOW_CONFIDENCE:
				tmp_cval = coups[i].getConfidence();
				break;
			case PIXMAP_SHOW_SUPPORT:
				// Support 30 normalized to 20 gives 1.5, which is capped to 1 so the colour index
				// stays inside the scale.
				tmp_cval = (double) coups[i].getSupportCount() / (double) normalize_support;
				if (tmp_cval > 1)
					tmp_cval = 1;
				break;

			}

			// A new Color is made for each coupling and the previous one disposed, as SWT colours
			// hold native resources.
			confcolor.dispose();
			confcolor = new Color(getDisplay(),
					colorscale[(int) ((colorscale.length - 1) * tmp_cval)]);

			gc.setBackground(confcolor);

			// Couplings outside the clipped square or failing a filter still get a colour but draw
			// nothing.
			if (tmp_posx_rg >= 0 && tmp_posx_rg < rangelength && tmp_posy_rg >= 0
					&& tmp_posy_rg < rangelength && coups[i].getConfidence() >= this.minconf
					&& coups[i].getSupportCount() >= this.minsup)
				gc.fillRectangle(startx + tmp_posx_rg * facx + tmp_posx_rg * spacex, startx
						+ tmp_posy_rg * facx + tmp_posy_rg * spacex, facx, facx);

		} // For all couplings

		confcolor.dispose();
		gc.dispose();
	}

	/**
	 * Copies the prepared image onto the control and keeps the control sized to it; nothing is
	 * drawn before the first paintImage.
	 */
	public class MyPaintListener implements PaintListener {
		public void paintControl(PaintEvent event) {
			if (myimage != null) {
				final GC gc = event.gc;
				gc.drawImage(myimage, 0, 0);
				final int sx = 2 * startx + (facx + spacex) * rangelength;
				setSize(sx, sx);
			}
		}
	}

	public void setConfidenceColorScale(RGB[] c) {
		this.colorscale = c;
		paintImage();
		redraw();
	}

	public void setBackgroundColor(RGB c) {
		this.background_color.dispose();
		this.background_color = new Color(getDisplay(), c);
		paintImage();
		redraw();
	}

	public RGB getBackgroundColor() {
		return (this.background_color.getRGB());
	}

	public void setZoom(int xzoom) {
		this.facx = xzoom;
		paintImage();
		redraw();
	}

	public int getZoom() {
		return this.facx;
	}

	public void setEmptyFieldColor(RGB c) {
		this.empty_color.dispose();
		this.empty_color = new Color(getDisplay(), c);
		paintImage();
		redraw();
	}

	/**
	 * Resets the view to start at item 0 and clears the cached support counts, so the next support
	 * view rescans the new map.
	 */
	public void setPixMap(SparePixMap _pixmap) {
		this.couplingsmatrix = _pixmap;

		if (couplingsmatrix.size() < this.maxrange) {
			this.startrange = 0;
			this.rangelength = couplingsmatrix.size();
		} else {
			this.startrange = 0;
			this.rangelength = this.maxrange;
		}
		this.max_support = -1;
		this.normalize_support = -1;
		paintImage();
		redraw();
	}

	/**
	 * Maps a pixel coordinate on either axis to an item index by adding the clipping start in
	 * pixels, removing the border and dividing by the cell pitch; zoom 4, no spacing, start 10 and
	 * pixel 21 give (21 + 40 - 1) / 4 = 15. Returns -1 when the index falls outside 0 to the map
	 * size.
	 */
	public int getItemNumber(int xyvalue) {

		xyvalue += startrange * (this.spacex + this.facx);
		int xoffset = xyvalue - this.startx;
		int xrow = xoffset / (this.spacex + this.facx);

		if (xrow >= 0 && xrow < couplingsmatrix.size())
			return xrow;
		else
			return -1;
	}

	public SparePixMap getPixMap() {
		return this.couplingsmatrix;
	}

	public String[] getItems() {
		return this.couplingsmatrix.getMappings();
	}

	/**
	 * Takes the start only if the current range length still fits before the end of the map;
	 * otherwise the view stays as it was.
	 */
	public void setClippingAreaStart(int _start) {

		if (_start <= couplingsmatrix.size() - rangelength) {
			this.startrange = _start;
			paintImage();
			redraw();
		} else {
			System.out.println("Start value was too high");
		}
	}

	public int getClippingAreaStart() {
		return this.startrange;
	}

	public void setDisplayedMetric(int _metric) {
		this.displayed_metric = _metric;
		paintImage();
		redraw();
	}

	public int getDisplayedMetric() {
		return this.displayed_metric;
	}

	/**
	 * A negative value marks the count as not yet computed, so the first call scans the map.
	 */
	public int getNormalizeToSupportCount() {

		if (this.normalize_support < 0) {
			computeMaxSupport();
			this.normalize_support = this.max_support;
		}

		return this.normalize_support;
	}

	public void setNormalizeToSupportCount(int _sup) {
		this.normalize_support = _sup;
		paintImage();
		redraw();
	}

	public int getMaxSupportCount() {

		if (this.max_support < 0) {
			computeMaxSupport();
			this.normalize_support = this.max_support;
		}

		return this.max_support;
	}

	public void setMinSupportCount(int _minsup) {
		this.minsup = _minsup;
		paintImage();
		redraw();
	}

	public int getMinSupportCount() {
		return this.minsup;
	}

	public void setMinConfidence(double _minconf) {
		this.minconf = _minconf;
		paintImage();
		redraw();
	}

	public double getMinConfidence() {
		return this.minconf;
	}

	/**
	 * Caps the length at the map size, then pulls the start back if start plus length would run
	 * past the end; a map of 500 with start 400 and length 200 moves the start to 300.
	 */
	public void setClippingAreaLength(int _length) {

		if (_length <= couplingsmatrix.size())
			this.rangelength = _length;
		else {
			this.rangelength = couplingsmatrix.size();
			System.out.println("Clipping area length adjusted to size of pixmap.");
		}

		if (this.startrange + this.rangelength > couplingsmatrix.size()) {
			this.startrange = couplingsmatrix.size() - this.rangelength;
			System.out.println("Clipping area start automatically adjusted.");

		}

		paintImage();
		redraw();
	}

	/**
	 * Looks up one cell by item indexes, not pixels; an absent coupling reads as 0.
	 */
	public int getSupportCount(int x, int y) {
		BinaryCouplingI cp = couplingsmatrix.getCouplingAt(x, y);
		if (cp == null)
			return 0;
		else
			return cp.getSupportCount();
	}

	public double getConfidence(int x, int y) {
		BinaryCouplingI cp = couplingsmatrix.getCouplingAt(x, y);
		if (cp == null)
			return 0.0;
		else
			return cp.getConfidence();
	}

	public int getClippingAreaLength() {
		return this.rangelength;
	}

	/**
	 * Scans every coupling, not just the clipped range, and only ever raises max_support from its
	 * current value, which is why setPixMap resets it to -1 first.
	 */
	private void computeMaxSupport() {

		BinaryCouplingI[] coups = couplingsmatrix.getCouplings();

		for (int i = 0; i < coups.length; i++) {

			if (coups[i].getSupportCount() > this.max_support) {
				max_support = coups[i].getSupportCount();
				this.normalize_support = max_support;
			}

		}
	}

	/**
	 * Format is chosen by file extension; names ending in none of .bmp, .jpg and .png write nothing.
	 */
	public void exportToPNG(final String filename) throws IOException {

		if (filename.toLowerCase().endsWith(".bmp")) {
		    ImageLoader imageLoader = new ImageLoader();
		    imageLoader.data = new ImageData[]{this.myimage.getImageData()};
		    imageLoader.save(filename, SWT.IMAGE_BMP);
		}
		else if (filename.toLowerCase().endsWith(".jpg")) {
		    ImageLoader imageLoader = new ImageLoader();
		    imageLoader.data = new ImageData[]{this.myimage.getImageData()};
		    imageLoader.save(filename, SWT.IMAGE_JPEG);
		}
		else if (filename.toLowerCase().endsWith(".png")) {
		    // Each pixel goes through the image palette into an AWT image, which ImageIO then
		    // writes as PNG; BMP and JPEG above are saved by SWT directly.
		    ImageData imdata = this.myimage.getImageData();
		    int width = imdata.width;
		    int height = imdata.height;
		    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		    for (int i = 0; i < height; i++) {
		        for (int j = 0; j < width; j++) {
		            // getPixel returns the raw pixel value, which the palette turns into the RGB
		            // colour that is copied into an RGB image row by row.
		            RGB rgb = imdata.palette.getRGB(imdata.getPixel(j, i));
		            image.setRGB(j, i, rgb.red << 16 | rgb.green << 8 | rgb.blue);
		        }
		    }
		    ImageIO.write(image, "png", new File(filename));
		}

	}
}
