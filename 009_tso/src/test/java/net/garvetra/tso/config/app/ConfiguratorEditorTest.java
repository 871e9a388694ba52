package net.garvetra.tso.config.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.TerminalDatabase;

/**
 * The full editor: every tab of the Configurator opens on the shipped main.xml, each device tab
 * lists its drivers with their own panels, and what the tabs save reads back through
 * PosConfiguration. The tabs read the screen size, so they run in a child JVM under xvfb-run.
 */
public class ConfiguratorEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void editorOpensEveryTabAndSavesMainXml() throws Exception {
		File out = tmp.newFile("child.log");
		Process p = new ProcessBuilder("xvfb-run", "-a", new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ConfiguratorEditorTest.class.getName(), tmp.getRoot().getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		int code = p.waitFor();
		String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertEquals(log, 0, code);
		assertTrue(log, log.contains("EDITOR OK"));
	}

	public static void main(String[] args) {
		int code = 0;
		try {
			runEditor(new File(args[0], "home"));
			System.out.println("EDITOR OK");
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			code = 1;
		}
		System.exit(code);
	}

	private static void runEditor(File home) throws Exception {
		home.mkdirs();
		Main.homePath = home;
		Main.configPath = new File(home, "config");
		Main.resourcesPath = new File("009_tso/home/resources").getAbsoluteFile();
		Main.configPath.mkdirs();
		File mainXml = new File(Main.configPath, "main.xml");
		Files.copy(new File("009_tso/home/config/main.xml").toPath(), mainXml.toPath(), StandardCopyOption.REPLACE_EXISTING);

		Configurator.resources = ResourceBundle.getBundle("config");
		Configurator.database = new TerminalDatabase();
		Configurator.database.configuratorStart();
		JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);
		XmlConfiguration config = (XmlConfiguration) jc.createUnmarshaller().unmarshal(mainXml);

		// The tabs of Configurator.main in editor mode.
		List<ConfigPanel> panels = new ArrayList<>();
		panels.add(new ShopConfigPanel(config));
		panels.add(new AppViewConfigPanel(config));
		panels.add(new CustomBannerConfig(config));
		panels.add(new PromoOfferConfigPanel(config));
		panels.add(new AlcoholPanel(config));
		panels.add(new CashInPanel(config));
		panels.add(new AcquiringPanel(config));
		PrinterPanel printerPanel = new PrinterPanel(config);
		panels.add(printerPanel);
		panels.add(new LanguagePanel(config));
		panels.add(new VendingPanel(config));
		panels.add(new CoinsAcceptorPanel(config));
		panels.add(new CoinDispenserPanel(config));
		panels.add(new CoffeePanel(config));
		panels.add(new TeaPanel(config));
		panels.add(new RelaysConfigurationPanel(config));
		panels.add(new HeaterPanel(config));
		panels.add(new CupsDispenserPanel(config));
		panels.add(new IlluminationPanel(config));
		panels.add(new LoyaltyServiceConfig(config));
		panels.add(new WebHooksPanel(config));
		panels.add(new SoftDrinksPanel(config));

		// Every device tab lists drivers from /main.properties, each with its own settings card,
		// and preselects the driver main.xml names.
		for (ConfigPanel p : panels) {
			assertTrue(p.getTitle(), Configurator.resources.containsKey(p.getTitle()));
			if (p instanceof BaseDevicePanel) {
				BaseDevicePanel<?> d = (BaseDevicePanel<?>) p;
				assertTrue(p.getTitle(), d.comboDrivers.getItemCount() > 0);
				assertEquals(p.getTitle(), d.comboDrivers.getItemCount(), d.allPanels.getComponentCount());
			}
		}
		assertEquals("ConsolePrinter", ((BaseDevicePanel.DriverWrapper) printerPanel.comboDrivers.getSelectedItem())
				.getClazz().getSimpleName());

		// Edits on two tabs: another printer driver and another device code and login.
		selectDriver(printerPanel.comboDrivers, "PopupPrinter");
		ShopConfigPanel shopPanel = (ShopConfigPanel) panels.get(0);
		field(shopPanel, "textDeviceCode").setText("KIOSK-7");
		field(shopPanel, "textLogin").setText("owner");
		// The promo tab asks for an offer of the catalog, which is empty here, or a picture.
		ConfigPanel promoPanel = panels.get(3);
		java.lang.reflect.Field justPicture = promoPanel.getClass().getDeclaredField("isJustPicture");
		justPicture.setAccessible(true);
		((javax.swing.JCheckBox) justPicture.get(promoPanel)).setSelected(true);
		field(promoPanel, "textPictureUrl").setText("http://127.0.0.1/promo.png");

		// Saving as Configurator.saveConfiguration does: main.xml is read again, every tab writes
		// its part, and the result is marshalled back.
		XmlConfiguration newConfig = (XmlConfiguration) jc.createUnmarshaller().unmarshal(mainXml);
		for (ConfigPanel p : panels) {
			p.saveChanges(newConfig);
		}
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(newConfig, mainXml);

		PosConfiguration pos = new PosConfiguration();
		pos.startModule();
		assertEquals("PopupPrinter", pos.getPrinter().getDriverClassName());
		assertTrue(pos.getPrinter().isEnabled());
		assertEquals("KIOSK-7", pos.getShop().getDeviceCode());
		assertEquals("owner", pos.getMerchant().getLogin());
		assertEquals("kiosk", pos.getMerchant().getPassword());
		assertEquals("RUB", pos.getShop().getCurrency());
		// the bill and coin sections are written back as the shipped main.xml holds them
		XmlConfiguration shipped = (XmlConfiguration) jc.createUnmarshaller().unmarshal(new File("009_tso/home/config/main.xml"));
		com.google.gson.Gson gson = new com.google.gson.Gson();
		assertEquals(gson.toJson(shipped.getCashIn()), gson.toJson(pos.getCashIn()));
		assertEquals(gson.toJson(shipped.getCoins()), gson.toJson(pos.getCoinAcceptor()));
		assertEquals(gson.toJson(shipped.getHopper()), gson.toJson(pos.getHopper()));
		assertEquals("en", pos.getLocales().get(0).getLanguage());
	}

	private static void selectDriver(JComboBox<BaseDevicePanel.DriverWrapper> combo, String driver) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).getClazz().getSimpleName().equals(driver)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		throw new AssertionError("No driver " + driver);
	}

	private static JTextField field(Object panel, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = panel.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (JTextField) f.get(panel);
	}
}
