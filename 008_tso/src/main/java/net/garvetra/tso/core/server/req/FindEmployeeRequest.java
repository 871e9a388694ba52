/*
 * Cacheable request for employee/find by profile_id, optionally narrowed to one channel through
 * the array field conditions[channel_id]; it is answered by ShopEmployeesResponse.
 */
package net.garvetra.tso.core.server.req;

import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;

@PipoRequestCommand(url = "employee/find")
@PipoCacheable
public class FindEmployeeRequest extends BaseServerRequest {

    public FindEmployeeRequest(int profileId, Integer channelId) {
        super(ShopEmployeesResponse.class);
        this.profileId = profileId;
        // A null channelId leaves the list null; otherwise it becomes a one-element list, so 7
        // gives [7].
        if (channelId != null) {
            this.channelId = new ArrayList<>();
            this.channelId.add(channelId);
        }
    }

    @PipoRequestField(name = "profile_id")
    public int profileId;
    @PipoRequestArray
    @PipoRequestField(name = "conditions[channel_id]")
    public List<Integer> channelId;

}
