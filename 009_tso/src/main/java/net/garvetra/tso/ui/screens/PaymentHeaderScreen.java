/*
 * Gives payment header screens the shop logo as a file. The shared settings map is an interface
 * field, so it is implicitly static and shared by every implementing class.
 */
package net.garvetra.tso.ui.screens;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.garvetra.tso.Main;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.utils.ShopInfoHelper;

public interface PaymentHeaderScreen {

    Map<String, Object> settings = new HashMap<>();

    default File getLogoImage() {
        if(settings.containsKey("shoplogo")) {
            return (File) settings.get("shoplogo");
        } else {
            // The logo is saved to shoplogo.png and cached only if loading succeeds. If it fails,
            // the uncached file is returned and the next call tries again.
            File logoImg = new File("shoplogo.png");
            ShopManager shopManager = Main.findService(ShopManager.class);
            if (ShopInfoHelper.getShopLogo() != null) {
                try {
                    shopManager.loadPicture(logoImg, ShopInfoHelper.getShopLogo(), true);
                    settings.put("shoplogo", logoImg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return (File) settings.getOrDefault("shoplogo", logoImg);
        }
    }
}
