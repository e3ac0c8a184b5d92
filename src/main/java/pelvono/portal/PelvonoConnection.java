/*
 * Wraps one Paho MQTT client for a portal. connect and subscribeBasic set it up, and publish sends
 * a message's topic and CBOR payload. Each incoming message is rebuilt with
 * SystemMessage.fromTopic and passed to the portal's receive. Failures are logged through the
 * portal, not thrown.
 */
package pelvono.portal;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import pelvono.sm.SystemMessage;

/**
 * A portal's connection to the cell's MQTT bus; each arriving message goes to its portal.
 */
public class PelvonoConnection implements MqttCallback {
	public String _nodeName;
	private PelvonoAppPortal _portal;
	private MqttClient _client;

	public PelvonoConnection(PelvonoAppPortal portal) {
		_portal = portal;
	}

	public void connect(String broker) {
		try {
			// A random client id per connect keeps two portals with the same node name from taking
			// over each other's session; MemoryPersistence keeps no state on disk.
			_client = new MqttClient(broker, _nodeName + "_" + UUID.randomUUID(), new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			// With a clean session, no subscriptions or queued messages survive a reconnect.
			options.setCleanSession(true);
			_client.setCallback(this);
			_client.connect(options);
		} catch(MqttException e) {
			_portal.logError(e);
		}
	}

	public void subscribeBasic(String filter, int qos) {
		try {
			_client.subscribe(filter, qos);
		} catch(MqttException e) {
			_portal.logError(e);
		}
	}

	public boolean publish(SystemMessage sm) {
		try {
			_client.publish(sm.getTopic(), sm._payload.toByteArray(), 1, false);
			return(true);
		} catch(MqttException e) {
			_portal.logError(e);
			return(false);
		}
	}

	public void close() {
		try {
			_client.disconnect();
			_client.close();
		} catch(MqttException e) {
			_portal.logError(e);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		_portal.logError("connection lost: " + cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		_portal.receive(SystemMessage.fromTopic(topic, message.getPayload()));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
