/*
 * Drives the measures editor through its named Swing components, in the dialog that a fresh host
 * opens over a newly seeded table, and checks the rows through MeasureDAOTest.query on the shared
 * connection. path searches the tree by label, select picks a node, fill writes the form and form
 * reads it back joined by bars. click queues a button press, so that answer can then reply to the
 * modal option pane the press raises.
 */
package org.weldero.measures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;
import org.weldero.db.DAOImpl;
import org.weldero.host.HostFixture;
import org.weldero.widgets.treetable.JTreeTable;

/** The editor's jobs, driven through its components in the dialog that the host opens. */
public class MeasuresEditorTest extends HostFixture {

	private JTreeTable table;

	@Before
	public void open() throws Exception {
		start("jdialog");
		table = find("treeTable");
	}

	/**
	 * Searches depth-first from the given path, matching each node's text, and returns the first
	 * match or null.
	 */
	private static TreePath path(TreeModel model, TreePath path, String name) {
		if (path.getLastPathComponent().toString().equals(name)) {
			return path;
		}
		for (int i = 0; i < model.getChildCount(path.getLastPathComponent()); i++) {
			TreePath found = path(model, path.pathByAddingChild(model.getChild(path.getLastPathComponent(), i)), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private TreePath path(String name) throws Exception {
		return edt(() -> path(table.getTree().getModel(), new TreePath(table.getTree().getModel().getRoot()), name));
	}

	private void select(String name) throws Exception {
		TreePath path = path(name);
		// The lambda returns null only because edt takes a Callable.
		edt(() -> {
			table.getTree().setSelectionPath(path);
			return null;
		});
	}

	/** Fills the form: name, label, base index and coefficient. */
	private void fill(String name, String label, int base, String koeff) throws Exception {
		// base is an index into the base list; in the add test, index 1 is stored as bid 6.
		edt(() -> {
			((JTextField)find("fldName")).setText(name);
			((JTextField)find("fldLabel")).setText(label);
			((JComboBox<?>)find("cbBase")).setSelectedIndex(base);
			((JTextField)find("fldKoeff")).setText(koeff);
			return null;
		});
	}

	private String count() throws Exception {
		return MeasureDAOTest.query("select count(*) from jbt_measures");
	}

	@Test
	public void selectFillsTheForm() throws Exception {
		// the root, selected on opening, is drawn whole
		assertEquals("Единицы измерения||||true|7", form());
		select("Тонна");
		// Тонна shows its base by name and its coefficient as 1000, where the table keeps six
		// decimals.
		assertEquals("Тонна|т|Килограмм|1000|true|7", form());
	}

	private String form() throws Exception {
		// The fields come in this order: name, label, chosen base, coefficient, active flag and
		// number of bases.
		return edt(() -> ((JTextField)find("fldName")).getText() + "|"
				+ ((JTextField)find("fldLabel")).getText() + "|" + ((JComboBox<?>)find("cbBase")).getSelectedItem() + "|"
				+ ((JTextField)find("fldKoeff")).getText() + "|" + ((JCheckBox)find("chkActive")).isSelected() + "|"
				+ ((JComboBox<?>)find("cbBase")).getItemCount());
	}

	@Test
	public void addPutsUnitsUnderTheGroup() throws Exception {
		select("Весовые");
		fill("Пуд", "пуд", 1, "16.38");
		click("Add");
		// The click runs later on the event thread, so the test polls the row count.
		waitFor(() -> count().equals("20"));
		// With a group selected, Add puts the unit under it: pid 3 and key 00.00003.00019 for the
		// new id 19.
		assertEquals("3|00.00003.00019|6|16.380000", MeasureDAOTest.query("select pid || '|' || treekey || '|' || bid || '|' || koeff from jbt_measures where id = 19"));
		assertEquals("Пуд", edt(() -> table.getTree().getSelectionPath().getLastPathComponent().toString()));
		assertEquals("Весовые", path("Пуд").getParentPath().getLastPathComponent().toString());
		// a blank label is stored as null, which the groups have too and is no duplicate
		fill("Фунт", " ", 1, "0.41");
		click("Add");
		waitFor(() -> count().equals("21"));
		assertEquals("3|00.00003.00020|null", MeasureDAOTest.query("select pid || '|' || treekey || '|' || coalesce(label, 'null') from jbt_measures where id = 20"));
		// фунт differs from the stored Фунт only in case and is still refused, so the name check
		// ignores case; КИЛОГРАММ below is refused the same way.
		fill("фунт", "фнт", 1, "0.41");
		click("Add");
		assertEquals("Another record has the same value in the field \"Name\".", answer("OK"));
		assertEquals("21", count());
	}

	@Test
	public void addAndSaveRefuseBadForms() throws Exception {
		select("Весовые");
		// A name of one space counts as empty.
		fill(" ", "", 0, "");
		click("Add");
		assertEquals("The field \"Name\" must not be empty.", answer("OK"));
		fill("КИЛОГРАММ", "", 0, "");
		click("Add");
		assertEquals("Another record has the same value in the field \"Name\".", answer("OK"));
		select("Тонна");
		fill("Тонна", "КГ", 1, "1000");
		click("Save");
		assertEquals("Another record has the same value in the field \"Label\".", answer("OK"));
		// Both refusals wrote nothing: the count is unchanged and Тонна keeps label т.
		assertEquals("19", count());
		assertEquals("т", MeasureDAOTest.query("select label from jbt_measures where id = 13"));
	}

	@Test
	public void saveWritesTheRecordAndItsRow() throws Exception {
		select("Тонна");
		fill("Тонна метрическая", "т", 1, "1001");
		click("Save");
		assertEquals("The record was updated.", answer("OK"));
		assertEquals("Тонна метрическая|1001.000000", MeasureDAOTest.query("select name || '|' || koeff from jbt_measures where id = 13"));
		// The table's selected row shows the new name too.
		assertEquals("Тонна метрическая", edt(() -> table.getValueAt(table.getSelectedRow(), 0).toString()));
		fill("x".repeat(65), "т", 1, "1001");
		click("Save");
		String message = answer("OK");
		// A name too long for the column reaches the database, and its error text follows the
		// editor's own first line.
		assertTrue(message, message.startsWith("The change was not written to the database.\nValue too long"));
	}

	@Test
	public void deleteAsksAndRefusesProtectedRecords() throws Exception {
		select("Весовые");
		click("Delete");
		// No keeps the row; pressing Delete again and answering Yes removes it and reports
		// success.
		assertEquals("<html><span style=\"font-weight:normal\">Delete the selected record?", answer("No"));
		assertEquals("1", MeasureDAOTest.query("select count(*) from jbt_measures where id = 3"));
		click("Delete");
		answer("Yes");
		assertEquals("The record was deleted.", answer("OK"));
		assertEquals("0", MeasureDAOTest.query("select count(*) from jbt_measures where id = 3"));
		assertNull(path("Весовые"));
		// The selected group is gone, so Add asks for a selection first.
		click("Add");
		assertEquals("Select a group or a unit to add beside first.", answer("OK"));
		String[][] refused = { { "Единицы измерения", "The record has nested records and can't be deleted." },
				{ "Тонна", "The record is locked and can't be deleted." } };
		// The root is refused while it has children and Тонна because it is locked; neither
		// refusal deletes anything, which leaves 18 rows.
		for (String[] r : refused) {
			select(r[0]);
			click("Delete");
			assertEquals(r[1], answer("OK"));
		}
		assertEquals("18", count());
		// the root's own refusal shows once it has no children
		new DAOImpl().execSQL("delete from jbt_measures where id > 0");
		host.command("connect");
		waitFor(() -> table.getRowCount() == 1);
		select("Единицы измерения");
		click("Delete");
		assertEquals("The root can't be deleted.", answer("OK"));
		assertEquals("1", count());
	}
}
