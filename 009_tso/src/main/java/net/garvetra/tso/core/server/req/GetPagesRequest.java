/*
 * Profile-scoped request for the online-shop pages command with no fields of its own, answered by
 * GetPagesResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.GetPagesResponse;

@PipoRequestCommand(url = "online-shop/get-pages")
public class GetPagesRequest extends BaseProfileRequest {

	public GetPagesRequest(int profileId) {
		super(GetPagesResponse.class, profileId);
	}
}
