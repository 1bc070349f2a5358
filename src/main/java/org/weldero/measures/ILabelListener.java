/*
 * Callback that CrossLabel invokes when the label is clicked.
 */
package org.weldero.measures;

public interface ILabelListener {

	public void onLabelHideClick();
	
}
