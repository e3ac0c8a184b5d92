/*
 * put, startOmap and end write payload items as CBOR into the inherited byte buffer. Items are
 * read back through a separate position that only reads advance and only rewind resets; writing
 * never moves it. Reads return Long, Double, String, byte[], Boolean, SmArray or SmOmap, and
 * getObject gives null at the end.
 */
package pelvono.sm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A CBOR byte stream with a read position: put appends, get reads the next item.
 * An omap is tag 19, then an indefinite-length array: its name, key and value pairs, break.
 */
public class SmCborBuffer extends ByteArrayOutputStream {
	private int _pos = 0;

	public SmCborBuffer() {
	}

	public SmCborBuffer(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	/**
	 * An argument under 24 sits in the initial byte; any larger one always takes the 8-byte form,
	 * so a 300-byte string starts 0x7b followed by eight length bytes.
	 */
	private void head(int major, long n) {
		if(n < 24) {
			write((major << 5) | (int)n);
			return;
		}
		write((major << 5) | 27);
		for(int i = 56; i >= 0; i -= 8) write((int)(n >>> i) & 0xff);
	}

	public void startOmap(String name) {
		// Every startOmap needs a matching end, or a reader takes the items that follow as entries
		// of the omap.
		write(0xd3);
		write(0x9f);
		put(name);
	}

	public void end() {
		write(0xff);
	}

	public void put(String key, Object value) {
		put(key);
		put(value);
	}

	public void put(Object o) {
		if(o == null) write(0xf6);
		else if(o instanceof String || o instanceof byte[]) {
			byte[] b = (o instanceof String) ? ((String)o).getBytes(StandardCharsets.UTF_8) : (byte[])o;
			head((o instanceof String) ? 3 : 2, b.length);
			write(b, 0, b.length);
		}
		else if(o instanceof Boolean) write(((Boolean)o) ? 0xf5 : 0xf4);
		else if(o instanceof Double || o instanceof Float) {
			write(0xfb);
			long bits = Double.doubleToLongBits(((Number)o).doubleValue());
			for(int i = 56; i >= 0; i -= 8) write((int)(bits >>> i) & 0xff);
		}
		else if(o instanceof Number) {
			long v = ((Number)o).longValue();
			// Negative values use major type 1 with -1 - v: -5 becomes head(1, 4), the byte 0x24.
			if(v >= 0) head(0, v);
			else head(1, -1 - v);
		}
		else if(o instanceof Map) {
			// A plain Map is written as an omap with a null name, with its keys as strings.
			startOmap((o instanceof SmOmap) ? ((SmOmap)o).getName() : null);
			((Map<?, ?>)o).forEach((k, v) -> put(k.toString(), v));
			end();
		}
		else if(o instanceof List) {
			// Lists use a definite length, unlike omaps.
			head(4, ((List<?>)o).size());
			((List<?>)o).forEach((item) -> put(item));
		}
		else put(o.toString());
	}

	private long arg(int ib) {
		int ai = ib & 31;
		if(ai < 24) return(ai);
		long v = 0;
		// Additional info 24 to 27 means 1, 2, 4 or 8 following bytes.
		for(int i = 0; i < (1 << (ai - 24)); i++) v = (v << 8) | (buf[_pos++] & 0xff);
		return(v);
	}

	private Object read() {
		int ib = buf[_pos++] & 0xff;
		if(ib == 0xd3) {
			// Skips the 0x9f that startOmap writes after the tag.
			_pos++;
			SmOmap omap = new SmOmap((String)read());
			while((buf[_pos] & 0xff) != 0xff) omap.put((String)read(), read());
			_pos++;
			return(omap);
		}
		switch(ib >> 5) {
		case 0:
			return(arg(ib));
		case 1:
			return(-1 - arg(ib));
		case 2:
		case 3:
			int n = (int)arg(ib);
			byte[] b = Arrays.copyOfRange(buf, _pos, _pos + n);
			_pos += n;
			if((ib >> 5) == 2) return(b);
			return(new String(b, StandardCharsets.UTF_8));
		case 4:
			SmArray array = new SmArray();
			for(long i = arg(ib); i > 0; i--) array.add(read());
			return(array);
		}
		if(ib == 0xf5 || ib == 0xf4) return(ib == 0xf5);
		if(ib == 0xfb) return(Double.longBitsToDouble(arg(ib)));
		if(ib == 0xfa) return((double)Float.intBitsToFloat((int)arg(ib)));
		// CBOR null 0xf6 ends up here and reads as null.
		return(null);
	}

	public void rewind() {
		_pos = 0;
	}

	public boolean atEnd() {
		return(_pos >= count);
	}

	public String type() {
		// Peeks at the next item without moving; the buffer must not be at its end.
		int ib = buf[_pos] & 0xff;
		if(ib == 0xd3) return("Omap");
		if(ib == 0xf4 || ib == 0xf5) return("Boolean");
		if(ib >= 0xf9 && ib <= 0xfb) return("Float");
		return(new String[] {"Integer", "Integer", "Bytes", "String", "Array", "Map", "Tag", "Null"}[ib >> 5]);
	}

	public Object getObject() {
		if(atEnd()) return(null);
		return(read());
	}

	public SmOmap getOmap() {
		// Returns null, without moving, when the next item is not an omap.
		if(atEnd() || ((buf[_pos] & 0xff) != 0xd3)) return(null);
		return((SmOmap)read());
	}

	public SmArray getArray() {
		return((SmArray)getObject());
	}

	public String getString() {
		return((String)getObject());
	}

	public byte[] getByteArray() {
		return((byte[])getObject());
	}

	public long getLong() {
		return(((Number)getObject()).longValue());
	}

	public double getDouble() {
		return(((Number)getObject()).doubleValue());
	}

	public boolean getBoolean() {
		return((Boolean)getObject());
	}
}
