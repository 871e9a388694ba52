/*
 * Picks a display category from the screen size when constructed, then loads one XML scheme per
 * category and links each scheme to its parent's. Image, panel and font lookups walk from the
 * current category up its parent chain, so a more specific category overrides a more general one.
 * The constructor publishes the static instance and startModule fills the scheme map, so the
 * static getters need both to have run first. preStartModule must precede startModule, because it
 * fetches the configuration whose run mode filters each scheme's constants. Decoded images are
 * cached by id in a map guarded by the instance lock.
 */
package net.garvetra.tso;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlScheme;
import net.garvetra.tso.config.jaxb.ui.XmlUiModel;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;

public class UiResources implements AppModule {
	
	/**
	 * Set by the most recently constructed object; every static getter reads through it.
	 */
	private static UiResources instance;
	/**
	 * Filled by startModule with one entry per DisplayType; a category with no file gets an empty
	 * XmlScheme, so the parent linking never meets a missing key.
	 */
	private Map<DisplayType, XmlScheme> schemes = new HashMap<>();
	/**
	 * Keyed by image id including any state suffix; loadImage and loadImage3 share these entries.
	 */
	private Map<String, BufferedImage> uiImgCache = new HashMap<String, BufferedImage>();
	private ProgressWindow progress;
	private DisplayType displayType;
	private PosConfiguration config;
	private int displayWidth;
	private int displayHeight;

	/**
	 * Index 0 is the base image, which must exist; the other two variants fall back to it.
	 */
	private static final String[] img3stSfx = { "", "_d", "_p" };
	
	public UiResources() {
		instance = this;
		// Both the screen.width and screen.height properties must be set to override detection; a
		// non-numeric value throws NumberFormatException.
		if (System.getProperty("screen.width") != null && System.getProperty("screen.height") != null) {
			displayWidth = Integer.parseInt(System.getProperty("screen.width"));
			displayHeight = Integer.parseInt(System.getProperty("screen.height"));
		} else {
			GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			// screen.device picks a screen by index; an index at or past the device count keeps
			// the default screen.
			if (System.getProperty("screen.device") != null) {
				int n = Integer.parseInt(System.getProperty("screen.device"));
				GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
				if (n < devices.length) {
					device = devices[n];
				}
			}
			displayWidth = device.getDefaultConfiguration().getBounds().width;
			displayHeight = device.getDefaultConfiguration().getBounds().height;
		}
		// Landscape or square screens are classified by height, portrait ones by width. Example:
		// 1920x1080 has a height in 1024..1199 and a ratio of 1.78, so it is wide; 1280x1024 has a
		// ratio of 1.25, so it is normal.
		if (displayWidth >= displayHeight) {
			if (displayHeight < 1024) {
				displayType = isWide(displayWidth, displayHeight) ? DisplayType.wideLoRes : DisplayType.normalLoRes;
			} else if (displayHeight < 1200) {
				displayType = isWide(displayWidth, displayHeight) ? DisplayType.wide : DisplayType.normal;
			} else {
				displayType = isWide(displayWidth, displayHeight) ? DisplayType.wideHiRes : DisplayType.normalHiRes;
			}
		} else {
			if (displayWidth < 1024) {
				displayType = DisplayType.vertLoRes;
			} else {
				displayType = DisplayType.vert;
			}
		}
	}
	
	private boolean isWide(int w, int h) {
		// Example: 1366x768 gives 1.78 and is wide; 1024x768 gives 1.33 and is not.
		return (double) w / h > 1.35;
	}

	public static UiResources getInstance() {
		return instance;
	}
	
	@Override
	public void preStartModule() {
		// When no progress window is found, every progress call in this class is skipped.
		progress = Main.findService(ProgressWindow.class);
		if (progress != null) {
			progress.addSteps(1);
		}
		this.config = Main.findService(PosConfiguration.class);
	}

	@Override
	public void startModule() throws ConfigurationException {
		Main.logger.info("Loading XML scheme...");
		if (progress != null) {
			progress.setProgressText("Загружаю схему...");
		}
		Main.logger.info("Display resolution is {} ({}x{})", displayType, displayWidth, displayHeight);
		try {
			// A scheme file is looked up for every category; a parse failure aborts startup with a
			// ConfigurationException naming the file.
			for (DisplayType t : DisplayType.values()) {
				File schemeFile = new File(Main.resourcesPath, "scheme-" + t.getId() + ".xml");
				if (schemeFile.exists()) {
					try {
						JAXBContext jc = JAXBContext.newInstance(XmlScheme.class);
						Unmarshaller unmarshaller = jc.createUnmarshaller();
						XmlScheme xml = (XmlScheme) unmarshaller.unmarshal(schemeFile);
						xml.retainConstants(config.getRunMode());
						schemes.put(t, xml);
					} catch (JAXBException e) {
						throw new ConfigurationException("Error loading file " + schemeFile, e);
					}
				} else {
					schemes.put(t, new XmlScheme());
				}
			}
			// Recursion starts from each root category and must run after the map is complete,
			// because it calls setParentScheme on map values.
			for (DisplayType t : DisplayType.values()) {
				if (t.getParent() == null) {
					processChildSchemes(t);
				}
			}
		} finally {
			// In finally, so the step added in preStartModule is consumed even when loading fails.
			if (progress != null) {
				progress.stepIt();
			}
		}
	}
	
	/**
	 * Returns null until startModule has filled the map.
	 */
	public static XmlScheme getCurrentScheme() {
		return instance.schemes.get(instance.displayType);
	}
	
