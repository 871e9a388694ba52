/*
 * Batch form of the stock remainder correction. This channel-scoped request sends a corrections
 * array of CorrectionItem beans, each with the same four fields as the single-item request, and
 * CorrectionAddMultipleResponse is the expected reply type.
 */
package net.garvetra.tso.core.server.req;

import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.CorrectionAddMultipleResponse;

@PipoRequestCommand(url = "storage/remainder/correction-add-multiple")
public class CorrectionAddMultipleRequest extends BaseChannelRequest {
    @PipoRequestArray
    @PipoRequestField(name = "corrections")
    public List<CorrectionItem> corrections = new ArrayList<>();

    public CorrectionAddMultipleRequest(int channelId, List<CorrectionItem> corrections) {
        super(CorrectionAddMultipleResponse.class, channelId);
        this.corrections = corrections;
    }

    @PipoRequestBean
    public static class CorrectionItem {
        /**
         * A boxed Integer so it can be null. It is the only field of the item marked ommitable.
         */
        @PipoRequestField(name = "modified_option_id", ommitable = true)
        public Integer modified_option_id;
        @PipoRequestField(name = "offer_id")
        public int offer_id;
        /**
         * The quantity is kept as a string and passed through without parsing or formatting.
         */
        @PipoRequestField(name = "quantity")
        public String quantity;
        @PipoRequestField(name = "reason_id")
        public int reason_id;

        public CorrectionItem(Integer modified_option_id, int offer_id, String quantity, int reason_id) {
            this.modified_option_id = modified_option_id;
            this.offer_id = offer_id;
            this.quantity = quantity;
            this.reason_id = reason_id;
        }
    }
}
