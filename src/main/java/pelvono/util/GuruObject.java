/*
 * Static tmp root shared by the whole process. createTmpDirectory must run before tmpDir or
 * generateTmpFile for a tmpDir argument to take effect.
 */
package pelvono.util;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The tmp directory tree (argument tmpDir, default java.io.tmpdir/pelvono) and new file names in it.
 */
public class GuruObject {
	private static File _tmpRoot = new File(System.getProperty("java.io.tmpdir"), "pelvono");
	private static AtomicLong _fileCount = new AtomicLong();

	public static void createTmpDirectory(HashMap<String, String> args) {
		if(args.containsKey("tmpDir")) _tmpRoot = new File(args.get("tmpDir"));
		_tmpRoot.mkdirs();
	}

	public static String tmpDir(String sub) {
		File dir = new File(_tmpRoot, sub);
		dir.mkdirs();
		return(dir.getAbsolutePath());
	}

	public static File generateTmpFile(String prefix, String suffix) {
		return(generateTmpFile("", prefix, suffix));
	}

	public static File generateTmpFile(String sub, String prefix, String suffix) {
		// Only the directories are made, not the file. The counter keeps names distinct within
		// this process, as in window_<millis>_3.sqlite.
		return(new File(tmpDir(sub), prefix + "_" + System.currentTimeMillis() + "_" + _fileCount.incrementAndGet() + suffix));
	}
}
