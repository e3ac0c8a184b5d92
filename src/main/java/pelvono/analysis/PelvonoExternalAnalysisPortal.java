/*
 * Bridges an external program to the message cell. It sends RIRI-string or CBOR messages to
 * topics, synchronously or asynchronously, keeps the latest reply in _lastReply, and offers
 * readers that render that reply as CBOR, text or a string array. saveRtDF action messages on its
 * channel are written as a .metadata and .sqlite file pair into the fromPelvono directory.
 * setupDirectories resolves both directories before the connection is set up. main shows
 * standalone use: one synchronous query whose answer is printed line by line.
 */
package pelvono.analysis;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.RiriUtilities;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

/**
 * Connection (direct or indirect) to external analysis modules
 * 
 */

public class PelvonoExternalAnalysisPortal extends PelvonoAppPortal {
	private File _toPelvonoDir;
	private File _fromPelvonoDir;
	/**
	 * Written by the sync senders and by passSmToApp for every message on this channel; the read
	 * methods return whichever was stored last.
	 */
	private SystemMessage _lastReply;
	/**
	 * Supplies default file names rtdfReceived_1, rtdfReceived_2, and so on.
	 */
	private AtomicInteger _rtdfCount = new AtomicInteger(0);


	/**
	 * Directories are resolved before initConnection so that received files have a destination.
	 */
	public PelvonoExternalAnalysisPortal(SystemMessage sm, HashMap<String,String> map) {
		_args = map;
		_channel = "extAnaPortal";
		setupDirectories(map);
		initConnection(map);
		_connection._nodeName = "extAna";
		createConnection(null);
	}
	/*
	 * Run from cmnd line
	 */
	public PelvonoExternalAnalysisPortal(String args) {
		HashMap<String,String> startupArgs = parseArgs(args.split("\\s+"));
		_args = startupArgs;
		setupDirectories(_args);
		_channel = "extAnalPortal";
		initConnection(_args);
		_connection._nodeName = "extAnalPortal";
		createConnection(null);
	}

	@Override
	public void passSmToApp(SystemMessage sm) {
		if(myChannel(sm.getChannel())) {
			_lastReply = sm;
			if(sm.getApi().equals("action")) {
				SmOmap mdata = sm.nextOmap();
				if(mdata.getName().equals("saveRtDF")) {
					// The counter advances even when a name is given, e.g. a third saveRtDF with
					// no name is stored as rtdfReceived_3.
					String name = "rtdfReceived_" + _rtdfCount.incrementAndGet(); 
					if(mdata.containsKey("name")) {
						name = (String)mdata.get("name");
					}
					File metaFile = new File(_fromPelvonoDir.getAbsolutePath() + File.separator + name + ".metadata");
					// The first byte string is the metadata and the second the sqlite data, so the
					// sender must use that order.
					GuruUtilities.saveFile(metaFile,sm.nextBytes());
					File sqliteFile = new File(_fromPelvonoDir.getAbsolutePath() + File.separator + name + ".sqlite");
					GuruUtilities.saveFile(sqliteFile,sm.nextBytes());
				}
			}
		}
	}


	/**
	 * Returns null when no reply arrives; otherwise the whole reply payload is rendered as a RIRI
	 * string.
	 */
	public String sendRiriGetRiriSync(String topic, String msg) {
		_lastReply = null;
		SystemMessage sm = SystemMessage.fromRiriString(topic, msg, _channel);
		_lastReply = sendSyncSmToCell(sm,null);
		if(_lastReply == null) {
			return(null);
		}
		return(RiriUtilities.cborAsRiriString(_lastReply._payload));
	}

	public String [] sendRiriGetArraySync(String topic, String msg) {
		_lastReply = null;
		SystemMessage sm = SystemMessage.fromRiriString(topic, msg, _channel);
		_lastReply = sendSyncSmToCell(sm,null);
		if(_lastReply == null) {
			return(null);
		}
		// Error replies are printed to stdout and also return null, the same as no reply.
		if(_lastReply.isError()) {
			System.out.println(_lastReply.printNextCbor());
			return(null);
		}
		return(readLastReplyAsStringArray());
	}

	public SmCborBuffer sendCborSync(String topic,SmCborBuffer msg) {
		_lastReply = null;
		SystemMessage sm = SystemMessage.fromRiriString(topic,null,_channel);
		sm._payload = msg;
		_lastReply = sendSyncSmToCell(sm,null);
		// Returns null when no reply arrives.
		return(readLastReplyAsCbor());
	}

	public String guruReadSync(String topic,String msg,String fileName) {
		SystemMessage sm = SystemMessage.fromRiriString(topic,msg,_channel);
		// No reply and an error reply both give "file read error "; otherwise the reply's bytes
		// are written under fileName in the fromPelvono directory.
		SystemMessage reply = sendSyncSmToCell(sm,sm.getMessageId());
		if((reply == null) || reply.isError()) {
			return("file read error ");
		}
		File f = new File(_fromPelvonoDir.getAbsolutePath() + File.separator + fileName);
		GuruUtilities.saveFile(f,reply.nextBytes());
		return("file read");
	}

	public boolean sendRiriAsync(String topic, String msg) {
		_lastReply = null;
		// Clears _lastReply so a reader does not get the reply to an earlier request.
		return(sendSmToCell(SystemMessage.fromRiriString(topic, msg, _channel)));
	}

	public boolean sendCborAsync(String topic,SmCborBuffer msg) {
		_lastReply = null;
		SystemMessage sm = SystemMessage.fromRiriString(topic,null,_channel);
		sm._payload = msg;
		return(sendSmToCell(sm));		
	}

