/*
 * Edits a tree of measures stored in a database table through a Swing split pane, with the tree on
 * the left and a record form plus Add/Save/Delete buttons on the right. setParent and createGUI
 * must run before loadData, loadLists or changeConnect, because those fill the tree and base combo
 * that createGUI builds. loadData fills the shared measures list and derives the bases list from
 * it; the combo shows the bases one slot after an empty item. A tree click fills the form through
 * drawMeasure. Each button reads the form back through updateMeasureData, validates, asks for
 * confirmation, calls MeasureDAO, then updates the in-memory list, the tree and the log.
 */
package org.weldero.measures;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import org.weldero.db.DAOImpl;
import org.weldero.db.interfaces.IDAO;
import org.weldero.db.objects.Connect;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.weldero.universal.ComponentParams;
import org.weldero.universal.JBCommon;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.weldero.widgets.numberfields.DoubleField;
import org.weldero.widgets.tree.ITree;
import org.weldero.widgets.tree.ITreeListener;
import org.weldero.widgets.tree.Tree;
import org.weldero.widgets.tree.TreeRecord;
import org.osgi.framework.BundleContext;

/**
 * Holds the loaded records, the derived bases and every form widget in fields that the build, load
 * and button handlers all share.
 */
public class MeasuresCommon extends JBCommon implements IWidgetsConstants, ITreeListener
{
	private MeasuresDialog jdialog = null;
	private MeasuresActivator activator = null;

	/**
	 * Records loaded by loadData; recordAdd appends and recordDel removes, keeping it in step with
	 * the tree, and isDoubled and getBaseMeasures scan it.
	 */
	private List<TreeRecord> measures = null;
	/**
	 * Copies of the base records; the entry at position i is shown at combo index i + 1, because
	 * index 0 is the empty item.
	 */
	private List<Measure> bases = null; 
	
	private JLabel 		lblName = null;
	private JLabel 		lblShort = null;
	private JLabel 		lblBase = null;
	private JLabel 		lblKoeff = null;
	private JLabel 		lblView = null;

	private ITree   	tree = null;
	private JTextField 	fldName = null;
	private JTextField 	fldLabel = null;	
	private JComboBox<String> cbBase = null;
	private DoubleField fldKoeff = null;
	
	private JCheckBox 	chkActive = null;	
	private JLabel		fldView = null;
	
	private JButton		btnAdd = null;
	private JButton		btnSave = null;
	private JButton		btnDelete = null;

	private ResourceBundle resources = null;

	/**
	 * With no saved split pane position, the divider is placed this many pixels left of the
	 * panel's right edge.
	 */
	final int DIVIDER_width = 	400;
	
	private int HGAP = 			3;
	private int BUTTON_width = 	90;
	private int BUTTON_height =	24;

	private final String RESOURCES_add = "btn.add";
	private final String RESOURCES_save ="btn.save";
	private final String RESOURCES_del = "btn.del"; 
	
	/**
	 * Removed from coefficient text by formatKoeff and extractSpace so that Double.valueOf can
	 * parse it.
	 */
	private final char NO_BREAK_SPACE = '\u00A0';
	/**
	 * Shown in the preview label whenever the short label is blank.
	 */
	private final String HTML_space = "&nbsp;";
	private final String FONT_Arial = "Arial";

	private final String RESOURCES_name  = "name";
	private final String RESOURCES_label = "label";
	private final String RESOURCES_view = "view";
	private final String RESOURCES_base  = "base";
	private final String RESOURCES_koeff = "koeff";	
	private final String RESOURCES_active = "active";
	
	private final String RESOURCES_confirm = "confirm";
	private final String RESOURCES_err_select = "err.select";
	private final String RESOURCES_err_children = "err.children";
	private final String RESOURCES_err_root = "err.root";
	private final String RESOURCES_empty = "err.empty";
	private final String RESOURCES_deleting = "deleting";
	private final String RESOURCES_deleted = "deleted";
	private final String RESOURCES_delete = "delete";
	private final String RESOURCES_error_blocked = "err.blocked";
	private final String RESOURCES_adding = "adding";
	private final String RESOURCES_saving = "saving";
	private final String RESOURCES_saved = "saved";
	private final String RESOURCES_grp_select = "grp.select";
	private final String RESOURCES_changed = "changed";
	private final String RESOURCES_updating = "updating";
	private final String RESOURCES_updated = "updated";
	private final String RESOURCES_error = "error";
	private final String RESOURCES_trans = "err.trans";
	private final String RESOURCES_err_doubled = "err.doubled";
	private final String RESOURCES_yes = "btn.yes";
	private final String RESOURCES_no = "btn.no";

