/*
 * Fills a panel's labels with a loyalty client's data: a masked phone, order and paid totals,
 * average bill, purchase count and the three review counts. Each label is found by its id
 * constant. Implementers provide the number format used for two of the totals and answer
 * isPhotoShow.
 */
package net.garvetra.tso.ui.screens.common;

import java.text.NumberFormat;

import net.garvetra.tso.core.LoyaltyManager;
import net.garvetra.tso.ui.components.TsoPanel;
import net.garvetra.tso.ui.components.UiLabel;

public interface WelcomeExistingUserDefault {

    String LABEL_REVIEW_BAD_DATA = "label.review.bad.data";
    String LABEL_REVIEW_NOT_BAD_DATA = "label.review.not.bad.data";
    String LABEL_REVIEW_GOOD_DATA = "label.review.good.data";
    String LABEL_PURCHASES_DATA = "label.purchases.data";
    String LABEL_AVG_CHECK_DATA = "label.avg.check.data";
    String LABEL_PAID_DATA = "label.paid.data";
    String LABEL_ORDERS_DATA = "label.orders.data";
    String LABEL_CONTACT = "label.contact";


    /**
     * Does nothing when either the panel or the client is missing. Each id must resolve to a
     * UiLabel on the panel, because the result is cast and used without a check.
     */
    default void showUserData(TsoPanel panel, LoyaltyManager.CurrentLoyaltyClient client) {

        if (panel == null || client == null)
            return;

        UiLabel labelContact = (UiLabel) panel.getById(LABEL_CONTACT);
        String contact = "";

        // A null phone leaves the contact label empty; otherwise a leading "+" is ensured.
        if (client.phone != null) {
            if (client.phone.startsWith("+")) {
                contact += client.phone;
            } else {
                contact += "+" + client.phone;
            }
        }
        // mask the middle digits of the phone number
        if (contact.length() > 8) {
            // Example: "+12345678901" (12 chars) keeps "+123", adds "****", then keeps "8901" from
            // index 8, giving "+123****8901". Values of 8 chars or fewer are shown unmasked.
            contact = contact.substring(0, 4) + "****" + contact.substring(8);
        }
        labelContact.setText(contact);

        UiLabel labelOrders = (UiLabel) panel.getById(LABEL_ORDERS_DATA);
        // Only the orders total and the average bill go through getNumberFormat; the other values
        // use plain string conversion.
        labelOrders.setText(getNumberFormat().format(client.totalPurchasesAmount));

        UiLabel labelPaid = (UiLabel) panel.getById(LABEL_PAID_DATA);
        labelPaid.setText("" + client.paidPurchasesAmount);

        UiLabel labelAvgCheck = (UiLabel) panel.getById(LABEL_AVG_CHECK_DATA);
        labelAvgCheck.setText(getNumberFormat().format(client.averageBill));

        UiLabel labelPurchases = (UiLabel) panel.getById(LABEL_PURCHASES_DATA);
        labelPurchases.setText("" + client.totalPurchases);

        UiLabel labelReviewGood = (UiLabel) panel.getById(LABEL_REVIEW_GOOD_DATA);
        labelReviewGood.setText("" + client.positiveReviews);

        UiLabel labelReviewNotBad = (UiLabel) panel.getById(LABEL_REVIEW_NOT_BAD_DATA);
        labelReviewNotBad.setText("" + client.neutralReviews);

        UiLabel labelReviewBad = (UiLabel) panel.getById(LABEL_REVIEW_BAD_DATA);
        labelReviewBad.setText("" + client.negativeReviews);

    }

    boolean isPhotoShow();

    NumberFormat getNumberFormat();

}
