package com.calvetro.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The arrow images of the column move buttons, drawn once in code: a filled triangle pointing
 * the way the button moves the selection.
 */
public class Activator {

	public static final Image ARROWUP = arrow(new int[] { 8, 3, 13, 12, 3, 12 });
	public static final Image ARROWDOWN = arrow(new int[] { 3, 4, 13, 4, 8, 13 });
	public static final Image ARROWLEFT = arrow(new int[] { 3, 8, 12, 3, 12, 13 });
	public static final Image ARROWRIGHT = arrow(new int[] { 4, 3, 13, 8, 4, 13 });

	private static Image arrow(int[] triangle) {
		Display display = Display.getDefault();
		Image image = new Image(display, 16, 16);
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(0, 0, 16, 16);
		gc.setBackground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
		gc.fillPolygon(triangle);
		gc.dispose();
		return image;
	}
}