	// UI defaults
	private final String OptionPane_yes_btn = "OptionPane.yesButtonText";
	private final String OptionPane_no_btn  = "OptionPane.noButtonText";
	
	//Log messages
	private final String LOG_MSG_insert = "New record in the table '%s' (%s) was added";
	/**
	 * Each log format takes the table name and then an id text, filled in by the record handlers.
	 */
	private final String LOG_MSG_update = "Record in the table '%s' (%s) was updated";
	private final String LOG_MSG_delete = "Record in the table '%s' (%s) was removed";	


	//constructor
	public MeasuresCommon(BundleContext context)
	{
		// Only the locale is set here; the resource bundle is loaded later, in createGUI.
		super(context);
		
		IResources rsc = new ResourcesImpl();
		locale = rsc.getLocale();				
	}
	
	/**
	 * Returns 0 when no dialog was given through setParent, and likewise getHeight.
	 */
	protected int getWidth()
	{
		if (jdialog != null)
			return jdialog.getJDialogWidth(); 
		else
			return 0;
	}
	
	protected int getHeight()
	{
		if (jdialog != null)
			return jdialog.getJDialogHeight();
		else
			return 0;
	}
		
	/**
	 * The activator comes from the dialog when one is given, else from the panel, so jpanel must
	 * be non-null whenever jdialog is null; logMessage uses it.
	 */
	public void setParent(MeasuresDialog jdialog, MeasuresPanel jpanel)
	{
		this.jdialog = jdialog;
		this.activator = (jdialog != null) ? jdialog.activator : jpanel.activator;
	}
	
	/**
	 * Computes the divider from the current panel width, so the panel should already be sized: a
	 * width of 1000 gives 1000 - 400 = 600. A saved location stored under the split pane's class
	 * name overrides that value.
	 */
	public void createGUI(JPanel panel)
	{
		resources = ResourceBundle.getBundle("properties/props", locale);

		//splitter's divider location
		int div_pos = (int) (panel.getSize().getWidth()-DIVIDER_width);

		if (cparams!=null && cparams.size()>0)
		{
			ComponentParams cp = extractComponentParams(JSplitPane.class.getSimpleName(), JSplitPane.class.getSimpleName());
			if (cp != null)
				div_pos = cp.getLocation();						
		}
					
		createSplitDesk(div_pos);
		// The name matches the key passed to extractComponentParams above.
		splitDesk.setName(JSplitPane.class.getSimpleName());	
		splitDesk.setEnabled(true);
		splitDesk.setDividerSize(6);
		splitDesk.setBorder( BorderFactory.createEmptyBorder(10, 2, 2, 2));

		// Fills both sides of the split pane before it is added to the panel.
		createGUI();		

		panel.setLayout(new BorderLayout());
		panel.add(splitDesk, BorderLayout.CENTER);

		splitDesk.doLayout();
		panel.doLayout();
		panel.setVisible(true);
	}
	
	/**
	 * Reloads the bundle for the new locale and relabels the buttons, labels and checkbox;
	 * createGUI must have run, since every widget is dereferenced.
	 */
	public void changeLocale(Locale locale)
	{
		this.locale = locale;
		resources = ResourceBundle.getBundle("properties/props", locale);
		if (resources!= null)
		{
			btnAdd.setText(HTML_normal + resources.getString(RESOURCES_add));			
			btnSave.setText(HTML_normal + resources.getString(RESOURCES_save));
			btnDelete.setText(HTML_normal + resources.getString(RESOURCES_del));
			
			lblName.setText(resources.getString(RESOURCES_name));
			lblShort.setText(HTML_normal + resources.getString(RESOURCES_label));
			lblBase.setText(HTML_normal + resources.getString(RESOURCES_base));
			lblView.setText(HTML_normal + resources.getString(RESOURCES_view));
			lblKoeff.setText(HTML_normal + resources.getString(RESOURCES_koeff));
			
			chkActive.setText(HTML_normal + resources.getString(RESOURCES_active));
		}		
	}

