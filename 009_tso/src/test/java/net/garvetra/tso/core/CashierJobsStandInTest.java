package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Currency;

import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.PaymentsReportScreen;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.hw.print.PrintManager;

/**
 * The cashier jobs (shift, payments report) against the back-end stand-in, through its managers joined as Main joins them.
 */
public class CashierJobsStandInTest extends KioskJobsBase {

	@Test
	public void paymentsReportListsTheDaysOrdersByPayMethodWithTheirTotal() throws Exception {
		startCashierScreens();
		PaysManager pays = module(PaysManager.class);
		String sale = payChocolateByCash(new BigDecimal("2"), new BigDecimal("500.00"));
		// a sale with 10 % off the basket, then the first sale refunded in cash
		BasketModel basket = new BasketModel();
		basket.getItems().add(new ShopBasketItem(module(ShopManager.class).getItemDetails("2001"), new BigDecimal("2")));
		basket.setBasketDiscount(new Discount(10));
		BigDecimal sum = basket.getTotalAmount();
		String discounted = pays.payByCash(new PayBasketContext(basket), sum).getOrderNumber();
		pays.commitOrder(discounted);
		String refund = pays.refundOrder(pays.getLocalOrder(sale), pays.getCashPayMethod());
		pays.commitOrder(refund);
		awaitOrder(sale);
		awaitOrder(discounted);
		awaitOrder(refund);
		Thread.sleep(300);

		// the cashier's payments report: today's orders fetched and listed, one row a pay method, and their total: what
		// was paid, the sale and its refund even out
		PaymentsReportScreen screen = new PaymentsReportScreen();
		UiCompositePanel rows = (UiCompositePanel) screen.getById("paysStat.items");
		rows.setSize(1200, 800);
		screen.showScreen(null);
		waitFor(() -> byId(rows, "label.amount").size() == 1);
		java.text.NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
		assertEquals(pays.getCashPayMethod().getTitle(), ((UiLabel) byId(rows, "label.payType").get(0)).getText());
		assertEquals(fmt.format(sum), ((UiLabel) byId(rows, "label.amount").get(0)).getText());
		// the total label paints its model's text
		assertEquals(fmt.format(sum), ((net.garvetra.tso.ui.model.UiTextModel) ((UiLabel) screen.getById("label.total")).model).getText());
	}

	@Test
	public void serviceMenuZReportClosesThePrintersShiftAndOpenShiftOpensIt() throws Exception {
		startPays();
		PrintManager print = module(PrintManager.class);
		// the home folder's main.xml installs the ConsolePrinter: a fiscal printer with a shift open
		assertTrue(print.isPrinterFiscal());
		assertTrue("printer shift not open", print.isShiftOpened());

		// as the service menu's Z-report button, then its open-shift button
		print.printZReport();
		assertTrue("Z-report left the shift open", !print.isShiftOpened());
		print.openShift();
		assertTrue("shift not opened again", print.isShiftOpened());
	}

	private static int uncollectedNotes() throws Exception {
		try (java.sql.Connection c = TerminalDatabase.getConnection();
				java.sql.ResultSet rs = c.createStatement().executeQuery("select count(1) from cashed_bills where collected_time is null")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void serviceMenuCashCollectionAfterChangeStoringEmptiesTheStacker() throws Exception {
		startPays();
		start(new ServerNotificator(), new WalletManager(), new ChangeDispenserManager(), new net.garvetra.tso.hw.cashin.CashInManager());
		net.garvetra.tso.hw.cashin.CashInManager cashin = module(net.garvetra.tso.hw.cashin.CashInManager.class);
		int before = uncollectedNotes();
		// the service menu's change storing: notes the validator's driver reports go to the stacker, not the wallet
		cashin.enablePayoutStoring();
		assertTrue(cashin.isEnteringCashForPayout());
		Currency rub = Currency.getInstance("RUB");
		cashin.cashCredited(rub, new BigDecimal("100"), net.garvetra.tso.dto.PayInDeviceType.billValidator);
		cashin.cashCredited(rub, new BigDecimal("500"), net.garvetra.tso.dto.PayInDeviceType.billValidator);
		assertEquals(before + 2, uncollectedNotes());
		cashin.disablePayoutStoring();

		// as the service menu's collection button once the operator confirms
		assertTrue(!cashin.isEnteringCashForPayout());
		cashin.doInkasso();
		assertEquals(0, uncollectedNotes());
		assertEquals(0, cashin.getValidatorLoadFactor());
	}
}
