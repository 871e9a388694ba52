package android.location;

/**
 * Desktop stand-in of Android's location service: it holds no state and knows no location.
 */
public class LocationManager
{
	public static final String NETWORK_PROVIDER = "network";
	public static final String GPS_PROVIDER = "gps";

	public LocationManager() {}

	/**
	 * A desktop has no location provider, so there is never a last known fix.
	 */
	public Location getLastKnownLocation(String provider) {
		return null;
	}
}
