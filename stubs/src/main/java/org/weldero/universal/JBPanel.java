/* Stand-in for the maker's universal library, which can't be had: base of a bundle's panel view. */
package org.weldero.universal;

import java.util.Locale;

import org.osgi.framework.BundleContext;
import org.weldero.resources.ResourcesImpl;

public class JBPanel {

	protected BundleContext context;
	protected Locale locale;

	public JBPanel(BundleContext context) {
		this.context = context;
		this.locale = new ResourcesImpl().getLocale();
	}
}
