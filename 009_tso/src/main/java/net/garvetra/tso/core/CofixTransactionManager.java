/*
 * Connects the POS to the Cofix club service over HTTP, sending JSON requests that Gson builds
 * from the current basket. Every public request method first fetches a one-time salt, which
 * overwrites the shared salt and saltId fields. That salt is then used both in the request object
 * and in the session headers. Results are kept in public fields (accepted flags, pointsReward,
 * orderId) until clearSession resets them. The QR request records orderId, which a later refund
 * request sends back. startModule must run before any request, because the settings and the Gson
 * instance are only assigned there.
 */
package net.garvetra.tso.core;

import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlCofixSettings;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.cofix.BaseCofixSessionHeaderUtil;
import net.garvetra.tso.core.server.req.cofix.OneTimeSaltRequest;
import net.garvetra.tso.core.server.req.cofix.OrderClosedRequest;
import net.garvetra.tso.core.server.req.cofix.QrCodeRequest;
import net.garvetra.tso.core.server.req.cofix.RefundRequest;
import net.garvetra.tso.core.server.resp.cofix.OneTimeSaltResponse;
import net.garvetra.tso.core.server.resp.cofix.OrderClosedResponse;
import net.garvetra.tso.core.server.resp.cofix.QrCodeResponse;
import net.garvetra.tso.core.server.resp.cofix.RefundResponse;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.dialogs.cofix.CantReachCofixServiceDialog;
import net.garvetra.tso.ui.screens.dialogs.cofix.CofixClubUserDialog;
import net.garvetra.tso.ui.screens.dialogs.cofix.ContinueOrderDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.utils.ShopInfoHelper;

import org.slf4j.Logger;

public class CofixTransactionManager implements AppModule {

	@UiAutowire
	PosConfiguration config;

	@UiAutowire(requiredOnStart = false)
	TransactionManager transactionManager;
	@UiAutowire(requiredOnStart = false)
	ShopManager shopMan;

	/**
	 * Cofix settings cached by startModule; every request reads the service URL, API key,
	 * establishment id and version from here.
	 */
	XmlCofixSettings cofix;
	Gson json;
	Logger log = Main.logger;

	/**
	 * Overwritten by every successful one-time-salt call, so it always belongs to the most recent
	 * request.
	 */
	public String salt = null;

	public String saltId = null;

	/**
	 * Reflects only the last parsed QR response; it is left unchanged when the call fails or the
	 * body does not parse.
	 */
	public boolean acceptedQR;

	public boolean acceptedClose;

	public boolean acceptedRefund;
	/**
	 * Points reported by the last order-closed response; it may be null if the service omits it.
	 */
	public Integer pointsReward;
	/**
	 * Order number captured when a QR request gets a parsed reply; sendOrderRefundRequest sends
	 * this value, not the current basket's number.
	 */
	public String orderId;

    /**
     * Send request with one time salt
     */
    private boolean sendOneSaltRequest() {
        // The salt request carries only the establishment id and sends no session headers (null),
        // since no salt exists yet.
        OneTimeSaltRequest request = new OneTimeSaltRequest(cofix.getEstablishmentId());
        log.debug("One salt request {}", request);
        String requestData = json.toJson(request, OneTimeSaltRequest.class);
        Object response = null;
        try {
			response = sendRequest(cofix.getUrlToService(), "one-time-salt", requestData, null);
			if(response != null) {
                // saltId and salt are only replaced on a parsed reply, so a failed call leaves the
                // previous values in place.
                OneTimeSaltResponse jsonResp = json.fromJson((String)response, OneTimeSaltResponse.class);
                if(jsonResp != null) {
                    saltId = jsonResp.saltId;
                    salt = jsonResp.salt;
                    return true;
                }
            }
			return false;
		} catch (IOException e) {
		    log.error("error in onesalt {}", e);
            return false;
		}
    }

