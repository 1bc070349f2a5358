/* Stand-in for the maker's database library, which can't be had: the state of the shared connection. */
package org.weldero.db.objects;

import java.sql.Connection;
import java.sql.SQLException;

import org.weldero.db.interfaces.IDAO;

public class Connect {

	/** The databases this stand-in knows, told apart by the JDBC URL. */
	public enum Provider {
		H2
	}

	private final IDAO dao;

	public Connect(IDAO dao) {
		this.dao = dao;
	}

	public IDAO getDAO() {
		return dao;
	}

	public boolean isConnected() {
		return dao.getConnection() != null;
	}

	public Provider getProvider() {
		try {
			String url = dao.getConnection().getMetaData().getURL();
			return Provider.valueOf(url.split(":")[1].toUpperCase());
		}
		catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDatabase() {
		try {
			return dao.getConnection().getCatalog();
		}
		catch (SQLException e) {
			return null;
		}
	}

	public String getSchema() {
		try {
			return dao.getConnection().getSchema();
		}
		catch (SQLException e) {
			return null;
		}
	}
}
