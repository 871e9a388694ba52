/*
 * Requests payment totals, grouped by incoming service, for a channel over a date range. Both
 * dates are sent as text, together with a fixed format field.
 */
package net.garvetra.tso.core.server.req;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.PaysStatResponse;

@PipoRequestCommand(url = "order/get-summary-by-services-in")
public class GetPaysStatRequest extends BaseChannelRequest {
    @PipoRequestField(name = "format")
    public String fmt = "Y-m-d";
    /**
     * A single static SimpleDateFormat is shared by every instance. Because SimpleDateFormat keeps
     * mutable state while formatting, each use is locked on it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @PipoRequestField(name = "start_date")
    public String from;
    @PipoRequestField(name = "end_date")
    public String to;

    public GetPaysStatRequest(int channelId, Date from, Date to) {
        super(PaysStatResponse.class, channelId);
        // Both dates are formatted unconditionally, so neither argument may be null.
        synchronized (dateFormat) {
            this.from = dateFormat.format(from);
            this.to = dateFormat.format(to);
        }
    }
}
