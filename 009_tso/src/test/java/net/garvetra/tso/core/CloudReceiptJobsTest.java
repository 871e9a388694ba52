package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.google.gson.JsonObject;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.hopper.HopperManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.screens.ReKassaTester;
import net.garvetra.tso.ui.screens.ServiceMenuScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import stubs.rekassa.ReKassaStandIn;

/**
 * The service menu's cloud receipt tester: a sale fiscalised through the cloud register driver (ReKassaKZ) on the
 * cloud register stand-in, then the tester's buttons, as MainFrame builds its screen (under xvfb, not shown).
 */
public class CloudReceiptJobsTest extends ServiceJobsBase {

	private ReKassaStandIn cloud;

	@After
	public void stopCloud() {
		if (cloud != null)
			cloud.stop();
	}

	/** The cloud register in the test's copy of main.xml, on the stand-in; the modules started in Main's order. */
	private void startService() throws Exception {
		// the program's one login to the register is kept in statics: a new program has none
		for (String name : new String[] { "tokenBearer", "cashId" }) {
			java.lang.reflect.Field f = ReKassaTransactionManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		cloud = new ReKassaStandIn("KZ-0042", "secret", "key-1", "4321");
		int port = cloud.start(0);
		mainXml("<printer driver=\"ConsolePrinter\" isEnabled=\"true\"/>",
				"<printer driver=\"ReKassaKZ\" isEnabled=\"true\"><cloud><url>http://127.0.0.1:" + port + "</url><login>KZ-0042</login>"
						+ "<key>key-1</key><password>secret</password><cashPin>4321</cashPin></cloud></printer>");
		for (String name : new String[] { "core.NightRebooter", "core.InactivityTimer", "core.AbandonedCartManager",
				"core.IlluminationManager", "core.ServerNotificator", "core.PrintServer", "core.AcquiringManager",
				"core.HeaterManager", "core.SoftwareUpdater", "core.VideoPlayer",
				"core.TimerActivitiesManager", "core.TelemetryAndMaintananceManager",
				"core.CofixTransactionManager", "core.WebHooksSender" })
			joinIdle((AppModule) Class.forName("net.garvetra.tso." + name).getDeclaredConstructor().newInstance());
		joinIdle(new SoftDrinksManager(), new AlcoholManager(), new CreateTempOrderManager(), new CupDispenserManager(),
				new CoffeeMaker(), new TeaStationManager());
		setStarting(true);
		try {
			start(new VendingManager(), new ShopItemSkusManager(), new ShopManager(), new CurrencyManager(),
					new NotificationManager(), new PrintManager(), new PaysManager(), new ShiftManager(),
					new PasswordsManager(), new TextResources(), new ContentManager(), new SearchManager(), new WalletManager(),
					new CashInManager(), new HopperManager(), new ChangeDispenserManager(), new RelayBlockManager(),
					new LoyaltyManager(), new ReKassaTransactionManager(), UiResources.getInstance());
		} finally {
			setStarting(false);
		}
		Models.getInstance().createModels();
		screensConfiguration();
	}

	/** A basket paid in cash, its receipt fiscalised as the paid screen does; returns the printed receipt's fields. */
	private Map<String, String> sale() throws Exception {
		PaysManager pays = module(PaysManager.class);
		BasketModel basket = basket();
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("3"));
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), new BigDecimal("1000.00"));
		pays.commitOrder(paid.getOrderNumber());
		Map<String, String> fields = new HashMap<>();
		pays.fillPaymentContextFields(paid, fields);
		printCashReceipt(paid, pays.createFiscalReceipt(paid), fields);
		return fields;
	}

	/** The service menu of the shop's owner, through the PIN screen; its cloud register button clicked: the tester. */
	private ReKassaTester tester() throws Exception {
		ServiceMenuScreen menu = serviceMenu("1111");
		UiButton button = (UiButton) menu.getById("btn.rekassa");
		assertTrue(button.isVisible());
		SwingUtilities.invokeAndWait(button::doClick);
		verify(navigator).navigateTo(eq(TsoScreen.rekassaTest), any(NullContext.class));
		menu.leaveScreen();
		ReKassaTester[] tester = new ReKassaTester[1];
		SwingUtilities.invokeAndWait(() -> {
			tester[0] = new ReKassaTester();
			tester[0].showScreen(new NullContext());
		});
		return tester[0];
	}

	@Test
	public void saleReachesTheCloudRegisterAndTheTesterSendsItsReceipt() throws Exception {
		startService();
		Map<String, String> fields = sale();

		// the register kept the sale's ticket: 3 x 120.00 in cash, 1000.00 taken, 640.00 change
		assertEquals(1, cloud.getTickets().size());
		JsonObject ticket = cloud.getTickets().values().iterator().next();
		JsonObject request = ticket.getAsJsonObject("request");
		assertEquals("OPERATION_SELL", request.get("operation").getAsString());
		assertEquals("Still water 0.5 l", request.getAsJsonArray("items").get(0).getAsJsonObject()
				.getAsJsonObject("commodity").get("name").getAsString());
		JsonObject amounts = request.getAsJsonObject("amounts");
		assertEquals(360, amounts.getAsJsonObject("total").get("bills").getAsInt());
		assertEquals(0, amounts.getAsJsonObject("total").get("coins").getAsInt());
		assertEquals(1000, amounts.getAsJsonObject("taken").get("bills").getAsInt());
		assertEquals(640, amounts.getAsJsonObject("change").get("bills").getAsInt());
		// the printed receipt carries the register's ticket number
		assertEquals(ticket.getAsJsonObject("response").get("ticketNumber").getAsString(), fields.get("kkm.fp"));

		// the tester's receipt button: the last ticket's receipt sent by e-mail
		ReKassaTester tester = tester();
		SwingUtilities.invokeAndWait(((UiButton) tester.getById("btn.send.check"))::doClick);
		List<JsonObject> receipts = cloud.getReceipts();
		assertEquals(1, receipts.size());
		assertEquals(ticket.getAsJsonObject("response").get("id").getAsInt(), receipts.get(0).get("ticket").getAsInt());
		assertEquals("EMAIL", receipts.get(0).get("type").getAsString());
		assertEquals("tester@mail.example", receipts.get(0).getAsJsonObject("receiver").get("email").getAsString());
	}

	@Test
	public void taxOfAnItemIsTakenFromItsOwnSumNotFromTheCashTaken() throws Exception {
		startService();
		PaysManager pays = module(PaysManager.class);
		BasketModel basket = basket();
		basket.addItem(module(ShopManager.class).getItemDetails("1003"), BigDecimal.ONE);
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), new BigDecimal("1000.00"));
		printCashReceipt(paid, pays.createFiscalReceipt(paid), new HashMap<>());
		// 250.00 with VAT 20 % in it holds 41.67 of tax, whatever the cash taken
		JsonObject tax = cloud.getTickets().values().iterator().next().getAsJsonObject("request").getAsJsonArray("items")
				.get(0).getAsJsonObject().getAsJsonObject("commodity").getAsJsonArray("taxes").get(0).getAsJsonObject();
		assertEquals(41, tax.getAsJsonObject("sum").get("bills").getAsInt());
		assertEquals(67, tax.getAsJsonObject("sum").get("coins").getAsInt());
	}

	@Test
	public void testerRefusesAWithdrawalBeyondTheCashAndClosesTheShift() throws Exception {
		startService();
		sale();
		ReKassaTester tester = tester();
		// the sale opened the register's shift: 360.00 cash in it; the tester deposits 10000, then takes out 12000
		assertTrue(cloud.getShifts().get(0).get("open").getAsBoolean());
		((UiButton) tester.getById("btn.printer.money.placement")).doClick();
		Thread operator = answer(1, net.garvetra.tso.ui.components.BoxButton.BoxButtonType.ok);
		((UiButton) tester.getById("btn.printer.money.withdrawal")).doClick();
		operator.join(5000);
		// the register refuses it: its message is shown to the operator
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("10360.00"));

		// the close shift button: the open shift is closed with the register's PIN
		((UiButton) tester.getById("btn.printer.close_shift")).doClick();
		assertEquals(1, cloud.getShifts().size());
		assertEquals(false, cloud.getShifts().get(0).get("open").getAsBoolean());
	}
}
