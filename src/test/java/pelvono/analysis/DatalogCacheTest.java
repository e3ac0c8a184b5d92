/*
 * Tests PelvonoDatalogCache, which runs in the test process on channel datalogCache beside a cell
 * that holds only the stub guru on port 18842. publish sends datalog rows as a tester would, and
 * datalogCount reads the cache's count from its ping reply. One test expects the rows of a closed
 * datalog to reach guru as windows carrying their metadata. The other runs SQL on a cache that
 * saves no windows, and also covers a missing object and failing SQL.
 */
package pelvono.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvono.sm.SmCborBuffer;

class DatalogCacheTest {
	static final long T = 1765400000000L; // 2025-12-10T20:53:20 UTC
	@TempDir
	static Path _dir;
	static PelvonoExternalAnalysisPortal _portal;

	@BeforeAll
	static void startCell() throws Exception {
		// windowRowCount and timeZone shape the windows and the times in their names; the cache
		// takes these args before the portal is built from them.
		HashMap<String, String> args = TestCell.start(18842, _dir, "pelvono.stubs.Guru");
		args.put("channel", "datalogCache");
		args.put("windowRowCount", "2");
		args.put("timeZone", "UTC");
		new PelvonoDatalogCache(null, args);
		_portal = new PelvonoExternalAnalysisPortal(null, args);
	}

	/**
	 * The message is an omap named datalog, holding the given flag key with value true, followed
	 * by one flat array of six values per row, the first a time in milliseconds.
	 */
	static void publish(String tester, String metadata, Object... rows) {
		SmCborBuffer buffer = new SmCborBuffer();
		buffer.startOmap("datalog");
		if(metadata != null) buffer.put(metadata, "true");
		buffer.end();
		buffer.put(Arrays.asList(rows));
		_portal.sendCborAsync(tester + "/" + tester + "/RITdb.datalog/id/detail", buffer);
	}

	/**
	 * The ping reply's omap holds the count as a string under the key datalog count.
	 */
	static int datalogCount() {
		_portal.sendRiriGetRiriSync("/datalogCache/ping", null);
		_portal.readLastReplyAsCbor().rewind();
		return(Integer.parseInt((String)_portal.readLastReplyAsCbor().getOmap().get("datalog count")));
	}

	@Test
	void cachesRowsAndSavesWindowsToGuru() throws Exception {
		// Counted first, since the other test publishes to the same cache and the order of tests
		// is not fixed.
		int before = datalogCount();
		publish("t1", null, T, 1, 0, "ENTITY_TYPE", "METADATA", null, T + 1, 1, 0, "LOT_ID", "L1", null, T + 2, 2, 0, "SBIN", 1, null);
		// The close flag ends t1's datalog; its last row comes 7000 ms after the first.
		publish("t1", "close", T + 7000, 3, 0, "SBIN", 2, null);
		assertEquals(before + 1, datalogCount());
		String[] windows = _portal.sendRiriGetArraySync("/guru/action", "^KT+query=^ri.sys.SystemID=t1^+keys={ObjClass~Name~StartTime~LOT_ID~SortOrder~EndTime}");
		// Both windows share the name built from tester and start time and take LOT_ID from the
		// rows; only SortOrder 2 has an EndTime, the time of the close row.
		assertArrayEquals(new String[] {"RITdb.datalog", "t1_2025-12-10T20:53:20", "2025-12-10T20:53:20", "L1", "1", null,
				"RITdb.datalog", "t1_2025-12-10T20:53:20", "2025-12-10T20:53:20", "L1", "2", "2025-12-10T20:53:27"}, windows);
		String[] last = _portal.sendRiriGetArraySync("/guru/action", "^KT+query=^ri.sys.SystemID=t1+ri.sys.SortOrder=2^+keys={objPath}");
		// That last window's file holds all four rows.
		assertEquals(4, DriverManager.getConnection("jdbc:sqlite:" + last[0]).createStatement().executeQuery("select count(*) from ritdb1").getInt(1));
	}

	@Test
	void objectQueryAnswersFromTheLiveCache() {
		// noWindow keeps t2 out of guru; the rows give entities 1, 2 and 3 the SBIN values 1, 2
		// and 1.
		publish("t2", "noWindow", T, 1, 0, "SBIN", 1, null, T + 1, 2, 0, "SBIN", 2, null, T + 2, 3, 0, "SBIN", 1, null);
		// The SQL runs on the cached rows: value 1 matches entities 1 and 3, answered as keys and
		// one flat values list.
		assertEquals("^keys={entityID~value}+values={1~1~3~1}^",
				_portal.sendRiriGetRiriSync("/datalogCache/action", "^oq+query=^ri.sys.Cid=~t2^+sql=SELECT entityID, value FROM ritdb1 WHERE value = 1"));
		assertEquals(0, _portal.sendRiriGetArraySync("/guru/action", "^KT+query=^ri.sys.SystemID=t2^+keys={Cid}").length);
		// Error replies name the cause: first an unknown tester t9, then a column that does not
		// exist.
		_portal.sendRiriGetRiriSync("/datalogCache/action", "^oq+query=^ri.sys.Cid=~t9^+sql=SELECT * FROM ritdb1");
		assertTrue(_portal.readLastReplyAsString().contains("object not found t9"));
		_portal.sendRiriGetRiriSync("/datalogCache/action", "^oq+query=^ri.sys.Cid=~t2^+sql=SELECT nosuch FROM ritdb1");
		assertTrue(_portal.readLastReplyAsString().contains("query failed"));
	}
}
