package net.garvetra.tso.core;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.req.rekassa.ReKRegisterReceiptRequest;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class PaysManager implements AppModule {

	public static class StatusEntry {
		public Integer id;
		public String value;

		public StatusEntry(Integer id, String value) {
			super();
			this.id = id;
			this.value = value;
		}

		
	}
	
	private List<StatusEntry> orderStatusTitles = new ArrayList<>();
	private List<StatusEntry> payStatusTitles = new ArrayList<>();
	
	private XmlPayMethod onlineKaspiPayMethod;
	
	ArrayList<XmlPayMethod> result = new ArrayList<>(); 
	
	private class OrderStatusUpdaterThread extends Thread {
		@Override
		public void run() {
			try {
				// Polling waits until application start-up has finished, checking every 10
				// seconds.
				while (Main.isStarting()) {
					Thread.sleep(10000);
				}
				// The list starts with -2 so orders marked stale below are never polled again and
				// the IN clause is never empty. Only integers from the set are joined into the SQL
				// text.
				String inClause = "-2";
				for(int st : finalOrderStatuses) {
					inClause = inClause + "," + st;
				}
				while (!isInterrupted()) {
					List<String> orders = new ArrayList<>();
					try (
							Connection c = TerminalDatabase.getConnection();
							PreparedStatement pstmt = c.prepareStatement("select order_number, order_date from api_orders where (server_order_status is null "
									+ " or server_order_status not in (" + inClause + "))");
							ResultSet rs = pstmt.executeQuery();
							) {
						while (rs.next()) {
							orders.add(rs.getString(1));
						}
					} catch (SQLException e) {
						Main.logger.error("Database error", e);
					}
					if (!orders.isEmpty()) {
						for(String o : orders) {
							System.out.println("------- check order " + o);
							try {
								ShopOrdersResponse response = (ShopOrdersResponse) transactionManager.sendRequest(new GetShopOrdersRequest(profileId, Arrays.asList(config.getShop().getId()), o));
								// -1 means the server returned no matching order. Rows with -1
								// stay in the polling query because -1 is not in the final set.
								int statusId = -1;
								if (response.result.count > 0 && response.result.orders != null && response.result.orders.size() > 0) {
									statusId = response.result.orders.get(0).orderStatus.id;
								} 
								try (
										Connection c = TerminalDatabase.getConnection();
										) {
									if (statusId == -1) {
										Date orderDate = null;
										try(PreparedStatement pstmt = c.prepareStatement("select order_date from api_orders where order_number=?")) {
											pstmt.setString(1, o);
											try(ResultSet rs = pstmt.executeQuery()) {
												if (rs.next()) {
													orderDate = new Date(rs.getDate(1).getTime());
												} else {
													// The row was deleted after the list was read, so no
													// status is written. The connection is still closed
													// by try-with-resources.
													continue;
												}
											}
										}
										// orders unknown to the server for more than 25 hours get status -2
										if ((new Date().getTime() - orderDate.getTime()) > 25*60*60000) {
											statusId = -2;
										}
									}
									try(PreparedStatement pstmt = c.prepareStatement("update api_orders set server_order_status=? where order_number=?")) {
										System.err.println("1 Set status " + statusId + " for " + o);
										pstmt.setInt(1, statusId);
										pstmt.setString(2, o);
										pstmt.executeUpdate();
									}
								} catch (SQLException e) {
									Main.logger.error("Database error", e);
								}
							} catch (TransactionException e) {
								// On a transport failure the row is left unchanged and checked
								// again on the next pass.
								Main.logger.info("Error checking order " + o, e);
							}
						}
					}
					// One full pass over all open orders runs about once a minute.
					Thread.sleep(60000);
				}
			} catch (InterruptedException e) {
			}
		}
	}


	private TaxesResponse taxResponse;
	private ReceiptThread receiptThread;
	private int profileId;
	
	/**
	 * Orders whose server status is in this set are no longer polled.
	 */
	private final Set<Integer> finalOrderStatuses = new HashSet<>(Arrays.asList(8,3,4,7,16) );

	@UiAutowire private PosConfiguration config;
	@UiAutowire private TransactionManager transactionManager;
	@UiAutowire private PrintManager printManager;
	@UiAutowire(requiredOnStart = false) private ReKassaTransactionManager rekTransMan;
	
	private void addReceiptToQueue(String orderNumber, int targetType, String target) {
		try (
				Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("insert into api_receipts (order_number, status, target_type, target, time_added) values (?,0,?,?,?)");
				) {
			pstmt.setString(1, orderNumber);
			pstmt.setInt(2, targetType);
			pstmt.setString(3, target);
			pstmt.setTimestamp(4, new Timestamp(new Date().getTime()));
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		// notifyAll requires holding the receipt thread's monitor. The thread is woken even when
		// the insert failed.
		synchronized (receiptThread) {
			receiptThread.notifyAll();
		}
	}
	
	public void sendEReceiptToEmail(String orderNumber, String receiptEmail) {
		addReceiptToQueue(orderNumber, 0, receiptEmail);
	}
	
	public void sendEReceiptToPhone(String orderNumber, String receiptPhone) {
		// With an empty printer model the receipt goes straight through rekTransMan and is not
		// queued, so orderNumber is not used.
		if (printManager.getPrinterModel().equals("")) {
			rekTransMan.sendReceipt(ReKRegisterReceiptRequest.RegisterType.WHATSAPP, receiptPhone);
		} else {
			addReceiptToQueue(orderNumber, 1, receiptPhone);
		}
	}
	
	
	public TaxesResponse.Tax getTax(int id) {
		
		if (this.taxResponse != null && this.taxResponse.result != null && this.taxResponse.result.tax != null) {
			for(TaxesResponse.Tax t : this.taxResponse.result.tax) {
				if (t.id == id ) {
					return t;
				}
			}
		}
		
		// An unknown id or missing tax data yields a fresh Tax, never null.
		return new TaxesResponse.Tax();
	}

	public List<StatusEntry> getOrderStatusTitles() {
		return orderStatusTitles;
	}

	public void setOrderStatusTitles(List<StatusEntry> orderStatusTitles) {
		this.orderStatusTitles = orderStatusTitles;
	}

	public List<StatusEntry> getPayStatusTitles() {
		return payStatusTitles;
	}

	public void setPayStatusTitles(List<StatusEntry> payStatusTitles) {
		this.payStatusTitles = payStatusTitles;
	}



	/**
	 * Returns the number of deleted rows: 0 when nothing matched, the delete was not allowed, or a
	 * database error occurred.
	 */
	public int removeTempOrderFromDB(String orderNumber, boolean beforeCreateFinish) {
		int result = 0;
		Main.logger.debug("Removing updaid order from db {}", orderNumber);
				try (
						Connection c = TerminalDatabase.getConnection();
						) {
					Integer status = null;
					try(PreparedStatement pstmt = c.prepareStatement("select server_order_status from api_orders where order_number=?")) {
						pstmt.setString(1, orderNumber);
						try(ResultSet rs = pstmt.executeQuery()) {
							if (rs.next()) {
								// getInt returns 0 for SQL NULL, so status stays null only when no
								// row exists.
								status = rs.getInt(1);
							}
						}
					}
					// Without beforeCreateFinish, only orders with server status 1 are deleted.
					if ( (status != null && status == 1) || beforeCreateFinish) {
						try(PreparedStatement pstmt = c.prepareStatement("delete from api_orders where order_number=?")) {
							System.err.println("\u0441\u0442\u0430\u0442\u0443\u0441 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440 \u0438 \u043d\u0435 \u043e\u043f\u043b\u0430\u0447\u0435\u043d removeTempOrderFromDB");
							pstmt.setString(1, orderNumber);
							result = pstmt.executeUpdate();
						}
						
					}
				} catch (SQLException e) {
					Main.logger.error("Database error", e);
				}
				return result;
		
	}

	public XmlPayMethod getOnlineKaspiPayMethod() {
		return onlineKaspiPayMethod;
	}

}
