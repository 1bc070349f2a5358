/* Stand-in for the maker's widgets library, which can't be had: the built code uses none of its members. */
package org.weldero.widgets.constants;

public interface IWidgetsConstants {
}
