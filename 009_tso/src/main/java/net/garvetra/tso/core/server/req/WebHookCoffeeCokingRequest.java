/*
 * Plain holder of an order's number, contact, offer, nullable readiness percent, webhook status
 * and error message.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.WebHooksSender;

public class WebHookCoffeeCokingRequest {
	public String orderNumber;
	public String contact;
	public String offerId;
	public Integer percentReady;
	public WebHooksSender.WebHookStatus status;
	public String errorMessage;
}
