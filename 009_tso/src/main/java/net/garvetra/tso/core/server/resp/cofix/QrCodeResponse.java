/*
 * Reply to a QR code request that reuses the request's MenuItem and Discount types and adds
 * client, payment and message data. checkErrors and getFirstError both scan messages in order for
 * the first entry whose type is "error"; the first reports whether such an entry exists, and the
 * second returns its text.
 */
package net.garvetra.tso.core.server.resp.cofix;

import java.util.List;

import net.garvetra.tso.core.server.req.cofix.QrCodeRequest;

public class QrCodeResponse extends BaseCofixSessionResponse {

	public static class Message {
		public String	type;
		public Integer	code;
		public String	text;
	}

	public static class Client {
		public Integer	loyaltyPlantId;
		public String	customerName;
	}

	public static class Payment {
		public Double	amount;
		public Integer	transactionId;
		public String	type;
	}
	
	public boolean									accepted;
	public List<QrCodeRequest.MenuItem>											menuItems;
	/**
	 * Starts as an empty Client, so it is non-null unless assigned null.
	 */
	public Client									client = new Client();
	public Payment									payment;
	public List<QrCodeRequest.Discount>											discounts;
	public List<Message>							messages;
	public Boolean hasEverRewardedPoints;
	public Integer	maxPointsPercent;

	public boolean checkErrors() {
		if (messages == null || messages.isEmpty()) {
			return false;
		}
		
		for (Message msg: messages) {
			// Case-sensitive match, so a type of "Error" does not count.
			if (msg.type.equals("error")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null both when no error message exists and when the first error message has null
	 * text.
	 */
	public String getFirstError() {
		if (messages == null || messages.isEmpty()) {
			return null;
		}
		
		for (Message msg: messages) {
			if (msg.type.equals("error")) {
				return msg.text;
			}
		}
		return null;
	}
}
