package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.config.jaxb.main.XmlHeater;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.coffee.CoffeeMachine.CoffeeException;
import net.garvetra.tso.hw.coffee.drivers.DIGICoffee;
import net.garvetra.tso.hw.heater.FoodHeater;
import net.garvetra.tso.hw.heater.HeaterException;
import net.garvetra.tso.hw.heater.drivers.MicrowaveTcpIp;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.PaidByCashScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import stubs.backend.BackendStandIn;
import stubs.coffee.WSCoffeeMachine;

/**
 * Drinks made after payment: the paid screen has the code's Dummy coffee machine, pump and tea station make what the
 * order holds; a ready meal heated in the Dummy microwave; the coffee club's points for a paid order.
 */
public class DrinkJobsTest extends KioskJobsBase {

	/** The shop's drinks: a machine recipe, a pumped drink by its volume, a tea of one ingredient on channel 2; a ready meal. */
	private static final String DRINKS = "{\"id\": \"7\", \"parent_id\": \"100\", \"title\": \"Hot drinks\", \"show_in_catalog\": true, \"offers\": ["
			+ "{\"id\": \"7001\", \"name\": \"Latte\", \"price\": \"2.00\", \"description\": \"Latte NECTACoffee:{Time:5}\", \"gcode\": \"NECTACoffee-12\", \"tax_id\": 1, \"unit_id\": 1},"
			+ "{\"id\": \"7002\", \"id_yml\": \"i-drink:50ml\", \"name\": \"Lemonade\", \"price\": \"1.50\", \"description\": \"Lemonade\", \"tax_id\": 1, \"unit_id\": 1},"
			+ "{\"id\": \"7003\", \"id_yml\": \"i-tea:black\", \"name\": \"Black tea\", \"price\": \"1.00\", \"description\": \"Black tea\", \"tax_id\": 1, \"unit_id\": 1,"
			+ " \"nestedOffers\": [{\"id\": 1, \"offer_parent_id\": \"7003\", \"offer_child_id\": \"7004\", \"quantity\": 1, \"quantity_min\": 1, \"quantity_max\": 1, \"ratio\": 1, \"gcode\": \"2;30\"}]},"
			+ "{\"id\": \"7004\", \"name\": \"Tea leaves\", \"price\": \"0.20\", \"description\": \"Black tea leaves\", \"tax_id\": 1, \"unit_id\": 1},"
			+ "{\"id\": \"7005\", \"name\": \"Lasagne\", \"price\": \"4.00\", \"description\": \"Ready meal\", \"barcodes\": [\"4600000000097\"], \"tax_id\": 1, \"unit_id\": 1,"
			+ " \"microwave_power\": 80, \"microwave_time\": 60},"
			// a machine coffee sold in two sizes: SKU 761 (small, the default) and SKU 762 (large)
			+ "{\"id\": \"7006\", \"name\": \"Flat white\", \"price\": \"2.50\", \"description\": \"Flat white\", \"tax_id\": 1, \"unit_id\": 1,"
			+ " \"gcode\": \"NECTACoffee-14\","
			+ " \"modifier\": [{\"id\": 76, \"offer_id\": \"7006\", \"name\": \"Cup\", \"values\": ["
			+ "  {\"id\": 7611, \"modifier_id\": 76, \"name\": \"Small\", \"price\": 0}, {\"id\": 7621, \"modifier_id\": 76, \"name\": \"Large\", \"price\": 0}]}],"
			+ " \"modifiedOption\": ["
			+ "  {\"id\": 761, \"offer_id\": \"7006\", \"name\": \"Flat white small\", \"enable\": true, \"tax_id\": 1, \"unit_id\": 1, \"weight_unit_id\": 0,"
			+ "   \"base_price\": \"2.50\", \"price\": \"2.50\", \"id_yml\": \"FW-S\", \"catalog_id\": 1, \"is_default\": true},"
			+ "  {\"id\": 762, \"offer_id\": \"7006\", \"name\": \"Flat white large\", \"enable\": true, \"tax_id\": 1, \"unit_id\": 1, \"weight_unit_id\": 0,"
			+ "   \"base_price\": \"3.10\", \"price\": \"3.10\", \"id_yml\": \"FW-L\", \"catalog_id\": 1, \"is_default\": false}],"
			+ " \"valueOption\": [{\"id\": 7612, \"offer_id\": \"7006\", \"modifier_id\": 76, \"value_id\": 7611, \"option_id\": 761},"
			+ "  {\"id\": 7622, \"offer_id\": \"7006\", \"modifier_id\": 76, \"value_id\": 7621, \"option_id\": 762}]}"
			+ "]}";

