// Stand-in for the HID library: an open HID device node.
package purejavahidapi;

public interface HidDevice {
	/**
	 * Sends a report of the given length; returns the bytes sent or -1.
	 */
	int setFeatureReport(byte[] data, int length);

	void close();
}