    /**
     * Send qr code to cofix
     */
    public QrCodeResponse sendQrCodeRequest(String qr) {
        // Without a fresh salt no QR request is sent, and null is returned, just as for a network
        // failure.
        if(!sendOneSaltRequest()) {
            return null;
        }
        BasketModel basket = Models.findModel("app.basket");
        QrCodeRequest request = new QrCodeRequest(saltId, cofix.getApiKey(), salt);
        request.qrCode = qr;
        request.posInfo = buildPosFields();
        // The basket's order number is sent here and saved into orderId below, so a later refund
        // refers to this order.
        request.orderId = basket.getOrderNumber();
        request.total = basket.getTotalAmount(CurrencyManager.getMainCurrency()).doubleValue();
        request.order = buildOrderFields(basket);
        // The headers are built from the same saltId and salt just placed in the request, so both
        // describe one session.
        Map<String, String> headers = BaseCofixSessionHeaderUtil.getBaseCofixSessionRequest(saltId, cofix.getApiKey(), salt);
        log.debug("Send qr code request. QR code: {}, request: {}", qr, request);
        String requestData = json.toJson(request, QrCodeRequest.class);
        Object response = null; 
        try {
            response = sendRequest(cofix.getUrlToService(), "qr-code", requestData, headers);
            if(response == null) {
                return null;
            }
            // A non-null body that Gson cannot turn into an object yields null, and that null is
            // returned to the caller as is.
            QrCodeResponse jsonResp = json.fromJson((String)response, QrCodeResponse.class);
            if(jsonResp != null) {
                acceptedQR = jsonResp.accepted;
                orderId = request.orderId;
            }
            return jsonResp;
        } catch (IOException e) {
            log.error("error in qr code {}", e);
            return null;
        }
    }

    /**
     * Send order closed request
     * 
     * @param payType - pay type code
     * @param transactionId - transaction uuid or transaction id
     */
    public boolean sendOrderClosedRequest(int payType, String transactionId, BigDecimal totalAmount) {
        // Each close needs its own salt; if the salt request fails, the method returns false
        // before touching the basket.
        if(!sendOneSaltRequest()) {
            return false;
        }
        
        BasketModel basket = Models.findModel("app.basket");
        OrderClosedRequest request = new OrderClosedRequest(saltId, cofix.getApiKey(), salt);
        request.establishmentId = Integer.valueOf(cofix.getEstablishmentId());
        request.orderId = basket.getOrderNumber();
        request.orderTotal = basket.getTotalAmount(CurrencyManager.getMainCurrency()).doubleValue();
        request.order = buildOrderFields(basket);
        // The merchant id is converted to a string by concatenation, so an id of 42 is sent as
        // "42".
        request.waiter.posId = "" + ShopInfoHelper.getMerchantId();
        request.waiter.name = ShopInfoHelper.getMerchantName();
        OrderClosedRequest.Payment pay = new OrderClosedRequest.Payment();
        pay.type = payType + "";
        // The paid amount comes from the caller, while orderTotal above is computed from the
        // basket, so the two values can differ.
        pay.amount = totalAmount.doubleValue();
        pay.transactionId = transactionId;
        request.payments.add(pay);
        
        Map<String, String> headers = BaseCofixSessionHeaderUtil.getBaseCofixSessionRequest(saltId, cofix.getApiKey(), salt);
        log.debug("Send order closed request. request: {}", request);
        String requestData = json.toJson(request, OrderClosedRequest.class);
        Object response = null; 
        try {
            response = sendRequest(cofix.getUrlToService(), "order-closed", requestData, headers);
            if(response == null) {
                return false;
            }
            OrderClosedResponse jsonResp = json.fromJson((String)response, OrderClosedResponse.class);
            if(jsonResp != null) {
                acceptedClose = jsonResp.accepted;
                pointsReward = jsonResp.pointsReward;
            }
            // True means only that the service answered; whether it accepted the close has to be
            // read from acceptedClose.
            return true;
        } catch (IOException e) {
            log.error("error in order closed {}", e);
            return false;
        }
    }

