/*
 * File read and write helpers that print I/O errors instead of throwing, plus a time-zone
 * conversion of formatted local times.
 */
package pelvono.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class GuruUtilities {

	public static byte[] getFile(File file) {
		try {
			return(Files.readAllBytes(file.toPath()));
		} catch(IOException e) {
			e.printStackTrace();
			// null tells callers the read failed.
			return(null);
		}
	}

	public static void saveFile(File file, byte[] bytes) {
		try {
			Files.write(file.toPath(), bytes);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public static String convertTimeZones(String time, String pattern, String fromZone, String toZone) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern);
		// The pattern must hold date and time fields; 12:00 in UTC comes out as 13:00 for a zone
		// one hour ahead.
		return(LocalDateTime.parse(time, format).atZone(ZoneId.of(fromZone)).withZoneSameInstant(ZoneId.of(toZone)).format(format));
	}
}
