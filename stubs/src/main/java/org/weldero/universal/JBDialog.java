/* Stand-in for the maker's universal library, which can't be had: base of a bundle's dialog view. */
package org.weldero.universal;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.JDialog;

import org.osgi.framework.BundleContext;

public class JBDialog {

	protected BundleContext context;
	protected Locale locale;
	private final JDialog dialog = new JDialog((java.awt.Frame)null, false);

	public JBDialog(BundleContext context) {
		this.context = context;
	}

	public JDialog getJDialog() {
		return dialog;
	}

	public void formCentering(int width, int height) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
	}

	public int getWidth() {
		return dialog.getWidth();
	}

	public int getHeight() {
		return dialog.getHeight();
	}
}
