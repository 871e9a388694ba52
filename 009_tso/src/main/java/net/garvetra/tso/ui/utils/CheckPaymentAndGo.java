/*
 * Sends a payment context to the screen or background step that fits the chosen pay type.
 * goPayment(context) attaches the client card id and loyalty contact, then either pays a zero
 * amount at once, jumps to the only visible pay method, or opens the pay-method choice screen.
 * goPayment(id, context) checks the printer, then dispatches by id to cash-in, online, card,
 * account or no-payment flows. The no-payment flows run payByCash in a background operation and,
 * on success, show the paid screen and clear a basket context. For a card payment on a provider
 * context with no amount, CalcCardCommissionOperation gets both commission variants from the
 * server and lets the user choose before the card screen opens.
 */
package net.garvetra.tso.ui.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashInContext;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

public abstract class CheckPaymentAndGo
{
	/**
	 * These handles are resolved once, when the class is initialised, and are shared by every
	 * call.
	 */
	private static WalletManager wallet = Main.findService(WalletManager.class);
	private static ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
	private static PosConfiguration config = Main.findService(PosConfiguration.class);
	private static PrintManager printManager = Main.findService(PrintManager.class);
	private static PaysManager paysManager = Main.findService(PaysManager.class);
	private static LoyaltyManager loyaltyManager = Main.findService(LoyaltyManager.class);
	/**
	 * Reloaded on each goPayment(context) call that gets past the zero-amount shortcut.
	 */
	private static BasePayTypeChooseScreen.TypesListModel payListModel;

	public static void goPayment(PaymentContext context)
	{
		if (!GlobalData.currentClientId.isEmpty())
		{
			// A client id only reaches the context when it is non-empty; an empty id leaves the
			// context's card id unchanged.
			context.setClientCardID(GlobalData.currentClientId);
		}

		// compareTo is used so that a zero of any scale, such as 0.00, takes this shortcut. A null
		// amount does not. The shortcut skips both the pay-method choice and the printer check.
		if (context.getAmount() != null && context.getAmount().compareTo(BigDecimal.ZERO) == 0)
		{
			if (loyaltyManager.getCurrentClient() != null)
			{
				context.setLoyaltyPhone(loyaltyManager.getCurrentClient().phone);
				context.setReceiptEmail(loyaltyManager.getCurrentClient().email);
			}
			// Loyalty contact data must be set before this call, because the background payment
			// reads the same context.
			proceedWithPayment(context);
			return;
		}

		BasketModel basket = (BasketModel) Models.findModel("app.basket");

		boolean enablePayByChange = false;
		if (config.isYourselfService() && !wallet.isEmpty())
		{
			if (context.getAmount() == null)
				enablePayByChange = true;
			else
				enablePayByChange = (wallet.getCredit(context.getCurrency()).compareTo(context.getAmount()
					.add(context.getCommission())) >= 0);
		}

		// The model is read after the zero-amount shortcut, so free payments never touch it.
		payListModel = (BasePayTypeChooseScreen.TypesListModel) MainFrame.findModel("pays.payTypes");
		
		if (loyaltyManager.getCurrentClient() != null)
		{
			// Copied again here because the shortcut above returned before this point.
			context.setLoyaltyPhone(loyaltyManager.getCurrentClient().phone);
			context.setReceiptEmail(loyaltyManager.getCurrentClient().email);
		}

		//Если подключен модуль лояльности или имеется КОФИКС, то обязательно показываем пользователю выбор способов оплаты.
		if (payListModel.getCloneCount() == 1 && !config.isLoyaltyEnabled() && !config.getConfig().getCofixSettings()
				.isEnabled() && payListModel.getFirstMethod().isVisible)
		{
			//Переходим автоматически к первому способу оплаты.
			goPayment(payListModel.getFirstMethod().getId(), context);
		}
		else
		{
			// The quick-buy item goes into the basket only here, because the choice screen is
			// opened with a context built from the basket.
			if (context instanceof QuickBuyContext)
			{
				QuickBuyContext qbc = (QuickBuyContext) context;
				basket.addItem(qbc.getItem(), qbc.getQuantity());
			}
			// A quick-buy context is swapped for a basket context over the basket it was just
			// added to. Any other context is passed on unchanged.
			navigator.navigateTo(TsoScreen.choosePayMethod, context instanceof QuickBuyContext ? new PayBasketContext(basket) : context);
		}
	}

