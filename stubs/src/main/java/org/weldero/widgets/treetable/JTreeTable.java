/*
 * Stand-in for the maker's widgets library, which can't be had: a table whose first column is a
 * tree. The tree is the master: its rows are the table's rows, and its selection is the table's.
 */
package org.weldero.widgets.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

public class JTreeTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final TreeRenderer tree;
	private ITreeTableListener listener = null;
	private boolean syncing = false;

	public JTreeTable(final TreeTableModel model) {
		tree = new TreeRenderer(model);
		setModel(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return tree.getRowCount();
			}

			public int getColumnCount() {
				return model.getColumnCount();
			}

			public String getColumnName(int column) {
				return model.getColumnName(column);
			}

			public Class<?> getColumnClass(int column) {
				return model.getColumnClass(column);
			}

			public Object getValueAt(int row, int column) {
				TreePath path = tree.getPathForRow(row);
				return (path == null) ? null : model.getValueAt(path.getLastPathComponent(), column);
			}
		});
		setDefaultRenderer(TreeTableModel.class, tree);
		tree.setRowHeight(getRowHeight());
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				refresh();
			}

			public void treeCollapsed(TreeExpansionEvent event) {
				refresh();
			}
		});
		model.addTreeModelListener(new TreeModelListener() {
			// called before the tree has taken the change in, so the table follows later
			public void treeNodesChanged(TreeModelEvent e) {
				SwingUtilities.invokeLater(JTreeTable.this::refresh);
			}

			public void treeNodesInserted(TreeModelEvent e) {
				SwingUtilities.invokeLater(JTreeTable.this::refresh);
			}

			public void treeNodesRemoved(TreeModelEvent e) {
				SwingUtilities.invokeLater(JTreeTable.this::refresh);
			}

			public void treeStructureChanged(TreeModelEvent e) {
				SwingUtilities.invokeLater(JTreeTable.this::refresh);
			}
		});
		tree.addTreeSelectionListener(e -> {
			syncSelection();
			TreePath path = tree.getSelectionPath();
			if (listener != null && path != null) {
				listener.callBack(path.getLastPathComponent());
			}
		});
		getSelectionModel().addListSelectionListener(e -> {
			int row = getSelectedRow();
			if (!syncing && !e.getValueIsAdjusting() && row >= 0 && row != tree.getMinSelectionRow()) {
				tree.setSelectionRow(row);
			}
		});
		// presses in the tree column reach the tree, which opens and closes its nodes
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int column = columnAtPoint(e.getPoint());
				if (column >= 0 && getColumnClass(column) == TreeTableModel.class) {
					Rectangle cell = getCellRect(0, column, true);
					tree.dispatchEvent(new MouseEvent(tree, e.getID(), e.getWhen(), e.getModifiersEx(),
							e.getX() - cell.x, e.getY(), e.getClickCount(), false, e.getButton()));
				}
			}
		});
	}

	private void refresh() {
		((AbstractTableModel)getModel()).fireTableDataChanged();
		syncSelection();
	}

	private void syncSelection() {
		syncing = true;
		int row = tree.getMinSelectionRow();
		if (row >= 0 && row < getRowCount()) {
			setRowSelectionInterval(row, row);
		}
		else {
			clearSelection();
		}
		syncing = false;
	}

	public JTree getTree() {
		return tree;
	}

	public void setParentCallBack(ITreeTableListener listener) {
		this.listener = listener;
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (tree != null) {
			tree.setRowHeight(rowHeight);
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (tree != null) {
			tree.updateUI();
			refresh();
		}
	}

	public void setColumnsWidth(int[] widths) {
		for (int i = 0; i < widths.length && i < getColumnCount(); i++) {
			getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
		}
	}

	public void setColumnTitles(String[] titles) {
		for (int i = 0; i < titles.length && i < getColumnCount(); i++) {
			getColumnModel().getColumn(i).setHeaderValue(titles[i]);
		}
		getTableHeader().repaint();
	}

	public void drawTableHeaderRaised() {
		final TableCellRenderer base = getTableHeader().getDefaultRenderer();
		getTableHeader().setDefaultRenderer((table, value, selected, focused, row, column) -> {
			Component c = base.getTableCellRendererComponent(table, value, selected, focused, row, column);
			if (c instanceof JComponent) {
				((JComponent)c).setBorder(BorderFactory.createRaisedBevelBorder());
			}
			return c;
		});
	}

	public void addNode(ObjectNode parent, ObjectNode node, TreePath parentPath, TreeTableModel model, boolean select) {
		node.setParent(parent);
		parent.children.add(node);
		((ObjectModel)model).fire(TreeModelListener::treeNodesInserted, new TreeModelEvent(model, parentPath,
				new int[] { parent.children.size() - 1 }, new Object[] { node }));
		tree.expandPath(parentPath);
		if (select) {
			tree.setSelectionPath(parentPath.pathByAddingChild(node));
		}
	}

	public void updateNode(ObjectNode node, TreePath path, TreeTableModel model, boolean select) {
		ObjectNode parent = node.getParent();
		if (parent == null) {
			((ObjectModel)model).fire(TreeModelListener::treeNodesChanged, new TreeModelEvent(model, path, null, null));
		}
		else {
			((ObjectModel)model).fire(TreeModelListener::treeNodesChanged, new TreeModelEvent(model, path.getParentPath(),
					new int[] { parent.children.indexOf(node) }, new Object[] { node }));
		}
		if (select) {
			tree.setSelectionPath(path);
		}
	}

	public void deleteNode(ObjectNode node, TreePath path, TreeTableModel model) {
		ObjectNode parent = node.getParent();
		int index = parent.children.indexOf(node);
		parent.children.remove(index);
		((ObjectModel)model).fire(TreeModelListener::treeNodesRemoved, new TreeModelEvent(model, path.getParentPath(),
				new int[] { index }, new Object[] { node }));
	}

	/** The tree, painted in the first column's cells one row at a time. */
	private class TreeRenderer extends JTree implements TableCellRenderer {

		private static final long serialVersionUID = 1L;
		private int visibleRow = 0;

		TreeRenderer(TreeTableModel model) {
			super(model);
		}

		@Override
		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, 0, width, JTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g) {
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
			setBackground(selected ? table.getSelectionBackground() : table.getBackground());
			visibleRow = row;
			return this;
		}
	}
}
