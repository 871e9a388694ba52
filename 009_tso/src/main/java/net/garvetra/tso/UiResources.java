/*
 * Detects the screen size when the class loads, picks a DisplayType and matching animated GIF
 * sizes, and in startModule registers bundled fonts and loads one XML scheme per display type,
 * linking each scheme to its parent's scheme. Lookups of panels, fonts and images then walk from
 * the detected type up through its parents, so a specific layout overrides or falls back to a
 * general one. Decoded images are cached by id under the instance lock. Scheme lookups depend on
 * startModule having run, and startModule needs config to be set.
 */
package net.garvetra.tso;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.config.jaxb.ui.XmlFont;
import net.garvetra.tso.config.jaxb.ui.XmlPanel;
import net.garvetra.tso.config.jaxb.ui.XmlScheme;
import net.garvetra.tso.config.jaxb.ui.XmlUiModel;
import net.garvetra.tso.core.PosConfiguration;
import net.garvetra.tso.core.ProgressWindow;
import net.garvetra.tso.core.ShopManager;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.utils.ShopInfoHelper;

public class UiResources implements AppModule {

    /**
     * Created eagerly during class initialization, so screen detection and GIF loading happen the
     * first time the class is used.
     */
    private static UiResources instance = new UiResources();
    /**
     * Filled by startModule with an entry for every DisplayType, using an empty XmlScheme where no
     * file exists, so parent linking never meets a missing key.
     */
    private Map<DisplayType, XmlScheme> schemes;
    /**
     * Keyed by image id including any state suffix; accessed only inside the synchronized load
     * methods.
     */
    private Map<String, BufferedImage> uiImgCache;

    @UiAutowire private ProgressWindow progress;
    /**
     * Read in startModule for the run mode and basket position, and in getGridConfig, so it must
     * be set before those calls.
     */
    @UiAutowire private PosConfiguration config;
    public DisplayType displayType;
    public int displayWidth;
    public int displayHeight;

    /**
     * Taken once in the constructor, so it does not follow later changes to the public displayType
     * field.
     */
    private static boolean isCurrentViewVertical;

    private static ImageIcon coffeeVideoGif;
    private static ImageIcon terminalGif;
    private boolean isNotWindows = true;

    private UiResources() {
        schemes = new HashMap<>();
        uiImgCache = new HashMap<>();

        // Both properties must be set to override detection; if only one is set, the size comes
        // from the screen device.
        if (System.getProperty("screen.width") != null && System.getProperty("screen.height") != null) {
            this.displayWidth = Integer.parseInt(System.getProperty("screen.width"));
            this.displayHeight = Integer.parseInt(System.getProperty("screen.height"));
        } else {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            // screen.device picks a device by index; an index at or beyond the device count keeps
            // the default device.
            if (System.getProperty("screen.device") != null) {
                int n = Integer.parseInt(System.getProperty("screen.device"));
                GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                if (n < devices.length) device = devices[n];
            }

            this.displayWidth = device.getDefaultConfiguration().getBounds().width;
            this.displayHeight = device.getDefaultConfiguration().getBounds().height;
        }

        // Must come before the display-type choice, because the portrait branch calls
        // isNotWindows().
        isNotWindows = !System.getProperty("os.name").toLowerCase().contains("windows");

        URL coffeeImgUrl = null;
        URL terminalImgUrl = null;
        // Landscape or square screens are classified by height, portrait ones by width. For
        // example, 1280x800 is normal8x5, because it is tested before the height rule that would
        // otherwise give wideLoRes; 1366x768 is wideLoRes, 1280x1024 is normalLoRes, 1920x1080 is
        // wide and 2560x1440 is wideHiRes.
        if (displayWidth >= displayHeight) {
            if ((displayHeight == 800) && (displayWidth == 1280)) {
                displayType = DisplayType.normal8x5;
                coffeeImgUrl = getClass().getResource("/coffee_500.gif");
                terminalImgUrl = getClass().getResource("/terminal_540.gif");
            } else if (displayHeight <= 1024) {
                displayType = isWide(displayWidth, displayHeight) ? DisplayType.wideLoRes : DisplayType.normalLoRes;
                coffeeImgUrl = getClass().getResource("/coffee_500.gif");
                terminalImgUrl = getClass().getResource("/terminal_540.gif");
            } else if (displayHeight <= 1200) {
                displayType = isWide(displayWidth, displayHeight) ? DisplayType.wide : DisplayType.normal;
                coffeeImgUrl = getClass().getResource("/coffee_600.gif");
                terminalImgUrl = getClass().getResource("/terminal_675.gif");
            } else {
                displayType = isWide(displayWidth, displayHeight) ? DisplayType.wideHiRes : DisplayType.normalHiRes;
                coffeeImgUrl = getClass().getResource("/coffee_800.gif");
                terminalImgUrl = getClass().getResource("/terminal_800.gif");
            }
        } else {
            // In portrait, 768x1366 gives vertLoRes, 720x1280 on a non-Windows OS gives
            // vertLoResRpi, and 1080x1920 gives vert.
            if (displayWidth <= 1024) {
                displayType = DisplayType.vertLoRes;
                coffeeImgUrl = getClass().getResource("/coffee_500.gif");
                terminalImgUrl = getClass().getResource("/terminal_540.gif");
                if (isNotWindows() && (displayWidth <= 720)) {
                    displayType = DisplayType.vertLoResRpi;
                }
            }
            else {
                displayType = DisplayType.vert;
                coffeeImgUrl = getClass().getResource("/coffee_800.gif");
                terminalImgUrl = getClass().getResource("/terminal_800.gif");
            }
        }

        // Every branch above sets both URLs; the icons are static and sized for the screen of the
        // single instance.
        coffeeVideoGif = new ImageIcon(coffeeImgUrl);
        terminalGif = new ImageIcon(terminalImgUrl);

        isCurrentViewVertical = isVerticalDisplayView();

        Main.logger.debug("Screen resolution {}x{}", displayWidth, displayHeight);
    }