	public static void goPayment(int payTypeId, PaymentContext context)
	{

		Main.logger.debug("Go through paying");

		context.setAmount(context.getAmount());
		// The bonus comes from the basket model whatever the context type. processWithoutPayment
		// later subtracts it from the amount.
		context.setBonusAmount(Models.findModel(BasketModel.class).getBonusAmount());

		// Проверяем правильность работы принтера, кроме оплаты без денег
		PrinterStatus printerStatus = printManager.getPrinterStatus();
		boolean printerOk = printerStatus.isOk();
		// The check is skipped for promo payments and when the status is notPaid. Every other
		// printer fault leads to one of the branches below.
		if (payTypeId != BasePayTypeChooseScreen.TypesListModel.PAY_BY_PROMO && !printerOk && printerStatus != PrinterStatus.notPaid)
		{
			// This branch covers pay types other than id 0 and the cash method. It also runs when
			// no cash method exists. The user may choose to go on despite the printer fault.
			if (payTypeId != 0 && (paysManager.getCashPayMethod() == null || paysManager.getCashPayMethod().getId() 
					!= payTypeId))
			{
				if (BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.error"),
						TextResources.getString("msg.printer.not_ok_continue"), BoxButton.getBtnYes(), BoxButton
						.getBtnNo()))
				{
					return;
				}
			}
			else
			{
				// For change or cash in fiscal mode the payment is refused outright. Outside
				// fiscal mode the user is asked, as for other types.
				if (printManager.isInFiscalMode())
				{
					MessageBox.show(TextResources.getString("captions.error"), TextResources
							.getString("msg.printer.fiscal_error_no_cash"), BoxButton.getBtnOk());
					return;
				}
				else if (BoxButton.BoxButtonType.yes != MessageBox.show(TextResources.getString("captions.error"),
						TextResources.getString("msg.printer.not_ok_continue"), BoxButton.getBtnYes(), BoxButton
						.getBtnNo()))
				{
					return;
				}
			}
		}

