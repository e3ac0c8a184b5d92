/*
 * Portal app listening on the "analytics" channel. A "rlindaToSql" command parses the query omap,
 * converts it to SQL and answers the sender synchronously. A "startTask" command hands the message
 * to a new task manager. Messages on other channels and any other commands are ignored.
 */
package pelvono.analysis;

import java.util.HashMap;

import rlinda2.RlindaSet;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class PelvonoAnalyticsExecutor extends PelvonoAppPortal {

	public PelvonoAnalyticsExecutor(SystemMessage sm, HashMap<String, String> map) {
		_args = map;
		_channel = "analytics";
		initConnection(map);
		_connection._nodeName = "analyticsExe";
		createConnection(null);
	}

	@Override
	public void passSmToApp(SystemMessage sm) {
		if(sm.getChannel().equalsIgnoreCase(_channel)){
			SmOmap map = sm.nextOmap();
			String cmd = map.getName();
			if(cmd.equals("rlindaToSql")){
				// The reply is created before parsing, so a parse or conversion failure still gets
				// an answer, marked with the error "bad".
				SystemMessage reply = sm.syncReplyFrom("admin", "sync");
				try {
					RlindaSet rlinda = RlindaSet.parse((SmOmap) map.get("query"));
					String result = rlinda.toSql();
					reply._payload.startOmap("query");
					reply._payload.put("sql", result);
					reply._payload.end();
				} catch (Exception e) {
					reply.setError("bad");
				}
				sendSmToCell(reply);
				return;
			}
			if(cmd.equals("startTask")) new PelvonoAnalyticsTaskManager(sm, _args);
		}
	}

}
