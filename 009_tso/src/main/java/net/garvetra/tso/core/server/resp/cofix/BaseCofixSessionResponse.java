/*
 * Base for cofix replies: a boxed valid flag that may be null, plus error text.
 */
package net.garvetra.tso.core.server.resp.cofix;

public class BaseCofixSessionResponse {
	public Boolean	valid;
	public String	errorMessages;
}
