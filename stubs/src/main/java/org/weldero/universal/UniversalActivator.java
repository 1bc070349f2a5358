/*
 * Stand-in for the maker's universal library, which can't be had: the base activator of a GUI
 * bundle, speaking to the host through EventAdmin.
 */
package org.weldero.universal;

import java.awt.Container;
import java.awt.EventQueue;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public abstract class UniversalActivator implements BundleActivator {

	protected BundleContext context = null;
	protected JBDialog jdialog = null;
	protected JBPanel jpanel = null;
	protected String guimode = null;
	private Container container = null;
	private volatile long startTime = 0L;

	public abstract void changeConnect();

	public abstract void changeLocale(Locale locale);

	public abstract void saveComponentParams();

	protected abstract void createDialogGUI();

	public abstract void getJFrameResponseContainer(Container container);

	@Override
	public void start(BundleContext context) throws Exception {
		this.context = context;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		onSwingThread(() -> {
			saveComponentParams();
			if (jdialog != null) {
				jdialog.getJDialog().dispose();
			}
			if (container != null) {
				container.removeAll();
				container.revalidate();
				container.repaint();
			}
			jdialog = null;
			jpanel = null;
		});
	}

	private void onSwingThread(Runnable work) throws Exception {
		if (EventQueue.isDispatchThread()) {
			work.run();
		}
		else {
			SwingUtilities.invokeAndWait(work);
		}
	}

	public BundleContext getBundleContext() {
		return context;
	}

	/** The host's start time in ms, 0 until the host has answered. */
	public long getStartTime() {
		return startTime;
	}

	public void logMessage(int level, String text) {
		System.out.println(context.getBundle().getSymbolicName() + " [" + level + "] " + text);
	}

	private String getGAV() {
		return context.getBundle().getSymbolicName() + "-" + context.getBundle().getVersion();
	}

	private void subscribe(String topic, EventHandler handler) {
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(EventConstants.EVENT_TOPIC, topic);
		context.registerService(EventHandler.class, handler, props);
	}

	private void post(String topic, Dictionary<String, Object> props) {
		ServiceReference<EventAdmin> ref = context.getServiceReference(EventAdmin.class);
		if (ref != null) {
			context.getService(ref).postEvent(new Event(topic, props));
		}
	}

	public void createStartTimeResponseSubscriber(UniversalActivator activator) {
		subscribe("event/starttime/response", event -> activator.startTime = (Long)event.getProperty("time"));
	}

	public void createConnectSubscriber() {
		subscribe("event/connect", event -> SwingUtilities.invokeLater(this::changeConnect));
	}

	public void createLocaleSubscriber() {
		subscribe("event/locale", event -> SwingUtilities.invokeLater(() -> changeLocale((Locale)event.getProperty("locale"))));
	}

	public void sendStartTimeRequestEvent() {
		post("event/starttime/request", new Hashtable<String, Object>());
	}

	/** Opens the GUI in the framework property guimode's way: jpanel asks the host for a container. */
	public void getGuiMode() throws Exception {
		guimode = context.getProperty("guimode");
		if ("jpanel".equalsIgnoreCase(guimode)) {
			String gav = getGAV();
			subscribe("event/jframe/response", event -> {
				if (gav.equals(event.getProperty("gav"))) {
					SwingUtilities.invokeLater(() -> {
						container = (Container)event.getProperty("container");
						getJFrameResponseContainer(container);
					});
				}
			});
			Dictionary<String, Object> props = new Hashtable<String, Object>();
			props.put("gav", gav);
			post("event/jframe/request", props);
		}
		else {
			onSwingThread(this::createDialogGUI);
		}
	}
}
