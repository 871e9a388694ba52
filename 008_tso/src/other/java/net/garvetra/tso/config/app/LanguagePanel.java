package net.garvetra.tso.config.app;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlLocale;

/**
 * Interface panel. Contains the list of interface languages and their properties,
 * as well as their order. Properties are language and country, and enabled status.
 * Language is selected from the list of all languages; disabled languages are moved
 * to the end of list. Country is selected from the comboBox.
 *
 */
public class LanguagePanel extends ConfigPanel {
    /**
     * List of available languages and their properties (locale, i.e. language/country, 
     * enabled status and list of available countries).
     */
    private DefaultListModel<LocaleWrapper> langModel = new DefaultListModel<>();
    /**
     * List of languages.
     */
    private JList<LocaleWrapper> listSelected;
    /**
     * Language of the selected locale in the list.
     */
    private JLabel labelLanguage;
    /**
     * List of available countries for the selected language.
     */
    private JComboBox<CountryWrapper> comboCountry;
    /**
     * Checkbox for enabling the selected language. 
     */
    private JCheckBox checkEnableLanguage;
    /**
     * Button "Move up" that moves the language one position up in the languages list.
     */
    private JButton btnMoveUp;
    /**
     * Button "Move down" that moves the language one position down inthe languages list.
     */
    private JButton btnMoveDown;
    /**
     * Constructor of {@link LanguagePanel}.
     * @param config  reference to the configuration XML jaxb object structure
     */
    public LanguagePanel(XmlConfiguration config) {
        // Enabled languages always form a prefix of langModel, in the order they are saved.
        // saveChanges, enableMoveButtons and the pull/push helpers all rely on this.
        super("titles.languages", config);
        listSelected = new JList<LocaleWrapper>(langModel);
        listSelected.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final LocaleRenderer localeRenderer = new LocaleRenderer();
        listSelected.setCellRenderer(new LocaleRenderer());
        listSelected.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                Rectangle r = listSelected.getCellBounds(listSelected.getSelectedIndex(), 
                    listSelected.getSelectedIndex());
                System.out.println(r);
                System.out.println(localeRenderer.checkSelected.getBounds());
            }
            
        });
        JPanel panelList = new JPanel(new MigLayout("fillx, ins 0"));
        panelList.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
            Configurator.getString("captions.avail_languages")));
        panelList.add(listSelected, "spanx 2, wrap, grow, pushy");
        add(panelList, "grow, w 50%, pushy");
        btnMoveUp = new JButton(new ImageIcon(getClass().getResource("/config/up.png")));
        panelList.add(btnMoveUp, "pushx, alignx right");
        btnMoveDown = new JButton(new ImageIcon(getClass().getResource("/config/down.png")));
        panelList.add(btnMoveDown, "gapx 40, pushx, alignx left");
        // Reads language.1, language.2, … and stops at the first missing index, so numbering in
        // the properties must have no gaps.
        for (int languageIndex = 1; ; ++languageIndex) {
            String langCode = mainProperties.getProperty("language." + languageIndex); //$NON-NLS-1$
            if (langCode != null) {
                List<String> countries = new ArrayList<>();
                // Countries come from country.<lang>.1, country.<lang>.2, … up to the first gap. A
                // language with no country entries is not listed at all. The first country becomes
                // its initial country.
                for (int countryIdx = 1; ; ++countryIdx) {
                    String countryCode = mainProperties.getProperty(
                        "country." + langCode + "." + countryIdx);  //$NON-NLS-1$   //$NON-NLS-2$  //$NON-NLS-3$
                    if (countryCode != null) {
                        countries.add(countryCode);
                    } else {
                        if (!countries.isEmpty()) {
                            langModel.addElement(new LocaleWrapper(false, langCode, countries.get(0), countries));
                        }
                        break;
                    }
                }
            } else {
                break;
            }
        }
        // With no locales in the configuration, the JVM default locale becomes the single
        // configured one, so the list never starts with nothing enabled.
        if (config.getLocales() == null || config.getLocales().isEmpty()) {
            XmlLocale mainLocale = new XmlLocale();
            mainLocale.setLanguage(Locale.getDefault().getLanguage());
            if (Locale.getDefault().getCountry() != null) {
                mainLocale.setCountry(Locale.getDefault().getCountry());
            }
            config.setLocales(new ArrayList<XmlLocale>());
            config.getLocales().add(mainLocale);
        }
        if (config.getLocales() != null && !config.getLocales().isEmpty()) {
            // Each configured language found in the list is moved to the next front position and
            // marked enabled. Configured languages end up in front, in saved order, and
            // unconfigured ones follow as disabled.
            int placedCount = 0;
            for (int localeIdx = 0; localeIdx < config.getLocales().size(); ++localeIdx) {
                XmlLocale xmlLocale = config.getLocales().get(localeIdx);
                for (int modelIdx = 0; modelIdx < langModel.size(); ++modelIdx) {
                    LocaleWrapper lw = langModel.get(modelIdx);
                    if (lw.getLanguage().equals(xmlLocale.getLanguage())) {
                        lw.setEnabled(true);
                        langModel.remove(modelIdx);
                        langModel.add(placedCount++, lw);
                        lw.setCountry(xmlLocale.getCountry());
                        break;
                    }
                }
            }
        }
        JPanel detailsPane = new JPanel(new MigLayout("fillx"));
        detailsPane.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), 
            Configurator.getString("captions.settings")));
        add(detailsPane, "grow, w 50%");
        checkEnableLanguage = new JCheckBox(Configurator.getString("captions.enable_language"));
        detailsPane.add(checkEnableLanguage, "wrap 20");
        detailsPane.add(new JLabel(Configurator.getString("captions.language")), "wrap");
        labelLanguage = new JLabel();
        detailsPane.add(labelLanguage, "wrap 20");
        detailsPane.add(new JLabel(Configurator.getString("captions.country")), "wrap");
        comboCountry = new JComboBox<>();
        detailsPane.add(comboCountry, "wrap");
        listSelected.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Clearing and refilling the combo fires itemStateChanged. Adding the first item
                // to an empty combo selects it, and that handler then writes that country into the
                // selected wrapper.
                comboCountry.removeAllItems();
                int index = listSelected.getSelectedIndex();
                if (index == -1) {
                    labelLanguage.setText(""); //$NON-NLS-1$
                    checkEnableLanguage.setEnabled(false);
                    comboCountry.setEnabled(false);
                    enableMoveButtons();
                } else {
                    checkEnableLanguage.setEnabled(true);
                    comboCountry.setEnabled(true);
                    LocaleWrapper selectedWrapper = langModel.get(index);
                    checkEnableLanguage.setSelected(selectedWrapper.isEnabled());
                    Locale locale = new Locale(selectedWrapper.getLanguage(), selectedWrapper.getCountry());
                    labelLanguage.setText(locale.getDisplayLanguage());
                    // The stored country is captured before the combo is refilled, because the
                    // first addItem overwrites it through the item listener. setSelectedItem below
                    // restores it when it is among the language's countries.
                    String selCountry = selectedWrapper.getCountry();
                    for (String country : selectedWrapper.getCountries()) {
                        CountryWrapper countryWrapper = new CountryWrapper(country);
                        comboCountry.addItem(countryWrapper);
                        if (countryWrapper.getCountry().equals(selCountry)) {
                            comboCountry.setSelectedItem(countryWrapper);
                        }
                    }
                    enableMoveButtons();
                }
            }
            
        });
        comboCountry.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events update the model. The DESELECTED events from removeAllItems
                // are ignored.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    int selIndex = comboCountry.getSelectedIndex();
                    if (selIndex != -1) {
                        CountryWrapper countryWrapper = comboCountry.getItemAt(selIndex);
                        int nLocale = listSelected.getSelectedIndex();
                        if (nLocale != -1) {
                            langModel.get(nLocale).setCountry(countryWrapper.getCountry());
                        }
                        listSelected.repaint();
                    }
                }
            }
            
        });
        checkEnableLanguage.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int nLocale = listSelected.getSelectedIndex();
                boolean sel = checkEnableLanguage.isSelected();
                // The wrapper's enabled flag is still the old value here. The pull/push helpers
                // count the enabled prefix including or excluding this item accordingly, and only
                // then is the flag flipped.
                if (checkEnableLanguage.isSelected()) {
                    pullUpLanguage(nLocale);
                } else {
                    pushDownLanguage(nLocale);
                }
                // The helpers may have moved the item and changed the selection, so the index is
                // read again.
                nLocale = listSelected.getSelectedIndex();
                langModel.get(nLocale).setEnabled(sel);
                // Moving the selection re-runs valueChanged, which sets the checkbox from the
                // wrapper's old flag. This restores the user's choice.
                checkEnableLanguage.setSelected(sel);
                enableMoveButtons();
                listSelected.repaint();
            }
            
        });
        btnMoveUp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int index = listSelected.getSelectedIndex();
                if (index > 0) {
                    swapLanguages(index, index - 1);
                }
                listSelected.repaint();
                enableMoveButtons();
            }
            
        });
        btnMoveDown.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int index = listSelected.getSelectedIndex();
                if (index < langModel.getSize() - 1) {
                    swapLanguages(index, index + 1);
                }
                listSelected.repaint();
                enableMoveButtons();
            }
            
        });
        // Selecting the first row runs the selection listener once, filling the details pane and
        // setting the move buttons.
        listSelected.setSelectedIndex(0);
    }
    /**
     * Moves language to the list of disabled languages. 
     * @param index  index of language to be disabled
     */
    protected void pushDownLanguage(int index) {
        // enabledCount is the length of the enabled prefix, which is also the index of the first
        // disabled language.
        int enabledCount;
        for (enabledCount = 0; enabledCount < langModel.getSize(); ++enabledCount) {
            if (!langModel.get(enabledCount).isEnabled()) {
                break;
            }
        }
        // A language at the first disabled position is already outside the enabled block.
        if (index == enabledCount) {
            return;
        }
        LocaleWrapper wrapper = langModel.get(index);
        langModel.remove(index);
        // The item sits inside the prefix, so after its removal the prefix is one shorter and the
        // item is placed at its end. Example: [A,B,C|D,E], disabling A gives [B,C,A,D,E]. A
        // becomes the first disabled once its flag is cleared.
        langModel.add(enabledCount - 1, wrapper);
        listSelected.setSelectedIndex(enabledCount - 1);
    }
    /**
     * Pull the selected language out the list of disabled languages to the list of enabled ones. 
     * Language is moved to the end of list of enabled languages.
     * @param index  index of language to be enabled
     */
    protected void pullUpLanguage(int index) {
        int enabledCount;
        for (enabledCount = 0; enabledCount < langModel.getSize(); ++enabledCount) {
            if (!langModel.get(enabledCount).isEnabled()) {
                break;
            }
        }
        // A language already at the first disabled position becomes the last enabled one without
        // moving.
        if (index == enabledCount) {
            return;
        }
        // When every language is already enabled there is no boundary to move to.
        if (enabledCount != langModel.getSize()) {
            LocaleWrapper wrapper = langModel.get(index);
            langModel.remove(index);
            // Example: [A,B,C|D,E], enabling E gives [A,B,C,E,D], making E the last enabled one.
            langModel.add(enabledCount, wrapper);
            listSelected.setSelectedIndex(enabledCount);
        }
    }
    /**
     * Swaps languages with the given indexes.
     * @param index1  index of one language
     * @param index2  index of the other language
     */
    protected void swapLanguages(int index1, int index2) {
        LocaleWrapper first = langModel.get(index1);
        LocaleWrapper second = langModel.get(index2);
        langModel.set(index1, second);
        langModel.set(index2, first);
        // Replacing elements with set does not move the selection, so it is made to follow the
        // moved item.
        if (listSelected.getSelectedIndex() == index1) {
            listSelected.setSelectedIndex(index2);
        }
    }
    /**
     * Enables buttons "Move up" and "Move down" if those actions can be applied to
     * the currently selected language (the one with maximum or minimum index can't).
     */
    protected void enableMoveButtons() {
        int index = listSelected.getSelectedIndex();
        if (index == -1) {
            btnMoveDown.setEnabled(false);
            btnMoveUp.setEnabled(false);
        } else {
            LocaleWrapper wrapper = langModel.get(index);
            // Disabled languages cannot be reordered. Their order is not saved.
            if (!wrapper.isEnabled()) {
                btnMoveDown.setEnabled(false);
                btnMoveUp.setEnabled(false);
            } else {
                btnMoveUp.setEnabled(index > 0);
                // Moving down is blocked at the end of the enabled prefix, so an enabled language
                // never moves below a disabled one.
                btnMoveDown.setEnabled(index < langModel.getSize() - 1 && langModel.get(index + 1).isEnabled());
            }
        }
    }
    /**
     * Saves changes made by user in the currently displayed panel.
     * If no language is enabled, a {@link ConfigurationException} is thrown.
     * Enabled locales are compiled to a list of jaxb objects ({@link XmlLocale}).
     * @param config  jaxb with the intended new configuration 
     * @throws ConfigurationException  if changes cannot be saved (no languages enabled) 
     */
    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        // Because enabled languages form a prefix, checking the first element is enough to know
        // whether any language is enabled.
        if (langModel.size() == 0 || !langModel.get(0).isEnabled()) {
            throw new ConfigurationException(Configurator.getString("msg.no_languages")); //$NON-NLS-1$
        }
        List<XmlLocale> locales = new ArrayList<XmlLocale>();
        // The loop stops at the first disabled language. List order becomes locale priority in the
        // configuration.
        for (int i = 0; i < langModel.size(); ++i) {
            if (!langModel.get(i).isEnabled()) {
                break;
            }
            XmlLocale xmlLocale = new XmlLocale();
            xmlLocale.setLanguage(langModel.get(i).getLanguage());
            xmlLocale.setCountry(langModel.get(i).getCountry());
            locales.add(xmlLocale);
        }
        config.setLocales(locales);
    }
    /**
     * Renderer of a language item (an element of the list of languages) of {@link LanguagePanel}.
     * Contains checkbox for enabling/disabling the language accompanied with its flag icon, 
     * the language name and country name. Implements {@link ListCellRenderer} interface.
     *
     */
    public static class LocaleRenderer implements ListCellRenderer<LocaleWrapper> {
        /**
         * Main component of the renderer.
         */
        private JPanel component = new JPanel(new MigLayout("fillx, gap 5")); //$NON-NLS-1$
        /**
         * Flag icon of the country.
         */
        private JLabel labelFlag = new JLabel();
        /**
         * Checkbox for enabling/disabling the language.
         */
        private JCheckBox checkSelected = new JCheckBox();
        /**
         * Label of the language of the locale.
         */
        private JLabel labelLanguage = new JLabel();
        /**
         * Label of the country of the locale.
         */
        private JLabel labelCountry = new JLabel();
        
        public LocaleRenderer() {
            // With a null background the checkbox shows the panel's background, including the
            // selection colour.
            checkSelected.setBackground(null);
            component.add(checkSelected, "aligny center, spany 2");
            // A fixed flag cell keeps the text columns aligned whether or not a flag image exists.
            component.add(labelFlag, "w 61!, h 37!, spany 2");
            component.add(new JLabel(Configurator.getString("captions.language") + ":"));
            component.add(labelLanguage, "pushx, alignx left, wrap");
            component.add(new JLabel(Configurator.getString("captions.country") + ":"));
            component.add(labelCountry, "pushx, alignx left, wrap");
        }
        
        @Override
        public Component getListCellRendererComponent(
            JList<? extends LocaleWrapper> list, 
            LocaleWrapper value, 
            int index, boolean isSelected,
            boolean cellHasFocus) 
        {
            if (value.getFlag() != null) {
                labelFlag.setIcon(value.getFlag());
            } else {
                labelFlag.setIcon(null);
            }
            checkSelected.setSelected(value.isEnabled());
            Locale locale = new Locale(value.getLanguage(), value.getCountry());
            labelLanguage.setText(locale.getDisplayLanguage());
            labelCountry.setText(locale.getDisplayCountry());
            if (isSelected) {
                component.setBackground(list.getSelectionBackground());
            } else {
                component.setBackground(null);
            }
            if (cellHasFocus) {
                component.setBorder(new LineBorder(Color.black, 1));
            } else {
                // A one-pixel empty border matches the focus line border, so the content does not
                // shift when focus moves.
                component.setBorder(new EmptyBorder(1, 1, 1, 1));
            }
            return component;
        }
    }
    /**
     * Item of the list of languages for {@link LanguagePanel}. Properties are as follows:
     * <br>enabled status, i.e. whether the language is chosen to be available for user;
     * <br>language;
     * <br>country (automatically transformed to a {@link Locale} via 
     * {@link Locale#Locale(String, String) new Locale(language, country)} 
     * <br>list of countries (for selection of a country in combobox by user)
     * <br>flag icon of the language
     *
     */
    public static class LocaleWrapper {
        /**
         * Enabled status, i.e. whether the language is chosen to be available for user.
         * If enabled, language is included in the list of enabled languages.
         */
        private boolean enabled;
        /**
         * Language.
         */
        private String language;
        /**
         * Country, to be transformed to a {@link Locale} via 
         * {@link Locale#Locale(String, String) new Locale(language, country)} 
         */
        private String country;
        /**
         * List of available countries of the language.
         */
        private List<String> countries;
        /**
         * Flag icon of the language.
         */
        private Icon flag;
        /**
         * Constructor of {@link LocaleWrapper}. Loads the flag icon from file
         * &lt;resources path&gt;/mdpi/icon_lang_NN.png, where NN is language.
         * @param enabled  enabled status (whether or not use the language for the application)
         * @param language  language 
         * @param country  country
         * @param countries  list of available countries for the language
         */
        public LocaleWrapper(boolean enabled, String language, String country, List<String> countries) {
            this.enabled = enabled;
            this.language = language;
            this.country = country;
            // The list is kept by reference, not copied.
            this.countries = countries;
            // Loads <resourcesPath>/mdpi/icon_lang_<language>.png. If reading fails, flag stays
            // null and the renderer shows no icon.
            try {
                flag = new ImageIcon(ImageIO.read(new File(new File(Main.resourcesPath, 
                    "mdpi"), "icon_lang_" + language + ".png")));  //$NON-NLS-1$  //$NON-NLS-2$
            } catch (IOException e) {
                // can't load flag picture
            }
        }
        /**
         * Returns value of {@link #enabled} property.
         * @return value of {@link #enabled} property
         */
        public boolean isEnabled() {
            return enabled;
        }
        /**
         * Returns value of {@link #language} property.
         * @return value of {@link #language} property
         */
        public String getLanguage() {
            return language;
        }
        /**
         * Returns value of {@link #country} property.
         * @return value of {@link #country} property
         */
        public String getCountry() {
            return country;
        }
        /**
         * Returns value of {@link #countries} property.
         * @return value of {@link #countries} property
         */
        public List<String> getCountries() {
            return countries;
        }
        /**
         * Sets value of {@link #enabled} property to the given value.
         * @param enabled new value of {@link #enabled} property
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        /**
         * Sets value of {@link #language} property to the given value.
         * @param language new value of {@link #language} property
         */
        public void setLanguage(String language) {
            this.language = language;
        }
        /**
         * Sets value of {@link #country} property to the given value.
         * @param country new value of {@link #country} property
         */
        public void setCountry(String country) {
            this.country = country;
        }
        /**
         * Returns value of {@link #flag} property.
         * @return value of {@link #flag} property
         */
        public Icon getFlag() {
            return flag;
        }
    }
    /**
     * Country, used as an item of combobox with available countries.
     *
     */
    private static class CountryWrapper {
        /**
         * Country.
         */
        private String country;
        /**
         * Displayed name of the country. It is taken as a "display country" of a 
         * {@link Locale} with {@code Locale.getDefault().getLanguage()} and this country. 
         */
        private String dispName;
        
        /**
         * The country name is shown in the JVM default language, and toString supplies it as the
         * combo label.
         */
        public CountryWrapper(String country) {
            this.country = country;
            Locale l = new Locale(Locale.getDefault().getLanguage(), country);
            dispName = l.getDisplayCountry();
        }
        
        public String getCountry() {
            return country;
        }
        
        @Override
        public String toString() {
            return dispName;
        }
    }
}
