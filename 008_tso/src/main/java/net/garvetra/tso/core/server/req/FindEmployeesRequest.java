/*
 * Request for the same employee/find command as FindEmployeeRequest, but built on
 * BaseProfileRequest. It expresses the channel filter as an array of Condition beans, each holding
 * a channel_id.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

@PipoRequestCommand(url = "employee/find")
public class FindEmployeesRequest extends BaseProfileRequest {

    public FindEmployeesRequest(int profileId, int channelId) {
        super(ShopEmployeesResponse.class, profileId);
        // The channel is a primitive argument here, so conditions always holds exactly one
        // Condition.
        conditions = new Condition[]{new Condition(channelId)};
    }

    @PipoRequestBean
    public static class Condition {

        @PipoRequestField(name = "channel_id")
        public int channelId;

        public Condition(int channelId) {
            this.channelId = channelId;
        }
    }
    @PipoRequestArray
    public Condition[] conditions;
}
