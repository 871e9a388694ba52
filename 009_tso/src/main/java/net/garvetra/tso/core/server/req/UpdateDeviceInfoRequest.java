/*
 * Builds a device-status request: the device's code and id plus nested beans for the operating
 * system, the application version, attached peripherals and an optional coffee-machine flushing
 * summary. Each field carries a name in its field annotation, and nested objects are also marked
 * as beans. The short constructor fills the core fields and groups the peripherals. The longer one
 * delegates to it and then attaches the summary.
 */
package net.garvetra.tso.core.server.req;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url="iretail/device/update-info")
public class UpdateDeviceInfoRequest extends BaseServerRequest {

	
	@PipoRequestField(name="device_code")
	public String deviceCode;
	
	@PipoRequestField(name="device_id")
	public int deviceId;
	
	@PipoRequestField(name="periphery")
	@PipoRequestBean
	public Devices devices;
	
	@PipoRequestField(name="operating_system")
	@PipoRequestBean
	public OsInfo osInfo;
	
	@PipoRequestField(name="application")
	@PipoRequestBean
	public AppInfo appInfo;

	@PipoRequestField(name="summary")
	@PipoRequestBean
	public CoffeeMachineFlushing summary;
	
	public UpdateDeviceInfoRequest(String deviceCode, int deviceId, AppInfo appInfo, 
			OsInfo osInfo, PrinterInfo printer, CashinInfo cashin, PinPadInfo pinpad) {
		super(BaseResponse.class);
		this.deviceId = deviceId;
		this.deviceCode = deviceCode;
		this.osInfo = osInfo;
		this.appInfo = appInfo;
		// The peripheral group is created only when at least one of printer, bill acceptor or pin
		// pad is given. With all three null, devices stays null rather than holding an empty
		// group, while a group built from one model still carries nulls for the other two.
		if (printer != null || cashin != null || pinpad != null) {
			this.devices = new Devices(printer, cashin, pinpad);
		}
	}
	
	public UpdateDeviceInfoRequest(String deviceCode, int deviceId, AppInfo appInfo, 
			OsInfo osInfo, PrinterInfo printer, CashinInfo cashin, PinPadInfo pinpad,
			CoffeeMachineFlushing summary) {
		// Runs the shorter constructor first, so all its rules apply, then sets summary; without
		// this constructor summary remains null.
		this(deviceCode, deviceId, appInfo, osInfo, printer, cashin, pinpad);
		this.summary = summary;
	}
	
	@PipoRequestBean
	public static class OsInfo {
		@PipoRequestField(name="title")
		public String title;
		@PipoRequestField(name="java")
		public String javaVersion;
		public OsInfo(String title, String javaVersion){
			this.title = title;
			this.javaVersion = javaVersion;
		}
	}
	
	@PipoRequestBean
	public static class AppInfo {
		@PipoRequestField(name="version")
		public String version;
		public AppInfo(String version) {
			this.version = version;
		}
	}
	
	@PipoRequestBean
	public static class Devices{
		@PipoRequestField(name="printer")
		@PipoRequestBean
		public PrinterInfo printer;
		@PipoRequestField(name="bill_acceptor")
		@PipoRequestBean
		public CashinInfo cashin;
		@PipoRequestField(name="pin_pad")
		@PipoRequestBean
		public PinPadInfo pinpad;
		public Devices(PrinterInfo printer, CashinInfo cashin, PinPadInfo pinpad) {
			this.printer = printer;
			this.cashin = cashin;
			this.pinpad = pinpad;
		}
	}
	
	@PipoRequestBean
	public static class PrinterInfo {
		@PipoRequestField(name="model")
		public String model;
		public PrinterInfo(String model) {
			this.model = model;
		}
	}
	
	@PipoRequestBean
	public static class PinPadInfo {
		@PipoRequestField(name="model")
		public String model;
		public PinPadInfo(String model) {
			this.model = model;
		}
	}
	
	@PipoRequestBean
	public static class CashinInfo {
		@PipoRequestField(name="model")
		public String model;
		public CashinInfo(String model) {
			this.model = model;
		}
	}

	/**
	 * <pre>
	 * {
	 *   "last_date_flush": "2020-04-26 09:00:49",
	 *   "next_date_flush": "2020-04-26 10:00:49",
	 *   "error_counter": 2,
	 *   "cup_counter": 14
	 * }
	 * </pre>
	 */
	@PipoRequestBean
	public static class CoffeeMachineFlushing {
		/**
		 * One formatter shared by every instance, producing a four-digit year, month and day, then
		 * 24-hour hours, minutes and seconds laid out as in the example above.
		 */
		public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		@PipoRequestField(name="last_date_flush")
		public String last_date_flush;
		
		@PipoRequestField(name="next_date_flush")
		public String next_date_flush;
		
		/**
		 * Both counters start at zero and no constructor sets them, so callers assign them after
		 * construction.
		 */
		@PipoRequestField(name="error_counter")
		public int error_counter = 0;
		
		@PipoRequestField(name="cup_counter")
		public int cup_counter = 0;
		
		
		public CoffeeMachineFlushing(Date last_date_flush, Date next_date_flush){
			// Each date is formatted only when present, so a null argument leaves the matching
			// string field null.
			if (last_date_flush != null)
			this.last_date_flush = sdf.format(last_date_flush);
			if (next_date_flush != null)
			this.next_date_flush = sdf.format(next_date_flush);
		}
	}
}
