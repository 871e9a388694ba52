package net.garvetra.tso.core;

import com.google.gson.Gson;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.req.SendCheckRequest;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.models.orders.NewOrdersCountModel;

import org.apache.commons.codec.binary.Base64;

public class PaysManager implements AppModule {
	@UiAutowire(requiredOnStart = false)
	private ShiftManager shiftManager;
	
	@UiAutowire
	private PosConfiguration config;
	
	@UiAutowire
	private TransactionManager transactionManager;

	@UiAutowire
	private NotificationManager notificationManager;
	
	/**
	 * Groups: 2 is an optional one-character prefix before a dash, 3 is the year, 4 and 5 are the
	 * two-digit month and day, and 6 to 8 are three numeric parts. Only a full match of the whole
	 * id is accepted.
	 */
	private static final Pattern orderNumberPatter = Pattern.compile("((\\w)\\-)?(\\d+)\\-(\\d{2})(\\d{2})\\-(\\d+)\\-(\\d+)\\-(\\d+)");

    ArrayList<XmlPayMethod> result = new ArrayList<XmlPayMethod>();


	
	/** Encode order number from pays server into short order number */
	public static String encodeNewOrder(String orderId) {
		Matcher matcher = orderNumberPatter.matcher(orderId);
		if(!matcher.matches())
			throw new IllegalArgumentException("Incorrect order id: "+orderId);
		
		int shiftIndex = 0;
		if(matcher.group(1) != null && !matcher.group(1).isEmpty()) {
			// Counts shifts from the prefix letter, so "A" is 0 and "B" is 1.
			shiftIndex = matcher.group(1).charAt(0) - 'A';
		}
		
		int year = Integer.parseInt(matcher.group(3));
		int month = Integer.parseInt(matcher.group(4));
		int day = Integer.parseInt(matcher.group(5));
		
		int mPart = Integer.parseInt(matcher.group(6));
		int cPart = Integer.parseInt(matcher.group(7));
		int oPart = Integer.parseInt(matcher.group(8));
		int mRange = 1000000;
		int cRange = 100000;
		int oRange = 100000;
	
		// From 2016 to 2099
		int yearRange = 84;
		int monthRange = 12;
		int dayRange = 31;
		int shiftRange = 15;
		
		// Each weight is the product of the ranges of all lower fields, so the fields form one
		// mixed-radix number with shift as the lowest digit. The 1l factor forces long arithmetic.
		// mWeight alone is about 4.69e15, which would overflow int.
		BigInteger mWeight = BigInteger.valueOf(1l*cRange*oRange*yearRange*monthRange*dayRange*shiftRange);
		BigInteger cWeight = BigInteger.valueOf(1l*oRange*yearRange*monthRange*dayRange*shiftRange);
		BigInteger oWeight = BigInteger.valueOf(1l*yearRange*monthRange*dayRange*shiftRange);
		BigInteger yearWeight = BigInteger.valueOf(1l*monthRange*dayRange*shiftRange);
		BigInteger monthWeight = BigInteger.valueOf(dayRange*shiftRange);
		BigInteger dayWeight = BigInteger.valueOf(shiftRange);
		
		// Each field is taken modulo its range so it stays below its radix. Wider parts lose their
		// high digits: an m part of 1234567 is stored as 234567.
		BigInteger[] adds = new BigInteger[] {
				mWeight.multiply(BigInteger.valueOf(mPart%mRange)),
				cWeight.multiply(BigInteger.valueOf(cPart%cRange)),
				oWeight.multiply(BigInteger.valueOf(oPart%oRange)),
				yearWeight.multiply(BigInteger.valueOf((year-16)%yearRange)),
				monthWeight.multiply(BigInteger.valueOf((month-1)%monthRange)),
				dayWeight.multiply(BigInteger.valueOf((day-1)%dayRange)),
				BigInteger.valueOf(shiftIndex%shiftRange)	
		};
		
		BigInteger result = BigInteger.ZERO;
		for(BigInteger n:adds) {
			result = result.add(n);
		}
		
		// Setting bit 72 fixes the byte length. The packed value is at most
		// 1e6*1e5*1e5*84*12*31*15 - 1, about 4.687e21, which is below 2^72 (about 4.722e21). With
		// bit 72 set, toByteArray always returns 10 bytes, and the number itself fits in the low
		// 72 bits.
		result = result.setBit(72);
		byte[] bytes = result.toByteArray();
		// Keeps the low 9 bytes and drops the byte holding the marker bit. That gives 72 bits,
		// which Base64 turns into exactly 12 characters with no padding.
		bytes = Arrays.copyOfRange(bytes, bytes.length-9, bytes.length);
		try {
			// The "%" prefix marks the short form. Every JVM must support ASCII, so the bare "%"
			// fallback is not expected to be returned.
			return "%"+new String(Base64.encodeBase64(bytes), "ASCII");
		} catch (UnsupportedEncodingException e) {
			return "%";
		}
	}
	
