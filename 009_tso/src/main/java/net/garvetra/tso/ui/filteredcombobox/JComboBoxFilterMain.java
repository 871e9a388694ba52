package net.garvetra.tso.ui.filteredcombobox;

import net.garvetra.tso.config.app.PromoOfferConfigPanel.OfferItem;

/**
 * Filters of the filtered combo boxes.
 */
public class JComboBoxFilterMain {

    /**
     * An offer passes when its name or offer id contains the text, ignoring case.
     */
    public static boolean offerItemFilter(OfferItem item, String text) {
        String t = text.toLowerCase();
        return (item.name != null && item.name.toLowerCase().contains(t))
                || (item.offerId != null && item.offerId.toLowerCase().contains(t));
    }
}
