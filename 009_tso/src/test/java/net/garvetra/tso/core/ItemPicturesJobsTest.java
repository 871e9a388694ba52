package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiComponent;
import net.garvetra.tso.ui.components.UiLabel;
import net.garvetra.tso.ui.screens.ShopItemScreen;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.models.ShopItemModel;

/**
 * The item screen's pictures: fetched from the back-end stand-in by the URLs its catalog names, kept in the home
 * folder's content/shop and shown in the screen's picture strip.
 */
public class ItemPicturesJobsTest extends KioskJobsBase {

	private static List<UiLabel> pictures(Container c) {
		List<UiLabel> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (child instanceof UiLabel && "picture".equals(((UiComponent) child).getId()))
				found.add((UiLabel) child);
			if (child instanceof Container)
				found.addAll(pictures((Container) child));
		}
		return found;
	}

	@Test
	public void anItemsPictureIsFetchedFromTheBackendAndShownOnItsScreen() throws Exception {
		startCustomerScreens();
		// the peanuts' one picture (a red disc on grey, 64x48) downloaded at the shop's start, its medium copy made
		BufferedImage fetched = ImageIO.read(new File(Main.contentPath, "shop/hi_2002_0.jpg"));
		assertNotNull("the peanuts' picture was not fetched", fetched);
		assertEquals(64, fetched.getWidth());
		assertEquals(48, fetched.getHeight());

		ShopItemScreen screen = new ShopItemScreen();
		screen.showScreen(new ShopItemContext(module(ShopManager.class).getItemDetails("2002"), BigDecimal.ONE));
		// one picture: no paging; the strip fills its picture once it has a size (on a display, when the frame lays it out)
		assertFalse(screen.getById("pictures.paging").isVisible());
		screen.getById("pictures").setSize(500, 400);
		BufferedImage shown = null;
		for (UiLabel l : pictures(screen.getById("pictures")))
			if (l.getImageIcon() != null && l.getImageIcon() != module(ShopManager.class).getNullPicture())
				shown = l.getImageIcon();
		assertNotNull("no picture shown", shown);
		// the medium copy: the picture fitted into 500x400, its disc in the middle
		assertEquals(500, shown.getWidth());
		assertEquals(400, shown.getHeight());
		int centre = shown.getRGB(250, 200);
		assertTrue(Integer.toHexString(centre), (centre >> 16 & 0xFF) > 0xA0 && (centre >> 8 & 0xFF) < 0x60 && (centre & 0xFF) < 0x60);
	}

	@Test
	public void anItemsVideoReviewPlaysInTheSlotAfterItsPictures() throws Exception {
		startCustomerScreens();
		// a player that shows a panel and notes what it is asked to play
		JPanel player = new JPanel();
		List<String> played = new ArrayList<>();
		Field spi = VideoPlayer.class.getDeclaredField("spi");
		spi.setAccessible(true);
		spi.set(module(VideoPlayer.class), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { VideoPlayer.PlayerSpi.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getPlayerComponent"))
						return player;
					if (method.getName().equals("startPlaying"))
						played.add((String) args[0]);
					return method.getReturnType() == long.class ? 0L : method.getReturnType() == boolean.class ? false : null;
				}));
		// the peanuts with a video review after their one picture
		DtoShopItemDetails peanuts = module(ShopManager.class).getItemDetails("2002");
		Field url = DtoShopItemDetails.class.getDeclaredField("urlVideoReview");
		url.setAccessible(true);
		url.set(peanuts, "http://127.0.0.1/peanuts.mp4");
		Models.<ShopItemModel>findModel(ShopItemModel.class).setItemDetails(peanuts, BigDecimal.ONE);
		ShopItemModel.PicturesModel pictures = Models.findModel(ShopItemModel.PicturesModel.class);
		assertEquals(2, pictures.getTotalItems());
		assertTrue(pictures.isVideoPoint(1));
		// the video slot's cell: a panel, as a picture strip with a video cell makes it
		TsoPanel cell = new TsoPanel((XmlPanel) null);
		pictures.prepareComponent(1, cell);
		assertTrue("the player is not in the video cell", player.getParent() == cell);
		assertTrue(player.isVisible());
		assertEquals(Collections.singletonList("http://127.0.0.1/peanuts.mp4"), played);
	}
}
