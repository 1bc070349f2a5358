package org.weldero.measures;

import java.awt.Container;
import java.util.Locale;

import javax.swing.JPanel;

import org.weldero.universal.JBPanel;

/**
 * Panel view and its environment
 */
public class MeasuresPanel extends JBPanel {

	/** GUI */
	protected MeasuresGUI gui = null;
	/** Caller */
	protected MeasuresActivator activator = null;

	/**
	 * Constructor
	 * 
	 * @param activator
	 *            caller
	 */
	public MeasuresPanel(MeasuresActivator activator) {
		// The activator must not be null, because its bundle context is read first.
		super(activator.getBundleContext());
		this.activator = activator;
	}

	/**
	 * Create panel
	 * 
	 * @param parent
	 *            parent container
	 */
	public void createPanel(Container parent) {
		gui = new MeasuresGUI(context);
		gui.setParent(null, this);
		// Install remembered params
		gui.readComponentParams();
		// Create container
		gui.createDesk();
		parent.add(gui.getPnlDesk());
		// The desk stays hidden while its contents are built and becomes visible only after
		// layout, so a half-built panel is never shown.
		gui.getPnlDesk().setVisible(false);
		// Create GUI
		gui.setParent(this);
		gui.createGUI(gui.getPnlDesk());
		gui.changeLocale(locale);
		// Load lists
		gui.loadLists();
		// Restore saved values:
		gui.restoreComponentsValue(activator.getStartTime());
		// Setup visibility
		parent.doLayout();
		gui.getPnlDesk().doLayout();
		gui.getPnlDesk().setVisible(true);
	}

	/**
	 * Change current locale and apply new for all components
	 * 
	 * @param newLocale
	 *            new locale
	 */
	public void changeLocale(Locale newLocale) {
		// The locale is stored even when it is null, but only a non-null locale is passed to the
		// GUI.
		locale = newLocale;
		if (locale != null) {
			gui.changeLocale(locale);
		}
	}

	/**
	 * Do anything if connection changed
	 */
	public void changeConnect() {
		gui.changeConnect();
	}

	/**
	 * Save setup
	 */
	public void saveComponentParams() {
		// Only this method can be called before createPanel; the other methods use gui directly
		// and need createPanel to have run first.
		if (gui != null) {
			gui.saveComponentParams();
		}
	}

	/**
	 * Get desk panel
	 * 
	 * @return main panel
	 */
	public JPanel getJPanel() {
		return gui.getPnlDesk();
	}

	/**
	 * Label with option title was clicked - hide application
	 */
	public void onLabelHideClick() {
		activator.sendBundleStopEvent();
	}
}
