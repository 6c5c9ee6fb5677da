// Stand-in (stubs/): androidx.core.graphics.h_2 comes from a shrunk AndroidX build that no
// registry serves. Only the member that ThrowableSuppressor calls, doing that work itself.
package androidx.core.graphics;

public final class h_2
{
	// Attaches exception to cause as a suppressed exception.
	public static void a(Throwable cause, Throwable exception)
	{
		cause.addSuppressed(exception);
	}
}
