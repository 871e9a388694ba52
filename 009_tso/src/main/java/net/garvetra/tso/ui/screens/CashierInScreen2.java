/*
 * A cashier screen where the operator keys an amount and an optional comment, then pays or
 * collects several amounts into a list. What it shows and what Enter, "add" and "sell in one
 * click" do depend on the payment context that showScreen takes from the CashierContext: provider
 * edit, basket, quick buy or top-up. The amount lives only as text in editAmount, and setAmount
 * and getAmount convert between that text and a long count of minor units. The nested ItemsModel
 * mirrors the basket or the top-up list into rows, and TotalsModel formats their total.
 * TypesListModel lists pay methods whose buttons call back into this screen's actionPerformed, and
 * CurrenciesModel and TipsModel feed popup pickers whose events the constructor subscribes to.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.imageio.ImageIO;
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
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.PayBasketItem;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;

@UiTsoPanel("screen.casherInput2")
public class CashierInScreen2 extends BaseScreen<CashierContext> implements KeyboardListener, ActionListener, ModelDataListener, TabKeyListener, PaymentHeaderScreen {

	/**
	 * Component ids looked up with getById, or inside the comment popup, rather than bound through
	 * annotated fields.
	 */
	private static final String CRUMBS_LOGO = "crumbs.logo";

	private static final String CRUMBS_NAME = "crumbs.name";

	private static final String BTN_ERASE = "btn.erase";

	private static final String BTN_SET = "btn.set";

	private static final String PAYS_KEYPAD = "pays.keypad";

	private static final String CRUMBS_GROUP = "crumbs.group";


	/**
	 * Set on every showScreen from the CashierContext; almost every handler branches on its
	 * concrete type, so it must be set before any key or button event is handled.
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
        
    @UiPanelComponent(id="edit.amount")
    private UiTextField editAmount;
    
    @UiPanelComponent(id="edit.comment")
    private UiTextField editComment;
    
    @UiPanelComponent(id="label.delete_all")
    private UiLabel labelDeleteAll;
    
    @UiAutowire
    private PaysManager paysManager;
    
    @UiAutowire
    private CurrencyManager currencyManager;
    
    /**
     * Decides how many fraction digits setAmount, getAmount and getDecimalAmount use. It is
     * assigned in showScreen before the first setAmount call, and picking in the currency popup
     * does not change it.
     */
    private Currency currency;
    
    @UiPanelComponent(id="combo.currency")
    private UiComboBox comboCurrency;

	@UiModel
	private ItemsModel itemsModel;

	@UiPanelComponent(id="btn.items.down")
	private UiButton btnItemsDown;

	@UiPanelComponent(id="btn.items.up")
	private UiButton btnItemsUp;
	
	@UiPanelComponent(id="panel.items.list")
	private UiVScroller itemsPanel;
	
	@UiPanelComponent(id="btn.sellInOneClick")
	private UiButton btnSellInOneClick;
	
	@UiPanelComponent(id="btn.addToBasket")
	private UiButton btnAddToBasket;
	
	@UiPanelComponent(id="btn.goPay")
	private UiButton btnPay;

	/**
	 * True once "sell in one click" has been pressed since the screen was last shown, and passed
	 * on in getCurrentContext.
	 */
	private boolean sell1Clicked;
    
    private TsoPanel popupComment;
    
	/**
	 * Kept as fields so onTabPressed and addCustomItem can move focus between the two fields by
	 * calling them with a null event.
	 */
	private ActionListener editCommentClickListener;

	private ActionListener editAmountClickListener;
	
	@UiModel
	private PaidByCashScreen.HeaderTitleModel headerTitle;

	/**
	 * Tip choices that TipsModel shows as percent labels; the first one is its starting value.
	 */
	public static int [] tips = new int[] {0,5,10,15};

    public CashierInScreen2() {
    	super(TsoScreen.cashierInput);
    	
    	// The arrow buttons only scroll the item list and have no effect on the amount.
    	btnItemsDown.addActionListener( (e)-> itemsPanel.scrollMore());
    	btnItemsUp.addActionListener( (e)-> itemsPanel.scrollLess());
    	
    	editAmountClickListener = (e)->{
    		// A disabled amount field, which happens when a provider edit comes with a preset
    		// amount, cannot take focus, yet a click on it still closes the comment popup.
    		if(editAmount.isEnabled()) {
        		editAmount.setSelected( true );
        		editComment.setSelected( false );
    		}
    		navigator.hidePopup("popup.cashierComment");
    	};
    	editAmount.addActionListener( editAmountClickListener );
    	
    	labelDeleteAll.addActionListener( (e)-> {
    		// Clears every row for a basket payment, which then refreshes through the basket's
    		// listeners, or clears the top-up list and zeroes the entry. In any other context the
    		// label does nothing.
    		if( paymentContext instanceof PayBasketContext ) {
    			basketModel.clear();
    		}
    		else if( paymentContext instanceof PipoTopupContext) {
    			((PipoTopupContext) paymentContext).getAmounts().clear();
    			itemsModel.refreshTopupsContext();
    			itemsModel.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
    			setAmount( 0 );
    		}
    	});

    	btnAddToBasket.addActionListener((e)-> {
    		addCustomItem();
    	});

    	btnSellInOneClick.addActionListener((e)->{
    		// Rejects a zero amount with a message box, since getAmount returns 0 for both an
    		// empty and an unparsable field.
    		if( getAmount() == 0 ) {
    			MessageBox.show(TextResources.getString("captions.error"),
						TextResources.getString("msg.cashier.incorrect_amount"),
						BoxButton.getBtnOk());
    		}
    		else {
    			sell1Clicked = true;
    			// For a top-up the typed amount joins the list and the whole context is paid
    			// through actionPerformed. For a basket, a custom item is added and a fresh
    			// PayBasketContext built from the basket is paid.
    			if( paymentContext instanceof PipoTopupContext ) {
    				((PipoTopupContext) paymentContext).addAmount( getDecimalAmount(), editComment.getText());
    				actionPerformed(e);
    			}
    			else if( paymentContext instanceof  PayBasketContext ) {
    				basketModel.addCustomItem( null, currency, getDecimalAmount());
    				goAndPay( new PayBasketContext(basketModel));
    			}
    		}
    	});
    	// The pay button goes through actionPerformed, as do the pay-method buttons of
    	// TypesListModel.
    	btnPay.addActionListener( this );


    	// Selecting the comment field takes focus from the amount field and opens the comment
    	// popup with its on-screen keyboard.
    	editCommentClickListener = (e)->{
    		editAmount.setSelected( false );
    		editComment.setSelected( true );
    		navigator.showPopup("popup.cashierComment");
    	};
    	editComment.addActionListener(editCommentClickListener);

    	comboCurrency.addActionListener( (e)->{
    		comboCurrency.setSelected( true );
    		UiCompositePanel currencyPopup = navigator.getPopup("popup.combo.cashier.currencies");
    		// The popup is placed just under the combo, as wide as it and as tall as the popup's
    		// preferred height.
    		navigator.showPopup("popup.combo.cashier.currencies", new Rectangle(0, comboCurrency.getHeight(), comboCurrency.getWidth(),currencyPopup.getPreferredSize().height), comboCurrency );

    	});
    	// A currency pick fires CHANGED_DEPENDENT_CONTENT and only updates the combo text here,
    	// while a CHANGED_DATA event rechecks the one-click button.
    	MainFrame.< CurrenciesModel > findModel("cashier.currenciesModel").addModelDataListener(( e)-> {
    		if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0 ) {
				changeCurrency( MainFrame.< CurrenciesModel > findModel("cashier.currenciesModel").currency );
    		}
    		if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0 ) {
    			enableSell1ClickButton();
    		}
		});

        // set crumbs actions
        ( (UiLabel) getById(CRUMBS_GROUP) ).addActionListener((e)-> navigator.navigateBack());
        
        
        // Keypad keys arrive through the KeyboardListener methods below: onCharacterTyped,
        // onBackspace and onEnterPressed.
        new KeypadHelper(this, getPanel( PAYS_KEYPAD ));
        
        
        // comment popup
        popupComment = ( TsoPanel ) navigator.getPopup( "popup.cashierComment" );
        // This keyboard types into whichever field is selected, and while the popup is open that
        // is the comment field.
        new KeyboardHelper(this, popupComment, config.getMainLanguage(), true);

        ( (UiButton) popupComment.getById(BTN_SET) ).addActionListener((e)-> navigator.hidePopup("popup.cashierComment"));
        ( (UiButton) popupComment.getById(BTN_ERASE) ).addActionListener((e)-> {
        	// Erase empties the whole comment, whereas onBackspace removes only one character.
        	editComment.setText("");
        	editComment.repaint();
        });

        itemsModel.addModelDataListener( (e)->{
        	// The item rows fire CHANGED_DEPENDENT_CONTENT after a row is deleted. For a basket
        	// the new total goes into the entry field, with its unscaled value used as minor
        	// units, so 12.50 becomes 1250 and is shown again as 12.50. For a top-up the entry is
        	// reset to zero.
        	if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0) {
        		if( paymentContext instanceof PayBasketContext ) {
        			setAmount( basketModel.getTotalAmount( currency ).unscaledValue().longValue());
        		}
        		else if( paymentContext instanceof PipoTopupContext ) {
        			if( ((PipoTopupContext)paymentContext).getAmounts().isEmpty() ) {
        				setAmount( 0 );
        			}
        			else {
        				setAmount( 0 );
        			}
        		}
        	}
        });
        ((TypesListModel) MainFrame.< TypesListModel > findModel("cashier.payTypes")).clickListener = this;
        // The screen's own modelDataChanged only deselects the currency combo, both for tips and
        // for currency events.
        MainFrame.findModel("cashier.tipsListModel").addModelDataListener( this );
        MainFrame.< CurrenciesModel > findModel("cashier.currenciesModel").addModelDataListener( this );
	}

	@Override
	public void setConfigForHeader() {
		// Called to wire the header: return goes back, and the logo image is read from
		// getLogoImage, with read failures only printed.
		System.out.println("setting header controls");
		((TsoPanel)getById( "header.return")).addClickListener( (e)->navigator.navigateBack());

		try {
			((UiLabel)getById( "header.btn_logo")).setImageIcon( ImageIO.read(getLogoImage()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * One-click selling is offered only while nothing has been collected yet (no top-ups, or an
	 * empty basket) and the amount is above zero. Other contexts leave the button state untouched.
	 */
	protected void enableSell1ClickButton() {
		if( paymentContext instanceof PipoTopupContext ){
			btnSellInOneClick.setEnabled(((PipoTopupContext)paymentContext).getAmounts().isEmpty() && getAmount() > 0);
			btnSellInOneClick.repaint();
		}
		else if( paymentContext instanceof PayBasketContext) {
			btnSellInOneClick.setEnabled( basketModel.isEmpty() && getAmount() > 0 );
		}
	}

	@Override
	public void modelDataChanged(ModelChangedEvent e) {
		// Any dependent-content change from the tips or currency model means a popup choice was
		// made, so the combo loses its highlight.
		if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DEPENDENT_CONTENT) != 0 ) {
			comboCurrency.setSelected( false );
		}
	}

	/**
	 * Only the combo caption changes; the currency field that amounts are scaled by stays as set
	 * in showScreen.
	 */
	protected void changeCurrency(Currency currency) {
		comboCurrency.setText(currency.getCurrencyCode());
	}
	@Override
	public void showScreen(CashierContext context) {
		super.showScreen(context);
		paymentContext = context.getPaymentContext();
		// Both extra buttons start hidden and disabled on every show, and only the basket and
		// top-up branches make them visible again.
		btnAddToBasket.setVisible( false );
		btnSellInOneClick.setVisible( false );
		sell1Clicked = false;
		btnSellInOneClick.setEnabled( false );
		btnAddToBasket.setEnabled( false );
		if(paymentContext instanceof ProviderEditContext) {
			ProviderEditContext pCtx = (ProviderEditContext) paymentContext;

			((UiLabel) getById(CRUMBS_GROUP)).setText(TextResources.getPaysString("group." + pCtx.getProvider().getGroup().getId()));
			((UiLabel) getById(CRUMBS_NAME)).setText(TextResources.getPaysString("provider." + pCtx.getProvider().getId() + ".full"));
			( (UiLabel) getById(CRUMBS_LOGO) ).setImageIcon(contentManager.getContentImage(ContentManager.ContentType.providers, Integer.toString(pCtx.getProvider().getId())));
			// A provider context with a preset amount locks the field. A null amount lets the
			// operator type one, which setAmount then copies into the item row.
			editAmount.setEnabled( pCtx.getAmount() == null );
			editAmount.setSelected( editAmount.isEnabled());
			labelDeleteAll.setVisible( false );

		}
		else if( paymentContext instanceof PayBasketContext ) {
			((UiLabel) getById(CRUMBS_GROUP)).setText(TextResources.getString("captions.basket"));
			((UiLabel) getById(CRUMBS_NAME)).setText(TextResources.getString("captions.basket_pay"));
			( (UiLabel) getById(CRUMBS_LOGO) ).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			editAmount.setEnabled( true );
			labelDeleteAll.setVisible( true );
			btnAddToBasket.setVisible(true);
			btnSellInOneClick.setVisible( true );
			editAmount.setSelected( true );
			editComment.setSelected( false );
		}
		else if( paymentContext instanceof QuickBuyContext ) {
			( (UiLabel) getById(CRUMBS_LOGO) ).setImageIcon(UiResources.getInstance().loadImage("icon_basket"));
			((UiLabel) getById(CRUMBS_GROUP)).setText(TextResources.getString("captions.quick_buy"));
			((UiLabel) getById(CRUMBS_NAME)).setText(((QuickBuyContext) paymentContext).getItem().getName());
			editAmount.setEnabled( true );
			labelDeleteAll.setVisible( true );
		}
		else if( paymentContext instanceof PipoTopupContext ) {
			(( UiLabel ) getById( CRUMBS_LOGO )).setImageIcon( UiResources.getInstance().loadImage( "icon_crumb_logo" ));
			(( UiLabel ) getById( CRUMBS_GROUP )).setText(TextResources.getString("captions.pays.cashier" )); 
			(( UiLabel ) getById( CRUMBS_NAME )).setText( shopManager.getMerchantName());
			editAmount.setEnabled( true );
			editAmount.setSelected( true );
			btnAddToBasket.setVisible( true );
			btnSellInOneClick.setVisible( true );
		}
		
		// The comment is cleared before the item model is given the context, so an old comment
		// never carries over into the new context.
		editComment.setText("");
		itemsModel.setContext(paymentContext);
		( (TypesListModel ) MainFrame.< TypesListModel > findModel("cashier.payTypes")).fireModelChanged(ModelChangedEvent.CHANGED_DATA);

		
        // A currency in the CashierContext overrides the payment context's own; it must be set
        // before setAmount(0), which reads its fraction digits.
        if( context.getCurrency()!= null ) {
        	currency = context.getCurrency();
        }
        else {
        	currency = paymentContext.getCurrency();
        }

        setAmount(0);
        // On a one-click return with exactly one top-up, that amount and its comment are moved
        // back into the entry fields and the list is emptied, so the operator sees the single
        // amount being edited instead of a one-row list.
        if( context.getPaymentContext() instanceof PipoTopupContext && context.isOneClick() && 
        		((PipoTopupContext)paymentContext).getAmounts().size() == 1) {
        	setAmount( ((PipoTopupContext)paymentContext).getAmounts().get(0).getAmount().unscaledValue().longValue());
        	editComment.setText(((PipoTopupContext)paymentContext).getAmounts().get(0).getComment());
        	((PipoTopupContext)paymentContext).getAmounts().clear();
        	itemsModel.setContext(paymentContext);
        }
        comboCurrency.setText(currency.getCurrencyCode());
        
        
		((TypesListModel ) MainFrame.< TypesListModel > findModel("cashier.payTypes")).enableCashMethod( true );

		// Run after the amount and the lists are settled, since the button depends on both.
		enableSell1ClickButton();
		revalidateRecursive();
        
        // With automatic shifts, an expired shift sends the operator back at once, and otherwise a
        // shift is opened in the background, with a failure shown and the screen left. Without
        // them, an expired or unopened shift shows an error and leaves through invokeLater, so the
        // navigation runs after showScreen has returned.
        if( config.isAutoShift() ) {
            if (shiftManager.isShiftExpired()) {
                MessageBox.show(TextResources.getString("captions.error"),
                        TextResources.getString("msg.server_session_expired"),
                        BoxButton.getBtnOk());
                navigator.navigateBack();
            } else {
                BackgroundOperation.runBackground(new BackgroundOperation<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        shiftManager.openShift();
                        return true;
                    }

                    @Override
                    public void success(Boolean value) {
                    }

                    @Override
                    public void exception(Exception e) {
                        MainFrame.displayErrorMessage("Open shift", e);
                        navigator.navigateBack();
                    }
                });
            }
        }
		else if (shiftManager.isShiftExpired()) {
            MessageBox.show(TextResources.getString("captions.error"),
                    TextResources.getString("msg.server_session_expired"),
                    BoxButton.getBtnOk());
            SwingUtilities.invokeLater( () -> navigator.navigateBack() );
        } else {
            if (!shiftManager.isShiftOpened()) {
                MessageBox.show(TextResources.getString("captions.error"),
                        TextResources.getString("msg.server_session_close"),
                        BoxButton.getBtnOk());
                SwingUtilities.invokeLater( () -> navigator.navigateBack() );
            }

        }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A basket is always paid as a new PayBasketContext over the current basket, so items
		// added on this screen are included. Other contexts are paid as they are.
		if( paymentContext instanceof PayBasketContext ) {
			goAndPay( new PayBasketContext( basketModel ));
		}
		else {
			goAndPay( paymentContext );
		}
	}

	private void goAndPay(PaymentContext ctx) {
		// A total of zero at any scale, such as 0.00, silently does nothing, so pressing pay with
		// nothing entered has no effect.
		if( ctx.getAmount().compareTo( BigDecimal.ZERO) == 0) {
			return;
		}
		CheckPaymentAndGo.goPayment(ctx);
	}

	/**
	 * Takes minor units and formats them with exactly the currency's fraction digits, for example
	 * 12345 with 2 digits shows as 123.45 in the default locale. It also refreshes both sell
	 * buttons and, for a provider edit, pushes the decimal amount into the single item row.
	 */
	private void setAmount(long amount) {
		NumberFormat fmt = NumberFormat.getNumberInstance();
		fmt.setMinimumFractionDigits( currency.getDefaultFractionDigits());
		fmt.setMaximumFractionDigits( currency.getDefaultFractionDigits());
		editAmount.setText(fmt.format(amount/Math.pow(10.0,currency.getDefaultFractionDigits())));
		editAmount.repaint();
		btnAddToBasket.setEnabled( amount > 0 );
		enableSell1ClickButton();
		if( paymentContext instanceof ProviderEditContext ) {
			itemsModel.setLastAmount( getDecimalAmount() );
		}
	}


	/**
	 * The inverse of setAmount: "123.45" parses to 123.45, which times 100 rounds to 12345. The
	 * value passes through a double, and empty or unparsable text counts as 0.
	 */
	private long getAmount() {
		NumberFormat fmt = NumberFormat.getNumberInstance();
		try {
			return Math.round(fmt.parse(editAmount.getText()).doubleValue() * Math.pow(10.0,currency.getDefaultFractionDigits()));
		} catch (ParseException e) {
			return 0;
		}
	}
	
	/**
	 * Minor units with the currency's scale, so 12345 with 2 digits becomes 123.45.
	 */
	private BigDecimal getDecimalAmount() {
		return BigDecimal.valueOf( getAmount(), currency.getDefaultFractionDigits() );
	}
	
	
	@Override
	public CashierContext getCurrentContext() {
		// Snapshot used when this screen is revisited; the amount is re-derived from the field
		// text, and the one-click flag is carried along.
		return new CashierContext(paymentContext, getDecimalAmount(),currency, paymentContext.getLoyaltyPhone(), 0, sell1Clicked); 
	}
	
	@Override
	protected boolean isBasketActive() {
		return false;
	};

	@Override
	protected boolean isSearchActive() {
		return false;
	};

	
	
	@Override
	protected boolean isBackAndHomeExists() {
		return true;
	};

	
	
	
	@Override
	public void onBackspace() {
		if( editAmount.isSelected()) {
			// Dropping the last digit is an integer division of the minor units, for example 1234
			// (12.34) becomes 123 (1.23).
			setAmount( getAmount()/ 10 );
		}
		else if( editComment.isSelected() ) {
			String comment = editComment.getText();
			// An empty comment is left as is, so substring is never called with a negative end.
			if( comment.length() == 0 ) {
				return;
			}
			comment = comment.substring(0,comment.length()-1);
			editComment.setText(comment);
			editComment.repaint();
		}
	}

	@Override
	public void onCharacterTyped(char ch) {
		if( editAmount.isSelected() ) {
			// Typing shifts digits in from the right, for example 123 (1.23) and then '4' gives
			// 1234 (12.34).
			if( Character.isDigit( ch ) ) {
				int digit = Character.digit(ch, 10);
				long a = getAmount();
				// keep the amount well below the long range
				if(a < (Long.MAX_VALUE / 1000) ) {
					setAmount( getAmount() * 10 + digit );
				}
			}
			else {
				// '+' collects the current amount as a new top-up, and only in a top-up context.
				// Non-digit keys are otherwise ignored in the amount field.
				if( ch == '+' ) {
					if( paymentContext instanceof PipoTopupContext )
					addCustomItem();
				}
			}
				
		}
		else {
			if( editComment.isSelected() ) {
				editComment.setText( editComment.getText() + ch);
				editComment.repaint();
			}
		}
	}




	private void addCustomItem() {
		// With nothing typed, an Enter or add press pays the basket if it holds anything and
		// otherwise does nothing. This test reads basketModel in every context.
		if( getAmount() == 0 ) {
			if( basketModel.isEmpty() ) {
				return;
			}
			goAndPay( new PayBasketContext(basketModel) );
			return;
		}
		
		// The top-up gets the comment as typed, while a basket item gets it trimmed, or null when
		// blank.
		if( paymentContext instanceof PipoTopupContext ) {
			((PipoTopupContext)paymentContext).addAmount(new BigDecimal(BigInteger.valueOf( getAmount() ), currency.getDefaultFractionDigits()), editComment.getText());
		}
		else if( paymentContext instanceof PayBasketContext ) {
			basketModel.addCustomItem(editComment.getText().trim().isEmpty() ? null : editComment.getText().trim() , currency, getDecimalAmount() );
		}
		// Resets the entry for the next amount and gives focus back to the amount field, then
		// redraws the top-up rows, a call that only acts in a top-up context.
		setAmount(0);
		editComment.setText("");
		editAmountClickListener.actionPerformed(null);
		itemsModel.refreshTopupsContext();
	}

	/**
	 * The basket and top-up screens add an item. Every other context pays its own context directly.
	 */
	@Override
	public void onEnterPressed() {
		// See the method comment: basket and top-up contexts collect the amount, and every other
		// context pays its context.
		if( paymentContext instanceof PipoTopupContext || paymentContext instanceof PayBasketContext) {
			addCustomItem();
		}
		else {
			actionPerformed(null);
		}
	}
	
	
	@Override
	public void onTabPressed(boolean shift) {
		// Tab toggles between the two fields, and the shift flag is not used.
		if( editAmount.isSelected() ) {
			editCommentClickListener.actionPerformed(null);
		}
		else {
			editAmountClickListener.actionPerformed(null);
		}
	}

	/**
	 * Lists the pay methods available for this payment as buttons. The list is built lazily in
	 * getTotalItems and kept until enableCashMethod resets it.
	 */
	public static class TypesListModel extends DefaultScrollableModel {
	    private ContentManager contentManager = Main.findService(ContentManager.class);
	    private PaysManager paysManager = Main.findService(PaysManager.class);

	    /**
	     * Assigned by the screen's constructor, so each method button calls the screen's
	     * actionPerformed.
	     */
	    private ActionListener clickListener;
	    private List<XmlPayMethod> methods;
	    private AcquiringManager acquiringManager = Main.findService(AcquiringManager.class);
	    private boolean cashEnabled;
	    
	    public void enableCashMethod( boolean enabled ) {
	    	cashEnabled = enabled;  
	    	// Dropping the cached list forces getTotalItems to rebuild it with the new cash
	    	// setting before the change event redraws the buttons.
	    	methods = null;
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	    }
	    
	    @Override
	    public int getTotalItems() {
	        if (methods == null) {
	            // Copies the manager's list before removing entries, so the card method is dropped
	            // when acquiring is unsupported and the cash method is dropped when cash is off.
	            methods = new ArrayList<>(paysManager.getPayMethods());
	            if (!acquiringManager.isAcquiringSupported()) {
	                methods.remove(paysManager.getCreditPayMethod());
	            }
	            
	            if( !cashEnabled ) {
	            	methods.remove( paysManager.getCashPayMethod() );
	            }
	            
	            
	        }
	        return methods.size();
	    }

	    @Override
	    public void prepareComponent(int nItem, UiComponent component) {
	        UiButton btn = (UiButton) component;
	        // Relies on getTotalItems having built methods, since prepareComponent does not build
	        // it itself.
	        XmlPayMethod method = methods.get(nItem);
	        btn.setText(TextResources.getPayTypeString("method." + method.getId()));
	        btn.setImage( contentManager.getContentImage(ContentManager.ContentType.payMethods, Integer.toString(method.getId()) ));
	        // The button's action command carries the method id.
	        btn.setActionCommand(Integer.toString(method.getId()));
	        if (clickListener != null) {
	            btn.addActionListener(clickListener);
	        }
	    }

	    @Override
	    public void updateComponentState(int nItem, UiComponent component) {
	    }
	}

	public static class TipsModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener {
		/**
		 * Starts at the first tip and changes only when a tip label is clicked.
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
            ((UiLabel) component).setText(String.format("%d%%",tips[n]));
            ((UiLabel) component).setActionCommand(Integer.toString( tips[n]));
            ((UiLabel) component).addActionListener(this);
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
	    	// The tip is read back from the label's action command set in prepareComponent, for
	    	// example "10" gives 10.
	    	value = Integer.parseInt(e.getActionCommand());
	    	navigator.hidePopup("popup.combo.cashier.tips");
	    	// Listeners see the choice as CHANGED_DEPENDENT_CONTENT, which is the flag the
	    	// screen's modelDataChanged checks.
	    	fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);

		}
	}
	
	/**
	 * Backs the currency popup. It offers only the main currency and holds the last one chosen,
	 * which the screen reads when this model fires a dependent-content change.
	 */
	public static class CurrenciesModel extends DefaultUiModel implements ComponentsCloningModel, ActionListener {

		private Currency currency;

		private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
		
		public CurrenciesModel() {
			currency = CurrencyManager.getMainCurrency();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The action command is the ISO currency code set in prepareComponent, so
			// Currency.getInstance can resolve it.
			currency = Currency.getInstance( e.getActionCommand());
	    	navigator.hidePopup("popup.combo.cashier.currencies");
	    	fireModelChanged(ModelChangedEvent.CHANGED_DEPENDENT_CONTENT);
		}

		@Override
		public int getCloneCount() {
			// A single row, the main currency.
			return 1;
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
            ((UiLabel) component).setText(CurrencyManager.getMainCurrency().getCurrencyCode() );
            ((UiLabel) component).setActionCommand(CurrencyManager.getMainCurrency().getCurrencyCode());
            ((UiLabel) component).addActionListener(this);

		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			
		}
	}


	/**
	 * Turns the current context into display rows with a running total. Rows are rebuilt from the
	 * basket, from the top-up list, or as one row for a quick buy or provider edit, and every
	 * change fires CHANGED_DATA for TotalsModel and the list view.
	 */
	public static class ItemsModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener {

		private static final String LABEL_ITEM_DELETE = "label.item.delete";

		private static final String LABEL_ITEM_AMOUNT = "label.item.amount";

		private static final String LABEL_ITEM_COMMENT = "label.item.comment";

		private static final String LABEL_ITEM_NAME = "label.item.name";

		private BasketModel basket;
		private List<Item> items = new ArrayList<>(); 
		private PaymentContext context;
		/**
		 * With totalCurrency, the value TotalsModel formats; it is reset by every refresh path
		 * below.
		 */
		private BigDecimal totalAmount;
		private Currency totalCurrency;

		public ItemsModel( BasketModel basket) {
			this.basket = basket;
			totalCurrency = basket.getDefaultCurrency();
			totalAmount = BigDecimal.ZERO;
			// Subscribes to the basket so that basket edits made elsewhere rebuild the rows.
			basket.addModelDataListener( this );
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			if( (e.getWhatChanged() & 5) != 0 ) {
				// The rows are rebuilt whatever the current context, and then listeners are told
				// the data changed.
				refreshBasketItems();
				fireModelChanged( ModelChangedEvent.CHANGED_DATA );
			}
		}

		public void setContext(PaymentContext context) {
			this.context = context;
			
			
			if( context instanceof PayBasketContext ) {
				refreshBasketItems();
			}
			else if( context instanceof PipoTopupContext){
				refreshTopupsContext();
			}
			else if( context instanceof QuickBuyContext) {
				items.clear();
				// A quick buy shows one row whose amount is the context's own, which also becomes
				// the total.
				items.add( new Item( (( QuickBuyContext )context).getItem().getName(), context.getCurrency(), (( QuickBuyContext )context).getAmount()) );
				totalCurrency = context.getCurrency();
				totalAmount = (( QuickBuyContext )context).getAmount();
			}
			else if( context instanceof ProviderEditContext) {
				items.clear();
				totalCurrency = context.getCurrency();
				// A provider edit with no preset amount starts at zero, and setLastAmount then
				// follows the typed amount.
				if(context.getAmount() != null ) {
					totalAmount = context.getAmount();
				}
				else {
					totalAmount = BigDecimal.ZERO;
				}
				items.add( new Item( PaysManager.getProviderFullName(((ProviderEditContext) context).getProvider()), totalCurrency, totalAmount) );
			}
			fireModelChanged( ModelChangedEvent.CHANGED_DATA );

		}

		public void refreshTopupsContext() {
			if( context instanceof PipoTopupContext ) {
				items.clear();
				totalCurrency = context.getCurrency();
				// Empty comments fall back to a numbered caption that counts down, so with three
				// top-ups the rows are numbered 3, 2 and 1 in list order.
				int n = ((PipoTopupContext)context).getAmounts().size();


				for( PipoTopupContext.TopUp topUp: (( PipoTopupContext ) context).getAmounts()) {
					items.add( new Item( topUp.getComment().isEmpty()? TextResources.getString("captions.cashier.itemNo", n) : topUp.getComment() , totalCurrency, topUp.getAmount()) );
					n--;
				}
				// The total comes from the context rather than from adding up the rows.
				totalAmount = (( PipoTopupContext ) context).getAmount();
				fireModelChanged( ModelChangedEvent.CHANGED_DATA );
			}
		}
		
		public void setLastAmount( BigDecimal amount) {
			if( context instanceof ProviderEditContext ) {
				if( context.getAmount() == null ) {
					// Only a provider edit with no preset amount follows typing. Its single row,
					// made in setContext, is updated in place.
					items.get(0).value = amount;
					totalAmount = amount;
					fireModelChanged(ModelChangedEvent.CHANGED_DATA);
				}
			}
		}

		private void refreshBasketItems() {
			items.clear();
			for( AbstractShopBasketItem i: basket.getItems() ) {
				if( i instanceof PayBasketItem ) {
					// Provider payment items are named by provider and keep no basket link, so
					// they show no discount or comment. Other items are wrapped whole.
					items.add( new Item( PaysManager.getProviderFullName(((PayBasketItem)i).getProvider()), i.getCurrency(),((PayBasketItem)i).getTotalAmount()) );
				}
				else if( i instanceof AbstractShopBasketItem) {
					items.add( new Item( i));
				}
			}
			
			// The total is always given in the basket's default currency, whatever currencies the
			// items use.
			totalCurrency = basket.getDefaultCurrency();
			totalAmount = basket.getTotalAmount(basket.getDefaultCurrency());
		}

		@Override
		public int getCloneCount() {
			return items.size();
		}

		@Override
		public void prepareComponent(int nItem, UiComponent component) {
			UiLabel labelName = ((UiLabel) (( UiCompositePanel ) component).getById(LABEL_ITEM_NAME));
			UiLabel labelComment = ((UiLabel) (( UiCompositePanel ) component).getById(LABEL_ITEM_COMMENT));
			UiLabel labelAmount = ((UiLabel) (( UiCompositePanel ) component).getById(LABEL_ITEM_AMOUNT));
			UiLabel labelDelete = ((UiLabel) (( UiCompositePanel ) component).getById(LABEL_ITEM_DELETE));
			Item item = items.get(nItem);
			labelName.setText(item.name);
			// A quantity above one is added to the name, for example "Tea (2 pcs)" with the pcs
			// caption.
			if( item.quantity > 1 ) {
				labelName.setText(labelName.getText() + " (" + TextResources.getString("captions.pcs", item.quantity) + ")");
			}
			
			NumberFormat fmt = CurrencyManager.getCurrencyFormat( item.currency );
			fmt.setMinimumFractionDigits(item.currency.getDefaultFractionDigits());
			labelAmount.setText( fmt.format(item.value));
			if( item.basketItem != null ) {
				// The discount is shown beside the amount only when it is above zero, and only
				// rows made from a basket item can have one.
				BigDecimal discount = basket.calcItemDiscount(item.basketItem);
				
				if( discount.compareTo( BigDecimal.ZERO ) > 0 ) {
					labelAmount.setText( labelAmount.getText() + " ( -" + fmt.format( discount ) + ")");
				}
			}
			if( item.basketItem != null && item.basketItem.getComments() != null ) {
				labelComment.setVisible(true);
				labelComment.setText(item.basketItem.getComments());
			}
			else {
				labelComment.setVisible(false);
			}
			
			// The delete action depends on the context: a basket item is removed by row position
			// from the basket's list, and a top-up is removed from the context's list and the rows
			// are rebuilt. A provider edit hides the delete label.
			if( context instanceof PayBasketContext) {
				labelDelete.addActionListener( new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						basket.deleteItem(basket.getItems().get( nItem ));
						fireModelChanged( ModelChangedEvent.CHANGED_DEPENDENT_CONTENT );

					}
				});
			}
			else if( context instanceof ProviderEditContext ) {
				labelDelete.setVisible( false );
			}
			else if( context instanceof PipoTopupContext ) {
				labelDelete.addActionListener( new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						((PipoTopupContext)context).getAmounts().remove( nItem );
						refreshTopupsContext();
						// CHANGED_DEPENDENT_CONTENT tells the screen to reset or recompute the
						// amount in its entry field.
						fireModelChanged( ModelChangedEvent.CHANGED_DEPENDENT_CONTENT );
					}
				});
				
			}
		}

		/**
		 * One display row. basketItem is set only by the wrapping constructor, and
		 * prepareComponent reads discounts and comments only through it.
		 */
		private static class Item {
			private String name;
			private Currency currency;
			private BigDecimal value;
			private int quantity = 1;
			private Discount discount;
			private AbstractShopBasketItem basketItem;

			public Item(String name, Currency currency, BigDecimal value) {
				this.name = name;
				this.currency = currency;
				this.value = value;
			}
			public Item(AbstractShopBasketItem item) {
				basketItem = item;
				name = item.getName();
				currency = item.getCurrency();
				value = item.getTotalAmount();
				discount = item.getDiscount();
				// Quantity is cut to an int for display.
				quantity = item.getQuantity().intValue();
			}
		}
		
		@Override
		public void updateComponentState(int nItem, UiComponent component) {
		}		
	}

	/**
	 * Shows the total from itemsModel and repaints on its flag 1. The basket's total discount is
	 * appended only for a basket payment and only when it is positive.
	 */
	public static class TotalsModel extends DefaultUiModel implements UiTextModel, ModelDataListener {

		private ItemsModel itemsModel;

		public TotalsModel( ItemsModel model ) {
			itemsModel = model;
			model.addModelDataListener( this );
		}
		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			// Passes on only data changes, so the total text is redrawn whenever the rows are
			// rebuilt.
			if( (e.getWhatChanged() & ModelChangedEvent.CHANGED_DATA) != 0 ) {
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			}
		}

		@Override
		public String getText() {
			NumberFormat fmt = CurrencyManager.getCurrencyFormat(itemsModel.totalCurrency);
			// Forces at least the currency's fraction digits, so a whole total still shows its
			// cents, for example 12.50.
			fmt.setMinimumFractionDigits(itemsModel.totalCurrency.getDefaultFractionDigits());
			String res = fmt.format(itemsModel.totalAmount);
			BigDecimal d = itemsModel.basket.getTotalDiscount( itemsModel.totalCurrency );
			if(itemsModel.context instanceof PayBasketContext && d.compareTo( BigDecimal.ZERO) > 0) {
				res = res + " ( -" + fmt.format( d ) +")";
			}
			return res;
		}

	}


}
