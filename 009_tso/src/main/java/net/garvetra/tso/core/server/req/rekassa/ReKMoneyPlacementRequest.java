/*
 * Records a cash deposit: the date-time and sum reuse ReKNewTicketRequest's types, and operation
 * defaults to the deposit constant.
 */
package net.garvetra.tso.core.server.req.rekassa;

public class ReKMoneyPlacementRequest {
	
	public ReKNewTicketRequest.DateTime datetime;
	/**
	 * MONEY_PLACEMENT_DEPOSIT - внесение
	 */
	public String operation = "MONEY_PLACEMENT_DEPOSIT";
	public ReKNewTicketRequest.Price sum;
	
	@Override
	public String toString() {
		return "ReKMoneyPlacement [dateTime=" + datetime + ", operation="
				+ operation + ", sum=" + sum + "]";
	}
	
}
