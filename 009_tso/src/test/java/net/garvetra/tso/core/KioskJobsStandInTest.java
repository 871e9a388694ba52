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

import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.dto.DtoShopItem;

/**
 * The kiosk's jobs against the back-end stand-in, through its managers joined as Main joins them.
 */
public class KioskJobsStandInTest extends KioskJobsBase {

	@Test
	public void catalogIsDownloadedIntoTheDatabase() throws Exception {
		start(new VendingManager(), new ShopItemSkusManager(), new ShopManager());
		ShopManager shop = module(ShopManager.class);

		assertEquals(7, shop.getTotalItems());
		List<String> names = new ArrayList<>();
		for (DtoShopItem item : shop.getAllItems(0, 100))
			names.add(item.getName());
		assertTrue(names.toString(), names.contains("Orange juice 1 l"));
		assertTrue(new File(new File(Main.contentPath, "api"), "catalog.zip").length() > 0);
	}

	@Test
	public void receiptSumsCommissionAndChange() throws Exception {
		startPays();
		PaysManager pays = module(PaysManager.class);
		// A US locale with the RUB currency (code 643 in the reply) gives the expected strings the
		// format the fields must match.
		NumberFormat rub = NumberFormat.getCurrencyInstance(Locale.US);
		rub.setCurrency(Currency.getInstance("RUB"));
		// an order as the back-end reports it: a 100.00 payment costing 102.00, paid in cash with 3.20 change
		String reply = "{\"order_number\":\"A-1\",\"short_number\":\"X\",\"sum\":\"102.00\",\"change\":\"-3.20\","
				+ "\"service_in_slug\":\"external\",\"services\":[{\"sum\":\"100.00\",\"sum_with_commission\":\"102.00\",\"currency_id\":643}]}";
		OrderStatusResponse.OrderInfo order = new Gson().fromJson(reply, OrderStatusResponse.OrderInfo.class);

		Map<String, String> fields = new HashMap<>();
		pays.fillOrderFields(order, fields);
		// The commission is 102.00 minus 100.00, which gives 2.00.
		assertEquals(rub.format(new BigDecimal("2.00")), fields.get("order.pays.1.amount.commission"));
		assertEquals(rub.format(new BigDecimal("100.00")), fields.get("order.pays.1.amount.net"));
		assertEquals(rub.format(new BigDecimal("3.20")), fields.get("order.paid.change"));
		// The cash is the 102.00 sum plus the 3.20 change, which gives 105.20; the reply gives the
		// change as negative, but it is expected as positive.
		assertEquals(rub.format(new BigDecimal("105.20")), fields.get("order.paid.cash"));
		assertEquals(rub.format(BigDecimal.ZERO), fields.get("order.paid.electronic"));

		// paid by card: the whole sum is electronic
		order.service_in_slug = "paynet";
		// Clearing the change along with the slug leaves no cash part.
		order.change = null;
		fields.clear();
		pays.fillOrderFields(order, fields);
		assertEquals(rub.format(new BigDecimal("102.00")), fields.get("order.paid.electronic"));
		assertEquals(rub.format(BigDecimal.ZERO), fields.get("order.paid.cash"));
	}
}
