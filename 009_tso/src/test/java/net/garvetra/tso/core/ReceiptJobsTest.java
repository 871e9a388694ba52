package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.PaidByCashScreen;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.dialogs.ScanEGAISDialog;
import net.garvetra.tso.ui.screens.dialogs.SendReceiptToEmailDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import stubs.egais.UtmStandIn;

/**
 * Receipt print and e-receipt after a paid order, through the paid screen and its send-receipt dialog on the stand-ins
 * (the home folder's ConsolePrinter prints the fiscal receipt to the console); the alcohol check of a sale on the alcohol
 * register's stand-in.
 */
public class ReceiptJobsTest extends KioskJobsBase {

	/** 3 bottles of still water paid by cash with 1000.00. */
	private CashPaidContext payWaterByCash() throws Exception {
		BasketModel basket = Models.findModel("app.basket");
		basket.addItem(module(ShopManager.class).getItemDetails("1001"), new BigDecimal("3"));
		return module(PaysManager.class).payByCash(new PayBasketContext(basket), new BigDecimal("1000.00"));
	}

	@Test
	public void paidScreenPrintsTheFiscalReceiptShowsItAndTheOrderCarriesItsFiscalData() throws Exception {
		startCustomerScreens();
		CashPaidContext paid = payWaterByCash();
		PaidByCashScreen screen = new PaidByCashScreen();
		capturePrinter();

		screen.showScreen(paid);
		for (int i = 0; i < 100 && !printed().contains("ФПД:"); i++)
			Thread.sleep(100);
		String receipt = printed();
		// the fiscal receipt: its order line, the goods, the total, the cash and the change
		assertTrue(receipt, receipt.contains("Order " + paid.getOrderNumber()));
		assertTrue(receipt, receipt.contains("Still water 0.5 l"));
		assertTrue(receipt, receipt.matches("(?s).*ИТОГ *=360\\.00.*"));
		assertTrue(receipt, receipt.matches("(?s).*НАЛИЧНЫМИ: *1000\\.00.*СДАЧА: *640\\.00.*"));
		// the screen shows the receipt as a picture once it is printed
		UiLabel shown = (UiLabel) screen.getById("label.receipt");
		for (int i = 0; i < 50 && shown.getImageIcon() == null; i++) {
			SwingUtilities.invokeAndWait(() -> { });
			Thread.sleep(100);
		}
		assertNotNull("no receipt shown", shown.getImageIcon());

		// leaving the screen commits the order: it reaches the back-end with the receipt's fiscal document
		screen.leaveScreen();
		JsonObject order = awaitOrder(paid.getOrderNumber());
		assertEquals(0, new BigDecimal("360.00").compareTo(order.get("sum").getAsBigDecimal()));
		assertEquals(receipt.replaceAll("(?s).*ФД: (\\d+).*", "$1"), order.getAsJsonObject("check").get("fd_number").getAsString());
	}

