/*
 * Shows a popup after an item is placed in the cart, filled with the item's name, picture and
 * formatted price, and decides what happens when it closes. The constructor picks one of three
 * close actions from configuration flags and stores it in onCloseModalAction. endModal runs that
 * action only when the pay button has set isGoToPay first. Coupons hide the pay button and show a
 * zero price, so for them the pay listener is never attached and no close action can run.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.Timer;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.BaseScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.UiUtils;

public class ShopItemAddedDialog extends UiPopupBox<Boolean> implements MouseInterceptor {

  private final static String BTN_PAY = "btn.pay";
  private final static String LABEL_PRICE = "label.price";
  private final static String LABEL_CLOSE = "label.close";
  private final static String LABEL_PICTURE = "label.picture";
  private final static String LABEL_NAME = "label.name";
  private ShopManager shopManager;
  private ScreenNavigator navi;
  private PosConfiguration config;
  private CoffeeMaker coffeeMaker;

  private boolean isGoToPay = false;

  private BasketModel basketModel;

  /**
   * Built once, when the class loads, from the main currency, and used by every instance.
   */
  private static NumberFormat formatter = CurrencyManager.getCurrencyFormat(CurrencyManager
      .getMainCurrency());
  Timer changeSize;
  ActionListener action;

  /**
   * Looks up the services and the basket model that the public constructor and the close actions
   * use; the panel layout comes from the caller.
   */
  protected ShopItemAddedDialog(XmlPanel scheme, int autocloseSeconds) {
    super(scheme, autocloseSeconds);
    shopManager = Main.findService(ShopManager.class);
    navi = Main.findService(ScreenNavigator.class);
    config = Main.findService(PosConfiguration.class);
    coffeeMaker = Main.findService(CoffeeMaker.class);
    basketModel = (BasketModel) MainFrame.findModel("app.basket");
  }

  UiButton payOrder = null;

  BaseScreen.ControlPulsator buyPulsator = new BaseScreen.ControlPulsator();

  ActionListener onCloseModalAction = null;

  public ShopItemAddedDialog(DtoShopItem shopItem, boolean isCoupon) {
    // The layout comes from the "popup.coffee.in.cart" panel, and 15 is passed as the autoclose
    // seconds.
    this(UiResources.getPanel("popup.coffee.in.cart"), 15);
    // Alpha 80 of 255 gives a translucent dark backdrop behind the popup content.
    panel.setBackground(new Color(0, 0, 0, 80));
    ((UiLabel)panel.getById(LABEL_NAME)).setText(shopItem.getName());

    ((UiLabel)panel.getById(LABEL_PICTURE)).setImageIcon(shopManager
            .getItemPicture(shopItem));
    ((UiLabel)panel.getById(LABEL_PRICE)).setText(formatter.format(shopItem
        .getPrice()));

    payOrder = (UiButton) panel.getById(BTN_PAY);

    UiUtils.setActionForControls(panel, e -> endModal(true),
            "", (UiLabel) panel.getById(LABEL_CLOSE), payOrder);

    // Only the caption changes here; which close action runs is chosen below from other flags.
    if(config.getCoffeeMaker().isMultiCart())
      payOrder.setText(TextResources.getString("captions.add.to.cart"));

    // Setting the flag before endModal is what lets endModal run the chosen close action; every
    // other way of closing leaves it false.
    ActionListener btnBuyClick = e -> {
      isGoToPay = true;
      endModal(true);
    };

    if (isCoupon) {
      payOrder.setVisible(false);
      ((UiLabel) panel.getById(LABEL_PRICE)).setText(formatter
          .format(0.0));
    } else {
      // Pulsing starts only when isNotWindows reports false, and endModal stops it under the same
      // test.
      if (!UiResources.getInstance().isNotWindows()) {
        buyPulsator.setControl(payOrder);
        buyPulsator.startPulse();
      }
      payOrder.addActionListener(btnBuyClick);
      // The instruction panel shows only for items the coffee maker reports as coffee, and its
      // text depends on isNecta.
      panel.getById("panel.instruction").setVisible(coffeeMaker.isCoffee(shopItem));
      ((UiLabel)panel.getById("label.instruction")).setText(
              coffeeMaker.isNecta()?
                      TextResources.getString("captions.necta.please.set.glass") :
                      TextResources.getString("captions.coffee.press.button.for.start"));

    }

    // The first matching rule wins. Only-one-coffee plus quick buy pays at once; otherwise
    // multi-cart just logs; otherwise, without quick buy, the basket screen opens. Quick buy
    // without the only-one-coffee flag and without multi-cart leaves the action null, so closing
    // does nothing more.
    if(config.isOnlyOneCoffeeInCart() && config.isOneProductQuickBuy()) {
      onCloseModalAction = justQuickBuy;
    } else
    if(config.isMultiCart()) {
      onCloseModalAction = fewDiffItems;
    } else
    if (! config.isOneProductQuickBuy()) {
      onCloseModalAction = justOneCoffeeItem;
    }

    ((UiLabel) panel.getById(LABEL_CLOSE)).addActionListener(e -> endModal(true));
  }

  @Override
  public void endModal(Boolean result) {
    if (!UiResources.getInstance().isNotWindows())
      buyPulsator.stopPulse();
    // A null result closes without any follow-up action, even after the pay button was pressed.
    if(result == null) {
      super.endModal(result);
      return;
    }

    // The action runs before super.endModal is called.
    if (onCloseModalAction != null && isGoToPay)
      onCloseModalAction.actionPerformed(null);

    super.endModal(result);
  }

  /**
   * Opens the basket screen with a fresh context.
   */
  ActionListener justOneCoffeeItem = e -> {
      Main.logger.debug("One coffee item");
      navi.navigateTo(TsoScreen.basket, new BasketContext());
  };

  /**
   * Starts payment for the basket straight away, without opening the basket screen.
   */
  ActionListener justQuickBuy = e -> {
      Main.logger.debug("Few coffee items");
      basketModel.processPayment();
  };

  ActionListener fewDiffItems = e -> {
      Main.logger.debug("Few different items");
  };



}
