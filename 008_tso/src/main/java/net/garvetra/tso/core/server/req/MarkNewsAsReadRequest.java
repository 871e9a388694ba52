/*
 * Marks the user's news as read; the key and user id go to BasePipoRequest and the reply is read
 * as a plain BaseResponse.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "news/set-as-readed-by-user")
public class MarkNewsAsReadRequest extends BasePipoRequest {
    public MarkNewsAsReadRequest(String apiKey, long userId) {
        super(BaseResponse.class, apiKey, userId);
    }
}