    /**
     * Refund send budget. Calls made while it is 5, 4, 3, 2 and 1 each send one request, so at
     * most five refund requests go out. The call that finds 0 sends nothing and restores 5. It is
     * also set back to 5 on acceptance or when a salt cannot be fetched.
     */
    private int refundAttempts = 5;
    /**
     * Send order refund request
     */
    public void sendOrderRefundRequest() {
        // A failed salt fetch ends the whole retry chain and restores the budget to 5.
        if(!sendOneSaltRequest()) {
            refundAttempts = 5;
            return ;
        }
        if(refundAttempts == 0) {
            refundAttempts = 5;
            return ;
        }
        refundAttempts --;
        RefundRequest request = new RefundRequest(saltId, cofix.getApiKey(), salt);
        request.establishmentId = Integer.valueOf(cofix.getEstablishmentId());
        // This uses the orderId saved by sendQrCodeRequest; after clearSession it is null.
        request.orderId = orderId;        
        
        Map<String, String> headers = BaseCofixSessionHeaderUtil.getBaseCofixSessionRequest(saltId, cofix.getApiKey(), salt);
        log.debug("Send refund request. request: {}", request);
        String requestData = json.toJson(request, RefundRequest.class);
        Object response = null; 
        // If the call throws, gets no reply or is refused, control falls through to the recursive
        // call below. That call retries until the budget reaches 0, so with a budget of 5 the
        // chain is six calls deep at most.
        try {
            response = sendRequest(cofix.getUrlToService(), "refund", requestData, headers);
            if(response != null) {
                RefundResponse jsonResp = json.fromJson((String)response, RefundResponse.class);
                if(jsonResp != null) {
                    acceptedRefund = jsonResp.accepted;
                    if(acceptedRefund) {
                        MessageBox.show("", "Заказ отменен", BoxButton.getBtnOk());
                        // On acceptance the budget is restored and the method returns without
                        // recursing, which ends the chain.
                        refundAttempts = 5;
                        return ;
                    }
                }
            }
        } catch (IOException e) {
            log.error("error in refund {}", e);
        }
        // retry until accepted or attempts are exhausted
        sendOrderRefundRequest();
        return ;
    }

    @Override
    public void preStartModule() {
        
    }

    @Override
    public void startModule() throws ConfigurationException {
        // This is the one place where cofix and json are assigned.
        cofix = config.getConfig().getCofixSettings();
        json = new Gson();
    }

    @Override
    public void stopModule() {

    }

    /**
     * Try to authorize user with QR code
     * 
     * @param bc - scanned qr code
     */
    public void tryAuth(String bc) {
        QrCodeResponse response = null;
        // A null result covers a failed salt fetch, an IO error, no reply and an unparseable body;
        // all of these take the dialog branch below.
        if((response = sendQrCodeRequest(bc)) != null) {
            if (UiPopupBox.isPopupDisplayed()) {
                UiPopupBox.getCurrentWindow().endModal(null);
            }
            // Errors are checked before acceptance, so a response that carries errors never shows
            // the welcome message.
            if(response.checkErrors()) {
                String msg = response.getFirstError();
                if(msg != null) {
                    MessageBox.show("", msg, BoxButton.getBtnOk());
                    // The session is cleared only when there is an error text to show; an error
                    // list whose first message is null leaves the fields set.
                    clearSession();
                }
            } else if(response.accepted && response.client != null) {
                MessageBox.show("", TextResources.getString("msg.welcome.cofix.user"), BoxButton.getBtnOk());
            } 
        } else {
            // The callback opens the club user dialog only if the payment-method screen is active.
            // A non-null modal result counts as handled; otherwise ContinueOrderDialog is shown.
            boolean result = new CantReachCofixServiceDialog((e) -> {
                if(MainFrame.getInstance().getCurrentScreenType() == TsoScreen.choosePayMethod) {
                    CofixClubUserDialog cofixUserDialog = new CofixClubUserDialog();
                    cofixUserDialog.showModal();
                }
            }).showModal() != null;
            if(!result) {
                new ContinueOrderDialog().showModal();
            }
        }
    }

