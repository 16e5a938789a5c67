/*
 * ArrayContentProvider turns the viewer input into graph nodes; for each GOTermNode,
 * getConnectedTo returns its connection list, and any other element type throws.
 */
package com.calvetro.csveditor.goAnnotation;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.zest.core.viewers.IGraphEntityContentProvider;

public class GOZestContentProvider extends ArrayContentProvider
		implements IGraphEntityContentProvider {
	
	@Override
	public Object[] getConnectedTo(Object entity) {
		if (entity instanceof GOTermNode) {
			return ((GOTermNode) entity).getConnectedTo().toArray();
		}
		throw new RuntimeException("Type not supported");
	}
}
