/*
 * Runs a card payment for the payment held in a PaymentMethodContext. showScreen fills the
 * breadcrumb from the kind of payment, rounds the amount and starts an acquiring session in the
 * background, passing this screen as the listener. The device's outcome then arrives through the
 * AcquringListener callbacks, which print a slip, show a message and navigate on. The callbacks
 * read the context field that showScreen stores, so they depend on showScreen having run first.
 * leaveScreen closes the session.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;

public class AcquireCardScreen extends BaseScreen<PaymentMethodContext> implements AcquringListener {

	private ContentManager contentManager = Main.findService(ContentManager.class);
	private PaysManager paysManager = Main.findService(PaysManager.class);
	/**
	 * Set in showScreen and read by printSlip and the transaction callbacks to get the amount,
	 * currency and payment.
	 */
	private PaymentMethodContext context;
	private AcquiringManager acquiringManager = Main.findService(AcquiringManager.class);
	private PrintManager printManager = Main.findService(PrintManager.class);
	private UiLabel labelMessage;
	private TransactionManager transactionManager = Main.findService(TransactionManager.class);

	public AcquireCardScreen() {
		super(UiResources.getPanel("screen.acquireCard"), TsoScreen.acquireCard);
		((UiButton) (getById("btn.goBack"))).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});

		((UiButton) (getById("btn.goHome"))).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});

		labelMessage = (UiLabel) getById("label.message");
		inactivityGoHomePeriod = 60000;
	}

	@Override
	public void showScreen(PaymentMethodContext context) {
		super.showScreen(context);
		this.context = context;
		// In kiosk mode both navigation buttons are hidden, so the screen is left only through the
		// acquiring callbacks or the inactivity period.
		if (config.getRunMode() == XmlRunMode.kiosk) {
			((UiButton) getById("btn.goHome")).setVisible(false);
			((UiButton) getById("btn.goBack")).setVisible(false);
		}
		PaymentContext pCtx = context.getPaymentContext();
		// The breadcrumb is chosen by the runtime type of the payment context. A context of any
		// other type leaves the crumbs labels as they were.
		if (pCtx instanceof ProviderEditContext) {
			ProviderEditContext providerContext = (ProviderEditContext) pCtx;
			((UiLabel) getById("crumbs.group")).setText(TextResources.getPaysString("group." + providerContext.getProvider().getGroup().getId()));
			((UiLabel) getById("crumbs.name")).setText(TextResources.getPaysString("provider." + providerContext.getProvider().getId() + ".full"));
			((UiLabel) getById("crumbs.logo")).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(providerContext.getProvider().getId())));
		} else if (pCtx instanceof PayBasketContext) {
			((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.basket"));
			((UiLabel) getById("crumbs.name")).setText(TextResources.getString("captions.basket_pay"));
			((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
		} else if (pCtx instanceof QuickBuyContext) {
			((UiLabel) getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			((UiLabel) getById("crumbs.group")).setText(TextResources.getString("captions.quick_buy"));
			((UiLabel) getById("crumbs.name")).setText(((QuickBuyContext)pCtx).getItem().getName());
		}
		this.labelMessage.setText("${captions.acquiring.insertCard}");
		revalidateRecursive();
		// Rounded to the currency's default fraction digits with banker's rounding, so 12.345 with
		// two digits gives 12.34. The value is final so the anonymous operation below can capture
		// it.
		final BigDecimal amount = context.getPaymentContext().getAmount().setScale(context.getPaymentContext().getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
			@Override
			public Void run() throws Exception {
				// This screen is passed as the listener, so the device's results come back through
				// the callback methods below.
				acquiringManager.startSession(AcquireCardScreen.this, amount, context.getPaymentContext().getCurrency(), "1111");
				return null;
			}

			@Override
			public void success(Void o) {

			}

			@Override
			public void exception(Exception e) {
				// Covers startSession itself throwing. Unlike initializationError, the message
				// shown here carries no error text.
				Main.logger.warn("Error initializing POS device", e);
				MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.init_error"), BoxButton.ok);
				navigator.navigateBack();
			}
		});

	}

	@Override
	public PaymentMethodContext getCurrentContext() {
		return null;
	}

	/**
	 * Keys the slip fields for the print template as "acquire." plus the SlipField constant name.
	 * The log line uses each key's toString.
	 */
	private void printSlip(Map<SlipField, String> fields, BigDecimal amount, boolean approved) {
		Map<String, String> printFields = new HashMap<String, String>();
		StringBuilder log = new StringBuilder();
		for (Map.Entry<SlipField, String> e : fields.entrySet()) {
			log.append(e.getKey());
			log.append("=");
			log.append(e.getValue());
			log.append(",");
			printFields.put("acquire." + e.getKey().name(), e.getValue());
		}
		Main.logger.info("Transaction {}. Result: {}", approved ? "approved" : "declined", log);
		// Uses the default locale's currency format with the payment's currency swapped in, so the
		// symbol matches the payment while separators follow the locale.
		NumberFormat amountFormat = NumberFormat.getCurrencyInstance();
		amountFormat.setCurrency(this.context.getPaymentContext().getCurrency());
		printFields.put("order.amount", amountFormat.format(amount));
		printManager.printDocument("acquiring.slip." + (approved ? "approved" : "declined"), printFields);
		// In cashier mode an approved slip is printed a second time
		if (approved && config.getRunMode() == XmlRunMode.cashier) {
			printManager.printDocument("acquiring.slip." + (approved ? "approved" : "declined"), printFields);
		}
	}

	@Override
	public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String receipt) {
		// Repeats the rounding from showScreen, so the slip shows the same amount that was sent to
		// the device.
		final BigDecimal amount = context.getPaymentContext().getAmount().setScale(context.getPaymentContext().getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		// The slip is printed and a basket is cleared before payByCard is called. If payByCard
		// throws EGAISException or TransactionException, only an error message is shown and the
		// screen does not navigate to paidByCash.
		printSlip(fields, amount, true);
		if (this.context.getPaymentContext() instanceof PayBasketContext)
			((PayBasketContext) this.context.getPaymentContext()).clearBasket();
		try {
			// The context that payByCard returns becomes the context of the paidByCash screen.
			navigator.navigateTo(TsoScreen.paidByCash, paysManager.payByCard(this.context.getPaymentContext(), fields));
		}
		catch(EGAISException | TransactionException e){
			MainFrame.displayErrorMessage("Pay by card", e);
		}
	}

	@Override
	public void cardError(String errorMessage) {
		Main.logger.info("Card error: {}", errorMessage);
		// The device's error text is passed as an argument into the localized message.
		MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.card_error", errorMessage), BoxButton.ok);
		navigator.navigateBack();
	}

	@Override
	public void initializationError(String errorMessage) {
		MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.init_error", errorMessage), BoxButton.ok);
		navigator.navigateBack();
	}

	@Override
	public void transactionDeclined(Map<SlipField, String> fields) {
		Main.logger.info("Transaction declined");
		// The message box appears before the declined slip is printed, and the screen goes back
		// only after printing.
		MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.declined"), BoxButton.ok);
		final BigDecimal amount = context.getPaymentContext().getAmount().setScale(context.getPaymentContext().getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		printSlip(fields, amount, false);
		navigator.navigateBack();
	}

	@Override
	public void processingError() {
		MessageBox.show(TextResources.getString("captions.error"), TextResources.getString("msg.acquiring.error"), BoxButton.ok);
		navigator.navigateBack();
	}

	@Override
	public void displayMessage(CardMessageType msgType) {
		// The localized key is built from the enum constant's name, so a constant X looks up
		// "captions.acquiring.X". Every CardMessageType constant needs a matching resource entry.
		this.labelMessage.setText(TextResources.getString("captions.acquiring." + msgType.name()));
		this.labelMessage.repaint();
	}
	
	@Override
	public void leaveScreen() {
		// The device session is stopped before the base class leaves the screen. Every navigation
		// away that invokes leaveScreen therefore closes the session, including the callbacks'
		// navigateBack calls.
		acquiringManager.stopSession();
		super.leaveScreen();
	}
	
	@Override
	protected boolean canExitFromScreen() {
		// Cashier mode reports that the screen cannot be exited, while every other run mode allows
		// it.
		if(config.getRunMode()==XmlRunMode.cashier)
			return false;
		else
			return true;		
	}
}
