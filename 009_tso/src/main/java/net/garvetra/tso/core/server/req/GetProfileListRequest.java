/*
 * Parameterless request for the profile list command, with GetProfileListResponse as the expected
 * reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.GetProfileListResponse;

@PipoRequestCommand(url = "api/user/get-profile-list")
public class GetProfileListRequest extends BaseServerRequest {

	public GetProfileListRequest() {
		super(GetProfileListResponse.class);
	}
}
