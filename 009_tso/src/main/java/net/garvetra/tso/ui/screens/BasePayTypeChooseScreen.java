/*
 * Drives the screen where the customer picks how to pay for the current payment context. On each
 * show it decides whether wallet change may be used, opens a cashier shift, checks vending stock,
 * switches the loyalty panels and starts the button pulsators. TypesListModel builds the
 * pay-method buttons once, from the pays manager plus entries with reserved ids, and tags each
 * button with its id so that actionPerformed can hand the choice to CheckPaymentAndGo.
 * ClientCouponsModel shows loyalty coupons and puts the chosen one in the cart, while
 * CouponsGreenLineModel follows its page flips as a row of indicator lines. The static pulsars
 * list is shared: TypesListModel fills it, prepareComponent binds each entry to a button, and
 * showScreen and leaveScreen start and stop them.
 */
package net.garvetra.tso.ui.screens;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSliderUI;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlIBonusExtraConfig;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.AcquiringManager;
import net.garvetra.tso.core.CofixTransactionManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.core.NotificationManager;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.core.ServerNotificator;
import net.garvetra.tso.core.ShiftManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.VendingManager;
import net.garvetra.tso.core.WalletManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.resp.CouponInfoResponse;
import net.garvetra.tso.core.server.resp.CouponTokenResponse;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.hw.cashin.CashInManager;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.BackgroundOperation;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiModel;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.components.BoxButton;
import net.garvetra.tso.ui.components.MessageBox;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiToggleButton;
import net.garvetra.tso.ui.events.EscapeKeyListener;
import net.garvetra.tso.ui.events.ModelChangedEvent;
import net.garvetra.tso.ui.events.ModelDataListener;
import net.garvetra.tso.ui.events.PageFlipEvent;
import net.garvetra.tso.ui.events.PageFlipListener;
import net.garvetra.tso.ui.events.TabKeyListener;
import net.garvetra.tso.ui.model.ComponentsCloningModel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.common.WelcomeExistingUserDefault;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.dialogs.ShopItemAddedDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;
import net.garvetra.tso.ui.utils.CheckPaymentAndGo;
import net.garvetra.tso.ui.utils.CustomBordersFactory;
import net.garvetra.tso.ui.utils.QRCreator;
import net.garvetra.tso.ui.utils.UiUtils;

public abstract class BasePayTypeChooseScreen extends BaseScreen<PaymentContext> implements ActionListener, EscapeKeyListener, TabKeyListener, PaymentHeaderScreen, WelcomeExistingUserDefault, DeniedBannerScreen, DeniedGoHomeByTimer {

	protected static final String HEADER_BTN_LOGO = "header.btn_logo";
	protected static final String HEADER_RETURN = "header.return";
	protected static final String CAPTIONS_SORRY = "captions.sorry";
	protected static final String MSG_VENDING_NOT_ENOUGH = "msg.vending.not_enough";
	/**
	 * Static, so every instance shares it. The TypesListModel constructor rebuilds it with one
	 * pulsator per pay method, but only on Windows. Elsewhere the shown code adds nothing, so the
	 * start and stop loops do nothing.
	 */
	private static List<ControlPulsator> pulsars = new ArrayList<>();

	@UiModel
	protected TypesListModel payListModel;

	@UiAutowire
	protected WalletManager wallet;

	@UiAutowire
	protected VendingManager vendingManager;

	@UiAutowire
	private PrintManager printManager;

	@UiAutowire
	private ShiftManager shiftManager;

	@UiAutowire
	AcquiringManager acquiringManager;
	@UiAutowire
	ServerNotificator serverNotificator;
	@UiAutowire
	CofixTransactionManager ctm;



	@UiModel
	ClientCouponsModel clientCouponsModel;

	@UiModel
	BasketModel.DiscountModel basketDiscountModel;

	@UiModel
	protected BasketModel basketModel;
	
	@UiModel
	BasketModel.AmountForPayModel mountForPayModel;

	@UiModel
	NotificationManager.NotificationsModel notifications;

