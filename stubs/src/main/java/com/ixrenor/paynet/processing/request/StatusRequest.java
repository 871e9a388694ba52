// Stand-in for the payment gateway client library: asks for the state of an order.
package com.ixrenor.paynet.processing.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatusRequest {

    private String clientOrderId;
    private String login;
    private long   orderId;
    private String control;

    public Map<String, String> toParameters() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("login", login);
        map.put("client_orderid", clientOrderId);
        map.put("orderid", String.valueOf(orderId));
        map.put("control", control);
        return map;
    }

    public String getClientOrderId() { return clientOrderId; }
    public void setClientOrderId(String aClientOrderId) { clientOrderId = aClientOrderId; }
    public String getLogin() { return login; }
    public void setLogin(String aLogin) { login = aLogin; }
    public long getOrderId() { return orderId; }
    public void setOrderId(long aOrderId) { orderId = aOrderId; }
    public void setControl(String aControl) { control = aControl; }
}
