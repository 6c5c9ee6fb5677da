package platform;

// Base of the shims that stand in for platform calls.
public abstract class PlatformCompat
{
	public abstract void addSuppressed(Throwable cause, Throwable exception);
}
