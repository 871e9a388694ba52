/*
 * Checks BasketModel totals, quantities and how its discounts exclude each other. setUp builds
 * Main with a currency manager and a temp order manager, then fills the basket's @UiAutowire
 * fields from Main's services. It also registers the basket under "app.basket". Each test starts
 * with a new basket.
 */
package net.garvetra.tso.ui.screens.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Currency;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.core.CreateTempOrderManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;

/**
 * Sums, counts and discounts of the basket the pay screens read.
 */
public class BasketModelTest {
	private static final Currency RUB = Currency.getInstance("RUB");
	private static final Currency GBP = Currency.getInstance("GBP");

	private BasketModel basket;

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	@Before
	public void setUp() throws Exception {
		new Main(new CurrencyManager(), new CreateTempOrderManager());
		basket = new BasketModel();
		// the services go in as Models puts them into every model it creates
		for (Field f : BasketModel.class.getDeclaredFields()) {
			if (f.isAnnotationPresent(UiAutowire.class)) {
				Object service = Main.findService(f.getType());
				// A field with no matching service is left unset.
				if (service != null)
					Utils.setPrivelegedValue(basket, f, service);
			}
		}
		Models.getModels().put("app.basket", basket);
	}

	@Test
	public void totalsConvertEachLineAndCountQuantities() {
		basket.addCustomItem(null, RUB, new BigDecimal("100"));
		basket.addCustomItem("two", RUB, new BigDecimal("250"));
		basket.addCustomItem(null, GBP, new BigDecimal("10"));
		// Index 1 is the second item added, the 250 RUB one.
		basket.getItems().get(1).setQuantity(new BigDecimal("2"));

		// 100 + 2 x 250 + 10 GBP at 81.29
		assertEquals(new BigDecimal("1412.90"), basket.getTotalAmount(RUB));
		assertEquals(new BigDecimal("1412.90"), basket.getTotalShopAmount(RUB));
		// Quantities 1 + 2 + 1.
		assertEquals(4.0, basket.getTotalQuantity(), 0);
		// compareTo ignores scale, so 0 and 0.00 both pass.
		assertEquals(0, BigDecimal.ZERO.compareTo(basket.getTotalDiscount(RUB)));
	}

	@Test
	public void discountsExcludeEachOther() {
		basket.addCustomItem(null, RUB, new BigDecimal("200"));
		basket.addCustomItem(null, RUB, new BigDecimal("100"));
		AbstractShopBasketItem first = basket.getItems().get(0);
		AbstractShopBasketItem second = basket.getItems().get(1);

		// a bigger percent on an item wins over the basket percent on that item only
		basket.setBasketDiscount(new Discount(10));
		basket.setItemDiscount(first, new Discount(25));
		// 25% of 200 is 50 on the first item, plus 10% of 100 is 10 on the second: 60 in all.
		assertEquals(new BigDecimal("60.00"), basket.getTotalDiscount(RUB));
		assertEquals(new BigDecimal("240.00"), basket.getTotalAmount(RUB));

		// a fixed basket discount drops every item discount
		basket.setBasketDiscount(new Discount(new BigDecimal("30")));
		assertNull(first.getDiscount());
		// 300 - 30 = 270.
		assertEquals(new BigDecimal("270.00"), basket.getTotalAmount(RUB));

		// a fixed item discount drops the basket discount
		basket.setItemDiscount(second, new Discount(new BigDecimal("15")));
		assertNull(basket.getBasketDiscount());
		// 300 - 15 = 285.
		assertEquals(new BigDecimal("285.00"), basket.getTotalAmount(RUB));
	}
}
