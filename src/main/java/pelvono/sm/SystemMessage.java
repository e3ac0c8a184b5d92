/*
 * Holds the topic parts and CBOR payload of one bus message. fromTopic parses an arriving MQTT
 * topic, fromRiriString builds a message from a short topic and riri text, and getTopic writes the
 * topic back out for publish. syncReplyFrom and the setError forms build the replies that
 * PelvonoAppPortal.receive matches by message id. The payload is one buffer: put calls append, and
 * nextOmap, nextBytes and printNextCbor read on from the current read position.
 */
package pelvono.sm;

import java.util.Arrays;
import java.util.Map;

/**
 * A message of the cell's bus. Wire topic: destination/replyTo/channel/api/messageId[/extension...],
 * a null part is '*'; the payload is a CBOR stream.
 */
public class SystemMessage {
	private String _destination;
	private String _replyTo;
	private String _channel;
	private String _api;
	private String _messageId;
	private String[] _extension = new String[0];
	public SmCborBuffer _payload = new SmCborBuffer();

	public SystemMessage(String channel, String api, String messageId, String replyTo) {
		_channel = channel;
		_api = api;
		_messageId = messageId;
		_replyTo = replyTo;
	}

	public static SystemMessage fromTopic(String topic, byte[] payload) {
		String[] parts = Arrays.stream(topic.split("/")).map((p) -> p.equals("*") ? null : p).toArray(String[]::new);
		SystemMessage sm = new SystemMessage(parts[2], parts[3], parts[4], parts[1]);
		sm._destination = parts[0];
		sm._extension = Arrays.copyOfRange(parts, 5, parts.length);
		sm._payload = new SmCborBuffer(payload);
		return(sm);
	}

	/**
	 * topic: replyTo/channel/api[/messageId[/extension...]]; an empty replyTo takes the replyTo argument
	 */
	public static SystemMessage fromRiriString(String topic, String riri, String replyTo) {
		String[] tokens = topic.split("/");
		// Needs at least three tokens.
		SystemMessage sm = new SystemMessage(null, tokens[2], null, tokens[0].isEmpty() ? replyTo : tokens[0]);
		// A "dest:chan" second token sets both destination and channel.
		if(tokens[1].contains(":")) sm.setDestination(tokens[1]);
		else sm.setChannel(tokens[1]);
		// A message id of "id", in any case, counts as none: "/app/get/id/x" has no id but has
		// extension x.
		if((tokens.length > 3) && (!tokens[3].equalsIgnoreCase("id"))) sm.setMessageId(tokens[3]);
		if(tokens.length > 4) sm.setTopicExtension(Arrays.copyOfRange(tokens, 4, tokens.length));
		if(riri != null) RiriUtilities.ririToCbor(riri, sm._payload);
		return(sm);
	}

	public String getTopic() {
		StringBuilder topic = new StringBuilder();
		for(String part : new String[] {_destination, _replyTo, _channel, _api, _messageId}) topic.append(part == null ? "*" : part).append("/");
		for(String part : _extension) topic.append(part).append("/");
		return(topic.substring(0, topic.length() - 1));
	}

	public SmCborBuffer getPayload() {
		return(_payload);
	}

	public String getChannel() {
		return(_channel);
	}

	public String getApi() {
		return(_api);
	}

	public String getMessageId() {
		return(_messageId);
	}

	public String getReplyTo() {
		return(_replyTo);
	}

	public void setChannel(String channel) {
		_channel = channel;
	}

	public void setApi(String api) {
		_api = api;
	}

	public void setMessageId(String messageId) {
		_messageId = messageId;
	}

	public void setReplyTo(String replyTo) {
		_replyTo = replyTo;
	}

	public void setDestination(String destination) {
		// Needs a ':', and only the first one splits, so "a:b:c" gives destination a and channel
		// "b:c".
		String[] parts = destination.split(":", 2);
		_destination = parts[0];
		_channel = parts[1];
	}

	public void setTopicExtension(String[] extension) {
		_extension = extension;
	}

	public boolean isSync() {
		return(_messageId != null);
	}

	public SystemMessage syncReplyFrom(String from, String api) {
		// Keeps the message id and goes back to this message's replyTo, so a waiting
		// sendSyncSmToCell picks it up; the payload starts empty.
		return(new SystemMessage(_replyTo, api, _messageId, from));
	}

	public void setError() {
		_api = "error";
	}

	public void setError(String text) {
		setError();
		// Appends after any payload already written.
		_payload.put(text);
	}

	public void setError(String text, int code) {
		setError();
		_payload.startOmap("error");
		_payload.put("error", text);
		_payload.put("code", code);
		_payload.end();
	}

	public boolean isError() {
		return("error".equals(_api));
	}

	public SmOmap nextOmap() {
		return(_payload.getOmap());
	}

	public byte[] nextBytes() {
		return(_payload.getByteArray());
	}

	public String printNextCbor() {
		Object next = _payload.getObject();
		StringBuffer text = new StringBuffer();
		if(next instanceof SmOmap) ((SmOmap)next).printToBuffer(text, 50, 2);
		else text.append(next);
		return(text.toString());
	}

	public void add(Map<String, Object> map) {
		_payload.put(map);
	}
}
