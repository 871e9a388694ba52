/*
 * Builds a scrolling Swing form for editing the custom banner section of an XmlConfiguration, plus
 * two shop settings, and writes the edits back. The constructor wraps innerPanel in a scroll pane
 * and then calls addBannerConfigPanel. That method creates every input widget and prefills it from
 * getConfig().getBanner() or getShop(), falling back to fixed defaults when either section is
 * null. The widgets are kept in fields so that saveChanges can later read them and build a fresh
 * XmlCustomBanner that replaces the old one. Colors are edited on a live preview panel whose own
 * colors are the stored state, and FileTypeUtils supplies the extension checks behind the file
 * chooser filters.
 */
package net.garvetra.tso.config.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlCustomBanner;
import net.garvetra.tso.core.localization.TextResources;

/**
 * Passes the title key and the configuration to ConfigPanel; getConfig() supplies the values shown
 * at load, while saveChanges writes into the configuration it is given.
 */
public class CustomBannerConfig extends ConfigPanel {
    private static final long serialVersionUID = 1L;

    private JCheckBox isEnabled;

    private JTextField textBannerTextRow1;
    private JSpinner spinText1Size;
    private JTextField textBannerTextRow2;
    private JSpinner spinText2Size;
    private JTextField textBannerTextRow3;
    private JSpinner spinText3Size;
    private JTextField textBannerMediaUrl;
    private JTextField textBannerBtnText;
    private JSpinner spinSliderWaitingStart;
    private JCheckBox isMediaVideo;
    private JCheckBox isMediaGif;
    private JCheckBox isFullScreenVideo;
    private JCheckBox enableScreenSaver;
    private JSpinner spinInactivePeriodicity;
    /**
     * The preview label and button widgets hold the chosen colors themselves; saveChanges reads
     * their foreground and background, and no other field keeps those colors between load and
     * save.
     */
    JLabel text13;
    JLabel text2;
    JPanel panelView;
    JButton testGoBtton;
    private JTextField middlePicture;
    private JTextField backgroundPicture;
    private JSpinner spinLetterSpeed;
    private JScrollPane scrollPane;
    private JPanel innerPanel;

    /**
     * The form is taller than the window, so innerPanel sits in a scroll pane whose vertical bar
     * is always shown.
     */
    protected CustomBannerConfig(XmlConfiguration config) {
        super("titles.custom_banner", config);
        setLayout(new BorderLayout());

        innerPanel = new JPanel(new MigLayout("aligny top, wmax 500, h 80%"));
        scrollPane = new JScrollPane(innerPanel);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        add("Center", scrollPane);

        // Must run after innerPanel is created, since every section is added to it or to panels
        // inside it.
        addBannerConfigPanel();
    }