	@Test
	public void eReceiptGoesToTheTypedAddressAndAnEmptyOneIsRefused() throws Exception {
		startCustomerScreens();
		showPopups();
		CashPaidContext paid = payWaterByCash();
		PaidByCashScreen screen = new PaidByCashScreen();
		screen.showScreen(paid);

		// the paid screen's "send receipt" opens the dialog for the order
		TsoPanel sendReceipt = (TsoPanel) screen.getById("btn.send.receipt");
		laidOut(screen);
		assertShows(screen, sendReceipt, 100, 30);
		CompletableFuture<Void> click = CompletableFuture.runAsync(() -> sendReceipt.dispatchEvent(new MouseEvent(sendReceipt,
				MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
		SendReceiptToEmailDialog dialog = (SendReceiptToEmailDialog) awaitPopup();
		UiButton send = (UiButton) dialog.panel.getById("btn.send");
		send.doClick();
		UiLabel warning = (UiLabel) dialog.panel.getById("label.promo.warning");
		assertTrue("empty address not refused", warning.isVisible());
		assertEquals(TextResources.getString("msg.neither_phone_nor_email"), TextResources.getComponentText(warning.getText()));
		assertShows(laidOut(dialog.panel), warning, 100, 20);
		assertFalse(dialog.panel.getById("panel.sent.receipt").isVisible());

		// typed on the dialog's screen keyboard, key by key
		for (char c : "buyer7@example.org".toCharArray()) {
			UiButton key = null;
			for (int row = 1; row <= 4; row++)
				for (int k = 1; k <= 10; k++)
					if (((UiButton) dialog.panel.getById("btn." + row + "." + k)).getText().equals(String.valueOf(c)))
						key = (UiButton) dialog.panel.getById("btn." + row + "." + k);
			assertNotNull("no key " + c, key);
			key.doClick();
		}
		assertEquals("buyer7@example.org", ((net.garvetra.tso.ui.components.UiTextField) dialog.panel.getById("input.contact.data")).getText());
		send.doClick();
		assertTrue("address not taken", dialog.panel.getById("panel.sent.receipt").isVisible());
		assertFalse(dialog.panel.getById("panel.type.contact").isVisible());
		((UiButton) dialog.panel.getById("btn.close")).doClick();
		click.get(10, TimeUnit.SECONDS);
		screen.leaveScreen();
		awaitOrder(paid.getOrderNumber());

		// three minutes later the dialog's own send hands what its field holds to PaysManager (run here at once); its
		// receipt queue sends it to the back-end
		rejoin(SendReceiptToEmailDialog.class);
		java.lang.reflect.Method sendReceipts = SendReceiptToEmailDialog.class.getDeclaredMethod("sendReceipts", String.class, String.class);
		sendReceipts.setAccessible(true);
		sendReceipts.invoke(dialog, get(dialog, "orderNumber"), ((net.garvetra.tso.ui.components.UiTextField) dialog.panel.getById("input.contact.data")).getText());
		JsonObject sent = null;
		for (int i = 0; i < 100 && sent == null; i++) {
			Thread.sleep(100);
			for (JsonObject r : backend.getReceipts())
				if (paid.getOrderNumber().equals(r.get("order_number").getAsString()))
					sent = r;
		}
		assertNotNull("e-receipt not sent", sent);
		assertEquals("buyer7@example.org", sent.get("email").getAsString());
	}

	@Test
	public void alcoholSaleIsRegisteredAtTheUtmAndItsLinkPrintedABottleSoldBeforeIsRefused() throws Exception {
		UtmStandIn utm = new UtmStandIn();
		int utmPort = utm.start(0);
		try {
			// the alcohol register's settings, in this test's copy of main.xml
			mainXml("</configuration>", "    <alcohol host=\"127.0.0.1\" port=\"" + utmPort + "\"/>\n</configuration>");
			restartBackend(ReceiptJobsTest::addWine);
			startCustomerScreens();
			DtoShopItemDetails wine = module(ShopManager.class).getItemDetails("3001");
			assertTrue(wine.getOfferType().isAlcohol());
			assertTrue(module(AlcoholManager.class).isAlcoholAllowed());

			// the customer adds 2 bottles: the basket asks for each bottle's mark, one per Enter, a repeat refused
			showPopups();
			BasketModel basket = Models.findModel("app.basket");
			CompletableFuture<Integer> added = CompletableFuture.supplyAsync(() -> basket.addItem(wine, new BigDecimal("2")));
			ScanEGAISDialog scan = (ScanEGAISDialog) awaitPopup();
			type(scan, "22N0000158OQ0A1");
			type(scan, "22N0000158OQ0A1");
			assertTrue("repeated mark not refused", scan.panel.getById("label.error").isVisible());
			assertShows(laidOut(scan.panel), scan.panel.getById("label.error"), 100, 20);
			type(scan, "22N0000158OQ0A2");
			assertEquals(0, (int) added.get(10, TimeUnit.SECONDS));
			ShopBasketItem line = (ShopBasketItem) basket.getItems().get(0);
			Set<String> marks = new HashSet<>();
			for (AlcoholInfo a : line.getAlcoholCodes())
				marks.add(a.getBarcode());
			assertEquals(new HashSet<>(Arrays.asList("22N0000158OQ0A1", "22N0000158OQ0A2")), marks);
			CashPaidContext paid = module(PaysManager.class).payByCash(new PayBasketContext(basket), new BigDecimal("20.00"));

			// the register took the cheque with both bottles and answered its link
			assertEquals(1, utm.getCheques().size());
			UtmStandIn.Cheque cheque = utm.getCheques().get(0);
			Set<String> sent = new HashSet<>();
			for (java.util.Map<String, String> b : cheque.bottles)
				sent.add(b.get("barcode"));
			assertEquals(marks, sent);
			assertTrue(paid.hasAlcohol());
			assertTrue(paid.getAlcoUrl(), paid.getAlcoUrl().startsWith("http://127.0.0.1:" + utmPort + "/cheque?"));

			// the paid screen prints the link on the receipt; the order carries it to the back-end
			PaidByCashScreen screen = new PaidByCashScreen();
			capturePrinter();
			screen.showScreen(paid);
			for (int i = 0; i < 100 && !printed().contains("ФД:"); i++)
				Thread.sleep(100);
			assertTrue(printed(), printed().contains("QRCODE: " + paid.getAlcoUrl()));
			screen.leaveScreen();
			JsonObject order = awaitOrder(paid.getOrderNumber());
			assertEquals(paid.getAlcoUrl(), order.getAsJsonObject("egais").get("alcohol_url").getAsString());

			// the same bottles again: the register refuses them, the sale is not made
			basket.getItems().clear();
			basket.getItems().add(line);
			try {
				module(PaysManager.class).payByCash(new PayBasketContext(basket), new BigDecimal("20.00"));
				fail("a sold bottle sold again");
			} catch (EGAISException e) {
				// refused
			}
			assertEquals(1, utm.getCheques().size());
		} finally {
			utm.stop();
		}
	}

	@Test
	public void alcoholItemIsRefusedWithoutTheAlcoholRegistersSettings() throws Exception {
		restartBackend(ReceiptJobsTest::addWine);
		startCustomerScreens();
		showPopups();
		BasketModel basket = Models.findModel("app.basket");
		DtoShopItemDetails wine = module(ShopManager.class).getItemDetails("3001");

		CompletableFuture<Integer> added = CompletableFuture.supplyAsync(() -> basket.addItem(wine, BigDecimal.ONE));
		@SuppressWarnings("unchecked")
		UiPopupBox<Object> box = (UiPopupBox<Object>) awaitPopup();
		assertEquals(TextResources.getString("msg.alcohol_disabled"), ((UiLabel) box.panel.getById("label.message")).getText());
		box.endModal(null);
		assertEquals(-1, (int) added.get(10, TimeUnit.SECONDS));
		assertTrue(basket.getItems().isEmpty());
	}

	/** An alcohol item (offer type 2) in a category of its own, in a test's copy of the stand-in's catalog. */
	private static void addWine(JsonObject data) {
		JsonObject wine = new JsonObject();
		for (String[] f : new String[][] { { "id", "3001" }, { "name", "Red wine 0.75 l" }, { "price", "9.50" },
				{ "vendor", "Vineyard" }, { "description", "Dry red wine" } })
			wine.addProperty(f[0], f[1]);
		JsonArray barcodes = new JsonArray();
		barcodes.add("4600000000073");
		wine.add("barcodes", barcodes);
		wine.addProperty("tax_id", 2);
		wine.addProperty("unit_id", 1);
		wine.addProperty("type_id", 2);
		JsonObject category = new JsonObject();
		for (String[] f : new String[][] { { "id", "3" }, { "parent_id", "100" }, { "title", "Wine" } })
			category.addProperty(f[0], f[1]);
		category.addProperty("show_in_catalog", true);
		category.add("offers", new JsonArray());
		category.getAsJsonArray("offers").add(wine);
		data.getAsJsonObject("catalog").getAsJsonArray("categories").add(category);
	}


	/** A mark scanned into the dialog, ended by Enter. */
	private static void type(ScanEGAISDialog dialog, String text) {
		for (char c : text.toCharArray())
			dialog.onCharacterTyped(c);
		dialog.onEnterPressed();
	}
}
