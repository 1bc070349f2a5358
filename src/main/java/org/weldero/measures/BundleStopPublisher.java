/*
 * Wraps an EventAdmin service and posts an event on the "event/bundle/stop" topic, with the given
 * identifier string stored under the "gav" property.
 */
package org.weldero.measures;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class BundleStopPublisher {

	private EventAdmin admin = null;

	private final String PROP_gav="gav";
	private final String EVENT_bundle_stop="event/bundle/stop";
	
	public BundleStopPublisher(EventAdmin admin) { 
		this.admin=admin;
	}
	
	public void sendBundleStopEvent(String gav) {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();
		dict.put(PROP_gav, gav);
		Event event = new Event(EVENT_bundle_stop, dict);
		// postEvent delivers the event asynchronously, so this returns before any handler runs.
		admin.postEvent(event);
	}

}
