/*
 * Stand-in for the maker's resources library, which can't be had: the settings folder
 * (weldero.home), weldero.ini and the application's locale, shared by the host and its bundles.
 */
package org.weldero.resources;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class ResourcesImpl implements IResources {

	private static Locale locale = null;

	/** The settings folder: system property weldero.home, by default ~/.weldero. */
	public static File getHome() {
		File home = new File(System.getProperty("weldero.home", System.getProperty("user.home") + File.separator + ".weldero"));
		home.mkdirs();
		return home;
	}

	/** Called by the host when the application's locale changes. */
	public static void setLocale(Locale newLocale) {
		locale = newLocale;
	}

	@Override
	public Locale getLocale() {
		if (locale != null) {
			return locale;
		}
		String tag = getIniParam("locale");
		return (tag == null) ? Locale.getDefault() : Locale.forLanguageTag(tag.replace('_', '-'));
	}

	@Override
	public String getIniParam(String key) {
		Properties ini = new Properties();
		File file = new File(getHome(), "weldero.ini");
		if (file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				ini.load(is);
			}
			catch (IOException e) {}
		}
		return ini.getProperty(key);
	}

	@Override
	public Image getAppIcon() {
		return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	}
}
