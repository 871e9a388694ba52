/*
 * Response whose result is a single boolean outcome of a catalog check.
 */
package net.garvetra.tso.core.server.resp;

public class CatalogCheckResponse extends BaseResponse {

	public boolean result;

}
