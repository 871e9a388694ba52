/*
 * Response whose result holds only a profile_id.
 */
package net.garvetra.tso.core.server.resp;

public class GetChannelInfoResponse extends BaseResponse {

	public Result result;

	public static class Result {
		public int profile_id;
	}

}
