/*
 * An information popup about a gift coupon. It picks a caption for a regular or a new customer,
 * shows the item's name and picture, and any action on the panel closes it.
 */
package net.garvetra.tso.ui.screens.dialogs;

import java.awt.Color;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.ui.components.MouseInterceptor;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiPopupBox;
import net.garvetra.tso.ui.utils.UiUtils;

public class CouponInfoDialog extends UiPopupBox<Void> implements MouseInterceptor {

	private static final String LABEL_PICTURE = "label.picture";

	private static final String LABEL_NAME = "label.name";

	private static final String LABEL_FOR_WHO = "label.for.who";

	/**
	 * Unlike in the other dialogs, this lookup is done per instance.
	 */
	private ShopManager shopManager = Main.findService(ShopManager.class);

	/**
	 * Lets a subclass supply another layout and its own `autocloseSeconds`.
	 */
	protected CouponInfoDialog(XmlPanel scheme, int autocloseSeconds) {
		super(scheme, autocloseSeconds);
	}

	public CouponInfoDialog(DtoShopItem shopItem, boolean isForRegular) {
		// Uses the "popup.info.about.coupon" layout with 4 as `autocloseSeconds`.
		this(UiResources.getPanel("popup.info.about.coupon"), 4);
		panel.setBackground(new Color(0, 0, 0, 80));

		if(isForRegular) {
			((UiLabel)panel.getById(LABEL_FOR_WHO)).setText(TextResources.getString("captions.gift.for.you.regular"));
		} else {
			((UiLabel)panel.getById(LABEL_FOR_WHO)).setText(TextResources.getString("captions.gift.for.you.new"));
		}

		((UiLabel)panel.getById(LABEL_NAME)).setText(shopItem.getName());

		((UiLabel)panel.getById(LABEL_PICTURE)).setImageIcon(shopManager.getItemPicture(shopItem));

		// Every control on the panel ends the popup; `Void` means no result is returned.
		UiUtils.setActionForControls(panel, e -> endModal(null), "");
	}
}
