package net.garvetra.tso.core.server.req.rekassa;

public class ReKLoginRequest {
	
	public String number; //id ReKassa device - for log in
	public String password; // password of ReKassa device - for log in
	/**
	 * Masks the password so that logging the request never prints it.
	 */
	@Override
	public String toString() {
		return "ReKLoginRequest [number=" + number + ", password=***"
				+ "]";
	}
	
}
