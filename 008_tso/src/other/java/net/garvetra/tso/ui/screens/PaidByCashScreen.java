/*
 * Shows the result of a paid order: the amount due, the cash accepted and the change, plus a
 * preview of the issued receipt. In kiosk mode it can also dispense the items and the change.
 * showScreen fills the labels from the CashPaidContext and builds one receipt field map. In fiscal
 * mode the receipt is printed asynchronously, and the print callback adds the fiscal fields and
 * draws the preview; otherwise the document is printed and previewed at once. A single e-receipt
 * editor serves both email and phone entry, and the selected label decides which PaymentContext
 * field each keystroke updates. Leaving the screen commits the order and sends any entered
 * e-receipts, and canExitFromScreen reports false while change dispensing is still pending.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.core.AlcoholManager;
import net.garvetra.tso.core.ChangeDispenserManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.ItemDispenseListener;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.MoneyDispenseListener;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.drivers.PopupPrinter;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;

/**
 * Acts as the MoneyDispenseListener handed to dispenseChange, so dispensingComplete reports the
 * outcome of the change payout; escape and typed keys from the receipt popups arrive through the
 * listener methods below.
 */
@UiTsoPanel(value="screen.cashPaid")
public class PaidByCashScreen extends BaseFinalPaymentScreen<CashPaidContext>
implements ItemDispenseListener, MoneyDispenseListener, EscapeKeyListener {

	@UiAutowire
	private ContentManager contentManager;

	@UiAutowire
	private AlcoholManager alcoManager;
	
	@UiAutowire
	private ChangeDispenserManager changeDispenser;
	
	@UiAutowire
	private WalletManager walletManager;
	
	@UiPanelComponent(id="label.title")
	private UiLabel labelOrderTitle;
	
	@UiPanelComponent(id="label.pay.caption.total")
	private UiLabel labelCaptionTotals;

	@UiPanelComponent(id="label.pay.total")
	private UiLabel labelTotals;

	@UiPanelComponent(id="label.pay.accepted")
	private UiLabel labelAccepted;

	@UiPanelComponent(id="label.pay.change")
	private UiLabel labelChange;
	
	@UiPanelComponent(id="label.receipt.email")
	private UiLabel labelEmailReceipt;

	@UiPanelComponent(id="label.receipt.phone")
	private UiLabel labelPhoneReceipt;
	
	/**
	 * One text field shared by email and phone entry; its text is stored in whichever
	 * PaymentContext field matches the selected receipt label.
	 */
	@UiPanelComponent(id="edit.e-receipt")
	private UiLabel editEReceipt;
	
	@UiPanelComponent(id="btn.sendReceipt")
	private UiButton btnSendReceipt;
	
	@UiPanelComponent(id="scrollerReceipt")
	private UiVScroller scrollerReceipt;
	
	@UiPanelComponent(id="label.receipt")
	private UiLabel labelReceipt;
	
	@UiPanelComponent(id="btn.scrollUp")
	private UiButton btnScrollReceiptUp;
	
	@UiPanelComponent(id="btn.scrollDown")
	private UiButton btnScrollReceiptDown;
	
	/**
	 * False only between dispenseChange being started in showScreen and dispensingComplete
	 * running; canExitFromScreen combines it with the base-class check.
	 */
	private boolean changeDispensed;

	/**
	 * Payment context of the current order; receives the typed email or phone and is read when
	 * e-receipts are sent.
	 */
	private PaymentContext payContext;
	
	/**
	 * Context of the order on screen; fiscalReceiptPrinted compares against it by identity to drop
	 * a preview that belongs to an order no longer shown.
	 */
	private CashPaidContext context;

	private TsoPanel popupPhone, popupEmail;
	
	/**
	 * Конструктор форм оплаты.
	 */
	public PaidByCashScreen() {
		super(TsoScreen.paidByCash);

		((UiButton)getById("btn.goHome")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		
		// Switching to email mode loads the stored email, or an empty text when none is stored,
		// and keeps only the email popup visible.
		labelEmailReceipt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				labelEmailReceipt.setSelected(true);
				labelPhoneReceipt.setSelected(false);
				editEReceipt.setText(payContext.getReceiptEmail() != null ? payContext.getReceiptEmail() : "");
				editEReceipt.repaint();
				navigator.showPopup("popup.askReceiptEmailOnTsoPaid");
				navigator.hidePopup("popup.askReceiptPhoneOnTsoPaid");
			}
		});
		
		labelPhoneReceipt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				labelEmailReceipt.setSelected(false);
				labelPhoneReceipt.setSelected(true);
				editEReceipt.setText(payContext.getLoyaltyPhone() != null ? payContext.getLoyaltyPhone() : "");
				editEReceipt.repaint();
				navigator.showPopup("popup.askReceiptPhoneOnTsoPaid");
				navigator.hidePopup("popup.askReceiptEmailOnTsoPaid");
			}
		});
		
		// Tapping the editor reopens the popup for the current mode: the phone popup when the
		// phone label is selected, otherwise the email popup.
		editEReceipt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (labelPhoneReceipt.isSelected()) {
					navigator.showPopup("popup.askReceiptPhoneOnTsoPaid");
					navigator.hidePopup("popup.askReceiptEmailOnTsoPaid");
				} else {
					navigator.showPopup("popup.askReceiptEmailOnTsoPaid");
					navigator.hidePopup("popup.askReceiptPhoneOnTsoPaid");
				}
			}
		});
		btnSendReceipt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendReceipt();
			}
		});
		
		// The phone popup gets a keypad helper and the email popup a keyboard helper; both popups
		// are looked up once and kept for the visibility checks in onEnterPressed.
		popupPhone = (TsoPanel)navigator.getPopup("popup.askReceiptPhoneOnTsoPaid");
		new KeypadHelper(this, popupPhone);
		
		popupEmail = (TsoPanel)navigator.getPopup("popup.askReceiptEmailOnTsoPaid");
		new KeyboardHelper(this, popupEmail, "en", false);
		
		((UiButton)popupPhone.getById("btn.erase")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editEReceipt.setText("");
				editEReceipt.repaint();
				updateContextReceipt();
			}
		});
		((UiButton)popupPhone.getById("btn.set")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.hidePopup("popup.askReceiptPhoneOnTsoPaid");
			}
		});
		((UiButton)popupEmail.getById("btn.erase")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editEReceipt.setText("");
				editEReceipt.repaint();
				updateContextReceipt();
			}
		});
		((UiButton)popupEmail.getById("btn.set")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.hidePopup("popup.askReceiptEmailOnTsoPaid");
			}
		});
		
		btnScrollReceiptUp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scrollerReceipt.scrollLess();
			}
		});
		btnScrollReceiptDown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scrollerReceipt.scrollMore();
			}
		});
		
		labelTotals.setSelected(true);
		labelAccepted.setSelected(true);
		labelChange.setSelected(true);
		labelDispensing.setVisible(vendingManager.isVendingEnabled());

		inactivityGoHomePeriod = 2000;
	}
	
	protected void goToCheckOrder() {
		navigator.navigateTo(TsoScreen.checkOrder, new CheckOrderContext());
	}
	
	@Override
	public void showScreen(final CashPaidContext context) {
		super.showScreen(context);
		
		payContext = context.getPaymentContext();
		this.context = context;
		editEReceipt.setText("");
		labelEmailReceipt.setSelected(true);
		labelPhoneReceipt.setSelected(false);
		
		// Starts true so exit is allowed, unless change dispensing is actually started further
		// down.
		changeDispensed = true;
		btnGoHome.setEnabled(!vendingManager.isVendingEnabled());

		// Breadcrumbs are set for provider, basket and quick-buy payments; any other context type
		// leaves them as they were.
		if (context.getPaymentContext() instanceof ProviderEditContext) {
			ProviderEditContext pCtx = (ProviderEditContext)context.getPaymentContext();
			((UiLabel)getById("crumbs.group")).setText(TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
			((UiLabel)getById("crumbs.name")).setText(TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
			((UiLabel)getById("crumbs.logo")).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(pCtx.getProvider().getId())));
		} else if (context.getPaymentContext() instanceof PayBasketContext) {
			((UiLabel)getById("crumbs.group")).setText(TextResources.getString("captions.basket"));
			((UiLabel)getById("crumbs.name")).setText(TextResources.getString("captions.basket_pay"));
			((UiLabel)getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
		} else if (context.getPaymentContext() instanceof QuickBuyContext) {
			((UiLabel)getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			((UiLabel)getById("crumbs.group")).setText(TextResources.getString("captions.quick_buy"));
			((UiLabel)getById("crumbs.name")).setText(((QuickBuyContext)context.getPaymentContext()).getItem().getName());
		}

		labelOrderTitle.setText(context.getOrderNumber());
		
		// Uses the default locale's currency format with the method's currency;
		// Currency.getInstance throws IllegalArgumentException if the code is not a valid ISO 4217
		// code.
		NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
		Currency currency = Currency.getInstance(context.getMethod().getCurrency());
		moneyFormat.setCurrency(currency);
		// The first test is reference equality with the cash method instance; a method with id 0
		// also gets the cash caption, and any other method gets the epay caption.
		if (context.getMethod() == paysManager.getCashPayMethod() || context.getMethod().getId() == 0) {
			labelCaptionTotals.setText(TextResources.getString("captions.cashin.info.total", TextResources.getString("captions.cashin.info.total.cash")));
		} else {
			labelCaptionTotals.setText(TextResources.getString("captions.cashin.info.total", TextResources.getString("captions.cashin.info.total.epay")));
		}
		
		labelTotals.setText(moneyFormat.format(context.getIssueAmount()));
		labelAccepted.setText(moneyFormat.format(context.getAcceptedCash()));
		
		// Change is accepted minus amount due, for example 500 accepted against 437.50 due gives
		// 62.50; if less was accepted than due, the negative value is shown as it is.
		BigDecimal change = context.getAcceptedCash().subtract(context.getIssueAmount());
		labelChange.setText(moneyFormat.format(change));
		
		revalidateRecursive();
		
		MainFrame.getInstance().repaint(0);
		
		// The same map feeds printing and preview; in fiscal mode the print callback later adds
		// the fiscal document fields to it.
		final Map<String, String> fields = new HashMap<String, String>();
		paysManager.fillPaymentContextFields(context, fields);
		
		if (!printManager.isInFiscalMode()) {
			paysManager.addNonFiscalReceiptFields(context.getAcceptedCash(), change, fields);
		}
		
		if (context.hasAlcohol()) {
			alcoManager.fillAlcoholFields(context, fields);
		}

		// Shows a "printing" caption until the asynchronous print completes. The payment type is
		// card only when the method equals the credit method; every other method is recorded as
		// cash.
		if (printManager.isInFiscalMode()) {
			labelReceipt.setText(TextResources.getString("captions.printing_receipt"));
			labelReceipt.setImageIcon(null);
			
			printManager.printReceipt(
				context.getAcceptedCash(),
				context.getMethod().equals(paysManager.getCreditPayMethod()) ? FiscalPrinter.PaymentType.card : FiscalPrinter.PaymentType.cash, 
				paysManager.createFiscalReceipt(context), 
				fields, 
				new PrintManager.ReceiptListener<PrintManager.ReceiptResult>() {

					@Override
					public void success(PrintManager.ReceiptResult result) {
						fiscalReceiptPrinted(context, fields, result);
					}

					@Override
					public void error(PrintException exception) {
						// The failure is shown on the Swing event thread, since this callback
						// comes from the print manager.
						SwingUtilities.invokeLater(() -> {

							labelReceipt.setImageIcon(null);
							labelReceipt.setText(TextResources.getString("captions.error"));
							labelReceipt.repaint();
						});
					}
				}
			);
		} else {
			// Non-fiscal receipts need no callback, so the preview is drawn right away from the
			// same fields.
			printManager.printDocument("order.issued", fields);
			showScreenReceipt(fields);
		}
		
		// Change is paid out only when a change dispenser is enabled, the method is the cash
		// method, and the change is strictly positive. Without vending, a non-empty wallet
		// triggers walletIconClicked, deferred until after showScreen returns.
		if (config.getRunMode() == XmlRunMode.kiosk) {
			if (vendingManager.isVendingEnabled()) {
				dispenseItems();
				
				if (changeDispenser.isChangeDispenserEnabled() && context.getMethod().equals(paysManager.getCashPayMethod()) && change.compareTo(BigDecimal.ZERO) > 0) {
					changeDispensed = false;
					changeDispenser.dispenseChange(currency, change, this);
				}
			} else if (!walletManager.isEmpty()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						walletIconClicked();
					}
				});
			}
		}
		
		// Layout is revalidated again after the receipt and dispensing steps, and
		// updateExitButtons picks up the changeDispensed value set above.
		revalidateRecursive();
		updateExitButtons();
	}

	protected void fiscalReceiptPrinted(final CashPaidContext orderContext, final Map<String, String> fields, PrintManager.ReceiptResult result) {
		// The fiscal document number and sign go into the shared map before createFNSUrl receives
		// it and before the preview is rendered.
		fields.put("kkm.fd", result.getFiscalDocument());
		fields.put("kkm.fpd", result.getFiscalSign());
		paysManager.createFNSUrl(fields);

		// The preview is posted to the Swing event thread because this method runs from the print
		// listener callback. It is shown only while this order's screen is still up.
		SwingUtilities.invokeLater(() -> {
			if (orderContext == context) {
				showScreenReceipt(fields);
			}
		});

		// Runs on the callback thread and records the fiscal data for the order even if the screen
		// has already moved to another order.
		paysManager.setOrderKKMFields(
			orderContext.getOrderNumber(),
			result.getReceiptNumber(),
			result.getFiscalDocument(),
			result.getFiscalSign()
		);
		
	}

	/**
	 * Renders the "order.issued" document into an image, which replaces the caption text; a
	 * PrintException leaves only the error caption.
	 */
	private void showScreenReceipt(Map<String, String> fields) {
		PopupPrinter.ImageStream imageStream = new PopupPrinter.ImageStream(12, 350);
		try {
			printManager.streamDocument("order.issued", fields, imageStream);
			labelReceipt.setText(null);
			labelReceipt.setImageIcon(imageStream.getReceipt());
		} catch (PrintException e) {
			labelReceipt.setText(TextResources.getString("captions.error"));
			labelReceipt.setImageIcon(null);
		}
		
		labelReceipt.revalidate();
	}

	@Override
	public void leaveScreen() {
		// The order is committed before the e-receipts are sent, and the base-class leave logic
		// runs last.
		paysManager.commitOrder(context.getOrderNumber());
		
		sendReceipts();
		
		super.leaveScreen();
	}

	/**
	 * Each channel is used independently, so an order with both an email and a phone gets two
	 * e-receipts.
	 */
	private void sendReceipts() {
		if ((payContext.getReceiptEmail() != null) && !payContext.getReceiptEmail().isEmpty()) {
			paysManager.sendEReceiptToEmail(context.getOrderNumber(), payContext.getReceiptEmail());
		}
		
		if ((payContext.getLoyaltyPhone() != null) && !payContext.getLoyaltyPhone().isEmpty()) {
			paysManager.sendEReceiptToPhone(context.getOrderNumber(), payContext.getLoyaltyPhone());
		}
	}
	
	@Override
	protected boolean canExitFromScreen() {
		return super.canExitFromScreen() && changeDispensed;
	}

	@Override
	public void dispensingComplete(final Currency currency, final BigDecimal total, final BigDecimal notDispensed) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				changeDispensed = true;
				updateExitButtons();
				
				if (notDispensed.compareTo(BigDecimal.ZERO) > 0) {
					Map<String, String> fields = new HashMap<>();
					paysManager.fillCommonFields(fields);
					
					Locale locale = config.getMainLocale();
					NumberFormat moneyFormat = NumberFormat.getCurrencyInstance(locale);
					moneyFormat.setCurrency(currency);
					fields.put("change.total", moneyFormat.format(total));
					fields.put("change.failed", moneyFormat.format(notDispensed));
					
					printManager.printDocument("change.fail", fields);
				}
			}
		});
	}

	@Override
	public void onCharacterTyped(char ch) {
		editEReceipt.setText(editEReceipt.getText() + ch);
		editEReceipt.repaint();
		updateContextReceipt();
	}

	@Override
	public void onBackspace() {
		String t = editEReceipt.getText();
		if (t.length() > 0) {
			t = t.substring(0, t.length() - 1);
			editEReceipt.setText(t);
			updateContextReceipt();
			editEReceipt.repaint();
		}
	}

	@Override
	public void onEnterPressed() {
		if (popupPhone.isVisible()) {
			navigator.hidePopup("popup.askReceiptPhoneOnTsoPaid");
		}
		
		if (popupEmail.isVisible()) {
			navigator.hidePopup("popup.askReceiptEmailOnTsoPaid");
		}
	}

	@Override
	public void onEscapePressed() {
		onEnterPressed();
	}

	/**
	 * Only the field that matches the selected label changes; empty text becomes null, so the send
	 * checks treat it as absent.
	 */
	private void updateContextReceipt() {
		if (labelEmailReceipt.isSelected()) {
			payContext.setReceiptEmail(editEReceipt.getText().isEmpty() ? null : editEReceipt.getText());
		} else if (labelPhoneReceipt.isSelected()) {
			payContext.setLoyaltyPhone(editEReceipt.getText().isEmpty() ? null : editEReceipt.getText());
		}
	}
	
	/**
	 * Needs at least one non-blank email or phone. After sending, the editor and both context
	 * fields are cleared, so sendReceipts in leaveScreen finds nothing to send again.
	 */
	private void sendReceipt() {
		if (
			((payContext.getReceiptEmail() != null) && !payContext.getReceiptEmail().trim().isEmpty()) || 
			((payContext.getLoyaltyPhone() != null) && !payContext.getLoyaltyPhone().trim().isEmpty())
		) {
			sendReceipts();
			MessageBox.show("", TextResources.getString("msg.receipt_send"), BoxButton.ok);
			editEReceipt.setText("");
			editEReceipt.repaint();
			payContext.setLoyaltyPhone(null);
			payContext.setReceiptEmail(null);
		} else {
			MessageBox.show(
				TextResources.getString("captions.error"), TextResources.getString("msg.neither_phone_nor_email"), BoxButton.ok
			);
		}
	}
}
