/*
 * Parameterless request for the correction-reason reference command. The base class receives
 * GetCorrectionReasonResponse as the expected reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.GetCorrectionReasonResponse;

@PipoRequestCommand(url = "reference/get-correction-reason")
public class GetCorrectionReasonRequest extends BaseServerRequest {
    public GetCorrectionReasonRequest() {
        super(GetCorrectionReasonResponse.class);
    }
}
