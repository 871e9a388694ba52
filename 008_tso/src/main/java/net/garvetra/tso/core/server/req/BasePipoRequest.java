/*
 * Abstract base that adds an api_key string and an id_user long to a request; the constructor sets
 * both, together with the response type passed to BaseServerRequest.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestField;

public abstract class BasePipoRequest extends BaseServerRequest{

    public BasePipoRequest(Class<?> responseClass, String apiKey, long userId) {
        super(responseClass);
        this.apiKey = apiKey;
        this.userId = userId;
    }
    
    @PipoRequestField(name = "api_key")
    public String apiKey;
    
    @PipoRequestField(name = "id_user")
    public long userId;
    
}
