/*
 * Fetches language data with no parameters. The class is marked PipoNoAuth and PipoCacheable, and
 * the constructor only passes GetLocalizationResponse as the reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.GetLocalizationResponse;

@PipoCacheable
@PipoNoAuth
@PipoRequestCommand(url = "api/lang/get-lang-data")
public class GetLocalizationRequest extends BaseServerRequest {
    public GetLocalizationRequest() {
        super(GetLocalizationResponse.class);
    }
}
