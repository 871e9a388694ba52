package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.req.LogDeviceRequest;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.drivers.RemoteECR;
import net.garvetra.tso.hw.print.drivers.impl.IRetailRequest;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import stubs.backend.BackendStandIn;

/**
 * The kiosk's background jobs (receipt queue, order-status updates, catalog refresh, telemetry and device logging, print
 * server) against the back-end stand-in, through the managers as Main joins them.
 */
public class BackgroundJobsTest extends KioskJobsBase {

	private void editConfig(String from, String to) throws Exception {
		File f = new File(Main.configPath, "main.xml");
		String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(from, xml.contains(from));
		Files.write(f.toPath(), xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private static Object dbValue(String sql, String param) throws Exception {
		try (Connection c = TerminalDatabase.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private static Object awaitDbValue(String sql, String param, Object expected) throws Exception {
		Object v = null;
		for (int i = 0; i < 150; i++) {
			v = dbValue(sql, param);
			if (expected.equals(v))
				break;
			Thread.sleep(100);
		}
		return v;
	}

	@Test
	public void receiptQueuedWhileTheSenderIsDownIsSentOnceItRunsAgain() throws Exception {
		startPays();
		PaysManager pays = module(PaysManager.class);
		String number = payChocolateByCash(BigDecimal.ONE, new BigDecimal("100.00"));
		awaitOrder(number);

		// the kiosk goes down with the receipt asked for but not yet sent: it stays in the queue
		pays.stopModule();
		pays.sendEReceiptToEmail(number, "later@example.org");
		Thread.sleep(500);
		assertTrue(backend.getReceipts().isEmpty());
		assertEquals(0, dbValue("select status from api_receipts where order_number=?", number));

		pays.startModule();
		List<JsonObject> receipts = backend.getReceipts();
		for (int i = 0; i < 150 && receipts.isEmpty(); i++) {
			Thread.sleep(100);
			receipts = backend.getReceipts();
		}
		assertEquals(1, dbValue("select status from api_receipts where order_number=?", number));
		assertEquals(1, receipts.size());
		assertEquals(number, receipts.get(0).get("order_number").getAsString());
		assertEquals("later@example.org", receipts.get(0).get("email").getAsString());

		// a receipt the back-end refuses (an order it doesn't know) is given up, not sent again and again
		pays.sendEReceiptToEmail("NO-SUCH-ORDER", "x@example.org");
		assertEquals(2, awaitDbValue("select status from api_receipts where order_number=?", "NO-SUCH-ORDER", 2));
		assertEquals(1, backend.getReceipts().size());
	}

	@Test
	public void orderStatusChangedAtTheBackendReachesTheTerminal() throws Exception {
		startPays();
		PaysManager pays = module(PaysManager.class);
		// (the status updater's first round, as it starts, is over before the sale)
		Thread.sleep(500);
		String number = payChocolateByCash(BigDecimal.ONE, new BigDecimal("100.00"));
		assertEquals(3, awaitOrder(number).get("order_status_id").getAsInt());

		// the shop marks the order completed (4, a final status) at the back-end
		synchronized (backend) {
			backend.getOrders().get(number).addProperty("order_status_id", 4);
		}
		// the status updater checks open orders as it starts, then once a minute: restart it
		pays.stopModule();
		pays.startModule();
		assertEquals(4, awaitDbValue("select server_order_status from api_orders where order_number=?", number, 4));
	}

	@Test
	public void catalogChangedAtTheBackendIsDownloadedAgainWithItsNewTime() throws Exception {
		startPays();
		ShopManager shop = module(ShopManager.class);
		int items = shop.getTotalItems();

		// the back-end's catalog gets a new item and its update time moves on
		JsonObject data;
		try (InputStream in = BackendStandIn.class.getResourceAsStream(BackendStandIn.DEFAULT_DATA)) {
			data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		JsonObject snacks = null;
		for (JsonElement c : data.getAsJsonObject("catalog").getAsJsonArray("categories"))
			if ("Snacks".equals(c.getAsJsonObject().get("title").getAsString()))
				snacks = c.getAsJsonObject();
		JsonObject offer = snacks.getAsJsonArray("offers").get(0).getAsJsonObject().deepCopy();
		offer.addProperty("id", "2099");
		offer.addProperty("name", "Oat cookies");
		offer.addProperty("price", "140.00");
		offer.add("barcodes", new JsonArray());
		snacks.getAsJsonArray("offers").add(offer);
		long newTime = (System.currentTimeMillis() / 1000 + 3600) * 1000;
		int port = Integer.parseInt(module(PosConfiguration.class).getShop().getSystemUrl().replaceAll(".*:(\\d+)/.*", "$1"));
		backend.stop();
		backend = new BackendStandIn(data, newTime);
		backend.start(port);

		// the kiosk checks the back-end's update time as its shop starts (after the night reboot)
		shop.stopModule();
		shop.startModule();
		assertEquals(newTime, shop.getLastTimeUpdate().getTime());
		assertEquals(items + 1, shop.getTotalItems());
		List<String> names = new ArrayList<>();
		for (DtoShopItem item : shop.getAllItems(0, 100))
			names.add(item.getName());
		assertTrue(names.toString(), names.contains("Oat cookies"));
	}

	@Test
	public void deviceInfoTelemetryAndDeviceEventsReachTheBackend() throws Exception {
		startPays();
		start(new ServerNotificator(), new TelemetryAndMaintananceManager());
		int device = module(PosConfiguration.class).getShop().getDeviceId();

		// at start the notificator tells the back-end what the device is
		JsonObject info = null;
		for (int i = 0; i < 100 && info == null; i++) {
			Thread.sleep(100);
			info = backend.getDeviceInfo(device);
		}
		assertNotNull("no device info", info);

		// device events go out in order; one equal to the event just before it is not sent again
		ServerNotificator notificator = module(ServerNotificator.class);
		notificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error, "paper out");
		notificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.warning_mode, LogDeviceRequest.Condition.error, "paper out");
		notificator.addNotification(LogDeviceRequest.Source.printer, LogDeviceRequest.Event.normal_mode, LogDeviceRequest.Condition.ok);
		// (the program's own start-up warnings, such as a device without a model, go out too)
		List<JsonObject> mine = new ArrayList<>();
		for (int i = 0; i < 100 && mine.size() < 2; i++) {
			Thread.sleep(100);
			mine.clear();
			for (JsonObject e : backend.getDeviceLog())
				if ("printer".equals(e.get("source_slug").getAsString()) && !"Initialization error".equals(String.valueOf(e.get("additional_data").isJsonNull() ? null : e.get("additional_data").getAsString())))
					mine.add(e);
		}
		assertEquals(mine.toString(), 2, mine.size());
		assertEquals("warning_mode", mine.get(0).get("event_slug").getAsString());
		assertEquals("error", mine.get(0).get("condition_slug").getAsString());
		assertEquals("paper out", mine.get(0).get("additional_data").getAsString());
		assertEquals("normal_mode", mine.get(1).get("event_slug").getAsString());

		// telemetry ping: without a coffee machine it is reported off
		module(TelemetryAndMaintananceManager.class).sendTelemetryData(Arrays.asList("door_open"));
		info = backend.getDeviceInfo(device);
		assertTrue(info.toString(), info.has("last_ping"));
		assertEquals(info.toString(), "off", info.getAsJsonObject("telemetry").get("status").getAsString());
		assertTrue(info.toString(), info.getAsJsonObject("telemetry").toString().contains("door_open"));
	}

	/**
	 * The print server of a kiosk whose fiscal printer is shared with the key "secret".
	 */
	private PrintServer startSharedPrintServer() throws Exception {
		editConfig("<printer driver=\"ConsolePrinter\" isEnabled=\"true\"/>",
				"<printer driver=\"ConsolePrinter\" isEnabled=\"true\" fiscal=\"true\" share=\"true\"><cloud paper=\"true\"><key>"
						+ Utils.encrypt("secret".getBytes(StandardCharsets.UTF_8)) + "</key></cloud></printer>");
		startShop();
		sharedServer = new PrintServer();
		start(sharedServer);
		return sharedServer;
	}

	private PrintServer sharedServer;

	/**
	 * Ends the print server's queue thread before the next test: the database clears an interrupt that reaches the
	 * thread inside a query, and a thread left running would print the next test's jobs too.
	 */
	@After
	public void endQueueThread() throws Exception {
		if (sharedServer == null)
			return;
		Field f = PrintServer.class.getDeclaredField("queueProcessor");
		f.setAccessible(true);
		Thread queue = (Thread) f.get(sharedServer);
		while (queue != null && queue.isAlive()) {
			queue.interrupt();
			queue.join(100);
		}
	}

	/** The first of the print server's two ports that was free. */
	private static int portOf(PrintServer server) throws Exception {
		Field bound = PrintServer.class.getDeclaredField("port");
		bound.setAccessible(true);
		return bound.getInt(server);
	}

	/**
	 * Kiosk B's RemoteECR driver with the shared key, given A's address instead of scanning the local network for it.
	 */
	private static RemoteECR remoteECRTo(int port) throws Exception {
		RemoteECR b = new RemoteECR(new XmlPrinter());
		for (Object[] f : new Object[][] { { "apiKey", "secret" }, { "remoteAddress", "127.0.0.1" }, { "remotePort", port } })
			Utils.setPrivelegedValue(b, RemoteECR.class.getDeclaredField((String) f[0]), f[1]);
		return b;
	}

	@Test
	public void printServerPrintsAJobReceivedOverItsSocket() throws Exception {
		PrintServer server = startSharedPrintServer();
		int port = portOf(server);

		// kiosk B sells an item with VAT 20 % and one without VAT; its RemoteECR driver with the same key (given
		// A's address here instead of scanning the local network for it) sends the receipt to A
		BasketModel basket = basket();
		for (String offer : new String[] { "1003", "1001" })
			basket.addItem(module(ShopManager.class).getItemDetails(offer), BigDecimal.ONE);
		PaysManager pays = module(PaysManager.class);
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), basket.getTotalAmount());
		FiscalPrinter.FiscalReceipt receipt = pays.createFiscalReceipt(paid);
		RemoteECR b = remoteECRTo(port);
		capturePrinter();
		b.printDocument(b.openFiscalDocument(false, paid.getAcceptedCash(), CurrencyManager.getMainCurrency(),
				FiscalPrinter.PaymentType.cash, receipt));
		String viaServer = printed();
		// the fiscal data come from A's driver
		assertEquals("0000000001", b.getFiscalNumber());
		assertEquals("12345678", b.getRegistryNumber());

		// A prints them with the tax codes it sells them under itself
		printCashReceipt(paid, receipt, new HashMap<>());
		List<String> itself = vatLines(printed().substring(viaServer.length()));
		assertEquals(2, new HashSet<>(itself).size());
		assertEquals(itself, vatLines(viaServer));

		// a request without the shared key is refused
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/getStatus?api_key=wrong&external_order_id=1").openConnection();
		assertEquals(400, conn.getResponseCode());
	}

	@Test
	public void printServerPrintsADiscountedLineOfSeveralUnitsAtItsSum() throws Exception {
		RemoteECR b = remoteECRTo(portOf(startSharedPrintServer()));
		// 2 x 120.00 less 20.00 off the line
		FiscalPrinter.FiscalReceipt receipt = new FiscalPrinter.FiscalReceipt(Arrays.asList(new FiscalPrinter.SaleItem("Still water 0.5 l",
				new BigDecimal("120.00"), new BigDecimal("2"), 1, new FiscalPrinter.Discount(new BigDecimal("20.00")))), null, null, null);
		capturePrinter();
		b.printDocument(b.openFiscalDocument(false, new BigDecimal("220.00"), CurrencyManager.getMainCurrency(),
				FiscalPrinter.PaymentType.cash, receipt));
		assertTrue(printed(), printed().matches("(?s).*ИТОГ *=220\\.00.*"));
	}

	@Test
	public void printServerGoesOnPastAReceiptWithoutAPaymentAmount() throws Exception {
		PrintServer server = startSharedPrintServer();
		// a receipt that names no amount paid, queued before a receipt paid in cash
		IRetailRequest noAmount = new IRetailRequest();
		noAmount.external_order_id = "1";
		IRetailRequest cash = new IRetailRequest();
		cash.external_order_id = "2";
		cash.cash_amount = 1.5;
		for (IRetailRequest r : new IRetailRequest[] { noAmount, cash }) {
			IRetailRequest.OrderItem tea = new IRetailRequest.OrderItem();
			tea.name = "Tea";
			tea.price = 1.5;
			tea.quantity = BigDecimal.ONE;
			r.purchase = new IRetailRequest.Purchase();
			r.purchase.products = new ArrayList<>(Arrays.asList(tea));
			server.doCreate(r);
		}
		// the paid one is printed all the same
		waitFor(() -> server.doGetStatus(cash).result.fd != null);
	}

	/** The VAT lines of a printed text. */
	private static List<String> vatLines(String printed) {
		List<String> vat = new ArrayList<>();
		for (String line : printed.split("\n"))
			if (line.contains("НДС"))
				vat.add(line.trim());
		return vat;
	}
}
