/*
 * Top-level window for the measures editor. The constructor sizes a JBDialog, fills it with the
 * MeasuresGUI desk panel above a close button, centres it and shows it always on top. createGUI
 * must create btnClose before changeLocale runs, because changeLocale sets that button's text.
 * Locale, connection and save requests are passed on to MeasuresGUI, and the close button stops
 * the owning bundle.
 */
package org.weldero.measures;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.weldero.universal.JBDialog;

public class MeasuresDialog extends JBDialog {

	public JButton btnClose = null;
	
	private final String RESOURCES_btn_close="btn.close";
	
    private MeasuresGUI gui = null;
    protected MeasuresActivator activator = null;
	
	private final int HGAP = 3;

	/**
	 * Fallback size of 710x480, replaced in createGUI when the GUI has a saved form_dim.
	 */
	private int DEFAULT_WIDTH = 710;
	private int DEFAULT_HEIGHT = 480;

	public MeasuresDialog(MeasuresActivator activator){
		
		super(activator.getBundleContext());
		this.activator = activator;
		
	    getJDialog().getRootPane().setWindowDecorationStyle (JRootPane.INFORMATION_DIALOG);
	    
		IResources rsc = new ResourcesImpl();
		// The locale is taken from the resources before createGUI passes it to changeLocale.
		locale = rsc.getLocale();
		if (rsc!=null){
			getJDialog().setIconImage(rsc.getAppIcon());
		}
		
		getJDialog().setVisible(false);
	    getJDialog().setSize(DEFAULT_WIDTH,DEFAULT_HEIGHT);

		// createGUI may overwrite the default width and height, so centring afterwards uses the
		// saved size.
		createGUI();

		getJDialog().setAlwaysOnTop(true);		
		formCentering(DEFAULT_WIDTH,DEFAULT_HEIGHT);
		
		getJDialog().setVisible(true);
	}		
	
	protected int getJDialogWidth(){        
        return this.getWidth();
	}
	protected int getJDialogHeight(){
        return this.getHeight();
	}
	
	protected void createGUI(){
		
		// Component parameters are read before the desk is built, and form_dim is checked only
		// after that.
		gui = new MeasuresGUI(context);
		gui.readComponentParams();

		gui.createDesk();
		gui.createGUI(gui.getPnlDesk());
		gui.setParent(this, null);

		if (gui.form_dim != null){
			DEFAULT_WIDTH = gui.form_dim.width;
			DEFAULT_HEIGHT = gui.form_dim.height;			
		}
		getJDialog().setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		
		Container container = getJDialog().getContentPane();		
		container.add(gui.getPnlDesk(), BorderLayout.CENTER);
		container.add(createCloseButton(), BorderLayout.SOUTH);
		
		// The locale is applied after the close button exists and before the lists are loaded.
		changeLocale(locale);
		gui.loadLists();
	}

    /**
     * A null locale leaves the title and captions unchanged.
     */
    public void changeLocale(Locale locale){
    	
		if (locale != null){
			
			String caption = null;
	   		ResourceBundle rsc = ResourceBundle.getBundle("properties/props", locale); 

	   		this.getJDialog().setTitle(rsc.getString("title"));	   		

			// The HTML prefix renders the caption in normal rather than bold weight.
			caption = "<html><span style=\"font-weight:normal\">"+rsc.getString(RESOURCES_btn_close);			
			btnClose.setText(caption);

	   		gui.changeLocale(locale);
		}
    	
    }

    public void changeConnect(){
    	
    	gui.changeConnect();
    }
    
    private JPanel createCloseButton(){
    		
	    JPanel panel = new JPanel(new GridLayout(1,4,HGAP,0));
	    // The button grid sits in a right-aligned FlowLayout, so it keeps its preferred size at
	    // the bottom right.
	    JPanel pnlFlow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    pnlFlow.add(panel);

	    ResourceBundle rsc = ResourceBundle.getBundle("properties/props", locale);
		
		String caption = null;		
		if(rsc != null){			
			caption = rsc.getString(RESOURCES_btn_close);
		}else{
			caption = RESOURCES_btn_close;
		}
		caption = "<html><span style=\"font-weight:normal\">"+caption;		
	    btnClose = new JButton(caption);
	    btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                try{
                    // Stopping the bundle is the only close action here, and a failure to stop is
                    // ignored.
                    context.getBundle().stop();
                }catch(Exception ex){}				
			}
		});	    
	    panel.add(btnClose);
	    
	    return pnlFlow;
    }

	/**
	 * Does nothing before createGUI has built the GUI.
	 */
	public void saveComponentParams(){
		
		if (gui!=null){
			gui.saveComponentParams();
		}
	}	
	
}
