// Stand-in for the payment gateway client library: a sale by plain card number (e-com).
package com.ixrenor.paynet.processing.request;

import java.util.Map;

public class SaleRequest extends AbstractPaymentRequest {

    private String cvv2;
    private String cardPrintedName;
    private String creditCardNumber;
    private String expireYear;
    private String expireMonth;
    private String customerSuccessUrl;

    @Override
    public Map<String, String> toParameters() {
        Map<String, String> map = super.toParameters();
        map.put("cvv2", cvv2);
        map.put("card_printed_name", cardPrintedName);
        map.put("credit_card_number", creditCardNumber);
        map.put("expire_year", expireYear);
        map.put("expire_month", expireMonth);
        map.put("redirect_url", customerSuccessUrl);
        return map;
    }

    public void setCvv2(String aCvv2) { cvv2 = aCvv2; }
    public void setCardPrintedName(String aCardPrintedName) { cardPrintedName = aCardPrintedName; }
    public void setCreditCardNumber(String aCreditCardNumber) { creditCardNumber = aCreditCardNumber; }
    public void setExpireYear(String aExpireYear) { expireYear = aExpireYear; }
    public void setExpireMonth(String aExpireMonth) { expireMonth = aExpireMonth; }
    public void setCustomerSuccessUrl(String aCustomerSuccessUrl) { customerSuccessUrl = aCustomerSuccessUrl; }
}
