/*
 * Carries one Long from the server as its result, which may be null.
 */
package net.garvetra.tso.core.server.resp;

public class ShopLastUpdateResponse extends BaseResponse {
    public Long result;
    // timestamp данных

}
