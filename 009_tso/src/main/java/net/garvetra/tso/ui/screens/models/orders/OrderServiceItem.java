/*
 * Plain data holder for one service line of an order: id, title, status id and text, amount,
 * clearAmount, their currency, and a map of field values.
 */
package net.garvetra.tso.ui.screens.models.orders;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class OrderServiceItem implements OrderItem {
    public int id;
    public String title;
    private int statusId;
    String statusText;

    public BigDecimal amount;
    BigDecimal clearAmount;

    /**
     * The currency that OrderServicesAmountModel converts amount from.
     */
    public Currency currency;

    /**
     * The constructor stores the caller's map itself, so later edits to that map show here.
     */
    Map<String, String> fieldValues;


    public OrderServiceItem(int id, String title, int statusId, String statusText, BigDecimal amount, BigDecimal clearAmount, Currency currency, Map<String, String> fieldValues) {
        this.id = id;
        this.title = title;
        this.statusId = statusId;
        this.amount = amount;
        this.clearAmount = clearAmount;
        this.currency = currency;
        this.fieldValues = fieldValues;

        this.statusText = statusText;
    }


}