	public static class ClearAmount {
		private Currency currency;
		private BigDecimal clearAmount;
		private BigDecimal commission;
		
		public ClearAmount(Currency currency, BigDecimal clearAmount, BigDecimal commission) {
			this.clearAmount = clearAmount;
			this.commission = commission;
			this.currency = currency;
		}

		public BigDecimal getClearAmount() {
			return clearAmount;
		}

		public BigDecimal getCommission() {
			return commission;
		}
		
		public Currency getCurrency() {
			return currency;
		}
	}
	
	public static class RequiredAmount {
		private Currency currency;
		private BigDecimal requiredAmount;
		private BigDecimal commission;
		
		public RequiredAmount(Currency currency, BigDecimal requiredAmount, BigDecimal commission) {
			this.currency = currency;
			this.requiredAmount = requiredAmount;
			this.commission = commission;
		}

		public Currency getCurrency() {
			return currency;
		}

		public BigDecimal getRequiredAmount() {
			return requiredAmount;
		}

		public BigDecimal getCommission() {
			return commission;
		}
	}
	
	public static class OrderIssueResult {
		private long internalId;
		private IssueBillContext result;
		
		public OrderIssueResult(long internalId, IssueBillContext result) {
			this.internalId = internalId;
			this.result = result;
		}
	}

	/**
	 * Polls the server every minute for orders created since the start of today. It raises one
	 * notification per order that is not in a final status and not yet in the new-orders model.
	 */
	private class GetNewOrdersFromServerThread extends Thread {
		DateFormat fmt= DateFormat.getDateInstance(DateFormat.SHORT);
		NumberFormat amountFt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
		Date today = new Date();
		ScreenNavigator navi;
		NewOrdersCountModel newOrdersModel;
		
		public GetNewOrdersFromServerThread() {
			super("New Order synchronization thread");
			try {
				// Formatting and reparsing with the short date format strips the time of day,
				// giving local midnight.
				today = fmt.parse(fmt.format(new Date()));
			} catch (ParseException e) {
				today = new Date(new Date().getTime()-36000);
			}
		}



