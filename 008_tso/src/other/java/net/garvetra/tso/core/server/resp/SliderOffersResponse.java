/*
 * Models a reply with a list of offers. Each offer has a name, a string price and currency,
 * pictures, a url, and create and update times as strings.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class SliderOffersResponse extends BaseResponse {
    public Result result;

    public static class Offer {
        public int id;
        public String name;
        public String price;
        public List<Picture> pictures;
        public String url;
        public String time_create;
        public String time_update;
        public String currency_id;
    }


    public static class Picture {
        public String url;
        public String date_update;
    }

    public static class Result {
        public List<Offer> offers;
    }
}
