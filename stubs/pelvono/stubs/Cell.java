/*
 * Stand-in for the Pelvono cell: starts the cell's Moquette MQTT broker on the host and port of broker=,
 * makes the tmp directory, then creates each class named in apps= (comma separated) through its
 * (SystemMessage, HashMap) constructor with the same arguments; a line "quit" on standard input ends it.
 */
package pelvono.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Properties;

import io.moquette.broker.Server;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;

public class Cell {

	public static Server start(HashMap<String, String> args) throws Exception {
		URI broker = new URI(args.getOrDefault("broker", "tcp://localhost:1883"));
		Properties config = new Properties();
		config.setProperty("host", broker.getHost());
		config.setProperty("port", Integer.toString(broker.getPort()));
		config.setProperty("allow_anonymous", "true");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("telemetry_enabled", "false");
		config.setProperty("netty.mqtt.message_size", Integer.toString(256 * 1024 * 1024 - 1));
		Server server = new Server();
		server.startServer(config);
		GuruObject.createTmpDirectory(args);
		for(String app : args.getOrDefault("apps", "").split(",")) {
			if(!app.isEmpty()) Class.forName(app).getConstructor(SystemMessage.class, HashMap.class).newInstance(null, args);
		}
		return(server);
	}

	public static void main(String[] args) throws Exception {
		Server server = start(PelvonoAppPortal.parseArgs(args));
		System.out.println("cell started");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			if(line.trim().equals("quit")) {
				server.stopServer();
				System.exit(0);
			}
		}
	}
}
