/*
 * Request for offer/enable-for-channel that sends channel_id from the base class and an offer_id
 * string; it is answered by a plain BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "offer/enable-for-channel")
public class EnableExistingOfferRequest extends BaseChannelRequest {

    public EnableExistingOfferRequest(int channelId, String offerId){
        super(BaseResponse.class,channelId);
        this.offerId=offerId;        
    }  
    
    @PipoRequestField(name = "offer_id")
    public String offerId;
}
