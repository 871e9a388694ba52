/*
 * Builds the promo offer settings screen and writes it back into the XML configuration. The
 * constructor fills a scrollable column with two bordered groups, the promo banner group and the
 * iBonus extra group, each seeded from the current configuration. A check box switches the banner
 * between a picture URL and a shop item picked from a filterable combo box, which is filled from
 * the available shop items in the terminal database. saveChanges validates whichever mode is
 * active, then stores the promo offer and a fresh iBonus extra block in the given configuration.
 */
package net.garvetra.tso.config.app;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlIBonusExtraConfig;
import net.garvetra.tso.config.jaxb.main.XmlPromoOffer;
import net.garvetra.tso.core.CurrencyManager;
import net.garvetra.tso.core.TerminalDatabase;
import net.garvetra.tso.ui.filteredcombobox.ComboBoxFilterDecorator;
import net.garvetra.tso.ui.filteredcombobox.CustomComboRenderer;
import net.garvetra.tso.ui.filteredcombobox.JComboBoxFilterMain;

public class PromoOfferConfigPanel extends ConfigPanel {
    private static final String SHOP_ITEM_COLUMNS = "si.id, si.offer_id, si.\"name\", si.price";
    private JScrollPane scrollPane;
    private JPanel innerPanel;
    private JTextField textRow1;    
    private JTextField textRow2;
    private JTextField textHeader;        
    private JCheckBox isJustPicture;    
    private JTextField textPictureUrl;
    private JComboBox <OfferItem> cbOffers;    
    private JTextField iBonusUrlForQR;
    private JTextField iBonusText1Row1;
    private JTextField iBonusText1Row2;
    private JSpinner iBonusGift;    

    protected PromoOfferConfigPanel(XmlConfiguration config) {
        super("titles.promo_offer", config);
        setLayout(new BorderLayout());

        // The inner panel caps its width at 500 and is the only child of the scroll pane, so the
        // groups added below stack vertically and scroll as one.
        innerPanel = new JPanel(new MigLayout("aligny top, wmax 500, h 80%"));
        scrollPane = new JScrollPane(innerPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(BorderLayout.CENTER, scrollPane);
        
        /** Banner config panel */
        addConfigPanel();
        // The banner group is added before the iBonus group, and both use "wrap", so the banner
        // group always appears on top.
        addIBonusExtraConfig();
    }
    
    private void addIBonusExtraConfig() {
        JPanel bannerConfigPanel = new JPanel(new MigLayout("gapx 5"));
        innerPanel.add(bannerConfigPanel, "w 100%, growx, aligny top, wrap");
        bannerConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.ibonus.extra.config")));
        /* Text panel */
        JPanel textPanel = new JPanel(new MigLayout("gapx 5, ins 2", "", ""));
        textPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.ibonus.text.config")));
        JPanel textEditsPanel = new JPanel(new MigLayout("gapx 5, ins 2"));                
        iBonusUrlForQR = new JTextField(100);
        iBonusUrlForQR.setDocument(new ShopConfigPanel.JTextFieldLimit(500));
        iBonusText1Row1 = new JTextField(100);
        iBonusText1Row1.setDocument(new ShopConfigPanel.JTextFieldLimit(100));
        iBonusText1Row2 = new JTextField(100);
        iBonusText1Row2.setDocument(new ShopConfigPanel.JTextFieldLimit(100));                
        textEditsPanel.add(new JLabel(Configurator.getString("captions.ibonus.qr.url")), "growx, wrap");
        textEditsPanel.add(iBonusUrlForQR, "growx, wrap");
        textEditsPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "growx, wrap");
        
        // The gift amount runs from 0 to 50000 in steps of 10 and starts at 0 when no iBonus block
        // is configured.
        iBonusGift = new JSpinner(new SpinnerNumberModel(0, 0, 50000, 10));
        textEditsPanel.add(new JLabel(Configurator.getString("captions.ibonus.gift.money")), "growx, wrap");
        textEditsPanel.add(iBonusGift, "wrap");
        
        if (getConfig().getiBonusExtraConfig() != null) {
            XmlIBonusExtraConfig iBonus = getConfig().getiBonusExtraConfig();
            iBonusUrlForQR.setText(iBonus.getUrlForQRText());
            // The stored gift is a floating value cut to int for the spinner, so 25.7 shows as 25.
            iBonusGift.setValue((int) iBonus.getGift());
        }
        
        textPanel.add(textEditsPanel, "grow");                
        bannerConfigPanel.add(textPanel, "wrap, growx");        
    }

