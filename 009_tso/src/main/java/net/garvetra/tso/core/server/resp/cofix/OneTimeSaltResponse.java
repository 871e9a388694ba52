/*
 * Holds a salt value together with the id that names it.
 */
package net.garvetra.tso.core.server.resp.cofix;

public class OneTimeSaltResponse {

	public String	saltId;
	public String	salt;
}