	public SystemMessage readLastReply() {
		return(_lastReply);
	}

	public SmCborBuffer readLastReplyAsCbor() {
		return((_lastReply == null) ? null : _lastReply._payload);
	}

	public String readLastReplyAsString() {
		if(_lastReply == null) {
			return("");
		}
		SmCborBuffer buffer = _lastReply._payload;
		// Rewinds so the text always starts at the first item, however far earlier reads went.
		buffer.rewind();
		Object tmp = buffer.getObject();
		StringBuffer text = new StringBuffer();
		boolean handled = false;
		// Loops until getObject returns null. Omaps and arrays are pretty-printed, byte arrays are
		// skipped, and anything else is appended through toString with no separator. The handled
		// flag keeps a later branch from acting on the object just fetched in the same pass.
		while(tmp != null) {
			if(tmp.getClass() == SmOmap.class) {
				((SmOmap)tmp).printToBuffer(text,50,2);
				tmp = buffer.getObject();
				handled = true;
			}
			if(!handled && tmp.getClass() == SmArray.class) {
				((SmArray)tmp).printToBuffer(text,50,2);
				tmp = buffer.getObject();
				handled = true;

			}
			if(!handled && tmp.getClass() == byte[].class) {
				tmp = buffer.getObject();
				handled = true;
			}
			if(!handled) {
				text.append(tmp.toString());
				tmp = buffer.getObject();
			}
			handled = false;
		}
		return(text.toString());

	}

	public String [] readLastReplyAsStringArray() {
		if(_lastReply == null) {
			return(null);
		}
		SmCborBuffer buffer = _lastReply._payload;
		buffer.rewind();
		ArrayList<String> rtn = new ArrayList<String>();
		// An empty payload gives null rather than an empty array.
		if(buffer.atEnd()) {
			return(null);
		}
		// Only the first item of the payload is converted.
		String type = buffer.type();
		if(type.equals("String"))
			rtn.add(buffer.getString());
		if(type.equals("Bytes"))
			rtn.add(buffer.getByteArray().toString());
		if(type.equals("Integer"))
			rtn.add(Long.toString(buffer.getLong()));
		if(type.equals("Float"))
			rtn.add(Double.toString(buffer.getDouble()));
		if(type.equals("Array"))
			rtn.addAll(buffer.getArray().toList());
		if(type.equals("Boolean"))
			rtn.add(Boolean.toString(buffer.getBoolean()));
		// An omap is flattened as "d3", its name, then alternating key and value, e.g. omap q with
		// a=1 gives [d3, q, a, 1]; a value that is not a String throws ClassCastException.
		if(type.equals("Omap")) {
			SmOmap omap = buffer.getOmap();
			rtn.add("d3");
			rtn.add(omap.getName());
			omap.forEach((k,v) -> {
				rtn.add(k);
				rtn.add((String)v);
			});

		}
		if(type.equals("Null"))
			rtn.add("");
		return(rtn.toArray(new String[0]));
	}

	/**
	 * An argument that names an existing directory is used as is; any other value is taken
	 * relative to home. If only one direction is given, the other shares it; if neither is, both
	 * use home/toFromPelvono.
	 */
	private void setupDirectories(HashMap<String,String> map){
		RITdbUtilities.sqliteConnected();
		if(map.containsKey("toPelvono")) {
			File tmp = new File(map.get("toPelvono"));
			if(tmp.isDirectory()) {
				_toPelvonoDir = tmp;
				_toPelvonoDir.mkdir();
			} else {
				_toPelvonoDir = new File(map.get("home") + File.separator + map.get("toPelvono"));
				_toPelvonoDir.mkdir();
			}
		} 
		if(map.containsKey("fromPelvono")) {
			File tmp = new File(map.get("fromPelvono"));
			if(tmp.isDirectory()) {
				_fromPelvonoDir = tmp;
				_fromPelvonoDir.mkdir();
			} else {
				_fromPelvonoDir = new File(map.get("home") + File.separator + map.get("fromPelvono"));
				_fromPelvonoDir.mkdir();
			}
		}
		if((_fromPelvonoDir == null) && (_toPelvonoDir == null)) {
			_fromPelvonoDir = new File(map.get("home") + File.separator + "toFromPelvono");
			_fromPelvonoDir.mkdir();
			_toPelvonoDir = _fromPelvonoDir;
		} else {
			if(_fromPelvonoDir == null) {
				_fromPelvonoDir = _toPelvonoDir;
			}
			if(_toPelvonoDir == null) {
				_toPelvonoDir = _fromPelvonoDir;
			}
		}
		return;
	}

	public static void main(String[] args) {
		String startupArgs = "";
		// Arguments are joined with leading spaces and standalone=true is appended, then the
		// string is split again on whitespace in the constructor.
		if(args.length != 0) {
			for(int i=0; i<args.length; i++) {
				startupArgs += " " + args[i];
			}
		}
		startupArgs += " standalone=true";
		PelvonoExternalAnalysisPortal client = new PelvonoExternalAnalysisPortal(startupArgs);
		String list[] = client.sendRiriGetArraySync("/guru/action","^KV+query=^ri.sys.ObjClass=EventLog+ri.sys.SystemID=tester07+ri.sys.StartTime={between~date~2018-09-16T13:46:24~2018-09-25T05:00:14}^+keys=~Cid");
		for(int i=0; i<list.length; i++) {
			System.out.println(list[i]);
		}
		client.monitorInput();

	}

}