    /**
     * Add banner config panel
     */
    private void addConfigPanel() {
        JPanel bannerConfigPanel = new JPanel(new MigLayout("gapx 5"));
        innerPanel.add(bannerConfigPanel, "w 100%, growx, aligny top, wrap");
        bannerConfigPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.promo_config")));
    
        /* Text panel */
        JPanel textPanel = new JPanel(new MigLayout("gapx 5, ins 2", "", ""));
        textPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.text_config")));
        JPanel textEditsPanel = new JPanel(new MigLayout("gapx 5, ins 2"));
        
        textEditsPanel.add(new JLabel(Configurator.getString("captions.subheader_text")), "wrap");
        textHeader = new JTextField(100);
        textHeader.setDocument(new ShopConfigPanel.JTextFieldLimit(100));
        textRow1 = new JTextField(100);
        textRow1.setDocument(new ShopConfigPanel.JTextFieldLimit(100));        
        textRow2 = new JTextField(100);
        textRow2.setDocument(new ShopConfigPanel.JTextFieldLimit(100));                
        if (getConfig().getPromoOffer() != null) {
            textHeader.setText(getConfig().getPromoOffer().getHeaderText());
            textRow1.setText(getConfig().getPromoOffer().getTextRow1());
            textRow2.setText(getConfig().getPromoOffer().getTextRow2());
        }        
        textEditsPanel.add(textHeader, "growx, wrap");
        textEditsPanel.add(textRow1, "growx, wrap");
        textEditsPanel.add(textRow2, "growx, wrap");
        
        textPanel.add(textEditsPanel, "grow");                
        bannerConfigPanel.add(textPanel, "wrap, growx");        


        // With no promo offer configured, the check box starts selected, so a new setup starts in
        // picture-only mode.
        isJustPicture = new JCheckBox(Configurator.getString("captions.is_just_picture"), getConfig().getPromoOffer() == null ? true : getConfig().getPromoOffer().isJustPicture());
        bannerConfigPanel.add(isJustPicture, "wrap");
        
        bannerConfigPanel.add(new JLabel(Configurator.getString("captions.picture.url")), "wrap");
        textPictureUrl = new JTextField(80);        
        if (getConfig().getPromoOffer() != null) {
            textPictureUrl.setText(getConfig().getPromoOffer().getPictureUrl());            
        }
        bannerConfigPanel.add(textPictureUrl, "growx, wrap");
        
        List<OfferItem> offerItems = getAllItems();        
        // The list is loaded once, while the panel is built, so shop items added later appear only
        // after the panel is rebuilt.
        cbOffers = new JComboBox<>(offerItems.toArray(new OfferItem[offerItems.size()]));        
        ComboBoxFilterDecorator<OfferItem> decorate = ComboBoxFilterDecorator.decorate(cbOffers, 
                CustomComboRenderer::getDisplayText, JComboBoxFilterMain::offerItemFilter);
        cbOffers.setRenderer(new CustomComboRenderer(decorate.getFilterTextSupplier()));
        bannerConfigPanel.add(new JLabel(Configurator.getString("captions.choose_offers")), "wrap");        
        bannerConfigPanel.add(cbOffers, "wrap");        

        if (getConfig().getPromoOffer() != null &&
            getConfig().getPromoOffer().getTextItemOfferId() != null && 
            getConfig().getPromoOffer().getTextItemName() != null &&
            getConfig().getPromoOffer().getTextItemPrice() != null) {
            // JComboBox finds the list entry through equals, which compares only the offer id, so
            // a stored item selects the current entry even if its name or price has changed; if
            // the id is no longer in the list, the selection is left as it was.
            cbOffers.setSelectedItem(new OfferItem(getConfig().getPromoOffer().getTextItemName(), 
                    getConfig().getPromoOffer().getTextItemOfferId(), getConfig().getPromoOffer().getTextItemPrice()));
        }
        
        // The picture URL and the offer combo are never enabled together: the URL is editable only
        // in picture-only mode, the combo only otherwise.
        isJustPicture.addActionListener(e -> {                        
            cbOffers.setEnabled(!isJustPicture.isSelected());            
            textPictureUrl.setEnabled(isJustPicture.isSelected());                
        }
        );
        
        // The listener reacts only to later clicks, so the enabled state for the loaded check box
        // value is set here once.
        textPictureUrl.setEnabled(isJustPicture.isSelected());
        cbOffers.setEnabled(!isJustPicture.isSelected());
    }