	@UiPanelComponent(id = "panel.loyalty.off")
	protected TsoPanel panelNoIBonus;

	@UiPanelComponent(id = "panel.loyalty.on")
	protected TsoPanel panelAuthorized;

	@UiPanelComponent(id = "panel.loyalty.exist")
	protected TsoPanel panelIBonusExist;

	@UiPanelComponent(id = "panel.use.qr.code")
	TsoPanel panelUseQrCode;

	@UiPanelComponent(id = "panel.welcome")
	protected TsoPanel panelWelcome;

	@UiPanelComponent(id = "label.page.header")
	protected UiLabel labelPageHeader;

	@UiPanelComponent(id = "panel.payment.data")
	protected TsoPanel panelPaymentData;

	@UiPanelComponent(id="label.app.qr.code")
	protected UiLabel labelQrCode;
	@UiPanelComponent(id="label.gift.1")
	protected UiLabel labelGift1;
	@UiPanelComponent(id="label.gift.2")
	protected UiLabel labelGift2;

	/**
	 * Fraction of the amount that may be paid with bonus points. It defaults to half and is
	 * replaced in the constructor by the configured percentage when loyalty is on, so a configured
	 * 30 becomes 0.3. Because it is static, the most recently built screen sets it for all.
	 */
	protected static double maxBonusPayPercent = 0.5;

