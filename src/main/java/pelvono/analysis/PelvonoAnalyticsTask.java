/*
 * Executes one analytics step, described by an omap, against a data frame's SQLite workspace.
 * "guruQuery" fetches keyed values from a guru channel into a fresh table. "guruMap" attaches each
 * database listed in the frame's "input" table and runs map SQL against it. "save" snapshots the
 * workspace, or one table, to a temporary file and delivers it. The manager supplies messaging and
 * error logging.
 */
package pelvono.analysis;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

public class PelvonoAnalyticsTask implements PelvonoAnalyticsTaskInterface {
	/**
	 * The omap's name selects the step, and its entries hold that step's parameters.
	 */
	private SmOmap _task;
	
	public PelvonoAnalyticsTask(SmOmap task){
		_task = task;
	}

	@Override
	public boolean executeTask(PelvonoDataFrame frame, PelvonoAnalyticsTaskManager manager) {
		switch(_task.getName()){
		case "guruMap":
			mapGuru(_task, frame, manager);
			break;
		case "guruQuery":
			queryGuru(_task, frame, manager);
			break;
		case "save":
			saveFrame(_task, frame, manager);
			break;
		}
		// Each step's own boolean result is discarded, and an unknown name does nothing; the
		// caller always gets false.
		return(false);
	}
	
	private boolean queryGuru(SmOmap op, PelvonoDataFrame frame, PelvonoAnalyticsTaskManager manager) {
		//todo: worry about table names
		try{
			
			Statement statement = frame.getConnection().createStatement();
	
			String targetGuru = (String) op.get("guruChannel");
			if(targetGuru == null) targetGuru = "guru";

			ArrayList<String> keys = ((SmArray) op.get("keys")).toList();
			// objPath is appended so each returned record also carries its object path as the last
			// value.
			keys.add("objPath");
			
			SystemMessage sm = new SystemMessage(targetGuru, "action", null, null);
			SmCborBuffer buf = sm.getPayload();
			buf.startOmap("KT");
			buf.put("query");
			buf.put(op.get("query"));
			buf.put("keys");
			buf.put(keys);
			buf.put("sort");
			buf.put(op.get("sort"));
			buf.end();
			
			SystemMessage reply = manager.sendSyncSmToCell(sm, null); //todo: set timeout
			
			//process results
			if((reply == null) || reply.isError()) return(false);
			// The reply is a flat list holding the rows one after another, in key order.
			ArrayList<String> values = reply._payload.getArray().toList();
			ArrayList<String> tuple = ((SmArray)op.get("resultTuple")).toList();
			// resultTuple holds the table name followed by the column names. For example, [t, a,
			// b] plus objPath gives table t with columns a, b and objPath.
			tuple.add("objPath");
	
			String tableName = tuple.get(0);
			// Dropping first makes a rerun replace the table instead of failing on CREATE.
			statement.executeUpdate("drop table if exists " + tableName + ";");
	
			//create table
			StringBuffer sb = new StringBuffer("CREATE TABLE " + tableName + " ('" + tuple.get(1));
			for(int i = 2; i< tuple.size(); i++){
				sb.append("','" + tuple.get(i));
			}
			sb.append("')");			
			statement.executeUpdate(sb.toString());
	
			StringBuffer sbPrepStmt = new StringBuffer("insert into " + tableName + " values (?");
			for(int i = 2; i< tuple.size(); i++){
				sbPrepStmt.append(",?");
			}
			sbPrepStmt.append(")");
	
			PreparedStatement prep = statement.getConnection().prepareStatement(sbPrepStmt.toString());
			
			// size is the column count, excluding the table name. With 6 values and size 3, the
			// loop binds two rows: values 0–2, then values 3–5.
			int size = tuple.size()-1;
			for(int i = 0; i < values.size(); i+=size){
				for(int j = 0; j < size; j++) prep.setString(j+1, values.get(i+j));
				prep.addBatch();
			}
			
			prep.executeBatch();
			statement.close();
			prep.close();
			return(true);
		}
		catch(Exception e){
			manager.logError(e);
			e.printStackTrace();
		}
		
		// Errors are logged and printed, and the method still returns true.
		return(true);
	}

	private boolean mapGuru(SmOmap op, PelvonoDataFrame frame, PelvonoAnalyticsTaskManager manager) {
		ResultSet inputSet = null;
		Statement statement = null;
		Statement mapStatement = null;
		
		// The result table and the input scan use a separate connection. Attach and the map SQL go
		// through the frame's main connection, because an attached database is visible only on the
		// connection that attached it.
		Connection inputConn = frame.getNewConnection();
		Statement queryStatement = null;
		
		try {
			statement = inputConn.createStatement();
			ArrayList<String> tuple = ((SmArray)op.get("resultTuple")).toList();
			String tableName = tuple.get(0);
			StringBuffer sb = new StringBuffer("CREATE TABLE " + tableName + " ('" + tuple.get(1));
			for(int i = 2; i< tuple.size(); i++){
				sb.append("','" + tuple.get(i));
			}
			sb.append("')");			
			statement.executeUpdate(sb.toString());
		
			String inputJoin = (String) op.get("inputJoin");
			// The "input" table must have an objPath column holding database file paths. The
			// inputJoin expression supplies the second column.
			inputSet = statement.executeQuery("select objPath, " + inputJoin + " from input");
			
			String outputSql = (String) op.get("mapSql");
			
			// attach each input database in turn and run the map sql against it
			while(inputSet.next()){
				System.out.println(inputSet.getString(1));
				mapStatement = frame.getConnection().createStatement();
				mapStatement.executeUpdate("attach '" + inputSet.getString(1) + "' as attach1");
				queryStatement = frame.getConnection().createStatement();
				// The literal text "inputJoin" in mapSql is replaced by the current row's second
				// column before running.
				queryStatement.executeUpdate(outputSql.replaceAll("inputJoin", inputSet.getString(2)));
				queryStatement.close();
				mapStatement.executeUpdate("detach database attach1");
			}
		}
		catch(Exception e ){
			manager.logError(e);
			e.printStackTrace();
		}
		finally {
			try {
				statement.close();
				inputSet.close();
				inputConn.close();
			} catch (Exception e) {
			}
		}
		return(true);
	}
	
