/*
 * Stand-in for the host application, which can't be had: it connects the database, embeds Felix,
 * starts EventAdmin and the bundle, answers the bundle's requests and takes typed commands.
 */
package org.weldero.host;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.weldero.db.DAOImpl;
import org.weldero.resources.ResourcesImpl;

public class Host {

	private static final String PACKAGES = "org.weldero.db,org.weldero.db.interfaces,org.weldero.db.objects,"
			+ "org.weldero.resources,org.weldero.universal,org.weldero.widgets.constants,"
			+ "org.weldero.widgets.numberfields,org.weldero.widgets.treetable,org.osgi.service.event;version=1.4.0";

	private final String mode;
	private final long startTime = System.currentTimeMillis();
	private final CountDownLatch ended = new CountDownLatch(1);
	private Felix felix = null;
	private Bundle bundle = null;
	private JFrame frame = null;

	public Host(String mode) {
		this.mode = mode;
	}

	public static void main(String[] args) throws Exception {
		Host host = new Host(args.length > 0 ? args[0] : "jdialog");
		host.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = in.readLine()) != null) {
					host.command(line.trim());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		host.ended.await();
		host.shutdown();
		System.exit(0);
	}

	public void start() throws Exception {
		connect();
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", new File(ResourcesImpl.getHome(), "felix-cache").getAbsolutePath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.system.packages.extra", PACKAGES);
		config.put("guimode", mode);
		felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		Map<String, Object> topics = new HashMap<String, Object>();
		topics.put(EventConstants.EVENT_TOPIC, new String[] { "event/starttime/request", "event/jframe/request", "event/bundle/stop" });
		context.registerService(EventHandler.class, this::handleEvent, new Hashtable<String, Object>(topics));
		context.installBundle(new File(System.getProperty("weldero.eventadmin.jar", "target/bundles/org.apache.felix.eventadmin.jar")).toURI().toString()).start();
		bundle = context.installBundle(new File(System.getProperty("weldero.bundle.jar", "target/org.weldero.measures-1.0.0.jar")).toURI().toString());
		context.addBundleListener(event -> {
			if (event.getBundle() == bundle && event.getType() == BundleEvent.STOPPED && !"jpanel".equals(mode)) {
				ended.countDown();
			}
		});
		bundle.start();
	}

	private void connect() {
		try {
			DAOImpl.connect();
		}
		catch (Exception e) {
			System.err.println("No database connection: " + e.getMessage());
		}
	}

	private void handleEvent(Event event) {
		try {
			switch (event.getTopic()) {
			case "event/starttime/request":
				send("event/starttime/response", "time", startTime);
				break;
			case "event/jframe/request":
				SwingUtilities.invokeAndWait(() -> {
					if (frame == null) {
						frame = new JFrame("Host");
						frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
						frame.addWindowListener(new WindowAdapter() {
							@Override
							public void windowClosed(WindowEvent e) {
								ended.countDown();
							}
						});
						frame.setSize(900, 560);
						frame.setVisible(true);
					}
				});
				send("event/jframe/response", "gav", event.getProperty("gav"), "container", frame.getContentPane());
				break;
			default:
				for (Bundle b : felix.getBundleContext().getBundles()) {
					if (event.getProperty("gav").equals(b.getSymbolicName() + "-" + b.getVersion())) {
						new Thread(() -> {
							try {
								b.stop();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}).start();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Sends an event with properties given as name, value, name, value... */
	private void send(String topic, Object... props) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < props.length; i += 2) {
			map.put((String)props[i], props[i + 1]);
		}
		BundleContext context = felix.getBundleContext();
		context.getService(context.getServiceReference(EventAdmin.class)).sendEvent(new Event(topic, map));
	}

	/** Runs one typed command: locale TAG, connect, disconnect, start or quit. */
	public void command(String line) throws Exception {
		String[] words = line.split("\\s+");
		switch (words[0]) {
		case "locale":
			Locale locale = Locale.forLanguageTag(words[1]);
			ResourcesImpl.setLocale(locale);
			send("event/locale", "locale", locale);
			break;
		case "connect":
			connect();
			send("event/connect");
			break;
		case "disconnect":
			DAOImpl.disconnect();
			send("event/connect");
			break;
		case "start":
			bundle.start();
			break;
		case "quit":
			ended.countDown();
			break;
		default:
			System.out.println("Commands: locale <tag>, connect, disconnect, start, quit");
		}
	}

	public Bundle getBundle() {
		return bundle;
	}

	/** Whether the host has ended, waiting up to the given time. */
	public boolean awaitEnd(long millis) throws InterruptedException {
		return ended.await(millis, TimeUnit.MILLISECONDS);
	}

	public void shutdown() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
		DAOImpl.disconnect();
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