	/**
	 * Created once at class load from the main currency and returned by getNumberFormat for every
	 * instance.
	 */
	protected static NumberFormat formatter = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());

	public BasePayTypeChooseScreen() {
		super(UiResources.getPanel("screen.payTypeChoose"), TsoScreen.choosePayMethod);
		// One minute in milliseconds. Accounts that use online payment get ten minutes (600000
		// ms), leaving time to finish a payment outside the kiosk.
		inactivityGoHomePeriod = 60000;

		if (config.getAccount().isUseOnlineMethod()) {
			inactivityGoHomePeriod = 10 * 60000;
		}

		panelWelcome.setBorder(CustomBordersFactory.createRoundBorder(Color.decode("#D8D8D8"), 45,1,15));

		initScreen();

		if (loyaltyMan.isLoyaltyEnabled()) {
			// Converts the configured percentage into a fraction before the gift and coupon panels
			// are built.
			maxBonusPayPercent = config.getAccount().getMaxBonusPayAmount() / 100.;

			initGiftPanel();
			initCouponInfo();
		}


		// The QR-code hint is only useful when a scanner is configured.
		panelUseQrCode.setVisible(config.getAccount().isUseScanner());

		TsoPanel panelChrBalls = (TsoPanel) getByIdWithNull("panel.chr_balls");
		TsoPanel panelChrTree = (TsoPanel) getByIdWithNull("panel.chr_tree");


		// The two seasonal panels are optional in the layout, so both must be found before they
		// are touched. They show only with the new-year theme and no scanner, so they never
		// overlap the QR-code panel.
		if (panelChrBalls != null && panelChrTree != null) {
			panelChrBalls.setVisible(!config.getAccount().isUseScanner() && config.getConfig().getMainScreenView().isNewYearTheme());
			panelChrTree.setVisible(!config.getAccount().isUseScanner() && config.getConfig().getMainScreenView().isNewYearTheme());
		}

	}

	/**
	 * Returns slider UI with a fixed 90x90 thumb drawn from an image and a rounded track. The
	 * track is filled green in proportion to value over maximum. With value 25, maximum 100 and a
	 * 400 px track, 100 px are green. When fillSliderWithZero has set the maximum to 0, the ratio
	 * is 0/0, which is NaN for a double, and the int cast turns the width into 0, so no green is
	 * drawn.
	 */
	protected static BasicSliderUI getBasicSliderUi(JSlider slider) {
		return new BasicSliderUI(slider) {

			private Color trackColor = Color.decode("#EDEDED");
			private Color trackDisabledColor = Color.decode("#FFA4AF");
			private Color trackGreenColor = Color.decode("#5CBC4D");
			BufferedImage thumb = UiResources.getInstance().loadImage("icon_slider_track");

			@Override
			protected void calculateThumbSize() {
				thumbRect.setSize(90, 90);
			}

			@Override
			public void paintTrack(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				Rectangle t = trackRect;


				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setStroke(new BasicStroke(2f));
				if (slider.isEnabled()) {
					g2d.setColor(trackColor);
				} else {
					g2d.setColor(trackDisabledColor);
				}

				// Only the width comes from trackRect. The x, y and height are fixed, so the track
				// does not move with the layout.
				g2d.fillRoundRect(25, 35, t.width, 12, 8,8);

				g2d.setColor(trackGreenColor);
				final double filledTrack = slider.getValue() * 1.0 / slider.getMaximum();

				g2d.fillRoundRect(25, 35, (int) (t.width * filledTrack), 12, 8,8);
			}

			@Override
			public void paintThumb(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;

				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				Rectangle t = thumbRect;

				// The thumb image is drawn 10 px above thumbRect so it sits centred on the fixed
				// track.
				g2d.drawImage(thumb, null, t.x, t.y-10);
			}
		};
	}

	/**
	 * Hides the create-profile panel when loyalty offers neither a registration bonus nor a
	 * new-customer programme. The panel may be missing from the layout, hence the null check.
	 */
	public void initScreen() {
		if (loyaltyMan.getRegistrationBonus() == null &&
				loyaltyMan.getNewCustomerLoyalty() == null) {
			JComponent panelCreateNewProfile = getByIdWithNull("panel.create.new.profile");
			if (panelCreateNewProfile!=null)
				panelCreateNewProfile.setVisible(false);
		}
	}


	/**
	 * Picks the QR target: the configured QR URL if it is not empty, otherwise the custom
	 * registration URL from loyalty settings. With neither, the label is hidden instead of showing
	 * an empty code.
	 */
	protected void initGiftPanel() {
		XmlIBonusExtraConfig ibonusConfig = config.getConfig().getiBonusExtraConfig();

		String domain = null;

		if (ibonusConfig.getUrlForQRText() != null && !ibonusConfig.getUrlForQRText().isEmpty()) {
			domain = ibonusConfig.getUrlForQRText();
		} else if(loyaltyMan.getSettings() != null && loyaltyMan.getSettings().customRegistrationUrl != null) {
			domain = loyaltyMan.getSettings().customRegistrationUrl;
		}

		if (domain != null) {
			labelQrCode.setImageIcon(QRCreator.createQRImage(domain, 160));
		} else {
			labelQrCode.setVisible(false);
		}
	}

	/**
	 * The order matters. The list model is reset before the shift check, so button state is
	 * current even if the method returns early. Panels and pulsators are updated only after the
	 * shift and stock checks pass.
	 */
	@Override
	public void showScreen(PaymentContext context) {
		super.showScreen(context);
		this.context = context;

		boolean enablePayByChange = false;

		// Paying from change is allowed only in self-service with a non-empty wallet. A null
		// amount enables it outright. Otherwise credit must cover amount plus commission: credit
		// 150, amount 120 and commission 10 give 150 >= 130, so it is enabled.
		if (config.isYourselfService() && !wallet.isEmpty()) {
			if (context.getAmount() == null) {
				enablePayByChange = true;
			} else
				enablePayByChange = wallet.getCredit(context.getCurrency())
						.compareTo(context.getAmount().add(context.getCommission())) >= 0;
		}

		payListModel.setPayChooseListener(this);
		payListModel.reset(enablePayByChange);

		// If no shift can be opened, the screen stays as it is, without a revalidate and with the
		// pulsators stopped.
		if (!ShiftManager.CashierShiftCheckerAndOpener.checkAndOpenNewShift())
			return;

		revalidateRecursive();

		// Stock is checked only when vending is on and not in extra-shop-window mode. Coffee items
		// are skipped, so they never block the payment.
		if (vendingManager.isVendingEnabled() ) {
			if (!vendingManager.isExtraShopWindowMode()) {
				/* check that vending had it */
				for (Map.Entry<DtoShopItem, BigDecimal> e : vendingManager.countContextItems(context).getItemsSet()) {
					if (coffeeMaker.isCoffee(e.getKey()))
						continue;

					int avail = vendingManager.countAvailableItems(e.getKey());
					// With 3 ordered and 2 available, the message names the item and the count 2.
					// Navigation back is queued with invokeLater so it runs after showScreen has
					// returned.
					if (avail < e.getValue().intValue()) {
						MessageBox.show(TextResources.getString(CAPTIONS_SORRY), TextResources.getString(MSG_VENDING_NOT_ENOUGH,
								e.getKey().getName(), avail), BoxButton.getBtnOk());
						SwingUtilities.invokeLater(() -> navigator.navigateBack());
						return;
					}
				}
			}
		}



		// Exactly one of the loyalty-off and loyalty-exist panels shows. The authorized panel
		// depends only on whether a client is logged in.
		panelNoIBonus.setVisible(!loyaltyMan.isLoyaltyEnabled());
		panelAuthorized.setVisible(loyaltyMan.getCurrentClient() != null);
		panelIBonusExist.setVisible(loyaltyMan.isLoyaltyEnabled() && loyaltyMan.getCurrentClient() == null);

		payListModel.fireModelChanged(ModelChangedEvent.CHANGED_STATE);

		// Hides the points-only entry on every show. It reappears only when a subclass calls
		// setUsePoints(true).
		payListModel.setUsePoints(false);

		pulsars.forEach(p -> p.startPulse());
	}

	@Override
	public void leaveScreen() {
		super.leaveScreen();
		pulsars.forEach(p -> p.stopPulse());
	}

	/**
	 * Zeroes the slider in self-service when no loyalty card was scanned, unless the
	 * first-order-points promo is on and the current client is new. That new client is the only
	 * case that keeps points without a scanned card.
	 */
	public void setZeroForSlider(JSlider slider) {
		if (config.isYourselfService()) {
			if (!loyaltyMan.isLoyaltyCardScanned() && (!loyaltyMan.getCurrentClient().isNewUser && config.getPromoOffer().isFirstOrderUsePoints() || !config.getPromoOffer().isFirstOrderUsePoints())) {
				Main.logger.debug("Not scanned card. Set 0");

				fillSliderWithZero(slider);
			}
		}
	}

	/**
	 * Maximum is set first, so the value and extent are clamped to a zero range. The repaint makes
	 * paintTrack draw an empty track.
	 */
	public static void fillSliderWithZero(JSlider slider) {
		slider.setMaximum(0);
		slider.setExtent(0);
		slider.setValue(0);
		slider.repaint();
	}

	/**
	 * Checks the scanned loyalty QR in the background. Success refreshes the bonus panel whenever
	 * a client is current, whatever Boolean comes back. Exceptions are only logged, and the screen
	 * is left as it was.
	 */
	public BackgroundOperation<Boolean> getOperation(String bc) {
		return new BackgroundOperation<Boolean>() {
			@Override
			public Boolean run() throws Exception {
				return loyaltyMan.checkQR(bc, this);
			}

			@Override
			public void success(Boolean value) {
				if (loyaltyMan.getCurrentClient() != null) {
					updateBonusUserPanel();
				}
			}

			@Override
			public void exception(Exception e) {
				Main.logger.debug("Exception {}", e);
			}
		};
	}

	protected abstract void updateBonusUserPanel();

	@Override
	public void actionPerformed(ActionEvent e) {
		Main.logger.debug("Click on pay");

		// The command is the decimal method id that TypesListModel.prepareComponent attached to
		// the button, for example "0" for pay by change.
		int payTypeId = Integer.parseInt(e.getActionCommand());

		CheckPaymentAndGo.goPayment(payTypeId, context);

	}

	@Override
	public void onEnterPressed() {
		// The barcode text is copied before the superclass handler runs. Only text wrapped in
		// braces, with loyalty enabled, is sent to the loyalty QR check.
		if (barcode.length() > 0) {
			UiUtils.checkRussianQRText(barcode);

			String bc = barcode.toString();
			super.onEnterPressed();
			if (bc.startsWith("{") && bc.endsWith("}") && config.isLoyaltyEnabled()) {
				Main.logger.debug("Go to loyalty program");

				BackgroundOperation.runBackground(getOperation(bc));
			}
		}else if (payListModel.getCloneCount()<=0)
			super.onEnterPressed();
	}

	/**
	 * Hook that the constructor calls only when loyalty is enabled. It does nothing here, and
	 * subclasses override it to fill coupon data.
	 */
	protected void initCouponInfo() {

	}

	/**
	 * Writes the same bonus amount to both the context and the basket, then tells the
	 * amount-for-pay model to recompute. new BigDecimal(double) keeps the double's exact binary
	 * value.
	 */
	protected void updateBasketAmount(Double pointToPay) {
		context.setBonusAmount(new BigDecimal(pointToPay));
		basketModel.setBonusAmount(new BigDecimal(pointToPay));
		mountForPayModel.modelDataChanged(null);
	}

	@Override
	public PaymentContext getCurrentContext() {
		return context;
	}

	@Override
	protected boolean isBackAndHomeExists() {
		return false;
	}

	@Override
	protected boolean isBasketActive() {
		return false;
	}

	@Override
	public boolean isSearchActive() {
		return false;
	}

	@Override
	public boolean isPhotoShow() {
		return false;
	}

	@Override
	protected boolean isBarcodeListener() {
		return true;
	}

	@Override
	public NumberFormat getNumberFormat() {
		return formatter;
	}

	/**
	 * Supplies one cloned button per pay method. The order is: change first (when added), then
	 * configured methods, then the promo entry, and always the points-only entry last. The
	 * reserved ids keep the synthetic entries apart from configured ones. PAY_BY_ONLINE is not
	 * created here; a configured method with that id gets the account's payment button name.
	 */
	public static class TypesListModel extends DefaultUiModel
			implements ComponentsCloningModel {

		public static final int PAY_BY_CHANGE = 0;
		public static final int PAY_BY_ONLINE = 7777;
		public static final int PAY_BY_ONLY_POINTS = 8888;
		public static final int PAY_BY_PROMO = 9999;
	    private static final String CAPTIONS_CASHIN_INFO_TOTAL_CARD_U = "captions.cashin.info.total.card_u";
	    private static final String CAPTIONS_CASHIN_INFO_TOTAL_CASH_U = "captions.cashin.info.total.cash_u";
	    private static final String ICON_WALLET = "icon_wallet";
	    private static final String CAPTIONS_PAYS_PAY_BY_CHANGE = "captions.pays.pay_by_change";
	    private static final String PAYMENT_ICON = "payment.icon";
	    private static final String BTN_METHOD = "btn.method";
	    private static final String ICON_CARD = "icon_card";
		private PaysManager paysManager;
		private CashInManager cashIn;
		private AcquiringManager acquringManager;
		private boolean usePoints;
		private boolean enablePayByChange;
		/**
		 * No-op default, so buttons prepared before setPayChooseListener still get a listener.
		 */
		private ActionListener payTypeChooseScreen = e -> {};
		private List<XmlPayMethod> methods = new ArrayList<>();
		private boolean isWindows = !UiResources.getInstance().isNotWindows();

		public TypesListModel(BasketModel basket) {
			this.paysManager = Main.findService(PaysManager.class);
			this.cashIn = Main.findService(CashInManager.class);
			this.acquringManager = Main.findService(AcquiringManager.class);
			methods = new ArrayList<>();
			for (XmlPayMethod xpm : paysManager.getPayMethods()) {
				methods.add(xpm);
			}
			
			// The cash method supplies commission and currency for every synthetic entry, so it is
			// expected to be configured.
			XmlPayMethod cashMethod = paysManager.getCashPayMethod();
			
			
			//add additional methods
			if (config.isYourselfService() && cashIn.isCashInAvailable()) {
				XmlPayMethod m = new XmlPayMethod();
				m.setCommission(cashMethod.getCommission());
				m.setCurrency(cashMethod.getCurrency());
				m.setId(PAY_BY_CHANGE);
				methods.add(0, m);

				// The promo entry is added only when the cash-in service's name matches this
				// literal exactly.
				if (cashIn.getName().equals("PromoCashin")) {
					XmlPayMethod cashin = new XmlPayMethod();
					cashin.setCommission(cashMethod.getCommission());
					cashin.setCurrency(cashMethod.getCurrency());
					cashin.setId(PAY_BY_PROMO);
					cashin.setTitle("Без оплаты");
					methods.add( cashin);
				}
			}

			// Without acquiring support, the card method is taken out of the list, so no card
			// button is cloned.
			if (!acquringManager.isAcquiringSupported()) {
				XmlPayMethod m = paysManager.getCreditPayMethod();

				if (m != null) {
					methods.remove(m);
				}
			}

			XmlPayMethod onlyPoints = new XmlPayMethod();
			onlyPoints.setCommission(cashMethod.getCommission());
			onlyPoints.setCurrency(cashMethod.getCurrency());
			onlyPoints.setId(PAY_BY_ONLY_POINTS);
			onlyPoints.setTitle(("Далее"));
			methods.add(onlyPoints);

			// Rebuilds the shared pulsators one per method, so index n in prepareComponent always
			// has a pulsator on Windows.
			if (isWindows) {
				pulsars.clear();
				for (int i = 0; i < methods.size(); i++) {
					pulsars.add(new ControlPulsator());
				}
			}

			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			
		}
		
		public void setUsePoints(boolean usePoints) {
			this.usePoints = usePoints;
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		
		public void setPayChooseListener(ActionListener payTypeChooseScreen) {
			this.payTypeChooseScreen = payTypeChooseScreen;
		}
		
		public void reset(boolean enablePayByChange) {
			this.enablePayByChange = enablePayByChange;
			fireModelChanged(ModelChangedEvent.CHANGED_DATA);
		}

		@Override
		public int getCloneCount() {
			return methods.size();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			TsoPanel p = (TsoPanel) component;
			
			// On other platforms the list is empty, so binding is skipped.
			if (pulsars.size() > 0)
				pulsars.get(n).setControl( p);
			
			XmlPayMethod method = methods.get(n);
			
			Main.logger.debug("TypesListModel prepareComponent {}", method);
			
			// The points-only entry follows usePoints and records it on the method. The change
			// entry follows the wallet check made in showScreen.
			if (method.getId() == PAY_BY_ONLY_POINTS) {
				p.setVisible(usePoints);
				method.isVisible = usePoints;
			}
			
			if (method.getId() == PAY_BY_CHANGE) {
				p.setVisible(enablePayByChange);
			}
			
			switch (method.getId()) {
			
			case PAY_BY_CHANGE:
				((UiLabel)p.getById(BTN_METHOD)).setText(TextResources.getString(CAPTIONS_PAYS_PAY_BY_CHANGE));
				((UiLabel)p.getById(PAYMENT_ICON)).setImageIcon(UiResources.getInstance().loadImage(ICON_WALLET));
				break;
			case PAY_BY_ONLINE:
				((UiLabel)p.getById(BTN_METHOD)).setText(config.getAccount().getPaymentButtonName());
				((UiLabel)p.getById(PAYMENT_ICON)).setImageIcon(UiResources.getInstance().loadImage(ICON_WALLET));
				break;
			case PAY_BY_ONLY_POINTS:
				((UiLabel)p.getById(BTN_METHOD)).setText(method.getTitle());
				((UiLabel)p.getById(PAYMENT_ICON)).setImageIcon(UiResources.getInstance().loadImage(ICON_WALLET));
				break;
			case PAY_BY_PROMO:
				((UiLabel)p.getById(BTN_METHOD)).setText(method.getTitle());
				((UiLabel)p.getById(PAYMENT_ICON)).setImageIcon(UiResources.getInstance().loadImage(ICON_WALLET));
				break;
			default:
				// Reference equality: these match only when the pays manager returns the same
				// instances it listed in getPayMethods.
				if (method == paysManager.getCashPayMethod()) {
					((UiLabel)p.getById(BTN_METHOD)).setText(TextResources.getString(CAPTIONS_CASHIN_INFO_TOTAL_CASH_U));
					((UiLabel)p.getById(PAYMENT_ICON)).setImageIcon(UiResources.getInstance().loadImage(ICON_WALLET));
				} else if (method == paysManager.getCreditPayMethod()) {
					((UiLabel)p.getById(BTN_METHOD)).setText(TextResources.getString(CAPTIONS_CASHIN_INFO_TOTAL_CARD_U));
					((UiLabel)p.getById(PAYMENT_ICON)).setImageIcon(UiResources.getInstance().loadImage(ICON_CARD));
				} else {
					((UiLabel)p.getById(BTN_METHOD)).setText(method.getTitle());
					((UiLabel)p.getById(PAYMENT_ICON)).setImageIcon(UiResources.getInstance().loadImage(ICON_WALLET));
				}
				break;
			}
			

			// Tags every control in the panel with the method id as action command, which
			// actionPerformed parses back.
			if (payTypeChooseScreen != null)
				UiUtils.setActionForControls(p, payTypeChooseScreen, Integer.toString(method.getId()));
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
		}
		
		/**
		 * Never fails on an empty list, because the points-only entry is always added. Index 0 is
		 * the change entry when it exists.
		 */
		public XmlPayMethod getFirstMethod() {
			return methods.get(0);
		}
	}

	/**
	 * Shows one line per coupon page and outlines the current page's line in green. It listens to
	 * ClientCouponsModel for both data changes and page flips.
	 */
	public static class CouponsGreenLineModel extends DefaultUiModel implements ComponentsCloningModel, ModelDataListener, PageFlipListener {

		ClientCouponsModel clientCouponsModel;

		private int nPages = 1;
		private int nCurrentPage = 0;
		Border border46B958 = CustomBordersFactory.createLineBorder(Color.decode("#46B958"), 4);
		Border borderEDEDED = CustomBordersFactory.createLineBorder(Color.decode("#EDEDED"), 4);
		public CouponsGreenLineModel(ClientCouponsModel clientCouponsModel) {
			this.clientCouponsModel = clientCouponsModel;
			clientCouponsModel.addModelDataListener(this);
			clientCouponsModel.addPageFlipListener(this);
		}

		@Override
		public void pageFlip(PageFlipEvent e) {
			int oldPages = nPages;
			nPages = e.getTotalPages();
			nCurrentPage = e.getNewPage();

			if (oldPages != nPages) {
				fireModelChanged(ModelChangedEvent.CHANGED_DATA);
			} else {
				fireModelChanged(ModelChangedEvent.CHANGED_STATE);
			}
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {
			fireModelChanged(e.getWhatChanged());
		}

		@Override
		public int getCloneCount() {
			return clientCouponsModel.getTotalPages();
		}

		@Override
		public void prepareComponent(int n, UiComponent component) {
			UiLabel line = (UiLabel) component;

			// Fresh clones mark the first line, matching page 0. Later flips are handled by
			// updateComponentState using nCurrentPage.
			if (n == 0) {
				line.setBorder(border46B958);
			} else {
				line.setBorder(borderEDEDED);
			}
			line.revalidate();
			line.repaint();
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
			UiLabel line = (UiLabel) component;

			if (n == nCurrentPage) {
				line.setBorder(border46B958);
			} else {
				line.setBorder(borderEDEDED);
			}
			line.revalidate();
			line.repaint();
		}
	}

	/**
	 * Pages through the client's coupons. The prev* fields remember the last chosen coupon panel,
	 * so choosing another clears the old highlight and only one stays selected.
	 */
	public static class ClientCouponsModel extends DefaultFlipModel  implements ModelDataListener {
		
		private List<CouponInfoResponse.CouponInfo> couponsList = new ArrayList<>();
		@UiAutowire
		private ShopManager shopManager;
		@UiAutowire
		private LoyaltyManager loyaltyMan;

		private TsoPanel prevPanel;
		private TsoPanel prevPanelInner;
		private UiLabel prevLabelShopItem;

		private Border panelInnerNotSelectedBorder = CustomBordersFactory.getPanelInnerNotSelectedBorder();
		private Border panelInnerSelectedBorder = CustomBordersFactory.getPanelInnerSelectedBorder();
		private Border panelSelectedBorder = CustomBordersFactory.getPanelSelectedBorder();

		public ClientCouponsModel(BasketModel basketModel) {

		}

		@SuppressWarnings("serial")
		@Override
		public void prepareComponent(int n, UiComponent component) {
			// Reads couponsList at index n, so n must be below getTotalItems.
			CouponInfoResponse.CouponInfo coupon = couponsList.get(n);

			TsoPanel panel = (TsoPanel) component;
			TsoPanel panelInner = (TsoPanel)panel.getById("panel.inner");
			UiLabel labelShopItem = (UiLabel)panel.getById("label.coupon.shop.item");
			UiToggleButton btnChooseShopItem = (UiToggleButton)panel.getById("btn.choose.shop.item");

			panelInner.setBorder(panelInnerNotSelectedBorder);
			if (coupon != null) {
				labelShopItem.setText(coupon.title);

				// A click anywhere in the panel first moves the selection here. If it did not come
				// from the toggle button, the handler clicks that button and stops. The handler
				// then runs again with the button as source and adds the coupon to the cart once.
				UiUtils.setActionForControls(panel, e-> {
					if (prevPanel != null && prevPanelInner != null && prevLabelShopItem != null) {
						prevLabelShopItem.setSelected(false);
						prevPanelInner.setBorder(panelInnerNotSelectedBorder);
						prevPanel.setBorder(null);
					}

					prevPanel = panel;
					prevPanelInner = panelInner;
					prevLabelShopItem = labelShopItem;

					PayTypeChooseScreen.labelChosenCoupon.setSelected(true);
					PayTypeChooseScreen.labelChosenCoupon.setText(TextResources.getString("captions.coupon.chosen"));

					labelShopItem.setSelected(true);

					if (e.getSource() != btnChooseShopItem) {
						/* route the action through the toggle button */
						btnChooseShopItem.doClick();
						return;
					}

					btnChooseShopItem.setSelected(true);
					// Coupon token data is built from the coupon itself when the server did not
					// send it, before the coupon goes into the cart.
					if (coupon.ibonus_data == null) coupon.ibonus_data = new CouponTokenResponse.IBonusData(coupon);
					loyaltyMan.addCouponItemToCart(coupon, true);
					panel.setBorder(panelSelectedBorder);
					panelInner.setBorder(panelInnerSelectedBorder);

					// The offer is looked up by its id as a string. The added-item dialog shows
					// only when the shop knows that item.
					DtoShopItem shopItem = shopManager.getItemDetails("" + coupon.offer_id);
					if (shopItem != null) {
						new ShopItemAddedDialog(shopItem,true).showModal();
					}

					modelDataChanged(new ModelChangedEvent(1, ModelChangedEvent.CHANGED_STATE));
				}, "");

			}
		}

		@Override
		public void updateComponentState(int n, UiComponent component) {
		}

		/**
		 * Keeps the list passed in and fires no event. getTotalItems and prepareComponent read it
		 * the next time the model is paged or redrawn.
		 */
		public void setCoupons(List<CouponInfoResponse.CouponInfo> coupons) {
			this.couponsList = coupons;
		}

		@Override
		public void preFetchPage(int nItemFrom, int nItemTo) {
		}

		@Override
		public int getTotalItems() {
			return couponsList.size();
		}

		@Override
		public void modelDataChanged(ModelChangedEvent e) {

		}
	}

}
