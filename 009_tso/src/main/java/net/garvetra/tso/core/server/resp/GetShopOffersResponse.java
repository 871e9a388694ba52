package net.garvetra.tso.core.server.resp;

/**
 * No result field is declared, so nothing from the response body is mapped here.
 */
public class GetShopOffersResponse extends BaseResponse {
	//NOTE - неизвестно тело ответа
}
