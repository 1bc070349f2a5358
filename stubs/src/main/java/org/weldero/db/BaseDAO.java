/* Stand-in for the maker's database library, which can't be had: helpers shared by the DAO classes. */
package org.weldero.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BaseDAO {

	/** The clause after CREATE TABLE's parentheses; H2, the one database known here, needs none. */
	public String createEngine(String provider) {
		return "";
	}

	/** The table name qualified by its schema. */
	public String getObjectName(String db, String database, String schema, String id) {
		return (schema == null || schema.isEmpty()) ? id : schema + "." + id;
	}

	public String bool2String(boolean value) {
		return value ? "1" : "0";
	}

	public boolean string2Bool(String value) {
		return "1".equals(value);
	}

	/** The first column of the first row as an int; SQL NULL or no row gives 0. */
	public int getID(Connection connection, String sql) throws SQLException {
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/** The parent's key, a dot and the id in five digits. */
	public String createTreekey(String parentKey, int id) {
		return String.format("%s.%05d", parentKey, id);
	}
}