    /**
     * Wide means an aspect ratio above 1.35: 1366/768 is about 1.78, so it is wide, while
     * 1280/1024 is 1.25, so it is not.
     */
    private boolean isWide(int w, int h) {
        return ((double)w / h > 1.35);
    }


    public static UiResources getInstance() {
        return instance;
    }

    /**
     * Reads the vertical grid layout from config on each call and returns it as a Point, with
     * columns in x and rows in y.
     */
    public Point getGridConfig(){
        Point gridConfig = new Point();
        gridConfig.x = config.getVGridView().getColumns();
        gridConfig.y = config.getVGridView().getRows();
        return gridConfig;

    }

    /**
     * True for vert and for its direct children vertLoRes and vertLoResRpi.
     */
    public boolean isVerticalDisplayView() {
        return displayType == DisplayType.vert || displayType.getParent() == DisplayType.vert;
    }

    public static boolean isCurrentViewVertical() {
        return isCurrentViewVertical;
    }

    /**
     * Covers only the landscape low-resolution types; the small portrait types have their own
     * checks below.
     */
    public boolean isDisplaySmall() {
        return displayType == DisplayType.normalLoRes || displayType == DisplayType.normal8x5 || displayType == DisplayType.wideLoRes;
    }

    public boolean isDisplayVerticalSmall() {
        return displayType == DisplayType.vertLoRes;
    }

    public boolean isSmallRpiWindow() { return displayType == DisplayType.vertLoResRpi; }

    /**
     * Adds the one progress step that startModule completes in its finally block.
     */
    @Override
    public void preStartModule() {
        if (progress != null) {
            progress.addSteps(1);
        }
    }

