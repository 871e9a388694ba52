/*
 * Models a reply with one offer's id, id_yml, purchase price, currency and stock count.
 */
package net.garvetra.tso.core.server.resp;

public class ShopOfferInfoResponse extends BaseResponse {
    public ShopOffer result;

    public static class ShopOffer {

        public int id;

        public String id_yml;

        //its digit with dot
        public String price_purchase; //продажная цена

        public int currency_id;

        /**
         * Boxed, so it can be null, unlike the int fields beside it.
         */
        public Integer countOnStore;


    }

}