	/**
	 * Reloads only when a live connection exists, clearing first; with no connection nothing
	 * changes.
	 */
	public void loadLists()
	{
		Connect connect = getConnect();
		if ((connect != null) && (connect.isConnected()))
		{					
			clearData();
			loadData();
		}
	}

	/**
	 * With a connection, loadData replaces the tree and combo contents; without one, the view is
	 * emptied.
	 */
	public void changeConnect()
	{
		Connect connect = getConnect();
		if ((connect != null) && (connect.isConnected()))
		{					
			loadData();
		}
		else			
			clearData();				
	}

	private Connect getConnect()
	{
		// A new DAOImpl is made on every call, and the connection is read from it.
		IDAO dao = new DAOImpl();
		return dao.getConnect();		
	}
		
	/**
	 * The tree goes on the left side of the split pane, and the form with its buttons on the
	 * right.
	 */
	private void createGUI()
	//creates components of GUI
	{				
		tree = new Tree(this);
		tree.setClickCount(2);
		tree.getTree().setBorder(new EtchedBorder());
		splitDesk.setLeftComponent(tree.getTree());
		
		JPanel pnlRecord = new JPanel(new BorderLayout());
		splitDesk.setRightComponent(pnlRecord);
		
		createComponents(pnlRecord);				
		pnlRecord.add(createButtonsPanel(), BorderLayout.SOUTH);
	}
	
	protected JPanel createButtonsPanel()
	//creates physical buttons
	{
		// The grid has four slots but gets three buttons; the right-aligned FlowLayout wrapper
		// keeps the group at its preferred size.
		pnlButtons = new JPanel(new GridLayout(1, 4, HGAP, 0) );

		JPanel flow = new JPanel(new FlowLayout(FlowLayout.RIGHT ));			
		flow.add(pnlButtons);
		
		String caption;
		// When no bundle is loaded, the resource key itself serves as the caption.
		if (resources != null)
			caption = resources.getString(RESOURCES_add);
		else
			caption = RESOURCES_add;
		btnAdd = new JButton( HTML_normal + caption);
		btnAdd.setPreferredSize( new Dimension(BUTTON_width, BUTTON_height) );

		if (resources != null)
			caption = resources.getString(RESOURCES_save);
		else
			caption = RESOURCES_save;
		btnSave = new JButton( HTML_normal + caption);
		btnSave.setPreferredSize( new Dimension(BUTTON_width, BUTTON_height) );

		if (resources != null)
			caption = resources.getString(RESOURCES_del);
		else
			caption = RESOURCES_del;
		btnDelete = new JButton( HTML_normal + caption);
		btnDelete.setPreferredSize( new Dimension(BUTTON_width, BUTTON_height) );
			
		btnAdd.addActionListener(new ActionListener() 
	        {
				public void actionPerformed(ActionEvent e) 
	            {										
					recordAdd();
	            }
	        }
	    );
		
		btnSave.addActionListener(new ActionListener() 
	        {
				public void actionPerformed(ActionEvent e) 
	            {
					recordSave();
	            }
	        }
	    );
		
		btnDelete.addActionListener(new ActionListener() 
        		{
			    	public void actionPerformed(ActionEvent e) 
        		    {
			    		recordDel();
        		    }
        		}
	        );
		
		pnlButtons.add(btnAdd);			
		pnlButtons.add(btnSave);
		pnlButtons.add(btnDelete);
					
		return flow;
	}