    @Override
    public void startModule() throws ConfigurationException {
        Main.logger.info("Loading XML scheme...");
        if (progress != null) {
            progress.setProgressText(this, TextResources.getString("progress.load_schema"));
        }

        Main.logger.info("Display resolution is {} ({}x{})", displayType, displayWidth, displayHeight);

        // Font errors are only logged, so startup continues; a file that fails to load skips the
        // registrations after it in this block.
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(Main.resourcesPath + "/opensans.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(Main.resourcesPath + "/NotoSans-Bold_4.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(Main.resourcesPath + "/NotoSans-Regular_3.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(Main.resourcesPath + "/BebasNeue Bold.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(Main.resourcesPath + "/BebasNeue Regular.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(Main.resourcesPath + "/VarelaRound-Regular_1.ttf")));
            ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, new File(Main.resourcesPath + "/SimSun.ttf")));
            System.out.println(Arrays.toString(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        } catch (IOException e) {
            Main.logger.error("Error registering fonts", e);
        } catch (FontFormatException e) {
            Main.logger.error("Error registering fonts", e);
        }

        try {

            // For each type, scheme-<id>.xml in the resources folder is parsed and then trimmed by
            // retainConstants for the run mode and the basket position; a JAXB error stops the
            // whole load as a ConfigurationException.
            for (DisplayType t : DisplayType.values()) {
                File schemeFile = new File(Main.resourcesPath, "scheme-" + t.getId() + ".xml");
                if (schemeFile.exists()) {
                    try {
                        JAXBContext jc = JAXBContext.newInstance(net.garvetra.tso.config.jaxb.ui.XmlScheme.class);
                        Unmarshaller unmarshaller = jc.createUnmarshaller();
                        XmlScheme xml = (XmlScheme) unmarshaller.unmarshal(schemeFile);
                        xml.retainConstants(config.getRunMode());
                        xml.retainConstants(config.isBasketBottom());
                        schemes.put(t, xml);

                    } catch (JAXBException e) {
                        throw new ConfigurationException("Error loading file " + schemeFile, e);
                    }
                } else {
                    schemes.put(t, new XmlScheme());
                }
            }

            // Linking starts from each root, and normal is the only one, then recurses so every
            // scheme gets its parent's scheme; it needs the map already filled by the loop above.
            for (DisplayType t : DisplayType.values()) {
                if (t.getParent() == null) {
                    processChildSchemes(t);
                }
            }
        } finally {
            // Runs even when loading fails, so the step added in preStartModule is always
            // completed.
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
     * Walks the DisplayType tree depth first: for each child of the given type it sets the child's
     * parent scheme and then descends, so normal links normalLoRes and then normal8x5 beneath it.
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
     * Finds the PNG through locateImage and caches the decoded image. An unknown id or an
     * unreadable file raises UiSchemeErrorException; failures are not cached, so the next call
     * tries again.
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
     * Caches the three-state arrays by base id, separately from the per-file cache.
     */
    private Map<String, BufferedImage[]> uiImgArrCache = new HashMap<>();
    /**
     * State suffixes in array order: base, then _d, then _p.
     */
    private static final String[] img3stSfx = new String[]{"", "_d", "_p"};

    /**
     * Returns the images in the order base, _d, _p. The base image is required, and a missing
     * state file falls back to the base image. That fallback is also stored in uiImgCache under
     * the suffixed id, so a later loadImage of that id returns the base image.
     */
    public synchronized BufferedImage[] loadImage3(String id) throws UiSchemeErrorException {
        BufferedImage[] result = uiImgArrCache.get(id);
        if (result != null) {
            return result;
        }
        result = new BufferedImage[3];
        BufferedImage defImg = null;
        for (int i = 0; i < img3stSfx.length; i++) {
            String idSfx = id + img3stSfx[i];
            File f = locateImage(idSfx);
            // The base must exist, because it is the image the missing states fall back to.
            if (i==0 && f == null) {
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
            if (i==0) {
                defImg = img;
            }
        }

        uiImgArrCache.put(id, result);
        return result;

    }


    /**
     * Looks for <id>.png in the folder of the detected type, then in each ancestor's folder; for
     * wideLoRes that is wldpi, then ldpi, then mdpi. Returns null if no file is found.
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
     * Merges the panels of every scheme along the chain into one map keyed by panel id; the order
     * of the result follows the HashMap, not the scheme files.
     */
    public static Collection<XmlPanel> getPanels() {
        List<XmlScheme> chain = new ArrayList<>();
        for (DisplayType t = instance.displayType; t != null; t = t.getParent()) {
            if (instance.schemes.containsKey(t)) {
                chain.add(instance.schemes.get(t));
            }
        }
        // Reversing the list puts the root first, so more specific schemes overwrite panels with
        // the same id; for normalLoRes, a panel in ldpi replaces the one in mdpi.
        Collections.reverse(chain);
        Map<String, XmlPanel> result = new HashMap<>();
        for (XmlScheme scheme : chain) {
            if (scheme.getPanels() != null) {
                for (XmlPanel p : scheme.getPanels()) {
                    result.put(p.getId(), p);
                }
            }
        }
        return result.values();
    }


    /**
     * Models come only from the normal scheme, whatever display type was detected.
     */
    public static Collection<XmlUiModel> getModels() {
        return instance.schemes.get(DisplayType.normal).getModels();
    }


    public static XmlPanel getPanel(String id) {
        return getPanel(id, instance.displayType);
    }

    /**
     * Lets a caller resolve a panel through the chain of a display type other than the detected
     * one.
     */
    public static XmlPanel getPanel(String id, DisplayType displayType) {
        return instance.getObject(PanelSearcher.instance, id, displayType);
    }

    public static XmlFont getFont(String id) {
        return instance.getObject(FontSearcher.instance, id);
    }


    /**
     * Returns the first non-null result while walking from displayType up through its parents. The
     * searcher's type string appears only in the not-found message.
     */
    public <T> T getObject(SchemeSearcher<T> searcher, String id, DisplayType displayType) throws UiSchemeErrorException {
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

    public <T> T getObject(SchemeSearcher<T> searcher, String id) throws UiSchemeErrorException {
        return getObject(searcher, id, displayType);
    }


    /**
     * Pulls one kind of object out of a single scheme; the stateless subclasses below are shared
     * singletons.
     */
    private static abstract class SchemeSearcher<T> {
        private String type;

        protected SchemeSearcher(String type) {
            this.type = type;
        }

        public abstract T search(XmlScheme scheme, String id);
    }

    private static class PanelSearcher extends SchemeSearcher<XmlPanel> {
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

    public static ImageIcon getCoffeeVideoGif() {
        return coffeeVideoGif;
    }

    public static ImageIcon getTerminalGif() {
        return terminalGif;
    }

    public boolean isNotWindows() {
        return isNotWindows;
    }

    /**
     * Loaded lazily; it stays null while no shop logo is set or after loading fails, so each such
     * call tries again.
     */
    BufferedImage logoImage = null;
    public BufferedImage getLogo(){
        if (logoImage == null) {
            // Passes shoplogo.png, a path relative to the working directory, together with the
            // shop logo value to ShopManager.loadPicture, then decodes that file. An IOException
            // is printed and the method returns null.
            ShopManager shopManager = Main.findService(ShopManager.class);

            if (ShopInfoHelper.getShopLogo() != null) {
                File logoImg = new File("shoplogo.png");
                try {
                    shopManager.loadPicture(logoImg, ShopInfoHelper.getShopLogo(), true);
                    logoImage = ImageIO.read(logoImg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return logoImage;
    }
}
