/*
 * Static sqlite helpers: check that the JDBC driver loads, open a file in WAL mode, and create
 * tables, including the RITdb layout.
 */
package pelvono.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import pelvono.portal.PelvonoAppPortalInterface;

public class RITdbUtilities {

	public static boolean sqliteConnected() {
		try {
			// Loading the class registers the driver with DriverManager; false means it is not on
			// the classpath.
			Class.forName("org.sqlite.JDBC");
			return(true);
		} catch(ClassNotFoundException e) {
			return(false);
		}
	}

	/**
	 * WAL with a checkpoint after each commit: one connection may read while another writes,
	 * and the file may be copied while open.
	 */
	public static Connection openDb(File file, PelvonoAppPortalInterface portal) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		Statement statement = conn.createStatement();
		statement.execute("PRAGMA journal_mode=WAL");
		statement.execute("PRAGMA wal_autocheckpoint=1");
		statement.close();
		return(conn);
	}

	public static void createTable(Connection conn, String name, boolean drop, List<String> columns) throws SQLException {
		Statement statement = conn.createStatement();
		if(drop) statement.executeUpdate("DROP TABLE IF EXISTS " + name);
		// Unless drop is set, IF NOT EXISTS leaves an existing table with other columns untouched.
		statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + name + " (" + String.join(", ", columns) + ")");
		statement.close();
	}

	public static void createRITdbTable(String name, boolean drop, boolean seqIsPrimaryKey, boolean temporary, Connection conn, PelvonoAppPortalInterface portal) throws SQLException {
		// A "temp." prefix puts the table in sqlite's temporary schema. value and value2 have no
		// declared type, so they can hold any sqlite type.
		createTable(conn, (temporary ? "temp." : "") + name, drop, Arrays.asList(seqIsPrimaryKey ? "sequence INTEGER PRIMARY KEY" : "sequence INTEGER",
				"entityID INTEGER", "indexID INTEGER", "name TEXT", "value", "value2"));
	}
}
