/*
 * Dialog that lets the user pick one of a fixed set of row colours and then asks the editor to
 * select rows by that colour. The RGB values, their swatch images and the grid labels all come
 * from static arrays on CustomColorDialog and share the same index, so index i in each array
 * refers to one colour. Clicking a swatch stores its RGB in rgbRow and shows it in the preview
 * label; OK passes rgbRow and the checkbox state to csvEditor.selectByColor.
 */
package com.calvetro.csveditor.dialogs.csvEditor;

import com.calvetro.csveditor.dialogs.CustomColorDialog;
import com.calvetro.csveditor.editors.CSVEditor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CsvSelectColorDialog extends Dialog {

	private CSVEditor csvEditor;
	private Button buttonSelect;
	private Label labelSelected;
	/**
	 * Colour that OK will search for; starts as the first entry of rgbArray.
	 */
	private RGB rgbRow;
	private RGB[] rgbArray = CustomColorDialog.rgbArray;
	private Image[] imageArray = CustomColorDialog.imageArray;

	public CsvSelectColorDialog(Shell parentShell, CSVEditor csvEditor) {
		super(parentShell);
		this.csvEditor = csvEditor;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Composite
		Composite compositeParent = (Composite) super.createDialogArea(parent);
		getShell().setText("Select by color");
		compositeParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// root
		FormData layoutData;
		Composite composite = new Composite(compositeParent, SWT.NONE);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		// color grid
		Group colorGrid = createColorGrid(composite, SWT.NONE);
		layoutData = new FormData();
		layoutData.top = new FormAttachment(0, 0);
		layoutData.left = new FormAttachment(0, 0);
		colorGrid.setLayoutData(layoutData);

		// label selected
		Label labelColor = new Label(composite, SWT.NONE);
		labelColor.setText("Selected color:");
		layoutData = new FormData();
		// Form attachments stack the controls: the label sits 20 pixels under the grid, the 20 by
		// 20 preview is centred on the label 4 pixels to its right, and the checkbox sits 10
		// pixels under the preview.
		layoutData.top = new FormAttachment(colorGrid, 20);
		layoutData.left = new FormAttachment(0, 0);
		labelColor.setLayoutData(layoutData);
		labelSelected = new Label(composite, SWT.BORDER | SWT.SHADOW_OUT);
		labelSelected.setImage(imageArray[0]);
		rgbRow = rgbArray[0];
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelColor, 0, SWT.CENTER);
		layoutData.left = new FormAttachment(labelColor, 4);
		layoutData.width = 20;
		layoutData.height = 20;
		labelSelected.setLayoutData(layoutData);

		// checkbox select
		buttonSelect = new Button(composite, SWT.CHECK);
		buttonSelect.setSelection(true);
		buttonSelect.setText("Set matches as selected");
		layoutData = new FormData();
		layoutData.top = new FormAttachment(labelSelected, 10);
		layoutData.left = new FormAttachment(0, 0);
		buttonSelect.setLayoutData(layoutData);

		addListeners();
		return composite;
	}

	private Group createColorGrid(Composite parent, int style) {
		Group composite = new Group(parent, style);
		composite.setText("Select row color:");
		// Four equal-width columns, so the swatches wrap into rows of four.
		composite.setLayout(new GridLayout(4, true));

		Label[] labelColorArray = CustomColorDialog.labelArray;
		// The grid gets one label per slot of the shared CustomColorDialog.labelArray, and each
		// build stores the new labels back into it; imageArray must be at least that long.
		for (int i = 0; i < labelColorArray.length; i++) {
			labelColorArray[i] = new Label(composite, SWT.BORDER);
			labelColorArray[i].setImage(imageArray[i]);
			// Each listener keeps the loop index, so a click maps straight to the matching image
			// and RGB.
			labelColorArray[i].addMouseListener(new ColorMouseListener(i));
		}
		return composite;
	}

	private void addListeners() {
	}

	@Override
	protected void okPressed() {
		// The editor runs the selection before the dialog closes; a wrapped failure is printed and
		// an interruption is ignored, and the dialog closes in both cases.
		try {
			run();
		} catch (InvocationTargetException e) {
			e.printStackTrace();

		} catch (InterruptedException e) {
			// DO NOTHING
		}
		super.okPressed();
	}

	private void run() throws InvocationTargetException, InterruptedException {
		csvEditor.selectByColor(rgbRow, buttonSelect.getSelection());
	}

	@Override
	public int open() {
		return super.open();
	}

	/**
	 * Selection-event form of the colour picker that applies the same index update as
	 * ColorMouseListener without repacking the preview.
	 */
	class ColorListener implements SelectionListener {

		int index;

		public ColorListener(int index) {
			this.index = index;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			labelSelected.setImage(imageArray[index]);
			rgbRow = rgbArray[index];
		}
	}

	class ColorMouseListener implements MouseListener {

		private int index;

		public ColorMouseListener(int index) {
			this.index = index;
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
		}

		@Override
		public void mouseDown(MouseEvent e) {
		}

		@Override
		public void mouseUp(MouseEvent e) {
			// Acts on mouse release only: it swaps the preview image, resizes the preview label to
			// fit it and records the colour that OK will use.
			labelSelected.setImage(imageArray[index]);
			labelSelected.pack();
			rgbRow = rgbArray[index];
		}
	}
}
