/*
 * Edits a tree of measurement units stored in a database table: a tree table on the left lists the
 * units and a form on the right shows the selected one, with Add, Save and Delete buttons. The
 * constructor reads font and title-panel settings. createGUI(JPanel) builds the split pane and,
 * when a parent panel was set, a title bar. loadData creates the table if needed, loads the
 * records, derives the base-unit choices for the combo box and installs a root node. Tree
 * selections arrive through callBack, which fills the form and sets selectedMeasure; the add, save
 * and delete actions depend on it, write through MeasureDAO, and then mirror each change in the
 * measures list and the tree model.
 */
package org.weldero.measures;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.tree.TreePath;

import org.weldero.db.DAOImpl;
import org.weldero.db.interfaces.IDAO;
import org.weldero.db.objects.Connect;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.weldero.universal.ComponentParams;
import org.weldero.universal.JBCommon;
import org.weldero.universal.Reference;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.weldero.widgets.numberfields.DoubleField;
import org.weldero.widgets.treetable.ITreeTableListener;
import org.weldero.widgets.treetable.JTreeTable;
import org.weldero.widgets.treetable.ObjectModel;
import org.weldero.widgets.treetable.ObjectNode;
import org.weldero.widgets.treetable.TreeTableModel;
import org.osgi.framework.BundleContext;

public class MeasuresGUI extends JBCommon implements IWidgetsConstants, ITreeTableListener, ILabelListener {

	private MeasuresDialog jdialog = null;
	private MeasuresActivator activator = null;
	
	/**
	 * Every record loaded by loadData. recordAdd appends to it and recordDel removes from it, so
	 * isDoubled always checks against the current rows.
	 */
	private List<MeasureRecord> measures = null;
	/**
	 * Entry 0 is the empty "no base" record, and the remaining entries follow in measures order.
	 * loadData adds combo items in this same order, so a cbBase index is also an index into this
	 * list.
	 */
	private List<MeasureRecord> bases = null;
	private JLabel lblName = null;
	private JLabel lblShort = null;
	private JLabel lblBase = null;
	private JLabel lblKoeff = null;
	private JTreeTable treeTable = null;
	private ObjectModel dataModel = null;
	private JTextField fldName = null;
	private JTextField fldLabel = null;
	private JComboBox<Reference> cbBase = null;
	private DoubleField fldKoeff = null;
	private JCheckBox chkActive = null;

	private final String TREE_TABLE_NAME = "treeTable";
	private final String COMP_fldName = "fldName";
	private final String COMP_fldLabel = "fldLabel";
	private final String COMP_cbBase = "cbBase";
	private final String COMP_fldKoeff = "fldKoeff";
	private final String COMP_chkActive = "chkActive";

	private JButton btnAdd = null;
	private JButton btnSave = null;
	private JButton btnDelete = null;

	private ResourceBundle resources = null;
	/**
	 * Serves as the initial width of the first column and as the default gap between the divider
	 * and the right edge. For example, a 1000-pixel panel puts the divider at 600.
	 */
	final int DIVIDER_width = 400;

	private int HGAP = 3;
	
	private final String RESOURCES_add = "btn.add";
	private final String RESOURCES_save = "btn.save";
	private final String RESOURCES_del = "btn.del";

	/**
	 * The record shown in the form, set only by drawMeasure. While it is null, add, save and
	 * delete show an error and stop. It is the same object as the record behind the selected tree
	 * node, so changing it changes that node's data.
	 */
	private MeasureRecord selectedMeasure = null;

	private final String RESOURCES_name = "name";
	private final String RESOURCES_label = "label";
	private final String RESOURCES_base = "base";
	private final String RESOURCES_koeff = "koeff";
	private final String RESOURCES_active = "active";
	
	private final String RESOURCES_err_select = "err.select";
	private final String RESOURCES_err_children = "err.children";
	private final String RESOURCES_err_root = "err.root";
	private final String RESOURCES_empty = "err.empty";
	
	private final String RESOURCES_deleting = "deleting";
	private final String RESOURCES_deleted = "deleted";
	private final String RESOURCES_delete = "delete";
	private final String RESOURCES_grp_select = "grp.select";
	private final String RESOURCES_updating = "updating";
	private final String RESOURCES_updated = "updated";
	private final String RESOURCES_error = "error";
	private final String RESOURCES_trans = "err.trans";
	private final String RESOURCES_err_doubled = "err.doubled";
	private final String RESOURCES_yes = "btn.yes";
	private final String RESOURCES_no = "btn.no";
	private final String RESOURCE_locked = "record.locked";

	private final String OptionPane_yes_btn = "OptionPane.yesButtonText";
	private final String OptionPane_no_btn = "OptionPane.noButtonText";
	
	private int TITLE_height = 24; 
	private Font TITLE_font = new Font("Arial", Font.BOLD, 12);
	private final String TAG_font_name = "font.name";
	
