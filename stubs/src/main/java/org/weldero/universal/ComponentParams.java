/* Stand-in for the maker's universal library, which can't be had: one saved component value. */
package org.weldero.universal;

public class ComponentParams {

	final String type;
	final String name;
	final String value;
	private final String columns;

	ComponentParams(String type, String name, String value, String columns) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.columns = columns;
	}

	/** A split pane's divider location. */
	public int getLocation() {
		return Integer.parseInt(value);
	}

	/** A tree table's column widths, "w1;w2;...". */
	public String getColumns() {
		return columns;
	}
}
