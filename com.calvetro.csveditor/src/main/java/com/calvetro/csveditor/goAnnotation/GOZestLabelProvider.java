/*
 * Gives labels to Zest graph elements: a GO term node shows its name, a term connection shows its
 * label, and a bare EntityConnectionData shows an empty string.
 */
package com.calvetro.csveditor.goAnnotation;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.zest.core.viewers.EntityConnectionData;

/**
 * Provider for GO Nodes labels.
 */

public class GOZestLabelProvider extends LabelProvider {

	public GOZestLabelProvider() {
	}

	@Override
	public String getText(Object element) {
		if ((element instanceof GOTermNode)) {
			GOTermNode myNode = (GOTermNode) element;
			return myNode.getName();
		} else if (element instanceof GOTermNodeConnection) {
			GOTermNodeConnection myConnection = (GOTermNodeConnection) element;
			return myConnection.getLabel();
		} else if (element instanceof EntityConnectionData) {
			EntityConnectionData test = (EntityConnectionData) element;
			return "";
		} else {
			// Any other element type throws. A null element matches no branch and fails on
			// getClass() with a NullPointerException.
			throw new RuntimeException("Wrong type: " + element.getClass().toString());
		}
	}

}