		@Override
		public void run() {
			try {
			
				while(Main.isStarting()) {
					Thread.sleep(1000);
				}

				navi = Main.findService(ScreenNavigator.class);
				newOrdersModel = (NewOrdersCountModel) MainFrame.findModel("newOrdersCountModel");

				// A TransactionException from any poll leaves this loop, so polling stops for the
				// life of the thread.
				while(!isInterrupted()) {
					System.out.println( "Get server orders");
					ShopOrdersResponse response = (ShopOrdersResponse) transactionManager.sendRequest(new GetShopOrdersRequest(PaysManager.this.getProfileId(),new ArrayList<Integer>(), null, null, null, today ,null, 30, 0,null));

					if (response.result.orders != null){
						for (OrderStatusResponse.OrderInfo orderInfo: response.result.orders) {
							// The containsKey check stops the same order from being notified again
							// on later polls.
							if(!PaysManager.this.getFinalOrderStatuses().contains(orderInfo.orderStatus.id) && !newOrdersModel.containsKey(orderInfo.order_number) )
							{
								System.out.println("add new order to list " + orderInfo.order_number);
								newOrdersModel.addNewOrder(orderInfo.order_number);


								Double amount = 0.0;
								try {
									// If the sum is missing or cannot be parsed, the notification
									// shows an amount of 0.
									amount  = Double.valueOf(orderInfo.sum);
								} catch (Exception ignored) {
									//pass
								}

								String text = "Новый заказ "+orderInfo.order_number+"\n" + "Сумма " + amountFt.format(amount);
								notificationManager.replaceNotification(new NotificationManager.Notification(
										new NotificationManager.Marker(0,false),
										text,
										true,
										new NotificationManager.MessageProcessor(click -> {
											System.out.println("popup click");
											navi.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(orderInfo.short_number, orderInfo.order_number));
											newOrdersModel.changeStatusToViewed(orderInfo.order_number);
										})
								));

							}
						}
					}
					Thread.sleep(60000);
				}
			} catch (InterruptedException | TransactionException e) {
			}

		}
	}
	
	/**
	 * Sends all api_orders rows with status 0 as one batch, together with order, refund and shift
	 * counters. It marks those rows as status 1 only after the server accepts the batch.
	 */
	private class SyncThread extends Thread {
		public SyncThread() {
			super("Order synchronization thread");
		}
					
		@Override
		public void run() {
			try {
				Gson gson = new Gson();
				while(Main.isStarting()) {
					Thread.sleep(1000);
				}
				
				while(!isInterrupted()) {
					int totalOrders = 0;
					int totalRefunds = 0;
					int shiftCheckCounter = 0;
					Map<Integer, String> orders = new HashMap<Integer, String>();					
					try(Connection connection = TerminalDatabase.getConnection();
						Statement stmt = connection.createStatement()) {
						try(ResultSet rs = stmt.executeQuery("select id, json from api_orders where status=0")) {
							while(rs.next()) {
								orders.put(rs.getInt(1), rs.getString(2));
							}
						}

						try(ResultSet rs2 = stmt.executeQuery("select count(1) from api_orders where type_id=1")) {
							if(rs2.next())
								totalOrders = rs2.getInt(1);
						}
						try(ResultSet rs2 = stmt.executeQuery("select count(1) from api_orders where type_id=3")) {
							if(rs2.next())
								totalRefunds = rs2.getInt(1);
						}
						try(ResultSet rs2 = stmt.executeQuery("select count(1) from api_orders where shift_id="+shiftManager.getShiftId())) {
							if(rs2.next())
								shiftCheckCounter = rs2.getInt(1);
						}
					} catch(SQLException e) {
						Main.logger.error("DB error in sync thread", e);
					}
					
					if(!orders.isEmpty()) {
						SyncOrdersRequest.SyncInfo syncInfo = new SyncOrdersRequest.SyncInfo(config.getShop().getDeviceId(), new SyncOrdersRequest.CounterInfo(totalOrders, 0, totalRefunds, 
								Utils.formatServerShortDateWithTZ(new Date())), new SyncOrdersRequest.ShiftInfo(shiftManager.getShiftId(), shiftCheckCounter), new ArrayList<>());
						for(String json:orders.values()) {
							SyncOrdersRequest.OrderInfo orderInfo = gson.fromJson(json, SyncOrdersRequest.OrderInfo.class);
							syncInfo.orders.add(orderInfo);
						}
						
						try {
							transactionManager.sendRequest(new SyncOrdersRequest(syncInfo));
						} catch(TransactionException e) {
							Main.logger.error("Error synchronizing orders",e);
							// On a failed send the rows keep status 0, so the same batch is
							// retried after 15 seconds.
							Thread.sleep(15000);
							continue;
						}

						try(Connection connection = TerminalDatabase.getConnection();
							PreparedStatement pstmt = connection.prepareStatement("update api_orders set status=? where id=?")) {
							pstmt.setInt(1, 1);
							// Only the ids read before the send are marked. Rows added meanwhile
							// stay at 0 for the next round.
							for(int id:orders.keySet()) {
								pstmt.setInt(2, id);
								pstmt.executeUpdate();
							}
						} catch(SQLException e) {
							Main.logger.error("DB error in sync thread", e);
						}
					}
					Thread.sleep(1000);
				}
			}catch(InterruptedException e) {/*NOP*/}
		}
	
	}
	
	/**
	 * Receipt statuses: 0 pending, 1 sent, 2 expired or failed, 3 retry.
	 */
	private class ReceiptThread extends Thread {
		private class ReceiptTask {
			private int id;
			private String orderNumber;
			private int type;
			private String target;
			private Date timeAdded;
			
			public ReceiptTask(int id, String orderNumber, int type, String target, Date timeAdded) {
				this.id = id;
				this.orderNumber = orderNumber;
				this.type = type;
				this.target = target;
				this.timeAdded = timeAdded;
			}
			
		}
		
		private ArrayList<ReceiptTask> tasks;
		
		public ReceiptThread() {
			super("API receipts sender");
		}

		@Override
		public void run() {
			try {
				while(Main.isStarting()) sleep(1000);
				tasks = new ArrayList<>();
				
				while(!isInterrupted()) {
					tasks.clear();
					try(Connection connection = TerminalDatabase.getConnection();
						PreparedStatement pstmt = connection.prepareStatement("select id, order_number, target_type, target, time_added from api_receipts where status=0")) {
						try(ResultSet rs = pstmt.executeQuery()) {
							while(rs.next()) {
								tasks.add(new ReceiptTask(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getString(4), new Date(rs.getTimestamp(5).getTime())));
							}
						}
						// Status 3 rows are reset to 0 only after the select. A retryable receipt
						// is therefore skipped in this pass and picked up in the next one.
						try (PreparedStatement pstmt1 = connection.prepareStatement("update api_receipts set status=0 where status=3")) {
							pstmt1.executeUpdate();
						}
					} catch(SQLException e) {
						Main.logger.error("Database error", e);
					}
					
					if(tasks.isEmpty()) {
						// Waiting on this thread's monitor lets a notify on it end the 5-second
						// pause early.
						synchronized(this) {
							wait(5000);
						}
					} else for(ReceiptTask t:tasks) {
						int newStatus = 0;
						
						// Receipts queued more than 24 hours ago (86400000 ms) are given up as
						// status 2 without sending.
						if(new Date().getTime()-t.timeAdded.getTime()>86400000) {
							newStatus = 2;
							updateReceiptStatus(newStatus, t.id);
						} else {
							try {
								// Marked as 1 before sending, so the row is not left pending while
								// the request is in progress.
								updateReceiptStatus(1, t.id);
								transactionManager.sendRequest(new SendCheckRequest(t.orderNumber, t.type==1?t.target:null, t.type==0?t.target:null));
								newStatus = 1;
							} catch(TransactionException e) {
								// Error code 100 is treated as retryable (status 3). Any other
								// error ends the receipt with status 2.
								if(e.getCode() == 100)
									newStatus = 3;
								else
									newStatus = 2;
								updateReceiptStatus(newStatus, t.id);
							}
						}
					}
				}
			} catch(InterruptedException e) {
				//NOP
			}
		}
		
		private void updateReceiptStatus(int newStatus, int id) {
			try(Connection connection = TerminalDatabase.getConnection();
				PreparedStatement p = connection.prepareStatement("update api_receipts set status=? where id=?")) {
				p.setInt(1, newStatus);
				p.setInt(2, id);
				p.executeUpdate();
			}  catch(SQLException e) {
				Main.logger.error("Database error", e);
			}
		}
	}

}
