/*
 * Runs, inside its constructor, the analytics steps carried in one system message: it builds a
 * shared data frame, opens the portal connection, decodes the payload into tasks and runs them in
 * order.
 */
package pelvono.analysis;

import java.util.ArrayList;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class PelvonoAnalyticsTaskManager extends PelvonoAppPortal {
	private PelvonoDataFrame _workspace;
	private ArrayList<PelvonoAnalyticsTaskInterface> _tasks;
	
	public PelvonoAnalyticsTaskManager(SystemMessage sm, HashMap<String, String> map) {
		_tasks = new ArrayList<PelvonoAnalyticsTaskInterface>();
		_args = map;
		_workspace = new PelvonoDataFrame(this, _args);
		createConnection(_args); //open connection to _portal
		doTasks(sm.getPayload());
		_workspace.close();
	}

	private void doTasks(SmCborBuffer tasks) {
		SmOmap nextMap = tasks.getOmap();
		// The loop stops at the first null map from the payload.
		while(nextMap != null){
			_tasks.add(new PelvonoAnalyticsTask(nextMap));
			nextMap = tasks.getOmap();
		}
		// All tasks are decoded before any runs, and their boolean results are discarded, so a
		// false result never stops later tasks.
		_tasks.forEach((task) -> {task.executeTask(_workspace, this);});
		this.close();
	}
	


	@Override
	public void passSmToApp(SystemMessage msg) {
		
	}
	
}
