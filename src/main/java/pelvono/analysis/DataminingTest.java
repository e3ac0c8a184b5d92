/*
 * Runs one SQL string against every extension-less file in a source directory and collects the
 * rows into a "results" table of a temporary database. Each file is attached in turn under the
 * alias "copy" so the SQL can read it. The constructor does all the work. main fills in the "src",
 * "tmp" and "sql" arguments and prepares the temporary directory before constructing.
 */
package pelvono.analysis;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RITdbUtilities;
import pelvono.util.GuruObject;

public class DataminingTest {

	
	public DataminingTest(HashMap<String,String>args){
		
		processDirectory(args);
	}
	
	
	/**
	 * Returns quietly if "src" is not a directory or holds no matching files. Any open or SQL
	 * failure is printed and stops the remaining files from being processed.
	 */
	private void processDirectory(HashMap<String,String>args) {
		File dir = new File(args.get("src"));
		if(!dir.isDirectory()) return;
		
		// only files without an extension are processed
		File [] list = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// A name containing any dot, such as "run1.db", is skipped; "run1" is kept.
				return(!name.toLowerCase().contains("."));
			}
			
		});
		
		if(list.length == 0) return;
		
		
		try {
			long time = System.currentTimeMillis();
			
			Connection objectConnection = RITdbUtilities.openDb(new File(args.get("tmp")), null);
			Statement statement = objectConnection.createStatement();
			
			ArrayList<String> cols = new ArrayList<String>();
			// Creates the generic columns col0 through col5 so the SQL can fill any subset of
			// them; the query in main fills five columns, then three.
			for(int j = 0; j < 6; j++) cols.add("col" + Integer.toString(j));
			RITdbUtilities.createTable(objectConnection, "results", false, cols);
			
			for(int i = 0; i < list.length; i++) {
				System.out.println(list[i]);
				// Every file is mounted under the same alias, so it has to be detached before the
				// next attach can reuse "copy".
				statement.executeUpdate("ATTACH '" + list[i].getAbsolutePath() + "' AS copy");
				statement.executeUpdate(args.get("sql"));
				statement.executeUpdate("DETACH DATABASE copy");
			}
			statement.close();
			System.out.println("processed " + list.length + " files in mS "+ (System.currentTimeMillis()-time) );
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public static void main(String[] args) {
		HashMap<String, String> startupArgs = PelvonoAppPortal.parseArgs(args);
		startupArgs.put("src", "/Users/jdoe/TIdemo/repoRefs/repoOee/");
		startupArgs.put("tmp", "/Users/jdoe/TIdemo/repoRefs/query");
		// Pivots name/value rows. For each EVENT_NUMBER row equal to 74, rows with the same
		// entityID supply the PART_TYPE, TEST_SPECIFICATION_NAME and SEG_UUID values. A second
		// insert does the same for 76, taking only SEG_UUID.
		String sql = "insert into results (col0,col1,col2,col3,col4) " + 
				"select n0.value, n0.sequence, n3.value, n1.value, n2.value from copy.ritdb1 n0 " + 
				"join copy.ritdb1 n1 on n1.entityID = n0.entityID and n1.name = 'PART_TYPE' " + 
				"join copy.ritdb1 n2 on n2.entityID = n0.entityID and n2.name = 'TEST_SPECIFICATION_NAME' " + 
				"join copy.ritdb1 n3 on n3.entityID = n0.entityID and n3.name = 'SEG_UUID' " + 
				"where n0.name = 'EVENT_NUMBER' AND n0.value = 74 " + 
				";insert into results (col0,col1,col2) select n0.value, n0.sequence, n3.value from copy.ritdb1 n0 " + 
				"join copy.ritdb1 n3 on n3.entityID = n0.entityID and n3.name = 'SEG_UUID' " + 
				"where n0.name = 'EVENT_NUMBER' AND n0.value = 76";
		startupArgs.put("sql", sql);
		GuruObject.createTmpDirectory(startupArgs);
		new DataminingTest(startupArgs);
		
	}

}