	private final String TAG_fnt_size = "font.size";
	private final String TAG_font_name_def = "Arial";
	private final String TAG_fnt_size_def = "12";
	
	private MeasuresPanel parentPanel = null;
	private JPanel panel = null;
	private JPanel pnlTitle = null;
	private JPanel pnlWork = null;
	private JLabel lblTitle = null;
	
	private boolean TITLE_PANEL_DRAW = true;
	private boolean CROSS_LABEL_SHOW = true;
	/**
	 * Set only inside the constructor's settings branch. When the settings resource is missing, it
	 * stays null and the title panel gets a null background.
	 */
	private Color TITLE_bgColor = null;
	private final String SETTINGS_PATH = "/properties/settings.properties";
	
	private final String SETTINGS_TITLE_DRAW = "title.panel.draw";
	private final String SETTINGS_TITLE_CLOSE = "title.panel.button.close";
	private final String SETTINGS_TITLE_HEIGHT = "title.panel.height";
	private final String SETTINGS_TITLE_BACKGROUND = "title.panel.background";

	private final String FIELD_name = "name";
	private final String FIELD_leaf = "leaf";
	
	/**
	 * Defaults that createGUI(JPanel) and changeLocale overwrite with bundle strings, looked up by
	 * the matching key in column_names.
	 */
	private String[] column_titles = { "Наименование", "Обозначение", "Базовая", "Коэффициент" };
	/**
	 * Each entry is both a model field name and a resource-bundle key for the column title.
	 */
	private String[] column_names = { FIELD_name, "label", "base", "koeff" };
	private Class<?>[] column_types = { TreeTableModel.class, String.class, String.class, String.class };
	/**
	 * Can be replaced by the saved column widths in createGUI(JPanel).
	 */
	private int[] cols_width = { DIVIDER_width, 300, 200, 200 };
	
