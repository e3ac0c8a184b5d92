/*
 * Contract for one analytics step, run against a shared frame with its manager.
 */
package pelvono.analysis;

public interface PelvonoAnalyticsTaskInterface {
	public boolean executeTask(PelvonoDataFrame frame, PelvonoAnalyticsTaskManager manager);
}
