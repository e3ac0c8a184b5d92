/*
 * Narrow portal view that the RITdb code uses to log errors and send sync messages.
 */
package pelvono.portal;

import pelvono.sm.SystemMessage;

public interface PelvonoAppPortalInterface {
	public void logError(String text);

	public SystemMessage sendSyncSmToCell(SystemMessage sm, String messageId);
}
