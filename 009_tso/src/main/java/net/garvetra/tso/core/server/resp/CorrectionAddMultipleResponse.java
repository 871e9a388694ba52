/*
 * Reply to adding several corrections at once; it carries only the base status and message.
 */
package net.garvetra.tso.core.server.resp;

@SuppressWarnings("unused")
public class CorrectionAddMultipleResponse extends BaseResponse {

	public CorrectionAddMultipleResponse() {
		super();
	}
}
