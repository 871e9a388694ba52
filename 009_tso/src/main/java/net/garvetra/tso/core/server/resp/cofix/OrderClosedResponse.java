/*
 * Reply for the order-closed command named in the annotation, adding an acceptance flag, points
 * rewarded and spent, and an error code with text.
 */
package net.garvetra.tso.core.server.resp.cofix;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;

@PipoRequestCommand(url="order-closed")
public class OrderClosedResponse extends BaseCofixSessionResponse {

	public Boolean accepted;
	public Integer	pointsReward;
	public Integer	pointsSpent;
	public Integer	errorCode;
	public String	errorText;

}
