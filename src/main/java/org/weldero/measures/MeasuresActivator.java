/*
 * Bundle activator for the measures UI. On start it registers subscribers through the inherited
 * helpers, sends the start-time request and reads the GUI mode. It then forwards connection,
 * locale and save calls to whichever UI it built: a MeasuresDialog window, or a MeasuresPanel
 * placed in a container supplied by the host. Closing the dialog window stops this bundle. A
 * bundle-stop event carrying the bundle's symbolic name and version can be posted through
 * EventAdmin.
 */
package org.weldero.measures;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JFrame;

import org.weldero.universal.UniversalActivator;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

public class MeasuresActivator extends UniversalActivator implements IWidgetsConstants {

	@Override
    public void start(BundleContext this_context) throws Exception {
		
		super.start(this_context);
		
		createStartTimeResponseSubscriber(this);
		createConnectSubscriber();
		createLocaleSubscriber();

		sendStartTimeRequestEvent();		
		getGuiMode();
		
	}

	/**
	 * If both a dialog and a panel exist, only the dialog is notified.
	 */
	public void changeConnect() {

		if (jdialog!=null){
			((MeasuresDialog)jdialog).changeConnect();
		}else if (jpanel!=null){
			((MeasuresPanel)jpanel).changeConnect();			
		}
		
	}

	public void changeLocale(Locale locale) {

		// A guimode of "jdialog" in any letter case selects the dialog, any other value selects
		// the panel, and with no mode set whichever UI exists is used.
		if (guimode != null){
			if (guimode.equalsIgnoreCase("jdialog")){
				((MeasuresDialog)jdialog).changeLocale(locale);
			}else{
				((MeasuresPanel)jpanel).changeLocale(locale);
			}
		}else{
    		if (jdialog != null){
    			((MeasuresDialog)jdialog).changeLocale(locale);
    		}else if (jpanel!=null){
    			((MeasuresPanel)jpanel).changeLocale(locale);    			
    		}
		}
		
	}

	public void saveComponentParams() {
		
		if (jdialog!=null){
			((MeasuresDialog)jdialog).saveComponentParams();
		}else if (jpanel!=null){
			((MeasuresPanel)jpanel).saveComponentParams();
		}		
	}

    protected void createDialogGUI(){

        JFrame.setDefaultLookAndFeelDecorated(true);
        
        jdialog = new MeasuresDialog(this);
        ((MeasuresDialog)jdialog).getJDialog().addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
            	// The two steps sit in separate try blocks, so a failure while disposing the
            	// window still lets the bundle stop.
            	try{
            		jdialog.getJDialog().setVisible(false);
            		jdialog.getJDialog().dispose();
            	}catch(Exception ex){}
            	try{
            		context.getBundle().stop();
            	}catch(Exception ex){}
            }
        });
	}
    
	public void getJFrameResponseContainer(Container container) {
		
		jpanel = new MeasuresPanel(this);
		((MeasuresPanel)jpanel).createPanel(container);
	}
	
	//-------- Publisher ------------------------------------------

	private BundleStopPublisher createPublisher(ServiceReference<?> ref){
	
		BundleStopPublisher publisher = null;
		
		if (ref != null){
			EventAdmin eventAdmin = (EventAdmin) context.getService(ref);				
			if (eventAdmin != null){					
				publisher = new BundleStopPublisher(eventAdmin);					
			}
		}
		
		return publisher;
	}

	private String createGAV(){
		
		// The symbolic name, then a hyphen, then the bundle version.
		String gav = context.getBundle().getSymbolicName()+"-"+context.getBundle().getVersion().toString();
		return gav;
	}
	
    /**
     * EventAdmin is looked up on every call; if it is absent, no event is sent and no error is
     * raised.
     */
    protected void sendBundleStopEvent(){

  		ServiceReference<?> ref = context.getServiceReference(EventAdmin.class.getName());
  		BundleStopPublisher publisher = createPublisher(ref);
  		if (publisher !=null){
              publisher.sendBundleStopEvent(createGAV());
  		}
    }
	
}
