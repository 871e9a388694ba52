/*
 * Single-item stock remainder correction for a channel. The four annotated fields become the
 * command's parameters, and CorrectionAddResponse is the expected reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CorrectionAddResponse;

@PipoRequestCommand(url = "storage/remainder/correction-add")
public class CorrectionAddRequest extends BaseChannelRequest {
    /**
     * The only field marked ommitable, held as a nullable Integer.
     */
    @PipoRequestField(name = "modified_option_id", ommitable = true)
    public Integer modified_option_id;
    @PipoRequestField(name = "offer_id")
    public int offer_id;
    /**
     * The quantity is sent as the caller's string, unchanged.
     */
    @PipoRequestField(name = "quantity")
    public String quantity;
    @PipoRequestField(name = "reason_id")
    public int reason_id;

    public CorrectionAddRequest(int channelId, Integer modified_option_id, int offer_id, String quantity, int reason_id) {
        super(CorrectionAddResponse.class, channelId);
        this.modified_option_id = modified_option_id;
        this.offer_id = offer_id;
        this.quantity = quantity;
        this.reason_id = reason_id;
    }
}
