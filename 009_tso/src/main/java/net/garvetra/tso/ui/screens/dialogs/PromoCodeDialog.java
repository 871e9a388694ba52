/*
 * Popup where the customer types a six-digit promo code or scans a coupon QR code, then turns the
 * coupon's offer into a free basket line or opens its item screen. Typed digits go into the
 * patterned field, while any input starting with '{' or 'Х' is only buffered in barcode and
 * processed on Enter. checkAndApplyCoupon validates the field through the loyalty manager, matches
 * it to the owner or share token and passes good coupons to processCouponOffer. Whether
 * labelWarning is visible at the end of a check decides whether the dialog stays open.
 */
package net.garvetra.tso.ui.screens.dialogs;

import com.google.gson.Gson;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.Models;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopItemSkusManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.core.server.resp.CouponTokenResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.components.UiTextField;
import net.garvetra.tso.ui.events.KeyboardListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.screens.KeypadHelper;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.PromoCodeContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.UiUtils;

/**
 * Вводим промо-код или сканируем штрих-код купона - добавляем его в корзину.
 *
 */
public class PromoCodeDialog extends UiPopupBox<Void> implements KeyboardListener, TabKeyListener {

    UiTextField inputPromoCode;
    UiLabel labelWarning;

    ScreenNavigator navi;
    PosConfiguration config;
    LoyaltyManager loyaltyMan;
    ShopManager shopManager;
    ShopItemSkusManager skusManager;
    KeypadHelper khelper;

    PromoCodeContext context = null;
    /**
     * Failed checks for this instance; endModal does not reset it, so once it reaches 3 every
     * later check only shows the attempts warning.
     */
    int attempts = 0;
    /**
     * Raw keystroke buffer kept beside the visible field; scanned QR text lives only here.
     */
    private StringBuilder barcode;
    /**
     * Set while onEnterPressed runs, so a nested Enter arriving while checkAndApplyCoupon has a
     * modal dialog open returns at once.
     */
    private boolean scannerBlock = false;

    protected PromoCodeDialog(XmlPanel scheme, int autocloseSeconds) {
	super(scheme, autocloseSeconds);
	panel.setBackground(new Color(0, 0, 0, 85));
	navi = Main.findService(ScreenNavigator.class);
	loyaltyMan = Main.findService(LoyaltyManager.class);
	config = Main.findService(PosConfiguration.class);
	shopManager = Main.findService(ShopManager.class);
	skusManager = Main.findService(ShopItemSkusManager.class);

	UiLabel label = (UiLabel) panel.getById("label.close");
	label.addActionListener(e -> endModal(null));

	khelper = new KeypadHelper(this, panel.getPanel("panel.keypad"));

	inputPromoCode = (UiTextField) panel.getById("input.promo.code");
	// Six '#' slots, one per digit of the code.
	inputPromoCode.setPattern("         #   #   #   #   #   #");
	inputPromoCode.addActionListener(e -> {
	    inputPromoCode.setSelected(true);
	});

	labelWarning = (UiLabel) panel.getById("label.promo.warning");

	barcode = new StringBuilder("");
    }

    /**
     * When the context carries coupon data, the coupon is applied right in the constructor. A
     * notice or warning is shown, the calling thread blocks for 3000 ms, and the dialog ends
     * before showModal is ever called.
     */
    public PromoCodeDialog(PromoCodeContext context) {
	this(UiResources.getPanel("panel.have.promo.code"), 30);
	this.context = context;
	if (context != null && context.couponInfo != null && context.couponInfo.ibonus_data != null) {
	    String couponCode = context.couponInfo.ibonus_data.merchantToken;
	    inputPromoCode.setText(couponCode);
	    if (processCouponOffer(context.couponInfo)) {
		labelWarning.setText(TextResources.getString("promo.coupon.will.added"));
		labelWarning.setVisible(true);
	    }
	    try {
		Thread.sleep(3000);
	    } catch (InterruptedException e) {
	    }
	    endModal(null);
	}
    }

    @Override
    public void onTabPressed(boolean shift) {
	activity();
    }

    @Override
    public Void showModal() {
	return super.showModal();
    }

    @Override
    public void endModal(Void result) {
	super.endModal(result);
	// Clearing both the field and the buffer lets a reused instance start empty on its next show.
	inputPromoCode.setText("");
	inputPromoCode.repaint();
	barcode.delete(0, barcode.length());
    }

