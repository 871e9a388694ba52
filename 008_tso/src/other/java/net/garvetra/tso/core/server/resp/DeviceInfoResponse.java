/*
 * Response whose result holds a single own_orders flag.
 */
package net.garvetra.tso.core.server.resp;

public class DeviceInfoResponse extends BaseResponse {

	public DeviceInfo result;

	public static class DeviceInfo {
		public boolean own_orders;
	}

}
