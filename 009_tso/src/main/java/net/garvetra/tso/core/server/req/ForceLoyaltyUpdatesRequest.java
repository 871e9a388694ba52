/*
 * Profile-scoped request for the sync-loyalty-settings command. It carries no fields beyond those
 * of BaseProfileRequest, is answered by ForceLoyaltyUpdatesResponse and is marked @PipoCacheable.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.ForceLoyaltyUpdatesResponse;

@PipoRequestCommand(url = "online-shop/sync-loyalty-settings")
@PipoCacheable
public class ForceLoyaltyUpdatesRequest extends BaseProfileRequest {

	public ForceLoyaltyUpdatesRequest(int profileId) {
		super(ForceLoyaltyUpdatesResponse.class, profileId);
	}
}
