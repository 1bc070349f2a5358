/* Stand-in for the maker's widgets library, which can't be had. */
package org.weldero.widgets.treetable;

public interface ITreeTableListener {

	/** Receives the node of each selection in the tree table. */
	public void callBack(Object object);
}
