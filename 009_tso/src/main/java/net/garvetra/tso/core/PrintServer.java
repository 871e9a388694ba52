/*
 * Runs an HTTP service that takes receipt orders from an outside host, stores them in the
 * external_receipts table, and prints them one at a time on the fiscal printer from a background
 * thread. preStartModule looks up the configuration, print manager and pays manager, and it must
 * run before startModule, which reads them. startModule binds the server and routes each request
 * through handle, which checks the api_key, builds a request object and calls doCreate,
 * doGetStatus or doCheckReady. doCreate inserts a row and notifies the PrintServer monitor.
 * QueueProcessor waits on that monitor for rows with status 0, prints each one through
 * PrintManager with itself as the listener, blocks until the success or error callback fires, and
 * then sets the row's status to 1 or 2.
 */
package net.garvetra.tso.core;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;
import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.drivers.impl.IRetailRequest;
import net.garvetra.tso.hw.print.drivers.impl.IRetailResponse;

import org.slf4j.Logger;

public class PrintServer implements AppModule {

	private static Logger logger = Main.logger;

	private static int broadcastPort = 38008;
	private static String broadcastAddress = "228.1.2.3";

	// зависимости
	private PosConfiguration config;

	/**
	 * Stays 0 until a server has been bound, and startModule reads 0 as "no port bound".
	 */
	private int port;
	private HTTPServer http;
	/**
	 * Decrypted from the printer's cloud settings and compared with the api_key query parameter on
	 * every route.
	 */
	private String apiKey;
	private PrintManager printManager;
	private PaysManager paysManager;
	private QueueProcessor queueProcessor;

	public PrintServer() {
	}

	@Override
	public void preStartModule() {
		// All three services must be set here, because startModule and the queue thread use them
		// without checking for null.
		config = Main.findService(PosConfiguration.class);
		printManager = Main.findService(PrintManager.class);
		paysManager = Main.findService(PaysManager.class);
	}

	@Override
	public void startModule() throws ConfigurationException {
		// готовимся начать печатать
		if (config.getPrinter() == null || !config.getPrinter().isShare())
			return;
		if (config.getPrinter().getCloudSettings() == null || config.getPrinter().getCloudSettings().getKey() == null) {
			logger.warn("Incorrect printer sharing settings");
			return;
		}
		// проверяем фискальный режим
		if (config.getPrinter().getFiscal() != Boolean.TRUE) {
			// This branch is taken whenever getFiscal() is not Boolean.TRUE, null included, so no
			// server and no queue thread are started.
			logger.warn("Can't start print server - printer is not in fiscal mode");
			return;
		}
		apiKey = new String(Utils.decrypt(config.getPrinter().getCloudSettings().getKey()));

		// Tries 53234 and then 53235. The first port where construction and start both succeed is
		// kept, and break ends the loop; an IOException is logged and the next port is tried.
		for (int i=53234; i<53236; i++) {
			try {
				http = new HTTPServer(i);
				http.start();
				HTTPServer.VirtualHost host = http.getVirtualHost(null);
				// POST only. The JSON body is parsed as IRetailRequest and passed to doCreate.
				host.addContext("/create", new HTTPServer.ContextHandler() {
					public int serve(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
						return handle(req, resp, new RequestHandler() {
							@Override
							public Object handle(Object body) { return doCreate((IRetailRequest)body); }
						}, IRetailRequest.class);
					}
				}, "POST");
				// A GET usually has no body, so handle fills the String fields from query
				// parameters; for example, ?external_order_id=A1 sets that field.
				host.addContext("/getStatus", new HTTPServer.ContextHandler() {
					public int serve(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
						return handle(req, resp, new RequestHandler() {
							@Override
							public Object handle(Object body) { return doGetStatus((IRetailRequest)body); }
						}, IRetailRequest.class);
					}
				}, "GET");
				// The parsed request is built but not used, because readiness needs no input.
				host.addContext("/checkReady", new HTTPServer.ContextHandler() {
					public int serve(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
						return handle(req, resp, new RequestHandler() {
							@Override
							public Object handle(Object body) { return doCheckReady(); }
						}, IRetailRequest.class);
					}
				}, "GET");
				// Bypasses handle and reports as {"status":true|false} whether api_key matches,
				// always with HTTP 200.
				host.addContext("/api", new HTTPServer.ContextHandler() {
					@Override
					public int serve(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
						Map<String, Object> r = new HashMap<>();
						r.put("status", apiKey.equals(req.getParams().get("api_key")));
						resp.send(200, new Gson().toJson(r));
						return 0;
					}
				}, "GET");

				// Set only after every context is registered, so a nonzero port means a fully
				// configured server.
				port = i;
				logger.info("Shared printing service was binded on port {}", port);
				break;
			} catch (IOException e) {
				logger.warn("Can't open http server on port "+i, e);
			}
		}
		if (port == 0) {
			throw new ConfigurationException("Can't bind http port on any port");
		}

		// The queue thread starts only once a port is bound; every earlier return leaves it null,
		// and stopModule checks for that.
		queueProcessor = new QueueProcessor();
		queueProcessor.start();
	}

