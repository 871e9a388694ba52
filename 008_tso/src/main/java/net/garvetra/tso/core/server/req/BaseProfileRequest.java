/*
 * Base that adds a profile_id field; its constructor is protected, so only subclasses or
 * same-package code can create instances.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestField;

public class BaseProfileRequest extends BaseServerRequest {

    @PipoRequestField(name = "profile_id")
    public int profileId;

    protected BaseProfileRequest(Class<?> clazz, int profileId) {
        super(clazz);
        this.profileId = profileId;
    }

    
}
