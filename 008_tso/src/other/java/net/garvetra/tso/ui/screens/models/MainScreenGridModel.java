/*
 * Supplies the main-screen tile grid, with one tile per configured main-screen item. Each tile
 * uses a shared panel layout, and its button, shop-offer and category sub-panels are shown or
 * hidden according to the item's type. The constructor builds five reusable click handlers once.
 * prepareComponent wires the matching handlers to each tile and stores the group, category or
 * offer id as the action command. The handlers read that id back to look up the target, then
 * navigate or fill the basket. The class's own actionPerformed instead reads the action command as
 * an item index.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

import javax.swing.JComponent;

import net.garvetra.tso.Main;
import net.garvetra.tso.UiResources;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenItem;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenKassa;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenPaysRef;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenShopItemRef;
import net.garvetra.tso.config.jaxb.mainscreen.XmlMainScreenShopRef;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.MainFrame;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.UiUtils;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiButton;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.components.UiScrollGridPanel;
import net.garvetra.tso.ui.model.DefaultFlipModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CashierContext;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;

public class MainScreenGridModel extends DefaultFlipModel implements ActionListener {
	
	private ContentManager contentManager = Main.findService(ContentManager.class);
	private ScreenNavigator navigator = Main.findService(ScreenNavigator.class);
	private PosConfiguration config = Main.findService(PosConfiguration.class);
	private CurrencyManager currencyManager;
	private ActionListener actionPays;
	private ActionListener actionFreePrice;
	private ActionListener actionShopCategory;
	private ShopManager shopManager = Main.findService(ShopManager.class);
	private BufferedImage buttonImage;
	private ActionListener actionShopOffer;
	private ActionListener actionBuyShopOffer;
	
	public MainScreenGridModel() {
		currencyManager = Main.findService(CurrencyManager.class);
		
		actionPays = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The group id comes from the tile's action command; a non-numeric value throws
				// NumberFormatException, and if no group has that id nothing happens.
				int id = Integer.parseInt(e.getActionCommand());
				for(XmlProvidersGroup g : contentManager.getProvidersCatalog().getGroups())
					if(g.getId() == id) {
						navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext(g));
						return;
					}
			}
		};
		
		actionFreePrice = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ignores the action command, so the cashier tile needs none; the basket model is
				// looked up by name on every click.
				navigator.navigateTo(TsoScreen.cashierInput, new CashierContext(new PayBasketContext((BasketModel) MainFrame.findModel("app.basket"))));
			}
		};
		
		actionShopCategory = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An unknown category id returns null and the click is ignored.
				DtoShopCategory cat = shopManager.getCategory(e.getActionCommand());
				if(cat!= null)
					navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(cat));	
			}
		};
		
		actionShopOffer = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());
				if(item != null)
					navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item));	
			}
		};
		
		actionBuyShopOffer = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Adds one unit of the offer straight to the shared basket without leaving the
				// main screen.
				DtoShopItemDetails item = shopManager.getItemDetails(e.getActionCommand());
				if(item != null) {
					BasketModel basketModel = (BasketModel) MainFrame.findModel("app.basket");
					basketModel.addItem(item, 1);
				}
			}
		};
		
		// Loaded once and used as the untinted base for category tile backgrounds.
		buttonImage = UiResources.getInstance().loadImage("bg_main_0");
	}
	
	@Override
	public int getTotalItems() {
		List<XmlMainScreenItem> items = contentManager.getMainScreen().getItems();
		return items == null ? 0 : items.size();
	}
	
	@Override
	public void prepareComponent(int nItem, UiComponent component) {
		TsoPanel panel = (TsoPanel) component;
		// The tile index maps directly into the configured items list, the same list getTotalItems
		// counts.
		XmlMainScreenItem item = contentManager.getMainScreen().getItems().get(nItem);
		
		// One sub-panel is made visible per known item type, and the cashier and pays items share
		// the plain button; an item of any other type leaves all three hidden.
		panel.getById("gridPanel.button").setVisible(item instanceof XmlMainScreenKassa || item instanceof XmlMainScreenPaysRef);
		panel.getById("gridPanel.shopOffer").setVisible(item instanceof XmlMainScreenShopItemRef);
		panel.getById("gridPanel.category").setVisible(item instanceof XmlMainScreenShopRef);
		
		if(item instanceof XmlMainScreenKassa) {
			UiButton b = (UiButton) panel.getById("gridPanel.button");
			b.setImage(contentManager.getContentImage(ContentManager.ContentType.mainScreen, "pays_icon"));
			b.setText(TextResources.getString("captions.pays.cashier"));
			b.setBackgroundImage("bg_main_1");
			
			b.addActionListener(actionFreePrice);
			// Both the button and the whole panel respond, so a click anywhere on the tile opens
			// the cashier input.
			panel.addClickListener(actionFreePrice);
		} else
			if(item instanceof XmlMainScreenPaysRef) {
				UiButton b = (UiButton) panel.getById("gridPanel.button");	
				b.setImage(contentManager.getContentImage(ContentManager.ContentType.mainScreen, "pays_icon"));
				b.setText(TextResources.getMainScreenString(((XmlMainScreenPaysRef) item).getCaption()));
				b.setBackgroundImage("bg_main_2");
				// The group id string is stored on both the button and the panel, and actionPays
				// parses it back.
				b.setActionCommand(((XmlMainScreenPaysRef) item).getGroupId());	
				b.addActionListener(actionPays);
				panel.setActionCommand(((XmlMainScreenPaysRef) item).getGroupId());
				panel.addClickListener(actionPays);
			} else 
				if(item instanceof XmlMainScreenShopRef) {
					TsoPanel p = (TsoPanel) panel.getById("gridPanel.category");
					UiLabel labelShortName = (UiLabel) p.getById("label.shortName");
					UiLabel labelName = (UiLabel) p.getById("label.name");
					labelName.setText(((XmlMainScreenShopRef) item).getCaption());
					labelShortName.setText(((XmlMainScreenShopRef) item).getShortName());
					// With no color set, the category panel keeps whatever background it already
					// has.
					if(((XmlMainScreenShopRef) item).getColor() != null) {
						try {
							// Color.decode accepts forms like "#1E90FF" or "0x1E90FF". An
							// unparsable string throws NumberFormatException, which is an
							// IllegalArgumentException, and the tile falls back to the untinted
							// image.
							p.setBackgroundImage(UiUtils.changeImageColor(buttonImage, Color.decode(((XmlMainScreenShopRef) item).getColor())));
						} catch (IllegalArgumentException e) {
							p.setBackgroundImage(buttonImage);
						}
					}
					// The category id is put on every clickable part, so actionShopCategory finds
					// it whichever part is clicked.
					p.setActionCommand(((XmlMainScreenShopRef) item).getCategoryId());
					labelName.setActionCommand(((XmlMainScreenShopRef) item).getCategoryId());
					labelShortName.setActionCommand(((XmlMainScreenShopRef) item).getCategoryId());
					panel.setActionCommand(((XmlMainScreenShopRef) item).getCategoryId());
					p.addClickListener(actionShopCategory);
					labelName.addActionListener(actionShopCategory);
					labelShortName.addActionListener(actionShopCategory);
					panel.addClickListener(actionShopCategory);
				} else 
					if(item instanceof XmlMainScreenShopItemRef) {
						TsoPanel p = (TsoPanel) panel.getById("gridPanel.shopOffer");
						TsoPanel bottomPanel = (TsoPanel) panel.getById("shop.item.bottom");
						String offerId = ((XmlMainScreenShopItemRef) item).getOfferId();
						UiLabel labelPicture = (UiLabel) p.getById("label.picture");
						UiLabel labelName = (UiLabel) p.getById("label.name");
						UiLabel labelPrice = (UiLabel) p.getById("label.price");
						UiLabel labelInfo = (UiLabel) p.getById("label.info");
						NumberFormat fmt = NumberFormat.getCurrencyInstance();
						// Currency.getInstance expects a currency code such as "EUR" and throws
						// IllegalArgumentException for an unknown code; the rest of the formatting
						// follows the default locale.
						fmt.setCurrency(Currency.getInstance(((XmlMainScreenShopItemRef) item).getCurrency()));
						labelPicture.setImageIcon(shopManager.getItemPicture(offerId, ShopManager.PictureResolution.low));
						labelName.setText(item.getCaption());
						labelPrice.setText(fmt.format(((XmlMainScreenShopItemRef) item).getPrice()));
						labelPicture.setActionCommand(offerId);
						labelName.setActionCommand(offerId);
						labelPrice.setActionCommand(offerId);
						labelInfo.setActionCommand(offerId);
						p.setActionCommand(offerId);
						bottomPanel.setActionCommand(offerId);
						panel.setActionCommand(offerId);
						// Only the info label opens the offer's detail screen; every other part of
						// the tile adds the offer to the basket.
						labelInfo.addActionListener(actionShopOffer);
						labelPrice.addActionListener(actionBuyShopOffer);
						labelPicture.addActionListener(actionBuyShopOffer);
						labelName.addActionListener(actionBuyShopOffer);
						p.addClickListener(actionBuyShopOffer);
						bottomPanel.addClickListener(actionBuyShopOffer);
						panel.addClickListener(actionBuyShopOffer);
					}
	}

	/**
	 * Nothing is refreshed here; all tile content is set in prepareComponent.
	 */
	@Override
	public void updateComponentState(int nItem, UiComponent component) {
	}

	@Override
	public void preFetchPage(int nItemFrom, int nItemTo) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Unlike the handlers above, this listener reads the action command as an index into the
		// main-screen items. A missing command or navigator stops here, and a non-numeric command
		// throws NumberFormatException.
		if(e.getActionCommand() == null) return;
		
		if(navigator == null) return;
		
		int nClickedItem = Integer.parseInt(e.getActionCommand());
		XmlMainScreenItem item = contentManager.getMainScreen().getItems().get(nClickedItem);
		
		if(item instanceof XmlMainScreenShopRef) {
			
			DtoShopCategory cat = Main.findService(ShopManager.class).getCategory(((XmlMainScreenShopRef) item).getCategoryId());
			if(cat != null) {
				UiScrollGridPanel gridPanel = (UiScrollGridPanel)((JComponent) e.getSource()).getParent().getParent();
				navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(cat));
			}
		} else if(item instanceof XmlMainScreenPaysRef) {
			// A pays item without a group id opens the catalog with no group. With an id, the
			// first matching group is opened, and an id that matches no group does nothing.
			if(((XmlMainScreenPaysRef) item).getGroupId() != null) {
				int id = Integer.parseInt(((XmlMainScreenPaysRef) item).getGroupId());
				for(XmlProvidersGroup g : contentManager.getProvidersCatalog().getGroups())
					if(g.getId() == id) {
						navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext(g));
						return;
					}
				
			} else
				navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext(null));
			
		} else if(item instanceof XmlMainScreenKassa && config.getRunMode() == XmlRunMode.cashier){
			// Reached only for the cashier item in cashier run mode; in any other mode the click
			// does nothing.
			navigator.navigateTo(TsoScreen.cashierInput, new CashierContext(new PayBasketContext((BasketModel) MainFrame.findModel("app.basket"))));
		}
	}
	
}
