package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;

/**
 * The kiosk's jobs against the back-end stand-in, through its managers joined as Main joins them.
 */
public class KioskJobsStandInTest extends KioskJobsBase {

	@Test
	public void catalogIsDownloadedIntoTheDatabase() throws Exception {
		start(new VendingManager(), new ShopItemSkusManager(), new ShopManager());
		ShopManager shop = module(ShopManager.class);

		assertEquals(6, shop.getTotalItems());
		List<String> names = new ArrayList<>();
		for (DtoShopItem item : shop.getAllItems(0, 100))
			names.add(item.getName());
		assertTrue(names.toString(), names.contains("Orange juice 1 l"));
		assertTrue(new File(new File(Main.contentPath, "api"), "catalog.zip").length() > 0);
	}

	@Test
	public void searchFindsAnItemByAWordOfItsName() throws Exception {
		startPays();
		start(new TextResources(), new ContentManager(), new SearchManager());
		SearchManager search = module(SearchManager.class);

		List<SearchManager.SearchHit> hits = search.search("apricots", SearchManager.HitType.shop, null, null, null);
		assertEquals(1, hits.size());
		assertEquals("Dried apricots", module(ShopManager.class).getShopItem(hits.get(0).getId()).getName());
	}

	@Test
	public void orderPaidByCashReachesTheBackendByOrderSyncAndItsReceiptByCheckSend() throws Exception {
		startPays();
		ShopManager shop = module(ShopManager.class);
		PaysManager pays = module(PaysManager.class);
		String offerId = null;
		for (DtoShopItem item : shop.getAllItems(0, 100))
			if (item.getName().equals("Chocolate bar"))
				offerId = item.getOfferId();

		BasketModel basket = new BasketModel();
		basket.getItems().add(new ShopBasketItem(shop.getItemDetails(offerId), new BigDecimal("2")));
		CashPaidContext paid = pays.payByCash(new PayBasketContext(basket), new BigDecimal("500.00"));
		// as the paid-by-cash screen does once the receipt is printed
		pays.commitOrder(paid.getOrderNumber());

		JsonObject order = awaitOrder(paid.getOrderNumber());
		assertEquals(new BigDecimal("180.00"), order.get("sum").getAsBigDecimal());
		// 500.00 accepted for 2 x 90.00: 320.00 change
		assertEquals(320, order.getAsJsonArray("operations").get(0).getAsJsonObject().get("change").getAsDouble(), 0.0001);
		assertEquals(offerId, order.getAsJsonArray("products").get(0).getAsJsonObject().get("offer_id").getAsString());

		pays.sendEReceiptToEmail(paid.getOrderNumber(), "buyer@example.org");
		List<JsonObject> receipts = backend.getReceipts();
		for (int i = 0; i < 100 && receipts.isEmpty(); i++) {
			Thread.sleep(100);
			receipts = backend.getReceipts();
		}
		assertEquals(1, receipts.size());
		assertEquals(paid.getOrderNumber(), receipts.get(0).get("order_number").getAsString());
		assertEquals("buyer@example.org", receipts.get(0).get("email").getAsString());
	}

	@Test
	public void receiptSumsCommissionAndChange() throws Exception {
		startPays();
		PaysManager pays = module(PaysManager.class);
		NumberFormat rub = NumberFormat.getCurrencyInstance(Locale.US);
		rub.setCurrency(Currency.getInstance("RUB"));
		// an order as the back-end reports it: a 100.00 payment costing 102.00, paid in cash with 3.20 change
		String reply = "{\"order_number\":\"A-1\",\"short_number\":\"X\",\"sum\":\"102.00\",\"change\":\"-3.20\","
				+ "\"service_in_slug\":\"external\",\"services\":[{\"sum\":\"100.00\",\"sum_with_commission\":\"102.00\",\"currency_id\":643}]}";
		OrderStatusResponse.OrderInfo order = new Gson().fromJson(reply, OrderStatusResponse.OrderInfo.class);

		Map<String, String> fields = new HashMap<>();
		pays.fillOrderFields(order, fields);
		assertEquals(rub.format(new BigDecimal("2.00")), fields.get("order.pays.1.amount.commission"));
		assertEquals(rub.format(new BigDecimal("100.00")), fields.get("order.pays.1.amount.net"));
		assertEquals(rub.format(new BigDecimal("3.20")), fields.get("order.paid.change"));
		assertEquals(rub.format(new BigDecimal("105.20")), fields.get("order.paid.cash"));
		assertEquals(rub.format(BigDecimal.ZERO), fields.get("order.paid.electronic"));

		// paid by card: the whole sum is electronic
		order.service_in_slug = "paynet";
		order.change = null;
		fields.clear();
		pays.fillOrderFields(order, fields);
		assertEquals(rub.format(new BigDecimal("102.00")), fields.get("order.paid.electronic"));
		assertEquals(rub.format(BigDecimal.ZERO), fields.get("order.paid.cash"));
	}
}