	public MeasuresGUI(BundleContext context) {
		super(context);
		IResources rscs = new ResourcesImpl();
		locale = rscs.getLocale();
		String fnt_name = rscs.getIniParam(TAG_font_name);
		String fnt_size = rscs.getIniParam(TAG_fnt_size);
		if (fnt_name == null) {
			fnt_name = TAG_font_name_def;
		}
		if (fnt_size == null) {
			fnt_size = TAG_fnt_size_def;
		}
		// Starts at the default so that a non-numeric font.size, such as "abc", leaves a 12-point
		// title font.
		int size = Integer.valueOf(TAG_fnt_size_def);
		try {
			size = Integer.valueOf(fnt_size);
		}
		catch (Exception e) {}
		TITLE_font = new Font(fnt_name, Font.BOLD, size);

		// If this resource cannot be found, every title-panel setting below keeps its field
		// default.
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(SETTINGS_PATH);
		if (is != null) {	// if option exists
			Properties props = new Properties();
			try {
				props.load(is);
				if (props != null) {
					// A missing key counts as "true". Any value other than "true" in any letter
					// case, for example "yes", turns the option off.
					CROSS_LABEL_SHOW = props.getProperty(SETTINGS_TITLE_CLOSE, Boolean.TRUE.toString()).equalsIgnoreCase(Boolean.TRUE.toString());
					TITLE_PANEL_DRAW = props.getProperty(SETTINGS_TITLE_DRAW, Boolean.TRUE.toString()).equalsIgnoreCase(Boolean.TRUE.toString());
					String txt = props.getProperty(SETTINGS_TITLE_HEIGHT);
					try {
						// A missing or non-numeric height throws inside the try, so TITLE_height
						// keeps 24.
						TITLE_height = Integer.valueOf(txt);
					}
					catch (Exception e) {}
					txt = props.getProperty(SETTINGS_TITLE_BACKGROUND);
					// The background must be exactly three comma-separated values, each from 0 to
					// 255, for example "200,220,240". Anything else, or no value, leaves
					// TITLE_bgColor null, and the grey below is used instead.
					try {
						String[] clrs = txt.split(",");
						if (clrs.length == 3) {
							int r = Integer.valueOf(clrs[0]);
							int g = Integer.valueOf(clrs[1]);
							int b = Integer.valueOf(clrs[2]);
							if (r >= 0 && r <= 255 && 
									g >= 0 && g <= 255 && 
									b >= 0 && b <= 255) {
								TITLE_bgColor = new Color(r, g, b);
							}
						}
					}
					catch (Exception e) {}
					if (TITLE_bgColor == null) {
						TITLE_bgColor = new Color(208, 208, 208);	
					}
				}			
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				// Runs whether or not the load succeeded, so the stream is closed on both paths.
				try {
					is.close();
				}
				catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Reports the dialog's width when this view lives in a dialog, and 0 when it is hosted in a
	 * panel.
	 */
	@Override
	protected int getWidth() {
		if (jdialog != null) {
			return jdialog.getJDialogWidth();
		}
		return 0;
	}
	
	@Override
	protected int getHeight() {
		if (jdialog != null) {
			return jdialog.getJDialogHeight();
		}
		return 0;
	}
	
	/**
	 * The activator comes from the dialog when one is given, otherwise from the panel, so jpanel
	 * must be non-null whenever jdialog is null. This overload does not set parentPanel.
	 */
	public void setParent(MeasuresDialog jdialog, MeasuresPanel jpanel) {
		this.jdialog = jdialog;
		this.activator = (jdialog != null) ? jdialog.activator : jpanel.activator;
	}

	/**
	 * Reads panel's current width, so it depends on createGUI(JPanel) having assigned panel first.
	 * The title label starts as a single space so that changeLocale can later put the localized
	 * title into it. The close label receives this object as its listener.
	 */
	private void createMainPanel() {
		Border border = 
				BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(0, 3, 0, 0), 
						BorderFactory.createEtchedBorder());
		pnlWork = new JPanel(new BorderLayout());
		pnlWork.setBorder(border);
		pnlTitle = new JPanel();
		pnlTitle.setLayout(new BorderLayout());
		pnlTitle.setBorder(BorderFactory.createEtchedBorder());
		pnlTitle.setBackground(TITLE_bgColor);
		Dimension dim = new Dimension(panel.getWidth(), TITLE_height);
		pnlTitle.setPreferredSize(dim);
		pnlTitle.setSize(dim);
		lblTitle = new JLabel(" ");	// for changeLocale
		lblTitle.setFont(TITLE_font);
		Border brd = BorderFactory.createEmptyBorder(0, 5, 0, 0);
		lblTitle.setBorder(brd);
		pnlTitle.add(lblTitle, BorderLayout.WEST);
		if (CROSS_LABEL_SHOW) {
			JPanel flow = new JPanel(new FlowLayout(FlowLayout.CENTER));
			flow.setBackground(TITLE_bgColor);
			CrossLabel cl = new CrossLabel(this, 12, 12, TITLE_bgColor);
			flow.add(cl);
			pnlTitle.add(flow, BorderLayout.EAST);
		}
	}
	
	/**
	 * Order matters here. The bundle is loaded before anything reads captions, the saved divider
	 * and column settings are applied before the split pane and table are built, and the layout is
	 * chosen last, depending on whether setParent(MeasuresPanel) has run.
	 */
	@Override
	public void createGUI(JPanel panel) {
		this.panel = panel;
		resources = ResourceBundle.getBundle("properties/props", locale);
		for (int i = 0; i < column_titles.length; i++) {
			column_titles[i] = resources.getString(column_names[i]);
		}
		// A panel that has not been laid out yet has width 0, which gives a divider position of
		// -400.
		int div_pos = (int)(panel.getSize().getWidth() - DIVIDER_width);	// default value
		if (cparams != null && cparams.size() > 0) {
			ComponentParams cp = extractComponentParams(JSplitPane.class.getSimpleName(), JSplitPane.class.getSimpleName());
			if (cp != null) {
				div_pos = cp.getLocation();
			}
			cp = extractComponentParams(JTreeTable.class.getSimpleName(), TREE_TABLE_NAME);
			if (cp != null) {
				String columns = cp.getColumns();
				// Expects one width per column, such as "410;300;200;200". If the count differs,
				// nothing is applied. A bad entry stops the loop, so earlier widths are already
				// replaced: "410;x;200;200" changes only the first.
				String[] cols = columns.split(";");
				if (cols_width.length == cols.length) {
					try {
						for (int i = 0; i < cols.length; i++) {
							cols_width[i] = Integer.valueOf(cols[i]);
						}
					}
					catch (Exception e) {}
				}
				
				
			}
		}
		createSplitDesk(div_pos);
		splitDesk.setName(JSplitPane.class.getSimpleName());
		splitDesk.setEnabled(true);
		splitDesk.setDividerSize(6);
		splitDesk.setBorder(BorderFactory.createEmptyBorder(10, 2, 2, 2));
		// Builds the tree table, the form and the buttons into the split pane created just above.
		createGUI();
		panel.setLayout(new BorderLayout());
		splitDesk.doLayout();
		if (parentPanel != null) {
			createMainPanel();
			if (TITLE_PANEL_DRAW) {
				panel.add(pnlTitle, BorderLayout.NORTH);
			}
			panel.add(pnlWork, BorderLayout.CENTER);
			pnlWork.add(splitDesk, BorderLayout.CENTER);
		}
		else {
			panel.add(splitDesk, BorderLayout.CENTER);
		}
		panel.doLayout();
		panel.setVisible(true);
	}
	
	@Override
	public void restoreComponentsValue(long start_time) {
		Connect connect = (new DAOImpl()).getConnect();
		if (connect != null) {
			Date saved = getSaveDateTime();
			if (saved == null) {
				return;
			}
			long diff = saved.getTime() - start_time;
			if (diff > 0L) {
				restoreComponentsValue();
			}
		}
	}

	@Override
	public void changeLocale(Locale locale) {
		this.locale = locale;
		resources = ResourceBundle.getBundle("properties/props", locale);
		if (resources != null) {
			if (lblTitle != null) {
				lblTitle.setText(resources.getString("title"));
			}
			btnAdd.setText("<html><span style=\"font-weight:normal\">" + resources.getString(RESOURCES_add));
			btnSave.setText("<html><span style=\"font-weight:normal\">" + resources.getString(RESOURCES_save));
			btnDelete.setText("<html><span style=\"font-weight:normal\">" + resources.getString(RESOURCES_del));
			lblName.setText(resources.getString(RESOURCES_name));
			lblShort.setText("<html><span style=\"font-weight:normal\">" + resources.getString(RESOURCES_label));
			lblBase.setText("<html><span style=\"font-weight:normal\">" + resources.getString(RESOURCES_base));
			lblKoeff.setText("<html><span style=\"font-weight:normal\">" + resources.getString(RESOURCES_koeff));
			chkActive.setText("<html><span style=\"font-weight:normal\">" + resources.getString(RESOURCES_active));
			for (int i = 0; i < column_titles.length; i++) {
				column_titles[i] = resources.getString(column_names[i]);
			}
			treeTable.setColumnTitles(column_titles);
		}
	}

	@Override
	public void loadLists() {
		Connect connect = getConnect();
		if (connect != null && connect.isConnected()) {
			// Needed before loadData because loadData appends to cbBase without clearing it.
			// Without this call the base choices would be duplicated.
			clearData();
			loadData();
		}
	}
	
	@Override
	public void changeConnect() {
		Connect connect = getConnect();
		if (connect != null && connect.isConnected()) {
			clearData();
			loadData();
		}
		else {
			clearData();
		}
	}

	private Connect getConnect() {
		IDAO dao = new DAOImpl();
		return dao.getConnect();
	}
	
	/**
	 * The model starts with no root, so the tree is empty until loadData runs.
	 * setSignificantFields is called on the ObjectModel class, not on this model instance.
	 */
	private void createGUI() {		
		dataModel = new ObjectModel(column_names, column_titles, column_types);
		dataModel.setRootNode(null);
		ObjectModel.setSignificantFields(FIELD_name, FIELD_leaf);
		treeTable = new JTreeTable(dataModel);
		treeTable.drawTableHeaderRaised();
		treeTable.setName(TREE_TABLE_NAME);
		treeTable.setParentCallBack(this);
		treeTable.setColumnsWidth(cols_width);
		treeTable.setRowHeight(22);
		splitDesk.setLeftComponent(new JScrollPane(treeTable));
		JPanel pnlRecord = new JPanel(new BorderLayout());
		splitDesk.setRightComponent(pnlRecord);
		createComponents(pnlRecord);
		pnlRecord.add(createButtonsPanel(), BorderLayout.SOUTH);
	}

	/**
	 * When resources is null, the raw key such as "btn.add" becomes the caption. createGUI(JPanel)
	 * loads the bundle first, so normally the captions are localized. The grid has four cells but
	 * holds three buttons.
	 */
	@Override
	protected JPanel createButtonsPanel() {
		pnlButtons = new JPanel(new GridLayout(1, 4, HGAP, 0));
		JPanel flow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		flow.add(pnlButtons);
		String caption;
		if (resources != null) {
			caption = resources.getString(RESOURCES_add);
		}
		else {
			caption = RESOURCES_add;
		}
		btnAdd = new JButton("<html><span style=\"font-weight:normal\">" + caption);
		if (resources != null) {
			caption = resources.getString(RESOURCES_save);
		}
		else {
			caption = RESOURCES_save;
		}
		btnSave = new JButton("<html><span style=\"font-weight:normal\">" + caption);
		if (resources != null) {
			caption = resources.getString(RESOURCES_del);
		}
		else {
			caption = RESOURCES_del;
		}
		btnDelete = new JButton("<html><span style=\"font-weight:normal\">" + caption);
	
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				recordAdd();
			}
		});
	
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				recordSave();	
			}
		});
	
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				recordDel();
			}
		});
	
		pnlButtons.add(btnAdd);
		pnlButtons.add(btnSave);
		pnlButtons.add(btnDelete);
		
		return flow;
	}

	/**
	 * The labels are created without text, and changeLocale fills them in. The component names set
	 * here are the keys that restoreComponentsValue() uses for saved values.
	 */
	private void createComponents(JPanel pnlRecord) {
		lblName = new JLabel();
		lblShort = new JLabel();
		lblBase = new JLabel();
		lblKoeff = new JLabel();
		fldName = new JTextField(36);
		fldLabel = new JTextField(36);
		cbBase = new JComboBox<Reference>();
		cbBase.setPreferredSize(new Dimension(265, 20));
		fldKoeff = new DoubleField();
		fldKoeff.setPreferredSize(new Dimension(120, 20));
		chkActive = new JCheckBox();
		
		fldName.setName(COMP_fldName);
		fldLabel.setName(COMP_fldLabel);
		cbBase.setName(COMP_cbBase);
		fldKoeff.setName(COMP_fldKoeff);
		chkActive.setName(COMP_chkActive);

		GridBagLayout layout = new GridBagLayout();
		JPanel pnl = new JPanel(layout);
		pnl.setLayout(layout);
		pnl.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(3, 4, 3, 4);
		constraints.ipady = 6;
		// Rows 0 to 4 follow the same pattern: a label in column 0 with weight 0.25 and an editor
		// in column 1 with weight 0.75. The checkbox alone takes column 0 of row 4.
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.weightx = 0.25;
		pnl.add(lblName, constraints);
		constraints.gridx = 1;
		constraints.weightx = 0.75;
		pnl.add(fldName, constraints);
		constraints.gridy = 1;
		constraints.gridx = 0;
		constraints.weightx = 0.25;
		pnl.add(lblShort, constraints);
		constraints.gridx = 1;
		constraints.weightx = 0.75;
		pnl.add(fldLabel, constraints);
		constraints.insets = new Insets(3, 4, 3, 4);
		constraints.gridy = 2;
		constraints.gridx = 0;
		constraints.weightx = 0.25;
		pnl.add(lblBase, constraints);
		constraints.gridx = 1;
		constraints.weightx = 0.75;
		pnl.add(cbBase, constraints);
		constraints.gridy = 3;
		constraints.gridx = 0;
		constraints.weightx = 0.25;
		pnl.add(lblKoeff, constraints);
		constraints.gridx = 1;
		constraints.weightx = 0.75;
		pnl.add(fldKoeff, constraints);
		constraints.gridy = 4;
		constraints.gridx = 0;
		constraints.weightx = 0.25;
		pnl.add(chkActive, constraints);
		pnlRecord.setBorder(new EtchedBorder());
		pnlRecord.add(pnl, BorderLayout.NORTH);
	}
	
	/**
	 * Does a linear search of bases and returns -1 when id is not found. With bases ids [-1, 3,
	 * 7], an id of 7 gives 2, and the "no base" id of -1 gives 0.
	 */
	private int getBaseIDX(int id) {
		int idx = -1;
		for (int i = 0; i < bases.size(); i++) {
			if (bases.get(i).getId() == id) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	private void drawMeasure(MeasureRecord record) {
		selectedMeasure = record;
		// A null record clears every field and resets the combo box to the empty "no base" entry.
		if (record == null) {	// such situation was during deleting record
			fldName.setText("");
			fldLabel.setText("");
			fldKoeff.setText("");
			fldKoeff.setValue(null);
			chkActive.setSelected(false);
			if (cbBase.getItemCount() > 0) {
				cbBase.setSelectedIndex(0);	// see bases.get(0)
			}
			return;
		}
		fldName.setText(record.getName());
		if (record.getLabel() != null)
			fldLabel.setText(record.getLabel());
		else
			fldLabel.setText("");
		// An unknown base id gives -1, which setSelectedIndex treats as clearing the combo
		// selection.
		int base_idx = getBaseIDX(record.getBid());
		if (cbBase.getItemCount() > 0) {
			cbBase.setSelectedIndex(base_idx);
		}
		chkActive.setSelected(record.isActive());
		// The coefficient is shown only when a real base is selected, meaning index above 0. A
		// koeff that cannot be parsed leaves d as null.
		if (record.getKoeff() != null && base_idx > 0) {
			Double d = null;
			try {
				d = MeasureDAO.string2Double(record.getKoeff());
			}
			catch (Exception e) {}
			fldKoeff.setValue(d);
			// When the field shows nothing after setValue, the value is formatted directly as
			// text.
			if (fldKoeff.getText().length() == 0) {
				fldKoeff.setText(MeasureDAO.double2String(d));
			}
		}
		else {
			fldKoeff.setText("");
		}
	}

	/**
	 * A result of 0 means the table exists and 1 means it was just created, which is logged. Any
	 * other value means failure, and loadData then loads nothing.
	 */
	private boolean createTable(MeasureDAO mdao, Connect connect) {
		int create = mdao.createTable(connect);
		if (create == 0) {	// table already exists
			return true;
		}
		else {
			String table_name = mdao.getTableName(connect, "jbt_measures");
			if (create == 1) {
				logMessage(String.format("DB Object '%s' was created", table_name));
				return true;
			}
		}
		return false;
	}

	@Override
	public void loadData() {
		// Clears the form first, so no stale record stays selected while the data reloads.
		drawMeasure(null);
		MeasureDAO mdao = new MeasureDAO();
		if (createTable(mdao, getConnect())) {
			measures = mdao.loadMeasures(getConnect());
			// Must follow loadMeasures because it derives the base list from measures.
			bases = extractBaseMeasures();
			for (int i = 0; i < bases.size(); i++) {
				cbBase.addItem(new Reference(bases.get(i).getId(), bases.get(i).getName()));
			}
			// With no rows, the root stays as it was, null after clearData, and the tree is empty.
			// Otherwise the first row, which is the virtual root, is selected and expanded.
			if (measures != null && measures.size() > 0) {
				MeasureRecord rootRecord = mdao.createRootRecord(measures);
				ObjectNode rootNode = ObjectModel.convertRecord2Node(rootRecord);	// virtual root node
				if (dataModel != null) {
					dataModel.setRootNode(rootNode);
					treeTable.updateUI();
					treeTable.getTree().setSelectionRow(0);
					treeTable.getTree().fireTreeExpanded(treeTable.getTree().getSelectionPath());
				}
			}
		}
	}
	
	/**
	 * A record counts as a base unit when its bid equals its own id. For example, id 5 with bid 5
	 * is a base, but id 6 with bid 5 is not. Each base is copied into a new record behind the
	 * leading "no base" entry with id -1.
	 */
	public List<MeasureRecord> extractBaseMeasures(){
		List<MeasureRecord> list = new ArrayList<MeasureRecord>();
		MeasureRecord measure = new MeasureRecord();
		measure.setId(-1);	// empty entry for "no base"
		measure.setPid(-1);
		measure.setName("");
		measure.setLabel("");
		list.add(measure);
		for (int i = 0; measures != null && i < measures.size(); i++) {
			MeasureRecord m = measures.get(i);
			if (m.getId() == m.getBid()) {
				measure = new MeasureRecord();
				measure.setId(m.getId());
				measure.setPid(m.getPid());
				measure.setName(m.getName());
				measure.setLabel(m.getLabel());
				measure.setBid(m.getBid());
				measure.setKoeff(m.getKoeff());
				measure.setActive(m.isActive());
				measure.setTreekey(m.getTreekey());
				list.add(measure);
			}
		}		
		return list;
	}
	
	private void clearData() {
		dataModel.setRootNode(null);
		drawMeasure(null);
		cbBase.removeAllItems();
	}
	
	/**
	 * Reloads the bundle with the current locale. When the DAO reports exception text, that text
	 * is added on a new line.
	 */
	private void showFailedMessage() {
		String title = RESOURCES_error;
		String text = RESOURCES_trans;
		resources = ResourceBundle.getBundle("properties/props", locale);
		if (resources != null) {
			title = resources.getString(title);
			text = resources.getString(text);
		}
		IDAO dao = new DAOImpl();
		String error = dao.getExceptionText();
		if (error != null && error.length() > 0) {
			text += "\n" + error;
		}
		JOptionPane.showMessageDialog(null, text, title,
			    JOptionPane.ERROR_MESSAGE);
	}

	private void showMessage(int icon, String title, String text) {
		JOptionPane.showMessageDialog(null, text, title, icon);
	}
	
	/**
	 * Compares case-insensitively and skips the record with the given id, so saving a unit under
	 * its own name is allowed. Saving id 9 as "Kg" when id 4 is "kg" counts as a duplicate. A null
	 * label never matches. The name branch calls value.equalsIgnoreCase, which is why callers run
	 * isEmpty on the name first.
	 */
	private boolean isDoubled(String field, String value, int id) {
		boolean result = false;
		for (int i = 0; i < measures.size(); i++) {
			MeasureRecord measure = measures.get(i);
			if (field.equalsIgnoreCase(FIELD_name)) {
				if (measure.getId() != id && 
						value.equalsIgnoreCase(measure.getName())) {
					result = true;
					break;
				}
			}
			else if (field.equalsIgnoreCase(RESOURCES_label)){
				if (measure.getId() != id && measure.getLabel() != null && value != null &&
						value.equalsIgnoreCase(measure.getLabel())) {
						result = true;
					break;
				}
			}					
		}
		if (result) {
			String title = RESOURCES_error;
			String text = RESOURCES_err_doubled;
			resources = ResourceBundle.getBundle("properties/props", locale);
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
				// The "err.doubled" text is a format string that receives the localized field
				// name.
				text = String.format(text, resources.getString(field));
			}
			JOptionPane.showMessageDialog(null, text, title,
				    JOptionPane.ERROR_MESSAGE);
		}
		
		return result;
	}

	/**
	 * UIManager.put changes the Yes and No captions for every option pane shown afterwards, not
	 * just this one.
	 */
	public boolean dialogConfirm(Component parent, String title, String text, String yes, String no) {
		UIManager.put(OptionPane_yes_btn, "<html><span style=\"font-weight:normal\">" + yes);
		UIManager.put(OptionPane_no_btn, "<html><span style=\"font-weight:normal\">" + no);
		int result = JOptionPane.showConfirmDialog(
				parent,	"<html><span style=\"font-weight:normal\">" + text, title,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		return (result == JOptionPane.YES_OPTION);
	}

	/**
	 * Treats whitespace-only text as empty. It uses the current bundle without reloading it.
	 */
	private boolean isEmpty(String field, String value) {
		boolean result = (value == null || value.trim().length() == 0);
		if (result) {
			String title = RESOURCES_error;
			String text = RESOURCES_empty;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
				text = String.format(text, resources.getString(field));
			}
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
		}
		return result;
	}
	
	/**
	 * Copies the form into a record. A blank label and an empty coefficient are stored as null.
	 * Combo index 0, or -1 when nothing is selected, means no base and gives bid -1. A chosen base
	 * with id 3 gives bid 3, which makes the record a leaf.
	 */
	private void updateMeasureData(MeasureRecord measure) {
		measure.setName(fldName.getText());
		if (fldLabel.getText().trim().length() == 0)
			measure.setLabel(null);
		else
			measure.setLabel(fldLabel.getText());
		measure.setActive(chkActive.isSelected());
		if (fldKoeff.getText().length() > 0) {
			measure.setKoeff(fldKoeff.getText().trim());
		}
		else {
			measure.setKoeff(null);
		}
		MeasureRecord base = null;
		if (cbBase.getSelectedIndex() > 0) {
			base = bases.get(cbBase.getSelectedIndex());
		}
		if (base != null) {
			measure.setBase(base.getName());
			measure.setBid(base.getId());
		}
		else {
			measure.setBase(null);
			measure.setBid(-1);
		}
		measure.setLeaf((measure.getBid() > 0));
	}
	
	private void logMessage(String msg) {
		if (activator != null) {
			activator.logMessage(5, msg);
		}
	}
	
	/**
	 * When a group is selected, the new unit becomes its child. When a leaf is selected, it
	 * becomes a sibling of that leaf under the leaf's parent node. The id -2 marks a record that
	 * has not been stored yet.
	 */
	private void recordAdd() {
		
		if (selectedMeasure == null) {
			String title = RESOURCES_error;
			String text = RESOURCES_grp_select;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
			}
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);	
			return;
		}
		
		MeasureRecord item = new MeasureRecord();
		item.setId(-2);	// id of a record not yet stored
		item.setPid(selectedMeasure.getId());
		item.setTreekey(selectedMeasure.getTreekey());
		boolean isParentPath = true;
		ObjectNode parent = (ObjectNode)getTreeTableSelectedObject();
		if (selectedMeasure == null || selectedMeasure.isLeaf()) {	// leaf leads to that parent is actually gets value of grandparent
			parent = parent.getParent();
			isParentPath = false;
			MeasureRecord prnt = (MeasureRecord)parent.getRecord();
			item.setPid(prnt.getId());
			item.setTreekey(prnt.getTreekey());
		}
		updateMeasureData(item);
		// Runs validation in the order empty name, duplicate name, duplicate label. The empty
		// check must come first because isDoubled cannot take a null name.
		if (isEmpty("name", item.getName())) {
			return;
		}
		if (isDoubled("name", item.getName(), item.getId())) {
			return;
		}
		if (isDoubled("label", item.getLabel(), item.getId())) {
			return;
		}
		MeasureDAO mdb = new MeasureDAO();
		// A non-null result counts as success. Only then is the node inserted at the selection
		// path, or at its parent path for a leaf, and the item appended to measures so that later
		// duplicate checks see it.
		if (mdb.addRecord(getConnect(), item) != null) {
			ObjectNode object = new ObjectNode(item);
			object.setParent(parent);
			TreePath path = treeTable.getTree().getSelectionPath(); 
			if (!isParentPath) {	// leaf selected
				path = treeTable.getTree().getSelectionPath().getParentPath();
			}
			treeTable.addNode(parent, object, path, dataModel, true);
			measures.add(item);
			selectedMeasure = item;
		}
		else {
			showFailedMessage();
		}
}
	
	private Object getTreeTableSelectedObject() {
		Object object = null;
		TreePath path = treeTable.getTree().getSelectionPath();
		if (path != null) {
			 object = path.getLastPathComponent();
		}
		return object;
	}

	/**
	 * Works on a temporary copy so that selectedMeasure, the record behind the tree node, changes
	 * only after the database update succeeds. The form is then applied to it again, and the node
	 * is refreshed.
	 */
	private void recordSave() {
		if (selectedMeasure == null) {
			String title = RESOURCES_error;
			String text = RESOURCES_err_select;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
			}
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
			return;
		}
		MeasureRecord temp = new MeasureRecord();
		temp.setId(selectedMeasure.getId());
		temp.setPid(selectedMeasure.getPid());
		temp.setTreekey(selectedMeasure.getTreekey());
		updateMeasureData(temp);
		if (isEmpty("name", temp.getName())) {
			return;
		}
		if (isDoubled("name", temp.getName(), selectedMeasure.getId())) {
			return;
		}
		if (isDoubled("label", temp.getLabel(), selectedMeasure.getId())) {
			return;
		}
		MeasureDAO mdb = new MeasureDAO();
		if (mdb.updateRecord(getConnect(), temp) != null) {
			updateMeasureData(selectedMeasure);
			ObjectNode object = (ObjectNode)getTreeTableSelectedObject();
			TreePath path = treeTable.getTree().getSelectionPath(); 
			treeTable.updateNode(object, path, dataModel, true);
			String title = RESOURCES_updating;
			String text = RESOURCES_updated;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
			}
			showMessage(JOptionPane.INFORMATION_MESSAGE, title, text);
		}
		else {
			showFailedMessage();
		}
	}
	
	/**
	 * Reloads the bundle. Each raw key stays in place as its own text when no bundle is available.
	 */
	private boolean confirmDelete() {
		String title = RESOURCES_deleting;
		String text = RESOURCES_delete;
		String yes = RESOURCES_yes;
		String no = RESOURCES_no;
		
		resources = ResourceBundle.getBundle("properties/props", locale);
		if (resources != null) {
			title = resources.getString(title);
			text = resources.getString(text);
			yes = resources.getString(yes);
			no = resources.getString(no);
		}
		
		return dialogConfirm(null, title, text, yes, no);
	}
	
	/**
	 * Runs its checks in order: something is selected, the node has no children, it is not the
	 * root, and the record is not locked. Only then does it ask for confirmation. The local named
	 * parent holds the selected node itself.
	 */
	private void recordDel() {
		
		ObjectNode parent = (ObjectNode)getTreeTableSelectedObject();
		
		if (selectedMeasure == null) {
			String title = RESOURCES_error;
			String text = RESOURCES_err_select;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
			}
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
			return;
		}
		
		if (parent.getChildren().length > 0) {
			String title = RESOURCES_error;
			String text = RESOURCES_err_children;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
			}
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
			return;
		}
				
		if (parent.getParent() == null) {
			String title = RESOURCES_error;
			String text = RESOURCES_err_root;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
			}
			showMessage(JOptionPane.ERROR_MESSAGE, title, text);
			return;
		}
		
		if (selectedMeasure.isLocked()) {
			String title = RESOURCES_error;
			String text = RESOURCE_locked;
			if (resources != null) {
				title = resources.getString(title);
				text = resources.getString(text);
			}
			JOptionPane.showMessageDialog(panel, text, title,
				    JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if (confirmDelete()) {
			MeasureDAO mdb = new MeasureDAO();
			if (mdb.deleteRecord(getConnect(), selectedMeasure)) {
				// Removes the record from measures and clears the form, which sets selectedMeasure
				// to null. The node is then deleted at the current selection path.
				measures.remove(selectedMeasure);
				drawMeasure(null);
				ObjectNode object = (ObjectNode)getTreeTableSelectedObject();
				treeTable.deleteNode(object, treeTable.getTree().getSelectionPath(), dataModel);
				String title = RESOURCES_deleting;
				String text = RESOURCES_deleted;
				if (resources != null) {
					title = resources.getString(title);
					text = resources.getString(text);
				}
				showMessage(JOptionPane.INFORMATION_MESSAGE, title, text);
			}
		}
	}
		
	/**
	 * Must run before createGUI(JPanel) for the title bar and bordered work panel to be built.
	 */
	public void setParent(MeasuresPanel parentPanel) {
		this.parentPanel = parentPanel;
	}
	
	@Override
	public void onLabelHideClick() {
		if (parentPanel != null) {
			parentPanel.onLabelHideClick();
		}
	}

	/**
	 * Each component's saved value is found by its class simple name and component name, so
	 * renaming a component breaks restoring its value.
	 */
	private void restoreComponentsValue() {
		restoreComponentsValue(fldName, fldName.getClass().getSimpleName(), fldName.getName());
		restoreComponentsValue(fldLabel, fldLabel.getClass().getSimpleName(), fldLabel.getName());
		restoreComponentsValue(cbBase, cbBase.getClass().getSimpleName(), cbBase.getName());
		restoreComponentsValue(fldKoeff, fldKoeff.getClass().getSimpleName(), fldKoeff.getName());
		restoreComponentsValue(chkActive, chkActive.getClass().getSimpleName(), chkActive.getName());
		restoreComponentsValue(treeTable, treeTable.getClass().getSimpleName(), treeTable.getName());
	}

	@Override
	public void callBack(Object object) {
		try {
			if (object != null) {
				ObjectNode node = (ObjectNode)object;
				MeasureRecord measure = (MeasureRecord)node.getRecord();
				drawMeasure(measure);
			}
		}
		catch (Exception e) {}
	}	

}
