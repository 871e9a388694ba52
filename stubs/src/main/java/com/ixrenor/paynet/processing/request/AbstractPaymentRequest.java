// Stand-in for the payment gateway client library: the order fields every payment request carries.
package com.ixrenor.paynet.processing.request;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractPaymentRequest {

    private BigDecimal amount;
    private String clientOrderId;
    private String orderDescription;
    private String currency;
    private String email;
    private String ipAddress;
    private String country;
    private String state;
    private String city;
    private String zipCode;
    private String address1;
    private String firstname;
    private String lastname;
    private String birthday;
    private String preferredLanguage;
    private String merchantData;
    private String phone;
    private String cellPhone;
    private String control;

    /**
     * The request as the gateway's form fields; null values are left to the transport to drop.
     */
    public Map<String, String> toParameters() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("client_orderid", clientOrderId);
        map.put("order_desc", orderDescription);
        map.put("amount", amount == null ? null : amount.toString());
        map.put("currency", currency);
        map.put("first_name", firstname);
        map.put("last_name", lastname);
        map.put("birthday", birthday);
        map.put("address1", address1);
        map.put("city", city);
        map.put("state", state);
        map.put("zip_code", zipCode);
        map.put("country", country);
        map.put("phone", phone);
        map.put("cell_phone", cellPhone);
        map.put("email", email);
        map.put("preferred_language", preferredLanguage);
        map.put("ipaddress", ipAddress);
        map.put("merchant_data", merchantData);
        map.put("control", control);
        return map;
    }

    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal aAmount) { amount = aAmount; }
    public String getClientOrderId() { return clientOrderId; }
    public void setClientOrderId(String aClientOrderId) { clientOrderId = aClientOrderId; }
    public String getOrderDescription() { return orderDescription; }
    public void setOrderDescription(String aOrderDescription) { orderDescription = aOrderDescription; }
    public String getCurrency() { return currency; }
    public void setCurrency(String aCurrency) { currency = aCurrency; }
    public String getEmail() { return email; }
    public void setEmail(String aEmail) { email = aEmail; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String aIpAddress) { ipAddress = aIpAddress; }
    public String getCountry() { return country; }
    public void setCountry(String aCountry) { country = aCountry; }
    public String getState() { return state; }
    public String getCity() { return city; }
    public void setCity(String aCity) { city = aCity; }
    public String getZipCode() { return zipCode; }
    public void setZipCode(String aZipCode) { zipCode = aZipCode; }
    public String getAddress1() { return address1; }
    public void setAddress1(String aAddress1) { address1 = aAddress1; }
    public String getFirstname() { return firstname; }
    public String getLastname() { return lastname; }
    public String getBirthday() { return birthday; }
    public String getPreferredLanguage() { return preferredLanguage; }
    public void setMerchantData(String aMerchantData) { merchantData = aMerchantData; }
    public String getPhone() { return phone; }
    public void setPhone(String aPhone) { phone = aPhone; }
    public void setCellPhone(String aCellPhone) { cellPhone = aCellPhone; }
    public String getControl() { return control; }
    public void setControl(String aControl) { control = aControl; }
}
