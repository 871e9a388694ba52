/*
 * Asks for one page of a user's news: the API key and user id go to BasePipoRequest, while page
 * and pageSize are kept as public fields tagged "page" and "pageSize".
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.UserNewsResponse;

@PipoRequestCommand(url = "news/get-by-user")
public class GetUserNewsRequest extends BasePipoRequest {
    @PipoRequestField(name = "page")
    public int page;
    @PipoRequestField(name = "pageSize")
    public int pageSize;
    /**
     * Values are stored unchecked, so a zero or negative page or pageSize reaches the request as
     * given.
     */
    public GetUserNewsRequest(String apiKey, long userId, int page, int pageSize) {
        super(UserNewsResponse.class, apiKey, userId);
        this.page = page;
        this.pageSize = pageSize;
    }
}
