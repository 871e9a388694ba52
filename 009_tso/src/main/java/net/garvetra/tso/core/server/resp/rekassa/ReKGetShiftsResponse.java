/*
 * Holds a list of shifts under _embedded, with paging counts in page and links typed as
 * ReKNewTicketResponse.Links. Each Shift carries counters, times kept as strings, and a ShiftData
 * of totals whose amounts reuse ReKNewTicketRequest.Price, DateTime and OperationType. Every list
 * here and Shift.data start as empty instances, so they are non-null unless assigned null.
 */
package net.garvetra.tso.core.server.resp.rekassa;

import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.core.server.req.rekassa.ReKNewTicketRequest;

public class ReKGetShiftsResponse extends ReKBaseResponse {
	public static class Embedded{
		public static class Shift{
			public static class ShiftData{
				
				public static class Markup{
					public ReKNewTicketRequest.Price sum;
					public int count;
					public ReKNewTicketRequest.OperationType operation;					
				}
				
				public static class Revenue{
					public ReKNewTicketRequest.Price sum;
					public boolean isNegative;
				}
				
				public static class Operation{
					public ReKNewTicketRequest.Price sum;
					public int count;
					public ReKNewTicketRequest.OperationType operation;					
				}				
				
				/**
				 * Per-operation ticket summary; payments starts empty while its Price fields start
				 * null.
				 */
				public static class TicketOperation{
					public List<Operation> payments = new ArrayList<>();
					
					public ReKNewTicketRequest.Price changeSum;
					public ReKNewTicketRequest.Price markupSum;
					public ReKNewTicketRequest.OperationType operation;
					public ReKNewTicketRequest.Price ticketsSum;
					public ReKNewTicketRequest.Price discountSum;
					public int offlineCount;
					public int ticketsCount;
					public int ticketsTotalCount;
				}
				
				public ReKNewTicketRequest.Price cashSum;
				public List<Markup> markups = new ArrayList<Markup>();
				public Revenue revenue;
				public ReKNewTicketRequest.DateTime	dateTime;
				public List<Operation> discounts = new ArrayList<Operation>();
				public List<Operation> operations = new ArrayList<Operation>();
				/**
				 * shiftNumber appears both here and on Shift, and nothing in this file ties the
				 * two together.
				 */
				public int shiftNumber;
				public List<Operation> totalResult = new ArrayList<>();
				public ReKNewTicketRequest.DateTime openShiftTime;
				public List<Operation> nonNullableSums = new ArrayList<>();
				public List<TicketOperation> ticketOperations = new ArrayList<>();
				public List<Operation> startShiftNonNullableSums = new ArrayList<>();				
			}			
			
			public int cashRegister;
		    public int shiftNumber;
		    public String openTime;
		    public String lastTime;
		    public String closeTime;
		    public String requestTime;
		    public int shiftTicketNumber;
		    public int shiftDocumentNumber;
		    public int shiftMessageNumber;
		    public boolean open;
		    public String offline;
		    /**
		     * Starts as an empty ShiftData, so its lists are non-null on a fresh Shift.
		     */
		    public ShiftData data = new ShiftData();
		}
		
		public List<Shift> shifts = new ArrayList<Shift>();
	}
	
	/**
	 * Paging counters, all int, so each reads 0 when unset.
	 */
	public static class Page{
		public int size;
		public int totalElements;
		public int totalPages;
		public int number;
	}
	
	public Embedded	_embedded;
	public ReKNewTicketResponse.Links	_links;
	public Page page;
	
	
	
	
}