		Main.logger.debug("Go after check printer");
		switch (payTypeId)
		{
			// Id 0 opens cash-in with the second CashInContext argument true. The cash-method
			// branch below uses the one-argument constructor.
			case 0:
				Main.logger.debug("Go change pay");
				navigator.navigateTo(TsoScreen.cashIn, new CashInContext(context, true));
				break;
			case BasePayTypeChooseScreen.TypesListModel.PAY_BY_ONLINE:
				Main.logger.debug("Via online pipo");
				navigator.navigateTo(TsoScreen.onlinePayment, new PaymentMethodContext(paysManager.getPipoPayMethod(),
						context));
				break;
            // Points-only and promo both end in processWithoutPayment, which subtracts the basket
            // bonus from the amount.
            case BasePayTypeChooseScreen.TypesListModel.PAY_BY_ONLY_POINTS:
                Main.logger.debug("Without payment with points");
                processWithoutPayment(context);
                break;
			case BasePayTypeChooseScreen.TypesListModel.PAY_BY_PROMO:
				Main.logger.debug("Without payment");
				processWithoutPayment(context);
				break;
			default:
				Main.logger.debug("Start searching pay type");
				XmlPayMethod method = paysManager.getPayMethod(payTypeId);
				// Methods are matched by reference, so a method from getPayMethod only matches if
				// it is the same object the manager returns for Kaspi, cash or credit.
				if (method == paysManager.getOnlineKaspiPayMethod())
				{
					Main.logger.debug("Via online kaspi");
					navigator.navigateTo(TsoScreen.onlinePayment, new PaymentMethodContext(method, context));
				}
				else if (method == paysManager.getCashPayMethod())
				{
					// A self-service terminal takes the cash itself. Otherwise the cashier-change
					// screen handles it.
					if (config.isYourselfService())
					{
						Main.logger.debug("Go to cashin");
						navigator.navigateTo(TsoScreen.cashIn, new CashInContext(context));
					}
					else
					{
						Main.logger.debug("Go to cashier change");
						navigator.navigateTo(TsoScreen.cashierChange, new PaymentMethodContext(method, context));
					}
				}
				else if (method == paysManager.getCreditPayMethod())
				{
					// если сумма не задана, запрашиваем её и рассчитываем размер комиссии.
					PaymentContext ctx = context;
					// Only a provider context with no amount asks for one. Every other credit case
					// goes straight to the card screen with the context unchanged.
					if (context instanceof ProviderEditContext)
					{
						BigDecimal amount = context.getAmount();
						if (amount == null)
						{
							AskAmountDialog amountDlg = new AskAmountDialog(Currency.getInstance(((ProviderEditContext) context)
									.getProvider().getCurrency()));
							AmountValue v = amountDlg.showModal();

							// A null result means the dialog was dismissed, so nothing happens.
							if (v == null)
								return;

							amount = v.getValue();
							// The flag reflects the context amount, which was just found to be
							// null. success therefore goes through the commission-choice path.
							BackgroundOperation.runBackground(new CalcCardCommissionOperation(method,
									(ProviderEditContext) context, amount, context.getAmount() != null));
							// Navigation to the card screen happens later, in the operation's
							// success callback.
							return;
						}
					}
					Main.logger.debug("Go to credit card");
					navigator.navigateTo(TsoScreen.acquireCard, new PaymentMethodContext(method, ctx));
				}
				else
				{
					Main.logger.debug("Go to cash pay");
					// Any method not matched above, including one not found, goes to the account
					// payment screen.
					navigator.navigateTo(TsoScreen.payMethodAccount, new PaymentMethodContext(method, context));
				}
				break;
		}
	}

	/**
	 * Pays with the context amount left after points and, on success, deducts that same amount from wallet credit.
	 * The basket is cleared only after navigation, and on failure it is left as is while the
	 * screen returns home.
	 */
	private static void processWithoutPayment(PaymentContext context)
	{
		final PaymentContext tmpCtx = context;
		// The amount left after points is charged. For example, an amount of 500 with a bonus of
		// 200 charges 300. Both values must be non-null, or the subtraction throws before the
		// background work starts.
		final BigDecimal tmpPaymentAmount = context.getAmount().subtract(context.getBonusAmount());
		final WalletManager walletManager = Main.findService(WalletManager.class);

		BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>()
		{
			@Override
			public CashPaidContext run() throws Exception
			{
				return paysManager.payByCash(tmpCtx, tmpPaymentAmount);
			}

			@Override
			public void success(CashPaidContext bill)
			{
				// The same 300 from the example is taken from wallet credit, in the context's
				// currency.
				walletManager.deductCredit(tmpPaymentAmount, context.getCurrency());
				navigator.navigateTo(TsoScreen.paidByCash, bill);

				// The basket is cleared only after the paid screen is shown, and only for
				// basket-backed contexts.
				if (tmpCtx instanceof PayBasketContext)
					((PayBasketContext) tmpCtx).clearBasket();
			}

			@Override
			public void exception(Exception e)
			{
				// On failure the wallet and the basket are left as they were.
				MainFrame.displayErrorMessage("Pay by cash without cash", e);
				navigator.navigateHome();
			}
		});
	}

	private static void proceedWithPayment(final PaymentContext context)
	{
		BackgroundOperation.runBackground(new BackgroundOperation<CashPaidContext>()
		{
			@Override
			public CashPaidContext run() throws Exception
			{
				// The amount passed is zero, matching the zero-amount shortcut that is the only
				// caller.
				return paysManager.payByCash(context, BigDecimal.ZERO);
			}

			@Override
			public void success(CashPaidContext bill)
			{
				navigator.navigateTo(TsoScreen.paidByCash, bill);

				if (context instanceof PayBasketContext)
					((PayBasketContext) context).clearBasket();
			}

			@Override
			public void exception(Exception e)
			{
				MainFrame.displayErrorMessage("Pay by cash", e);
				navigator.navigateHome();
			}
		});

	}

	/**
	 * Runs two server commission requests off the UI thread and returns the pair (commission added
	 * on top, commission taken out). The success callback builds the provider context for the card
	 * screen.
	 */
	private static class CalcCardCommissionOperation extends BackgroundOperation<Utils.Pair<BigDecimal>>
	{
		private static TransactionManager transactionManager = Main.findService(TransactionManager.class);
		private static ShopManager shopManager = Main.findService(ShopManager.class);
		private ProviderEditContext context;
		private BigDecimal paymentAmount;
		private XmlPayMethod acquiringMethod;
		/**
		 * When true, success adds the commission without asking the user.
		 */
		private boolean amountBefore;

		public CalcCardCommissionOperation(XmlPayMethod acquiringMethod, ProviderEditContext context,
																			 BigDecimal paymentAmount, boolean amountBefore)
		{
			this.context = context;
			this.paymentAmount = paymentAmount;
			this.acquiringMethod = acquiringMethod;
			this.amountBefore = amountBefore;
		}

		@Override
		public Utils.Pair<BigDecimal> run() throws Exception
		{
			CommissionResponse resp = (CommissionResponse) transactionManager.sendRequest(new CalcBackwardCommissionRequest(shopManager
					.getChannelId(), context.getProvider().getId(), paymentAmount));
			// The backward result is treated as a total: it is rounded to the currency's fraction
			// digits with HALF_EVEN, and the amount is subtracted. For example, with two digits,
			// 1015.005 rounds to 1015.00, and an amount of 1000 gives 15.00. An unknown currency
			// code throws, which ends up in exception().
			BigDecimal addedCommission = new BigDecimal(resp.result).setScale(Currency.getInstance(context.getProvider().getCurrency())
					.getDefaultFractionDigits(),
					RoundingMode.HALF_EVEN).subtract(paymentAmount);

			resp = (CommissionResponse) transactionManager.sendRequest(new CalcForwardCommisionRequest(shopManager
					.getChannelId(), context.getProvider().getId(), paymentAmount));
			// The forward result is treated as the net sum, so the commission is the amount minus
			// the rounded result. For example, 1000 - 985.20 = 14.80.
			BigDecimal substractedCommission = paymentAmount.subtract(new BigDecimal(resp.result)
					.setScale(Currency.getInstance(context.getProvider().getCurrency()).getDefaultFractionDigits(), RoundingMode
							.HALF_EVEN));

			return new Utils.Pair<BigDecimal>(addedCommission, substractedCommission);
		}

		@Override
		public void success(Utils.Pair<BigDecimal> commissions)
		{
			ProviderEditContext newContext;

			// The customer pays the amount plus the added commission. For example, 1000 + 15.00 =
			// 1015.00, with the flag true.
			if (amountBefore)
			{
				newContext = new ProviderEditContext(context.getProvider(), context.getCurrentField(), context.getFieldMap(),
						paymentAmount.add(commissions.getFirst()), commissions.getFirst(), true);
			}
			else
				if (commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 && commissions.getSecond().compareTo(BigDecimal.ZERO) == 0)
					newContext = new ProviderEditContext(context.getProvider(), context.getCurrentField(), context.getFieldMap(),
							paymentAmount, BigDecimal.ZERO, true);
				else
				{
					// When either commission is non-zero, both options are shown as formatted sums
					// in the provider currency. If both are zero, the amount is used with zero
					// commission and no prompt.
					NumberFormat fmt = CurrencyManager.getCurrencyFormat(Currency.getInstance(context.getProvider().getCurrency()));
					BoxButton.BoxButtonType userResponse = MessageBox.show(TextResources.getString("captions.commission"),
							TextResources.getString("msg.commission.choose", fmt.format(commissions.getFirst()), fmt.format(paymentAmount),
									fmt.format(commissions.getSecond())),
							BoxButton.getBtnYes(), BoxButton.getBtnNo(), BoxButton.getBtnCancel());

					// Yes charges the amount plus the added commission (flag true). No keeps the
					// amount and records the deducted commission (flag false). Cancel returns
					// without opening any screen.
					if (userResponse == BoxButton.BoxButtonType.yes)
						newContext = new ProviderEditContext(context.getProvider(), context.getCurrentField(), context.getFieldMap(),
								paymentAmount.add(commissions.getFirst()), commissions.getFirst(), true);
					else if (userResponse == BoxButton.BoxButtonType.no)
						newContext = new ProviderEditContext(context.getProvider(), context.getCurrentField(), context.getFieldMap(),
								paymentAmount, commissions.getSecond(), false);
					else
						return;
				}

			// The third argument is null because only the method and the rebuilt context are known
			// here.
			navigator.navigateTo(TsoScreen.acquireCard, new PaymentMethodContext(acquiringMethod, newContext, null));
		}

		@Override
		public void exception(Exception e)
		{
			// No navigation follows, so the user stays on the current screen.
			MainFrame.displayErrorMessage("Calculate commission", e);
		}
	}
}
