/*
 * Refund outcome: a boxed acceptance flag with an error code and text.
 */
package net.garvetra.tso.core.server.resp.cofix;

public class RefundResponse {

	public Boolean	accepted;
	public Integer	errorCode;
	public String	errorText;

}
