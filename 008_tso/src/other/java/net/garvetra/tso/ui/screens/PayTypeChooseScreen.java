/*
 * Shows the payment-method choice for a pending payment and sends the chosen method to the next
 * screen. The nested list model builds the method buttons from the configured methods: it may add
 * a wallet entry with id 0 and drop cash or card when the hardware can't take them. Each button
 * sends its id back to actionPerformed, which checks the printer and picks the next screen. In
 * cashier mode, showScreen also checks the server and printer shifts and keeps a phone or email
 * for the receipt in the PaymentContext. For card payments on a provider with no amount yet, a
 * background operation asks the server for both commission variants first.
 */
package net.garvetra.tso.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.CalcBackwardCommissionRequest;
import net.garvetra.tso.core.server.req.CalcForwardCommisionRequest;
import net.garvetra.tso.core.server.resp.CommissionResponse;
import net.garvetra.tso.core.shop.AmountValue;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.context.CashInContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PaymentMethodContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.dialogs.AskAmountDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class PayTypeChooseScreen extends BaseScreen<PaymentContext> 
		implements ActionListener, EscapeKeyListener, TabKeyListener {
	
	/**
	 * Supplies one button per pay method to a cloning panel; the list is built lazily in
	 * getCloneCount and reused by prepareComponent until reset clears it.
	 */
	public static class TypesListModel extends DefaultUiModel implements ComponentsCloningModel {
		
		private PaysManager paysManager;
		private ContentManager contentManager;
		private ActionListener payTypeChooseScreen;
		/**
		 * Null means the list must be rebuilt on the next getCloneCount call; reset sets it back
		 * to null.
		 */
		private List<XmlPayMethod> methods = null;
		private CashInManager cashIn;
		private PosConfiguration config;
		private WalletManager wallet;
		/**
		 * Set only through reset, so it must be called before the list is built for a new payment.
		 */
		private boolean enablePayByChange;
		private AcquiringManager acquringManager;
		
		public TypesListModel() {
			paysManager = Main.findService(PaysManager.class);
			contentManager = Main.findService(ContentManager.class);
			cashIn = Main.findService(CashInManager.class);
			acquringManager = Main.findService(AcquiringManager.class);
			config = Main.findService(PosConfiguration.class);
			wallet = Main.findService(WalletManager.class);
		}

		public void setPayChooseListener(ActionListener payTypeChooseScreen) {
			this.payTypeChooseScreen = payTypeChooseScreen;
		}
		
		/**
		 * Clearing the cached list before firing the change makes the panel's next getCloneCount
		 * rebuild it with the new wallet flag.
		 */
		public void reset(boolean enablePayByChange) {
			methods = null;
			this.enablePayByChange = enablePayByChange;
			fireModelChanged(1);
		}

		@Override
		public int getCloneCount() {
			// Copies the configured methods so the edits below don't touch the list PaysManager
			// returns.
			if (methods == null) {
				methods = new ArrayList<>(paysManager.getPayMethods());
				// Only kiosk mode changes the cash entries; in other modes the cash method stays
				// even with no cash-in hardware.
				if (config.getRunMode() == XmlRunMode.kiosk) {
					if (cashIn.isCashInAvailable()) {
						if (enablePayByChange) {
							XmlPayMethod cashMethod = paysManager.getCashPayMethod();
							// Synthetic wallet entry: it copies commission and currency from the
							// cash method and gets id 0, which prepareComponent and
							// actionPerformed treat as pay by change.
							XmlPayMethod m = new XmlPayMethod();
							m.setCommission(cashMethod.getCommission());
							m.setCurrency(cashMethod.getCurrency());
							m.setId(0);
							// Inserted at index 0 so the wallet button comes first.
							methods.add(0, m);
						}
					} else {
						// With no cash-in device the kiosk can't take cash, so the cash method is
						// removed.
						methods.remove(paysManager.getCashPayMethod());
					}
				}
				// Card payment is offered only when acquiring is supported; a null credit method
				// leaves the list as it is.
				if (!acquringManager.isAcquiringSupported()) {
					XmlPayMethod m = paysManager.getCreditPayMethod();
					if (m != null) {
						methods.remove(m);
					}
				}
			}
			return methods.size();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			// n indexes the list built by getCloneCount, so getCloneCount must run before this for
			// the same list.
			UiButton btn = (UiButton) component;
			XmlPayMethod method = methods.get(n);
			// Id 0 marks only the synthetic wallet entry, which gets a fixed caption and icon
			// instead of content images.
			if (method.getId() == 0) {
				btn.setText(TextResources.getString("captions.pays.pay_by_change"));
				btn.setImage(UiResources.getInstance().loadImage("icon_wallet"));
			} else {
				// Cash and card are matched by identity against the manager's instances and get
				// fixed captions; other methods use their own title.
				if (method == paysManager.getCashPayMethod()) {
					btn.setText(TextResources.getString("captions.cashin.info.total.cash_u"));
				} else if (method == paysManager.getCreditPayMethod()) {
					btn.setText(TextResources.getString("captions.cashin.info.total.card_u"));
				} else {
					btn.setText(method.getTitle());
				}
				btn.setImage(contentManager.getContentImage(ContentManager.ContentType.payMethods, 
						Integer.toString(method.getId())));
			}
			// The id as text is the action command; actionPerformed parses it back to pick the
			// method.
			btn.setActionCommand(Integer.toString(method.getId()));
			// A null listener leaves the button with no action; the screen sets it in its
			// constructor.
			if (payTypeChooseScreen != null) {
				btn.addActionListener(payTypeChooseScreen);
			}
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
		}
		
	}

	/**
	 * Stored by showScreen; the receipt handlers read and write the phone and email in it.
	 */
	private @UiModel BasketModel basketModel;
	private PaymentContext context;
	private @UiModel TypesListModel payListModel;
	private @UiAutowire ScreenNavigator navigator;
	private @UiAutowire ContentManager contentManager; 
	private @UiAutowire WalletManager wallet; 
	private @UiAutowire PaysManager paysManager;
	private @UiAutowire VendingManager vendingManager; 
	private @UiAutowire TransactionManager transactionManager;
	private @UiAutowire ShopManager shopManager;
	private @UiAutowire PosConfiguration config;
	private @UiAutowire PrintManager printManager;
	private @UiAutowire ShiftManager shiftManager;
	
	
	private @UiPanelComponent(id = "panel.top") UiCompositePanel panelTop;
	private @UiPanelComponent(id = "edit.totals") UiTextField textTotals;
	private @UiPanelComponent(id = "label.receipt.email") UiLabel labelEmailReceipt;
	private @UiPanelComponent(id = "label.receipt.phone") UiLabel labelPhoneReceipt;
	private @UiPanelComponent(id = "edit.e-receipt") UiTextField editEReceipt;
	/**
	 * The phone and email popups, fetched from the navigator in the constructor and used to wire
	 * the keypad, keyboard and their buttons.
	 */
	private TsoPanel popupPhone;
	private TsoPanel popupEmail;
	private ActionListener onEmailReceiptClick;
	private ActionListener onPhoneReceiptClick;
	

	public PayTypeChooseScreen() {
		super(UiResources.getPanel("screen.payTypeChoose"), TsoScreen.choosePayMethod);
		((UiButton)getById("btn.goBack")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		((UiButton)getById("btn.goHome")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});
		((UiLabel)getById("crumbs.group")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});
		// Switches the receipt field to email: loads the stored email into the field, swaps the
		// popups and moves focus, which runs changeFocus with the same label.
		onEmailReceiptClick = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				labelEmailReceipt.setSelected(true);
				labelPhoneReceipt.setSelected(false);
				editEReceipt.setText(context.getReceiptEmail() != null ? context.getReceiptEmail() : "");			
				editEReceipt.repaint();
				navigator.hidePopup("popup.askReceiptPhone");
				navigator.showPopup("popup.askReceiptEmail");
				changeFocus(labelEmailReceipt);
			}
		};
		// Mirror of the email handler for the loyalty phone, which is also the value used for a
		// phone receipt.
		onPhoneReceiptClick = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				labelEmailReceipt.setSelected(false);
				labelPhoneReceipt.setSelected(true);
				editEReceipt.setText(context.getLoyaltyPhone() != null ? context.getLoyaltyPhone() : "");				
				editEReceipt.repaint();
				navigator.showPopup("popup.askReceiptPhone");
				navigator.hidePopup("popup.askReceiptEmail");
				changeFocus(labelPhoneReceipt);
			}
		};
		labelEmailReceipt.addActionListener(onEmailReceiptClick);
		labelPhoneReceipt.addActionListener(onPhoneReceiptClick);
		// The totals field only shows the amount, so it takes no input.
		textTotals.setEnabled(false);
		// Clicking the field reopens the popup for whichever label is selected, phone or email.
		editEReceipt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (labelPhoneReceipt.isSelected()) {
					navigator.showPopup("popup.askReceiptPhone");
				} else {
					navigator.showPopup("popup.askReceiptEmail");
				}
				changeFocus(editEReceipt);
			}
		});
		popupPhone = (TsoPanel) navigator.getPopup("popup.askReceiptPhone");
		// Digits typed on the phone keypad reach this screen's key handlers, such as
		// onCharacterTyped and onBackspace.
		new KeypadHelper(this, popupPhone);
		popupEmail = (TsoPanel) navigator.getPopup("popup.askReceiptEmail");
		// The email popup gets a full keyboard with the "en" layout.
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
				navigator.hidePopup("popup.askReceiptPhone");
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
				navigator.hidePopup("popup.askReceiptEmail");
			}
		});
		// Buttons built by the list model send their events to this screen's actionPerformed.
		payListModel.setPayChooseListener(this);
	}
	
	/**
	 * Writes the field text into the context for the selected label; an empty field is stored as
	 * null so later screens see no value rather than an empty string.
	 */
	private void updateContextReceipt() {
		if (labelEmailReceipt.isSelected()) {
			context.setReceiptEmail(editEReceipt.getText().isEmpty() ? 
					null : editEReceipt.getText());
		} else if (labelPhoneReceipt.isSelected()) {
			context.setLoyaltyPhone(editEReceipt.getText().isEmpty() ? 
					null : editEReceipt.getText());
		}
	}

	/**
	 * Order matters: the list is reset first, then the breadcrumbs are set, cashier checks run,
	 * and vending stock is checked last. The early returns in the cashier checks skip the layout
	 * pass and the stock check.
	 */
	@Override
	public void showScreen(final PaymentContext context) {
		super.showScreen(context);
		this.context = context;
		// Pay by change is offered only in kiosk mode with a non-empty wallet, and only if the
		// wallet covers the amount. Example: amount 100, commission 2, wallet credit 101 gives
		// false; credit 102 gives true. With no amount set yet the wallet entry is always offered.
		boolean enablePayByChange = false;
		if (config.getRunMode() == XmlRunMode.kiosk) {
			if (!wallet.isEmpty()) {
				if (context.getAmount() == null ) {
					enablePayByChange = true;
				} else {
					// the wallet must cover the amount plus commission
					enablePayByChange = 
							wallet.getCredit(context.getCurrency()).compareTo(
								context.getAmount().add(context.getCommission())) >= 0;
				}
			}
		}
		// Must come after the flag is computed, since getCloneCount reads it when it rebuilds the
		// list.
		payListModel.reset(enablePayByChange);
		// The breadcrumbs depend on the kind of context: provider names and logo, the basket, or
		// the quick-buy item name.
		if (context instanceof ProviderEditContext) {
			ProviderEditContext pCtx = (ProviderEditContext) context;
			((UiLabel)getById("crumbs.group")).setText(TextResources.getPaysString(
					"group." + pCtx.getProvider().getGroup().getId())); 
			((UiLabel)getById("crumbs.name")).setText(TextResources.getPaysString(
					"provider." + pCtx.getProvider().getId() + ".full"));
			((UiLabel)getById("crumbs.logo")).setImageIcon(contentManager
					.getContentImage(ContentManager.ContentType.providers, 
							Integer.toString(pCtx.getProvider().getId())));
		} else 	if (context instanceof PayBasketContext) {
			((UiLabel)getById("crumbs.group")).setText(TextResources.getString("captions.basket")); 
			((UiLabel)getById("crumbs.name")).setText(TextResources.getString("captions.basket_pay"));
			((UiLabel)getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
		} else if (context instanceof QuickBuyContext) {
			((UiLabel)getById("crumbs.logo")).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			((UiLabel)getById("crumbs.group")).setText(TextResources.getString("captions.quick_buy")); 
			((UiLabel)getById("crumbs.name")).setText(((QuickBuyContext)context).getItem().getName());
		}
		// Cashier mode needs a valid server shift and, when fiscal, an open printer shift before
		// payment can go on.
		if (config.getRunMode() == XmlRunMode.cashier) {
			if (shiftManager.isShiftExpired()) {
				MessageBox.show(TextResources.getString("captions.error"), 
						TextResources.getString("msg.server_session_expired"), 
							BoxButton.ok);
				// The navigation back is queued on the Swing event thread, so it runs after
				// showScreen returns, not while this screen is still being shown.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						navigator.navigateBack();
					}
				});
				return;
			}
			// A closed shift is an error unless auto-shift is on; then it is opened in the
			// background while the screen keeps loading.
			if (!shiftManager.isShiftOpened()) {
				if (!config.isAutoShift()) {
					MessageBox.show(TextResources.getString("captions.error"), 
							TextResources.getString("msg.server_session_close"), 
								BoxButton.ok);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							navigator.navigateBack();
						}
					});
					return;
				}
				autoOpenServerShift();
			}
			// An expired fiscal printer shift is always an error; a closed one can be opened only
			// with auto-shift.
			if (printManager.isInFiscalMode()) {
				if (printManager.isShiftExpired() 
						|| !printManager.isShiftOpened()) {
					if (printManager.isShiftExpired()) {
						MessageBox.show(TextResources.getString("captions.error"), 
								TextResources.getString("msg.printer.is_not_ok", 
									TextResources.getString("msg.printer.shiftExpired")), 
										BoxButton.ok);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								navigator.navigateBack();
							}
						});
						return;
					}
					if (!config.isAutoShift()) {
						MessageBox.show(TextResources.getString("captions.error"), 
								TextResources.getString("msg.printer.is_not_ok", 
									TextResources.getString("msg.printer.shiftClosed")), 
										BoxButton.ok);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								navigator.navigateBack();
							}
						});
						return;
					}
					autoOpenPrinterShift(); 
				}
			}
			// Phone is the default receipt target. A stored loyalty phone is shown first; a stored
			// email switches the selection to email only when there is no phone.
			labelPhoneReceipt.setSelected(true);
			labelEmailReceipt.setSelected(false);
			// The amount is formatted as money in the context's currency; a null amount leaves the
			// totals empty.
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(context.getCurrency());
			textTotals.setText(context.getAmount() != null ? fmt.format(context.getAmount()) : "");
			if (context.getLoyaltyPhone() != null) {
				editEReceipt.setText(context.getLoyaltyPhone());
			} else {
				if (context.getReceiptEmail() != null) {
					editEReceipt.setText(context.getReceiptEmail());
					labelPhoneReceipt.setSelected(false);
					labelEmailReceipt.setSelected(true);
				} else {
					editEReceipt.setText("");
				}
			}
		} else {
			// Outside cashier mode the top panel with totals and receipt input is hidden.
			panelTop.setVisible(false);
		}
		revalidateRecursive();
		// Compares the items this payment needs with the stock in the vending machine; the first
		// shortfall shows the item and its count, goes back and ends the loop.
		if (vendingManager.isVendingEnabled()) {
			for (Map.Entry<DtoShopItem, Integer> e : vendingManager.countContextItems(context).entrySet()) {
				int avail = vendingManager.countAvailableItems(e.getKey());
				if (avail < e.getValue()) {
					MessageBox.show(TextResources.getString("captions.sorry"), 
							TextResources.getString("msg.vending.not_enough", 
									e.getKey().getName(), avail), 
										BoxButton.ok);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							navigator.navigateBack();
						}
					});
					break;
				}
			}
		} 
	}

	/**
	 * Runs openShift off the UI thread; on failure it shows the error and leaves the screen, on
	 * success it does nothing.
	 */
	private void autoOpenServerShift() {
		BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
			@Override
			public Void run() throws Exception {
				shiftManager.openShift();
				return null;
			}
			@Override
			public void success(Void value) {
			}
			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage(
						TextResources.getString("captions.cashier.auto_shift"), e);
				navigator.navigateBack();
			}
		});
	}

	/**
	 * Checks fiscal mode and shift state again inside the background task, so it opens the printer
	 * shift only if it is still closed.
	 */
	protected void autoOpenPrinterShift() {
		BackgroundOperation.runBackground(new BackgroundOperation<Void>() {
			@Override
			public Void run() throws Exception {
				if (printManager.isInFiscalMode()) {
					if (!printManager.isShiftOpened()) {
						printManager.openShift();
					}
				}
				return null;
			}
			@Override
			public void success(Void value) {
			}
			@Override
			public void exception(Exception e) {
				MainFrame.displayErrorMessage(TextResources.getString("captions.cashier.auto_shift"), e);
				navigator.navigateBack();
			}
		});
	}

	@Override
	public PaymentContext getCurrentContext() {
		return context;
	}

	/**
	 * Keys count only when focus is on the receipt field or one of its two labels; each character
	 * is appended and saved to the context at once.
	 */
	@Override
	public void onCharacterTyped(char ch) {
		if (getCurrentFocus() == editEReceipt || 
				getCurrentFocus() == labelEmailReceipt ||
				getCurrentFocus() == labelPhoneReceipt) {
			editEReceipt.setText(editEReceipt.getText() + ch);
			editEReceipt.repaint();
			updateContextReceipt();
		}
	}
		
	/**
	 * Moving focus to a label also selects it and loads that label's stored value into the shared
	 * field, so the one field switches between phone and email.
	 */
	@Override
	protected void changeFocus(UiComponent newFocus) {
		super.changeFocus(newFocus);
		if (newFocus == labelEmailReceipt) {
			labelEmailReceipt.setSelected(true);
			labelPhoneReceipt.setSelected(false);
			editEReceipt.setText(context.getReceiptEmail() == null ? "" :
					context.getReceiptEmail());
			editEReceipt.repaint();
		} else if (newFocus == labelPhoneReceipt) {
			labelEmailReceipt.setSelected(false);
			labelPhoneReceipt.setSelected(true);
			editEReceipt.setText(context.getLoyaltyPhone() == null ? "" :
					context.getLoyaltyPhone());
			editEReceipt.repaint();
		}
	}

	@Override
	public void onTabPressed(boolean shift) {
		super.onTabPressed(shift);
	}

	/**
	 * Removes the last character and updates the context; an empty field is left as it is.
	 */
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
		super.onEnterPressed();
	}

	@Override
	public void onEscapePressed() {
		super.onEscapePressed();
	}

	/**
	 * The button's action command holds the method id set in prepareComponent; 0 means pay by
	 * change.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final int payTypeId = Integer.parseInt(((UiButton)e.getSource()).getActionCommand());
		// When the printer is not OK, cash and wallet payments are refused in fiscal mode and need
		// confirmation otherwise; every other method needs confirmation.
		final boolean printerOk = printManager.getPrinterStatus().isOk();
		if (!printerOk) {
			if (payTypeId == 0 || (paysManager.getCashPayMethod() != null 
					&& paysManager.getCashPayMethod().getId() == payTypeId)) {
				if (printManager.isInFiscalMode()) {
					MessageBox.show(TextResources.getString("captions.error"),
							TextResources.getString("msg.printer.fiscal_error_no_cash"), 
							BoxButton.ok);
					return;
				} else {
					if (BoxButton.yes != MessageBox.show(
							TextResources.getString("captions.error"),
							TextResources.getString("msg.printer.not_ok_continue"), 
							BoxButton.yes, BoxButton.no)) {
						return;
					}
				}
			} else {
				if (BoxButton.yes != MessageBox.show(
						TextResources.getString("captions.error"),
						TextResources.getString("msg.printer.not_ok_continue"), 
						BoxButton.yes, BoxButton.no)) {
					return;
				}
			}
		}
		// Pay by change goes to the cash-in screen with the extra flag set to true.
		if (payTypeId == 0) {
			navigator.navigateTo(TsoScreen.cashIn, new CashInContext(context, true));
		} else {			
			XmlPayMethod method = Main.findService(PaysManager.class).getPayMethod(payTypeId);
			// Cash goes to cash-in in kiosk mode and to the change screen in cashier mode.
			if (method == paysManager.getCashPayMethod()) {
				if (config.getRunMode() == XmlRunMode.kiosk) {
					navigator.navigateTo(TsoScreen.cashIn, new CashInContext(context));
				} else {
					navigator.navigateTo(TsoScreen.cashierChange, new PaymentMethodContext(method, context));	
				}
			} else if (method == paysManager.getCreditPayMethod()) {
				// Card payments with an amount go straight to acquiring; a provider payment with
				// no amount first needs an amount and commission.
				PaymentContext ctx = context;
				if (context instanceof ProviderEditContext) {
					BigDecimal amount = context.getAmount();
					if (amount == null) {
						// The dialog uses the provider's currency; a null result means the user
						// cancelled and nothing changes.
						AskAmountDialog amountDlg = new AskAmountDialog(Currency.getInstance(
								((ProviderEditContext)context).getProvider().getCurrency()));
						AmountValue v = amountDlg.showModal();
						if (v == null) {
							return;
						} else {
							amount = v.getValue();
						}
						// On this path the context amount is null, so amountBefore is false and
						// the operation will ask how the commission is applied before going to
						// acquiring.
						BackgroundOperation.runBackground(
								new CalcCardCommissionOperation(
										method, (ProviderEditContext)context, amount, 
											context.getAmount() != null));
						return;
					}
				}
				navigator.navigateTo(TsoScreen.acquireCard, new PaymentMethodContext(method, ctx));
			} else if (method == paysManager.getPipoPayMethod() 
					&& context.getLoyaltyPhone() != null 
					&& config.getRunMode() == XmlRunMode.cashier) {
				navigator.navigateTo(TsoScreen.bonusPayerInfo, new PaymentMethodContext(method, context));
			} else { 
				navigator.navigateTo(TsoScreen.payMethodAccount, new PaymentMethodContext(method, context));
			}
		}
	}
	

	/**
	 * Gets two commission variants for a card payment from the server: added on top of the amount,
	 * or taken out of it. It then builds a new provider context for the acquiring screen.
	 */
	private class CalcCardCommissionOperation extends BackgroundOperation<Utils.Pair<BigDecimal>> {
		
		private ProviderEditContext context;
		private BigDecimal paymentAmount;
		private XmlPayMethod acquiringMethod;
		private boolean amountBefore;
		
		public CalcCardCommissionOperation(XmlPayMethod acquiringMethod, ProviderEditContext context,
					BigDecimal paymentAmount, boolean amountBefore) {
			this.context = context;
			this.paymentAmount = paymentAmount;
			this.acquiringMethod = acquiringMethod;
			this.amountBefore = amountBefore;
		}

		@Override
		public Utils.Pair<BigDecimal> run() throws Exception {
			CommissionResponse resp = (CommissionResponse) transactionManager.sendRequest(
					new CalcBackwardCommissionRequest(
							shopManager.getChannelId(), context.getProvider().getId(), paymentAmount));
			// Added commission is the backward result, rounded to the currency's default fraction
			// digits with HALF_EVEN, minus the amount. Example: amount 100.00 and result 102.04
			// give 2.04.
			BigDecimal addedCommission = new BigDecimal(resp.result).setScale(
					Currency.getInstance(context.getProvider().getCurrency()).getDefaultFractionDigits(),
					RoundingMode.HALF_EVEN).subtract(paymentAmount);
			resp = (CommissionResponse) transactionManager.sendRequest(
					new CalcForwardCommisionRequest(
							shopManager.getChannelId(), context.getProvider().getId(), paymentAmount));
			// Subtracted commission is the amount minus the rounded forward result. Example:
			// amount 100.00 and result 98.00 give 2.00.
			BigDecimal substractedCommission = paymentAmount.subtract(new BigDecimal(resp.result).setScale(
							Currency.getInstance(context.getProvider().getCurrency()).getDefaultFractionDigits(),
							RoundingMode.HALF_EVEN));
			return new Utils.Pair<BigDecimal>(addedCommission, substractedCommission);
		}

		@Override
		public void success(Utils.Pair<BigDecimal> commissions) {
			ProviderEditContext newContext;
			// If the amount was set before, the commission is always added on top with no
			// question.
			if (amountBefore) {
				newContext = new ProviderEditContext(
					context.getProvider(), 
					context.getCurrentField(), 
					context.getFieldMap(), 
					paymentAmount.add(commissions.getFirst()), 
					commissions.getFirst(), 
					true);
			} else {
				// When both commissions are zero there is nothing to choose, so the amount is kept
				// with zero commission.
				if (commissions.getFirst().compareTo(BigDecimal.ZERO) == 0 
						&& commissions.getSecond().compareTo(BigDecimal.ZERO) == 0) {
					newContext = new ProviderEditContext(
							context.getProvider(), 
							context.getCurrentField(), 
							context.getFieldMap(), 
							paymentAmount, 
							BigDecimal.ZERO, 
							true);
				} else {
					NumberFormat fmt = NumberFormat.getCurrencyInstance();
					fmt.setCurrency(Currency.getInstance(context.getProvider().getCurrency()));
					BoxButton userResponse = MessageBox.show(
							TextResources.getString("captions.commission"), 
							TextResources.getString("msg.commission.choose", 
								fmt.format(commissions.getFirst()), 
								fmt.format(paymentAmount), 
								fmt.format(commissions.getSecond())), 
							BoxButton.yes, BoxButton.no, BoxButton.cancel);
					// Yes adds the commission: amount 100.00 becomes 102.04 with commission 2.04.
					// No keeps 100.00 with commission 2.00 taken from it and the last flag false.
					// Cancel returns and leaves the user on this screen.
					if (userResponse == BoxButton.yes) {
						newContext = new ProviderEditContext(
								context.getProvider(), 
								context.getCurrentField(), 
								context.getFieldMap(), 
								paymentAmount.add(commissions.getFirst()), 
								commissions.getFirst(), 
								true);
					} else if (userResponse == BoxButton.no) {
						newContext = new ProviderEditContext(
								context.getProvider(), 
								context.getCurrentField(), 
								context.getFieldMap(), 
								paymentAmount, 
								commissions.getSecond(), 
								false);
					} else {
						return;
					}
				}
			}
			navigator.navigateTo(TsoScreen.acquireCard, 
					new PaymentMethodContext(acquiringMethod, newContext, null));
		}

		@Override
		public void exception(Exception e) {
			MainFrame.displayErrorMessage("Calculate commission", e);
		}		
	}
}
