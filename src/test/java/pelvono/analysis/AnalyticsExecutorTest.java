/*
 * Tests the analytics executor through one cell, started once for the class on port 18841, that
 * holds the stub guru and PelvonoAnalyticsExecutor; every request goes through one shared portal.
 * One test runs the SQL answered for rlinda tuple templates on a small RITdb file. Another stores
 * two lots in guru, runs a startTask chain of guruQuery, guruMap and save, and reads the saved
 * results back. The last drives PelvonoDataFrame directly with a guruquery. Guru keeps its objects
 * across tests, so each test queries its own ObjClass.
 */
package pelvono.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvono.sm.RiriUtilities;
import pelvono.sm.SmCborBuffer;


class AnalyticsExecutorTest {
	/**
	 * Static, so JUnit makes one directory for the whole class; the cell's tmpDir and home both
	 * point at it.
	 */
	@TempDir
	static Path _dir;
	static PelvonoExternalAnalysisPortal _portal;

	@BeforeAll
	static void startCell() throws Exception {
		// The args map from TestCell.start holds the cell's broker address, and the portal is
		// built from that same map.
		_portal = new PelvonoExternalAnalysisPortal(null, TestCell.start(18841, _dir, "pelvono.stubs.Guru,pelvono.analysis.PelvonoAnalyticsExecutor"));
	}

	// the sql that the executor answers for an rlinda query
	static String rlindaSql(String query) {
		// The query goes in as the riri value of query, and the reply's omap carries the SQL under
		// the key sql.
		_portal.sendRiriGetRiriSync("/analytics/action", "^rlindaToSql+query=" + query + "^");
		_portal.readLastReplyAsCbor().rewind();
		return((String)_portal.readLastReplyAsCbor().getOmap().get("sql"));
	}

	@Test
	void rlindaToSqlAnswersSqlThatSelectsTheAskedValues() throws Exception {
		// Two entities with three names each; the second LOT value is L'2, written with a doubled
		// quote inside the SQL literal.
		File file = TestCell.ritdb(_dir.resolve("rlinda").toFile(), "(1, 1, 0, 'PART_TYPE', 'PT1', NULL), (2, 1, 0, 'SBIN', '1', NULL), (3, 1, 0, 'LOT', 'L1', NULL), "
				+ "(4, 2, 0, 'PART_TYPE', 'PT2', NULL), (5, 2, 0, 'SBIN', '2', NULL), (6, 2, 0, 'LOT', 'L''2', NULL)");
		// Asks for PART_TYPE and LOT of the entity whose SBIN is 1, so entity 1 answers PT1 and L1
		// in template order.
		assertEquals("[PT1 L1]", TestCell.select(file, rlindaSql("^PART_TYPE=?+SBIN=1+LOT=?^")).toString());
		// The quote in L'2 must survive into the SQL; asked values come in template order,
		// PART_TYPE then SBIN, giving PT2 and 2.
		assertEquals("[PT2 2]", TestCell.select(file, rlindaSql("^LOT=L'2+PART_TYPE=?+SBIN=?^")).toString());
		// select keeps the first two columns, so the SBIN row of entity 2 shows its sequence 5 and
		// entityID 2.
		assertEquals("[5 2]", TestCell.select(file, rlindaSql("^SBIN=2^")).toString()); // nothing asked: the matching rows
		// A query value that is a bare name, not an omap, gets the reply bad.
		_portal.sendRiriGetRiriSync("/analytics/action", "^rlindaToSql+query=PART_TYPE^");
		assertEquals("bad", _portal.readLastReplyAsString());
	}