	/**
	 * Depth-first: each direct child of displayType gets this scheme as its parent, then that
	 * child's own children are linked.
	 */
	private void processChildSchemes(DisplayType displayType) {
		for (DisplayType t : DisplayType.values()) {
			if (t.getParent() == displayType) {
				schemes.get(t).setParentScheme(schemes.get(displayType));
				processChildSchemes(t);
			}
		}
	}
	
	/**
	 * A cached id is returned without touching the file system; a missing file throws, and a read
	 * error is logged and rethrown without its cause.
	 */
	public synchronized BufferedImage loadImage(String id) throws UiSchemeErrorException {
		if (uiImgCache.containsKey(id)) {
			return uiImgCache.get(id);
		}
		
		File f = locateImage(id);
		if (f == null) {
			throw new UiSchemeErrorException("Image file with id " + id + " doesn't exist");
		}
		try {
			BufferedImage img = ImageIO.read(f);
			uiImgCache.put(id, img);
			return img;
		} catch (IOException e) {
			Main.logger.error("Error in UI scheme", e);
			throw new UiSchemeErrorException("Couldn't load image file " + f.getPath() + ": " + e.getMessage());
		}
	}
	
	/**
	 * Returns the base image and then the two suffixed variants; a missing variant falls back to
	 * the base and is cached under its own id. Example: with only btn.png present, btn_d and btn_p
	 * both map to the btn image.
	 */
	public synchronized BufferedImage[] loadImage3(String id) throws UiSchemeErrorException {
		BufferedImage[] result = new BufferedImage[3];
		BufferedImage defImg = null;
		for (int i=0; i<img3stSfx.length; i++) {
			String idSfx = id + img3stSfx[i];
			File f = locateImage(idSfx);
			// locateImage runs even for cached ids, so the base file must still exist on disk on
			// every call.
			if (i == 0 && f == null) {
				throw new UiSchemeErrorException("Image file with id " + id + " doesn't exist");
			}
			BufferedImage img = uiImgCache.get(idSfx);
			if (img == null) {
				if (f == null) {
					img = defImg;
				} else {
					try {
						img = ImageIO.read(f);
					} catch (IOException e) {
						throw new UiSchemeErrorException("Couldn't load image file " + f.getPath() + ": " + e.getMessage());
					}
				}
				uiImgCache.put(idSfx, img);
			}
			result[i] = img;
			if (i == 0) {
				// Captured at index 0 so that later missing variants can reuse it.
				defImg = img;
			}
		}
		return result;
	}
	
	/**
	 * Tries the current category's directory under resourcesPath first, then each parent's, and
	 * returns the first id.png found, or null.
	 */
	private File locateImage(String id) {
		for (DisplayType t = displayType; t != null; t = t.getParent()) {
			File f = new File(new File(Main.resourcesPath, t.getId()), id + ".png");
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}

	@Override
	public void stopModule() {
	}
	
	/**
	 * Schemes are collected from most generic to most specific, so a later put lets a specific
	 * panel replace a generic one with the same id. The result order follows the HashMap.
	 */
	public static Collection<XmlPanel> getPanels() {
		List<XmlScheme> chain = new ArrayList<>();
		for (DisplayType t = instance.displayType; t != null; t = t.getParent()) {
			if (instance.schemes.containsKey(t)) {
				chain.add(instance.schemes.get(t));
			}
		}
		Collections.reverse(chain);
		Map<String, XmlPanel> result = new HashMap<String, XmlPanel>();
		for (XmlScheme scheme : chain) {
			if (scheme.getPanels() != null) {
				for (XmlPanel p : scheme.getPanels()) {
					result.put(p.getId(), p);
				}
			}
		}
		return result.values();
	}
	
	public static Collection<XmlUiModel> getModels() {
		// Models come only from the normal category's scheme, whatever display was detected.
		return instance.schemes.get(DisplayType.normal).getModels();
	}
	
	public static XmlPanel getPanel(String id) {
		return instance.getObject(PanelSearcher.instance, id);
	}
	
	public static XmlFont getFont(String id) {
		return instance.getObject(FontSearcher.instance, id);
	}
	
	/**
	 * The current category is searched first, then each parent; the first non-null match wins, and
	 * otherwise the searcher's type name goes into the thrown message.
	 */
	private <T> T getObject(SchemeSearcher<T> searcher, String id) throws UiSchemeErrorException {
		for (DisplayType t = displayType; t != null; t = t.getParent()) {
			XmlScheme scheme = schemes.get(t);
			if (scheme != null) {
				T r = searcher.search(scheme, id);
				if (r != null) {
					return r;
				}
			}
		}
		throw new UiSchemeErrorException("Object " + searcher.type + " with id " + id + " not found");
	}
	
	/**
	 * Lets getObject share one parent-chain walk for panels and fonts; type is used only in the
	 * not-found message.
	 */
	private static abstract class SchemeSearcher<T> {
		
		private String type;
		
		protected SchemeSearcher(String type) {
			this.type = type;
		}
		
		public abstract T search(XmlScheme scheme, String id);
 	}
	
	private static class PanelSearcher extends SchemeSearcher<XmlPanel> {

		/**
		 * A single shared instance; it holds no state besides its type name.
		 */
		public static PanelSearcher instance = new PanelSearcher();
		
		public PanelSearcher() {
			super("panel");
		}

		@Override
		public XmlPanel search(XmlScheme scheme, String id) {
			return scheme.findPanel(id);
		}
	}
	
	private static class FontSearcher extends SchemeSearcher<XmlFont> {

		public static FontSearcher instance = new FontSearcher();
		
		public FontSearcher() {
			super("font");
		}

		@Override
		public XmlFont search(XmlScheme scheme, String id) {
			return scheme.findFont(id);
		}
	}
	
}
