/*
 * Requests one page of a user's event feed. It extends BasePipoRequest and takes the auth token
 * and user id straight from the caller.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.UserEventsResponse;

@PipoRequestCommand(url = "ajax/action_lenta/get_events")
public class GetUserEventsRequest extends BasePipoRequest {
    @PipoRequestField(name = "page")
    public int page;
    @PipoRequestField(name = "pageSize")
    public int pageSize;

    public GetUserEventsRequest(String authToken, long userId, int page, int pageSize) {
        super(UserEventsResponse.class, authToken, userId);
        // Page and page size are stored without range checks, so zero or negative values go into
        // the request unchanged.
        this.page = page;
        this.pageSize = pageSize;
    }
}
