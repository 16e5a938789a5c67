/*
 * Sets the look of GOTermNode vertices in the Zest graph: virtual nodes get a gray fill with white
 * text, the others a white fill with black text, and every border is black and one pixel wide. The
 * colours are SWT system colours, which belong to the Display and are not disposed here.
 */
package com.calvetro.csveditor.goAnnotation;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.zest.core.viewers.EntityConnectionData;
import org.eclipse.zest.core.viewers.IEntityStyleProvider;

public class GOZestEntityStyleProvider extends LabelProvider implements IEntityStyleProvider {

	@Override
	public void dispose() {
	}

	@Override
	public Color getNodeHighlightColor(Object entity) {
		return null;
	}

	@Override
	public Color getBorderColor(Object entity) {
		// Display.getCurrent() returns null off the UI thread, so these colour methods must be
		// called on that thread.
		return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	}
	
	@Override
	public Color getBorderHighlightColor(Object entity) {
		return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	}

	@Override
	public int getBorderWidth(Object entity) {
		return 1;
	}

	@Override
	public Color getBackgroundColour(Object entity) {		
		// Elements that are not GOTermNode get null, which leaves the colour to the viewer.
		if (entity instanceof GOTermNode) {
			if (((GOTermNode)entity).isVirtual()) {
				return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
			} else {
				return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
			}				
		}
		return null;
	}

	@Override
	public Color getForegroundColour(Object entity) {		
		if (entity instanceof GOTermNode) {
			if (((GOTermNode) entity).isVirtual()) {
				return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
			} else {
				return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);				
			}
		}
		return null;
	}

	@Override
	public IFigure getTooltip(Object entity) {
		// Casts without a type check, so it expects a GOTermNode; the tooltip shows the node's
		// details text.
		return new Label(((GOTermNode) entity).getDetails());
	}

	@Override
	public boolean fisheyeNode(Object entity) {
		return false;
	}
	
	@Override
	public String getText(Object element) {
		// Nodes show their accession, GOTermNodeConnection objects their own label, and Zest's
		// EntityConnectionData edges no text; any other type throws.
		if (element instanceof GOTermNode) {
			GOTermNode myNode = (GOTermNode)element;
			return myNode.getName();
		} else if (element instanceof GOTermNodeConnection) {
			GOTermNodeConnection myConnection = (GOTermNodeConnection) element;
			return myConnection.getLabel();
		} else if (element instanceof EntityConnectionData) {
			EntityConnectionData test = (EntityConnectionData) element;
			return "";
		} else {
			throw new RuntimeException("Wrong type: " + element.getClass().toString());
		}		
	}
}
