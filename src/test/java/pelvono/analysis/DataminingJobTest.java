/*
 * Checks that DataminingTest, given src, tmp and sql args, runs the sql over the files in a src
 * folder and collects the rows into a results table in the tmp file.
 */
package pelvono.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataminingJobTest {

	@TempDir
	Path _dir;

	@Test
	void minesEachFileWithoutExtension() throws Exception {
		File src = _dir.resolve("src").toFile();
		src.mkdir();
		// skipped.sqlite has an extension, so the expected results leave it out.
		for(String name : new String[] {"lotA", "lotB", "skipped.sqlite"}) {
			TestCell.ritdb(new File(src, name), "(1, 1, 0, 'EVENT_NUMBER', 74, NULL), (2, 1, 0, 'SEG_UUID', '" + name + "', NULL)");
		}
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("src", new File(src, "lotA").getPath());
		args.put("tmp", _dir.resolve("results").toString());
		new DataminingTest(args);
		assertFalse(_dir.resolve("results").toFile().exists(), "a src that is no folder does nothing");

		args.put("src", src.getPath());
		// The sql reads each file as copy and pairs EVENT_NUMBER with the same entity's SEG_UUID
		// into col0 and col1.
		args.put("sql", "insert into results (col0, col1) select n0.value, n1.value from copy.ritdb1 n0 "
				+ "join copy.ritdb1 n1 on n1.entityID = n0.entityID and n1.name = 'SEG_UUID' where n0.name = 'EVENT_NUMBER'");
		new DataminingTest(args);
		// One row per mined file: 74 and the file's name, since SEG_UUID holds that name.
		assertEquals("[74 lotA, 74 lotB]", TestCell.select(new File(args.get("tmp")), "select col0, col1 from results order by col1").toString());
	}
}
