/*
 * Variant of GetBonusInfoRequest bound to the get-new command, always passing false as the
 * parent's third argument. The nested by-code request uses the same command, passes an empty ident
 * and adds an external_id field.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;

@PipoRequestCommand(url = "ibonus/client/get-new")
public class GetBonusInfoNewRequest extends GetBonusInfoRequest {
    public GetBonusInfoNewRequest(int channelId, String ident) {
        super(channelId, ident, false);
    }
    
    /**
     * The command annotation is repeated here with the same URL as the outer class.
     */
    @PipoRequestCommand(url = "ibonus/client/get-new")
    public static class GetBonusInfoByCodeRequest extends GetBonusInfoNewRequest {
        @PipoRequestField(name = "external_id")
        public String externalId;

        public GetBonusInfoByCodeRequest(int channelId, String externalId) {
            super(channelId, "");
            this.externalId = externalId;
        }
    }
}
