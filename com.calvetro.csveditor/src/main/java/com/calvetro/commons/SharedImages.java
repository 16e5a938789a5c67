/*
 * Draws the program's shared 16x16 icons in code when the class loads, on the default SWT Display:
 * two check-box images, three blank images and one framed swatch per colour. Each image comes from
 * its own helper, which opens a GC on a fresh image, paints it and disposes the GC before
 * returning the image.
 */
package com.calvetro.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The images shared by the program's windows, drawn once in code. The colour swatches show the
 * colours of CustomColorDialog.rgbArray, in the same order.
 */
public class SharedImages {

	/**
	 * Mutable, unlike the images; it stays false until a caller sets it.
	 */
	public static boolean HIDE_GO_GRAPH_USAGE = false;

	/**
	 * Static fields are built in order on first use of the class, so that first use must come from
	 * the thread that owns the default Display.
	 */
	public static final Image CHECKENABLED = checkBox(true);
	public static final Image CHECKDISABLED = checkBox(false);
	public static final Image ACCEPT = blank();
	public static final Image CANCEL = blank();
	public static final Image FOLDER = blank();

	public static final Image COLOR_WHITE = swatch(new RGB(255, 255, 255));
	public static final Image COLOR_GRAY77 = swatch(new RGB(77, 77, 77));
	public static final Image COLOR_GRAY127 = swatch(new RGB(191, 191, 191));
	public static final Image COLOR_GRAY191 = swatch(new RGB(227, 223, 223));
	public static final Image COLOR_BLACK = swatch(new RGB(0, 0, 0));
	public static final Image COLOR_YELLOW = swatch(new RGB(248, 248, 186));
	public static final Image COLOR_ORANGE = swatch(new RGB(251, 219, 160));
	public static final Image COLOR_PINK = swatch(new RGB(255, 192, 203));
	public static final Image COLOR_RED = swatch(new RGB(247, 124, 124));
	public static final Image COLOR_MAGENTA = swatch(new RGB(213, 155, 155));
	public static final Image COLOR_BROWN = swatch(new RGB(217, 200, 159));
	public static final Image COLOR_PURPLE = swatch(new RGB(217, 195, 221));
	public static final Image COLOR_BLUE_LIGHT = swatch(new RGB(212, 232, 239));
	public static final Image COLOR_BLUE = swatch(new RGB(173, 216, 230));
	public static final Image COLOR_GREEN_LIGHT = swatch(new RGB(201, 233, 201));
	public static final Image COLOR_GREEN = swatch(new RGB(144, 238, 144));

	/** An empty 16x16 image. */
	private static Image blank() {
		return new Image(Display.getDefault(), 16, 16);
	}

	private static Image checkBox(boolean checked) {
		Display display = Display.getDefault();
		Image image = new Image(display, 16, 16);
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(0, 0, 16, 16);
		gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
		// A 16x16 image spans pixels 0 to 15; a width of 11 outlines pixels 2 to 13, a 12x12 box
		// centred in the image.
		gc.drawRectangle(2, 2, 11, 11);
		if (checked) {
			gc.setLineWidth(2);
			// A tick through (4,8), (7,11) and (12,4), inside the box drawn above.
			gc.drawPolyline(new int[] { 4, 8, 7, 11, 12, 4 });
		}
		gc.dispose();
		return image;
	}

	private static Image swatch(RGB rgb) {
		Display display = Display.getDefault();
		Image image = new Image(display, 16, 16);
		GC gc = new GC(image);
		Color color = new Color(display, rgb);
		gc.setBackground(color);
		gc.fillRectangle(0, 0, 16, 16);
		gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
		// Width 15 puts the dark frame on the outermost pixels, 0 to 15.
		gc.drawRectangle(0, 0, 15, 15);
		gc.dispose();
		// The swatch colour is already painted into the image, so it can be released here.
		color.dispose();
		return image;
	}
}
