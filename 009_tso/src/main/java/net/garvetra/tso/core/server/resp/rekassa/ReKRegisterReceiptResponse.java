/*
 * Same shape as ReKNewTicketResponse under another name, adding nothing.
 */
package net.garvetra.tso.core.server.resp.rekassa;

public class ReKRegisterReceiptResponse extends ReKNewTicketResponse {

	
	
}
