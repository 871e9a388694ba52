/*
 * Loads the loyalty program's state from the server and answers loyalty questions for the UI:
 * whether loyalty is on, the settings with their coupon offers, and the customer now identified at
 * the till. startModule calls updateSettings, which asks the server to refresh, then reads the
 * settings and, when loyalty is active, the coupon catalogue keyed by ibonus_id. Scanned QR codes
 * enter through checkQR, which looks up either a coupon or a client by token. Found clients pass
 * through setFetchedClient into setCurrentClient, which also pushes their coupons into the
 * ClientCouponsModel. Coupons become zero-priced basket items through addCouponItemToCart, which
 * needs shopManager to be set.
 */
package net.garvetra.tso.core;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.ForceLoyaltyUpdatesRequest;
import net.garvetra.tso.core.server.req.GetAllCouponsRequest;
import net.garvetra.tso.core.server.req.GetBonusInfoNewRequest;
import net.garvetra.tso.core.server.req.GetCouponByIdRequest;
import net.garvetra.tso.core.server.req.GetCouponByToken;
import net.garvetra.tso.core.server.req.GetCouponsAndBalanceRequest;
import net.garvetra.tso.core.server.req.GetLoyaltySettingsRequest;
import net.garvetra.tso.core.server.resp.AllCouponsResponse;
import net.garvetra.tso.core.server.resp.BonusInfoArrayResponse;
import net.garvetra.tso.core.server.resp.BonusInfoResponse;
import net.garvetra.tso.core.server.resp.ClientBalanceResponse;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.core.server.resp.CouponTokenResponse;
import net.garvetra.tso.core.server.resp.LoyaltySettingsResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import net.garvetra.tso.ui.screens.PayTypeChooseScreen;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.LoyaltyClientContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.LoyaltyClientPhoneDialog;
import net.garvetra.tso.ui.screens.dialogs.PromoCodeDialog;
import net.garvetra.tso.ui.screens.dialogs.SliderScreen;
import net.garvetra.tso.ui.screens.dialogs.WelcomeBackDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

import org.slf4j.Logger;

/**
 * Keeps loyalty settings, coupons and the current loyalty client
 */
@StopperModule(isStopper = false)
public class LoyaltyManager implements AppModule {

	/**
	 * Set from the server's active flag in updateSettings, and forced back to false whenever the
	 * configuration's CofixSettings entry exists and is enabled.
	 */
	private boolean isLoyaltyEnabled = false;
	/**
	 * Starts as an empty Settings object so the getters have something to read before startModule;
	 * setSettings replaces it whole when the server sends a settings JSON string.
	 */
	private LoyaltySettingsResponse.Settings settings = new LoyaltySettingsResponse.Settings();

	/**
	 * Logger to log important app events
	 */
	Logger log = Main.logger;

	/**
	 * Supplies the profile id and channel id that go with every loyalty request.
	 */
	@UiAutowire
	private PaysManager paysManager;

	@UiAutowire
	private PosConfiguration config;

	@UiAutowire
	private ProgressWindow progress;

	@UiAutowire
	private TransactionManager transactionManager;

	/**
	 * Not required at start, so it may still be null during startup; addCouponItemToCart is its
	 * only reader.
	 */
	@UiAutowire(requiredOnStart = false)
	private ShopManager shopManager;

	/**
	 * Looked up in preStartModule rather than injected; used only to open the shop item screen for
	 * a coupon.
	 */
	private ScreenNavigator navi;

	/**
	 * Coupon catalogue keyed by ibonus_id; updateSettings fills it with coupons that have an
	 * offer, and getCouponInfoByIBonusId adds entries on demand.
	 */
	private Map<Integer, CouponInfoResponse.CouponInfo> allCoupons = new HashMap<Integer, CouponInfoResponse.CouponInfo>();
	private Gson gson = new Gson();
	/**
	 * Main-currency format created in startModule; getCashBack depends on it, so that method must
	 * not run before startModule.
	 */
	private NumberFormat formatter;
	/**
	 * These display strings stay empty until a settings load returns a result.
	 */
	private String newCustomerBonus = "";
	private String regularCustomerBonus = "";

	@Override
	public void preStartModule() {
		log.debug("LoyaltyManager is starting");
		navi = Main.findService(ScreenNavigator.class);
		// Reserves one progress step for this module's loading.
		progress.addSteps(1);
	}

