/*
 * Holds one sqlite connection to a RITdb file with a six-column ritdb1 table. Set _srcFile and
 * call openDb, then load rows with insertRowArray, best inside beginInsert and endInsert, and
 * query with doSql. saveWindow copies a query's rows into a new temporary container, and
 * saveToGuru sends the file, or its path, with _saveAttr to another channel. Only callers take the
 * lock, through getLock and releaseLock.
 */
package pelvono.ritdb;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.sm.SmArray;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

/**
 * A RITdb sqlite file (table ritdb1) and its guru attributes.
 */
public class RITdbContainer {
	public HashMap<String, String> _saveAttr = new HashMap<String, String>();
	/**
	 * Set before openDb; it makes sequence the integer primary key, so a repeated sequence fails
	 * on insert.
	 */
	public boolean _seqIsPrimaryKey = false;
	public boolean _guruViaFileCopy = false;
	public String _monitorChannel;
	public File _srcFile;
	private PelvonoAppPortalInterface _portal;
	private Connection _conn;
	private ReentrantLock _lock = new ReentrantLock();

	public RITdbContainer(PelvonoAppPortalInterface portal) {
		_portal = portal;
	}

	public void openDb() throws RitdbException {
		try {
			_conn = RITdbUtilities.openDb(_srcFile, _portal);
			RITdbUtilities.createRITdbTable("ritdb1", false, _seqIsPrimaryKey, false, _conn, _portal);
		} catch(SQLException e) {
			throw new RitdbException(e);
		}
	}

	/**
	 * rows: a flat array, 6 items a row (sequence, entityID, indexID, name, value, value2)
	 */
	public int insertRowArray(SmArray rows) {
		int count = 0;
		try {
			PreparedStatement prep = _conn.prepareStatement("INSERT INTO ritdb1 VALUES (?,?,?,?,?,?)");
			// Only whole rows go in: 13 items make 2 rows, and the last item is dropped. The count
			// covers the rows inserted before any SQL error.
			for(int i = 0; i + 5 < rows.size(); i += 6) {
				for(int j = 0; j < 6; j++) prep.setObject(j + 1, rows.get(i + j));
				prep.executeUpdate();
				count++;
			}
			prep.close();
		} catch(SQLException e) {
			_portal.logError("insertRowArray: " + e);
		}
		return(count);
	}

	public void beginInsert() {
		try {
			// Without this, each row of insertRowArray commits on its own.
			_conn.setAutoCommit(false);
		} catch(SQLException e) {
			_portal.logError("beginInsert: " + e);
		}
	}

	public void endInsert() {
		try {
			_conn.commit();
			_conn.setAutoCommit(true);
		} catch(SQLException e) {
			_portal.logError("endInsert: " + e);
		}
	}

	/**
	 * The lock is reentrant and must be released by the thread that took it.
	 */
	public void getLock() {
		_lock.lock();
	}

	public void releaseLock() {
		_lock.unlock();
	}

	public void dropDataTablesFrom() {
		try {
			Statement statement = _conn.createStatement();
			// Empties ritdb1 but keeps the table.
			statement.executeUpdate("DELETE FROM ritdb1");
			statement.close();
		} catch(SQLException e) {
			_portal.logError("dropDataTablesFrom: " + e);
		}
	}

	public ResultSet doSql(String select) throws SQLException {
		Statement statement = _conn.createStatement();
		// Closing the returned ResultSet also closes its statement, so callers must close it.
		statement.closeOnCompletion();
		return(statement.executeQuery(select));
	}

	private long sequence(String function) throws SQLException {
		// function goes into the SQL as is; getLong reads an SQL NULL aggregate as 0.
		ResultSet result = doSql("SELECT " + function + "(sequence) FROM ritdb1");
		long sequence = result.getLong(1);
		result.close();
		return(sequence);
	}

	public long getMinSequence() throws SQLException {
		return(sequence("min"));
	}

	public long getMaxSequence() throws SQLException {
		return(sequence("max"));
	}

	public RITdbContainer saveWindow(PelvonoAppPortalInterface portal, String select) throws Exception {
		RITdbContainer window = new RITdbContainer(portal);
		window._seqIsPrimaryKey = _seqIsPrimaryKey;
		// The window gets a fresh file under the dataCache tmp directory; the caller owns it and
		// must close it.
		window._srcFile = GuruObject.generateTmpFile("dataCache", "window", ".sqlite");
		window.openDb();
		SmArray rows = new SmArray();
		ResultSet result = doSql(select);
		while(result.next()) {
			// The select must yield at least six columns in ritdb1 order, and all rows are held in
			// memory before the insert.
			for(int i = 1; i <= 6; i++) rows.add(result.getObject(i));
		}
		result.close();
		window.beginInsert();
		window.insertRowArray(rows);
		window.endInsert();
		return(window);
	}

	public void saveToGuru(PelvonoAppPortalInterface portal, String guruChannel) {
		SystemMessage sm = new SystemMessage(guruChannel, "action", null, null);
		sm._payload.startOmap("OS");
		// With file copy only the absolute path travels; otherwise the whole file is read into the
		// payload.
		if(_guruViaFileCopy) sm._payload.put("srcPath", _srcFile.getAbsolutePath());
		else sm._payload.put("file", GuruUtilities.getFile(_srcFile));
		sm._payload.put("attributes", _saveAttr);
		sm._payload.end();
		// Waits for the reply up to the sync timeout of sendSyncSmToCell.
		if(portal.sendSyncSmToCell(sm, null) == null) portal.logError("no reply from " + guruChannel);
	}

	public void close() {
		try {
			_conn.close();
		} catch(SQLException e) {
			_portal.logError("close: " + e);
		}
	}
}
