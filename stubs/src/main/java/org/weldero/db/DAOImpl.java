/*
 * Stand-in for the maker's database library, which can't be had: every instance works on the one
 * shared JDBC connection, which the host connects and disconnects.
 */
package org.weldero.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.weldero.db.interfaces.IDAO;
import org.weldero.db.objects.Connect;
import org.weldero.resources.ResourcesImpl;

public class DAOImpl implements IDAO {

	private static Connection connection = null;
	private static String exceptionText = null;

	/** Opens the shared connection from weldero.db.url (by default an H2 file in weldero.home). */
	public static synchronized void connect() throws SQLException {
		if (connection == null) {
			String url = System.getProperty("weldero.db.url",
					"jdbc:h2:" + new File(ResourcesImpl.getHome(), "measures").getAbsolutePath());
			connection = DriverManager.getConnection(url,
					System.getProperty("weldero.db.user", "sa"), System.getProperty("weldero.db.password", ""));
		}
	}

	public static synchronized void disconnect() {
		try {
			if (connection != null) {
				connection.close();
			}
		}
		catch (SQLException e) {}
		connection = null;
	}

	@Override
	public Connect getConnect() {
		return new Connect(this);
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public boolean execSQL(String sql) {
		exceptionText = null;
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
			return true;
		}
		catch (SQLException e) {
			exceptionText = e.getMessage();
			return false;
		}
	}

	@Override
	public String getExceptionText() {
		return exceptionText;
	}

	@Override
	public boolean isObjectExist(Connect con, String type, String name) {
		try (ResultSet rs = connection.getMetaData().getTables(con.getDatabase(), con.getSchema(), null, new String[] { type })) {
			while (rs.next()) {
				if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					return true;
				}
			}
		}
		catch (SQLException e) {
			exceptionText = e.getMessage();
		}
		return false;
	}
}
