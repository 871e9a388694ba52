/*
 * Login reply carrying serial number, id and token; toString overrides the base and prints only
 * these three fields, not the base fields.
 */
package net.garvetra.tso.core.server.resp.rekassa;

public class ReKLoginResponse extends ReKBaseResponse {
	public String serialNumber;
	public Integer id;
	public String token;
	
	
	@Override
	public String toString() {
		return "ReKLoginResponse [serialNumber=" + serialNumber + ", id=" + id + ", token=" + token + "]";
	}
}
