/*
 * Tests MeasureDAO against an H2 file database in a temporary weldero.home. Each test opens the
 * shared connection first and closes it afterwards, so each one begins without the table. The
 * checks cover seeding, loading into a tree, adding, updating, deleting, a refused insert and the
 * text form of coefficients.
 */
package org.weldero.measures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.weldero.db.DAOImpl;
import org.weldero.db.objects.Connect;

public class MeasureDAOTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private final MeasureDAO dao = new MeasureDAO();
	private Connect con;

	@Before
	public void connect() throws Exception {
		System.setProperty("weldero.home", home.getRoot().getPath());
		DAOImpl.connect();
		con = new DAOImpl().getConnect();
	}

	@After
	public void disconnect() {
		DAOImpl.disconnect();
	}

	/** The first column of the first row on the shared connection, or null. */
	static String query(String sql) throws Exception {
		// A new DAOImpl sees the same static connection as dao, so this reads what the DAO wrote;
		// values come back as text, so a count reads as "19".
		try (Statement st = new DAOImpl().getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private MeasureRecord find(List<MeasureRecord> list, String name) {
		// get() throws when no record has the name, which fails the test.
		return list.stream().filter(m -> m.getName().equals(name)).findFirst().get();
	}

	@Test
	public void createTableSeedsOnce() throws Exception {
		// 1 means the table was created and seeded, 0 that it already existed, and the second call
		// adds no rows.
		assertEquals(1, dao.createTable(con));
		assertEquals("19", query("select count(*) from jbt_measures"));
		assertEquals("1", query("select count(*) from information_schema.indexes where index_name = 'IDXJBMEASUREKEY'"));
		assertEquals(0, dao.createTable(con));
		assertEquals("19", query("select count(*) from jbt_measures"));
	}

	@Test
	public void loadedRecordsFormTheTree() {
		// a failed query is no empty list
		assertNull(dao.loadMeasures(con));
		dao.createTable(con);
		List<MeasureRecord> list = dao.loadMeasures(con);
		MeasureRecord root = dao.createRootRecord(list);
		// The root gets the five top-level groups; Базовые holds 6 units and Производные holds 7.
		assertEquals(5, root.getChildren().size());
		assertEquals(6, find(list, "Базовые").getChildren().size());
		assertEquals(7, find(list, "Производные").getChildren().size());
		for (MeasureRecord base : find(list, "Базовые").getChildren()) {
			// Each base unit names itself as its base.
			assertEquals(base.getId(), base.getBid());
		}
		for (MeasureRecord group : root.getChildren()) {
			assertFalse(group.isLeaf());
		}
	}

	/**
	 * An unsaved unit in the group with id 2 and key 00.00002; its id stays 0 until addRecord sets
	 * one.
	 */
	private MeasureRecord unit(String name, String label, int bid, String koeff) {
		MeasureRecord m = new MeasureRecord();
		m.setPid(2);
		m.setTreekey("00.00002");
		m.setName(name);
		m.setLabel(label);
		m.setBid(bid);
		m.setKoeff(koeff);
		m.setActive(true);
		return m;
	}

	@Test
	public void addRecordTakesNextIdAndKey() throws Exception {
		dao.createTable(con);
		MeasureRecord added = dao.addRecord(con, unit("Пуд", "пуд", 6, "16.38"));
		// The new id is 19, one past the seeded rows, and the key is the parent's key plus .00019.
		assertEquals(19, added.getId());
		assertEquals("00.00002.00019", added.getTreekey());
		assertEquals("Пуд|00.00002.00019|16.380000", query("select name || '|' || treekey || '|' || koeff from jbt_measures where id = 19"));
	}

	@Test
	public void updateRecordWritesTheFormFields() throws Exception {
		dao.createTable(con);
		MeasureRecord m = unit("Тонна метрическая", "тм", 7, "999.5");
		m.setId(13);
		m.setPid(4);
		m.setTreekey("00.00004.00013");
		m.setActive(false);
		dao.updateRecord(con, m);
		// pid and treekey come back as 2 and 00.00002.00013, not the 4 and the key set above, so
		// updateRecord leaves them as stored; active false reads back as 0.
		assertEquals("Тонна метрическая|тм|7|999.500000|0|2|00.00002.00013",
				query("select name || '|' || label || '|' || bid || '|' || koeff || '|' || active || '|' || pid || '|' || treekey from jbt_measures where id = 13"));
	}

	@Test
	public void deleteRecordRemovesTheRow() throws Exception {
		dao.createTable(con);
		MeasureRecord m = new MeasureRecord();
		m.setId(18);
		assertTrue(dao.deleteRecord(con, m));
		assertEquals("0", query("select count(*) from jbt_measures where id = 18"));
	}

	@Test
	public void refusedInsertRollsBack() throws Exception {
		dao.createTable(con);
		// The table refuses a 65-character name, so addRecord returns null, no row is left behind
		// and autocommit is on again.
		assertNull(dao.addRecord(con, unit("x".repeat(65), null, 6, null)));
		assertEquals("19", query("select count(*) from jbt_measures"));
		assertTrue(con.getDAO().getConnection().getAutoCommit());
	}

	@Test
	public void koeffTextReadsBackUnderEachLocale() {
		Locale saved = Locale.getDefault();
		try {
			for (String tag : new String[] { "en-US", "de-DE", "ru-RU" }) {
				Locale.setDefault(Locale.forLanguageTag(tag));
				for (double value : new double[] { 1000.0, 1234.5, 0.000001 }) {
					// Under de-DE and ru-RU the decimal separator is a comma, so the text must
					// read back to the same double whatever the default locale is.
					assertEquals(tag, Double.valueOf(value), MeasureDAO.string2Double(MeasureDAO.double2String(value)));
				}
			}
		}
		finally {
			Locale.setDefault(saved);
		}
	}
}