	@Override
	public void stopModule() {
		if (http != null) {
			http.stop();
		}
		if (queueProcessor != null && queueProcessor.isAlive()) {
			queueProcessor.interrupt();
		}
	}

	/**
	 * Every route except /api goes through here. It checks the key, reads the body, builds an
	 * instance of requestClass, calls the handler and serializes what the handler returns.
	 * Failures become HTTP 400: a wrong key or an IllegalArgumentException gives "Incorrect
	 * request", and anything else gives "Internal error".
	 */
	private int handle(HTTPServer.Request req, HTTPServer.Response resp, RequestHandler handler, Class<?> requestClass) throws IOException {
		try {
			// проверяем ключ
			if (!apiKey.equals(req.getParams().get("api_key"))) {
				// Thrown before the body is read, so requests with a wrong key are never parsed or
				// logged in detail.
				throw new IllegalArgumentException("Incorrect API key");
			}
			logger.info("Incoming Shared printer request {}", req.getURI());

			// The body is copied in full into memory before it is decoded as UTF-8.
			ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream();
			if (req.getBody() != null) {
				// перекидываем данные в массив байтов
				int b;
				while ((b = req.getBody().read()) != -1) bodyBuf.write(b);
			}
			Object requestBody = null;
			if (bodyBuf.size() > 0) {
				String strBody = new String(bodyBuf.toByteArray(), "UTF-8");
				logger.debug("Request data: {}", strBody);
				// парсим json
				Gson gson = new Gson();
				requestBody = gson.fromJson(strBody, requestClass);
			} else {
				// забиваем поля класса по имени и типу
				for (Map.Entry<String, String> e: req.getParams().entrySet()) {
					// The instance is created lazily, so a request with no body and no parameters
					// passes null to the handler.
					if (requestBody == null) requestBody = requestClass.newInstance();
					try {
						// getField finds only public fields. Unknown parameter names are skipped
						// through NoSuchFieldException, and only String fields are assigned.
						Field f = requestClass.getField(e.getKey());
						if (f.getType() == String.class) {
							f.set(requestBody, e.getValue());
						}
					} catch (NoSuchFieldException ex) {}
				}
			}
			// обрабатываем
			Object result = handler.handle(requestBody);

			// A null result becomes an empty 200 response.
			if (result == null) {
				// не возвращаем ничего
				resp.send(200, "");
				return 0;
			}

			// Binary results send explicit headers first, then write the raw bytes to the body
			// stream.
			if (result instanceof byte[]) {
				// возвращаем бинарные данные
				resp.getHeaders().add("Content-Type", "application/octet-stream");
				resp.getHeaders().add("Content-length", Integer.toString(((byte[])result).length));
				resp.sendHeaders(200);
				resp.getBody().write((byte[])result);
			} else {
				// формируем json
				resp.getHeaders().add("Content-Type", "application/json");
				resp.send(200, new Gson().toJson(result));
			}
		} catch (IllegalArgumentException e) {
			logger.warn("Incorrect request from Vending host", e);
			resp.sendError(400, "Incorrect request");
		} catch (Exception e) {
			logger.warn("Error processing request from vending host", e);
			resp.sendError(400, "Internal error");
		}
		return 0;
	}

	/**
	 * Lets each route plug its own method into handle, which passes in the parsed body, or null.
	 */
	private interface RequestHandler {
		public Object handle(Object body);
	}

