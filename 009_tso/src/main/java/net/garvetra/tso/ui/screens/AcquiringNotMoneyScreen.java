/*
 * Shows a message that the card lacks the amount needed, with the account's minimum amount
 * formatted in the main currency. It also has a try-again button that navigates to a trust market
 * screen chosen by the account's market flags, with a fresh TrustContext.
 */
package net.garvetra.tso.ui.screens;

import java.text.NumberFormat;

import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.annotations.UiHeadlessScreen;
import net.garvetra.tso.ui.annotations.UiPanelComponent;
import net.garvetra.tso.ui.annotations.UiTsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.context.NullContext;
import net.garvetra.tso.ui.screens.context.TrustContext;

/**
 * "На карте нет необходимой суммы для покупки"
 */
@UiHeadlessScreen
@UiTsoPanel("screen.acquiring.not.enough.money")
public class AcquiringNotMoneyScreen extends BaseScreen<NullContext> {

	@UiPanelComponent(id = "btn.try.again")
	private UiButton btnTryAgain;
	@UiPanelComponent(id = "label.min.amount")
	private UiLabel labelMinAmount;
	@UiAutowire
	private PosConfiguration config;
	@UiAutowire
	private ScreenNavigator navi;

	/**
	 * Built at field initialization, before the constructor body uses it.
	 */
	private NumberFormat format = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());

	public AcquiringNotMoneyScreen() {
		super(TsoScreen.authCardError);
		// The minimum amount is read from configuration once, when the screen is built.
		labelMinAmount.setText(TextResources.getString("captions.min.amount", format.format(config.getAccount().getMinAmount())));
		labelMinAmount.repaint();
		btnTryAgain.addActionListener(e -> {
			// The two flags are checked independently. When neither is set, the button does
			// nothing.
			if (config.getAccount().isTrustMarket()) {
				navi.navigateTo(TsoScreen.miniMarketTrust, new TrustContext());
			}
			if (config.getAccount().isTrustPlusMarket()) {
				navi.navigateTo(TsoScreen.miniMarketPlusTrust, new TrustContext());
			}
		});
	}

	@Override
	public NullContext getCurrentContext() {
		return null;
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
	protected boolean isBackAndHomeExists() {
		return false;
	}

}
