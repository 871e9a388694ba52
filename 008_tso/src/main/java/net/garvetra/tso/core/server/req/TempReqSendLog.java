/*
 * Request holder for api/admin/device/add-command-send-log that carries a device id and a begin
 * and end bound kept as fixed default strings.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "api/admin/device/add-command-send-log")
public class TempReqSendLog extends BaseServerRequest {

	@PipoRequestField(name = "device_id")
	public int deviceId;

	@PipoRequestField(name = "date_begin")
	public String dateBegin = "2016-12-11 09:34:00";
	@PipoRequestField(name = "date_end")
	public String dateEnd = "2016-12-13 12:00:00";

	/**
	 * Sets only deviceId, so both bounds keep their defaults unless a caller reassigns the public
	 * fields.
	 */
	public TempReqSendLog(int deviceId) {
		super(BaseResponse.class);
		this.deviceId = deviceId;
	}

}
