/*
 * Stand-in for Zest (org.eclipse.zest.core.viewers.EntityConnectionData), which no registry serves:
 * the element of a connection that an IGraphEntityContentProvider gives through getConnectedTo.
 */
package org.eclipse.zest.core.viewers;

public class EntityConnectionData {

	public final Object source;
	public final Object dest;

	public EntityConnectionData(Object source, Object dest) {
		this.source = source;
		this.dest = dest;
	}
}
