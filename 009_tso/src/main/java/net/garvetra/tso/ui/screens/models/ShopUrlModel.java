/*
 * Supplies the shop's short online URL as fixed text, read once in the constructor. A value ending
 * in "/" loses exactly that one character; a double slash keeps one slash.
 */
package net.garvetra.tso.ui.screens.models;

import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.model.UiTextModel;
import net.garvetra.tso.utils.ShopInfoHelper;

public class ShopUrlModel extends DefaultUiModel implements UiTextModel {

	String shopUrl;
	
	public ShopUrlModel() {
		
		shopUrl = ShopInfoHelper.getShortOnlineShopUrl();
		if( ShopInfoHelper.getShortOnlineShopUrl().endsWith("/")) 
			shopUrl = ShopInfoHelper.getShortOnlineShopUrl().substring(0,ShopInfoHelper.getShortOnlineShopUrl().length() - 1 );

	}
	
	
	@Override
	public String getText() {
		return shopUrl;
	}
}
