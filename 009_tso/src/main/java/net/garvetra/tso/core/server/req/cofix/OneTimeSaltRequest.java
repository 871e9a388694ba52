/*
 * Carries one establishment id for the request tagged "one-time-salt"; toString prints that id.
 */
package net.garvetra.tso.core.server.req.cofix;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;

@PipoRequestCommand(url="one-time-salt")
public class OneTimeSaltRequest {
	public String establishmentId;

	public OneTimeSaltRequest(String establishmentId) {
		this.establishmentId = establishmentId;
	}

	@Override
	public String toString() {
		return "OneTimeSaltRequest [establishmentId=" + establishmentId + "]";
	}
	
	
}
