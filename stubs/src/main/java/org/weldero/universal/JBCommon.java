/*
 * Stand-in for the maker's universal library, which can't be had: base of a bundle's GUI, with
 * its desk panel and the component parameters saved in weldero.home/params/<symbolic name>.properties.
 */
package org.weldero.universal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.osgi.framework.BundleContext;
import org.weldero.resources.ResourcesImpl;
import org.weldero.widgets.treetable.JTreeTable;

public abstract class JBCommon {

	private static final String KEY_width = "form.width";
	private static final String KEY_height = "form.height";
	private static final String KEY_time = "save.time";
	private static final String SUFFIX_columns = ".columns";

	protected BundleContext context;
	protected Locale locale;
	protected List<ComponentParams> cparams = null;
	protected JSplitPane splitDesk = null;
	protected JPanel pnlButtons = null;
	public Dimension form_dim = null;
	private JPanel pnlDesk = null;
	private Date saved = null;

	public JBCommon(BundleContext context) {
		this.context = context;
	}

	public abstract void createGUI(JPanel panel);

	public abstract void changeLocale(Locale locale);

	public abstract void loadLists();

	public abstract void changeConnect();

	public abstract void loadData();

	public abstract void restoreComponentsValue(long start_time);

	protected abstract JPanel createButtonsPanel();

	protected int getWidth() {
		return 0;
	}

	protected int getHeight() {
		return 0;
	}

	public void createDesk() {
		pnlDesk = new JPanel(new BorderLayout());
	}

	public JPanel getPnlDesk() {
		return pnlDesk;
	}

	public void createSplitDesk(int location) {
		splitDesk = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		if (location >= 0) {
			splitDesk.setDividerLocation(location);
			return;
		}
		// a location below 0 counts from the right edge, once the desk has its width
		splitDesk.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (splitDesk.getWidth() > 0) {
					splitDesk.removeComponentListener(this);
					splitDesk.setDividerLocation(splitDesk.getWidth() + location);
				}
			}
		});
	}

	private File getParamsFile() {
		File dir = new File(ResourcesImpl.getHome(), "params");
		dir.mkdirs();
		return new File(dir, context.getBundle().getSymbolicName() + ".properties");
	}

	public void readComponentParams() {
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(getParamsFile())) {
			props.load(is);
		}
		catch (IOException e) {}
		cparams = new ArrayList<ComponentParams>();
		for (String key : props.stringPropertyNames()) {
			int dot = key.indexOf('.');
			if (key.endsWith(SUFFIX_columns) || key.startsWith("form.") || key.equals(KEY_time)) {
				continue;
			}
			String columns = props.getProperty(key + SUFFIX_columns);
			cparams.add(new ComponentParams(key.substring(0, dot), key.substring(dot + 1), props.getProperty(key), columns));
		}
		if (props.containsKey(KEY_width) && props.containsKey(KEY_height)) {
			form_dim = new Dimension(Integer.parseInt(props.getProperty(KEY_width)), Integer.parseInt(props.getProperty(KEY_height)));
		}
		saved = props.containsKey(KEY_time) ? new Date(Long.parseLong(props.getProperty(KEY_time))) : null;
	}

	public void saveComponentParams() {
		Properties props = new Properties();
		collect(pnlDesk, props);
		if (getWidth() > 0 && getHeight() > 0) {
			props.setProperty(KEY_width, String.valueOf(getWidth()));
			props.setProperty(KEY_height, String.valueOf(getHeight()));
		}
		props.setProperty(KEY_time, String.valueOf(System.currentTimeMillis()));
		try (OutputStream os = new FileOutputStream(getParamsFile())) {
			props.store(os, null);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void collect(Container container, Properties props) {
		if (container == null) {
			return;
		}
		for (Component c : container.getComponents()) {
			if (c.getName() != null) {
				saveValue(c, c.getClass().getSimpleName() + "." + c.getName(), props);
			}
			if (c instanceof Container && !(c instanceof JComboBox)) {
				collect((Container)c, props);
			}
		}
	}

	private void saveValue(Component c, String key, Properties props) {
		if (c instanceof JSplitPane) {
			props.setProperty(key, String.valueOf(((JSplitPane)c).getDividerLocation()));
		}
		else if (c instanceof JTreeTable) {
			JTreeTable table = (JTreeTable)c;
			StringBuilder columns = new StringBuilder();
			for (int i = 0; i < table.getColumnCount(); i++) {
				columns.append(i > 0 ? ";" : "").append(table.getColumnModel().getColumn(i).getWidth());
			}
			// the selection is kept as the child index at each level, the root's being 0, so that it
			// names the same node whichever groups are open; none is kept as ""
			TreePath selected = table.getTree().getSelectionPath();
			TreeModel model = table.getTree().getModel();
			StringBuilder path = new StringBuilder();
			for (int i = 0; selected != null && i < selected.getPathCount(); i++) {
				path.append(i > 0 ? ";" + model.getIndexOfChild(selected.getPathComponent(i - 1), selected.getPathComponent(i)) : "0");
			}
			props.setProperty(key, path.toString());
			props.setProperty(key + SUFFIX_columns, columns.toString());
		}
		else if (c instanceof JTextComponent) {
			props.setProperty(key, ((JTextComponent)c).getText());
		}
		else if (c instanceof JComboBox) {
			props.setProperty(key, String.valueOf(((JComboBox<?>)c).getSelectedIndex()));
		}
		else if (c instanceof JCheckBox) {
			props.setProperty(key, String.valueOf(((JCheckBox)c).isSelected()));
		}
	}

	public ComponentParams extractComponentParams(String type, String name) {
		if (cparams != null) {
			for (ComponentParams cp : cparams) {
				if (cp.type.equals(type) && cp.name.equals(name)) {
					return cp;
				}
			}
		}
		return null;
	}

	/** When the parameters read last were saved, or null. */
	public Date getSaveDateTime() {
		return saved;
	}

	public void restoreComponentsValue(Component component, String type, String name) {
		ComponentParams cp = extractComponentParams(type, name);
		if (cp == null) {
			return;
		}
		if (component instanceof JTreeTable) {
			JTree tree = ((JTreeTable)component).getTree();
			TreeModel model = tree.getModel();
			TreePath path = null;
			if (!cp.value.isEmpty() && model.getRoot() != null) {
				path = new TreePath(model.getRoot());
				String[] indices = cp.value.split(";");
				for (int i = 1; i < indices.length; i++) {
					int index = Integer.parseInt(indices[i]);
					// a node that is gone since leaves its parent selected
					if (index >= model.getChildCount(path.getLastPathComponent())) {
						break;
					}
					path = path.pathByAddingChild(model.getChild(path.getLastPathComponent(), index));
				}
			}
			// selecting a path opens the groups above it
			tree.setSelectionPath(path);
		}
		else if (component instanceof JTextComponent) {
			((JTextComponent)component).setText(cp.value);
		}
		else if (component instanceof JComboBox) {
			JComboBox<?> combo = (JComboBox<?>)component;
			int index = Integer.parseInt(cp.value);
			if (index < combo.getItemCount()) {
				combo.setSelectedIndex(index);
			}
		}
		else if (component instanceof JCheckBox) {
			((JCheckBox)component).setSelected(Boolean.parseBoolean(cp.value));
		}
	}
}
