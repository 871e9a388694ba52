/*
 * Fetches bonus account information within one channel. The account identifier is a String bound
 * to the request name ident, and the channel id goes to BaseChannelRequest.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BonusInfoResponse;

@PipoRequestCommand(url = "client/get-info-by-channel")
public class GetBonusInfoRequest extends BaseChannelRequest{

    @PipoRequestField (name = "ident")  public String accountId;

    public GetBonusInfoRequest(int channelId, String accountId)
    {
        super(BonusInfoResponse.class, channelId);
        this.accountId = accountId;
    }
}
