/*
 * Models a reply with a user's name, phone and inner_id under result.
 */
package net.garvetra.tso.core.server.resp;

public class UserInfoResponse extends BaseResponse {
    public Info result;

    public static class Info {
        public String name;
        public String phone;
        public int inner_id;
    }
}
