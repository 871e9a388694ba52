/*
 * Response that carries id_user and api_key at top level, not under a result field.
 */
package net.garvetra.tso.core.server.resp;

public class PipoAuthResponse extends BaseResponse {

	public long id_user;
	public String api_key;
}
