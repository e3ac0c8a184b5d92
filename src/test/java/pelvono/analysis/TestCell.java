package pelvono.analysis;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import pelvono.stubs.Cell;

class TestCell {

	// a cell on this machine with the given apps; its arguments, for the apps a test starts itself
	static HashMap<String, String> start(int port, Path dir, String apps) throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("broker", "tcp://localhost:" + port);
		args.put("tmpDir", dir.toString());
		args.put("home", dir.toString());
		args.put("apps", apps);
		Cell.start(args);
		return(args);
	}

	/**
	 * The file must not already hold ritdb1, or CREATE TABLE fails; the columns are untyped and
	 * rows is a VALUES list.
	 */
	static File ritdb(File file, String rows) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file);
		conn.createStatement().executeUpdate("CREATE TABLE ritdb1 (sequence, entityID, indexID, name, value, value2); INSERT INTO ritdb1 VALUES " + rows);
		conn.close();
		return(file);
	}

	// the first two columns of each row, joined by a space
	static ArrayList<String> select(File file, String sql) throws Exception {
		ResultSet rows = DriverManager.getConnection("jdbc:sqlite:" + file).createStatement().executeQuery(sql);
		ArrayList<String> found = new ArrayList<String>();
		while(rows.next()) found.add(rows.getString(1) + " " + rows.getString(2));
		return(found);
	}
}