	private PaidByCashScreen screen;

	/** The drink devices and the microwave in the test's copy of main.xml, the back-end serving a catalog with drinks. */
	private void drinks(int pumpTimeout) throws Exception {
		backend.stop();
		JsonObject data;
		try (Reader r = new InputStreamReader(BackendStandIn.class.getResourceAsStream(BackendStandIn.DEFAULT_DATA), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		data.getAsJsonObject("catalog").getAsJsonArray("categories").add(JsonParser.parseString(DRINKS));
		backend = new BackendStandIn(data, System.currentTimeMillis());
		int port = backend.start(0);
		Path mainXml = new File(Main.configPath, "main.xml").toPath();
		String xml = new String(Files.readAllBytes(mainXml), StandardCharsets.UTF_8);
		Files.write(mainXml, xml.replaceFirst("<system>[^<]*</system>", "<system>http://127.0.0.1:" + port + "/</system>")
				.replace("<coffee driver=\"Dummy\" isEnabled=\"false\"/>", "<coffee driver=\"Dummy\" isEnabled=\"true\"/>")
				.replace("<heater driver=\"Dummy\" isEnabled=\"false\"/>", "<heater driver=\"Dummy\" isEnabled=\"true\"/>")
				.replace("</configuration>", "<softDrinks driver=\"Dummy\" isEnabled=\"true\" timeout=\"" + pumpTimeout + "\"/>"
						+ "<tea driver=\"Dummy\" isEnabled=\"true\"/></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		startCustomerScreens();
		screensConfiguration();
		// the drink makers and the microwave start before the main window, as Main starts them
		startModules(module(CoffeeMaker.class), module(SoftDrinksManager.class), module(TeaStationManager.class), module(HeaterManager.class));
	}

	@Test
	public void aPaidCoffeeIsMadeByTheMachine() throws Exception {
		drinks(60);
		DtoShopItemDetails latte = module(ShopManager.class).getItemDetails("7001");
		CashPaidContext paid = pay(latte);
		net.garvetra.tso.hw.coffee.drivers.Dummy machine = module(CoffeeMaker.class).getDriverInterface(net.garvetra.tso.hw.coffee.drivers.Dummy.class);
		JPanel making = (JPanel) get(machine, "panelMake");
		waitFor(making::isVisible);
		// the machine makes the recipe of the item's code
		assertEquals("12", ((JLabel) get(machine, "labelCoffeeName")).getText());
		SwingUtilities.invokeAndWait(((AbstractButton) get(machine, "btnMakingOk"))::doClick);

		UiLabel message = (UiLabel) screen.getById("label.coffee.msg");
		waitFor(() -> TextResources.getString("captions.coffee.ready").equals(message.getText()));
		assertEquals("100%", ((UiLabel) screen.getById("label.coffee.prctg")).getText());
		assertTrue(screen.getById("btn.close").isEnabled());
		assertEquals(0, new BigDecimal("2.00").compareTo(paid.getIssueAmount()));
	}

	@Test
	public void aPumpedDrinkIsFilledWhileTheCustomerHoldsTheTapAndRefundedWhenItTimesOut() throws Exception {
		drinks(3);
		SoftDrinksManager pump = module(SoftDrinksManager.class);
		DtoShopItemDetails lemonade = module(ShopManager.class).getItemDetails("7002");
		Object frame = get(get(pump, "pump"), "frame");
		AbstractButton tap = (AbstractButton) get(frame, "btnFill");

		pay(lemonade);
		waitFor(tap::isEnabled);
		SwingUtilities.invokeAndWait(() -> tap.setSelected(true));
		UiLabel message = (UiLabel) screen.getById("label.softdrink.msg");
		waitFor(() -> TextResources.getString("captions.softdrinks.ready").equals(message.getText()));
		assertEquals("50/50", ((JLabel) get(frame, "labelProcess")).getText());
		assertEquals("100%", ((UiLabel) screen.getById("label.softdrink.prctg")).getText());
		SwingUtilities.invokeAndWait(() -> tap.setSelected(false));

		// nobody holds the tap: the pump times out and the order is refunded at the back-end
		CashPaidContext second = pay(lemonade);
		waitFor(() -> TextResources.getString("captions.order.refund").equals(message.getText()));
		JsonObject refund = null;
		for (int i = 0; i < 100 && refund == null; i++) {
			Thread.sleep(100);
			for (JsonObject o : backend.getOrders().values())
				if (!o.get("order_number").getAsString().equals(second.getOrderNumber()) && o.toString().contains(second.getOrderNumber()))
					refund = o;
		}
		assertTrue("no refund of " + second.getOrderNumber() + " in " + backend.getOrders().keySet(), refund != null);
		assertEquals(0, new BigDecimal("1.50").compareTo(refund.get("sum").getAsBigDecimal().abs()));
	}

	@Test
	public void aPaidTeaIsPouredFromItsIngredientChannel() throws Exception {
		drinks(60);
		ShopManager shop = module(ShopManager.class);
		DtoShopItemDetails tea = shop.getItemDetails("7003");
		// the item screen reads the drink's ingredients
		shop.updateNestedProducts(tea);
		pay(tea);

		Object station = get(module(TeaStationManager.class), "teaStation");
		JLabel[] channels = (JLabel[]) get(get(station, "frame"), "labelChannel");
		waitFor(() -> "30 ml".equals(channels[1].getText()));
		waitFor(() -> screen.getById("btn.close").isEnabled());
		assertEquals("0 ml", channels[0].getText());
	}

	@Test
	public void aTeaSoldInStepsOfThreeIsPoured() throws Exception {
		drinks(60);
		ShopManager shop = module(ShopManager.class);
		DtoShopItemDetails tea = shop.getItemDetails("7003");
		shop.updateNestedProducts(tea);
		// its leaves as a strong tea has them: 4 measures of 30 ml on channel 2, sold in steps of 3 (one step taken)
		tea.getNestedProducts().set(0, new DtoShopItemDetails.NestedShopItem("7004", "Tea leaves", new BigDecimal("0.20"),
				new BigDecimal(4), true, null, null, 2, 30, 1, 8, 3));
		pay(tea);

		Object station = get(module(TeaStationManager.class), "teaStation");
		JLabel[] channels = (JLabel[]) get(get(station, "frame"), "labelChannel");
		// one step of the 4 measures: 4 / 3 of 30 ml
		waitFor(() -> "40 ml".equals(channels[1].getText()));
	}

	@Test
	public void aScannedMealIsHeatedWithItsOwnPowerAndTime() throws Exception {
		drinks(60);
		// the microwave stand-in only logs what it is asked
		ch.qos.logback.core.read.ListAppender<ch.qos.logback.classic.spi.ILoggingEvent> log = new ch.qos.logback.core.read.ListAppender<>();
		log.start();
		((ch.qos.logback.classic.Logger) Main.logger).addAppender(log);
		try {
			net.garvetra.tso.ui.screens.HeatFoodScreen[] heat = new net.garvetra.tso.ui.screens.HeatFoodScreen[1];
			SwingUtilities.invokeAndWait(() -> {
				heat[0] = new net.garvetra.tso.ui.screens.HeatFoodScreen();
				heat[0].showScreen(new net.garvetra.tso.ui.screens.context.HeatFoodContext());
			});
			AbstractButton button = (AbstractButton) heat[0].getById("btn.heat.item");
			// nothing to heat before a meal is scanned
			assertTrue(!button.isEnabled());
			SwingUtilities.invokeAndWait(() -> {
				for (char c : "4600000000097".toCharArray())
					heat[0].onCharacterTyped(c);
				heat[0].onEnterPressed();
			});
			assertTrue(button.isEnabled());
			SwingUtilities.invokeAndWait(button::doClick);
			waitFor(() -> new java.util.ArrayList<>(log.list).stream().anyMatch(e -> e.getFormattedMessage().equals("Dummy mv heatOn 80, 60")));
			assertEquals(TextResources.getString("btn.heat.preparing.item"), button.getText());
		} finally {
			((ch.qos.logback.classic.Logger) Main.logger).detachAppender(log);
		}
	}

	@Test
	public void aClubMembersScannedCardEarnsPointsForThePaidSizedDrink() throws Exception {
		String card = "CLUB-0000000000000000000000000000000000001";
		stubs.club.ClubStandIn club = new stubs.club.ClubStandIn("club-key", java.util.Collections.singletonMap(card, "Clara Club"));
		int port = club.start(0);
		javax.swing.JFrame savedFrame = Main.mainFrame;
		try {
			restartBackend(data -> data.getAsJsonObject("catalog").getAsJsonArray("categories").add(JsonParser.parseString(DRINKS)));
			// the Dummy coffee machine and pump with the Dummy cup dispenser
			mainXml("</configuration>", "<cofixSettings><urlToService>http://127.0.0.1:" + port
					+ "</urlToService><enabled>true</enabled><apiKey>club-key</apiKey></cofixSettings><cups driver=\"Dummy\" isEnabled=\"true\"/>"
					+ "<softDrinks driver=\"Dummy\" isEnabled=\"true\" timeout=\"60\"/></configuration>");
			mainXml("<coffee driver=\"Dummy\" isEnabled=\"false\"/>", "<coffee driver=\"Dummy\" isEnabled=\"true\"/>");
			startCustomerScreens();
			screensConfiguration();
			// the club's client, started as Main starts it (the shared set-up joins it idle)
			CofixTransactionManager clubClient = module(CofixTransactionManager.class);
			clubClient.startModule();
			// the messages are modal popups of the main window, the basket's size list one of its layers
			Main.mainFrame = new javax.swing.JFrame();
			org.mockito.Mockito.when(MainFrame.getInstance().getLayeredPane()).thenReturn(new javax.swing.JLayeredPane());
			BasketModel basket = Models.findModel("app.basket");
			// two drinks of its default size
			assertEquals(0, basket.addItem(module(ShopManager.class).getItemDetails("7006"), new BigDecimal("2")));
			assertEquals(Integer.valueOf(761), basket.getItems().get(0).getVariantId());
			BigDecimal total = basket.getTotalAmount();

			// the member holds his club card to the scanner at the basket
			net.garvetra.tso.ui.screens.BasketScreen[] basketScreen = new net.garvetra.tso.ui.screens.BasketScreen[1];
			SwingUtilities.invokeAndWait(() -> basketScreen[0] = new net.garvetra.tso.ui.screens.BasketScreen());
			Runnable scan = () -> {
				for (char c : card.toCharArray())
					basketScreen[0].onCharacterTyped(c);
				basketScreen[0].onEnterPressed();
			};
			SwingUtilities.invokeLater(scan);
			assertEquals(TextResources.getString("msg.welcome.cofix.user"), closeMessage());
			assertTrue(clubClient.acceptedQR);
			// the machine and its cup dispenser started once the drinks are in the basket (its own-cup question, left at no,
			// is not this job), the cup's progress popup sized
			org.mockito.Mockito.when(MainFrame.getInstance().getSize()).thenReturn(new java.awt.Dimension(1600, 1200));
			net.garvetra.tso.ui.LoadingWindow.init();
			startModules(module(CupDispenserManager.class), module(CoffeeMaker.class), module(SoftDrinksManager.class));

			CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), total);
			SwingUtilities.invokeLater(() -> {
				screen = new PaidByCashScreen();
				screen.showScreen(paid);
			});
			// a point a whole unit of the total
			int points = total.intValue();
			// the member reads the box while the Dummy dispenser (3 s) could have the cup out
			waitFor(() -> net.garvetra.tso.ui.components.UiPopupBox.getCurrentWindow() != null);
			Thread.sleep(4000);
			assertEquals(TextResources.getString("msg.cofix.rewarded.points", points), closeMessage());
			List<stubs.club.ClubStandIn.ClosedOrder> closed = club.getClosedOrders();
			assertEquals(1, closed.size());
			assertEquals(paid.getOrderNumber(), closed.get(0).orderId);
			assertEquals(0, total.compareTo(closed.get(0).total));
			assertEquals(points, club.getBalance("Clara Club"));
			// the club session ends with the order
			assertEquals(null, clubClient.salt);

			// then the cup is asked for and confirmed (as its yes button does), and the machine makes the two drinks
			net.garvetra.tso.ui.screens.dialogs.SetupCupDialog cup = (net.garvetra.tso.ui.screens.dialogs.SetupCupDialog) awaitPopup();
			SwingUtilities.invokeLater(() -> cup.endModal(true));
			net.garvetra.tso.hw.coffee.drivers.Dummy machine = module(CoffeeMaker.class).getDriverInterface(net.garvetra.tso.hw.coffee.drivers.Dummy.class);
			JPanel making = (JPanel) get(machine, "panelMake");
			UiLabel message = (UiLabel) screen.getById("label.coffee.msg");
			String press = TextResources.getString("msg.coffee.press_to_make");
			for (int i = 0; i < 2; i++) {
				waitFor(() -> making.isVisible() && press.equals(message.getText()));
				SwingUtilities.invokeAndWait(((AbstractButton) get(machine, "btnMakingOk"))::doClick);
				waitFor(() -> !press.equals(message.getText()));
			}
			waitFor(() -> TextResources.getString("captions.coffee.ready").equals(message.getText()));

			// his lemonade, the card scanned again: its cup too is asked for after the club's box (read as long), and the pump fills it
			basket.getItems().clear();
			basket.getItems().add(new ShopBasketItem(module(ShopManager.class).getItemDetails("7002"), BigDecimal.ONE));
			SwingUtilities.invokeLater(scan);
			closeMessage();
			CashPaidContext lemonade = module(PaysManager.class).payByCash(new PayBasketContext(basket), basket.getTotalAmount());
			SwingUtilities.invokeLater(() -> screen.showScreen(lemonade));
			waitFor(() -> net.garvetra.tso.ui.components.UiPopupBox.getCurrentWindow() != null);
			Thread.sleep(4000);
			assertEquals(TextResources.getString("msg.cofix.rewarded.points", 1), closeMessage());
			net.garvetra.tso.ui.screens.dialogs.SetupCupDialog sodaCup = (net.garvetra.tso.ui.screens.dialogs.SetupCupDialog) awaitPopup();
			// confirmed once its modal loop holds the window (a click before that is lost)
			for (int i = 0; i < 50 && get(Main.mainFrame, "modalComp") != sodaCup; i++)
				Thread.sleep(100);
			SwingUtilities.invokeLater(() -> sodaCup.endModal(true));
			AbstractButton tap = (AbstractButton) get(get(get(module(SoftDrinksManager.class), "pump"), "frame"), "btnFill");
			waitFor(tap::isEnabled);
			SwingUtilities.invokeAndWait(() -> tap.setSelected(true));
			waitFor(() -> TextResources.getString("captions.softdrinks.ready").equals(((UiLabel) screen.getById("label.softdrink.msg")).getText()));
		} finally {
			Main.mainFrame = savedFrame;
			club.stop();
		}
	}

	@Test
	public void aDrinkChosenAtTheMDBMachineIsPaidAtTheKioskAndMade() throws Exception {
		stubs.coffee.WSCoffeeMachine machine = new stubs.coffee.WSCoffeeMachine(0, 2).startAndWait();
		try {
			Path mainXml = new File(Main.configPath, "main.xml").toPath();
			String xml = new String(Files.readAllBytes(mainXml), StandardCharsets.UTF_8);
			Files.write(mainXml, xml.replace("<coffee driver=\"Dummy\" isEnabled=\"false\"/>", "<coffee driver=\"CommonMDBCoffee\" isEnabled=\"true\"><url>"
					+ machine.getUrl() + "</url></coffee>").getBytes(StandardCharsets.UTF_8));
			startCustomerScreens();
			screensConfiguration();
			CoffeeMaker coffee = module(CoffeeMaker.class);
			startModules(coffee);
			// the kiosk on its MDB coffee screen, as the main window tells its modules; the customer chooses drink 99, which
			// the shop doesn't sell, and then drink 12 at the machine once the kiosk has set its prepay
			coffee.navigatedTo(net.garvetra.tso.ui.screens.TsoScreen.mdbCoffee);
			for (int plu : new int[] { 99, 12 })
				for (int i = 0; i < 150 && !machine.choose(plu); i++)
					Thread.sleep(100);
			BasketModel basket = Models.findModel("app.basket");
			waitFor(() -> !basket.isEmpty());
			assertEquals("8001", basket.getItems().get(0).getShopItem().getOfferId());
			// the MDB coffee screen leaves for the basket, where the drink is paid in cash
			coffee.navigatedTo(net.garvetra.tso.ui.screens.TsoScreen.basket);
			pay(module(ShopManager.class).getItemDetails("8001"));

			UiLabel message = (UiLabel) screen.getById("label.coffee.msg");
			waitFor(() -> TextResources.getString("captions.coffee.ready").equals(message.getText()));
			assertTrue(screen.getById("btn.close").isEnabled());
		} finally {
			machine.stop();
		}
	}

	@Test
	public void aDIGIMachineThatStopsAnsweringFailsTheDrinkForNoConnection() throws Exception {
		// the stand-in takes the link but answers no counters request, the DIGI machine's ping
		WSCoffeeMachine machine = new WSCoffeeMachine(0, 2).startAndWait();
		try {
			XmlCoffeMachine config = new XmlCoffeMachine();
			config.setEnabled(true);
			config.setUrl(machine.getUrl());
			DIGICoffee digi = new DIGICoffee(config);
			digi.open(null);
			CoffeeException failed = assertThrows(CoffeeException.class, () -> digi.makeCoffee("12", null, null));
			assertEquals("No connection to the coffee machine", failed.getMessage());
		} finally {
			machine.stop();
		}
	}

	@Test
	public void aMicrowaveThatHasNotSaidConnectedFailsTheLightCommand() throws Exception {
		// a controller that takes the link but never sends its Connected message
		WSCoffeeMachine controller = new WSCoffeeMachine(0, 2) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}
		}.startAndWait();
		try {
			XmlHeater config = new XmlHeater();
			config.setUrl(controller.getUrl());
			MicrowaveTcpIp microwave = new MicrowaveTcpIp(config);
			microwave.open();
			// its probe unanswered, the link is dropped; the next command connects again and finds no Connected message
			assertEquals(FoodHeater.State.NO_LINK, microwave.getState());
			assertThrows(HeaterException.class, () -> microwave.turnOnLight(5));
			microwave.close();
		} finally {
			controller.stop();
		}
	}

