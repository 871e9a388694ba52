/*
 * Fetches the reference list of order payment statuses with no parameters. The class is marked
 * PipoCacheable and expects a PayStatusesResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.PayStatusesResponse;

@PipoRequestCommand(url="reference/get-order-payment-status")
@PipoCacheable
public class GetPayStatusesRequest extends BaseServerRequest {
    public GetPayStatusesRequest() {super(PayStatusesResponse.class);}
}
