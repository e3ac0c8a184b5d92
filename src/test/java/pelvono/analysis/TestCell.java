package pelvono.analysis;

import java.nio.file.Path;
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
}
