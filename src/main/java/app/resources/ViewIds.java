/*
 * Holds three view ids as int constants, with no behaviour.
 */
package app.resources;

public final class ViewIds
{
	public static final int firstViewId  = 0x7f0900d0;

	public static final int secondViewId = 0x7f09017c;

	public static final int thirdViewId  = 0x7f0901c4;

}