	/**
	 * Idempotent by external_order_id. An existing row returns its id without a second insert;
	 * otherwise the whole request is stored as JSON for the queue thread to parse later. The
	 * result carries the generated row id.
	 */
	public IRetailResponse doCreate(IRetailRequest request) {
		IRetailResponse result = null;
		try (Connection c = TerminalDatabase.getConnection()) {
			// Caught below and mapped to error code 310 with this message.
			if (request.external_order_id == null) throw new IllegalArgumentException("Отсутствует external_order_id");

			// проверяем есть ли
			try (PreparedStatement ps = c.prepareStatement("select id from external_receipts where external_id=?")) {
				ps.setString(1, request.external_order_id);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// Returns early, so the queue thread is not woken for a duplicate.
						return new IRetailResponse(true, new IRetailResponse.Result(rs.getInt(1), request.external_order_id));
					}
				}
			}

			// добавляем в очередь печати
			try (PreparedStatement ps = c.prepareStatement("insert into external_receipts (added_time, external_id, order_body) values (?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
				// Stored as epoch milliseconds.
				ps.setLong(1, new Date().getTime());
				ps.setString(2, request.external_order_id);
				ps.setString(3, new Gson().toJson(request));
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys()) {
					rs.next();
					result = new IRetailResponse(true, new IRetailResponse.Result(rs.getInt(1), request.external_order_id));
				}
			}
		} catch (SQLException e) {
			// A database failure is reported as code 500, with the SQL message in both text
			// fields.
			return new IRetailResponse(false, new IRetailResponse.Result(500, e.getMessage(), e.getMessage()));
		} catch (IllegalArgumentException e) {
			return new IRetailResponse(false, new IRetailResponse.Result(310, "incorrectParameterValue", e.getMessage()));
		}
		// разбудим поток, печатающий чеки
		synchronized (this) {
			// Wakes the queue thread from its wait(1000) on this same monitor, so the new row is
			// picked up at once rather than after the timeout.
			notifyAll();
		}
		return result;
	}

	public IRetailResponse doGetStatus(IRetailRequest request) {
		try (Connection c = TerminalDatabase.getConnection()) {
			if (request.external_order_id == null) throw new IllegalArgumentException("Отсутствует external_order_id");

			// The fiscal columns stay empty until the queue thread records a successful print.
			try (PreparedStatement ps = c.prepareStatement("select id, fn, rn, fd, fpd, inn, shift, receipt from external_receipts where external_id=?")) {
				ps.setString(1, request.external_order_id);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// getObject with an Integer cast keeps a null receipt or shift number as
						// null instead of 0. The arguments are passed in this order: id, external
						// id, receipt (column 8), inn (6), fn, rn, fd, fpd, shift (7).
						return new IRetailResponse(true, new IRetailResponse.Result(rs.getInt(1), request.external_order_id, (Integer) rs.getObject(8), rs.getString(6), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), (Integer)rs.getObject(7)));
					}
				}
			}
			// Code 321 means no row has this external id.
			return new IRetailResponse(false, new IRetailResponse.Result(321, "orderNotFound", "Чек не найден"));
		} catch (SQLException e) {
			return new IRetailResponse(false, new IRetailResponse.Result(500, "InternalError", e.getMessage()));
		} catch (IllegalArgumentException e) {
			return new IRetailResponse(false, new IRetailResponse.Result(310, "incorrectParameterValue", e.getMessage()));
		}
	}

	/**
	 * Reports ready, as both a boolean and 1 or 0, only when the printer status is ok, along with
	 * the count of rows still at status 0. A database error is only logged, and then the count is
	 * reported as 0.
	 */
	public IRetailResponse doCheckReady() {
		PrinterStatus status = printManager.getPrinterStatus();
		int queue = 0;
		try (Connection c = TerminalDatabase.getConnection()) {
			try (PreparedStatement ps = c.prepareStatement("select count(1) from external_receipts where status=0")) {
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						queue = rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Database error", e);
		}

		return new IRetailResponse(true, new IRetailResponse.Result(status == PrinterStatus.ok, status == PrinterStatus.ok ? 1 : 0, queue));
	}

	/**
	 * A single thread that handles one receipt at a time and acts as the listener for the very
	 * print it starts, so run and the callbacks coordinate through this object's monitor.
	 */
	private class QueueProcessor extends Thread implements PrintManager.ReceiptListener<PrintManager.ReceiptResult> {
		/**
		 * Holds either a ReceiptResult or a PrintException; null means the current print has not
		 * finished yet.
		 */
		private Object printResult;

		public QueueProcessor() {
			setName("Shared receipts processor");
		}

		@Override
		public void run() {
			try {
				// чтобы не мешать запуску, подождем, пока не запустится все
				while (Main.isStarting()) {
					Thread.sleep(2000);
				}

				// Any InterruptedException from sleep or wait, for example from stopModule, falls
				// through to the empty catch and ends the thread.
				while (!isInterrupted()) {
					int id = 0;
					IRetailRequest order = null;

					// проверяем очередь печати
					try (Connection c = TerminalDatabase.getConnection()) {
						// Reads all pending rows but uses only the first one the query returns.
						try (PreparedStatement ps = c.prepareStatement("select id, order_body from external_receipts where status=0")) {
							try (ResultSet rs = ps.executeQuery()) {
								if (rs.next()) {
									id = rs.getInt(1);
									order = new Gson().fromJson(rs.getString(2), IRetailRequest.class);
								}
							}
						}
					} catch (Exception e) {
						// A failure here, a JSON parse error included, pauses for 30 s and then
						// retries the same query.
						logger.error("Unexpected error in print queue", e);
						Thread.sleep(30000);
						continue;
					}
					if (order == null) {
						synchronized (PrintServer.this) {
							// Times out after 1 s, unless doCreate wakes it sooner.
							PrintServer.this.wait(1000);
						}
						continue;
					}

					logger.info("Printing external receipt {}...", order.external_order_id);

					// печатаем
					if (printManager.getPrinterStatus() != PrinterStatus.ok) {
						// The row stays at status 0 and is retried after 10 s.
						logger.warn("Cant't print external receipt, printer status is {}", printManager.getPrinterStatus());
						Thread.sleep(10000);
						continue;
					}
					if (!printManager.isInFiscalMode()) {
						logger.error("Printer is not in fiscal mode");
						// Ends the thread, so pending rows stay unprinted until the module is
						// started again.
						return;
					}

					// Reset before each print so that the wait below only ends on this receipt's
					// callback.
					printResult = null;
					FiscalPrinter.PaymentType payType;
					BigDecimal amount;
					// A non-zero card amount wins; otherwise a cash amount is used, even if it is
					// zero. For example, card 0 and cash 150.5 gives cash 150.50, and 99.999
					// rounds to 100.00.
					if (order.card_amount != null && order.card_amount.doubleValue() != 0.0) {
						payType = FiscalPrinter.PaymentType.card;
						amount = new BigDecimal(order.card_amount.doubleValue()).setScale(2, RoundingMode.HALF_EVEN);
					} else if (order.cash_amount != null) {
						payType = FiscalPrinter.PaymentType.cash;
						amount = new BigDecimal(order.cash_amount.doubleValue()).setScale(2, RoundingMode.HALF_EVEN);
					} else {
						logger.warn("External receipt {} has no payment amount", order.external_order_id);
						try (Connection c = TerminalDatabase.getConnection();
							 PreparedStatement ps = c.prepareStatement("update external_receipts set status=2, print_error=? where id=?")) {
							// A row with no amount is marked failed (status 2), so it is not
							// picked again.
							ps.setString(1, "No payment amount");
							ps.setInt(2, id);
							ps.executeUpdate();
						} catch (SQLException e) {
							logger.error("Database error while storing result! Printing server stopped!", e);
							return;
						}
						continue;
					}

					// если не заданы ни телефон, ни email, заполним хоть что-то
					if ((order.customer_email == null || order.customer_email.trim().isEmpty()) &&
						(order.customer_phone == null || order.customer_phone.trim().isEmpty())) {
						// When both contact fields are blank, a fixed fallback email is used so
						// the receipt still has a customer contact.
						order.customer_email = "noreply@vendor.example";
					}

					// готовим чек
					List<FiscalPrinter.SaleItem> saleItems = new ArrayList<>();
					if (order.purchase != null && order.purchase.products != null) {
						for (IRetailRequest.OrderItem item: order.purchase.products) {
							// A duty of 20 maps to 3, 10 to 2 and 0 to 1, each within 0.001. Any
							// other duty maps to 0, and a missing duty keeps 4.
							int taxCode = 4;
							if (item.getDuty() != null) {
								if (Math.abs(item.getDuty().doubleValue() - 20) < 0.001) {
									taxCode = 3;
								} else if (Math.abs(item.getDuty().doubleValue() - 10) < 0.001) {
									taxCode = 2;
								} else if (Math.abs(item.getDuty().doubleValue() - 0) < 0.001) {
									taxCode = 1;
								} else {
									taxCode = 0;
								}
							}
							FiscalPrinter.Discount discount = null;
							if (item.getDiscount() != null) {
								if (item.getDiscount().type == IRetailRequest.DiscountType.percent) {
									// A percent discount is truncated to an int, so 12.7 becomes
									// 12.
									discount = new FiscalPrinter.Discount(Integer.valueOf((int)item.getDiscount().value));
								} else {
									discount = new FiscalPrinter.Discount(new BigDecimal(item.getDiscount().value).setScale(2, RoundingMode.HALF_EVEN));
								}
							}
							saleItems.add(new FiscalPrinter.SaleItem(item.name, new BigDecimal(item.price).setScale(2, RoundingMode.HALF_EVEN), item.quantity, taxCode, discount));
						}
					}
					Map<String, String> fields = new HashMap<>();
					// Common fields supplied by the pays manager go into the print job's field
					// map.
					paysManager.fillCommonFields(fields);
					FiscalPrinter.FiscalReceipt receipt = new FiscalPrinter.FiscalReceipt(saleItems, null, order.customer_phone, order.customer_email);

					// Passes this as the listener; the while loop below also covers a callback
					// that arrives before wait starts, and spurious wakeups.
					printManager.printReceipt(config.getPrinter().getCloudSettings().isPaper(), amount, payType, receipt, fields, this);
					// ожидаем завершения
					synchronized (this) {
						while (printResult == null) wait();
					}

					// запоминаем
					try (Connection c = TerminalDatabase.getConnection()) {
						// printResult is only set by success or error, so one of these two
						// branches records the outcome.
						if (printResult instanceof PrintManager.ReceiptResult) {
							PrintManager.ReceiptResult r = (PrintManager.ReceiptResult)printResult;
							logger.info("Printing successfull. FD: {}, FPD: {}, receipt: {}", r.getFiscalDocument(), r.getFiscalSign(), r.getReceiptNumber());
							try (PreparedStatement ps = c.prepareStatement("update external_receipts set status=1, fn=?, rn=?, fd=?, fpd=?, inn=?, shift=?, receipt=? where id=?")) {
								// The fiscal number, registry number, INN and shift come from the
								// printer's current state, not from the receipt result.
								ps.setString(1, printManager.getFiscalNumber());
								ps.setString(2, printManager.getRegistryNumber());
								ps.setString(3, r.getFiscalDocument());
								ps.setString(4, r.getFiscalSign());
								ps.setString(5, printManager.getINN());
								ps.setObject(6, printManager.getFiscalShiftNumber());
								ps.setInt(7, r.getReceiptNumber());
								ps.setInt(8, id);
								ps.executeUpdate();
							}
						} else if (printResult instanceof PrintException) {
							logger.warn("Error printing external receipt", (PrintException)printResult);
							try (PreparedStatement ps = c.prepareStatement("update external_receipts set status=2, print_error=? where id=?")) {
								String msg = ((PrintException)printResult).getMessage();
								// The error message is cut to at most 256 characters, and a null
								// message is stored as null.
								ps.setString(1, msg == null ? null : (msg.length() > 256 ? msg.substring(0, 256) : msg));
								ps.setInt(2, id);
								ps.executeUpdate();
							}
						}
					} catch (SQLException e) {
						logger.error("Database error while storing result! Printing server stopped!", e);
						// A failure to record a result ends the thread, leaving that row pending.
						return;
					}
					// A short pause before polling for the next receipt.
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {

			}
		}

		@Override
		public void success(PrintManager.ReceiptResult result) {
			synchronized (this) {
				printResult = result;
				notifyAll();
			}
		}

		@Override
		public void error(PrintException exception) {
			synchronized (this) {
				printResult = exception;
				notifyAll();
			}
		}

	}

}
