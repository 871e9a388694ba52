/*
 * Asks for the user's unread news count; its only inputs, the key and user id, go straight to the
 * base class with UserUnreadNewsResponse as the reply type.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.resp.UserUnreadNewsResponse;

@PipoRequestCommand(url = "news/get-unread-count")
public class GetUserUnreadNewsCount extends BasePipoRequest {
    public GetUserUnreadNewsCount(String apiKey, long userId) {
        super(UserUnreadNewsResponse.class, apiKey, userId);
    }
}
