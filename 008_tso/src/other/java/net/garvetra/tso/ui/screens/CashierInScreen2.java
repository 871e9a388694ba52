/*
 * Runs the cashier amount-entry screen, where the operator types an amount and an optional comment
 * on on-screen keypads. Depending on the payment context, the amount is added to a shop basket or
 * a top-up list, or passed on with a provider or quick-buy payment to the pay-method screen. The
 * amount exists only as text in editAmount: setAmount formats minor units into it, and getAmount
 * parses it back, so each keystroke round-trips through that text. ItemsModel mirrors the basket,
 * the top-up list or a single row into the list panel, and TotalsModel derives the total label
 * from it. The remaining nested models feed shared popups looked up through MainFrame.findModel.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.swing.SwingUtilities;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComboBox;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiCompositePanel;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.components.UiVScroller;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultScrollableModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.ui.screens.context.CashierContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.PipoTopupContext;
import net.garvetra.tso.ui.screens.context.PipoTopupContext.TopUp;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.BasketModel.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.BasketModel.BasketItem;
import net.garvetra.tso.ui.screens.models.BasketModel.PayBasketItem;

@UiTsoPanel(value = "screen.casherInput2")
public class CashierInScreen2 extends BaseScreen<CashierContext> implements KeyboardListener, ActionListener, ModelDataListener, TabKeyListener {
	/**
	 * Assigned in showScreen and null before it; nearly every handler branches on its runtime
	 * type, so showScreen must run before any keypad or button input.
	 */
	private PaymentContext paymentContext;

	@UiModel
	private BasketModel basketModel;
	
	
	@UiAutowire
	private ContentManager contentManager;
	@UiAutowire
	private ShiftManager shiftManager;
	@UiAutowire
	private TransactionManager transactionManager;

	@UiPanelComponent(id = "edit.amount")
	private UiTextField editAmount;
	@UiPanelComponent(id = "edit.comment")
	private UiTextField editComment;
	@UiPanelComponent(id = "label.delete_all")
	private UiLabel labelDeleteAll;

	@UiAutowire
	private PaysManager paysManager;
	
	@UiAutowire
	private CurrencyManager currencyManager;
	
	/**
	 * Chosen in showScreen from the cashier context, falling back to the payment context; its
	 * default fraction digits set the scale between minor units and the displayed text.
	 */
	private Currency currency;

	@UiPanelComponent(id = "combo.currency")
	private UiComboBox comboCurrency;


	
	@UiAutowire
	private ShopManager shopManager;
	
	@UiModel
	private ItemsModel itemsModel;
	@UiPanelComponent(id = "btn.items.down")
	private UiButton btnItemsDown;
	@UiPanelComponent(id = "btn.items.up")
	private UiButton btnItemsUp;
	@UiPanelComponent(id = "panel.items.list")
	private UiVScroller itemsPanel;

	@UiPanelComponent(id = "btn.sellInOneClick")
	private UiButton btnSellInOneClick;

	@UiPanelComponent(id = "btn.addToBasket")
	private UiButton btnAddToBasket;
	
	@UiPanelComponent(id = "btn.goPay")
	private UiButton btnPay;
	
	/**
	 * Reset to false on each showScreen and set only by the one-click sell button;
	 * getCurrentContext passes it on in the CashierContext.
	 */
	private boolean sell1Clicked;

	private TsoPanel popupComment;
	private ActionListener editCommentClickListener;
	private ActionListener editAmountClickListener;

	/**
	 * Tip percentages offered by TipsModel, whose initial value is the first element.
	 */
	public static int []tips = {0, 5, 10, 15}; 
	
	@SuppressWarnings("serial")
	public CashierInScreen2() {
		super(TsoScreen.cashierInput);

		((UiButton) getById("btn.goBack")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});

		((UiButton) getById("btn.goHome")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateHome();
			}
		});

		

		// The two arrow buttons scroll the item list one step forward or back.
		btnItemsDown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				itemsPanel.scrollMore();
			}
		});

		btnItemsUp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				itemsPanel.scrollLess();
			}
		});
		
		
		// Kept in a field so that Tab and addCustomItem can reselect the amount field by calling
		// it with a null event. The amount field is selected only when enabled (it is disabled for
		// a provider with a fixed amount), but the comment keyboard popup is always hidden.
		editAmountClickListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (editAmount.isEnabled()) {
					editAmount.setSelected(true);
					editComment.setSelected(false);
				}
				navigator.hidePopup("popup.cashierComment");
			}
		};
		editAmount.addActionListener(editAmountClickListener);

		// For a basket, clearing the model is enough, because ItemsModel listens to the basket.
		// The top-up list has no such listener, so its rows are rebuilt and the change is fired by
		// hand, then the amount is zeroed.
		labelDeleteAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (paymentContext instanceof PayBasketContext) {
					basketModel.clear();
				} else if (paymentContext instanceof PipoTopupContext) {
					((PipoTopupContext) paymentContext).getAmounts().clear();
					itemsModel.refreshTopupsContext();
					itemsModel.fireModelChanged(1);
					setAmount(0);
				}
			}
		});

		
		btnAddToBasket.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addCustomItem();
			}
		});


		// A zero amount only shows an error. For top-ups, the amount and comment are appended and
		// then the screen's own handler navigates on. For a basket, the amount becomes an unnamed
		// custom item and the basket is paid at once.
		btnSellInOneClick.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getAmount() == 0) {
					MessageBox.show(
							TextResources.getString("captions.error"), 
							TextResources.getString("msg.cashier.incorrect_amount"),
							BoxButton.ok);
				} else {
					sell1Clicked = true;

					if (paymentContext instanceof PipoTopupContext) {
						((PipoTopupContext) paymentContext).addAmount(getDecimalAmount(), editComment.getText());
						// The qualified call is needed: inside this anonymous listener, a bare
						// actionPerformed would call the listener itself again.
						CashierInScreen2.this.actionPerformed(e);
					} else if (paymentContext instanceof PayBasketContext) {
						basketModel.addCustomItem(null, currency, getDecimalAmount());
						goAndPay(new PayBasketContext(basketModel));
					}
				}
			}
		});
		
		
		btnPay.addActionListener(this);

		// Selecting the comment field opens its keyboard popup; onCharacterTyped then routes keys
		// into editComment instead of the amount.
		editCommentClickListener = new ActionListener() {
			@SuppressWarnings("deprecation")
			public void actionPerformed(ActionEvent e) {
				editAmount.setSelected(false);
				editComment.setSelected(true);
				navigator.showPopup("popup.cashierComment");
			}
		};
		editComment.addActionListener(editCommentClickListener);


		// The currency list popup is placed directly under the combo, as wide as the combo and as
		// tall as the popup's preferred height.
		comboCurrency.addActionListener(new ActionListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void actionPerformed(ActionEvent e) {
				comboCurrency.setSelected(true);
				UiCompositePanel popup = navigator.getPopup("popup.combo.cashier.currencies");
				navigator.showPopup("popup.combo.cashier.currencies",
						new Rectangle(0, comboCurrency.getHeight(), comboCurrency.getWidth(), popup.getPreferredSize().height),
						comboCurrency);
			}
		});


		// Bit 4 from the currencies model puts the chosen code on the combo; only the combo text
		// changes, and the currency field stays as showScreen set it. Bit 1 re-checks whether
		// one-click selling is allowed.
		MainFrame.findModel("cashier.currenciesModel").addModelDataListener(new ModelDataListener() {
			@Override
			public void modelDataChanged(ModelChangedEvent e) {
				if ((e.getWhatChanged() & 4) != 0) {
					changeCurrency(((CurrenciesModel) MainFrame.findModel("cashier.currenciesModel")).currency);
				}
				if ((e.getWhatChanged() & 1) != 0) {
					enableSell1ClickButton();
				}
			}
		});

		((UiLabel) getById("crumbs.group")).addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigator.navigateBack();
			}
		});

		// Клавиатура для полей ввода
		new KeypadHelper(this, getPanel("pays.keypad"));

		// Клавиатура для ввода коментариев
		popupComment = (TsoPanel) navigator.getPopup("popup.cashierComment");
		new KeyboardHelper(this, popupComment, config.getMainLanguage(), true);

		// обработчики кнопок клавиатуры комментариев
		((UiButton) popupComment.getById("btn.set")).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				navigator.hidePopup("popup.cashierComment");
			}
		});
		((UiButton) popupComment.getById("btn.erase")).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editComment.setText("");
				editComment.repaint();
			}
		});

		// Bit 4 is fired by the per-row delete handlers in ItemsModel. For a basket, the field
		// then shows the basket total's unscaled value as minor units (12.50 becomes 1250 and
		// displays as 12.50); for top-ups, the field is zeroed.
		itemsModel.addModelDataListener(new ModelDataListener() {
			@Override
			public void modelDataChanged(ModelChangedEvent e) {
				if ((e.getWhatChanged() & 4) != 0) {
					if (paymentContext instanceof PayBasketContext) {
						setAmount(basketModel.getTotalAmount(currency).unscaledValue().longValue());
					} else if (paymentContext instanceof PipoTopupContext) {
						if (((PipoTopupContext) paymentContext).getAmounts().isEmpty()) {
							setAmount(0);
						} else {
							setAmount(0);
						}
					}
				}
			}
		});

		
		((TypesListModel) MainFrame.findModel("cashier.payTypes")).clickListener = this;
		// The screen's own modelDataChanged receives tip and currency choices so it can take the
		// highlight off the combo.
		MainFrame.findModel("cashier.tipsListModel").addModelDataListener(this);
		MainFrame.findModel("cashier.currenciesModel").addModelDataListener(this);
	}

	/**
	 * One-click selling is allowed only while the list is still empty and the amount is positive.
	 * For example, with an empty basket and 500 typed, it is enabled; once an item is added, it is
	 * disabled. Other contexts leave the button as it is, and showScreen keeps it hidden for them.
	 */
	protected void enableSell1ClickButton() {
		if (paymentContext instanceof PipoTopupContext) {
			btnSellInOneClick.setEnabled(
					((PipoTopupContext) paymentContext).getAmounts().isEmpty() && getAmount() > 0);
			btnSellInOneClick.repaint();
		} else if (paymentContext instanceof PayBasketContext) {
			btnSellInOneClick.setEnabled(
					basketModel.isEmpty() && getAmount() > 0);
		}
	}
	
	/**
	 * Both popup models fire bit 4 after a choice closes their popup; the combo then drops its
	 * selected look.
	 */
	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		if ((e.getWhatChanged() & 4) != 0) {
			comboCurrency.setSelected(false);
		}
	}

	protected void changeCurrency(Currency currency) {
		comboCurrency.setText(currency.getCurrencyCode());
	}
	
	@Override
	public void showScreen(CashierContext context) {
		super.showScreen(context);

		paymentContext = context.getPaymentContext();

		btnAddToBasket.setVisible(false);
		btnSellInOneClick.setVisible(false);
		
		sell1Clicked = false;
		btnSellInOneClick.setEnabled(false);
		btnAddToBasket.setEnabled(false);
		

		if (paymentContext instanceof ProviderEditContext) {
			ProviderEditContext pCtx = (ProviderEditContext) paymentContext;
			((UiLabel) getById("crumbs.group"))
				.setText(TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
			((UiLabel) getById("crumbs.name"))
				.setText(TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
			((UiLabel) getById("crumbs.logo"))
				.setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(pCtx.getProvider().getId())));
			// A provider with a preset amount locks the field and leaves it unselected, so keypad
			// digits are ignored.
			editAmount.setEnabled(pCtx.getAmount() == null);
			editAmount.setSelected(editAmount.isEnabled());

			labelDeleteAll.setVisible(false);
		} else if (paymentContext instanceof PayBasketContext) {
			((UiLabel) getById("crumbs.group"))
					.setText(TextResources.getString("captions.basket"));
			((UiLabel) getById("crumbs.name"))
					.setText(TextResources.getString("captions.basket_pay"));
			((UiLabel) getById("crumbs.logo"))
					.setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			editAmount.setEnabled(true);

			labelDeleteAll.setVisible(true);

			btnAddToBasket.setVisible(true);
			btnSellInOneClick.setVisible(true);
			
			editAmount.setSelected(true);
			editComment.setSelected(false);
		} else if (paymentContext instanceof QuickBuyContext) {
			((UiLabel) getById("crumbs.logo"))
			.setImageIcon(UiResources.getInstance().loadImage("icon_basket"));

			((UiLabel) getById("crumbs.group"))
				.setText(TextResources.getString("captions.quick_buy"));
			((UiLabel) getById("crumbs.name"))
				.setText(((QuickBuyContext) paymentContext).getItem().getName());
			editAmount.setEnabled(true);

			labelDeleteAll.setVisible(true);
		} else if (paymentContext instanceof PipoTopupContext) {
			((UiLabel) getById("crumbs.logo"))
				.setImageIcon(UiResources.getInstance().loadImage("icon_crumb_logo"));
			((UiLabel) getById("crumbs.group"))
				.setText(TextResources.getString("captions.pays.cashier"));
			((UiLabel) getById("crumbs.name"))
				.setText(shopManager.getMerchantName());
			editAmount.setEnabled(true);
			editAmount.setSelected(true);

			btnAddToBasket.setVisible(true);
			btnSellInOneClick.setVisible(true);

		}
		editComment.setText("");

		// Must come before setAmount below: for a provider context, setAmount calls setLastAmount,
		// which writes into the row that setContext creates here.
		itemsModel.setContext(paymentContext);
		
		((TypesListModel) MainFrame.findModel("cashier.payTypes")).fireModelChanged(1);

		// Must be set before the first setAmount, which reads the currency's fraction digits.
		if (context.getCurrency() != null) {
			currency = context.getCurrency();
		} else {
			currency = paymentContext.getCurrency();
		}
		
		setAmount(0);


		// After a one-click top-up, the screen comes back with exactly one entry. That entry is
		// moved back into the edit fields and removed from the list so it can be edited again; an
		// amount of 12.50 with two fraction digits returns as 1250 minor units.
		if (	context.getPaymentContext() instanceof PipoTopupContext &&
				context.isOneClick() &&
				((PipoTopupContext) paymentContext).getAmounts().size() == 1) {
			setAmount(((PipoTopupContext) paymentContext).getAmounts().
					get(0).getAmount().unscaledValue().longValue());
			editComment.setText(((PipoTopupContext) paymentContext).getAmounts().get(0).getComment());
			((PipoTopupContext) paymentContext).getAmounts().clear();
			itemsModel.setContext(paymentContext);
		}
		
		comboCurrency.setText(currency.getCurrencyCode());
		
		((TypesListModel) MainFrame.findModel("cashier.payTypes")).enableCashMethod(true);
		
		// Re-evaluated after the amount and list are final, because setAmount(0) above ran before
		// the one-click restore.
		enableSell1ClickButton();

		revalidateRecursive();
		
		// With automatic shifts, an expired shift returns at once; otherwise the shift is opened
		// off the UI thread, and a failure reports the error and returns. Without automatic
		// shifts, an expired or unopened shift shows an error and returns.
		if (config.isAutoShift()) {
			if (shiftManager.isShiftExpired()) {
				MessageBox.show(
						TextResources.getString("captions.error"), 
						TextResources.getString("msg.server_session_expired"), 
						BoxButton.ok);
				navigator.navigateBack();
			} else {
				BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {
					@Override
					public Boolean run() throws Exception {
						shiftManager.openShift();
						return true;
					}
		
					@Override
					public void success(Boolean returned) {
					}
		
					@Override
					public void exception(Exception e) {
						MainFrame.displayErrorMessage("Open shift", e);
						navigator.navigateBack();
					}
				});
			}
		} else if (shiftManager.isShiftExpired()) {
			MessageBox.show(
					TextResources.getString("captions.error"), 
					TextResources.getString("msg.server_session_expired"), 
					BoxButton.ok);
			
			// Navigation is deferred to a later event so that showScreen finishes before the
			// screen is left.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					navigator.navigateBack();
				}
			});
		} else if (!shiftManager.isShiftOpened()) {
			MessageBox.show(
					TextResources.getString("captions.error"), 
					TextResources.getString("msg.server_session_close"), 
					BoxButton.ok);
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					navigator.navigateBack();
				}
			});
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (paymentContext instanceof PayBasketContext) {
			goAndPay(new PayBasketContext(basketModel));
		} else {
			goAndPay(paymentContext);
		}
	}

	private void goAndPay(PaymentContext ctx) {
		navigator.navigateTo(TsoScreen.choosePayMethod, ctx);
	}

	
	/**
	 * Takes minor units and divides by ten to the power of the fraction digits, so 1234 with two
	 * digits displays as 12.34 (possibly with locale grouping, such as 1,234.56). getAmount parses
	 * with the same default-locale format, so the text round-trips.
	 */
	private void setAmount(long amount) {
		NumberFormat fmt = NumberFormat.getNumberInstance();
		fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
		fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		editAmount.setText(fmt.format(amount / Math.pow(10, currency.getDefaultFractionDigits())));
		editAmount.repaint();

		btnAddToBasket.setEnabled(amount > 0);
		enableSell1ClickButton();
		
		// In a provider context, the typed amount is mirrored into the single list row and the
		// total.
		if (paymentContext instanceof ProviderEditContext) {
			itemsModel.setLastAmount(getDecimalAmount());
		}
		
	}
	
	/**
	 * Parses the text and scales it back to minor units. Rounding absorbs double error, so 12.34
	 * times 100, which gives 1233.999…, becomes 1234. Unparsable text yields 0.
	 */
	private long getAmount() {
		NumberFormat fmt = NumberFormat.getNumberInstance();
		try {
			return Math.round(fmt.parse(editAmount.getText()).doubleValue() * Math.pow(10, currency.getDefaultFractionDigits()));
		} catch (ParseException e) {
		}
		return 0;
	}
	
	/**
	 * Rebuilds the decimal from minor units: 1234 with scale 2 gives 12.34.
	 */
	private BigDecimal getDecimalAmount() {
		return BigDecimal.valueOf(getAmount(), currency.getDefaultFractionDigits());
	}

	@Override
	public CashierContext getCurrentContext() {
		return new CashierContext(
				paymentContext, 
				getDecimalAmount(), 
				currency, 
				paymentContext.getLoyaltyPhone(), 
				0, 
				sell1Clicked);
	}

	
	@Override
	public void onBackspace() {
		if (editAmount.isSelected()) {
			setAmount(getAmount() / 10);
		} else if (editComment.isSelected()) {
			String comment = editComment.getText();
			if (comment.length() == 0) {
				return;
			}
			comment = comment.substring(0, comment.length() - 1);
			editComment.setText(comment);
			editComment.repaint();
		}
	}
	
	@Override
	public void onCharacterTyped(char ch) {
		if (editAmount.isSelected()) {
			if (Character.isDigit(ch)) {
				int digit = Character.digit(ch, 10);

				long amount = getAmount();
				if (amount < (Long.MAX_VALUE / 1000)) {
					setAmount(getAmount() * 10 + digit);
				}
			} else if (ch == '+' && paymentContext instanceof PipoTopupContext) {
				addCustomItem();
			}
		} else if (editComment.isSelected()) {
			editComment.setText(editComment.getText() + ch);
			editComment.repaint();
		}
		
	}

	/**
	 * A zero amount is ignored. Top-ups store the amount with the currency's scale; basket items
	 * are named by the trimmed comment, or null when it is blank. Both fields are then cleared,
	 * the amount field is reselected, and the top-up rows are refreshed; that refresh does nothing
	 * for a basket, whose rows update through the basket listener.
	 */
	private void addCustomItem() {
		if (getAmount() == 0) {
			return;
		}
		
		if (paymentContext instanceof PipoTopupContext) {
			((PipoTopupContext) paymentContext)
				.addAmount(new BigDecimal(BigInteger.valueOf(getAmount()), currency.getDefaultFractionDigits()), editComment.getText());
		} else if (paymentContext instanceof PayBasketContext) {
			
			basketModel.addCustomItem(
					editComment.getText().trim().isEmpty() ? null : editComment.getText().trim(),
					currency, 
					getDecimalAmount());
		}	

		setAmount(0);
		editComment.setText("");

		// The listener never reads its event, so a null event is accepted.
		editAmountClickListener.actionPerformed(null);
		
		itemsModel.refreshTopupsContext();
	}
	
	
	@Override
	public void onEnterPressed() {
		if (paymentContext instanceof PipoTopupContext || paymentContext instanceof PayBasketContext) {
			addCustomItem();
		} else {
			actionPerformed(null);
		}
	}
	
	@Override
	public void onTabPressed(boolean shift) {
		if (editAmount.isSelected()) {
			editCommentClickListener.actionPerformed(null);
		} else {
			editAmountClickListener.actionPerformed(null);
		}
	}

	

	/**
	 * Модель данных, иллюстрирующая список возможных способов оплаты.
	 */
	public static class TypesListModel extends DefaultScrollableModel {
		/**
		 * Services are looked up once, when the model is constructed.
		 */
		private ContentManager contentManager = Main.findService(ContentManager.class);
		private PaysManager paysManager = Main.findService(PaysManager.class);
		/**
		 * Set by the screen's constructor; it ignores the action command and always opens the
		 * pay-method screen.
		 */
		private ActionListener clickListener;
		/**
		 * Cached filtered list of methods; null means it is rebuilt on the next getTotalItems
		 * call.
		 */
		private List<XmlPayMethod> methods;

		private AcquiringManager acquiringManager = Main.findService(AcquiringManager.class);
		private boolean cashEnabled;

		/**
		 * Drops the cache so that the next count rebuilds the list with the new cash flag.
		 */
		public void enableCashMethod(boolean enabled) {
			this.cashEnabled = enabled;
			methods = null;
			fireModelChanged(1);
		}
		
		@Override
		public int getTotalItems() {
			if (methods == null) {
				methods = new ArrayList<XmlPayMethod>(paysManager.getPayMethods());
				if (!acquiringManager.isAcquiringSupported()) {
					methods.remove(paysManager.getCreditPayMethod());
				}
				if (!cashEnabled) {
					methods.remove(paysManager.getCashPayMethod());
				}
			}
			return methods.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			UiButton btn = (UiButton) component;
			XmlPayMethod method = methods.get(nItem);

			btn.setText(TextResources.getPayTypeString("method." + method.getId()));
			btn.setImage(contentManager.getContentImage(ContentManager.ContentType.payMethods, Integer.toString(method.getId())));
			btn.setActionCommand(Integer.toString(method.getId()));
			if (clickListener != null) {
				btn.addActionListener(clickListener);
			}
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}
	}

	
	
	/**
	 * Типы данных, предоставляемые для отображения списка сумм оплаты.
	 */
	public static class ItemsModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener {
		/**
		 * Внутренний стракт данных, описывающий строку оплаты.
		 */
		private static class Item {
			private String name;
			private Currency currency;
			private BigDecimal value;
			/**
			 * Defaults to 1 for amount-only rows; only shop items carry a quantity of their own.
			 */
			private int quantity = 1;
			private Discount discount;
			/**
			 * Set only for shop basket items; it enables the per-item discount and comment
			 * display.
			 */
			private AbstractShopBasketItem basketItem;
			
			public Item(String name, Currency currency, BigDecimal value) {
				this.name = name;
				this.currency = currency;
				this.value = value;
			}
			
			public Item(AbstractShopBasketItem item) {
				this.basketItem = item;
				this.name = item.getName();
				this.currency = item.getCurrency();
				this.value = item.getTotalAmount();
				this.discount = item.getDiscount();
				this.quantity = item.getQuantity();
			}
		}

		private BasketModel basket;

		private List<Item> items = new ArrayList<Item>();
		
		private PaymentContext context;
		private BigDecimal totalAmount;
		private Currency totalCurrency;


		
		
		/**
		 * Listens to the basket from the start; the total begins at zero in the basket's default
		 * currency.
		 */
		public ItemsModel(BasketModel basket) {
			this.basket = basket;
			this.totalCurrency = basket.getDefaultCurrency();
			this.totalAmount = BigDecimal.ZERO;
			
			basket.addModelDataListener(this);
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Mask 5 matches bit 1 or bit 4 of a basket change; the rows are rebuilt and bit 1 is
			// fired for the panel and the totals.
			if ((e.getWhatChanged() & 5) != 0) {
				refreshBasketItems();
				fireModelChanged(1);
			}
		}

		
		/**
		 * Picks the row source for the context. A quick buy gives one row with the item's name and
		 * amount. A provider gives one row with its full name and either the preset amount or
		 * zero, which setLastAmount later updates. Contexts of other types keep their previous
		 * rows.
		 */
		public void setContext(PaymentContext context) {
			this.context = context;

			if (context instanceof PayBasketContext) {
				refreshBasketItems();
			} else if (context instanceof PipoTopupContext) {
				refreshTopupsContext();
			} else if (context instanceof QuickBuyContext) {
				items.clear();
				items.add(new Item(
						((QuickBuyContext) context).getItem().getName(),
						context.getCurrency(), ((QuickBuyContext) context).getAmount()));

				totalCurrency = context.getCurrency();
				totalAmount = ((QuickBuyContext) context).getAmount();
			} else if (context instanceof ProviderEditContext) {
				items.clear();
				
				totalCurrency = context.getCurrency();
				if (context.getAmount() != null) {
					totalAmount = context.getAmount();
				} else {
					totalAmount = BigDecimal.ZERO;
				}
				items.add(new Item(
						PaysManager.getProviderFullName(((ProviderEditContext) context).getProvider()),
						totalCurrency, totalAmount
						));
			}
			fireModelChanged(1);
		}
		
		/**
		 * Does nothing outside top-up mode. Rows without a comment get a number counting down, so
		 * with three entries the first is labelled 3, then 2, then 1. The total comes from the
		 * context, not from summing rows.
		 */
		public void refreshTopupsContext() {
			if (context instanceof PipoTopupContext) {
				items.clear();

				totalCurrency = context.getCurrency();
				
				int n = ((PipoTopupContext) context).getAmounts().size();
				for (TopUp topUp : ((PipoTopupContext) context).getAmounts()) {
					items.add(new Item(
						topUp.getComment().isEmpty()? 
								TextResources.getString("captions.cashier.itemNo",n) :
								topUp.getComment(),
						totalCurrency, topUp.getAmount()
						));
					n--;
				}
				
				totalAmount = ((PipoTopupContext) context).getAmount();

				fireModelChanged(1);
			}
		}
		
		/**
		 * Only for a provider without a preset amount; it updates the row that setContext created
		 * at index 0.
		 */
		public void setLastAmount(BigDecimal amount) {
			if (context instanceof ProviderEditContext && context.getAmount() == null) {
				items.get(0).value = amount;
				totalAmount = amount;
				fireModelChanged(1);
			}
		}
		
		/**
		 * Shop items keep a link to their basket item, provider payments use the provider's full
		 * name, and other item kinds get no row. The total is taken in the basket's default
		 * currency.
		 */
		private void refreshBasketItems() {
			items.clear();
			for (BasketItem i : basket.getItems()) {
				if (i instanceof AbstractShopBasketItem) {
					items.add(new Item((AbstractShopBasketItem) i));
				} else if (i instanceof PayBasketItem) {
					items.add(new Item(
							PaysManager.getProviderFullName(((PayBasketItem) i).getProvider()),
							i.getCurrency(),
							i.getTotalAmount()));
				}
			}
			totalCurrency = basket.getDefaultCurrency();
			totalAmount = basket.getTotalAmount(basket.getDefaultCurrency());
		}
		
		@Override
		public int getCloneCount() {
			return items.size();
		}

		@Override
		public void prepareComponent(final int nItem, UiComponent component) {
			UiLabel labelName = (UiLabel) ((UiCompositePanel) component).getById("label.item.name");
			UiLabel labelComment = (UiLabel) ((UiCompositePanel) component).getById("label.item.comment");
			UiLabel labelAmount = (UiLabel) ((UiCompositePanel) component).getById("label.item.amount");
			UiLabel labelDelete = (UiLabel) ((UiCompositePanel) component).getById("label.item.delete");

			Item item = items.get(nItem);
			
			labelName.setText(item.name);
			if (item.quantity > 1) {
				labelName.setText(labelName.getText() + " (" +
						TextResources.getString("captions.pcs", item.quantity) + ")");
			}
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(item.currency);
			fmt.setMinimumFractionDigits(item.currency.getDefaultFractionDigits());
			labelAmount.setText(fmt.format(item.value));
			if (item.basketItem != null) {
				BigDecimal discount = basket.calcItemDiscount(item.basketItem);
				
				if (discount.compareTo(BigDecimal.ZERO) > 0) {
					labelAmount.setText(labelAmount.getText() +
							" ( -" + fmt.format(discount) + ")");
				}
			}
			
			// Comments exist only on linked shop items, so the comment label is hidden for all
			// other rows.
			if (item.basketItem != null && item.basketItem.getComments() != null) {
				labelComment.setVisible(true);
				labelComment.setText(item.basketItem.getComments());
			} else {
				labelComment.setVisible(false);
			}
			
			if (context instanceof PayBasketContext) {
				labelDelete.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						basket.deleteItem(basket.getItems().get(nItem));
						fireModelChanged(4);
					}
				});
			} else if (context instanceof ProviderEditContext) {
				// A provider row cannot be removed, so its delete label is hidden.
				labelDelete.setVisible(false);
			} else if (context instanceof PipoTopupContext) {
				labelDelete.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						((PipoTopupContext) context).getAmounts().remove(nItem);
						refreshTopupsContext();
						fireModelChanged(4);
					}
				});
			}
		}

		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}
	}

	
	
	
	/**
	 * Текстовая модель, отображающая общую сумму оплаты
	 */
	public static class TotalsModel extends DefaultUiModel implements UiTextModel, ModelDataListener {
		/**
		 * Source of the total and currency; this model only relays bit 1 changes from it.
		 */
		private ItemsModel itemsModel;
		
		public TotalsModel(ItemsModel model) {
			this.itemsModel = model;
			model.addModelDataListener(this);
		}
		
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if ((e.getWhatChanged() & 1) != 0) {
				fireModelChanged(1);
			}
		}

		@Override
		public String getText() {
			NumberFormat fmt = NumberFormat.getCurrencyInstance();
			fmt.setCurrency(itemsModel.totalCurrency);
			fmt.setMinimumFractionDigits(itemsModel.totalCurrency.getDefaultFractionDigits());
			String res = fmt.format(itemsModel.totalAmount);
			
			BigDecimal d = itemsModel.basket.getTotalDiscount(itemsModel.totalCurrency);			
			if (d.compareTo(BigDecimal.ZERO) > 0) {
				res = res +
						" ( -" + fmt.format(d) + ")";
			}
			return res;
		}
	}

	
	/**
	 * Модель данных, иллюстрирующая список возможных величин чаевых.
	 */
	public static class TipsModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener {
		/**
		 * Starts at the first tip percentage until the operator picks one.
		 */
		private int value = tips[0];
		private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
		
		public int getSelectedValue() {
			return value;
		}
		
		@Override
		public int getCloneCount() {
			return tips.length;
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			((UiLabel) component).setText(String.format("%d%%", tips[n]));
			((UiLabel) component).setActionCommand(Integer.toString(tips[n]));
			((UiLabel) component).addActionListener(this);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Reads back the percentage stored as the action command, so "10" becomes 10. The
			// popup is then closed and bit 4 is fired so listeners pick up the new value.
			value = Integer.parseInt(e.getActionCommand());
			navigator.hidePopup("popup.combo.cashier.tips");
			fireModelChanged(4);
		}
	};

	/**
	 * Модель данных, иллюстрирующая список возможных валют оплаты.
	 */
	public static class CurrenciesModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener {
		/**
		 * Starts as the main currency; the screen's currencies listener reads it directly after
		 * bit 4 fires.
		 */
		private Currency currency;
		private ScreenNavigator navigator;
		
		private CurrencyManager currencyManager = Main.findService(CurrencyManager.class);


		public CurrenciesModel() {
			this.navigator = Main.findService(ScreenNavigator.class);
			this.currency = currencyManager.getMainCurrency();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The action command holds an ISO code, which is turned back into a Currency before
			// the popup is closed and bit 4 is fired.
			currency = Currency.getInstance(e.getActionCommand());
			navigator.hidePopup("popup.combo.cashier.currencies");
			fireModelChanged(4);
		}
		
		@Override
		public int getCloneCount() {
			// The list offers a single entry: the main currency.
			return 1;
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			((UiLabel) component).setText(currencyManager.getMainCurrency().getCurrencyCode());
			((UiLabel) component).setActionCommand(currencyManager.getMainCurrency().getCurrencyCode());
			((UiLabel) component).addActionListener(this);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {

		}
	};

}
