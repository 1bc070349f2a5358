package org.weldero.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.weldero.widgets.treetable.JTreeTable;

public class HostTest extends HostFixture {

	/**
	 * Counts the node and everything below it, so the root with its 18 descendants gives 19, one
	 * per seeded row.
	 */
	private static int count(TreeModel model, Object node) {
		int n = 1;
		for (int i = 0; i < model.getChildCount(node); i++) {
			n += count(model, model.getChild(node, i));
		}
		return n;
	}

	/**
	 * The window that holds the name field; the cast only holds in jdialog mode.
	 */
	private static JDialog dialog() {
		return (JDialog)SwingUtilities.getWindowAncestor(find("fldName"));
	}

	@Test
	public void dialogShowsSeededTreeAndCloseEndsHost() throws Exception {
		start("jdialog");
		assertEquals("Units of measure", edt(() -> dialog().getTitle()));
		JTreeTable table = find("treeTable");
		assertEquals(Integer.valueOf(19), edt(() -> count(table.getTree().getModel(), table.getTree().getModel().getRoot())));
		click("Close");
		// The host's bundle listener counts down when the bundle stops outside jpanel mode, so
		// closing the dialog ends the host.
		assertTrue(host.awaitEnd(10000));
		assertEquals(Bundle.RESOLVED, host.getBundle().getState());
	}

	@Test
	public void panelCrossStopsBundleAndStartBringsItBack() throws Exception {
		start("jpanel");
		JFrame frame = edt(() -> (JFrame)SwingUtilities.getWindowAncestor(find("fldName")));
		JTreeTable table = find("treeTable");
		// Тонна, inside the opened group Производные
		SwingUtilities.invokeAndWait(() -> {
			// The expansion has to come first: row 4 only reaches Тонна once the group at row 2 is
			// open.
			table.getTree().expandRow(2);
			table.getTree().setSelectionRow(4);
		});
		Component cross = edt(() -> find(frame.getContentPane(), c -> c.getClass().getSimpleName().equals("CrossLabel")));
		SwingUtilities.invokeAndWait(() -> cross.dispatchEvent(new MouseEvent(cross, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		// In jpanel mode a stopped bundle does not end the host and the host frame stays open, so
		// awaitEnd must still be false.
		waitFor(() -> host.getBundle().getState() == Bundle.RESOLVED && frame.getContentPane().getComponentCount() == 0);
		assertFalse(host.awaitEnd(0));
		host.command("start");
		// After a restart within the same host, the bundle comes back with Тонна selected, while
		// the fresh host below opens on the root.
		waitFor(() -> find("fldName") != null && ((JTextField)find("fldName")).getText().equals("Тонна"));
		host.shutdown();
		start("jpanel");
		assertEquals("Единицы измерения", edt(() -> ((JTextField)find("fldName")).getText()));
	}

	@Test
	public void panelTitleTakesGreyForABadBackground() throws Exception {
		// Copies the built jar entry by entry into the temporary home and swaps
		// settings.properties for a title whose background has the unparseable part x.
		File jar = home.newFile("bundle.jar");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream("target/org.weldero.measures-1.0.0.jar"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				out.putNextEntry(new ZipEntry(e.getName()));
				if (e.getName().equals("properties/settings.properties")) {
					out.write("title.panel.draw=true\ntitle.panel.button.close=true\ntitle.panel.background=200,x,240\n".getBytes());
				}
				else {
					in.transferTo(out);
				}
			}
		}
		// Host.start reads this property when it installs the bundle; clearing it in finally keeps
		// later tests on the built jar even if start fails.
		System.setProperty("weldero.bundle.jar", jar.getPath());
		try {
			start("jpanel");
		}
		finally {
			System.clearProperty("weldero.bundle.jar");
		}
		Component cross = edt(() -> find(c -> c.getClass().getSimpleName().equals("CrossLabel")));
		assertEquals(new Color(208, 208, 208), cross.getBackground());
	}

	@Test
	public void localeCommandTranslatesTheEditor() throws Exception {
		start("jdialog");
		host.command("locale ru");
		// The title may not have changed yet when command returns, so the test polls for it.
		waitFor(() -> dialog().getTitle().equals("Единицы измерения"));
		JTable table = find("treeTable");
		assertEquals("Наименование", edt(() -> table.getColumnModel().getColumn(0).getHeaderValue()));
		assertTrue(edt(() -> button("Добавить") != null && button("Закрыть") != null));
	}

	@Test
	public void disconnectClearsAndConnectReloads() throws Exception {
		start("jdialog");
		JTable table = find("treeTable");
		JTextField name = find("fldName");
		JComboBox<?> bases = find("cbBase");
		host.command("disconnect");
		// Disconnect closes the shared connection and sends event/connect, and the editor then
		// empties its table, form and base list.
		waitFor(() -> table.getRowCount() == 0 && name.getText().isEmpty() && bases.getItemCount() == 0);
		host.command("connect");
		// The six rows are the root and its five groups, none of them expanded.
		waitFor(() -> table.getRowCount() == 6 && name.getText().equals("Единицы измерения"));
		// the connect event reaches the bundle before command returns, and its Swing work is queued
		host.command("connect");
		assertEquals(Integer.valueOf(7), edt(bases::getItemCount));
	}

	@Test
	public void sizeDividerAndColumnsComeBackOnNextStart() throws Exception {
		start("jdialog");
		JDialog dialog = edt(HostTest::dialog);
		JSplitPane split = find("JSplitPane");
		JTable table = find("treeTable");
		SwingUtilities.invokeAndWait(() -> {
			dialog.setSize(800, 500);
			split.setDividerLocation(333);
			table.getColumnModel().getColumn(1).setPreferredWidth(120);
			// Validating lays the table out, so the widths read next are the ones the layout gave.
			split.validate();
		});
		String widths = edt(() -> table.getColumnModel().getColumn(0).getWidth() + ";" + table.getColumnModel().getColumn(1).getWidth());
		// Closing the dialog as a user would lets the bundle keep the size, divider and widths and
		// then stop, which ends the host.
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertTrue(host.awaitEnd(10000));
		// The old framework is stopped before a new host starts in the same weldero.home, where
		// that layout was kept.
		host.shutdown();
		start("jdialog");
		JTable again = find("treeTable");
		assertEquals(Integer.valueOf(800), edt(() -> dialog().getWidth()));
		assertEquals(Integer.valueOf(333), edt(() -> ((JSplitPane)find("JSplitPane")).getDividerLocation()));
		assertEquals(widths, edt(() -> again.getColumnModel().getColumn(0).getWidth() + ";" + again.getColumnModel().getColumn(1).getWidth()));
	}
}
