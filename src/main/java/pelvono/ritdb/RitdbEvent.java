/*
 * Formats epoch seconds in a zone: 0, "UTC", "HH:mm" gives "00:00".
 */
package pelvono.ritdb;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class RitdbEvent {

	public static String eventTimeToPattern(long seconds, String zone, String pattern) {
		return(Instant.ofEpochSecond(seconds).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern(pattern)));
	}
}
