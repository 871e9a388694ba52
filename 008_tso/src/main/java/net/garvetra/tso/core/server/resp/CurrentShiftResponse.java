/*
 * Response that describes the current shift: its id, number, status id, opening time and
 * activeShiftMoreOneDay flag, with STATUS_CREATED naming status value 3.
 */
package net.garvetra.tso.core.server.resp;

public class CurrentShiftResponse extends BaseResponse {

	public Result result;

	public static final int STATUS_CREATED = 3;

	public static class Result {
		public int id;
		public int number;
		public int status_id;
		public String time_opening;

		public boolean activeShiftMoreOneDay;
	}

}
