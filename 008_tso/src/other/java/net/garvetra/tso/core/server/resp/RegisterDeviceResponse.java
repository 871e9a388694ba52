/*
 * Models a reply with device and channel ids, device_inner_id, and a type_slug drawn from the two
 * TypeSlug constants.
 */
package net.garvetra.tso.core.server.resp;

public class RegisterDeviceResponse extends BaseResponse {

    public enum TypeSlug {
        workplace_cashier,
        self_service_terminal
    }

    public static class Info {
        public int device_id;
        public TypeSlug type_slug;
        public int channel_id;
        public int device_inner_id;
    }

    public Info result;
}