    private void addBannerConfigPanel() {
        JPanel bannerConfigPanel = new JPanel(new MigLayout("gapx 5"));
        innerPanel.add(bannerConfigPanel, "w 100%, growx, aligny top, wrap");

        bannerConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
                Configurator.getString("captions.banner_config")));

        // With no banner section the banner starts enabled.
        isEnabled = new JCheckBox(Configurator.getString("captions.enabled.banner"), getConfig().getBanner() == null ? true : getConfig().getBanner().isEnabled());
        bannerConfigPanel.add(isEnabled, "wrap");

        //texting data
        JPanel textPanel = new JPanel(new MigLayout("gapx 5, ins 2", "[50%][50%]", ""));
        textPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
                Configurator.getString("captions.text_config")));

        JPanel textEditsPanel = new JPanel(new MigLayout("gapx 5, ins 2"));
        textEditsPanel.add(new JLabel(Configurator.getString("captions.subheader_text")), "");
        textEditsPanel.add(new JLabel("Size"), "wrap");

        textBannerTextRow1 = new JTextField(80);
        // Each row field gets a ShopConfigPanel.JTextFieldLimit document built with 60;
        // setDocument runs before any setText, so the loaded text goes through that document.
        textBannerTextRow1.setDocument(new ShopConfigPanel.JTextFieldLimit(60));
        textBannerTextRow2 = new JTextField(80);
        textBannerTextRow2.setDocument(new ShopConfigPanel.JTextFieldLimit(60));
        textBannerTextRow3 = new JTextField(80);
        textBannerTextRow3.setDocument(new ShopConfigPanel.JTextFieldLimit(60));

        // Only non-null stored texts are copied; otherwise the row fields stay empty.
        if (getConfig().getBanner() != null) {
            if (getConfig().getBanner().getText1() != null) {
                textBannerTextRow1.setText(getConfig().getBanner().getText1());
            }

            if (getConfig().getBanner().getText2() != null) {
                textBannerTextRow2.setText(getConfig().getBanner().getText2());
            }

            if (getConfig().getBanner().getText3() != null) {
                textBannerTextRow3.setText(getConfig().getBanner().getText3());
            }
        }
       
        // Size spinners run from 15 to 150 in steps of 1, defaulting to 100 without a banner; a
        // stored size outside that range makes SpinnerNumberModel throw IllegalArgumentException
        // here.
        spinText1Size = new JSpinner(new SpinnerNumberModel(getConfig().getBanner() != null ? getConfig().getBanner().getText1Size() : 100, 15, 150, 1));
        spinText2Size = new JSpinner(new SpinnerNumberModel(getConfig().getBanner() != null ? getConfig().getBanner().getText2Size() : 100, 15, 150, 1));
        spinText3Size = new JSpinner(new SpinnerNumberModel(getConfig().getBanner() != null ? getConfig().getBanner().getText3Size() : 100, 15, 150, 1));
        
        textEditsPanel.add(textBannerTextRow1, "growx");
        textEditsPanel.add(spinText1Size, "growx, wrap");
        textEditsPanel.add(new JLabel(Configurator.getString("captions.subheader_hint")), "wrap");
        textEditsPanel.add(textBannerTextRow2, "growx");
        textEditsPanel.add(spinText2Size, "growx, wrap");
        textEditsPanel.add(textBannerTextRow3, "growx");
        textEditsPanel.add(spinText3Size, "growx, wrap");
        textPanel.add(textEditsPanel, "grow, w 50%");
        
        JPanel textSpeedPanel = new JPanel(new MigLayout("gapx 5, ins 2"));
        textSpeedPanel.add(new JLabel(Configurator.getString("captions.letter_speed") + ":"), "wrap");
        // Letter speed runs from 10 to 30000 in steps of 20, so from the default 200 the arrows
        // give 220, 240 and so on; the caption after it labels the unit.
        spinLetterSpeed = new JSpinner(new SpinnerNumberModel(getConfig().getBanner() != null ? getConfig().getBanner().getLetterSpeed() : 200, 10, 30000, 20));
        textSpeedPanel.add(spinLetterSpeed, "split 2");
        textSpeedPanel.add(new JLabel(Configurator.getString("captions.ms")), "wrap");                
        textPanel.add(textSpeedPanel, "grow, w 50%");
        
        bannerConfigPanel.add(textPanel, "wrap, growx");
        
        //images data
        JPanel picturesPanel = new JPanel(new MigLayout("gapx 5, ins 2", "[50%][50%]", ""));
        picturesPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
                Configurator.getString("captions.image_config")));
        
        //banner pictures
        JPanel mainPicturePanel = new JPanel(new MigLayout("gapx 5, ins 2"));
        // With no banner section the media is treated as video.
        isMediaVideo = new JCheckBox(Configurator.getString("captions.check_is_media_video"), 
                getConfig().getBanner() == null ? true : getConfig().getBanner().isMediaVideo());
        mainPicturePanel.add(isMediaVideo, "split 2, gap 5");
        
        // This lambda uses isFullScreenVideo and isMediaGif, which are assigned further down; that
        // works because it only runs on a click, after this method has finished. Ticking video
        // enables the full screen box and disables the gif box, unticking does the reverse, and
        // both boxes are cleared either way.
        isMediaVideo.addActionListener(e -> {
            isFullScreenVideo.setEnabled(isMediaVideo.isSelected());
            isFullScreenVideo.setSelected(false);
            
            isMediaGif.setEnabled(!isMediaVideo.isSelected());
            isMediaGif.setSelected(false);
        });
        
        isFullScreenVideo = new JCheckBox(Configurator.getString("captions.check_is_fullscreen"), 
                getConfig().getBanner() == null ? true : getConfig().getBanner().isFullScreenVideo());
        // At load the full screen box is enabled only when the video box is ticked.
        isFullScreenVideo.setEnabled(isMediaVideo.isSelected());
        mainPicturePanel.add(isFullScreenVideo, "wrap");
        
        // The gif box is loaded from isFullScreenGif and saveChanges writes it back through
        // setFullScreenGif.
        isMediaGif = new JCheckBox(Configurator.getString("captions.check_is_media_gif"), 
                getConfig().getBanner() == null ? false : getConfig().getBanner().isFullScreenGif());
        mainPicturePanel.add(isMediaGif, "wrap");
        
        // Ticking gif disables the video box and unticking enables it; in both cases the video and
        // full screen boxes are cleared.
        isMediaGif.addActionListener(e -> {
            isMediaVideo.setEnabled(!isMediaGif.isSelected());
            isMediaVideo.setSelected(false);
            isFullScreenVideo.setSelected(false);
        });
        
        mainPicturePanel.add(new JLabel(Configurator.getString("captions.url_for_media")), "wrap");
        textBannerMediaUrl = new JTextField(80);
        if (getConfig().getBanner() != null) {
            // A null stored URL shows as empty text; with no banner section the field is simply
            // left empty.
            textBannerMediaUrl.setText(getConfig().getBanner().getMediaUrl() != null ? getConfig().getBanner().getMediaUrl() : "");
        }
        mainPicturePanel.add(textBannerMediaUrl, "growx, split 2");
        JButton openMediaFile = new JButton("File");
        mainPicturePanel.add(openMediaFile, "wrap");
        mainPicturePanel.add(new JLabel(Configurator.getString("captions.banner_btn_text")), "wrap");
        textBannerBtnText = new JTextField(30);
        textBannerBtnText.setDocument(new ShopConfigPanel.JTextFieldLimit(30));
        if (getConfig().getBanner() != null) {
            // The TextResources caption is used only when a banner exists but has no button text;
            // with no banner the field stays empty, and saveChanges then stores Configurator's
            // captions.go.shopping instead.
            textBannerBtnText.setText(getConfig().getBanner().getButtonText() != null 
                    ? getConfig().getBanner().getButtonText() 
                            : TextResources.getString("captions.to.shopping"));
        }
        mainPicturePanel.add(textBannerBtnText, "growx");
        picturesPanel.add(mainPicturePanel, "growx, wmax 50%");
        
        //select picture
        JPanel pictureForBack = new JPanel(new MigLayout("gapx 5, ins 2"));
        pictureForBack.add(new JLabel(Configurator.getString("captions.url_for_middle")), "wrap");
        middlePicture = new JTextField(80);
        if (getConfig().getBanner() != null) {
            middlePicture.setText(getConfig().getBanner().getMiddlePictureUrl() != null ? getConfig().getBanner().getMiddlePictureUrl() : "");
        }
        pictureForBack.add(middlePicture, "growx, split 2");
        JButton openMiddleFile = new JButton("File");
        pictureForBack.add(openMiddleFile, "wrap");
        
        pictureForBack.add(new JLabel(Configurator.getString("captions.url_for_background")), "wrap");
        backgroundPicture = new JTextField(80);
        if (getConfig().getBanner() != null) {
            backgroundPicture.setText(getConfig().getBanner().getBackGroundPictureUrl() != null ? getConfig().getBanner().getBackGroundPictureUrl() : "");
        }
        pictureForBack.add(backgroundPicture, "growx, split 2");
        
        JButton openBackgroundFile = new JButton("File");
        pictureForBack.add(openBackgroundFile, "wrap");
        
        picturesPanel.add(pictureForBack, "growx, wmax 50%");
        
        bannerConfigPanel.add(picturesPanel, "growx, wrap");
                
        // One chooser is shared by the three File buttons, each of which sets its own filters
        // before opening it; the accept-all filter is turned off, so only those filters apply.
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(false);
        fc.setAcceptAllFileFilterUsed(false);

        FileFilter videoFilter = new FileFilter() {

            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can still browse into folders while the
                // filter hides other files.
                if (f.isDirectory()) {
                    return true;
                }

                // getExtension returns null for names without a usable extension, and
                // isCompatibleType answers false for null; for example "clip.MP4" gives "mp4",
                // which is in the video set.
                String type = FileTypeUtils.getExtension(f);
                return FileTypeUtils.isCompatibleType(type, FileTypeUtils.FileType.VIDEO);
            }

            @Override
            public String getDescription() {
                return "All videos";
            }
        };

        FileFilter imageFilter = new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }

                String type = FileTypeUtils.getExtension(f);
                return FileTypeUtils.isCompatibleType(type, FileTypeUtils.FileType.IMAGES);
            }

            @Override
            public String getDescription() {
                return "All images";
            }
        };
        
        FileFilter gifFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }

                String type = FileTypeUtils.getExtension(f);
                // isGif compares ignoring case and returns false for a null extension.
                return FileTypeUtils.isGif(type);
            }

            @Override
            public String getDescription() {
                return "All gifs";
            }
        };

        // Removing all three filters first resets whatever set the previous button left, so the
        // media button always offers exactly the video, image and gif filters.
        openMediaFile.addActionListener(e -> {
            fc.removeChoosableFileFilter(imageFilter);
            fc.removeChoosableFileFilter(videoFilter);
            fc.removeChoosableFileFilter(gifFilter);
            
            fc.addChoosableFileFilter(videoFilter);
            fc.addChoosableFileFilter(imageFilter);
            fc.addChoosableFileFilter(gifFilter);

            // The panel itself is the dialog parent; any result other than approve, including an
            // error, leaves the field unchanged and is logged as a cancel.
            int returnVal = fc.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                Main.logger.debug("Opening: " + file.getName() + ".");

                // The absolute path is stored, so the URL field may hold either a typed URL or a
                // local path.
                textBannerMediaUrl.setText(file.getAbsolutePath());
            } else {
                Main.logger.debug("Open command cancelled by user.");
            }
        });

        // The middle and background buttons leave only the image filter, so gifs and videos are
        // hidden in the chooser there.
        openMiddleFile.addActionListener(e -> {
            fc.removeChoosableFileFilter(imageFilter);
            fc.removeChoosableFileFilter(videoFilter);
            fc.removeChoosableFileFilter(gifFilter);

            fc.addChoosableFileFilter(imageFilter);

            int returnVal = fc.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                Main.logger.debug("Opening: " + file.getName() + ".");

                middlePicture.setText(file.getAbsolutePath());
            } else {
                Main.logger.debug("Open command cancelled by user.");
            }
        });

        openBackgroundFile.addActionListener(e -> {
            fc.removeChoosableFileFilter(imageFilter);
            fc.removeChoosableFileFilter(videoFilter);
            fc.removeChoosableFileFilter(gifFilter);

            fc.addChoosableFileFilter(imageFilter);

            int returnVal = fc.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                Main.logger.debug("Opening: " + file.getName() + ".");

                backgroundPicture.setText(file.getAbsolutePath());
            } else {
                Main.logger.debug("Open command cancelled by user.");
            }
        });

        //colors
        JPanel colorsPanel = new JPanel(new MigLayout("gapx 5, ins 2"));
        colorsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                Configurator.getString("captions.colors_config")));

        innerPanel.add(colorsPanel, "w 100%, growx, aligny top, wrap, span 2");

        panelView = new JPanel(new MigLayout("gapx 5, ins 2"));
        // Color.decode parses the stored "#rrggbb" text, so a malformed stored color makes it
        // throw NumberFormatException; without a banner, fixed defaults are used.
        panelView.setBackground(Color.decode(getConfig().getBanner() != null ? getConfig().getBanner().getBgColor() : "#f6f6f6"));

        // The preview label shows the first stored row; with no banner it shows placeholder text.
        text13 = new JLabel(getConfig().getBanner() != null ? getConfig().getBanner().getText1() : "Text row 1 and 3");
        text13.setForeground(Color.decode(getConfig().getBanner() != null ? getConfig().getBanner().getSubHeader1Color() : "#ffffff"));
        panelView.add(text13, "align center, wrap,  push");

        text2 = new JLabel(getConfig().getBanner() != null ? getConfig().getBanner().getText2() : "Text row 2");
        text2.setForeground(Color.decode(getConfig().getBanner() != null ? getConfig().getBanner().getSubHeader2Color() : "#5CBC4D"));
        panelView.add(text2, "align center, wrap 10,  push");

        testGoBtton = new JButton(getConfig().getBanner() != null ? getConfig().getBanner().getButtonText() : "Go button text");
        testGoBtton.setBackground(Color.decode(getConfig().getBanner() != null ? getConfig().getBanner().getButtonColor() : "#ffffff"));
        testGoBtton.setForeground(Color.decode(getConfig().getBanner() != null ? getConfig().getBanner().getBtnTextColor() : "#5CBC4D"));
        panelView.add(testGoBtton, "align center, wrap 10, grow, push");

        JPanel colorSettingPanel = new JPanel(new MigLayout("gapx 5, ins 2"));
        colorSettingPanel.add(new JLabel(Configurator.getString("captions.btn_color")), "wrap");
        JButton text13Color = new JButton(Configurator.getString("captions.text13_color"));
        // JColorChooser.showDialog returns null on cancel, and chosenOr then keeps the current
        // color; each dialog opens at a fixed initial color rather than the current one.
        text13Color.addActionListener(e -> text13.setForeground(chosenOr(JColorChooser.showDialog(text13Color, "1 and text color", Color.decode("#FFFFFF")), text13.getForeground())));
        colorSettingPanel.add(text13Color, "growx, wrap");
        JButton text2Color = new JButton(Configurator.getString("captions.text2_color"));
        text2Color.addActionListener(e -> text2.setForeground(chosenOr(JColorChooser.showDialog(text2Color, "2 text color", Color.decode("#5CBC4D")), text2.getForeground())));
        colorSettingPanel.add(text2Color, "growx, wrap");
        JButton btnColor = new JButton(Configurator.getString("captions.btn_color"));
        btnColor.addActionListener(e -> testGoBtton.setBackground(chosenOr(JColorChooser.showDialog(btnColor, "Go button color", Color.decode("#5CBC4D")), testGoBtton.getBackground())));
        colorSettingPanel.add(btnColor, "growx, wrap");
        JButton btnTextColor = new JButton(Configurator.getString("captions.btn_text_color"));
        btnTextColor.addActionListener(e -> testGoBtton.setForeground(chosenOr(JColorChooser.showDialog(btnTextColor, "Go button text color", Color.decode("#000001")), testGoBtton.getForeground())));
        colorSettingPanel.add(btnTextColor, "growx, wrap");
        JButton bgColor = new JButton(Configurator.getString("captions.bg_color"));
        bgColor.addActionListener(e -> panelView.setBackground(chosenOr(JColorChooser.showDialog(bgColor, "Background color", Color.decode("#f6f6f6")), panelView.getBackground())));
        colorSettingPanel.add(bgColor, "growx, wrap");

        colorsPanel.add(colorSettingPanel, "w 50%, grow");
        colorsPanel.add(panelView, "w 50%, grow");

        // Adding colorsPanel here moves it out of innerPanel, where it was added above, because a
        // Swing component has only one parent; it therefore ends up in bannerConfigPanel, below
        // the pictures section.
        bannerConfigPanel.add(colorsPanel, "growx, wrap");

        bannerConfigPanel.add(new JLabel(Configurator.getString("captions.start_slider_timeout") + ":"), "split 3");
        // This spinner, range 1 to 300 with default 10, is loaded from the shop's inactive
        // periodicity, and saveChanges writes it back there only when the configuration has a shop
        // section.
        spinSliderWaitingStart = new JSpinner(new SpinnerNumberModel(getConfig().getShop() != null ? getConfig().getShop().getInactivePeriodicity() : 10, 1, 300, 1));
        bannerConfigPanel.add(spinSliderWaitingStart, "");
        bannerConfigPanel.add(new JLabel(Configurator.getString("captions.minutes")), "wrap");
        
        // With no shop section the screen saver starts enabled.
        enableScreenSaver = new JCheckBox(Configurator.getString("captions.enable_screensaver"), getConfig().getShop() == null ? true : getConfig().getShop().isScreenSaverEnabled());
        bannerConfigPanel.add(enableScreenSaver, "wrap");

        bannerConfigPanel.add(new JLabel(Configurator.getString("captions.user_inactivity_period") + ":"), "split 3");
        // This spinner is loaded from the banner's slider timeout and saved back to it, using the
        // same 1 to 300 range.
        spinInactivePeriodicity = new JSpinner(new SpinnerNumberModel(getConfig().getBanner() != null ? getConfig().getBanner().getSliderTimeOut() : 10, 1, 300, 1));
        bannerConfigPanel.add(spinInactivePeriodicity, "");
        bannerConfigPanel.add(new JLabel(Configurator.getString("captions.minutes")), "wrap");
    }

    /**
     * Returns the chosen color unless it is null, which is how a cancelled color dialog is told
     * apart.
     */
    private static Color chosenOr(Color chosen, Color current) {
        return chosen != null ? chosen : current;
    }

    /**
     * Extension lookup for the file chooser filters; the sets hold lowercase names and TreeSet
     * lookups are case sensitive, which is why getExtension lowercases.
     */
    static class FileTypeUtils {
        private static Set<String> fileImageTypes = new TreeSet<>();
        private static Set<String> fileVideoTypes = new TreeSet<>();
        /**
         * Holds only "png", the sole extension the IMAGES_FOR_QR check accepts.
         */
        private static Set<String> fileImageForQRTypes = new TreeSet<>();
        
        static {
            fileImageTypes.add("jpeg");
            fileImageTypes.add("jpg");
            fileImageTypes.add("png");
            
            fileVideoTypes.add("mp4");
            fileVideoTypes.add("avi");
            fileVideoTypes.add("mpeg");
            
            fileImageForQRTypes.add("png");
        }
        
        public enum FileType {
            IMAGES,
            IMAGES_FOR_QR,
            VIDEO
        }
        
        /**
         * Checks whether an extension belongs to the set for the given kind, for example ("png",
         * IMAGES_FOR_QR) is true and ("jpg", IMAGES_FOR_QR) is false.
         */
        public static boolean isCompatibleType(String extension, FileType type) {
            // files without extension have a null extension, which TreeSet cannot look up
            if (extension == null) {
                return false;
            }

            switch (type) {
                case IMAGES:
                    return fileImageTypes.contains(extension);
                case IMAGES_FOR_QR:
                    return fileImageForQRTypes.contains(extension);
                case VIDEO:
                    return fileVideoTypes.contains(extension);
            }
            
            // Needed because Java does not treat a switch statement over an enum as exhaustive;
            // none of the three current kinds reaches it.
            return false;
        }
        
        /**
         * Kept apart from the sets because gifs have no FileType of their own.
         */
        public static boolean isGif(String type) {
            return "gif".equalsIgnoreCase(type);
        }
        
        /**
         * Returns "" for a null file but null when the name has no usable extension. The dot must
         * be neither first nor last: "Photo.JPG" gives "jpg", ".png" gives null, "video." gives
         * null, and "archive.tar.gz" gives "gz".
         */
        public static String getExtension(File f) {
            if (f == null) {
                return "";
            }
            
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            
            return ext;
        }
    }
    
    /**
     * Shop settings are written only when the given configuration has a shop section; the banner
     * is always rebuilt as a new object from the current widget values.
     */
    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        if (config.getShop() != null) {
            config.getShop().setScreenSaverEnabled(enableScreenSaver.isSelected());
            config.getShop().setInactivePeriodicity((Integer) spinSliderWaitingStart.getValue());
        }
        
        XmlCustomBanner banner = new XmlCustomBanner();
        banner.setEnabled(isEnabled.isSelected());
        // Row texts are trimmed, so surrounding spaces are never stored.
        banner.setText1(textBannerTextRow1.getText().trim());
        banner.setText2(textBannerTextRow2.getText().trim());
        banner.setText3(textBannerTextRow3.getText().trim());
        
        banner.setText1Size((Integer) spinText1Size.getValue());
        banner.setText2Size((Integer) spinText2Size.getValue());
        banner.setText3Size((Integer) spinText3Size.getValue());

        // The mask drops the alpha byte: a color whose getRGB is 0xFF5CBC4D becomes 0x5CBC4D and
        // is stored as "#5cbc4d", lowercase hex that Color.decode reads back at load.
        banner.setSubHeader1Color(String.format("#%06x", 0xFFFFFF & text13.getForeground().getRGB()));
        banner.setSubHeader2Color(String.format("#%06x", 0xFFFFFF & text2.getForeground().getRGB()));
        banner.setBgColor(String.format("#%06x", 0xFFFFFF & panelView.getBackground().getRGB()));
        banner.setBtnColor(String.format("#%06x", 0xFFFFFF & testGoBtton.getBackground().getRGB()));
        banner.setBtnTextColor(String.format("#%06x", 0xFFFFFF & testGoBtton.getForeground().getRGB()));
        // The empty check comes before trim, so whitespace-only text is saved as "" after
        // trimming, the same as an empty field.
        banner.setMediaUrl(!textBannerMediaUrl.getText().isEmpty() ? textBannerMediaUrl.getText().trim() : "");
        // Only a fully empty field gets the fallback caption; a field holding just spaces is
        // trimmed and stored as "".
        banner.setButtonText(!textBannerBtnText.getText().isEmpty() ? textBannerBtnText.getText().trim() : Configurator.getString("captions.go.shopping"));
        banner.setMiddlePictureUrl(!middlePicture.getText().isEmpty() ? middlePicture.getText().trim() : "");
        banner.setBackGroundPictureUrl(!backgroundPicture.getText().isEmpty() ? backgroundPicture.getText().trim() : "");
        banner.setLetterSpeed((Integer) spinLetterSpeed.getValue());
        banner.setSliderTimeOut((Integer) spinInactivePeriodicity.getValue());
        // The box states are saved as they stand, whether or not a box is currently enabled.
        banner.setMediaVideo(isMediaVideo.isSelected());
        banner.setFullScreenVideo(isFullScreenVideo.isSelected());
        banner.setFullScreenGif(isMediaGif.isSelected());

        // Replaces the whole banner section, so no banner value outside this form survives a save.
        config.setBanner(banner);
    }
}
