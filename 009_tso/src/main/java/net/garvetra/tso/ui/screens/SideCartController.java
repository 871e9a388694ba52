/*
 * Builds the side basket panel of the sales screen. It wires five buttons to the current basket
 * and to a shared model of paused carts, and it switches between a working-cart view and an
 * abandoned-carts view. The constructor registers the panel as a listener on both models, then
 * fires a data change so that the total label and the pay button are set before the controls are
 * wired. Every button handler reads the static currentView, and the change listener resets it. In
 * kiosk run mode the pause, discount and abandoned-tab controls are hidden, and no listener that
 * opens the abandoned view is attached.
 */
package net.garvetra.tso.ui.screens;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.Currency;

import javax.swing.BorderFactory;

import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.screens.context.DiscountContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.models.BasketAbandonedCartsModel;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;
import net.garvetra.tso.ui.utils.CustomBordersFactory;

public class SideCartController extends TsoPanel implements ModelDataListener{

	
	private static final String ABANDONED_TAB = "abandoned.tab";
	private static final String CART_TAB = "cart.tab";
	private static final String BASKET_ABANDONED_NO = "basket.abandoned.no";
	private static final String BASKET_HEADER_AMOUNT = "basket.header.amount";
	private static final String BASKET_CURRENT_TITLE_FULL = "basket.current.title.full";
	private static final String LABEL_ANOTHERCARTS = "label.anothercarts";
	private static final String SIDE_CART = "sideCart";
	private static final String ABANDONED_CART = "abandonedCart";
	private static final String SCROLL_CATS_ABANDONED = "scroll.cats.abandoned";
	private static final String SCROLL_CATS_SIDE = "scroll.cats.side";
	private static final long serialVersionUID = 1L;

	/**
	 * Looked up by name when the field initializers run, so it must be registered in MainFrame
	 * before this panel is built.
	 */
	private  BasketAbandonedCartsModel model = ((BasketAbandonedCartsModel) MainFrame.findModel("basket.abandoned.carts"));
	
	@UiModel("app.basket")
    private BasketModel basketModel;

	@UiPanelComponent(id = "btn.cleanCart")
	UiButton cleanCart;//Очистить
	@UiPanelComponent(id = "btn.pauseCart")
	UiButton pauseCart;//Пауза
	@UiPanelComponent(id = "btn.discontAmount")
	UiButton discontAmount;//Скидка от вc.
	@UiPanelComponent(id = "btn.additionalActs")
	UiButton additionalActs;//Доп. действия
	@UiPanelComponent(id = "btn.orderPay")
	UiButton payOrder;//Оплатить

	public enum CurrentView { abandonedCart, workCart};
	/**
	 * Static, so every instance shares it. It is the only record of which view is showing, and the
	 * handlers branch on it.
	 */
	public static CurrentView currentView = CurrentView.workCart;
	public static Currency currentCurrency = CurrencyManager.getMainCurrency();
	
	@UiAutowire
    ScreenNavigator navigator;
	@UiAutowire
    PosConfiguration posConfig;

 	@UiPanelComponent(id = "cart.totalAamount")
    UiLabel labelTotalAmount;

	public SideCartController(XmlPanel refPanel) {
		super(refPanel);
		((TsoPanel) getById(SCROLL_CATS_SIDE)).setBorder(CustomBordersFactory.createGreenTopBorder());
		((TsoPanel) getById(SCROLL_CATS_ABANDONED)).setBorder(CustomBordersFactory.createGreenTopBorder());
		setBorder(BorderFactory.createLineBorder(Color.decode("#EEF0F1"), 1));

		// The listeners are registered before the event is fired, so the fired event reaches
		// modelDataChanged here, which fills the total label.
		model.addModelDataListener(this);
		basketModel.addModelDataListener(this);
		// Pay stays disabled until the basket holds at least one item. A total quantity of 0
		// disables it.
		payOrder.setEnabled(basketModel.getTotalQuantity()>0);
		model.fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	
		initControls();
	}
	
