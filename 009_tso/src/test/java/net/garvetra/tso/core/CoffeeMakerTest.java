package net.garvetra.tso.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.hw.coffee.drivers.Dummy;

public class CoffeeMakerTest {

	@Test
	public void makesADrinkOnTheDummyMachine() throws Exception {
		CoffeeMaker maker = new CoffeeMaker();
		new Main(maker);
		XmlCoffeMachine xml = new XmlCoffeMachine();
		xml.setDriverClassName("Dummy");
		xml.setEnabled(true);
		PosConfiguration config = mock(PosConfiguration.class);
		when(config.getCoffeeMaker()).thenReturn(xml);
		DtoShopItem latte = mock(DtoShopItem.class);
		when(latte.getName()).thenReturn("Latte");
		when(latte.getOfferId()).thenReturn("o-12");
		DtoShopItemDetails details = mock(DtoShopItemDetails.class);
		when(details.getOfferId()).thenReturn("o-12");
		when(details.getGcode()).thenReturn("NECTACoffee-12");
		when(details.getDescription()).thenReturn("Latte NECTACoffee:{Time:5}");
		ShopManager shop = mock(ShopManager.class);
		when(shop.getItemDetails("o-12")).thenReturn(details);

		set(maker, "config", config);
		set(maker, "serverNotificator", mock(ServerNotificator.class));
		set(maker, "shop", shop);
		set(maker, "whSender", mock(WebHooksSender.class));
		set(maker, "cupDispenser", mock(CupDispenserManager.class));
		maker.preStartModule();
		maker.startModule();
		try {
			Dummy machine = maker.getDriverInterface(Dummy.class);
			List<CoffeeMaker.ItemCooked> made = new ArrayList<>();
			List<CoffeeMaker.ItemCooked> failed = new ArrayList<>();
			CountDownLatch done = new CountDownLatch(1);
			maker.makeCoffee(new CoffeeMaker.CoffeeMakingListener() {
				public void coffeeMakingComplete(List<CoffeeMaker.ItemCooked> success, List<CoffeeMaker.ItemCooked> notMade) {
					made.addAll(success);
					failed.addAll(notMade);
					done.countDown();
				}
				public void onItemStart(DtoShopItem item, String userMessage) {}
				public void onItemProgress(int progress, int overallProgress) {}
				public void onItemComplete(boolean success) {}
			}, Arrays.asList(latte), "A-1", true, null, true);

			// the stand-in shows the drink and waits for its OK button
			JPanel panel = (JPanel) get(machine, "panelMake");
			long end = System.currentTimeMillis() + 5000;
			while (!panel.isVisible() && System.currentTimeMillis() < end)
				Thread.sleep(50);
			JButton ok = (JButton) get(machine, "btnMakingOk");
			SwingUtilities.invokeAndWait(ok::doClick);

			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertEquals(0, failed.size());
			assertEquals(1, made.size());
			assertEquals(100, made.get(0).percent);
			assertEquals("12", ((javax.swing.JLabel) get(machine, "labelCoffeeName")).getText());
		} finally {
			maker.stopModule();
		}
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static Object get(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