	/**
	 * Writes a snapshot to a new temporary file. Without tableName it copies the whole workspace,
	 * after dropping any tables listed in "dropTables". With tableName it builds a new database
	 * holding a copy of only that table. Delivery then takes the first option present: saveAttrs,
	 * then replyTopic, then filePath. If none is present, the temporary file is left in place and
	 * the method returns true.
	 */
	private boolean saveFrame(SmOmap op, PelvonoDataFrame frame, PelvonoAnalyticsTaskManager manager) {
		File srcFile = GuruObject.generateTmpFile("Rtdf", ".sqlite");
		
		String table = (String) op.get("tableName");
		
		if(table == null){
			SmArray droptables = (SmArray)op.get("dropTables");
			if (droptables != null) {
				try {
					Statement dropstatement = frame.getConnection().createStatement();
					// A failed drop is printed, and the remaining names are still dropped.
					droptables.forEach((dropName) -> {
						try {
							dropstatement.executeUpdate("drop table " + dropName);
						}
						catch (SQLException e) {
							e.printStackTrace();
						}
						
					});
					dropstatement.close();
				}
				catch (Exception e) { /*ok to be here*/ }
			}
			try {
				frame.getConnection().createStatement().execute("PRAGMA wal_checkpoint(FULL)"); // mapGuru's reader held back the autocheckpoint
				Files.copy(frame.getFile().toPath(), srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException | SQLException e) {
				manager.logError(e);
				e.printStackTrace();
			}
		
		}
		else{
			try {
				Connection singleTable = 
						DriverManager.getConnection("jdbc:sqlite:" + srcFile.getAbsolutePath());
				Statement sts = singleTable.createStatement();
				sts.executeUpdate("ATTACH '" + frame.getFile().getAbsolutePath() + "' AS source");
				
				// CREATE TABLE AS copies columns and rows, but not indexes or constraints.
				sts.executeUpdate("CREATE TABLE " + table + " AS select * from source." + table);
				
				sts.executeUpdate("DETACH DATABASE source");
				sts.close();
				singleTable.close();
			}
			catch (Exception e) {
				manager.logError("Error: RtDf:openDb: unable to connect to RTdf because: "+e);
			}
		}
		
		/**
		 * Here are the options for output of the rtdf frame
		 */
		
		/**
		 * Option 1: send to guru
		 */
		SmOmap saveAttrs = (SmOmap) op.get("saveAttrs"); // if this attribute exists, this is an internal save to guru task, return sync after completing
		if (saveAttrs != null) {
			String targetGuru = (String) op.get("guruChannel");
			if(targetGuru == null) targetGuru = "guru";
			//build ATL object from the saveAttrs omap, and add all the omap attributes to it
			SystemMessage sm = new SystemMessage(targetGuru, "action", null, manager._channel);
			sm.getPayload().startOmap("OS");
			sm._payload.put("srcPath", srcFile.getAbsolutePath());
			sm.getPayload().put("attributes");
			sm.add(saveAttrs.toMap());
			sm.getPayload().end(); //end the ATL object
			
			manager.sendSyncSmToCell(sm, null); //todo: set timeout
			return(true);
		}
		
		/**
		 * Option 2: send a message
		 */
		String topic = (String) op.get("replyTopic");
		if (topic != null) {	// if this attribute exists, reply with SM message
			
			// Topic format is replyTo/channelOrDestination/api[/messageId][/extension...]. For
			// example, "/n:x/put/id/a/b" gives the manager's channel as replyTo, destination n:x
			// (because it contains a colon), api put, no message id (because the token is
			// literally "id"), and extension [a, b].
			String[] tokens = topic.split("/");
			SystemMessage sm = new SystemMessage(null, null, null, null);
			
			if(tokens[0].isEmpty()) sm.setReplyTo(manager._channel);
			else sm.setReplyTo(tokens[0]);
			if(tokens[1].contains(":")) sm.setDestination(tokens[1]);
			else sm.setChannel(tokens[1]);
			sm.setApi(tokens[2]);
			if((tokens.length > 3) && (!tokens[3].equalsIgnoreCase("id"))) sm.setMessageId(tokens[3]);
			if(tokens.length > 4) sm.setTopicExtension(Arrays.copyOfRange(tokens, 4, tokens.length));
			
			sm.getPayload().put(GuruUtilities.getFile(srcFile));
			manager.sendSmToCell(sm);
			return(true);
		}
		
		// Copies the snapshot to filePath, replacing any existing file; this is the only option
		// that returns false, and only when the copy fails.
		String fileName= (String) op.get("filePath");
		if(fileName != null){
			try {
				Files.copy(srcFile.toPath(), new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				manager.logError(e);
				e.printStackTrace();
				return(false);
			}
			return(true);
		}
		
		return(true);
	}
}
