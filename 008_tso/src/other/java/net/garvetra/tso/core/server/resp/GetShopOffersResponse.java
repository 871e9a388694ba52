/*
 * Empty class that, unlike the other response classes here, does not extend BaseResponse.
 */
package net.garvetra.tso.core.server.resp;

public class GetShopOffersResponse {
}
