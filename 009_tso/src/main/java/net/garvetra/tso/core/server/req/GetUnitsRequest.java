/*
 * Asks "offer/get-units" for the unit list with no parameters, and the reply is read as
 * GetUnitsResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.GetUnitsResponse;

@PipoRequestCommand(url = "offer/get-units")
public class GetUnitsRequest extends BaseServerRequest {

    public GetUnitsRequest() {
        super(GetUnitsResponse.class);
    }
}