    private void initControls() {
    	 
		// In the working view a confirmed click empties the current basket. In the abandoned view
		// it removes the chosen paused cart instead. Cancelling does nothing.
		cleanCart.addActionListener(e->{
			System.out.println("clean cart click");
			if (currentView == CurrentView.workCart) {
				if (BoxButton.BoxButtonType.yes == MessageBox.show(true, "msg_remove_cart", 
						TextResources.getString("messageBox.clear.cart"), 
						BoxButton.getBtnCancel(), 
						BoxButton.getBtnYes(TextResources.getString("messageBox.delete")))) {
						// The basket is fetched by name at click time, not through the injected
						// basketModel field.
						BasketModel currentBasket = (BasketModel) MainFrame.findModel("app.basket");
						currentBasket.clear();
				}
			} else {
				if (BoxButton.BoxButtonType.yes == MessageBox.show(true, "msg_remove_cart", 
						TextResources.getString("messageBox.delete.cart"), 
						BoxButton.getBtnCancel(), 
						BoxButton.getBtnYes(TextResources.getString("messageBox.delete")))) 
					model.removeChosenCart();
			}
		});
		
		pauseCart.addActionListener(e->{
			System.out.println("pause cart click");
			BasketModel currentBasket = ((BasketModel) MainFrame.findModel("app.basket"));
			// Pausing only works in the working view with a non-empty basket. Otherwise the click
			// is ignored without a message.
			if (currentView == CurrentView.workCart && !currentBasket.isEmpty()) {
				if (BoxButton.BoxButtonType.yes == MessageBox.show(true, "msg_pause_cart", 
						TextResources.getString("messageBox.want.hide.cart"), 
						BoxButton.getBtnCancel(), 
						BoxButton.getBtnYes(TextResources.getString("messageBox.hide")))) {
					model.text = null;
					// The basket is wrapped as an abandoned cart and pushed before it is cleared.
					// currentView is then set to the working view.
					model.push(new BasketAbandonedCartsModel.AbandonedCart(currentBasket));
					currentBasket.clear();
					currentView = CurrentView.workCart;
				}
			} 
			
		});
	
		discontAmount.addActionListener(e->{
			System.out.println("discount click");
			BasketModel currentBasket = ((BasketModel) MainFrame.findModel("app.basket"));
			// The discount popup opens only for a non-empty basket and gets a newly created, empty
			// DiscountContext.
			if (!currentBasket.isEmpty()) {
				final SetDiscountScreen setDiscountScreen = new SetDiscountScreen();
				DiscountContext context = new DiscountContext();
				setDiscountScreen.showPopup(context);
			}
		});
		
		// Only logs the click. It has no other effect.
		additionalActs.addActionListener(e->{
			System.out.println("additional click");
		});
		
		payOrder.addActionListener(e->{
			System.out.println("pay click");
			BasketModel currentBasket = ((BasketModel) MainFrame.findModel("app.basket"));

			// In the working view the current basket goes straight to payment.
			if (currentView == CurrentView.workCart && !currentBasket.isEmpty()) {
				CheckPaymentAndGo.goPayment(new PayBasketContext(currentBasket));
			}
			// In the abandoned view the chosen cart is first loaded into the working basket. The
			// same basket object is then paid.
			if (currentView == CurrentView.abandonedCart && model.getCurrentCart() != null) {
				model.updateCurrentWorkBasket(model.getCurrentCart());
				CheckPaymentAndGo.goPayment(new PayBasketContext(currentBasket));
			}
		});

		if (posConfig.getRunMode() == XmlRunMode.kiosk) {
			getById("panel.discount").setVisible(false);
			discontAmount.setVisible(false);
			pauseCart.setVisible(false);
			getById(ABANDONED_TAB).setVisible(false);
			getById(LABEL_ANOTHERCARTS).setVisible(false);

		} else {
						
			// The same listener serves both the abandoned tab click and the "other carts" label
			// action, so both behave the same way.
			ActionListener goAbandoned =  e->{
				currentView = CurrentView.abandonedCart;
				getById(ABANDONED_CART).setVisible(true);
				getById(SIDE_CART).setVisible(false);
				// For bottom or full-screen basket layouts the header fonts are swapped, and the
				// green top border moves to the visible scroll area.
				if (posConfig.isBasketBottom() || posConfig.isFullScreenBasket()) {
					((UiLabel) getById(LABEL_ANOTHERCARTS)).setFontScheme(BASKET_HEADER_AMOUNT);
					((UiLabel) getById(BASKET_CURRENT_TITLE_FULL)).setFontScheme(BASKET_ABANDONED_NO);
					getById(SCROLL_CATS_SIDE).setBorder(null);
					getById(SCROLL_CATS_ABANDONED).setBorder(CustomBordersFactory.createGreenTopBorder());
				}
				repaint();
			};
			((TsoPanel) getById(ABANDONED_TAB)).addClickListener(goAbandoned);
			((UiLabel) getById(LABEL_ANOTHERCARTS)).addActionListener(goAbandoned);
		}
		    
		// Mirrors goAbandoned: it shows the working cart, restores its header font and moves the
		// border back. It is wired in every run mode.
		ActionListener goCart = e -> {
			currentView = CurrentView.workCart;
			getById(SIDE_CART).setVisible(true);
			getById(ABANDONED_CART).setVisible(false);
			if (posConfig.isBasketBottom()  || posConfig.isFullScreenBasket() ) {
				((UiLabel) getById(BASKET_CURRENT_TITLE_FULL)).setFontScheme(BASKET_HEADER_AMOUNT);
				((UiLabel) getById(LABEL_ANOTHERCARTS)).setFontScheme(BASKET_ABANDONED_NO);
				getById(SCROLL_CATS_SIDE).setBorder(CustomBordersFactory.createGreenTopBorder());
				getById(SCROLL_CATS_ABANDONED).setBorder(null);
			}
			repaint();
		};
		((TsoPanel) getById(CART_TAB)).addClickListener(goCart);
		((UiLabel) getById(BASKET_CURRENT_TITLE_FULL)).addActionListener(goCart);
	}
    
    
	@Override
    public void modelDataChanged(ModelChangedEvent e) {
    	// The label shows the chosen abandoned cart's total in currentCurrency. When no cart is
    	// chosen it shows a formatted zero.
    	BasketAbandonedCartsModel.AbandonedCart currentCart = model.getCurrentCart();
    	if (currentCart != null)
    		labelTotalAmount.setText( CurrencyManager.getPriceFormater(currentCurrency).format(currentCart.getTotalAmount(currentCurrency)));
    	else
    		labelTotalAmount.setText( CurrencyManager.getPriceFormater(currentCurrency).format(0L));
    	labelTotalAmount.revalidate();
    	labelTotalAmount.repaint();
    	// Re-evaluated on each event from either model, so pay follows every basket change.
    	payOrder.setEnabled(basketModel.getTotalQuantity()>0);
    	
		// A data change outside full-screen mode forces the working view back. This also runs for
		// the event fired in the constructor.
		if (e.getWhatChanged() == ModelChangedEvent.CHANGED_DATA) {
			if (!posConfig.isFullScreenBasket() && currentView != CurrentView.workCart) {
				BaseScreen.checkAndOpenRightPanel(CurrentView.workCart, this);
				currentView = CurrentView.workCart;
			}
		}

	}
	
	@Override
	public void onEnterPressed() {
		System.out.println("Side cart on enter");
		// Enter acts as a pay click, but only while pay is enabled.
		if (payOrder.isEnabled()) payOrder.doClick();
	}


}
