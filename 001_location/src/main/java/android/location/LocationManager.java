package android.location;

/**
 * Holds no state or behaviour; only a public no-argument constructor.
 */
public class LocationManager
{
	public LocationManager() {}
}
