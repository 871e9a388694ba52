// Stand-in for the payment gateway client library: a payment with card data encrypted by a reader.
package com.ixrenor.paynet.processing.request.reader;

import com.ixrenor.paynet.processing.request.AbstractPaymentRequest;

import java.util.Map;

public abstract class AbstractReaderPaymentRequest extends AbstractPaymentRequest {

    private String  cvv2;
    private String  encryptedType;
    private String  encryptedData;
    private boolean fallbackMode;

    @Override
    public Map<String, String> toParameters() {
        Map<String, String> map = super.toParameters();
        map.put("cvv2", cvv2);
        map.put("encrypted_type", encryptedType);
        map.put("encrypted_data", encryptedData);
        map.put("fallback_mode", String.valueOf(fallbackMode));
        return map;
    }

    public void setCvv2(String aCvv2) { cvv2 = aCvv2; }
    public void setEncryptedType(String aEncryptedType) { encryptedType = aEncryptedType; }
    public void setEncryptedData(String aEncryptedData) { encryptedData = aEncryptedData; }
    public void setFallbackMode(boolean aFallbackMode) { fallbackMode = aFallbackMode; }
}
