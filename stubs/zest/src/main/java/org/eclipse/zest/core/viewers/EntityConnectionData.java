/*
 * Stand-in for Zest (org.eclipse.zest.core.viewers.EntityConnectionData), which no registry serves:
 * the element a GraphViewer hands its label provider for a connection made from getConnectedTo.
 */
package org.eclipse.zest.core.viewers;

public class EntityConnectionData {
}
