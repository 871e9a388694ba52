/*
 * Builds a channel request for "ibonus/client/get" that carries one ident string; the caller's
 * flag decides which response class is expected back.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BonusInfoArrayResponse;
import net.garvetra.tso.core.server.resp.BonusInfoSingleResponse;

@PipoRequestCommand(url = "ibonus/client/get")
public class GetBonusInfoRequest extends BaseChannelRequest {
    @PipoRequestField(name="ident")
    public String ident;

    public GetBonusInfoRequest(int channelId, String ident, boolean isArrayExpected) {
        // The flag picks the response type: true passes BonusInfoArrayResponse to the base
        // constructor, false passes BonusInfoSingleResponse.
        super(isArrayExpected ? BonusInfoArrayResponse.class : BonusInfoSingleResponse.class, channelId);
        this.ident = ident;
    }
}
