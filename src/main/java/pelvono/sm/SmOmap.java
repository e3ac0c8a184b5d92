/*
 * Named LinkedHashMap, so entries keep the order they were put in and are written to CBOR in that
 * order.
 */
package pelvono.sm;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * An ordered map with a name: the omap of a CBOR payload.
 */
public class SmOmap extends LinkedHashMap<String, Object> {
	private String _name;

	public SmOmap(String name) {
		_name = name;
	}

	public String getName() {
		return(_name);
	}

	public SmArray getArray(String key) {
		return((SmArray)get(key));
	}

	public HashMap<String, Object> toMap() {
		// The copy drops the name and the order.
		return(new HashMap<String, Object>(this));
	}

	public void printToBuffer(StringBuffer text, int width, int indent) {
		text.append(String.valueOf(_name)).append("\n");
		forEach((k, v) -> {
			text.append(" ".repeat(indent)).append(k).append(": ");
			// A nested omap's name prints after its key, and its entries indent two more spaces.
			if(v instanceof SmOmap) ((SmOmap)v).printToBuffer(text, width, indent + 2);
			else if(v instanceof SmArray) ((SmArray)v).printToBuffer(text, width, indent + 2);
			else if(v instanceof byte[]) text.append(((byte[])v).length).append(" bytes\n");
			else text.append(v).append("\n");
		});
	}
}
