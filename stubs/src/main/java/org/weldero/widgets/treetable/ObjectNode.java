/* Stand-in for the maker's widgets library, which can't be had: a tree table node around a record. */
package org.weldero.widgets.treetable;

import java.util.ArrayList;
import java.util.List;

public class ObjectNode {

	private final Object record;
	private ObjectNode parent = null;
	final List<ObjectNode> children = new ArrayList<ObjectNode>();

	public ObjectNode(Object record) {
		this.record = record;
	}

	public Object getRecord() {
		return record;
	}

	public ObjectNode getParent() {
		return parent;
	}

	public void setParent(ObjectNode parent) {
		this.parent = parent;
	}

	public ObjectNode[] getChildren() {
		return children.toArray(new ObjectNode[0]);
	}

	@Override
	public String toString() {
		Object name = ObjectModel.getField(record, ObjectModel.nameField);
		return (name == null) ? "" : name.toString();
	}
}
