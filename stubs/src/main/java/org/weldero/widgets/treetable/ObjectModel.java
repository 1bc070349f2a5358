/*
 * Stand-in for the maker's widgets library, which can't be had: a tree table model over
 * ObjectNodes, each column read from the record's getter named by the column.
 */
package org.weldero.widgets.treetable;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class ObjectModel implements TreeTableModel {

	static String nameField = "name";
	static String leafField = "leaf";

	private final String[] names;
	private final String[] titles;
	private final Class<?>[] types;
	private ObjectNode root = null;
	private final EventListenerList listeners = new EventListenerList();

	public ObjectModel(String[] names, String[] titles, Class<?>[] types) {
		this.names = names;
		this.titles = titles;
		this.types = types;
	}

	/** The record fields that give a node's name and whether it is a leaf. */
	public static void setSignificantFields(String name, String leaf) {
		nameField = name;
		leafField = leaf;
	}

	/** The value of the record's getter for this field (getX or isX), or null. */
	static Object getField(Object record, String field) {
		String suffix = Character.toUpperCase(field.charAt(0)) + field.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method method = record.getClass().getMethod(prefix + suffix);
				return method.invoke(record);
			}
			catch (NoSuchMethodException e) {}
			catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/** Wraps the record and, recursively, the records of its getChildren(). */
	public static ObjectNode convertRecord2Node(Object record) {
		ObjectNode node = new ObjectNode(record);
		Object children = getField(record, "children");
		if (children instanceof List) {
			for (Object child : (List<?>)children) {
				ObjectNode childNode = convertRecord2Node(child);
				childNode.setParent(node);
				node.children.add(childNode);
			}
		}
		return node;
	}

	public void setRootNode(ObjectNode root) {
		this.root = root;
		fire(TreeModelListener::treeStructureChanged, new TreeModelEvent(this, root == null ? null : new TreePath(root)));
	}

	/** Tells each listener of a change through the given listener method. */
	void fire(BiConsumer<TreeModelListener, TreeModelEvent> change, TreeModelEvent event) {
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			change.accept(l, event);
		}
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((ObjectNode)parent).children.get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((ObjectNode)parent).children.size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return Boolean.TRUE.equals(getField(((ObjectNode)node).getRecord(), leafField));
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((ObjectNode)parent).children.indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}

	@Override
	public int getColumnCount() {
		return names.length;
	}

	@Override
	public String getColumnName(int column) {
		return titles[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return types[column];
	}

	@Override
	public Object getValueAt(Object node, int column) {
		return getField(((ObjectNode)node).getRecord(), names[column]);
	}
}
