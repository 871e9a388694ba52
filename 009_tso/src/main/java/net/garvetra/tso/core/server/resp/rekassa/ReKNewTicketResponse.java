/*
 * Describes a ticket reply: identifiers, shift counters, the ticket data and links. Data.Ticket
 * reuses ReKNewTicketRequest's item, domain, amount, payment and date types. ErrorType and Command
 * list the values that errorType and command can hold, and ReKGetShiftsResponse and
 * ReKMoneyPlacementResponse reuse Links, Fdo, Command and ErrorType from here. toString covers
 * this class's own fields but not the inherited ones.
 */
package net.garvetra.tso.core.server.resp.rekassa;

import java.util.List;

import net.garvetra.tso.core.server.req.rekassa.ReKNewTicketRequest;

public class ReKNewTicketResponse extends ReKBaseResponse {
	public enum ErrorType {
		UNKNOWN_ID,
		INVALID_TOKEN,
		PROTOCOL_ERROR,
		UNKNOWN_COMMAND,
		UNSUPPORTED_COMMAND,
		INVALID_CONFIGURATION,
		SSL_IS_NOT_ALLOWED,
		INVALID_REQUEST_NUMBER,
		INVALID_RETRY_REQUEST,
		CANT_CANCEL_TICKET,
		OPEN_SHIFT_TIMEOUT_EXPIRED,
		INVALID_LOGIN_PASSWORD,
		INCORRECT_REQUEST_DATA,
		/**
		 * NOT_ENOUGH_CASH and BLOCKED share a line but are two separate constants.
		 */
		NOT_ENOUGH_CASH, BLOCKED,
		SERVICE_TEMPORARILY_UNAVAILABLE,
		UNKNOWN_ERROR
	}

	public enum Command {
		COMMAND_SYSTEM,
		COMMAND_TICKET,
		COMMAND_CLOSE_SHIFT,
		COMMAND_REPORT,
		COMMAND_NOMENCLATURE,
		COMMAND_INFO,
		COMMAND_MONEY_PLACEMENT,
		COMMAND_CANCEL_TICKET,
		COMMAND_AUTH,
		COMMAND_OPEN_SHIFT,
		COMMAND_RESERVED
	}

	public static class Data {
		public static class Ticket {
			public static class Operator {
				public Integer code;
			}
			
			public List<ReKNewTicketRequest.Item> items;
			public ReKNewTicketRequest.Domain domain;
			public ReKNewTicketRequest.Amount amounts;
			public ReKNewTicketRequest.DateTime dateTime;
			public Operator operator;
			public List<ReKNewTicketRequest.Payment> payments;
			public ReKNewTicketRequest.OperationType operation;
			/**
			 * A Long here, but a String on the outer response's offlineTicketNumber.
			 */
			public Long	offlineTicketNumber;
		}
		
		public Ticket ticket;
		public Command command;
	}

	/**
	 * self and cancel are each a Link holding only href, and either may be null.
	 */
	public static class Links {
		public static class Link {
			public String href;
		}
		
		public Link self;
		public Link cancel;
	}

	public static class Fdo {
		public String code;
		public String nameKk;
		public String nameRu;
		public String url;
	}

	public Integer id;
	public Command command;
	public String ticketNumber;
	public String qrCode;
	public String offlineTicketNumber;
	public Fdo fdo;
	public	Integer shiftNumber;
	public Integer shiftDocumentNumber;
	public Integer shiftMessageNumber;
	public String messageTime;
	public String requestTime;
	public Data data;
	public String status;
	/**
	 * Boxed, so null means the value was not set, which is distinct from false.
	 */
	public Boolean cancelable;
	public String cancelledBy;
	public Object operator;
	public Object extra;
	public ErrorType errorType;
	public String error;
	public String externalId;
	public Boolean offline;
	public Links links;
	

	@Override
	public String toString() {
		// Data, Fdo and Links do not override toString, so data, fdo and links print as default
		// object identities.
		return "ReKNewTicketResponse [id=" + id + ", command=" + command + ", ticketNumber=" + ticketNumber + ", qrCode=" + qrCode + ", offlineTicketNumber=" + offlineTicketNumber + ", fdo=" + fdo
				+ ", shiftNumber=" + shiftNumber + ", shiftDocumentNumber=" + shiftDocumentNumber + ", shiftMessageNumber=" + shiftMessageNumber + ", messageTime=" + messageTime + ", requestTime="
				+ requestTime + ", data=" + data + ", status=" + status + ", cancelable=" + cancelable + ", cancelledBy=" + cancelledBy + ", operator=" + operator + ", extra=" + extra + ", errorType="
				+ errorType + ", error=" + error + ", externalId=" + externalId + ", offline=" + offline + ", links=" + links + "]";
	}
	
	
}