	@Test
	void startTaskQueriesMapsAndSaves() throws Exception {
		// lotA has one SBIN of 1 among its two rows and lotB has two, so the expected counts are 1
		// and 2.
		for(String lot : new String[] {"lotA", "lotB"}) {
			File file = TestCell.ritdb(_dir.resolve(lot).toFile(), "(1, 1, 0, 'SBIN', '1', NULL), (2, 2, 0, 'SBIN', '" + (lot.equals("lotA") ? 2 : 1) + "', NULL)");
			_portal.sendRiriGetArraySync("/guru/action", "^OS+srcPath=" + file + "+attributes=^ri.sys.ObjClass=RITdb+ri.sys.SystemID=" + lot + "^");
		}
		// guruQuery fills table input with each RITdb object's SystemID; guruMap runs mapSql per
		// input row against that object's ritdb1 as attach1, and the expected rows show the
		// SystemID in place of the 'inputJoin' literal.
		String tasks = "^startTask^^guruQuery+query=^ri.sys.ObjClass=RITdb^+keys={SystemID}+resultTuple={input~SystemID}^"
				+ "^guruMap+resultTuple={result~SystemID~good}+inputJoin=SystemID"
				+ "+mapSql=insert into result select 'inputJoin', count(*) from attach1.ritdb1 where name = 'SBIN' and value = '1'^";
		File frame = _dir.resolve("frame.sqlite").toFile();
		File table = _dir.resolve("table.sqlite").toFile();
		// The same chain runs three times, saving the whole frame to one file, only table result
		// to another, and table result into guru with ObjClass Result.
		_portal.sendRiriAsync("/analytics/action", tasks + "^save+filePath=" + frame + "^");
		_portal.sendRiriAsync("/analytics/action", tasks + "^save+tableName=result+filePath=" + table + "^");
		_portal.sendRiriAsync("/analytics/action", tasks + "^save+tableName=result+saveAttrs=^ri.sys.ObjClass=Result^^");
		_portal.sendRiriGetRiriSync("/analytics/ping", null); // answered after the tasks: the executor takes its messages in order
		assertEquals("[lotA 1, lotB 2]", TestCell.select(frame, "select * from result order by SystemID").toString());
		// Table input holds one row per RITdb object, two here.
		assertEquals("[input 2]", TestCell.select(frame, "select 'input', count(*) from input").toString());
		// The save given tableName keeps only table result in its file.
		assertEquals("[result table]", TestCell.select(table, "select name, type from sqlite_master").toString());
		// The guru save is found by its ObjClass, and its objPath names a file with the same
		// result rows.
		String[] saved = _portal.sendRiriGetArraySync("/guru/action", "^KT+query=^ri.sys.ObjClass=Result^+keys={objPath}");
		assertArrayEquals(new String[] {"lotA 1", "lotB 2"}, TestCell.select(new File(saved[0]), "select * from result order by SystemID").toArray());
	}

	@Test
	void dataFrameGuruQueryFillsATableWithTheKeys() throws Exception {
		for(String lot : new String[] {"lotC", "lotD"}) {
			_portal.sendRiriGetArraySync("/guru/action", "^OS+srcPath=" + TestCell.ritdb(_dir.resolve(lot).toFile(), "(1, 1, 0, 'SBIN', '1', NULL)") + "+attributes=^ri.sys.ObjClass=Frame+ri.sys.SystemID=" + lot + "^");
		}
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("saveWorkspace", "true");
		PelvonoDataFrame frame = new PelvonoDataFrame(_portal, args);
		SmCborBuffer query = new SmCborBuffer();
		// ririToCbor parses the riri text into the buffer whose omap apply then takes; the request
		// name guruquery is in lower case here.
		RiriUtilities.ririToCbor("^guruquery+query=^ri.sys.ObjClass=Frame^+keys={SystemID}^", query);
		frame.apply(query.getOmap(), null);
		// Table guru gets one row per Frame object with its SystemID and objPath; the stub guru
		// names its files .sqlite, so the like test yields 1.
		assertEquals("[lotC 1, lotD 1]", TestCell.select(frame.getFile(), "select SystemID, objPath like '%.sqlite' from guru").toString());
	}
}
