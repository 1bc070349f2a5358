/* Stand-in for the maker's universal library, which can't be had: a combo box item. */
package org.weldero.universal;

public class Reference {

	private final int id;
	private final String name;

	public Reference(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
