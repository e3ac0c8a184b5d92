/*
 * Tests a PelvonoExternalAnalysisPortal built from a key=value string against a cell on port 18843
 * that holds the stub guru. Files read from guru land in the from folder under home. One test
 * sends guru requests in riri and CBOR form and checks array, riri, string and file replies. One
 * checks that a portal with no broker behind it answers null. The last sends saveRtDF messages to
 * the portal's own channel and checks the files written.
 */
package pelvono.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;

class ExternalAnalysisPortalTest {
	@TempDir
	static Path _dir;
	static PelvonoExternalAnalysisPortal _portal;

	@BeforeAll
	static void startCell() throws Exception {
		TestCell.start(18843, _dir, "pelvono.stubs.Guru");
		_portal = new PelvonoExternalAnalysisPortal("broker=tcp://localhost:18843 home=" + _dir + " fromPelvono=from");
	}

	@Test
	void requestsGetRepliesInEachForm() throws Exception {
		Files.writeString(_dir.resolve("object.txt"), "hello");
		// Three EventLog objects, each a copy of object.txt, get Cids 1, 2 and 3 in the order they
		// are stored.
		for(String attributes : new String[] {"tester07+ri.sys.StartTime=2018-09-20T10:00:00", "tester07+ri.sys.StartTime=2018-10-20T10:00:00", "tester08+ri.sys.StartTime=2018-09-20T10:00:00"}) {
			_portal.sendRiriGetArraySync("/guru/action", "^OS+srcPath=" + _dir.resolve("object.txt") + "+attributes=^ri.sys.ObjClass=EventLog+ri.sys.SystemID=" + attributes + "^");
		}
		// Only Cid 1 matches: the stub compares the times as text, the October time falls past the
		// high end, and tester08 fails the SystemID match.
		assertArrayEquals(new String[] {"1"}, _portal.sendRiriGetArraySync("/guru/action",
				"^KV+query=^ri.sys.ObjClass=EventLog+ri.sys.SystemID=tester07+ri.sys.StartTime={between~date~2018-09-16T13:46:24~2018-09-25T05:00:14}^+keys=~Cid"));
		// KT answers the asked keys of Cid 1 as one flat list.
		assertEquals("{1~tester07}", _portal.sendRiriGetRiriSync("/guru/action", "^KT+query=^ri.sys.Cid=1^+keys=~Cid~SystemID"));
		SmCborBuffer request = new SmCborBuffer();
		request.startOmap("KT");
		// An empty query omap matches every object, so all three Cids come back.
		request.put("query", new SmOmap(null));
		request.put("keys", List.of("Cid"));
		request.end();
		assertEquals(List.of("1", "2", "3"), _portal.sendCborSync("/guru/action", request).getArray().toList());
		// guruReadSync saves the bytes of object 2 as from/read.txt and answers file read.
		assertEquals("file read", _portal.guruReadSync("/guru/action", "^OR+Cid=2", "read.txt"));
		assertEquals("hello", Files.readString(_dir.resolve("from/read.txt")));
		// Cid 99 names no object, so the answer is the error form with nothing after it.
		assertEquals("file read error ", _portal.guruReadSync("/guru/action", "^OR+Cid=99", "none.txt"));
		_portal.sendRiriGetRiriSync("/guru/action", "^XX+a=b");
		// An unknown request name comes back as error text, read with readLastReplyAsString.
		assertEquals("unknown request XX", _portal.readLastReplyAsString());
	}

	@Test
	void requestsWithoutReplyAnswerNull() {
		PelvonoExternalAnalysisPortal down = new PelvonoExternalAnalysisPortal("broker=tcp://localhost:18849 home=" + _dir); // no cell there
		// With no broker, sync calls answer null and the last reply stays null.
		assertNull(down.sendRiriGetArraySync("/guru/action", "^KT+query=^a=b^+keys={Cid}"));
		assertNull(down.sendCborSync("/guru/action", new SmCborBuffer()));
		assertNull(down.readLastReplyAsCbor());
		assertEquals("file read error ", down.guruReadSync("/guru/action", "^OR+Cid=1", "none.txt"));
	}

	@Test
	void saveRtDFSavesMetadataAndFrame() throws Exception {
		// The first message has no name and the second has the name frame; after the omap, each
		// carries metadata bytes and then sqlite bytes.
		for(String name : new String[] {null, "frame"}) {
			SmCborBuffer message = new SmCborBuffer();
			message.startOmap("saveRtDF");
			if(name != null) message.put("name", name);
			message.end();
			message.put("meta".getBytes());
			message.put("sqlite".getBytes());
			_portal.sendCborAsync("/extAnalPortal/action", message);
		}
		_portal.sendRiriGetRiriSync("/extAnalPortal/ping", null); // answered after the portal has taken both
		// The unnamed frame is saved as rtdfReceived_1 and the named one under its name, each as a
		// .metadata file and a .sqlite file.
		assertEquals("meta sqlite meta sqlite", Files.readString(_dir.resolve("from/rtdfReceived_1.metadata")) + " " + Files.readString(_dir.resolve("from/rtdfReceived_1.sqlite"))
				+ " " + Files.readString(_dir.resolve("from/frame.metadata")) + " " + Files.readString(_dir.resolve("from/frame.sqlite")));
	}
}
