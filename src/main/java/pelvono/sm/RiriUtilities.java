/*
 * Converts between CBOR payload items and riri text. cborAsRiriString reads a buffer from its
 * start and writes out each item. ririToCbor parses a string item by item, keeping a shared
 * position in pos[0], and puts each item into the buffer.
 */
package pelvono.sm;

import java.util.List;

/**
 * Riri strings: '^' opens an omap (a first word that ends at '+' is its name), entries key=value are joined
 * by '+', '^' closes it; an array is ~a~b or {a~b~c}; anything else is text.
 */
public class RiriUtilities {

	public static String cborAsRiriString(SmCborBuffer buffer) {
		buffer.rewind();
		StringBuilder riri = new StringBuilder();
		while(!buffer.atEnd()) write(riri, buffer.getObject());
		return(riri.toString());
	}

	private static void write(StringBuilder riri, Object o) {
		if(o instanceof SmOmap) {
			SmOmap omap = (SmOmap)o;
			riri.append('^');
			if(omap.getName() != null) riri.append(omap.getName()).append('+');
			String sep = "";
			for(String key : omap.keySet()) {
				riri.append(sep).append(key).append('=');
				write(riri, omap.get(key));
				sep = "+";
			}
			riri.append('^');
		}
		else if(o instanceof List) {
			riri.append('{');
			String sep = "";
			for(Object item : (List<?>)o) {
				riri.append(sep);
				write(riri, item);
				sep = "~";
			}
			riri.append('}');
		}
		else if(o instanceof byte[]) riri.append(((byte[])o).length);
		else riri.append(o);
	}

	public static void ririToCbor(String riri, SmCborBuffer buffer) {
		// A one-element array, so the recursive helpers can advance the position.
		int[] pos = {0};
		while(pos[0] < riri.length()) buffer.put(parseValue(riri, pos));
	}

	private static String word(String s, int[] pos, String stops) {
		int start = pos[0];
		while((pos[0] < s.length()) && (stops.indexOf(s.charAt(pos[0])) < 0)) pos[0]++;
		return(s.substring(start, pos[0]));
	}

	private static boolean at(String s, int[] pos, char c) {
		return((pos[0] < s.length()) && (s.charAt(pos[0]) == c));
	}

	private static Object parseValue(String s, int[] pos) {
		if(at(s, pos, '^')) {
			pos[0]++;
			int start = pos[0];
			String name = word(s, pos, "+=^");
			// A first word ended by '=' is a key, not a name: "^a=1^" has no name, so pos goes
			// back to read it again as a key.
			SmOmap omap = new SmOmap(at(s, pos, '=') ? null : name);
			if(omap.getName() == null) pos[0] = start;
			else if(at(s, pos, '+')) pos[0]++;
			while((pos[0] < s.length()) && !at(s, pos, '^')) {
				String key = word(s, pos, "=");
				pos[0]++;
				omap.put(key, parseValue(s, pos));
				if(at(s, pos, '+')) pos[0]++;
			}
			pos[0]++;
			return(omap);
		}
		if(at(s, pos, '~') || at(s, pos, '{')) {
			boolean braces = at(s, pos, '{');
			SmArray array = new SmArray();
			do {
				pos[0]++;
				array.add(parseValue(s, pos));
			} while(at(s, pos, '~'));
			// Only the brace form has a closing '}' to skip; "~a~b" ends where its items end.
			if(braces) pos[0]++;
			return(array);
		}
		// Scalars come back as text, so "^ping+version=100000^" yields an omap ping whose version
		// is the string "100000".
		return(word(s, pos, "+^~}"));
	}
}