    /**
     * Clear order session
     */
    public void clearSession() {
        // Resets every per-order field, including the salt, so the next request has to fetch a new
        // one.
        salt = null;
        saltId = null;
        acceptedClose = false;
        acceptedQR = false;
        acceptedRefund = false;
        pointsReward = null;
        orderId = null;
    }

    /**
     * Build POS info fields for request
     */
    private QrCodeRequest.PosInfo buildPosFields() {
        QrCodeRequest.PosInfo posInfo = new QrCodeRequest.PosInfo();
        posInfo.establishmentId = Integer.valueOf(cofix.getEstablishmentId());
        Date dt = new Date();
        // Sent as epoch milliseconds.
        posInfo.terminalCurrentTimestamp = dt.getTime();
        TimeZone zone = TimeZone.getDefault();
        // This is the display name of the JVM's default zone in the default locale, not a zone id.
        posInfo.terminalTimeZone = zone.getDisplayName();
        posInfo.terminalId = config.getShop().getDeviceId() + "";
        return posInfo;
    }
    
    /**
     * Build order fields
     * @param basket
     */
    private QrCodeRequest.Order buildOrderFields(BasketModel basket) {
        QrCodeRequest.Order order = new QrCodeRequest.Order();
        // Each basket item becomes one menu item with its price, title and quantity; the quantity
        // is truncated to an int.
        for (AbstractShopBasketItem item : basket.getItems()) {
            QrCodeRequest.MenuItem menuItem = new QrCodeRequest.MenuItem();
            menuItem.itemId = item.getShopOfferId();
            menuItem.price = item.getAmount().doubleValue();
            menuItem.title = item.getName();
            menuItem.quantity = item.getQuantity().intValue();
            
            // An item with a variant id always gets a modifier entry; when getVariant() returns
            // null, that entry keeps its default field values.
            if(item.getVariantId() != null) {
                QrCodeRequest.Modifier mod = new QrCodeRequest.Modifier();
                DtoShopItemSku sku = item.getShopItem().getVariant();
                if(sku != null) {
                    mod.itemId = sku.getId().toString();
                    mod.price = sku.getPrice().doubleValue();
                    mod.quantity = item.getQuantity().intValue();
                    mod.title = sku.getArticle();
                }
                menuItem.modifiers.add(mod);
            }
            if(item.getDiscount() != null) {
                QrCodeRequest.Discount discount = new QrCodeRequest.Discount();
                discount.discountId = "0";
                // A discount with a percents value is sent as "persent", otherwise as "amount";
                // discountId is always "0".
                discount.type = item.getDiscount().getPercents() != null ? "persent" : "amount";
                discount.value = item.getDiscount().getValue().doubleValue();
                menuItem.discounts.add(discount);
            }
            order.menuItems.add(menuItem);
        }
        // A basket-level discount is sent only when the order has at least one item.
        if(!order.menuItems.isEmpty() && basket.getBasketDiscount() != null) {
            QrCodeRequest.Discount discount = new QrCodeRequest.Discount();
            discount.discountId = "0";
            discount.type = basket.getBasketDiscount().getPercents() != null ? "persent" : "amount";
            discount.value = basket.getBasketDiscount().getValue().doubleValue();
            order.discounts.add(discount);
        }
        return order;
    }

    /**
     * Send sync request to cofix service
     * 
     * @param host - host to cofix
     * @param command - url to command
     * @param requestData - request
     * @param headers - map of headers
     * 
     * @return response
     * @throws IOException 
     */
    private Object sendRequest(String host, String command, Object requestData, Map<String, String> headers) throws IOException {
		// Builds host/command/version with the version URL-encoded, so version "2 beta" for
		// command refund gives host/refund/2+beta.
		String commandUrl = host + "/" + command + "/" + URLEncoder.encode(cofix.getVersion(), "UTF-8"); 
		return SimpleHttpSender.sendRequest(commandUrl, requestData, headers, "POST");
    }
    
    /**
     * Is enabled Cofix club service 
     */
    public boolean isEnabled(){
        // Reads the settings from config on every call instead of using the cofix field cached by
        // startModule.
        return config.getConfig().getCofixSettings().isEnabled();
    }
}
