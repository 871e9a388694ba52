// Stand-in for the HID library: lists the Linux hidraw devices from sysfs and writes reports to their device nodes.
package purejavahidapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PureJavaHidApi {
	private static final File SYS_HIDRAW = new File("/sys/class/hidraw");

	/**
	 * Each hidraw device with its HID_NAME split into manufacturer (first word) and product (the rest).
	 */
	public static List<HidDeviceInfo> enumerateDevices() {
		List<HidDeviceInfo> result = new ArrayList<>();
		File[] entries = SYS_HIDRAW.listFiles();
		if (entries == null)
			return result;
		for (File entry : entries) {
			try {
				for (String line : Files.readAllLines(new File(entry, "device/uevent").toPath(), StandardCharsets.UTF_8)) {
					if (line.startsWith("HID_NAME=")) {
						String name = line.substring(9).trim();
						int sp = name.indexOf(' ');
						result.add(new HidDeviceInfo("/dev/" + entry.getName(),
								sp < 0 ? name : name.substring(0, sp), sp < 0 ? "" : name.substring(sp + 1)));
					}
				}
			} catch (IOException e) {
				// device went away while listing
			}
		}
		return result;
	}

	public static HidDevice openDevice(HidDeviceInfo info) throws IOException {
		final FileOutputStream out = new FileOutputStream(info.getPath());
		return new HidDevice() {
			@Override
			public int setFeatureReport(byte[] data, int length) {
				try {
					out.write(data, 0, length);
					out.flush();
					return length;
				} catch (IOException e) {
					return -1;
				}
			}

			@Override
			public void close() {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		};
	}
}
