/*
 * Holds string keys as constants in static nested classes, grouped as model and panel keys;
 * Controls and LocalTexts hold none.
 */
package net.garvetra.tso.ui.utils;

public final class UiConstants {

	public static final class Models {
		public static final String SHOP_ITEM = "shop.item";
		public static final String APP_BASKET = "app.basket";
	}

	public static final class Controls {
	}
	
	public static final class Panels {
		public static final String POPUP_SHOW_MODIFICATORS = "popup.show.modificators";
	}

	public static final class LocalTexts {
	}

}
