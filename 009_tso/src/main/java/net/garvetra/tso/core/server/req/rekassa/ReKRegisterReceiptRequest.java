/*
 * Selects how a receipt is delivered. The base carries a RegisterType defaulting to WHATSAPP, and
 * two subclasses add a receiver object. Each receiver is created at field initialization and its
 * constructor fills it with a phone or an email.
 */
package net.garvetra.tso.core.server.req.rekassa;

public class ReKRegisterReceiptRequest {
	
	public enum RegisterType {WHATSAPP, EMAIL, PRINTER, DOWNLOAD, QR}
	
	public static class ReKRegisterWhatSapp extends ReKRegisterReceiptRequest {
		public static class PhoneReceiver {
			public String phone;
		}
		
		public PhoneReceiver receiver = new PhoneReceiver();
		
		public ReKRegisterWhatSapp(String phone) {
			super();
			this.receiver.phone = phone;
		}
		
		
	}
	
	public static class ReKRegisterEmail extends ReKRegisterReceiptRequest {
		public static class EmailReceiver {
			public String email;
		}
		
		public EmailReceiver receiver = new EmailReceiver();
		
		public ReKRegisterEmail(String email){
			super();
			this.receiver.email = email;
		}
	}
	
	public RegisterType type = RegisterType.WHATSAPP;
	
}