	@Override
	public void startModule() throws ConfigurationException {
		log.debug("LoyaltyManager starts");
		progress.setProgressText(this, TextResources.getString("progress.load_loyalty"));
		// The formatter must exist before updateSettings, which formats the regular customer cash
		// back.
		formatter = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency());
		updateSettings();
	}

	private void updateSettings(){
		try {

			// Sent before the settings request, and its response is discarded; only a thrown
			// TransactionException stops the steps that follow.
			transactionManager.sendRequest(new ForceLoyaltyUpdatesRequest(paysManager.getProfileId()));

			LoyaltySettingsResponse loyaltyInfo = (LoyaltySettingsResponse) transactionManager.sendRequest(new GetLoyaltySettingsRequest(paysManager.getProfileId()));
			log.debug("loyaltyInfo : " + loyaltyInfo);

			// A false status or an empty result leaves the flag, the settings and the coupons as
			// the last load left them.
			if (loyaltyInfo.status && loyaltyInfo.result != null) {
				isLoyaltyEnabled = loyaltyInfo.result.active;
				config.setLoyaltyEnabled(isLoyaltyEnabled);

				String s = loyaltyInfo.result.settings;
				if (s != null) {
					// The settings arrive as a JSON string inside the response and are parsed with
					// Gson into a Settings object.
					setSettings(gson.fromJson(s, LoyaltySettingsResponse.Settings.class));
				}

				if (isLoyaltyEnabled) {
					// Cleared before refilling, so coupons the server dropped disappear; if the
					// coupon request then throws, the map stays empty.
					allCoupons.clear();
					AllCouponsResponse allCouponsRes = (AllCouponsResponse) transactionManager
							.sendRequest(new GetAllCouponsRequest(paysManager.getProfileId()));
					if (allCouponsRes.status && allCouponsRes.result != null && allCouponsRes.result.coupons != null) {
						for (CouponInfoResponse.CouponInfo ci : allCouponsRes.result.coupons) {
							// Coupons without an offer_id are skipped, and because the key is
							// ibonus_id, a later coupon with the same ibonus_id replaces an
							// earlier one.
							if (ci.offer_id != null)
								allCoupons.put(ci.ibonus_id, ci);
						}
					}
				}
				// Without a registration amount the result is the literal "0", with no currency
				// formatting applied.
				if(settings != null && settings.registrationSettings != null && settings.registrationSettings.amount != null) {
					newCustomerBonus = CurrencyManager.getCurrencyFormat(CurrencyManager.getMainCurrency()).format(settings.registrationSettings.amount);
				} else {
					newCustomerBonus = "0";
				}
				// A percentage cash back of 5 becomes "5%"; a fixed amount becomes the formatted
				// currency value.
				regularCustomerBonus = getCashBack(getCustomerLoyalty());
			}

		} catch (TransactionException e) {
			// The failure is printed and not rethrown, so startup goes on with whatever state was
			// loaded before it.
			e.printStackTrace();
		}

		// Runs even after a failed request: an enabled CofixSettings entry turns loyalty off in
		// both this manager and the configuration.
		if (config.getConfig().getCofixSettings() != null && config.getConfig().getCofixSettings().isEnabled()) {
			config.setLoyaltyEnabled(false);
			isLoyaltyEnabled = false;
		}

	}

	@Override
	public void stopModule() {
		log.debug("LoyaltyManager is stopping");
	}

	/**
	 * @return true if loyalty system is on
	 */
	public boolean isLoyaltyEnabled() {
		return isLoyaltyEnabled;
	}

	/**
	 * Repeats the whole updateSettings sequence, including clearing and refilling the coupon
	 * catalogue.
	 */
	public void refreshLoyaltySettings() {
		updateSettings();
	}

	/**
	 * @param coupon coupon data
	 * @return true if this coupon is known to us or has an offer
	 */
	public boolean isCouponRelatedToProduct(CouponInfoResponse.CouponInfo coupon) {
		// True when the coupon's ibonus_id is in the catalogue, or when the coupon carries an
		// offer_id of its own.
		return allCoupons.containsKey(coupon.ibonus_id) || coupon.offer_id != null;
	}

	/**
	 * Check is sharing token valid
	 * 
	 * @param token Sharing token
	 * @return coupon information
	 */
	public CouponTokenResponse.CouponAndTokenInfo isCouponValid(String token) {
		// Returns null on a transport failure or when the response has no coupon; the response
		// status is not checked here.
		try {
			CouponTokenResponse couponInfo = (CouponTokenResponse) transactionManager
					.sendRequest(new GetCouponByToken(paysManager.getProfileId(), token));
			log.debug("couponInfo : " + couponInfo);

			if (couponInfo.result != null && couponInfo.result.coupon != null) {
				// The response carries ibonus_data beside the coupon; it is copied onto the coupon
				// together with its four tokens, so callers need only the coupon object. Client
				// coupon maps are keyed by merchantToken.
				couponInfo.result.coupon.ibonus_data = couponInfo.result.ibonus_data;
				if(couponInfo.result.coupon.ibonus_data != null) {
                    couponInfo.result.coupon.token = couponInfo.result.coupon.ibonus_data.token;
                    couponInfo.result.coupon.shareToken = couponInfo.result.coupon.ibonus_data.shareToken;
                    couponInfo.result.coupon.merchantShareToken = couponInfo.result.coupon.ibonus_data.merchantShareToken;
                    couponInfo.result.coupon.merchantToken = couponInfo.result.coupon.ibonus_data.merchantToken;
                }
				return couponInfo.result;
			}
		} catch (TransactionException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Get Information about the coupon
	 * 
	 * @param couponId Coupon id
	 * @return Information about the coupon
	 */
	public CouponInfoResponse.CouponInfo getCouponInfoByIBonusId(Integer couponId) {
		// On a catalogue hit, the stored coupon's own id, not the ibonus_id, is used to fetch
		// fresh details, and the result is not cached. For example, ibonus_id 7 mapped to a coupon
		// with id 120 requests coupon 120.
		if (allCoupons.containsKey(couponId)) {
			Integer irCouponId = allCoupons.get(couponId).id;
			return getCouponInfoById(irCouponId);
		} else { // fallback
			// On a miss, the given id is sent as a coupon id, and a non-null result is cached
			// under it, so later calls take the first branch using that result's id.
			CouponInfoResponse.CouponInfo ci = getCouponInfoById(couponId);
			if (ci != null)
				allCoupons.put(couponId, ci);
			return ci;
		}
	}

	public CouponInfoResponse.CouponInfo getCouponInfoById(Integer couponId) {
		log.debug("getCouponInfoById {}", couponId);

		CouponInfoResponse.CouponInfo ci = null;

		// A null id returns null without any server call.
		if (couponId == null)
			return null;
		try {
			CouponInfoResponse couponInfo = (CouponInfoResponse) transactionManager
					.sendRequest(new GetCouponByIdRequest(paysManager.getProfileId(), couponId));

			// A false status gives null just as a transport failure does, so callers cannot tell
			// the two apart.
			if (couponInfo.status && couponInfo.result != null) {
				ci = couponInfo.result;
			}
		} catch (TransactionException e) {
			e.printStackTrace();
		}

		log.debug("getCouponInfoById coupon {}", ci);

		return ci;

	}

	public void getClientBonusCardInfo(String clientId) {

	}

	/**
	 * Returns an empty string when there are no settings or no amount. The percentage type gives
	 * the raw amount with a percent sign, and any other type goes through the main-currency
	 * formatter.
	 */
	public String getCashBack(LoyaltySettingsResponse.Coupon cashBack) {

		if (cashBack == null || cashBack.amount == null)
			return "";

		if (cashBack.cashBackType == LoyaltySettingsResponse.CashBackType.percentage)
			return cashBack.amount + "%";

		return formatter.format(cashBack.amount);

	}

	/**
	 * Both loyalty getters return parts of the current settings, which are null when the server
	 * JSON leaves them out.
	 */
	public LoyaltySettingsResponse.Coupon getNewCustomerLoyalty() {
		if (settings != null)
			return settings.newCustomerSettings;
		else
			return null;
	}

	public LoyaltySettingsResponse.Coupon getCustomerLoyalty() {
		if (settings != null)
			return settings.customerSettings;
		else
			return null;

	}

	/**
	 * Holds the bonus built from the global gift amount; it stays null while the gift is zero, so
	 * the server's registrationSettings are used.
	 */
	LoyaltySettingsResponse.RegistrationBonus regBonus = null;
	public LoyaltySettingsResponse.RegistrationBonus getRegistrationBonus() {

		// The config overrides the server value only when settings exist, nothing has been built
		// yet and the configured gift is non-zero. Later calls just return
		// settings.registrationSettings.
		if(settings != null
				&& regBonus == null
				&& config.getConfig().getiBonusExtraConfig().getGift() != 0 ) { // construct entity for settings from global config

			regBonus = new LoyaltySettingsResponse.RegistrationBonus();
			regBonus.coupon = new LoyaltySettingsResponse.Coupon();

			regBonus.amount = config.getConfig().getiBonusExtraConfig().getGift();
			regBonus.currency = CurrencyManager.getMainCurrency().getCurrencyCode();
			regBonus.coupon.amount = config.getConfig().getiBonusExtraConfig().getGift();
			regBonus.coupon.cashBackType = LoyaltySettingsResponse.CashBackType.amount; // due to global config

			// Writes into the shared settings object, so callers of getSettings also see the built
			// bonus.
			settings.registrationSettings = regBonus;

		}

		if (settings != null)
			return settings.registrationSettings;
		else
			return null;
	}

	/**
	 * Shows a notice, then the modal phone dialog, and returns true only if a current client is
	 * set once the dialog closes; a client set before the call also counts.
	 */
	public boolean checkClient(CouponInfoResponse.CouponInfo coupon, boolean isShareCoupon) {
		MessageBox.show("", TextResources.getString("msg.welcome.new.user"), BoxButton.getBtnOk(TextResources.getString("captions.button.continue")));
		LoyaltyClientPhoneDialog.getLoyaltyClientPhoneDialog(new LoyaltyClientContext(isShareCoupon, coupon)).showModal();
		return getCurrentClient() != null;
	}

	private CurrentLoyaltyClient currentClient;

	public CurrentLoyaltyClient getCurrentClient() {
		return currentClient;
	}

	/**
	 * Stores the client and the scan flag, rebuilds the coupon list shown on the pay type screen,
	 * then fires a data change event so views redraw.
	 */
	public void setCurrentClient(CurrentLoyaltyClient currentClient, boolean isLoyaltyCardScanned) {
		this.currentClient = currentClient;
		this.isLoyaltyCardScanned = isLoyaltyCardScanned;
		BasketModel basketModel = Models.findModel(BasketModel.class);
		if(currentClient == null) {
			// Clearing the client also empties the shown coupon list.
			Models.findModel(BasePayTypeChooseScreen.ClientCouponsModel.class).setCoupons(Collections.emptyList());
		} else {
			if(currentClient.coupons != null) {
				List<CouponInfoResponse.CouponInfo> couponList = Collections.emptyList();
				// When a coupon is already in the basket and the client owns it, its entry is
				// removed from the client's own map and the coupon is placed first; basket coupon
				// A with client coupons A and B gives [A, B]. If the client does not own it, the
				// list stays empty.
				if (basketModel.isCouponAdded()) {
					if (currentClient.coupons.containsKey(basketModel.getCurrentCouponUsed().merchantToken)) {
						currentClient.coupons.remove(basketModel.getCurrentCouponUsed().merchantToken);
						couponList = new ArrayList<>(currentClient.coupons.values());
						couponList.add(0, basketModel.getCurrentCouponUsed());
					}
				} else {
					couponList = new ArrayList<>(currentClient.coupons.values());
				}
				Models.findModel(BasePayTypeChooseScreen.ClientCouponsModel.class).setCoupons(couponList);
			}
		}
		Models.findModel(BasePayTypeChooseScreen.ClientCouponsModel.class).fireModelChanged(ModelChangedEvent.CHANGED_DATA);
	}

	/**
	 * Snapshot of a looked-up customer built by setFetchedClient; its coupons are keyed by
	 * merchantToken.
	 */
	public static class CurrentLoyaltyClient {

		public Integer id;
		public String token;
		public String fullName;
		public String phone;
		public String email;
		public int totalPurchases;
		public double averageBill;
		public double totalPurchasesAmount;
		public int paidPurchasesAmount;
		public int positiveReviews;
		public int neutralReviews;
		public int negativeReviews;
		public String avatarUrl;
		public Map<String, CouponInfoResponse.CouponInfo> coupons = new HashMap<String, CouponInfoResponse.CouponInfo>();
		/**
		 * Balance in the main currency; setFetchedClient sets it to 0 when no balance in that
		 * currency exists.
		 */
		public Double totalAmount = null;
		public boolean isNewUser;

		public boolean isHisCoupon(CouponInfoResponse.CouponInfo coupon) {
			return coupons.containsKey(coupon.merchantToken);
		}

		/**
		 * Rounds the balance half-even to the main currency's fraction digits; 12.125 with two
		 * digits gives 12.12.
		 */
		public BigDecimal getPoints() {
			return new BigDecimal(totalAmount)
					.setScale(CurrencyManager.getMainCurrency().getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		}

		public void setFirstOrder() {
			// A client counts as new only when total orders, paid orders and total amount are all
			// zero.
			isNewUser = totalPurchases == 0 && paidPurchasesAmount == 0 && totalPurchasesAmount == 0;
		}

		@Override
		public String toString() {
			return "CurrentLoyaltyClient [id=" + id + ", token=" + token + ", fullName=" + fullName + ", phone=" + phone
					+ ", email=" + email + ", totalPurchases=" + totalPurchases + ", averageBill=" + averageBill
					+ ", totalPurchasesAmount=" + totalPurchasesAmount + ", paidPurchasesAmount=" + paidPurchasesAmount
					+ ", positiveReviews=" + positiveReviews + ", neutralReviews=" + neutralReviews
					+ ", negativeReviews=" + negativeReviews + ", coupons=" + coupons + ", isNewUser=" + isNewUser + "]";
		}

	}

	/**
	 * Copies the server record into a fresh client and picks the main-currency balance. It then
	 * loads the client's coupons by phone and email before making the client current.
	 */
	public void setFetchedClient(BonusInfoArrayResponse.BonusClient client, boolean isLoyaltyCardScanned) {
		CurrentLoyaltyClient currentClient = new CurrentLoyaltyClient();
		currentClient.id      = client.id;
		currentClient.email   = client.email;
		currentClient.phone   = client.phone;
		currentClient.fullName  = client.name;
		currentClient.totalPurchases = client.getTotalOrders();
		currentClient.averageBill = client.getAverageAmount();
		currentClient.totalPurchasesAmount = client.getTotalAmount();
		currentClient.paidPurchasesAmount = client.getPaidOrders();
		currentClient.positiveReviews = client.getPositiveReviews();
		currentClient.neutralReviews = client.getNeutralReviews();
		currentClient.negativeReviews = client.getNegativeReviews();
		currentClient.avatarUrl = "";
		// If several balances match the main currency, the last one wins.
		for(BonusInfoArrayResponse.Balance balance : client.balances) {
			if (CurrencyManager.getMainCurrency().getCurrencyCode().equals(balance.currency)) {
				currentClient.totalAmount = balance.amount;
			}
		}
		if(currentClient.totalAmount == null)
			currentClient.totalAmount = 0d;

		try {
			ClientBalanceResponse couponInfo = (ClientBalanceResponse) transactionManager
					.sendRequest(new GetCouponsAndBalanceRequest(paysManager.getChannelId(), client.phone, client.email));
			log.debug("couponInfo : " + couponInfo);
			if(couponInfo != null && couponInfo.result != null && couponInfo.result.coupons != null) {
				for (CouponInfoResponse.CouponInfo ci : couponInfo.result.coupons) {
					currentClient.coupons.put(ci.merchantToken, ci);
				}
			}
		} catch (Exception e) {
			log.error("Failed to load coupons and balance for client " + client.id, e);
		}
		// This also runs when the coupon request throws. The client is then set without coupons.
		currentClient.setFirstOrder();
		setCurrentClient(currentClient, isLoyaltyCardScanned);
	}

	/**
	 * Sends the search text with the channel id. A found client becomes current through
	 * setFetchedClient, which makes one more server call for coupons. Any exception from the
	 * lookup is logged and gives false.
	 */
	public boolean findClient(String search, boolean isArrayExpected, boolean isLoyaltyCardScanned) {
		log.debug("Try to find client " + search);
		try {
			BonusInfoResponse response = (BonusInfoResponse) transactionManager
					.sendRequest(new GetBonusInfoNewRequest(paysManager.getChannelId(), search));

			if (response.getClient() == null) {
				return false;
			}

			setFetchedClient(response.getClient(), isLoyaltyCardScanned);
			return true;
		} catch (Exception e) {
			log.error("Client lookup failed", e);
		}
		return false;
	}

	/**
	 * Works like findClient, but looks up by code and always marks the loyalty card as scanned.
	 */
	public boolean findClientByCode(String code) {
		log.debug("Try to find client by code " + code);
		try {
			BonusInfoResponse response = (BonusInfoResponse) transactionManager.sendRequest(
					new GetBonusInfoNewRequest.GetBonusInfoByCodeRequest(paysManager.getChannelId(), code));
			if (response.getClient() == null) {
				return false;
			}
			setFetchedClient(response.getClient(), true);
			return true;
		} catch (Exception e) {
			Main.logger.error("Something was wrong {}", e);
		}
		return false;
	}

	/**
	 * Returns the live map, so changes made by callers affect isCouponRelatedToProduct and later
	 * lookups.
	 */
	public Map<Integer, CouponInfoResponse.CouponInfo> getAllCoupons() {
		return allCoupons;
	}

	public void setAllCoupons(Map<Integer, CouponInfoResponse.CouponInfo> allCoupons) {
		this.allCoupons = allCoupons;
	}

	/**
	 * Shape of the JSON in a scanned QR code; type chooses the branch in checkQR.
	 */
	public static class QRCodeCard {
		public String type;
		public String token;
		public String client_token;

		@Override
		public String toString() {
			return "QRCodeCard [type=" + type + ", token=" + token + ", client_token=" + client_token + "]";
		}
	}

	/**
	 * True means the code was handled here, including unknown types and input Gson reads as null.
	 * False means the code was rejected, could not be parsed, or had no type, since switching on a
	 * null type throws and the exception is caught.
	 */
	public boolean checkQR(String bc, Object baseScreen) {

		log.debug("Check QR code " + bc);

		Gson gson = new Gson();

		try {
			QRCodeCard card = gson.fromJson(bc, QRCodeCard.class);

			if (card == null) // incorrect data
				return true;

			switch (card.type) {
			case "coupon":
			case "coupon_share": {
				if (baseScreen instanceof PayTypeChooseScreen) { // coupons are not accepted on the pay type screen
					return false;
				}
                CouponTokenResponse.CouponAndTokenInfo info = isCouponValid(card.token);
				CouponInfoResponse.CouponInfo coupon = null;
				if (info != null && (coupon = info.coupon) != null) {
					// An open promo code dialog is ended with a null result before the coupon is
					// applied.
					Object window = MainFrame.getInstance().getVisiblePopup();
					if (window != null && window instanceof PromoCodeDialog) {
						((PromoCodeDialog) window).endModal(null);
					}

					// here we are know coupon, let's see is card available
					if (card.client_token != null && info.client != null) {
						// The server already knows the client, so the item is added first, and the
						// client is made current and greeted only if that succeeded.
						if(!addCouponItemToCart(coupon, false) ) {
							return false;
						} else {
							setFetchedClient(info.client, false);
							showWelcomeMessage();
							return true;
						}
					} else if(!checkClient(coupon, true) || addCouponItemToCart(coupon, false)) {
						return true;
					}
				} else {
					MessageBox.show("", TextResources.getString("promo.coupon.not.found"), BoxButton.getBtnOk());
					return true;
				}
				return false;
			}
			// A found client is greeted only on the main, category and vending add food screens,
			// and a client not found gets a message; this branch returns true either way.
			case "client": {
				if (card.token != null) { // searching for client

					boolean isClientFound = findClient(card.token, false, true);
					if (isClientFound) {
						if(MainFrame.getInstance().getCurrentScreenType() == TsoScreen.main
								|| MainFrame.getInstance().getCurrentScreenType() == TsoScreen.shopByCategory
								|| MainFrame.getInstance().getCurrentScreenType() == TsoScreen.vendingAddFood ) {
							showWelcomeMessage();
						}
						return true;
					} else {
						MessageBox.show("", TextResources.getString("promo.coupon.client.not.found"),
								BoxButton.getBtnOk());
					}

				} else {
					log.debug("invalid client code " + card.token);
				}
				return true;
			}
			default:
				return true;
			}
		} catch (Exception e) {
			log.debug("Incorrect scanned code");
		}

		return false;
	}

	public void showWelcomeMessage() {
		new WelcomeBackDialog(getCurrentClient()).showModal();
	}

	/**
	 * Looks up the coupon's offer as a shop item, applies the coupon's variant when the item has
	 * it, and makes the item free. It then adds the item to the basket or opens its screen, as
	 * isJustAddToCart and the barcode reader mode decide. Returns false only when the offer is not
	 * found in the shop; a null or unrelated coupon returns true without action.
	 */
	public boolean addCouponItemToCart(CouponInfoResponse.CouponInfo coupon, boolean isJustAddToCart) {
		if (coupon != null && isCouponRelatedToProduct(coupon)) {

			DtoShopItemDetails item = shopManager.getItemDetails("" + coupon.offer_id);

			if (item == null) {
				Main.logger.debug("addCouponItemToCart offer not found " + coupon.offer_id);
				MessageBox.show("", TextResources.getString("promo.coupon.not.found"), BoxButton.getBtnOk());
				return false;
			}

			// An unknown modifier_option_id leaves the item's variant as it was.
			if (coupon.modifier_option_id != null) {
				Map<Integer, DtoShopItemSku> variants = ShopItemSkusManager.getAllVariantsMap(item);
				if (variants != null && variants.containsKey(coupon.modifier_option_id)) {
					DtoShopItemSku skuItem = variants.get(coupon.modifier_option_id);
					item.setVariant(skuItem);
				}
			}

			// A zero price means the coupon item adds nothing to the basket total.
			item.setPrice(BigDecimal.ZERO);

			if(isJustAddToCart) {
				Models.findModel(BasketModel.class).addClientCoupon(item, BigDecimal.ONE, coupon);
				return true;
			}

			// In openItem mode the shop item screen opens with the coupon; modes other than
			// addToBasket and openItem do nothing but still return true.
			switch (config.getBarcoderReaderMode()) {
			case addToBasket:
				Models.findModel(BasketModel.class).addClientCoupon(item, BigDecimal.ONE, coupon);
				break;
			case openItem:
				navi.navigateTo(TsoScreen.shopItem, new ShopItemContext(item, false, coupon));
				return true;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Set along with the current client: true for QR client cards and code lookups, false for
	 * clients who arrive with a coupon.
	 */
	private boolean isLoyaltyCardScanned = false;

	public boolean isLoyaltyCardScanned() {
		return isLoyaltyCardScanned;
	}

	public void setLoyaltyCardScanned(boolean isLoyaltyCardScanned) {
		this.isLoyaltyCardScanned = isLoyaltyCardScanned;
	}

	/**
	 * Built once and then cached, so later calls return the same list even if the settings change.
	 */
	List<SliderScreen.SliderItem> items = new ArrayList<>();
	public List<SliderScreen.SliderItem> getPromoForSliders(){

		if(!items.isEmpty()) {
			return items;
		}

		CouponInfoResponse.CouponInfo ci = null;
		// Gives up to three slides: the new customer coupon, the regular customer coupon, then a
		// summary slide from both settings, which is always added. Each coupon lookup may call the
		// server.
		if (getNewCustomerLoyalty() != null) {
			ci = getCouponInfoByIBonusId(getNewCustomerLoyalty().couponId);
			if(ci != null) {
				items.add(new SliderScreen.LoyaltySliderItem(ci.offer_id, true, ci.validUntil));
			}
		}
		if ( getCustomerLoyalty() != null) {
			ci = getCouponInfoByIBonusId(getCustomerLoyalty().couponId);
			if(ci != null) {
				items.add(new SliderScreen.LoyaltySliderItem(ci.offer_id, false, ci.validUntil));
			}
		}
		items.add(new SliderScreen.LoyaltySliderItem(getNewCustomerLoyalty(), getCustomerLoyalty()));

		return items;
	}

	public String getNewCustomerBonus() {
		return newCustomerBonus;
	}

	public String getRegularCustomerBonus() {
		return regularCustomerBonus;
	}

	public LoyaltySettingsResponse.Settings getSettings() {
		return settings;
	}

	public void setSettings(LoyaltySettingsResponse.Settings settings) {
		this.settings = settings;
	}

	public String getCurrencySymbol() {
		// Uses the registration bonus currency when one exists, and that check may build the bonus
		// from config; otherwise it uses the main currency's code.
		if(getRegistrationBonus() != null) {
			return CurrencyManager.getCurrencySymbol(getRegistrationBonus().currency);
		} else {
			return CurrencyManager.getCurrencySymbol(CurrencyManager.getMainCurrency().getCurrencyCode());
		}
	}
}
