/*
 * Common fields for rekassa replies: code, message, an untyped meta value and url, all four
 * printed by toString.
 */
package net.garvetra.tso.core.server.resp.rekassa;

public class ReKBaseResponse {
	
	public String code;
	public String message;
	public Object meta;
	public String url;
	
	@Override
	public String toString() {
		return "ReKBaseResponse [code=" + code + ", message=" + message + ", meta=" + meta + ", url=" + url + "]";
	}
	

}