    @Override
    public void onBackspace() {
	String t = inputPromoCode.getText();
	if (t.length() > 0) {
	    inputPromoCode.setText(t.substring(0, t.length() - 1));
	    inputPromoCode.repaint();
	}
	activity();
    }

    @Override
    public void onCharacterTyped(char ch) {
	// A new '{' or 'Х' starts a fresh scan and drops what was buffered; while the buffer starts
	// with either character nothing reaches the field.
	if (barcode.length() > 0) {
	    if (ch == '{' || ch == 'Х')
		barcode.delete(0, barcode.length());
	}
	barcode.append(ch);
	if (barcode.charAt(0) == '{' || barcode.charAt(0) == 'Х') {
	    return;
	}
	// Only digits reach the field, so typing "12a34" shows "1234".
	if (Character.isDigit(ch) && !inputPromoCode.isPatternComplete()) {
	    inputPromoCode.setText(inputPromoCode.getText() + ch);
	    inputPromoCode.repaint();
	}

	// The sixth digit triggers the check without waiting for Enter.
	if (inputPromoCode.isDisplayable() && inputPromoCode.getText().length() == 6) {
	    checkAndApplyCoupon();
	}
	activity();
    }

    @Override
    public void onEnterPressed() {
	if (scannerBlock) {
	    return;
	}
	scannerBlock = true;
	checkAndApplyCoupon();
	// Cleared after every Enter, so a failed scan does not prefix the next one.
	barcode.delete(0, barcode.length());
	scannerBlock = false;
    }

    private void checkAndApplyCoupon() {
	// More than six buffered characters means scanner input rather than typed digits; only a
	// '{...}' payload with loyalty enabled goes to checkQR, which may put a token into the field
	// checked below.
	if (barcode.length() > 6) {
	    UiUtils.checkRussianQRText(barcode);
	    String bc = barcode.toString();
	    barcode.delete(0, barcode.length());
	    if (bc.startsWith("{") && bc.endsWith("}") && config.isLoyaltyEnabled())
		checkQR(bc);
	}

	// Hidden first, so the visibility test at the end reflects only this check.
	labelWarning.setVisible(false);
	if (attempts == 3) {
	    labelWarning.setText(TextResources.getString("promo.coupon.attempts.false"));
	    labelWarning.setVisible(true);
	    return;
	}

	String couponCode = "";
	couponCode = inputPromoCode.getText();

	// A short code counts as a failed attempt: "123" shows the incorrect-code warning and attempts
	// goes from 0 to 1.
	if (couponCode.length() < 6) {
	    labelWarning.setText(TextResources.getString("promo.coupon.incorrect.code"));
	    labelWarning.setVisible(true);
	    attempts++;
	    return;
	}

	CouponTokenResponse.CouponAndTokenInfo cati = loyaltyMan.isCouponValid(couponCode);
	if (cati == null)
	    Main.logger.debug("Code not found " + couponCode);

	CouponInfoResponse.CouponInfo coupon = null;

	if (cati == null || (coupon = cati.coupon) == null) {
	    labelWarning.setText(TextResources.getString("promo.coupon.not.found"));
	    labelWarning.setVisible(true);
	    attempts++;
	    return;
	}

	// Keeps the coupon's own token fields and ibonus_data in agreement, building ibonus_data when
	// it is missing and otherwise copying its four tokens onto the coupon.
	if (coupon.ibonus_data == null) {
	    coupon.ibonus_data = new CouponTokenResponse.IBonusData(coupon);
	} else {
	    coupon.merchantToken = coupon.ibonus_data.merchantToken;
	    coupon.merchantShareToken = coupon.ibonus_data.merchantShareToken;
	    coupon.token = coupon.ibonus_data.token;
	    coupon.shareToken = coupon.ibonus_data.shareToken;
	}
	// Owner token: a signed-in client must own the coupon; with nobody signed in the dialog
	// closes, and the coupon's client is signed in and greeted once the offer is accepted.
	if (couponCode.equals(coupon.ibonus_data.merchantToken)) {
	    if (loyaltyMan.getCurrentClient() != null) {
		if (!loyaltyMan.getCurrentClient().isHisCoupon(coupon)) {
		    labelWarning.setText(TextResources.getString("promo.coupon.another.owner"));
		    labelWarning.setVisible(true);
		    attempts++;
		    return;
		} else {
		    processCouponOffer(coupon);
		}
	    } else {
		endModal(null);
		if (cati.client != null) {
		    if (processCouponOffer(coupon)) {
			loyaltyMan.setFetchedClient(cati.client, false);
			new WelcomeBackDialog(loyaltyMan.getCurrentClient()).showModal();
		    }
		}
	    }
	} else if (couponCode.equals(coupon.ibonus_data.merchantShareToken) && loyaltyMan.getCurrentClient() == null) {
	    endModal(null);
	    if (!loyaltyMan.checkClient(coupon, true))
		return;
	}

	// Any warning set above, including one from processCouponOffer, keeps the dialog open for
	// another try.
	if (!labelWarning.isVisible())
	    endModal(null);
    }

