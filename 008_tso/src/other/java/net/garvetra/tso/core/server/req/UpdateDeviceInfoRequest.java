/*
 * Request holder for iretail/device/update-info that reports a device's code and id, with nested
 * beans for the application version, the operating system and attached peripherals. The
 * constructor takes the three peripheral beans separately and groups them into one Devices bean
 * tagged periphery. Each bean and field carries PipoRequestBean and PipoRequestField tags that
 * give its name; for example, cashin is tagged bill_acceptor and javaVersion is tagged java.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "iretail/device/update-info")
public class UpdateDeviceInfoRequest extends BaseServerRequest {

	@PipoRequestField(name = "device_code")
	public String deviceCode;

	@PipoRequestField(name = "device_id")
	public int deviceId;

	@PipoRequestField(name = "periphery")
	@PipoRequestBean
	public Devices devices;

	@PipoRequestField(name = "operating_system")
	@PipoRequestBean
	public OsInfo osInfo;

	@PipoRequestField(name = "application")
	@PipoRequestBean
	public AppInfo appInfo;

	public UpdateDeviceInfoRequest(String deviceCode, int deviceId, AppInfo appInfo, OsInfo osInfo, PrinterInfo printer,
								   CashinInfo cashin, PinPadInfo pinpad) {
		super(BaseResponse.class);
		this.deviceId = deviceId;
		this.deviceCode = deviceCode;
		this.osInfo = osInfo;
		this.appInfo = appInfo;
		// Devices is created only when at least one of printer, cashin or pinpad is non-null, and
		// stays null if all three are null. Once created it can still hold null members, for
		// example a printer with no cashin or pinpad.
		if (printer != null || cashin != null || pinpad != null) this.devices = new Devices(printer, cashin, pinpad);
	}

	@PipoRequestBean
	public static class Devices {

		@PipoRequestField(name = "printer")
		@PipoRequestBean
		public PrinterInfo printer;

		@PipoRequestField(name = "bill_acceptor")
		@PipoRequestBean
		public CashinInfo cashin;

		@PipoRequestField(name = "pin_pad")
		@PipoRequestBean
		public PinPadInfo pinpad;

		public Devices(PrinterInfo printer, CashinInfo cashin, PinPadInfo pinpad) {
			this.printer = printer;
			this.cashin = cashin;
			this.pinpad = pinpad;
		}
	}

	@PipoRequestBean
	public static class AppInfo {
		@PipoRequestField(name = "version")
		public String version;

		public AppInfo(String version) {
			this.version = version;
		}
	}

	@PipoRequestBean
	public static class OsInfo {
		@PipoRequestField(name = "title")
		public String title;

		@PipoRequestField(name = "java")
		public String javaVersion;

		public OsInfo(String title, String javaVersion) {
			this.title = title;
			this.javaVersion = javaVersion;
		}
	}

	/**
	 * PrinterInfo, CashinInfo and PinPadInfo share one shape: a single string tagged model.
	 */
	@PipoRequestBean
	public static class PrinterInfo {
		@PipoRequestField(name = "model")
		public String model;

		public PrinterInfo(String model) {
			this.model = model;
		}
	}

	@PipoRequestBean
	public static class CashinInfo {
		@PipoRequestField(name = "model")
		public String model;

		public CashinInfo(String model) {
			this.model = model;
		}
	}

	@PipoRequestBean
	public static class PinPadInfo {
		@PipoRequestField(name = "model")
		public String model;

		public PinPadInfo(String model) {
			this.model = model;
		}
	}

}
