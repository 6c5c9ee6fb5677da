package app.compat.throwable;

import androidx.core.graphics.h_2;

import checks.NullChecks;
import platform.PlatformCompat;

public class ThrowableSuppressor extends PlatformCompat
{
	@Override
	public void addSuppressed(Throwable cause, Throwable exception)
	{
		// Both arguments are checked first, so a null fails here under its parameter name rather
		// than inside h_2.a.
		NullChecks.checkParameterNotNull(cause, "cause");
		NullChecks.checkParameterNotNull(exception, "exception");
		h_2.a(cause, exception);
	}
}
