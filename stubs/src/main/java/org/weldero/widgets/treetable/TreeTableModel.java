/* Stand-in for the maker's widgets library, which can't be had: a tree model with columns. */
package org.weldero.widgets.treetable;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {

	public int getColumnCount();

	public String getColumnName(int column);

	public Class<?> getColumnClass(int column);

	public Object getValueAt(Object node, int column);
}
