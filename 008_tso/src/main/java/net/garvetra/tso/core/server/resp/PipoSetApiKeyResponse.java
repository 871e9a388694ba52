/*
 * Response that carries only an api_key, at top level.
 */
package net.garvetra.tso.core.server.resp;

public class PipoSetApiKeyResponse extends BaseResponse {

	public String api_key;
}
