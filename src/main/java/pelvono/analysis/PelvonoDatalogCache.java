/*
 * Caches datalog rows per channel in local RITdb containers and ships windows of them to an
 * archive target. passSmToApp creates a Datalog record the first time a channel appears and
 * inserts each payload array under the container lock. It counts down a row budget, and when the
 * budget goes negative or a close flag arrives, saveWindow selects rows whose sequence exceeds the
 * record's seqMarker, stamps metadata attributes and saves them. Action messages instead go to
 * processObjectQuery, which runs a SELECT or an rlinda query against a cached container and
 * replies. A timer hands clean() to the executor every five minutes to delete old cache files.
 */
package pelvono.analysis;

import java.io.File;
import java.io.FileFilter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rlinda2.RlindaSet;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RITdbContainer;
import pelvono.ritdb.RitdbEvent;
import pelvono.ritdb.RitdbException;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

public class PelvonoDatalogCache extends PelvonoAppPortal {

	/**
	 * Default row budget per window, replaced by the windowRowCount argument when present.
	 */
	Integer _windowRowCount = 50000;
	private int _windowCount = 0;
	/**
	 * Incremented once per channel container opened and never decremented; reported in ping
	 * replies.
	 */
	int _numArchives = 0;
	/**
	 * One Datalog per channel name, read by passSmToApp, processObjectQuery (keyed by the first
	 * Cid) and close.
	 */
	private HashMap<String,Datalog> _archiveMap = new HashMap<String,Datalog>();
	private String _targetGuru = "guru";
	private Timer _timer;

/**
 * rowCount counts down the rows left before a window is saved and is reset to _windowRowCount
 * after each successful save; windowCount counts saved windows and feeds SortOrder.
 */
protected class Datalog {
	int rowCount = 0;
	RITdbContainer cont;
	int windowCount = 0;
	int seqMarker = 0;
}


public PelvonoDatalogCache(SystemMessage sm, HashMap<String,String> map) {
	if(map.containsKey("windowRowCount")) {
		_windowRowCount = Integer.parseInt(map.get("windowRowCount"));
	}
	if(map.containsKey("archiveChannel")) {
		_targetGuru = map.get("archiveChannel");
	}
	_channel = map.get("channel");
	createConnection(map);
	_connection.subscribeBasic("+/+/+/RITdb.datalog/*/detail/#", 1);
	_timer = new Timer();
	// purge old cache files every 5 minutes
	_timer.scheduleAtFixedRate(new TimerTask() {
		// With an initial delay of 0 the first purge runs at startup, and the deletion work runs
		// on _exec rather than on the timer thread.
		@Override
		public void run() {
			_exec.execute(() -> clean());
		}}, 0, 5*60*1000);
}

// delete cache files older than 4 hours
private void clean() {
	// Cutoff is in milliseconds to match lastModified, e.g. now = 20000 s gives (20000 - 14400) *
	// 1000 = 5,600,000 ms.
	long cutoff = (Instant.now().getEpochSecond()-4*60*60)*1000;
	File[] list = new File(GuruObject.tmpDir("dataCache")).listFiles(new FileFilter() {
		public boolean accept(File file) {
			if(file.lastModified() < cutoff) {
				return true;
			}
			return false;
		}
	});
	// listFiles returns null when the directory is missing or cannot be read.
	if((list == null) || (list.length == 0)) {
		return;
	}
	for(int i=0; i<list.length; i++) {
		// The delete result is ignored; a file that survives is tried again on the next run.
		list[i].delete();
	}
}

public String getVersion() {
	return("200104");
}

public void extendPingResponse(SmCborBuffer reply) {
	reply.put("datalog count", Integer.toString(_numArchives));
	reply.end();
}

public void passSmToApp(SystemMessage sysMsg) {
	String channel = sysMsg.getChannel();
	String api = sysMsg.getApi();
	// Action requests are handled before the channel check, so they work whatever their channel.
	if(api.equalsIgnoreCase("action")) {
		processObjectQuery(sysMsg, sysMsg.nextOmap());
		return;
	}
	if(channel == null) {
		System.out.println("null channel " + sysMsg.getTopic());
	}
	if((channel != null) && api.equals("RITdb.datalog")) {
		Datalog datalog = null;
		// First message for a channel: the budget is set and the record mapped before its
		// container is opened.
		if(!_archiveMap.containsKey(channel)) {
			datalog = new Datalog();
			datalog.rowCount = _windowRowCount;
			_archiveMap.put(channel,datalog);
			datalog.cont = startNewDatalog(channel,datalog);
 		} else {
			datalog = _archiveMap.get(channel);
		}
		SmOmap metadata = sysMsg._payload.getOmap();
		boolean close = false;
		// Only the presence of close, noWindow or resetDatabase counts, not their values.
		if(metadata.containsKey("close")) {
			close = true;
		}
		boolean window = true;
		if(metadata.containsKey("noWindow")) {
			window = false;
		}
		RITdbContainer cont = datalog.cont;
		if(metadata.containsKey("resetDatabase")) {
			cont.dropDataTablesFrom();
		}
		// The lock covers only the insert batch; saveWindow runs after it is released.
		cont.getLock();
		cont.beginInsert();
		// With the default budget of 50000, batches totalling 50000 rows leave 0 and save nothing
		// yet; one more row gives -1 and triggers a window.
		datalog.rowCount -= cont.insertRowArray(sysMsg._payload.getArray());
		cont.endInsert();
		cont.releaseLock();
		// noWindow suppresses saving even when close is set.
		if(window && ((datalog.rowCount < 0) || close)) {
			saveWindow(datalog,close);
		}
	}
}

/**
 * On RitdbException the trace is printed and whatever tcont holds is returned, null if the
 * constructor itself threw.
 */
private RITdbContainer startNewDatalog(String channel, Datalog datalog) {
	RITdbContainer tcont = null;
	datalog.cont = tcont;
	_numArchives++;
	try {
		tcont = new RITdbContainer(this);
		tcont._seqIsPrimaryKey = true;
		// _saveAttr is filled in place; saveWindow later hands this same map to every window it
		// saves.
		HashMap<String,String> guruKeys = tcont._saveAttr;
		guruKeys.put("ri.sys.ObjClass","RITdb.datalog");
		guruKeys.put("ObjClass","RITdb.datalog");
		guruKeys.put("Facility",getFacility());
		guruKeys.put("ri.sys.Facility",getFacility());
		guruKeys.put("TestCell",channel);
		guruKeys.put("ri.sys.ObjClassVer","P010");
		guruKeys.put("ri.sys.ObjFormat", "ritdb");
		guruKeys.put("ri.sys.ObjFormatVer", "1.0");
		guruKeys.put("ri.sys.StreamType","window");
		guruKeys.put("ri.sys.SystemID",channel);
		guruKeys.put("ri.sm.Channel",channel);
		if(_args.containsKey("sharedFiles") && _args.get("sharedFiles").equalsIgnoreCase("true")) {
			tcont._guruViaFileCopy = true;
		}
		tcont._monitorChannel = channel;
		// The backing file goes in the dataCache temp directory, the one clean() purges.
		tcont._srcFile = GuruObject.generateTmpFile("dataCache", channel,"");
		tcont.openDb();
	} catch(RitdbException e) {
		e.printStackTrace();
	}		
	return(tcont);
}

private void saveWindow(Datalog datalog, boolean close) {
	RITdbContainer cont = datalog.cont;
	try {
		String query = "SELECT * FROM ritdb1 where sequence > " + datalog.seqMarker;
		RITdbContainer window = cont.saveWindow(this,query);
		HashMap<String,String> guruKeys = cont._saveAttr;
		// Only the first window derives creation and start times from the minimum sequence, which
		// is divided by 1000 before formatting; Title and Name become SystemID + "_" + local
		// StartTime.
		if(datalog.windowCount == 0) {  // first time
			long startSequence = cont.getMinSequence();
			guruKeys.put("CreationDateUTC",RitdbEvent.eventTimeToPattern(startSequence/1000,"UTC","yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.CreationDate",RitdbEvent.eventTimeToPattern(startSequence/1000,getTimeZone(),"yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.StartTimeUTC",RitdbEvent.eventTimeToPattern(startSequence/1000,"UTC","yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.StartTime",GuruUtilities.convertTimeZones(RitdbEvent.eventTimeToPattern(startSequence/1000,"UTC","yyyy-MM-dd'T'HH:mm:ss"),"yyyy-MM-dd'T'HH:mm:ss","UTC",getTimeZone()));
			guruKeys.put("ri.sys.Title",guruKeys.get("ri.sys.SystemID") + "_" + guruKeys.get("ri.sys.StartTime"));
			guruKeys.put("ri.sys.Name",guruKeys.get("ri.sys.SystemID") + "_" + guruKeys.get("ri.sys.StartTime"));
			// look in datalog for metadata
			ResultSet meta = cont.doSql("SELECT n1.name, n1.value from ritdb1 n0 JOIN ritdb1 n1 ON n0.entityID=n1.entityID where n0.name='ENTITY_TYPE' AND n0.value = 'METADATA'");
			while(meta.next()) {
				guruKeys.put(meta.getString(1), meta.getString(2));
			}
			meta.close();
		}
		// End times are added only for the closing window.
		if(close) {
			long endSequence = cont.getMaxSequence();
			guruKeys.put("ri.sys.EndTimeUTC",RitdbEvent.eventTimeToPattern(endSequence/1000,"UTC","yyyy-MM-dd'T'HH:mm:ss"));
			guruKeys.put("ri.sys.EndTime",GuruUtilities.convertTimeZones(RitdbEvent.eventTimeToPattern(endSequence/1000,"UTC","yyyy-MM-dd'T'HH:mm:ss"),"yyyy-MM-dd'T'HH:mm:ss","UTC",getTimeZone()));
		}
		if(_args.containsKey("sharedFiles") && _args.get("sharedFiles").equalsIgnoreCase("true")) {
			window._guruViaFileCopy = true;
		}
		window._saveAttr = guruKeys;
		// Pre-increment makes the first window SortOrder 1, the second 2, and so on.
		int sort = ++datalog.windowCount;
		guruKeys.put("ri.sys.SortOrder", Integer.toString(sort));
		window.saveToGuru(this,_targetGuru);
		window.close();
		// The budget is reset only after a successful save; after an exception it stays negative,
		// so the next insert tries again.
		datalog.rowCount = _windowRowCount;
	} catch(Exception e) {
		logError(e);
	}
}

@Override
public void close() {
	_archiveMap.forEach((k,v) -> v.cont.close());
	super.close();
	return;
}

/**
 * The reply is built before any work and the method returns silently when it cannot be created.
 * The first Cid selects the channel container, and the query is either an rlinda map converted to
 * SQL or a raw sql string that must start with "SELECT" (case-sensitive).
 */
private void processObjectQuery(SystemMessage sm, SmOmap omap) {
	String error = null;
	Statement stmt = null;
	ResultSet resultSet = null;
	ArrayList<String> colNames = new ArrayList<String>();
	int colCnt = 0;
	int maxRecords = 0;
	ArrayList<String> results = new ArrayList<String>();
	if(omap.containsKey("limit")) {
		// A missing limit or a limit of 0 means no row limit.
		maxRecords = Integer.parseInt((String)omap.get("limit"));
	}
	SmOmap query = (SmOmap)omap.get("query");
	SystemMessage reply;
	if(!sm.isSync()) {
		reply = createAsyncResponse(sm,omap,_channel);
	} else {
		reply = sm.syncReplyFrom(_channel,"sync");
	}
	if(reply == null) {
		return;
	}
	if(!query.containsKey("ri.sys.Cid")) {
		error = "Must have ri.sys.Cid in query";
	} else {
		ArrayList<String> cidList = query.getArray("ri.sys.Cid").toList();
		RITdbContainer objectConnection = _archiveMap.containsKey(cidList.get(0)) ? _archiveMap.get(cidList.get(0)).cont : null;
		try {
			if(objectConnection != null) {
				SmOmap rlinda = (SmOmap)omap.get("rlinda");
				String sql = null;
				if(rlinda != null) {
					sql = RlindaSet.parse(rlinda).toSql();
				} else { // look for sql
					sql = (String)omap.get("sql");
					if(!sql.startsWith("SELECT")) {
						sql = null;
					}
				}
				if(sql != null) {
					resultSet = objectConnection.doSql(sql);
					ResultSetMetaData meta = resultSet.getMetaData();
					colCnt = meta.getColumnCount();
					// if we have keys use them instead
					if(omap.get("keys") == null) {  
						for(int col=0; col<colCnt; col++){
							colNames.add(meta.getColumnName(col+1));
						}
					}
					int row = 0;
					while(resultSet.next()){
						for(int col=0; col<colCnt; col++){
							// Values are flattened row by row, e.g. 3 columns by 2 rows gives 6
							// strings.
							results.add(resultSet.getString(col+1));
						}
						// With limit 2, the first row leaves row at 1 and continues; the second
						// makes row 2, which is >= 2, and breaks.
						if((maxRecords > 0) && ((++row) >= maxRecords)) {
							break;
						}
					}
				} else {
					error = "sql not valid "; 
				}
			} else {
				error = "object not found " + cidList.get(0);
			}
		} catch(Exception e) {
			error = "query failed " + e.getMessage();
		}
		// Async replies write keys and values straight into the payload and report errors under an
		// error key; sync replies wrap them in an unnamed omap and report errors through setError
		// with code 100.
		if(!sm.isSync()) {
			if(error != null) {
				reply.setApi("error");
				reply.setError();
				reply.getPayload().put("error",error);
				reply.getPayload().end();
			} else {
				reply.getPayload().put("keys");
				if(omap.get("keys") == null) {
					reply.getPayload().put(colNames);
				} else {
					reply.getPayload().put(omap.getArray("keys"));
				}
				reply.getPayload().put("values");
				reply.getPayload().put(results);
				reply.getPayload().end();
			}
		} else {
			if(error != null) {
				reply.setApi("error");
				reply.setError(error,100);
			} else {
				reply.getPayload().startOmap(null);
				reply.getPayload().put("keys");
				if(omap.get("keys") == null) {
					reply.getPayload().put(colNames);
				} else {
					reply.getPayload().put(omap.getArray("keys"));
				}
				reply.getPayload().put("values");
				reply.getPayload().put(results);
				reply.getPayload().end();
			}
		}
	}
	// Reached on every path once a reply exists.
	sendSmToCell(reply);
	return;
}
public static void main(String[] args) {
	HashMap<String,String> startupArgs = parseArgs(args);
	startupArgs.put("standalone","true");
	GuruObject.createTmpDirectory(startupArgs);
	PelvonoDatalogCache client = new PelvonoDatalogCache(null,startupArgs);
	client.monitorInput();

}
}
