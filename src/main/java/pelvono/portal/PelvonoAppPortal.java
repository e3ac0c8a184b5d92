/*
 * Base of a bus app: createConnection stores the key=value arguments from parseArgs, connects to
 * the MQTT broker and subscribes to every topic whose third part is this channel. Each arriving
 * message goes through receive. Replies to waiting sendSyncSmToCell calls complete their future on
 * the arrival thread. Everything else runs on one worker thread, which answers ping itself and
 * hands the rest to passSmToApp.
 */
package pelvono.portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * An app of the cell: joins the bus, takes the messages sent to its channel and answers them.
 */
public abstract class PelvonoAppPortal implements PelvonoAppPortalInterface {
	public String _channel;
	public PelvonoConnection _connection;
	protected HashMap<String, String> _args;
	/**
	 * One thread, so passSmToApp calls run in arrival order and never overlap.
	 */
	protected ExecutorService _exec = Executors.newSingleThreadExecutor();
	private ConcurrentHashMap<String, CompletableFuture<SystemMessage>> _syncCalls = new ConcurrentHashMap<String, CompletableFuture<SystemMessage>>();

	public abstract void passSmToApp(SystemMessage sm);

	public static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> map = new HashMap<String, String>();
		for(String arg : args) {
			int split = arg.indexOf('=');
			// An arg needs a key before '='. The value keeps any later '=' signs, so "a=b=c" maps
			// a to "b=c", and a repeated key keeps its last value.
			if(split > 0) map.put(arg.substring(0, split), arg.substring(split + 1));
		}
		return(map);
	}

	public void initConnection(HashMap<String, String> map) {
		_args = map;
		_connection = new PelvonoConnection(this);
		_connection._nodeName = getClass().getSimpleName();
	}

	public void createConnection(HashMap<String, String> map) {
		// A null map means initConnection ran before, and its arguments stay.
		if(map != null) initConnection(map);
		if(_channel == null) _channel = _connection._nodeName + "_" + UUID.randomUUID();
		_connection.connect(_args.getOrDefault("broker", "tcp://localhost:1883"));
		// QoS 0 to this portal: Moquette 0.17 frees a QoS 1 delivery twice when its PUBACK races the DISCONNECT
		// of a short-lived portal (the task manager), which breaks every session of the broker
		_connection.subscribeBasic("+/+/" + _channel + "/#", 0);
	}

	void receive(SystemMessage sm) {
		// Replies are matched here rather than on the worker, so a handler blocked in
		// sendSyncSmToCell on the worker thread still gets its answer.
		CompletableFuture<SystemMessage> call = (sm.getMessageId() == null) ? null : _syncCalls.get(sm.getMessageId());
		if((call != null) && ("sync".equals(sm.getApi()) || sm.isError())) {
			call.complete(sm);
			return;
		}
		_exec.execute(() -> {
			if(!"ping".equals(sm.getApi())) {
				passSmToApp(sm);
				return;
			}
			SystemMessage reply = sm.syncReplyFrom(_channel, "sync");
			reply._payload.startOmap("ping");
			reply._payload.put("version", getVersion());
			// An override that adds entries must still end the omap, as the default does.
			extendPingResponse(reply._payload);
			sendSmToCell(reply);
		});
	}

	public String getVersion() {
		return("100000");
	}

	public void extendPingResponse(SmCborBuffer reply) {
		reply.end();
	}

	public boolean sendSmToCell(SystemMessage sm) {
		return(_connection.publish(sm));
	}

	public SystemMessage sendSyncSmToCell(SystemMessage sm, String messageId) {
		// Waits up to 30 seconds and returns null on publish failure, timeout or interruption; the
		// pending entry is always removed in finally.
		if(messageId == null) messageId = UUID.randomUUID().toString();
		sm.setMessageId(messageId);
		if(sm.getReplyTo() == null) sm.setReplyTo(_channel);
		CompletableFuture<SystemMessage> call = new CompletableFuture<SystemMessage>();
		_syncCalls.put(messageId, call);
		try {
			if(sendSmToCell(sm)) return(call.get(30, TimeUnit.SECONDS));
		} catch(Exception e) {
			logError("no reply to " + sm.getTopic() + ": " + e);
		} finally {
			_syncCalls.remove(messageId);
		}
		return(null);
	}

	public SystemMessage createAsyncResponse(SystemMessage sm, SmOmap omap, String from) {
		// A message without replyTo gets no response. The reply has no message id and uses only
		// the omap's name, and the omap stays open for the caller to fill and end.
		if(sm.getReplyTo() == null) return(null);
		SystemMessage reply = new SystemMessage(sm.getReplyTo(), omap.getName(), null, from);
		reply._payload.startOmap(omap.getName());
		return(reply);
	}

	public boolean myChannel(String channel) {
		return(_channel.equalsIgnoreCase(channel));
	}

	public String getFacility() {
		return(_args.get("facility"));
	}

	public String getTimeZone() {
		return(_args.getOrDefault("timeZone", TimeZone.getDefault().getID()));
	}

	public void monitorInput() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Blocks on standard input; at end of input it returns without closing.
			for(String line = in.readLine(); line != null; line = in.readLine()) {
				if(line.trim().equals("quit")) {
					close();
					System.exit(0);
				}
			}
		} catch(IOException e) {
			logError(e);
		}
	}

	public void close() {
		_connection.close();
		_exec.shutdown();
	}

	public void logError(String text) {
		System.err.println(getClass().getSimpleName() + ": " + text);
	}

	public void logError(Exception e) {
		logError(e.toString());
	}
}
