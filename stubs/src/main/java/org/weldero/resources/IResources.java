/* Stand-in for the maker's resources library, which can't be had. */
package org.weldero.resources;

import java.awt.Image;
import java.util.Locale;

public interface IResources {

	/** The application's locale. */
	public Locale getLocale();

	/** A weldero.ini value, or null when absent. */
	public String getIniParam(String key);

	public Image getAppIcon();
}
