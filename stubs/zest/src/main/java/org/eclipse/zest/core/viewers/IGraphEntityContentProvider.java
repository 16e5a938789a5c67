/*
 * Stand-in for Zest (org.eclipse.zest.core.viewers.IGraphEntityContentProvider), which no registry
 * serves: getElements gives the nodes, getConnectedTo the nodes each one is joined to.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public interface IGraphEntityContentProvider extends IStructuredContentProvider {

	/**
	 * The elements the entity has a connection to; each becomes a node if it is not one yet.
	 */
	public Object[] getConnectedTo(Object entity);
}
