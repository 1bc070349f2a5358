/* Stand-in for the maker's database library, which can't be had. */
package org.weldero.db.interfaces;

import java.sql.Connection;

import org.weldero.db.objects.Connect;

public interface IDAO {

	public Connect getConnect();

	/** The one shared connection, null while disconnected. */
	public Connection getConnection();

	/** Runs one statement: true, or false with getExceptionText() set. */
	public boolean execSQL(String sql);

	public String getExceptionText();

	/** Whether an object of this type (as DatabaseMetaData names it) exists, ignoring case. */
	public boolean isObjectExist(Connect con, String type, String name);
}
