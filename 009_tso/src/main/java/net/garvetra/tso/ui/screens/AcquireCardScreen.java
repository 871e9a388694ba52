/*
 * Runs a card payment on the payment terminal. showScreen works out the amount due, shows an
 * initializing message and starts an acquiring session in a background operation, passing this
 * screen as the listener. The terminal then calls back through the AcquringListener methods: they
 * update the message label, print accepted or declined slips, and on acceptance record the payment
 * and move to the result screen. The isCanClose flag is shared by the background task, the
 * acceptance callback, the header return button and canExitFromScreen. leaveScreen stops the
 * session on the way out.
 */
package net.garvetra.tso.ui.screens;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.hw.acquiring.AcquringListener;
import net.garvetra.tso.hw.acquiring.CardMessageType;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class AcquireCardScreen extends BaseScreen<PaymentMethodContext> implements AcquringListener,
		PaymentHeaderScreen, DeniedBannerScreen, DeniedGoHomeByTimer {


	@UiAutowire
	private ContentManager contentManager;
	@UiAutowire
	private PaysManager paysManager;
	@UiAutowire
	private AcquiringManager acquiringManager;
	@UiAutowire
	private PrintManager printManager;
	@UiPanelComponent(id = "label.cancelOnPinPad")
	private UiLabel labelCancelMessage;

	@UiPanelComponent(id = "label.message")
	private UiLabel labelMessage;
	@UiPanelComponent(id = "panel.terminal")
	private TsoPanel panelTerminal;

	/**
	 * Set in showScreen from the payment currency of the current context.
	 */
	NumberFormat formatter;
	/**
	 * Starts true. It is cleared while the background session start runs and set back by success,
	 * exception or transactionAccepted.
	 */
	boolean isCanClose = true;

	public AcquireCardScreen() {
		super(UiResources.getPanel("screen.acquireCard"), TsoScreen.acquireCard);
		inactivityGoHomePeriod = 5 * 60_000;
		// Paints a filled oval with a vertical white-to-gray gradient, then a 10 px round-capped
		// gray outline on the same oval. The oval is offset 10 px and 15 px smaller than the
		// panel: on a 200x200 panel it spans 10..195 on each axis. Corners stay unpainted, so the
		// border reports itself as not opaque, and zero insets leave the child area unchanged.
		panelTerminal.setBorder(new Border() {
			final Color gray = Color.decode("#E5E5E5");
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setPaint(new GradientPaint(0f, 0f, Color.WHITE, 0f, height, gray));
				g2d.fillOval(10, 10, width - 15, height - 15);
				g2d.setColor(gray);
				g2d.setStroke(new BasicStroke(10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, null, 0f));
				g2d.drawOval(10, 10, width - 15, height - 15);
			}

			@Override
			public boolean isBorderOpaque() {
				return false;
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return CustomBordersFactory.zeroInsets;
			}
		});

		//Иконка платежного терминала
		JLabel video = new JLabel(UiResources.getTerminalGif());
		panelTerminal.add(video, "grow, push, align center");

		//кастомная рамка для панели предупреждения
		JComponent epayWarn = getByIdWithNull("panel.epay.warning");
		// getByIdWithNull may return null for this id, and then no border is set.
		if (epayWarn != null) {
			epayWarn.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45, 1, 15));
		}

		// A cancellable session gets 300,000 ms (five minutes) of inactivity before going home;
		// otherwise the period is 0. This replaces the value set earlier in the constructor.
		inactivityGoHomePeriod = acquiringManager.canCancelSession() ? 5 * 60_000 : 0;

		labelCancelMessage.setText(TextResources.getString("captions.cancel.on.pinpad"));


		// In self-service the cancel-on-pinpad hint shows only when the screen cannot cancel the
		// session. Otherwise the header return button is enabled, and the hint shown, only when it
		// can.
		if (config.isYourselfService()) {
			labelCancelMessage.setVisible(true);
			labelCancelMessage.setVisible(!acquiringManager.canCancelSession());
		}
		else {
			((TsoPanel)getById("header.return"))
					.setEnabled(acquiringManager.canCancelSession());
			labelCancelMessage.setVisible(acquiringManager.canCancelSession());
		}
	}


	@Override
	public void setConfigForHeader() {
		((TsoPanel)getById("header.return")).addClickListener(e1 -> {

			if (isCanClose) {
				navigator.navigateHome();
			}
		});

		// If the logo fails to load, only the stack trace is printed and the header stays without
		// the image.
		try {
			((UiLabel)getById("header.btn_logo")).setImageIcon(ImageIO.read(getLogoImage()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showScreen(PaymentMethodContext context) {
		Main.logger.debug("AcquireCardScreen show " + context);
		this.context = context;
		formatter = CurrencyManager.getCurrencyFormat(context.getPaymentContext().getCurrency());
		super.showScreen(context);
		labelMessage.setText(TextResources.getString("captions.acquiring.initializing"));
		// The bonus is subtracted and the result is rounded HALF_EVEN to the currency's default
		// fraction digits. For example, 100.00 - 12.345 = 87.655, which becomes 87.66 at two
		// digits. transactionAccepted and transactionDeclined repeat the same formula for their
		// slips.
		BigDecimal amount = context.getPaymentContext().getAmount().subtract(context.getPaymentContext().getBonusAmount())
				.setScale(context.getPaymentContext().getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
			@Override
			public Void run() throws Exception {
				Main.logger.debug("AcquireCardScreen acquiringManager.startSession ");
				// Blocks the header return and exit from the screen until success() or exception()
				// sets the flag back.
				isCanClose = false;
				acquiringManager.startSession(AcquireCardScreen.this, amount, AcquireCardScreen.this.context.getPaymentContext().getCurrency(), "1111");
				return null;
			}

			@Override
			public void success(Void from) {
				isCanClose = true;
			}

			@Override
			public void exception(Exception e) {
				// On failure the flag is restored so the user can leave, the init error is shown
				// and the error is reported to the server.
				isCanClose = true;
				Main.logger.warn("Error initializing POS device", e);
				displayMessageString(TextResources.getString("msg.acquiring.init_error"));
				acquiringManager.sendInfoAboutErrorToServer();
			}
		});

	}

	@Override
	public void transactionAccepted(Map<SlipField, String> fields, String invoiceId, String receipt) {
		Main.logger.info("Transaction transactionAccepted: {}", fields);
		BigDecimal amount = context.getPaymentContext().getAmount().subtract(context.getPaymentContext().getBonusAmount())
				.setScale(context.getPaymentContext().getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		// The slip is printed before the payment is recorded, so it is printed even if payByCard
		// throws below.
		acquiringManager.printSlip(fields, amount, true);
		isCanClose = true;
		try {
			// The result of payByCard becomes the context of the paidByCash screen. The basket is
			// cleared only for basket payments, and only when this call throws nothing.
			navigator.navigateTo(TsoScreen.paidByCash, paysManager.payByCard(context.getPaymentContext(), fields, receipt));
			if (context.getPaymentContext() instanceof PayBasketContext) {
				((PayBasketContext)context.getPaymentContext()).clearBasket();
			}
		} catch (EGAISException | TransactionException e) {
			// The screen stays put with an error dialog; isCanClose is already true, so the user
			// can still leave.
			MainFrame.displayErrorMessage("Pay by card", e);
		}
	}

	@Override
	public void cardError(String errorMessage) {
		Main.logger.info("Card error: {}", errorMessage);
		displayMessageString(TextResources.getString("msg.acquiring.card_error", errorMessage));
	}

	@Override
	public void initializationError(String errorMessage) {
		displayMessageString(TextResources.getString("msg.acquiring.init_error", errorMessage));
		acquiringManager.sendInfoAboutErrorToServer();
	}

	@Override
	public void transactionDeclined(Map<SlipField, String> fields) {
		Main.logger.info("Transaction declined");
		displayMessageString(TextResources.getString("msg.acquiring.declined"));
		BigDecimal amount = context.getPaymentContext().getAmount().subtract(context.getPaymentContext().getBonusAmount())
				.setScale(context.getPaymentContext().getCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		acquiringManager.printSlip(fields, amount, false);
	}

	@Override
	public void processingError() {
		displayMessageString(TextResources.getString("msg.acquiring.error"));
	}

	@Override
	public void displayMessage(CardMessageType msgType) {
		// The caption key is built from the enum constant name, so each CardMessageType needs a
		// matching "captions.acquiring.<name>" entry.
		displayMessageString(TextResources.getString("captions.acquiring." + msgType.name()));
	}

	@Override
	public void displayMessageString(String message) {
		labelMessage.setText(message);
	}

	@Override
	public void leaveScreen() {
		Main.logger.debug("Leave AcquireCardScreen screen");
		// Stops the terminal session on every exit, before the base class handles leaving.
		acquiringManager.stopSession();
		super.leaveScreen();
	}

	@Override
	protected boolean canExitFromScreen() {
		// In cashier run mode exit is refused whatever the flag says.
		if (config.getRunMode() == XmlRunMode.cashier) {
			return false;
		}
		return isCanClose;
	}

	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}

	@Override
	public PaymentMethodContext getCurrentContext() {
		// Returns null, not the context stored in showScreen.
		return null;
	}

	@Override
	protected boolean isBasketActive() {return false;}

	@Override
	public boolean isSearchActive() {
		return false;
	}
}