    private void checkQR(String bc) {
	Gson gson = new Gson();
	try {
	    // Input that is not valid JSON for QRCodeCard is caught below and only logged.
	    LoyaltyManager.QRCodeCard card = gson.fromJson(bc, LoyaltyManager.QRCodeCard.class);
	    if (card != null) {
		switch (card.type) {
		// Other card types are ignored; both types are looked up by card.token, then a coupon card
		// fills in the owner token and a share card the share token.
		case "coupon", "coupon_share":
		    Main.logger.debug("Coupon read");
		    CouponTokenResponse.CouponAndTokenInfo info = loyaltyMan.isCouponValid(card.token);
		    CouponInfoResponse.CouponInfo coupon = null;
		    if (info != null && (coupon = info.coupon) != null && coupon.ibonus_data != null) {
			if (card.type.equals("coupon"))
			    inputPromoCode.setText(coupon.ibonus_data.merchantToken);
			else
			    inputPromoCode.setText(coupon.ibonus_data.merchantShareToken);
			inputPromoCode.repaint();
			barcode.delete(0, barcode.length());
		    } else
			MessageBox.show("", TextResources.getString("promo.coupon.not.found"),
				BoxButton.getBtnOk());
		    break;
		}
	    }
	} catch (Exception e) {
	    Main.logger.debug("Incorrect scanned code");
	}
    }

    /**
     * Returns false when the coupon has no product offer or its item is not found, and only the
     * first case counts toward attempts. It returns true after the item is added or opened.
     */
    private boolean processCouponOffer(CouponInfoResponse.CouponInfo coupon) {
	if (!loyaltyMan.isCouponRelatedToProduct(coupon)) {
	    labelWarning.setText(TextResources.getString("promo.coupon.without.offer"));
	    labelWarning.setVisible(true);
	    attempts++;
	    return false;
	}

	// offer_id is turned into a string key for the item lookup.
	DtoShopItemDetails item = shopManager.getItemDetails("" + coupon.offer_id);
	if (item == null) {
	    Main.logger.debug("processCouponOffer offer not found " + coupon.offer_id);
	    labelWarning.setText(TextResources.getString("promo.coupon.without.offer"));
	    labelWarning.setVisible(true);
	    return false;
	}

	// A coupon tied to a modifier option preselects that variant when the item offers it.
	if (coupon.modifier_option_id != null) {
	    Map<Integer, DtoShopItemSku> variants = ShopItemSkusManager.getAllVariantsMap(item);
	    if (variants != null && variants.containsKey(coupon.modifier_option_id)) {
		DtoShopItemSku skuItem = variants.get(coupon.modifier_option_id);
		item.setVariant(skuItem);
	    }
	}
	// The coupon item is free, so its price is forced to zero before it reaches the basket or item
	// screen.
	item.setPrice(BigDecimal.ZERO);

	// addToBasket adds one unit with the coupon attached and posts a notice; openItem shows the
	// item and closes the dialog; any other mode adds nothing but still returns true.
	switch (config.getBarcoderReaderMode()) {
	case addToBasket:
	    Models.findModel(BasketModel.class).addClientCoupon(item, BigDecimal.ONE, coupon);
	    Models.findModel(NotificationManager.NotificationsModel.class).addNotification(
		    new NotificationManager.Notification(new NotificationManager.Marker(1, false), TextResources.getString("promo.coupon.offer.added", item.getName()), false));
	    break;
	case openItem:
	    navi.navigateTo(TsoScreen.shopItem, new ShopItemContext(item, false, coupon));
	    endModal(null);
	    return true;
	}

	return true;
    }

}
