/*
 * Models a reply whose result links a record to related shop details: title, account_id, address,
 * inn, kpp, online URL, loyalty flag and channel.
 */
package net.garvetra.tso.core.server.resp;

public class ShopInfoResponse extends BaseResponse {
    public Result result;

    public static class Result {
        public int id;
        public int profile_id;
        public int related_id;
        public Info related;
    }

    public static class Info {
        public int id;
        public String title;
        public long account_id;
        public String address;
        public String inn;
        public String kpp;

        public String online_shop_url;
        public Loyalty loyaltySetting;
        public Channel channel;

    }

    public static class Channel {
        public int id;
        public int profile_id;
    }

    public static class Loyalty {
        public boolean enable;
    }

    /**
     * Shortcut to result.related. It throws NullPointerException if result is null and returns
     * null if related is null.
     */
    public Info getShopInfo () {
        return result.related;
    }
}
