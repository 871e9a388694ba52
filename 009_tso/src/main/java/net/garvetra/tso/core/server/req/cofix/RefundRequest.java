/*
 * Names the establishment and order for the request tagged "refund"; the constructor leaves both
 * fields null for callers to set.
 */
package net.garvetra.tso.core.server.req.cofix;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;

@PipoRequestCommand(url="refund")
public class RefundRequest {
	
	public Integer establishmentId;
    public String orderId;
    
    public RefundRequest(String saltId, String authorizationToken, String salt){
    }

	@Override
	public String toString() {
		return "RefundRequest [establishmentId=" + establishmentId
				+ ", orderId=" + orderId + "]";
	}
    
}