	@Test
	public void theOrderDetailsOfAPaidSizedDrinkMadeOfComponentsShowItsLineAtTheDrinksPriceAndItsSum() throws Exception {
		addCappuccino();
		MainFrame frame = startCustomerScreens();
		screensConfiguration();
		rejoin(net.garvetra.tso.ui.screens.OrderDetailsScreen.class);
		// the loading spinner centres in the main window
		org.mockito.Mockito.when(frame.getSize()).thenReturn(new java.awt.Dimension(1024, 768));
		net.garvetra.tso.ui.BackgroundOperation.init();
		// two in the large cup
		DtoShopItemDetails cappuccino = largeCappuccino();
		BasketModel basket = Models.findModel("app.basket");
		basket.getItems().add(new ShopBasketItem(cappuccino, new BigDecimal("2")));
		CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), basket.getTotalAmount());
		module(PaysManager.class).commitOrder(paid.getOrderNumber());
		JsonObject order = awaitOrder(paid.getOrderNumber());

		// the order's details, as its scanned code opens them: the line at the large drink's price, not the cup's surcharge
		net.garvetra.tso.ui.screens.OrderDetailsScreen details = new net.garvetra.tso.ui.screens.OrderDetailsScreen();
		SwingUtilities.invokeAndWait(() -> details.showScreen(new net.garvetra.tso.ui.screens.context.CheckOrderContext(
				order.get("short_number").getAsString(), paid.getOrderNumber())));
		java.awt.Container line = details.getById("panel.itemsList");
		waitFor(() -> byId(line, "label.total.amount").size() == 1);
		java.text.NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
		assertEquals(fmt.format(new BigDecimal("2.80")), ((UiLabel) byId(line, "label.amount").get(0)).getText());
		assertEquals(fmt.format(new BigDecimal("5.60")), ((UiLabel) byId(line, "label.amount.without.dscnt").get(0)).getText());
		assertEquals(fmt.format(new BigDecimal("5.60")), ((UiLabel) byId(line, "label.total.amount").get(0)).getText());
	}

	/** Waits for the modal message box, closes it as its OK button does and returns its text. */
	private static String closeMessage() throws Exception {
		waitFor(() -> net.garvetra.tso.ui.components.UiPopupBox.getCurrentWindow() != null);
		net.garvetra.tso.ui.components.UiPopupBox<?> box = net.garvetra.tso.ui.components.UiPopupBox.getCurrentWindow();
		String text = ((UiLabel) box.panel.getById("label.message")).getText();
		SwingUtilities.invokeLater(() -> box.endModal(null));
		waitFor(() -> net.garvetra.tso.ui.components.UiPopupBox.getCurrentWindow() == null);
		return text;
	}

	/** The drink in the basket (the own-cup question being a popup of the main window), paid in cash, the paid screen shown. */
	private CashPaidContext pay(DtoShopItemDetails item) throws Exception {
		BasketModel basket = Models.findModel("app.basket");
		basket.getItems().clear();
		basket.getItems().add(new ShopBasketItem(item, BigDecimal.ONE));
		CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), item.getPrice());
		SwingUtilities.invokeAndWait(() -> {
			if (screen == null)
				screen = new PaidByCashScreen();
			else
				screen.leaveScreen();
			screen.showScreen(paid);
		});
		return paid;
	}
}
