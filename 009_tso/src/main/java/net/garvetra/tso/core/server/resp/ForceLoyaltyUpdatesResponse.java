/*
 * Reply to forcing loyalty updates; it carries only the base status and message.
 */
package net.garvetra.tso.core.server.resp;

public class ForceLoyaltyUpdatesResponse extends BaseResponse {

public ForceLoyaltyUpdatesResponse() {
	super();
}


}
