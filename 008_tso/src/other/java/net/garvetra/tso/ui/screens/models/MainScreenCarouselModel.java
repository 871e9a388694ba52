/*
 * Feeds the main screen carousel with banner images from the content manager and turns a banner
 * click into navigation. The constructor loads the banners and their images once into two lists
 * with matching indexes, so image n belongs to banner n. A click picks the target screen from the
 * banner's click type. It passes that screen a context built from the provider, provider group,
 * shop item or shop category it looks up.
 */
package net.garvetra.tso.ui.screens.models;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.mainscreen.XmlBanner;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.config.jaxb.pays.XmlProvidersGroup;
import net.garvetra.tso.core.ContentManager;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.dto.DtoShopCategory;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.model.CarouselModel;
import net.garvetra.tso.ui.model.DefaultUiModel;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CategoryViewContext;
import net.garvetra.tso.ui.screens.context.PaysScreenContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;

public class MainScreenCarouselModel extends DefaultUiModel implements CarouselModel
{
    private ContentManager contentManager;
    private List<XmlBanner> banners = new ArrayList<>();
    private List<BufferedImage> images = new ArrayList<>();
    private ScreenNavigator navigator;
    private ShopManager shopManager;

    public MainScreenCarouselModel() {
        contentManager = Main.findService(ContentManager.class);
        navigator = Main.findService(ScreenNavigator.class);
        shopManager = Main.findService(ShopManager.class);
        // When banners are absent, both lists stay empty and the carousel has no images.
        if (contentManager.getBanners() != null && contentManager.getBanners().getBanners() != null) {
            // Copied, so the carousel keeps the set it started with.
            banners = new ArrayList<>(contentManager.getBanners().getBanners());
            for (XmlBanner b : banners) {
                // Images are loaded eagerly, one per banner, in list order.
                images.add(contentManager.getContentImage(ContentManager.ContentType.banners, b.getId()));
            }
        }
    }

    @Override
    public int getImagesCount() {
        return banners == null ? 0 : banners.size();
    }

    @Override
    public BufferedImage getImage(int nImage) {
        return images.get(nImage);
    }

    @Override
    public void imageClicked(int nImage) {
        XmlBanner banner = banners.get(nImage);
        // A banner with no click type or an empty target id does nothing when clicked.
        if (banner.getClickType() != null && banner.getTargetId() != null && !banner.getTargetId().isEmpty()) {
            switch(banner.getClickType()) {
                case provider: {
                    // Provider and group targets are numeric ids; a non-numeric target makes
                    // parseInt throw NumberFormatException.
                    XmlProvider prov = contentManager.getProvidersCatalog().getProvider(Integer.parseInt(banner.getTargetId()));
                    // An unknown id is skipped without navigating, so the carousel stays on
                    // screen.
                    if (prov != null) {
                        navigator.navigateTo(TsoScreen.providerEdit, new ProviderEditContext(prov));
                    }
                    break;
                }
                case providersGroup: {
                    XmlProvidersGroup group = contentManager.getProvidersCatalog().getGroup(Integer.parseInt(banner.getTargetId()));
                    if (group != null) {
                        navigator.navigateTo(TsoScreen.paysCatalog, new PaysScreenContext(group));
                    }
                    break;
                }
                case shop: {
                    // Shop and category targets are passed as strings, unlike the numeric catalog
                    // ids.
                    DtoShopItemDetails shopItem = shopManager.getItemDetails(banner.getTargetId());
                    if (shopItem != null) {
                        navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(shopItem));
                    }
                    break;
                }
                case shopCategory: {
                    DtoShopCategory category = shopManager.getCategory(banner.getTargetId());
                    if (category != null) {
                        navigator.navigateTo(TsoScreen.shopByCategory, new CategoryViewContext(category));
                    }
                    break;
                }
            }
        }
    }
}