	private void createComponents(JPanel pnlRecord)
	{			
		lblName = new JLabel();
		lblShort = new JLabel();
		lblBase = new JLabel();
		lblKoeff = new JLabel();
		lblView	= new JLabel();
		
		fldName = new JTextField(36);    
		fldLabel = new JTextField(36);
		
		fldLabel.addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent e) { }
				// Refreshes the preview from the label field when that field loses focus.
				public void focusLost(FocusEvent e)
				{
					if (fldLabel.getText().trim().length()>0)
						fldView.setText(HTML_normal + fldLabel.getText());
					else
						fldView.setText(HTML_normal + HTML_space);
				}
			}
		);
		
		fldView = new JLabel(HTML_normal + HTML_space);
		fldView.setBorder(new EtchedBorder());
		fldView.setPreferredSize(new Dimension(80, 28));
		fldView.setHorizontalAlignment(SwingConstants.CENTER);		
		
		cbBase = new JComboBox<String>();
		cbBase.setPreferredSize(new Dimension(265, 20));

		Font font = new Font(FONT_Arial, Font.PLAIN, 12);
		cbBase.setFont(font);
		// The empty first item means "no base"; getBaseIDX and updateMeasureData both rely on this
		// offset of one.
		cbBase.addItem("");
		
		fldKoeff = new DoubleField();
		fldKoeff.setPreferredSize(new Dimension(120, 20));
		
		chkActive = new JCheckBox();
		
		GridBagLayout layout = new GridBagLayout();
		JPanel pnl = new JPanel(layout);
		pnl.setLayout(layout);
		pnl.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(3, 4, 3, 4); // (top, left, bottom, right)		
		constraints.ipady = 6;

		constraints.gridy = 0;
		constraints.gridx = 0;
		// Column 0 holds the captions at weight .25 and column 1 the editors at .75, for six rows
		// in all.
		constraints.weightx = .25;
		pnl.add(lblName, constraints);

		constraints.gridx = 1;
		constraints.weightx = .75;
		pnl.add(fldName, constraints);		

		constraints.gridy = 1;
		constraints.gridx = 0;
		constraints.weightx = .25;		
		pnl.add(lblShort, constraints);
		
		constraints.gridx = 1;
		constraints.weightx = .75;
		pnl.add(fldLabel, constraints);
		
		constraints.gridy = 2;
		constraints.gridx = 0;
		constraints.weightx = .25;		
		pnl.add(lblView, constraints);

		constraints.gridx = 1;
		constraints.weightx = .75;
				
		JPanel flowView = new JPanel(new FlowLayout (FlowLayout.LEFT));
		flowView.add(fldView);		
		// The preview row uses only a right inset, and the normal insets are restored for the
		// following rows.
		constraints.insets = new Insets(0, 0, 0, 4);
		
		pnl.add(flowView, constraints);
		constraints.insets = new Insets(3, 4, 3, 4);
		
		constraints.gridy = 3;
		constraints.gridx = 0;
		constraints.weightx = .25;		
		pnl.add(lblBase, constraints);
		
		constraints.gridx = 1;
		constraints.weightx = .75;
		pnl.add(cbBase, constraints);

		constraints.gridy = 4;
		constraints.gridx = 0;
		constraints.weightx = .25;		
		pnl.add(lblKoeff, constraints);
		
		constraints.gridx = 1;
		constraints.weightx = .75;
		pnl.add(fldKoeff, constraints);
		
		constraints.gridy = 5;
		constraints.gridx = 0;
		constraints.weightx = .25;

		pnl.add(chkActive, constraints);
		
		pnlRecord.setBorder(new EtchedBorder());									   
		pnlRecord.add(pnl, BorderLayout.NORTH);				
	}
	
	@Override
	public void onClickNode(TreeRecord node)
	{
		// Each node must be a Measure; any other TreeRecord would throw ClassCastException here.
		Measure measure = (Measure)node;							
		drawMeasure(measure);
	}
		
	/**
	 * Linear search that converts a base id into a combo index. With base ids [3, 7], id 7 is
	 * found at i = 1 and gives 2; an unknown id gives -1 + 1 = 0, the empty item.
	 */
	private int getBaseIDX(int id)
	{
		int idx = -1;
		
		for (int i=0; i < bases.size(); i++)
		{
			if (bases.get(i).getId() == id)
			{
				idx = i;
				break;
			}
		}		
		
		return (idx + 1); // first item of cbBase is ""
	}
	
	/**
	 * Turns a coefficient into text that updateMeasureData can parse back with Double.valueOf.
	 * NumberFormat.getInstance() follows the JVM default locale, not the locale field. Grouping is
	 * off, so in a locale with a decimal comma 1234.5 becomes "1234,5", then "1234.5". Up to 24
	 * fraction digits are kept so small factors are not rounded away.
	 */
	private String formatKoeff(double koeff)
	{
		String format; 
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(24);
		nf.setGroupingUsed(false);
		format = nf.format(koeff);

		// Grouping is off, so the only comma possible is the decimal separator.
		format = format.replaceFirst(",", ".");
			
		// Each NO_BREAK_SPACE (U+00A0) is first turned into a plain space (32) and then removed by
		// the replace below.
		if (format.indexOf(NO_BREAK_SPACE)>0)
		{
			int idx;
			while (format.indexOf(NO_BREAK_SPACE)>0)
			{
				idx = format.indexOf(NO_BREAK_SPACE);
				char[] chars = format.toCharArray();
				chars[idx] = 32;
				format= new String(chars);
			}
		}
		
		// Removes the plain spaces, including those produced from no-break spaces above.
		if (format.indexOf(" ")>0)
			format = format.replace(" ", "");
		
		return format;
	}
	
	private void drawMeasure(Measure measure)
	{
		// Null clears the text fields and selects the empty base; the checkbox keeps its state.
		if (measure == null)
		{
			fldName.setText("");
			fldLabel.setText("");
			fldView.setText(HTML_normal + HTML_space);
			fldKoeff.setText("");
			
			cbBase.setSelectedIndex(0);
			
			return;
		}		

		fldName.setText( measure.getName() );
		
		if (measure.getLabel() != null)
			fldLabel.setText( measure.getLabel() );
		else
			fldLabel.setText("");
		
		if (measure.getLabel() != null && measure.getLabel().trim().length()>0)
			fldView.setText(HTML_normal + measure.getLabel());
		else
			fldView.setText(HTML_normal + HTML_space);

		chkActive.setSelected( measure.isActive() );
		
		// A bid that matches no base selects the empty item.
		int idx = getBaseIDX( measure.getBid() );				
		cbBase.setSelectedIndex(idx);

		if (measure.getKoeff() != null)
			fldKoeff.setText( formatKoeff( measure.getKoeff()) );
		else
			fldKoeff.setText("");		
	}	

	private boolean createTable(MeasureDAO mdao, Connect connect)
	{	
		// A result of 0 returns true without logging, and 1 logs the creation and returns true.
		// Any other value returns false, and loadData then loads nothing.
		int create = mdao.createTable(connect);

		if (create==0)
			return true;
						
		String table_name = mdao.getTableName(connect, "jbt_measures");

		if (create==1)
		{
			logMessage(String.format("DB Object '%s' was created", table_name));
			return true;
		}
		else
			return false;
	}
	
	public void loadData()
	{
		// The form is reset before loading, so nothing shown refers to the previous data.
		drawMeasure(null);
		
		MeasureDAO mdao = new MeasureDAO();
		if (createTable(mdao, getConnect()))
		{
			measures = mdao.loadMeasures(getConnect(), locale);
			tree.loadData(measures);
			
			// Must follow the load above, since the bases are derived from measures.
			bases = getBaseMeasures();			
			cbBase.removeAllItems();		
			cbBase.addItem("");
			
			for (int i=0; i<bases.size(); i++)
				cbBase.addItem(bases.get(i).getName());
		}		
	}
			
	/**
	 * A base is a record whose id equals its own bid. Copies are returned, so a rename saved later
	 * changes the tree record but not bases or the combo text until loadData runs again.
	 */
	public List<Measure> getBaseMeasures()
	{
		List<Measure> list = new ArrayList<Measure>();
		
		for (int i=0; i < measures.size(); i++)
		{
			Measure m = (Measure) measures.get(i);
			
			if (m.getId() == m.getBid())
			{		
				Measure measure = new Measure();		
	
				measure.setId( m.getId());
				measure.setPid( m.getPid());
	
				measure.setName( m.getName());
				measure.setLabel( m.getLabel());  
				measure.setBid( m.getBid());
				
				measure.setKoeff( m.getKoeff());
				measure.setLang( m.getLang());
				measure.setActive( m.isActive());
				measure.setTreekey( m.getTreekey());
				measure.setLocked( m.isLocked());
								
				list.add(measure);
			}
		}
		   
		return list;
	}
	
	private void clearData()
	{
		// Only the tree model and the form are cleared; the measures and bases lists keep their
		// contents.
		tree.getTree().setModel(null);		
		drawMeasure(null);
		
		cbBase.removeAllItems();
		cbBase.addItem("");
	}
		
	/**
	 * Shows the localized transaction error and appends the DAO's exception text on a new line
	 * when it is non-empty.
	 */
	private void showFailedMessage()
	{
		String title = RESOURCES_error;
		String text = RESOURCES_trans;
		
		resources = ResourceBundle.getBundle("properties/props", locale);
		if (resources != null)
		{
			title = resources.getString(title);
			text = resources.getString(text);
		}
			
		IDAO dao = new DAOImpl();  
	    String error = dao.getExceptionText();
	    
	    if (error != null && error.length()>0)
	    	text += "\n" + error;

		JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
	}
	
	private void showMessage(int icon, String title, String text)
	{
		JOptionPane.showMessageDialog(null, text, title, icon);
	}
	
	/**
	 * Compares without regard to case and skips the record whose id is given, so an edited record
	 * never clashes with itself. Labels are only compared when both are non-null, so records
	 * without labels never clash on label. For example, new name "KG" against a stored "kg" shows
	 * the error and returns true.
	 */
	private boolean isDoubled(String field, String value, int id)
	{
		boolean result = false;

		for (int i=0; i < measures.size(); i++)
		{
			Measure measure = (Measure) measures.get(i);			
			
			if (field.equalsIgnoreCase(RESOURCES_name) && measure.getId() != id
				&& value.equalsIgnoreCase(measure.getName()))
			{
				result = true;
				break;
			}
			
			if (field.equalsIgnoreCase(RESOURCES_label) && measure.getId() != id
					&& measure.getLabel() != null && value != null
					&& value.equalsIgnoreCase(measure.getLabel()))
				{
					result = true;
					break;
				}
		}
		
		if (result)
		{			
			String title = RESOURCES_error;
			String text = RESOURCES_err_doubled;
			
			resources = ResourceBundle.getBundle("properties/props", locale);
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);
				// The field key ("name" or "label") doubles as the bundle key for the field's
				// display name.
				text = String.format(text, resources.getString(field));
			}

			JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
		}	
			
		return result;
	}
	
	public boolean dialogConfirm(Component parent, String title, String text, String yes, String no)
	{
		// UIManager.put changes the yes/no captions for every later option pane in the
		// application, not just this one.
		UIManager.put(OptionPane_yes_btn, HTML_normal + yes);
		UIManager.put(OptionPane_no_btn, HTML_normal + no);

		int result = JOptionPane.showConfirmDialog(parent,
								HTML_normal + text, title, 
								JOptionPane.YES_NO_OPTION, 
								JOptionPane.WARNING_MESSAGE);      	
		// Closing the dialog without choosing returns CLOSED_OPTION, which counts as no.
		if (result == JOptionPane.YES_OPTION)
			return true;
		else
			return false;		
	}	

	private boolean confirmAdd()
	{
		Measure parent = (Measure) tree.getSelectedNodeObject();
		
		String title = RESOURCES_confirm;
		
		String yes = RESOURCES_yes;
		String no  = RESOURCES_no;
		
		String text = RESOURCES_adding;	
						
		if (resources != null)
		{					
			title = resources.getString(title);
			
			text = resources.getString(text);
			yes = resources.getString(yes);
			no  = resources.getString(no);
			
			// recordAdd has already checked that a node is selected, so parent is non-null here.
			text = String.format(text, parent.getName());		
		}

		return dialogConfirm(null, title, text, yes, no);
	}
	
	private boolean isEmpty(String field, String value)
	{
		boolean result;
		
		// Whitespace-only text counts as empty, and an error is shown for it.
		result = (value == null) || (value.trim().length()==0);
		
		if (result)
		{
			String title = RESOURCES_error;
			String text  = RESOURCES_empty;
			
			if (resources != null)
			{
				title = resources.getString(title);
				
				text = resources.getString(text);
				text = String.format(text, resources.getString(field));		
			}
					
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
		}

		return result;
	}
	
	private String extractSpace(String text)
	{
		String temp = text.trim();
		int idx = temp.indexOf(NO_BREAK_SPACE);
		
		while (idx>0)
		{
			String t1 = temp.substring(0, idx);
			String t2 = temp.substring(idx+1);
			temp = t1 + t2;
			
			idx = temp.indexOf(NO_BREAK_SPACE);			
		}
		
		return temp;
	}
	
	/**
	 * Copies the form into the given measure. A blank label is stored as null.
	 */
	private void updateMeasureData(Measure measure)
	{
		measure.setName(fldName.getText());
		
		if (fldLabel.getText().trim().length() == 0)
			measure.setLabel(null);
		else
			measure.setLabel(fldLabel.getText());
		
		measure.setActive( chkActive.isSelected() );
				
		// Whitespace-only text passes this length check, trims to "" and makes Double.valueOf
		// throw NumberFormatException, as does any non-numeric text.
		if ( fldKoeff.getText().length()>0)
		{
			String sd = fldKoeff.getText().trim();
			sd = extractSpace(sd);
			measure.setKoeff( Double.valueOf(sd) );
		}
		else
			measure.setKoeff(null);
		
		Measure base = null;
		
		// Combo index k > 0 maps to bases.get(k - 1), so index 2 picks bases[1]; index 0 clears
		// the base and sets bid to -1.
		if (cbBase.getSelectedIndex()>0)
			base = bases.get((cbBase.getSelectedIndex())-1);
		
		if (base!=null)
		{
			measure.setBase( base.getName() );				
			measure.setBid( base.getId());
		}
		else
		{
			measure.setBase(null);
			measure.setBid(-1);
		}			
	}		
	
	/**
	 * Fallback list used when ResourcesImpl reports no locales.
	 */
	private List<Locale> createLocalesList()
	{
		List<Locale> locales = new ArrayList<Locale>(); 

		locales.add( new Locale("ru", "RU"));
		locales.add( new Locale("en", "US"));
		locales.add( new Locale("de", "DE"));
		 
		return locales; 
	}
	
	protected List<Locale> getLocales()
	{		
		IResources resources = new ResourcesImpl();
		List<Locale> locales = null;
		
		if (resources!=null)
			locales = resources.getLocales();

		// The list is passed to addRecord.
		if (locales == null  || (locales!=null && locales.size()==0))
			locales = createLocalesList();
		
		return locales;
	}
	
	private void logMessage(String msg)
	{
		// Logs at level 5, and only when setParent has supplied an activator.
		if (activator != null)
			activator.logMessage(5, msg);
	}
		
	/**
	 * The selected node becomes the parent of the new record, which is built from the form with id
	 * -1. A parent whose id is -1 is ignored without a message.
	 */
	private void recordAdd()
	{
		Measure parent = (Measure) tree.getSelectedNodeObject();

		if (parent == null)
		{
			String title = RESOURCES_error;
			String text = RESOURCES_grp_select;
			
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);		
			}
			
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
			return;
		}		
		
		int pid = parent.getId();
		if (pid == -1)
			return;
		
		Measure measure = new Measure();
		updateMeasureData(measure);
		
		measure.setId(-1);
		measure.setPid(pid);

		// Checks run in order: empty name, duplicate name, duplicate label, confirmation; the
		// first to fail ends the add.
		if (isEmpty(RESOURCES_name, measure.getName()))
			return;
		
		if (isDoubled(RESOURCES_name, measure.getName(), -1) || isDoubled(RESOURCES_label, measure.getLabel(), -1))
			return;
		
		if (!confirmAdd())
			return;

		MeasureDAO mdb = new MeasureDAO();			
			
		// Only a non-null result counts as success, and only then are the list and tree updated.
		if (mdb.addRecord(getConnect(), parent, measure, getLocales()) != null)
		{			
			measures.add(measure);
			tree.addNodeObject(measure);
						
			Object[] os = new Object[2];
			
			os[0] = mdb.getTableName(getConnect(), "jbt_measures");
			os[1] = String.valueOf(measure.getId());
												
			logMessage(String.format(LOG_MSG_insert, os));

			String title = RESOURCES_saving;
			String text  = RESOURCES_saved;
		
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);		
			}
			
	  		showMessage(JOptionPane.INFORMATION_MESSAGE, title, text);				
		}
		else
			showFailedMessage();				
	}

	private boolean confirmSave()
	{
		String title = RESOURCES_confirm;
		
		String text = RESOURCES_changed;
		
		String yes = RESOURCES_yes;
		String no  = RESOURCES_no;		
						
		if (resources != null)
		{					
			title = resources.getString(title);
			
			text = resources.getString(text);
			yes = resources.getString(yes);
			no  = resources.getString(no);
		}

		return dialogConfirm(null, title, text, yes, no);
	}
	
	/**
	 * Validates and saves a temporary copy so the tree record stays untouched if a check or the
	 * update fails. Only after success is the form applied to the real record and its node
	 * refreshed.
	 */
	private void recordSave()
	{
		DefaultMutableTreeNode selected = (DefaultMutableTreeNode) tree.getSelectedNode();
		
		if (selected == null)
		{
			String title = RESOURCES_error;
			String text  = RESOURCES_err_select;

			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);
			}
			
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
			return;
		}

		Measure measure = (Measure) selected.getUserObject();		
		if (measure == null)
			return;
		
		Measure temp = new Measure();
		temp.setId(measure.getId());
		temp.setPid(measure.getPid());
		temp.setTreekey(measure.getTreekey());
		updateMeasureData(temp);

		if (isEmpty(RESOURCES_name, temp.getName()))
			return;

		if (isDoubled(RESOURCES_name, temp.getName(), measure.getId()) || isDoubled(RESOURCES_label, temp.getLabel(), measure.getId()))
			return;

		if (!confirmSave())
			return;

		MeasureDAO mdb = new MeasureDAO();
		
		// The update passes the current locale, whereas addRecord receives the full list from
		// getLocales.
		if (mdb.updateRecord(getConnect(), temp, locale) != null)
		{
			updateMeasureData(measure);
			tree.updateNodeObject(selected);
							
			Object[] os = new Object[2];
			
			os[0] = mdb.getTableName(getConnect(), "jbt_measures");
			os[1] = String.valueOf(measure.getId());
												
			logMessage(String.format(LOG_MSG_update, os));
						
			String title = RESOURCES_updating;
			String text  = RESOURCES_updated;
					
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);
			}
			
			showMessage(JOptionPane.INFORMATION_MESSAGE, title, text);
		}
		else
			showFailedMessage();
	}

	private boolean confirmDelete()
	{
		// Reloads the bundle before the lookups, unlike confirmAdd and confirmSave.
		String title = RESOURCES_deleting;
		
		String text	 = RESOURCES_delete;
		
		String yes = RESOURCES_yes;
		String no  = RESOURCES_no;		

		resources = ResourceBundle.getBundle("properties/props", locale);
		if (resources != null)
		{			
			title = resources.getString(title);
			text = resources.getString(text);
			yes = resources.getString(yes);
			no  = resources.getString(no);
		}
		
		return dialogConfirm(null, title, text, yes, no);		
	}
	
	/**
	 * Refuses when nothing is selected, when the node has children, when it is the root or when
	 * its record is locked, in that order, and then asks for confirmation.
	 */
	private void recordDel()
	{
		DefaultMutableTreeNode selected = (DefaultMutableTreeNode) tree.getTree().getLastSelectedPathComponent();
	
		if (selected == null)
		{
			String title = RESOURCES_error;
			String text = RESOURCES_err_select;
			
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);
			}
			
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);			
			return;
		}
	
		if  (selected.getChildCount()>0 )
		{
			String title = RESOURCES_error;
			String text = RESOURCES_err_children;
			
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);
			}

			showMessage(JOptionPane.ERROR_MESSAGE, title, text);			
			return;
		}
		
		if (selected.getParent() == null)
		{
			String title = RESOURCES_error;
			String text = RESOURCES_err_root;
			
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);
			}

			showMessage(JOptionPane.ERROR_MESSAGE, title, text);			
			return;
		}
		
		Measure measure = (Measure) tree.getSelectedNodeObject();
		if (measure.isLocked())
		{
			String title = RESOURCES_error;
			String text = RESOURCES_error_blocked;
			
			if (resources != null)
			{
				title = resources.getString(title);
				text = resources.getString(text);
			}

			showMessage(JOptionPane.ERROR_MESSAGE, title, text);			
			return;
		}
		
		if (confirmDelete())
		{		
			MeasureDAO mdb = new MeasureDAO();
			
			if (mdb.deleteRecord(getConnect(), measure))
			{
				// After a successful delete the record leaves the list and the tree, and the form
				// is cleared.
				measures.remove(measure);		
				tree.deleteNodeObject(selected);
				drawMeasure(null);
			
				Object[] os = new Object[2];
				
				os[0] = mdb.getTableName(getConnect(), "jbt_measures");
				// The log detail is the id followed by the literal key "name" and the record name.
				os[1] = String.valueOf(measure.getId()) + "," + " " + RESOURCES_name + "=" + measure.getName();
													
				logMessage(String.format(LOG_MSG_delete, os));
	
				String title = RESOURCES_deleting;
				String text = RESOURCES_deleted;
				
				if (resources != null)
				{
					title = resources.getString(title);
					text = resources.getString(text);
				}
				
				showMessage(JOptionPane.INFORMATION_MESSAGE, title, text);
			}
		}		
	}		
}
