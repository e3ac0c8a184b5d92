/*
 * Stand-in for "guru", the cell's archive: an app on channel guru that keeps its objects in memory and their
 * files under tmp dir guru. OS stores a file with attributes and answers its new ri.sys.Cid; KT and KV answer
 * the values of the keys of every object that matches the query, as one flat array; OR answers a file's bytes.
 */
package pelvono.stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

public class Guru extends PelvonoAppPortal {
	private LinkedHashMap<String, HashMap<String, Object>> _objects = new LinkedHashMap<String, HashMap<String, Object>>();

	public Guru(SystemMessage sm, HashMap<String, String> map) {
		_channel = "guru";
		createConnection(map);
	}

	@Override
	public void passSmToApp(SystemMessage sm) {
		if(!"action".equals(sm.getApi())) return;
		SystemMessage reply = sm.syncReplyFrom(_channel, "sync");
		try {
			SmOmap request = sm.nextOmap();
			switch(request.getName()) {
			case "OS":
				reply._payload.put(store(request));
				break;
			case "KT":
			case "KV":
				reply._payload.put(query((SmOmap)request.get("query"), (SmArray)request.get("keys")));
				break;
			case "OR":
				reply._payload.put(GuruUtilities.getFile(new File((String)_objects.get(request.get("Cid")).get("objPath"))));
				break;
			default:
				reply.setError("unknown request " + request.getName());
			}
		} catch(Exception e) {
			reply = sm.syncReplyFrom(_channel, "sync");
			reply.setError("guru: " + e);
		}
		sendSmToCell(reply);
	}

	private String store(SmOmap request) throws Exception {
		File file = GuruObject.generateTmpFile("guru", "object", ".sqlite");
		if(request.containsKey("srcPath")) Files.copy(Paths.get((String)request.get("srcPath")), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else GuruUtilities.saveFile(file, (byte[])request.get("file"));
		HashMap<String, Object> attributes = new HashMap<String, Object>((SmOmap)request.get("attributes"));
		String cid = Integer.toString(_objects.size() + 1);
		attributes.put("ri.sys.Cid", cid);
		attributes.put("objPath", file.getAbsolutePath());
		_objects.put(cid, attributes);
		return(cid);
	}

	private SmArray query(SmOmap query, SmArray keys) {
		SmArray values = new SmArray();
		for(HashMap<String, Object> object : _objects.values()) {
			if(query.entrySet().stream().allMatch((e) -> matches(e.getValue(), lookup(object, e.getKey())))) {
				for(Object key : keys) values.add(lookup(object, (String)key));
			}
		}
		return(values);
	}

	private static Object lookup(HashMap<String, Object> object, String name) {
		return(object.containsKey(name) ? object.get(name) : object.get("ri.sys." + name));
	}

	// an array {between~type~low~high} matches low <= value <= high; any other array one of its items
	private static boolean matches(Object wanted, Object value) {
		if(value == null) return(false);
		String text = value.toString();
		if(!(wanted instanceof List)) return(text.equals(String.valueOf(wanted)));
		List<?> items = (List<?>)wanted;
		if((items.size() == 4) && "between".equals(items.get(0))) {
			return((text.compareTo(items.get(2).toString()) >= 0) && (text.compareTo(items.get(3).toString()) <= 0));
		}
		return(items.stream().anyMatch((item) -> text.equals(String.valueOf(item))));
	}
}
