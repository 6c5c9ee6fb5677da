package app.compat.throwable;

import checks.NullChecks;
import platform.PlatformCompat;

public class ThrowableSuppressor extends PlatformCompat
{
	@Override
	public void addSuppressed(Throwable cause, Throwable exception)
	{
		// Both arguments are checked first, so a null fails here under its parameter name rather
		// than inside Throwable.addSuppressed.
		NullChecks.checkParameterNotNull(cause, "cause");
		NullChecks.checkParameterNotNull(exception, "exception");
		cause.addSuppressed(exception);
	}
}
