/*
 * Reply describing a device by an own_orders flag and a free-text description.
 */
package net.garvetra.tso.core.server.resp;

public class DeviceInfoResponse extends BaseResponse {

	public static class DeviceInfo {
		public boolean own_orders;
		public String description;
	}
	
	public DeviceInfo result;
}
