// Stand-in for the payment gateway client library: the card's answer to the issuer response of an order.
package com.ixrenor.paynet.processing.request.reader;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReaderEmvAdviceRequest {

    private String clientOrderId;
    private String login;
    private String encryptedType;
    private String encryptedData;
    private long   orderId;

    public Map<String, String> toParameters() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("login", login);
        map.put("client_orderid", clientOrderId);
        map.put("orderid", String.valueOf(orderId));
        map.put("encrypted_type", encryptedType);
        map.put("encrypted_data", encryptedData);
        return map;
    }

    public void setClientOrderId(String aClientOrderId) { clientOrderId = aClientOrderId; }
    public void setLogin(String aLogin) { login = aLogin; }
    public void setEncryptedType(String aEncryptedType) { encryptedType = aEncryptedType; }
    public void setEncryptedData(String aEncryptedData) { encryptedData = aEncryptedData; }
    public void setOrderId(long aOrderId) { orderId = aOrderId; }
}
