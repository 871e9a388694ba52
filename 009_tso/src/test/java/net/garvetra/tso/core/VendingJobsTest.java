package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.PaidByCashScreen;
import net.garvetra.tso.ui.screens.VendingCellScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;

/**
 * Vending dispense: a paid order reaches the paid screen, which has the code's Dummy spiral dispenser hand out its items
 * unit by unit; an order's status opened by scanning its code; the trust market's fridge screen.
 */
public class VendingJobsTest extends KioskJobsBase {

	private PaidByCashScreen screen;

	/** One Dummy spiral dispenser: shelf 0 with two cells of five, in the test's copy of main.xml. */
	private void vending() throws Exception {
		mainXml("</configuration>", "<vending driver=\"Dummy\" isEnabled=\"true\"><shelves><shelf pos=\"0\" width=\"8\">"
				+ "<cell pos=\"0\" capacity=\"5\" num=\"A1\"/><cell pos=\"1\" capacity=\"5\" num=\"A2\"/>"
				+ "</shelf></shelves></vending></configuration>");
	}

	@Test
	public void aPaidOrderIsDispensedUnitByUnitAndTheStockDecreases() throws Exception {
		vending();
		startCustomerScreens();
		screensConfiguration();
		VendingManager vending = module(VendingManager.class);
		DtoShopItemDetails bar = module(ShopManager.class).getItemDetails("2001");
		// the service loads two bars into one cell
		load(vending, 0, bar, 2);
		BasketModel basket = Models.findModel("app.basket");
		assertEquals(0, basket.addItem(bar, new BigDecimal("2")));

		CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), new BigDecimal("200.00"));
		show(paid);
		UiLabel percent = (UiLabel) screen.getById("label.spirals.prctg");
		for (int i = 0; i < 250 && !(vending.getCellQuantity(0, 0, 0) == 0 && "100%".equals(percent.getText())); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(0, vending.getCellQuantity(0, 0, 0));
		assertEquals(0, vending.countAvailableItems(bar));
		assertEquals("100%", percent.getText());
		assertEquals(TextResources.getString("captions.vending.take_from_tray"), ((UiLabel) screen.getById("label.spirals.msg")).getText());

		// leaving the screen commits the order: it reaches the back-end with its sum
		SwingUtilities.invokeAndWait(screen::leaveScreen);
		JsonObject order = awaitOrder(paid.getOrderNumber());
		assertEquals(0, new BigDecimal("180.00").compareTo(order.get("sum").getAsBigDecimal()));
	}

	@Test
	public void anItemTheDispenserCannotGiveIsPrintedAsNotDispensed() throws Exception {
		vending();
		startCustomerScreens();
		screensConfiguration();
		VendingManager vending = module(VendingManager.class);
		DtoShopItemDetails peanuts = module(ShopManager.class).getItemDetails("2002");
		load(vending, 0, peanuts, 1);
		BasketModel basket = Models.findModel("app.basket");
		assertEquals(0, basket.addItem(peanuts, BigDecimal.ONE));
		// the cell jams after the item went into the basket
		vending.markCellAsMalfunction(0, 0, 0);

		CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), new BigDecimal("200.00"));
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			show(paid);
			String printed = "";
			for (int i = 0; i < 100 && !printed.matches("(?s).*Not dispensed.*Salted peanuts x 1.*"); i++) {
				Thread.sleep(100);
				printed = console.toString("UTF-8");
			}
			// the slip names what the customer paid for and did not get
			assertTrue(printed.contains("Not dispensed"));
			String slip = printed.substring(printed.indexOf("Not dispensed"));
			assertTrue(slip, slip.contains("Salted peanuts x 1"));
		} finally {
			System.setOut(stdout);
		}
		// the jammed cell keeps its stock
		assertEquals(1, vending.getCellQuantity(0, 0, 0));
		// the receipt still comes out
		UiLabel receipt = (UiLabel) screen.getById("label.receipt");
		for (int i = 0; i < 100 && receipt.getImageIcon() == null; i++)
			Thread.sleep(100);
		assertTrue(receipt.getImageIcon() != null);
	}

	@Test
	public void scanningAnOrdersCodeOpensItsStatusFromTheBackend() throws Exception {
		vending();
		MainFrame frame = startCustomerScreens();
		screensConfiguration();
		// the background operations centre their spinner in the main window, set up as the window does when it is made
		org.mockito.Mockito.when(frame.getSize()).thenReturn(new java.awt.Dimension(1024, 768));
		net.garvetra.tso.ui.BackgroundOperation.init();
		VendingManager vending = module(VendingManager.class);
		DtoShopItemDetails bar = module(ShopManager.class).getItemDetails("2001");
		load(vending, 0, bar, 1);
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(bar, BigDecimal.ONE);
		CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), BigDecimal.ONE);
		module(PaysManager.class).commitOrder(paid.getOrderNumber());
		JsonObject order = awaitOrder(paid.getOrderNumber());
		String shortNumber = order.get("short_number").getAsString();
		basket.getItems().clear();

		// the customer holds the order's code to the scanner on the basket screen (not held back by a scan an earlier test made)
		net.garvetra.tso.ui.screens.BaseScreen.scannerBlock = false;
		net.garvetra.tso.ui.screens.BasketScreen basketScreen = new net.garvetra.tso.ui.screens.BasketScreen();
		for (char c : ("%" + shortNumber).toCharArray())
			basketScreen.onCharacterTyped(c);
		basketScreen.onEnterPressed();
		org.mockito.ArgumentCaptor<net.garvetra.tso.ui.screens.context.CheckOrderContext> context =
				org.mockito.ArgumentCaptor.forClass(net.garvetra.tso.ui.screens.context.CheckOrderContext.class);
		org.mockito.Mockito.verify(frame).navigateTo(org.mockito.ArgumentMatchers.eq(net.garvetra.tso.ui.screens.TsoScreen.checkOrder), context.capture());
		assertEquals(shortNumber, context.getValue().getShortNumber());

		// the order screen reads its status from the back-end (the services it looked up when its class loaded, maybe under an
		// earlier test's Main: this run's)
		for (String name : new String[] { "paysManager", "printManager", "navigator", "transactionManager" }) {
			java.lang.reflect.Field f = net.garvetra.tso.ui.screens.OrderDetailsScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, Main.findService(f.getType()));
		}
		net.garvetra.tso.ui.screens.OrderDetailsScreen details = new net.garvetra.tso.ui.screens.OrderDetailsScreen();
		SwingUtilities.invokeAndWait(() -> details.showScreen(context.getValue()));
		net.garvetra.tso.ui.screens.models.orders.OrderContentsModel contents =
				Models.findModel(net.garvetra.tso.ui.screens.models.orders.OrderContentsModel.class);
		for (int i = 0; i < 100 && !paid.getOrderNumber().equals(contents.getOrderNumber()); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertEquals(paid.getOrderNumber(), contents.getOrderNumber());
		assertEquals(order.get("order_status_id").getAsInt(), contents.getStatusId());
		assertEquals(shortNumber, ((UiLabel) details.getById("label.receipt")).getText());
		assertEquals(1, contents.getItems().size());
		// opened under its heading, the order's status shows by its name in the shop's list of statuses
		UiLabel heading = (UiLabel) details.getById("label.order.status.expand");
		SwingUtilities.invokeAndWait(() -> heading.dispatchEvent(new java.awt.event.MouseEvent(heading, java.awt.event.MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1)));
		assertTrue(details.getById("panel.order.status").isVisible());
		String status = null;
		for (PaysManager.StatusEntry e : module(PaysManager.class).getOrderStatusTitles())
			if (e.id == order.get("order_status_id").getAsInt())
				status = TextResources.getServerString(e.value);
		assertTrue(status != null && !status.isEmpty());
		UiLabel statusLabel = (UiLabel) details.getById("label.order.status");
		assertEquals(status, ((net.garvetra.tso.ui.model.UiTextModel) statusLabel.model).getText());
	}

	@Test
	public void aTrustMarketCustomerScansWhatHeTookAndGoesOnToPayForIt() throws Exception {
		// a fridge the customer opens himself: no dispenser, no coffee machine
		mainXml("<account mode=\"kiosk\"", "<account mode=\"kiosk\" isTrustMarket=\"true\"");
		MainFrame frame = startCustomerScreens();
		screensConfiguration();
		net.garvetra.tso.ui.screens.MiniMarketTrustScreen[] trust = new net.garvetra.tso.ui.screens.MiniMarketTrustScreen[1];
		SwingUtilities.invokeAndWait(() -> {
			trust[0] = new net.garvetra.tso.ui.screens.MiniMarketTrustScreen();
			trust[0].showScreen(new net.garvetra.tso.ui.screens.context.TrustContext());
		});
		assertFalse(trust[0].getById("panel.step.3").isEnabled());

		// the chocolate bar's barcode
		SwingUtilities.invokeAndWait(() -> {
			for (char c : "4600000000042".toCharArray())
				trust[0].onCharacterTyped(c);
			trust[0].onEnterPressed();
		});
		BasketModel basket = Models.findModel("app.basket");
		assertEquals(1, basket.getItems().size());
		assertEquals("Chocolate bar", ((net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem) basket.getItems().get(0)).getShopItem().getName());
		assertTrue(trust[0].getById("panel.step.3").isEnabled());
		org.mockito.Mockito.verify(frame).navigateTo(org.mockito.ArgumentMatchers.eq(net.garvetra.tso.ui.screens.TsoScreen.basketForMarket),
				org.mockito.ArgumentMatchers.any(net.garvetra.tso.ui.screens.context.BasketContext.class));
	}

	/** As the cell screen saves a loaded cell: one row per unit. */
	private static void load(VendingManager vending, int cell, DtoShopItemDetails item, int units) {
		List<VendingCellScreen.CellItemWithExpiration> rows = new ArrayList<>();
		for (int i = 0; i < units; i++)
			rows.add(new VendingCellScreen.CellItemWithExpiration(null, item));
		vending.setCellOffer(0, 0, cell, rows, units, null);
		vending.recalcVendingItems();
	}

	private void show(CashPaidContext paid) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			screen = new PaidByCashScreen();
			screen.showScreen(paid);
		});
	}

}
