/*
 * ArrayList of decoded CBOR array items, with string conversion for printing.
 */
package pelvono.sm;

import java.util.ArrayList;

/**
 * A CBOR array of a payload.
 */
public class SmArray extends ArrayList<Object> {

	public ArrayList<String> toList() {
		ArrayList<String> list = new ArrayList<String>();
		// null items stay null rather than becoming "null".
		forEach((item) -> list.add((item == null) ? null : item.toString()));
		return(list);
	}

	public void printToBuffer(StringBuffer text, int width, int indent) {
		text.append(toList()).append("\n");
	}
}
