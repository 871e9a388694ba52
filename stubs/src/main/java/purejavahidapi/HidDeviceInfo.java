// Stand-in for the HID library: what the system reports about one HID device.
package purejavahidapi;

public class HidDeviceInfo {
	private final String path;
	private final String manufacturer;
	private final String product;

	HidDeviceInfo(String path, String manufacturer, String product) {
		this.path = path;
		this.manufacturer = manufacturer;
		this.product = product;
	}

	public String getPath() {
		return path;
	}

	public String getManufacturerString() {
		return manufacturer;
	}

	public String getProductString() {
		return product;
	}
}
