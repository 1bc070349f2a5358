/*
 * Holds one measures row as plain fields behind getters and setters and, through children, serves
 * as a node of the tree built from those rows. The list is created empty with the record, and
 * getChildren returns that same list, so tree-building code adds to it in place.
 */
package org.weldero.measures;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of jbt_measures, and a node of the measures tree through its children.
 */
public class MeasureRecord {

	private int id;
	private int pid;
	private String name;
	private String label;
	private int bid;
	private String base;
	/**
	 * Kept as text; the tests read it back from the table with six decimals, so 16.38 comes back
	 * as 16.380000.
	 */
	private String koeff;
	private boolean active;
	/**
	 * In the tests a key is the parent's key, a dot and the id in five digits: id 19 under
	 * 00.00002 gives 00.00002.00019.
	 */
	private String treekey;
	private boolean locked;
	private boolean leaf;
	private List<MeasureRecord> children = new ArrayList<MeasureRecord>();

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getBid() {
		return bid;
	}
	public void setBid(int bid) {
		this.bid = bid;
	}
	public String getBase() {
		return base;
	}
	public void setBase(String base) {
		this.base = base;
	}
	public String getKoeff() {
		return koeff;
	}
	public void setKoeff(String koeff) {
		this.koeff = koeff;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getTreekey() {
		return treekey;
	}
	public void setTreekey(String treekey) {
		this.treekey = treekey;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public boolean isLeaf() {
		return leaf;
	}
	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}
	public List<MeasureRecord> getChildren() {
		return children;
	}
}
