/*
 * Owns a temporary SQLite workspace file and its connection for an analytics run. The workspace is
 * opened at construction with an "info" table and is shared through getConnection and
 * getNewConnection. executeGuruQuery fills it from a guru reply. close keeps, renames or deletes
 * the file according to the "saveWorkspace" argument. apply dispatches omap operands by name,
 * ignoring case.
 */
package pelvono.analysis;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import rlinda.MakeQuery;
import rlinda.Rlinda_Function;

import pelvono.portal.PelvonoAppPortal;
import pelvono.portal.PelvonoAppPortalInterface;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;

public class PelvonoDataFrame {
	private Connection _workspace;
	private File _workspaceFile;
	private PelvonoAppPortalInterface _portal;
	private HashMap<String, String> _args;
	
	public PelvonoDataFrame(PelvonoAppPortal portal, HashMap<String,String> map) {
		_portal = portal;
		_args = map;
		openDb();
	}
	
	public void clear() {
	}	
	
	/**
	 * The connection is closed before the file is touched. For saveWorkspace, an absent key or
	 * "false" deletes the file, "true" keeps it at its temporary path, and any other value is a
	 * path to rename it to, printing whether the rename succeeded.
	 */
	public void close() {
		try {
			_workspace.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(_args.containsKey("saveWorkspace")){
			String fileName = _args.get("saveWorkspace");
			if(fileName.equalsIgnoreCase("false")) _workspaceFile.delete();
			else if(!fileName.equalsIgnoreCase("true")) System.out.println((_workspaceFile.renameTo(new File(fileName))));
		}
		else _workspaceFile.delete();
	}

	public Connection getConnection() {
		return(_workspace);
	}

	public File getFile() {
		return(_workspaceFile);
	}

	public void apply(MakeQuery operand, ArrayList<Rlinda_Function> replacements) {
	}
	
	public void apply(SmOmap operand, ArrayList<Rlinda_Function> replacements) {
		if(operand.getName().equalsIgnoreCase("guruquery")) executeGuruQuery(operand);
		if(operand.getName().equalsIgnoreCase("gurustream")) executeGuruStream(operand);
		if(operand.getName().equalsIgnoreCase("map")) executeMap(operand);
	}
	
	
	public void openDb() {
		_workspaceFile = GuruObject.generateTmpFile("Rtdf", ".sqlite");
		String connectTo = "jdbc:sqlite:"+ _workspaceFile.getAbsolutePath();
		try {
			_workspace = RITdbUtilities.openDb(_workspaceFile, _portal);
			_workspace.setAutoCommit(true);
			RITdbUtilities.createRITdbTable("info", false, false, false, _workspace, _portal);
		}
		catch (Exception e) {
			_portal.logError("Error: RtDf:openDb: unable to connect to '" + connectTo + "' database because: "+e);
		}
	}
	
	/**
	 * Opens an independent connection to the same file; the caller must close it. Returns null
	 * after logging if the connection fails.
	 */
	public Connection getNewConnection() {
		try {
				return(DriverManager.getConnection("jdbc:sqlite:" + _workspaceFile.getAbsolutePath()));
		}
		catch (Exception e) {
			_portal.logError("Error: RtDf:openDb: unable to connect to RTdf because: "+e);
		}
		return(null);
	}

	/**
	 * With a null tupleName, the first element is the table name and the rest are columns. For
	 * example, (null, [t, a, b]) yields CREATE TABLE if not exists t ("a","b"). Otherwise every
	 * element is a column. Columns are untyped, clear drops the table first, and errors are
	 * silently ignored.
	 */
	public void createTuple(String tupleName, ArrayList<String> tuple, boolean clear){
		String dbTableName = tupleName;
		int colCnt = 0;
		int colStart = 0;
		if(tupleName == null){
			dbTableName = tuple.get(0);
			colCnt = tuple.size() - 1;
			colStart = 1;
		}
		else {
			colCnt = tuple.size();
			colStart = 0;
		}
		try {
			Statement sqlStatement = _workspace.createStatement();
			if(clear) sqlStatement.executeUpdate("drop table if exists " + dbTableName);
			StringBuilder  sb = new StringBuilder("CREATE TABLE if not exists " + dbTableName + " (");
			for(int i = 0; i < colCnt; i++){
				sb.append("\"" + tuple.get(i + colStart) + "\"");
				if(i < colCnt - 1) sb.append(",");
			}
			sb.append(")");
			
			sqlStatement.executeUpdate(sb.toString());
			sqlStatement.close();
		} catch (Exception e) {
		}
	}
	
	public void executeGuruQuery(SmOmap omap) {
		String tableName = "guru"; //TODO: get TN
		ArrayList<String> keys = omap.getArray("keys").toList();

		// Each row additionally carries ri.sys.Cid and objPath, as the last two columns.
		keys.add("ri.sys.Cid");
		keys.add("objPath");
		
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		sm.getPayload().startOmap("KT");
		sm.getPayload().put("query");
		sm.getPayload().put(omap.get("query"));
		sm.getPayload().put("keys");
		sm.getPayload().put(keys);
		sm.getPayload().put("sort","last");
		sm.getPayload().put("scope","local");
		sm.getPayload().end();
		
		SystemMessage result = _portal.sendSyncSmToCell(sm, null);
		if((result == null) || result.isError()) return;
		ArrayList<String> values =  result.getPayload().getArray().toList();
		// The table is always named "guru" and is recreated on every call because clear is true.
		createTuple(tableName, keys, true);
		PreparedStatement prep = null;
		try {
			// Turning off autocommit makes the whole batch one transaction; autocommit is turned
			// back on after the commit.
			_workspace.setAutoCommit(false);
			// With 4 keys, this builds "values (?,?,?,?)".
			prep = _workspace.prepareStatement("insert into \"" + tableName + "\" values (?" + ",?".repeat(keys.size() - 1) + ")");
			for(int i = 0; i < values.size();){
				// i advances inside the inner loop, so values are consumed one row of keys.size()
				// at a time.
				for(int j = 1; j <= keys.size(); j++) prep.setString(j, values.get(i++));
				prep.addBatch();
			}
			prep.executeBatch();
			_workspace.commit();
			_workspace.setAutoCommit(true);
		}
		catch(SQLException e){
			e.printStackTrace();
		}
		finally{
			try {
				prep.close();
			} catch (Exception e) {
			}
		}
	}

	public void executeGuruStream(SmOmap omap) {
		
	}

	public void executeGuruSave(SmOmap omap) {
		
	}

	public void executeSend(SmOmap omap) {
		
	}

	public void executeMap(SmOmap omap) {
		
	}

	public void executeGuruRead(SmOmap omap) {
		
	}

	

}
