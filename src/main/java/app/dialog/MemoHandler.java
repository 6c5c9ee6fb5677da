/*
 * Callback that takes one record plus a caller argument and returns a status code.
 */
package app.dialog;

public interface MemoHandler {
	public int process( Record obj, Object arg );
}
