/*
 * Shows a modal grid of sixteen colour swatches, four per row, and records which one the user
 * clicks. rgbArray, imageArray and labelArray are parallel: a swatch's position is its colour
 * index. That index is what selectedRGB stores and what getRgbReference returns for an RGB.
 * createDialogArea builds one bordered label per slot, with its image and a mouse listener bound
 * to that index; releasing the mouse on a label stores the index and closes the dialog. The button
 * bar is left empty, so clicking a swatch is the only way to choose from inside the dialog.
 */
package com.calvetro.csveditor.dialogs;

import com.calvetro.commons.SharedImages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to pick one of a fixed set of colors
 *
 */
public class CustomColorDialog extends Dialog {
	private final int BUTTON_WIDTH = 20;

	private static Button buttonWhite;
	private static Button buttonGray77;
	private static Button buttonGray127;
	private static Button buttonGray191;
	private static Button buttonBlack;
	private static Button buttonYellow;
	private static Button buttonOrange;
	private static Button buttonPink;
	private static Button buttonRed;
	private static Button buttonMagenta;
	private static Button buttonBrown;
	private static Button buttonPurple;
	private static Button buttonBlueLight;
	private static Button buttonBlue;
	private static Button buttonGreenLight;
	private static Button buttonGreen;

	private static Label  labelWhite;
	private static Label  labelGray77;
	private static Label  labelGray127;
	private static Label  labelGray191;
	private static Label  labelBlack;
	private static Label  labelYellow;
	private static Label  labelOrange;
	private static Label  labelPink;
	private static Label  labelRed;
	private static Label  labelMagenta;
	private static Label  labelBrown;
	private static Label  labelPurple;
	private static Label  labelBlueLight;
	private static Label  labelBlue;
	private static Label  labelGreenLight;
	private static Label  labelGreen;


	/**
	 * The order here must match imageArray, buttonArray and labelArray, because callers pass
	 * colours around by position. A new colour has to be added at the same index in each array.
	 */
	public static final  RGB[] rgbArray = { 
		new RGB(255, 255, 255),
		new RGB(77,  77,  77),
		new RGB(191, 191, 191),
		new RGB(227, 223, 223),

		new RGB(0,   0,   0),

		new RGB(248, 248, 186),
		new RGB(251, 219, 160),
		new RGB(255, 192, 203),

		new RGB(247, 124, 124),
		new RGB(213, 155, 155),
		new RGB(217, 200, 159),
		new RGB(217, 195, 221),

		new RGB(212, 232, 239),
		new RGB(173, 216, 230),
		
		new RGB(201, 233, 201),
		new RGB(144, 238, 144),
	};

	public static final  Image[] imageArray = { 
		SharedImages.COLOR_WHITE,
		SharedImages.COLOR_GRAY77,
		SharedImages.COLOR_GRAY127,
		SharedImages.COLOR_GRAY191,

		SharedImages.COLOR_BLACK,

		SharedImages.COLOR_YELLOW,
		SharedImages.COLOR_ORANGE,
		SharedImages.COLOR_PINK,

		SharedImages.COLOR_RED,
		SharedImages.COLOR_MAGENTA,
		SharedImages.COLOR_BROWN,
		SharedImages.COLOR_PURPLE,

		SharedImages.COLOR_BLUE_LIGHT,
		SharedImages.COLOR_BLUE,

		SharedImages.COLOR_GREEN_LIGHT,
		SharedImages.COLOR_GREEN,
	};

	public static Button[] buttonArray = {
		buttonWhite,
		buttonGray77,
		buttonGray127,
		buttonGray191,

		buttonBlack,

		buttonYellow,
		buttonOrange,
		buttonPink,

		buttonRed,
		buttonMagenta,
		buttonBrown,
		buttonPurple,

		buttonBlueLight,
		buttonBlue,

		buttonGreenLight,
		buttonGreen,

	};

	public static Label[] labelArray = {
		labelWhite,
		labelGray77,
		labelGray127,
		labelGray191,

		labelBlack,

		labelYellow,
		labelOrange,
		labelPink,

		labelRed,
		labelMagenta,
		labelBrown,
		labelPurple,

		labelBlueLight,
		labelBlue,

		labelGreenLight,
		labelGreen,

	};

	/**
	 * Index into rgbArray of the clicked swatch; it stays 0 if the dialog closes without a click.
	 */
	private int selectedRGB;	

	public CustomColorDialog(Shell parentShell) {
		super(parentShell);
	}

	protected Control createDialogArea(Composite parent) {

		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText("Select color");

		compositeParent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.FILL_VERTICAL));

		Composite composite = new Composite(compositeParent, SWT.NONE);

		GridLayout layout = new GridLayout(4,true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		composite.setLayout(layout);


		// Replaces the entries of the static labelArray each time a dialog area is built, so the
		// array points at the labels created most recently. The loop length ties the swatch count
		// to labelArray's size, so imageArray must be at least as long.
		for (int i=0;i<labelArray.length;i++){

			labelArray[i] = new Label(composite, SWT.BORDER);
			labelArray[i].setImage(imageArray[i]);
			GridData layoutData = new GridData();
			layoutData.widthHint = BUTTON_WIDTH;
			labelArray[i].setLayoutData(layoutData);
			labelArray[i].addMouseListener(new ColorMouseListener(i));

		}

		return composite;
	}

	/**
	 * Linear scan with RGB.equals, so it matches by component values. For example RGB(0,0,0)
	 * returns 4, and any colour not in the table returns -1.
	 */
	public static int getRgbReference(
			RGB queryRgb
	){
		for (int i=0;i<rgbArray.length;i++){
			if (rgbArray[i].equals(queryRgb))
				return i;

		}
		return -1;
	}

	protected void okPressed() {
		run();
		super.okPressed();
	}

	private void run() {

	}

	public int open() {
		return super.open();
	}

	/**
	 * Overridden to add no OK or Cancel buttons, which leaves the choice to the swatch mouse
	 * listeners.
	 */
	protected void createButtonsForButtonBar(Composite parent) {

	} 

	public int getSelectedRGB() {
		return selectedRGB;
	}

	public boolean close() {



		return super.close();
	}



	class ColorListener implements SelectionListener{
		private int rgb;

		public ColorListener(
				int rgb
		){
			this.rgb = rgb;
		}

		public void widgetDefaultSelected(SelectionEvent e) {

		}

		public void widgetSelected(SelectionEvent e) {

			selectedRGB = rgb;
			System.out.println("selectedRGB: "+selectedRGB);
			close();

		}

	}

	class ColorMouseListener implements MouseListener{

		private int rgb;

		public ColorMouseListener(
				int rgb
		){
			this.rgb = rgb;
		}

		public void mouseDoubleClick(MouseEvent e) {}

		public void mouseDown(MouseEvent e) {}

		/**
		 * Acts on mouse release rather than press. The index was fixed when createDialogArea
		 * created this listener, and close() ends open() so that the caller can then read
		 * getSelectedRGB.
		 */
		public void mouseUp(MouseEvent e) {

			selectedRGB = rgb;
			System.out.println("selectedRGB: "+selectedRGB);
			close();

		}

	}


}