    /**
     * Loads all available shop items from the database
     * @return available shop items ordered by name
     */
    public List<OfferItem> getAllItems() {
        List<OfferItem> result = new ArrayList<OfferItem>();
        try (Connection connection = TerminalDatabase.getConnection()) {
            StringBuilder sql = new StringBuilder("select ");
            sql.append(SHOP_ITEM_COLUMNS);
            sql.append(" from shop_items si");        
            sql.append(" where si.available=true ");                    
            sql.append(" order by si.\"name\"");
            Main.logger.debug("{}", sql);
            try (PreparedStatement pstmtSelect = connection.prepareStatement(sql.toString())) {
                try (ResultSet rs = pstmtSelect.executeQuery()) {
                    while (rs.next()) {
                        result.add(new OfferItem(rs.getString(3), rs.getString(2), rs.getBigDecimal(4)));
                    }                
                }                
            }                    
        } catch (SQLException e) {
            Main.logger.error("Database error", e);
        }
        return result;
    }    

    @Override
    protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
        // An existing promo offer is changed in place, so values of the inactive mode, such as an
        // earlier item when picture-only is chosen, stay in it.
        XmlPromoOffer xmlPromoOffer = config.getPromoOffer();
        if (xmlPromoOffer == null) {
            xmlPromoOffer = new XmlPromoOffer();
        }
        xmlPromoOffer.setHeaderText(textHeader.getText());
        xmlPromoOffer.setTextRow1(textRow1.getText());
        xmlPromoOffer.setTextRow2(textRow2.getText());
        xmlPromoOffer.setJustPicture(isJustPicture.isSelected());
        if (isJustPicture.isSelected()) {
            // On an empty URL the method shows an error dialog and returns normally, without
            // storing the offer or the iBonus block. Any offer taken from config has already
            // received the header and row texts set above.
            if (textPictureUrl.getText().isEmpty()) {
                JOptionPane.showMessageDialog(null, Configurator.getString("titles.fill.the.url"), Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                xmlPromoOffer.setPictureUrl(textPictureUrl.getText());
            }
        } else {
            // Rejects both "nothing selected" and an item with no offer id, and returns the same
            // way as the URL check.
            if (cbOffers.getSelectedItem() == null || ((OfferItem)cbOffers.getSelectedItem()).offerId == null) {
                JOptionPane.showMessageDialog(null, Configurator.getString("titles.fill.the.offer"), Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            OfferItem offerItem = (OfferItem)cbOffers.getSelectedItem();
            xmlPromoOffer.setTextItemName(offerItem.name);
            xmlPromoOffer.setTextItemOfferId(offerItem.offerId);
            xmlPromoOffer.setTextItemPrice(offerItem.price);
        }
        config.setPromoOffer(xmlPromoOffer);
 
        /* Save ibonus extra config */
        XmlIBonusExtraConfig ibonusExtra = new XmlIBonusExtraConfig();
        ibonusExtra.setUrlForQRText(iBonusUrlForQR.getText());
        // The spinner value goes through its text form, so an Integer 120 is stored as 120.0.
        ibonusExtra.setGift(Double.valueOf(iBonusGift.getValue().toString()));
        config.setiBonusExtraConfig(ibonusExtra);
    }

    /**
     * A shop item as shown in the offer combo box. Two items are equal when their offer ids are
     * equal, or both ids are null.
     */
    public static class OfferItem {
        static NumberFormat nf = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
        public String offerId;
        public String name;
        public BigDecimal price;
        
        public OfferItem(String name, String offerId, BigDecimal price) {
            this.name = name;
            this.offerId = offerId;
            this.price = price;
        }
        
        @Override
        public String toString() {
            // Shows the name and the raw BigDecimal price, for example "Cola - 1.50".
            return name + " - " + price;
        }

        /** Items are identified by offer id only */
        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            // Only the offer id feeds the hash, which keeps it consistent with equals; a null id
            // hashes to 31.
            result = prime * result + (offerId == null ? 0 : offerId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            OfferItem other = (OfferItem) obj;
            if (offerId == null) {
                if (other.offerId != null) {
                    return false;
                }
            } else if (!offerId.equals(other.offerId)) {
                return false;
            }
            return true;
        }
    }    
}
