/*
 * Holds the credit inserted for the current customer as a list of per-currency amounts, converting
 * through CurrencyManager only when credit is read or charged. addCredit and deductCredit change
 * the list and then notify the "app.wallet" UI model, whose text shows the credit in the main
 * currency. getCredit, addCredit and deductCredit are synchronized on the manager.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;

/**	Stores available credit for an account in different currencies. 
 * Currencies are converted on demand.
 */
public class WalletManager implements AppModule {

	/**
	 * One balance in a single currency. It is mutated in place by addCredit and replaced by
	 * deductCredit.
	 */
	private static class Amount {

		private Currency currency;
		private BigDecimal amount;

		public Amount(Currency currency, BigDecimal amount) {
			this.currency = currency;
			this.amount = amount;
		}

		public Currency getCurrency() {
			return currency;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}
	}
	
	public static class Model extends DefaultUiModel implements UiTextModel {

		private WalletManager wallet;
		/**
		 * The formatter is built once for whatever the main currency is when the model is created.
		 */
		NumberFormat fmt = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
		
		public Model() {
			wallet = Main.findService(WalletManager.class);
		}

		@Override
		public String getText() {
			BigDecimal credit = wallet.getCredit(CurrencyManager.getMainCurrency());
			// Zero or negative credit shows as empty text instead of a formatted zero.
			if (credit.compareTo(BigDecimal.ZERO) <= 0) {
				return "";
			} else {
				return fmt.format(credit);
			}
		}

		public void update() {
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}
	}

	/**
	 * addCredit keeps at most one entry per currency. deductCredit re-adds any remainder at the
	 * end of the list.
	 */
	private List<Amount> amounts = new ArrayList<Amount>();
	@UiAutowire private CurrencyManager currencyManager;

	@Override
	public void preStartModule() {}

	@Override
	public void startModule() throws ConfigurationException {}

	@Override
	public void stopModule() {}

	/**	Returns total account credit amount. Which is a sum of all deposited cash 
	 * minus deducted amounts.
	 * @param currency - get amount in this currency
	 * @return available credit amount
	 */
	public synchronized BigDecimal getCredit(Currency currency) {
		// Converts each entry into the requested currency and sums the results. An empty wallet
		// gives ZERO.
		BigDecimal result = BigDecimal.ZERO;
		for (Amount entry : amounts)
			result = result.add(currencyManager.convert(entry.getCurrency(), currency, entry.getAmount()));
		return result;
	}

	/**	Add deposited amount to the account
	 * @param currency
	 * @param amount
	 */
	public synchronized void addCredit(Currency currency, BigDecimal amount) {
		// A deposit in a currency already held is merged into that entry, matched by
		// Currency.equals.
		for (Amount entry : amounts) {
			if (entry.getCurrency().equals(currency)) {
				entry.setAmount(entry.getAmount().add(amount));
				((WalletManager.Model) MainFrame.findModel("app.wallet")).update();
				return;
			}
		}
		amounts.add(new Amount(currency, amount));
		((WalletManager.Model) MainFrame.findModel("app.wallet")).update();
	}

	/**	Deduct purchase amount from the account
	 * @param amount - sum to charge from the account
	 * @param currency
	 */
	public synchronized void deductCredit(BigDecimal amount, Currency currency) {
		// Each pass charges one entry. Example: with {USD 20}, deducting USD 5 charges 5, leaves 0
		// to pay, and re-adds USD 15. With {EUR 10}, deducting EUR 15 caps the charge at 10, drops
		// the emptied entry, and stops on the empty list with 5 left uncharged.
		while (amount.compareTo(BigDecimal.ZERO) > 0) {
			Amount deductAmount = null;
			for (Amount entry : amounts) {
				if (currency.equals(entry.currency)) {
					deductAmount = entry;
					break;
				}
			}
			// With no entry in the requested currency, the first entry is charged.
			if (deductAmount == null) {
				if (amounts.isEmpty())
					break;
				else
					deductAmount = amounts.get(0);
			}
			amounts.remove(deductAmount);
			// The remaining amount is converted into the entry's currency, capped at the entry's
			// balance, then converted back and subtracted.
			BigDecimal deduct = currencyManager.convert(currency, deductAmount.currency, amount);
			if (deduct.compareTo(deductAmount.amount) >= 0)
				deduct = deductAmount.amount;
			amount = amount.subtract(currencyManager.convert(deductAmount.currency, currency, deduct));
			Amount newAmount = new Amount(deductAmount.currency, deductAmount.amount.subtract(deduct));
			if (newAmount.amount.compareTo(BigDecimal.ZERO) > 0) {
				amounts.add(newAmount);
			}
		}
		((WalletManager.Model) MainFrame.findModel("app.wallet")).update();
	}
	
	public boolean isEmpty()
	{
		// True when no balances are held. deductCredit drops entries whose remainder reaches zero.
		return this.amounts.isEmpty();
	}
	
}
