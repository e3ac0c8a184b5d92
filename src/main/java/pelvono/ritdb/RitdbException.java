/*
 * Checked exception that wraps a cause, such as an SQLException from openDb.
 */
package pelvono.ritdb;

public class RitdbException extends Exception {

	public RitdbException(Throwable cause) {
		super(cause);
	}
}
