/*
 * Turns card-reader, manually entered card and cash payments into payment-gateway requests and
 * returns the gateway's asynchronous response; it also queries order status and sends EMV advice
 * for orders already created. Every payment path runs through makePayment. That method either
 * diverts some reader types to a plain card sale in makeDemoSale, or fills a request built by an
 * IPaymentAction strategy, signs it with a control digest and hands it back to that strategy to
 * send. Reader sale and pre-auth strategies call the gateway client, while the cash strategy posts
 * the form itself and parses the URL-encoded answer. Merchant settings fixed at construction and
 * one signed HTTP service are shared by every call, and gateway exceptions come back as
 * ReceiptException.
 */
package com.ixrenor.android.sdk.receipt.impl;

import android.location.Location;
import android.location.LocationManager;

import com.ixrenor.android.sdk.processing.CardEmvAdvice;
import com.ixrenor.android.sdk.reader.CardReaderInfo;
import com.ixrenor.android.sdk.reader.CardReaderType;
import com.ixrenor.android.sdk.receipt.IReceiptService;
import com.ixrenor.android.sdk.receipt.ReceiptException;
import com.ixrenor.android.sdk.util.LoggerUtil;
import com.ixrenor.android.sdk.util.Strings;
import com.ixrenor.paynet.processing.IPaynetDigestService;
import com.ixrenor.paynet.processing.IPaynetService;
import com.ixrenor.paynet.processing.ResponseError;
import com.ixrenor.paynet.processing.client.PaynetClientServiceImpl;
import com.ixrenor.paynet.processing.exception.ParseResponseException;
import com.ixrenor.paynet.processing.exception.ProcessingException;
import com.ixrenor.paynet.processing.exception.RequestValidationException;
import com.ixrenor.paynet.processing.impl.PaynetDigestServiceImpl;
import com.ixrenor.paynet.processing.request.AbstractPaymentRequest;
import com.ixrenor.paynet.processing.request.CashSaleRequest;
import com.ixrenor.paynet.processing.request.SaleRequest;
import com.ixrenor.paynet.processing.request.StatusRequest;
import com.ixrenor.paynet.processing.request.reader.AbstractReaderPaymentRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderAuthRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderEmvAdviceRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderSaleRequest;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.StatusResponse;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Keeps no per-payment state: each call builds its own request and client order id, so the
 * instance depends only on the final fields set in the constructor.
 */
public class ReceiptServiceImpl implements IReceiptService {

    /**
     * Delegates with a null signed base URL, which selects the two-argument HTTP service variant
     * in the full constructor.
     */
    public ReceiptServiceImpl(LocationManager aLocationManager, String aMerchantData, String aPaynetBaseUrl,
                              String aMerchantControlCode, String aMerchantLogin, long aEndPointId) {
        this(aLocationManager, aMerchantData, aPaynetBaseUrl, aMerchantControlCode, aMerchantLogin, aEndPointId, null);
    }

    public ReceiptServiceImpl(LocationManager aLocationManager, String aMerchantData, String aPaynetBaseUrl,
                              String aMerchantControlCode, String aMerchantLogin, long aEndPointId, String aOauthSignedBaseUrl) {
        theLocationManager = aLocationManager;
        theMerchantData = aMerchantData;
        theMerchantControlCode = aMerchantControlCode;
        thePaynetBaseUrl = aPaynetBaseUrl;
        theMerchantLogin = aMerchantLogin;
        theEndPointId = aEndPointId;
        // The same HTTP service instance is wrapped by thePaynetService here, by the per-call
        // client in getStatus, and used directly for the cash-sale post. Whether a signed base URL
        // was given therefore affects all three paths.
        theHttpService = aOauthSignedBaseUrl == null
                ? new AndroidSignedHttpServiceImpl("000001", aMerchantControlCode)
                : new AndroidSignedHttpServiceImpl("000001", aMerchantControlCode, aPaynetBaseUrl, aOauthSignedBaseUrl);
        thePaynetService = new PaynetClientServiceImpl(aPaynetBaseUrl, theHttpService);
    }

    /**
     * Fixes the currency to "RUB" and goes through the 11-argument overload, which supplies a
     * fresh UUID as the client order id before reaching makePayment.
     */
    @Override
    public AsyncResponse makeSale(CardReaderInfo aCardReader, BigDecimal aMount, String aDescription, String aEmail,
                                  String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone,
                                  boolean aFallbackMode)
            throws ReceiptException
    {
        return makeSale(aCardReader, aMount, aDescription, aEmail, aCvv2, aCardNumber, aYear, aMonth, aPhone, "RUB", aFallbackMode);
    }

    /**
     * Same preparation as a sale, but the strategy builds a ReaderAuthRequest and sends it as a
     * pre-authorization. A blank aInvoiceNo makes makePayment generate a UUID order id instead.
     */
    @Override
    public AsyncResponse makePreAuth(CardReaderInfo aCardReader, BigDecimal aMount, String aDescription, String aEmail,
            String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone, String aCurrency,
            String aInvoiceNo, boolean aFallbackMode) throws ReceiptException
    {
        return makePayment(aCardReader, aMount, aDescription, aEmail, aCvv2, aCardNumber, aYear, aMonth, aPhone, aCurrency, aInvoiceNo,
                            aFallbackMode,
                            new IPaymentAction<ReaderAuthRequest>() {
                                @Override
                                public ReaderAuthRequest createRequest() {
                                    return new ReaderAuthRequest();
                                }

                                @Override
                                public AsyncResponse makeAction(IPaynetService aService
                                                                , long aEndPointId
                                                                , ReaderAuthRequest aRequest)
                                            throws ProcessingException, RequestValidationException
                                {
                                  return aService.readerPreAuthorize(aEndPointId, aRequest);
                                }
                            });
    }

    /**
     * The strategy supplies the concrete request type and the gateway call, while this method
     * fills the fields common to all payment types. Only the branches in front of the strategy
     * decide whether the strategy is used at all.
     */
    public AsyncResponse makePayment(CardReaderInfo aCardReader, BigDecimal aMount, String aDescription, String aEmail,
                                     String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone,
                                     String aCurrency, String aInvoiceNo, boolean aFallbackMode,
                                     IPaymentAction aAction)
            throws ReceiptException
    {
        // These reader types never reach the strategy: they are sent as an ordinary card sale with
        // the raw card number, expiry and CVV2. This happens even for pre-auth calls, because
        // makeDemoSale always calls sale.
        if(aCardReader != null
                && (   aCardReader.type == CardReaderType.MPED_400_DEMO
                    || aCardReader.type == CardReaderType.NFC
                    || aCardReader.type == CardReaderType.SATURN_6500
                    || aCardReader.type == CardReaderType.DRD50
                   )
        ) {
            return makeDemoSale(aCardReader,  aMount, aDescription, aEmail, aCvv2, aCardNumber, aYear, aMonth, aPhone, aCurrency
                    , aInvoiceNo);
        }

        // Если не все данные передатся через шифрование, тогда проводим sale по E-com
        if (aCardReader!=null
                && aCardReader.type == CardReaderType.BBPOS
                && aCardNumber.length() < 20) {
            LOG.debug("Using BBPOS + E-COM SALE");
            return makeDemoSale(aCardReader,  aMount, aDescription, aEmail, aCvv2, aCardNumber, aYear, aMonth, aPhone, aCurrency
                    , aInvoiceNo);
        }

        // The endpoint id and the defaulted email are kept in locals because the control digest
        // below must be computed from exactly the values placed in the request.
        final long endPointId = getEndPointId();
        final String email = getDefault(aEmail, "no-email@gateway.example");

        final AbstractPaymentRequest request = aAction.createRequest();
        request.setAmount(aMount);
        // A non-blank invoice number becomes the client order id; otherwise a random UUID is used.
        // The digest and getStatus later rely on this id.
        request.setClientOrderId(Strings.hasText(aInvoiceNo) ? aInvoiceNo : generateClientOrderId());
        request.setOrderDescription(getDefault(aDescription, "no-description"));
        request.setCurrency(aCurrency);
        request.setEmail(email);
        request.setIpAddress(getLocalIpAddress());
        request.setCountry("RU");
        // The address line carries the device's last known coordinates text (see getLocation), not
        // a postal address; country, city and zip are fixed values.
        request.setAddress1(getLocation());
        request.setCity("Moscow");
        request.setZipCode("123000");
        request.setMerchantData(theMerchantData);
        // Card fields are added only when the strategy's request is a reader request, so the cash
        // path, which passes null card data, skips them.
        if(request instanceof  AbstractReaderPaymentRequest) {
            fillCardProperties(aCardReader, aCvv2, aCardNumber, aFallbackMode, (AbstractReaderPaymentRequest) request);
        }

        // The phone field gets the raw value, which may be null or blank, while the cell phone
        // gets "no-phone" in that case.
        request.setPhone(aPhone);
        request.setCellPhone(getDefault(aPhone, "no-phone"));
        // Must run after the client order id is set, since the digest reads it back from the
        // request. It signs endpoint id, order id, amount and the defaulted email with the
        // merchant control code, so changing any of these afterwards would invalidate it.
        request.setControl(PaynetDigestUtil.createDigestForPaymentRequest(endPointId, request.getClientOrderId()
                , aMount, email, getMerchantControlCode()));

        // Both gateway exception types are rethrown as ReceiptException with the original message
        // and cause, so callers handle one checked exception.
        try {
            return aAction.makeAction(thePaynetService, getEndPointId(), request);
        } catch (ProcessingException e) {
            throw new ReceiptException(e.getMessage(),e);
        } catch (RequestValidationException e) {
            throw new ReceiptException(e.getMessage(),e);
        }
    }

    /**
     * The card number argument is stored as encrypted data rather than as a plain card number; the
     * reader type decides which encryption label accompanies it.
     */
    private void fillCardProperties(CardReaderInfo aCardReader, String aCvv2, String aCardNumber, boolean aFallbackMode,
                                    AbstractReaderPaymentRequest request)
    {
        String encryptedType;

        request.setCvv2(aCvv2);
        encryptedType = createEncryptedType(aCardReader);
        request.setEncryptedType(encryptedType);
        request.setEncryptedData(aCardNumber);
        // The flag is set only when true, so a false argument leaves the request's own default
        // untouched.
        if(aFallbackMode) {
            request.setFallbackMode(true);
        }
    }

    /**
     * Maps the reader type to the gateway's encryption label. A null reader, or a type not listed
     * in the switch, falls back to "idtech-unimagII". For example, MIURA gives "miura", WIZARD_POS
     * gives "p25" and TEST gives "gd-seed".
     */
    private String createEncryptedType(CardReaderInfo aCardReader) {
        String encryptedType;
        encryptedType = "idtech-unimagII";
        if(aCardReader != null) {
            switch (aCardReader.type) {
                case UNILIGHT:
                case IDTECH:
                    encryptedType = "idtech-unimagII";
                    break;
                case P25:
                case MPED_400:
                case BBPOS:
                case WIZARD_POS:
                    encryptedType = "p25";
                    break;
                case GD_SEED:
                case GD_SEED_LIGHT:
                case TEST:
                    encryptedType = "gd-seed";
                    break;
                case MIURA:
                    encryptedType = "miura";
                    break;
            }
        }
        return encryptedType;
    }

    /**
     * Cash sale passes null for the reader and every card field and false for fallback, so
     * makePayment skips both reader branches and the card-property step. Only the strategy below
     * differs from the reader paths.
     */
    @Override
    public AsyncResponse makeCashSale(BigDecimal aMount, String aDescription, String aEmail, String aPhone,
            String aCurrency, String aInvoiceNo) throws ReceiptException
    {
        return makePayment(null, aMount, aDescription, aEmail, null, null, null, null, aPhone, aCurrency, aInvoiceNo, false,
                            new IPaymentAction<CashSaleRequest>() {
                                @Override
                                public CashSaleRequest createRequest() {
                                    return new CashSaleRequest();
                                }

                                @Override
                                public AsyncResponse makeAction(IPaynetService aService, long aEndPointId, CashSaleRequest aRequest)
                                    throws ProcessingException, RequestValidationException
                                {
                                    // Builds the form by hand from the already filled request.
                                    // Fields the shared preparation never sets, such as names,
                                    // birthday, state and preferred language, are sent as whatever
                                    // the request holds.
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("client_orderid", aRequest.getClientOrderId());
                                    map.put("order_desc", aRequest.getOrderDescription());
                                    map.put("amount", aRequest.getAmount().toString());
                                    map.put("currency", aRequest.getCurrency());
                                    map.put("first_name", aRequest.getFirstname());
                                    map.put("last_name", aRequest.getLastname());
                                    map.put("birthday", aRequest.getBirthday());
                                    map.put("address1", aRequest.getAddress1());
                                    map.put("city", aRequest.getCity());
                                    map.put("state", aRequest.getState());
                                    map.put("zip_code", aRequest.getZipCode());
                                    map.put("country", aRequest.getCountry());
                                    map.put("phone", aRequest.getPhone());
                                    map.put("email", aRequest.getEmail());
                                    map.put("preferred_language", aRequest.getPreferredLanguage());
                                    map.put("ipaddress", aRequest.getIpAddress());
                                    map.put("redirect_url", "no-url");
                                    map.put("control", aRequest.getControl());

                                    // Posts directly to the base URL plus "/api/v2/sale-cash/"
                                    // plus the endpoint id through the shared HTTP service,
                                    // bypassing the gateway client used by the other strategies.
                                    String answer = theHttpService.doPost(thePaynetBaseUrl + "/api/v2/sale-cash/" + aEndPointId, map);
                                    LOG.debug(answer);

                                    Map<String, String> resultMap = createResultMap(answer);

                                    String type = resultMap.get("type");
                                    // The serial number and merchant order id are read before the
                                    // type is checked, because every exception and the success
                                    // response carry them.
                                    UUID serialNumber = UUID.fromString(resultMap.get("serial-number"));
                                    String merchantOrderId = resultMap.get("merchant-order-id");
                                    // Both error types use INTERNAL_ERROR as the error code; only
                                    // the exception class and the message from "error-message"
                                    // differ.
                                    if ("validation-error".equals(type)) {
                                        String errorMessage = resultMap.get("error-message");
                                        ResponseError error = ResponseError.INTERNAL_ERROR;
                                        throw new RequestValidationException(serialNumber, error, errorMessage, merchantOrderId);
                                    }

                                    if ("error".equals(type)) {
                                        String errorMessage = resultMap.get("error-message");
                                        ResponseError error = ResponseError.INTERNAL_ERROR;

                                        throw new ProcessingException(serialNumber, error, errorMessage, merchantOrderId);
                                    }

                                    // On success the gateway order id is required and must parse
                                    // as a long. For example, "paynet-order-id=4521" gives 4521,
                                    // while a missing key or "abc" raises ParseResponseException.
                                    if ("async-response".equals(type)) {
                                        String orderId = resultMap.get("paynet-order-id");

                                        AsyncResponse r = new AsyncResponse(serialNumber);
                                        r.setMerchantOrderId(merchantOrderId);
                                        if(orderId == null) {
                                            throw new ParseResponseException("Parameter order-id not found in response");
                                        }
                                        try {
                                            r.setPaynetOrderId(Long.parseLong(orderId));
                                            return r;
                                        } catch (Exception e) {
                                            throw new ParseResponseException("Cannot parse order-id as long " + orderId, e);
                                        }
                                    }

                                    // Any other or missing type, including a response with no
                                    // "type" key, ends in ParseResponseException.
                                    throw new ParseResponseException("Unknown type: '"+type+"'");
                                }

                                // Parses an application/x-www-form-urlencoded body. For example,
                                // "type=async-response&serial-number=X&paynet-order-id=7" gives
                                // three entries. Pairs without "=" or without a value are dropped,
                                // keys and values are trimmed, and values are URL-decoded as
                                // UTF-8. A later duplicate key replaces an earlier one.
                                private Map<String, String> createResultMap(String answer) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("answer = {}", answer);
                                    }
                                    Map<String, String> resultMap = new HashMap<String, String>();

                                    StringTokenizer keyValueTokens = new StringTokenizer(answer, "&");
                                    while (keyValueTokens.hasMoreTokens()) {
                                        // Splitting on "=" keeps only the text up to the next "="
                                        // as the value, so a value that still contains a raw "="
                                        // after the first is cut short.
                                        StringTokenizer stKeyValue = new StringTokenizer(keyValueTokens.nextToken(), "=");
                                        if (stKeyValue.hasMoreTokens()) {
                                            String key = stKeyValue.nextToken();
                                            if (stKeyValue.hasMoreTokens()) {
                                                String value = stKeyValue.nextToken();
                                                if (key != null && value != null) {
                                                    try {
                                                        resultMap.put(key.trim(), URLDecoder.decode(value.trim(), "utf-8"));
                                                    } catch (UnsupportedEncodingException e) {
                                                        // UTF-8 support is required of every Java platform,
                                                        // so this branch is not expected to run.
                                                        throw new IllegalStateException("utf-8 is not supported", e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Map = {}", resultMap);
                                    }
                                    return resultMap;

                                }

                            });
    }


    /**
     * Full sale entry point: it builds a ReaderSaleRequest and sends it with readerSale, unless
     * makePayment diverts the reader type to makeDemoSale first.
     */
    @Override
    public AsyncResponse makeSale(CardReaderInfo aCardReader, BigDecimal aMount, String aDescription, String aEmail,
                                  String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone,
                                  String aCurrency, String aInvoiceNo, boolean aFallbackMode)
            throws ReceiptException
    {
        return makePayment(aCardReader, aMount, aDescription, aEmail, aCvv2, aCardNumber, aYear, aMonth, aPhone, aCurrency
                , aInvoiceNo, aFallbackMode,
                new IPaymentAction<ReaderSaleRequest>() {
                    @Override
                    public ReaderSaleRequest createRequest() {
                        return new ReaderSaleRequest();
                    }

                    @Override
                    public AsyncResponse makeAction(IPaynetService aService, long aEndPointId, ReaderSaleRequest aRequest)
                                throws ProcessingException, RequestValidationException
                    {
                      return aService.readerSale(aEndPointId, aRequest);
                    }
                });
    }

    /**
     * Always supplies a freshly generated UUID as the invoice number, so the caller cannot choose
     * the client order id through this overload.
     */
    @Override
    public AsyncResponse makeSale(CardReaderInfo aCardReader, BigDecimal aMount, String aDescription, String aEmail,
                                  String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone,
                                  String aCurrency, boolean aFallbackMode)
            throws ReceiptException
    {
        return makeSale(aCardReader, aMount, aDescription, aEmail, aCvv2, aCardNumber, aYear, aMonth, aPhone, aCurrency
                , generateClientOrderId(), aFallbackMode);
    }

    /**
     * A random UUID keeps client order ids distinct between calls without any shared counter.
     */
    private String generateClientOrderId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Sends a standard card sale with the card number, expiry and CVV2 in clear fields instead of
     * encrypted reader data. The printed name is fixed, and the success URL is a fixed placeholder
     * that the library sets.
     */
    private AsyncResponse makeDemoSale(CardReaderInfo aCardReader, BigDecimal aMount, String aDescription, String aEmail
                                       , String aCvv2, String aCardNumber, String aYear, String aMonth, String aPhone
                                       , String aCurrency, String aInvoiceNo)
            throws ReceiptException {
        // The control key is fetched once so the digest below uses the same key material as
        // makePayment does.
        final long endPointId = getEndPointId();
        final String email = getDefault(aEmail, "no-email@gateway.example");
        final String controlKey = getMerchantControlCode();

        SaleRequest request = new SaleRequest();
        request.setAmount(aMount);
        request.setClientOrderId(Strings.hasText(aInvoiceNo) ? aInvoiceNo : generateClientOrderId());
        request.setOrderDescription(getDefault(aDescription, "no-description"));
        request.setCurrency(aCurrency);
        request.setEmail(email);
        request.setIpAddress(getLocalIpAddress());
        request.setCountry("RU");
        request.setAddress1(getLocation());
        request.setCity("Moscow");
        request.setZipCode("123000");
        request.setCvv2(aCvv2);
        request.setMerchantData(theMerchantData);
        request.setCardPrintedName("Mobile Terminal");
        request.setCreditCardNumber(aCardNumber);
        request.setExpireYear(aYear);
        request.setExpireMonth(aMonth);
        request.setCellPhone(getDefault(aPhone, "no-phone"));
        request.setCustomerSuccessUrl("http://redirect.example/redirect-url-from-lib");

        // Signed with the same fields and order as in makePayment, so both paths produce a control
        // value the gateway checks the same way.
        request.setControl(PaynetDigestUtil.createDigestForPaymentRequest(endPointId, request.getClientOrderId()
                , aMount, email, controlKey));

        try {
            return thePaynetService.sale(getEndPointId(), request);
        } catch (ProcessingException e) {
            throw new ReceiptException(e.getMessage(),e);
        } catch (RequestValidationException e) {
            throw new ReceiptException(e.getMessage(),e);
        }
    }

    /**
     * Builds a text such as "net: 55.75 37.61, gps: 55.74 37.62" from the last known network and
     * GPS fixes. Either part is omitted when that provider has no fix, and the method returns
     * "no-location" when both are missing. It never requests a new fix.
     */
    private String getLocation() {
        // A null manager is allowed at construction, and this early return lets payments proceed
        // without location.
        if(theLocationManager == null) { return "no-location-manager"; }

        Location location = theLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        StringBuilder sb = new StringBuilder();
        if(location != null) {
            sb.append("net: ");
            sb.append(location.getLatitude());
            sb.append(" ").append(location.getLongitude());
        }

        location = theLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location != null) {
            // The separator is added only when a network part was already written, so a GPS-only
            // result has no leading comma.
            if(sb.length() > 0) { sb.append(", "); }
            sb.append("gps: ");
            sb.append(location.getLatitude());
            sb.append(" ").append(location.getLongitude());
        }

        LOG.debug("location is {} : {}", sb, location);

        return sb.length() > 0 ? sb.toString() : "no-location";
    }

    /**
     * Whitespace-only input counts as empty: "  " returns the default, while " a " is returned
     * unchanged with its spaces.
     */
    private String getDefault(String aValue, String aDefaultValue) {
        return hasText(aValue) ? aValue : aDefaultValue;
    }

    private boolean hasText(String aValue) {
        return aValue != null && aValue.trim().length() > 0;
    }

    private static final Logger LOG = LoggerUtil.create(ReceiptServiceImpl.class);

    private final LocationManager theLocationManager;

    private static final Pattern IPV4_PATTERN = Pattern.compile(""
            + "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
    public String getLocalIpAddress() {
        try {
            final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                final NetworkInterface intf = en.nextElement();
                final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && IPV4_PATTERN.matcher(inetAddress.getHostAddress()).matches()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Can't get local ip address", ex);
        }
        return "127.0.0.1";
    }

    /**
     * Strategy used by makePayment: createRequest gives the empty request to fill, and makeAction
     * sends that same filled request. The two are always called in that order, once each, per
     * payment.
     */
    private interface IPaymentAction<T extends AbstractPaymentRequest> {
        T createRequest();
        AsyncResponse makeAction(IPaynetService aService, long aEndPointId, T aRequest) throws ProcessingException, RequestValidationException;
    }

    @Override
    public StatusResponse getStatus(AsyncResponse aResponse) throws ReceiptException {
        StatusRequest request = new StatusRequest();
        request.setClientOrderId(aResponse.getMerchantOrderId());
        request.setLogin(getMerchantLogin());
        request.setOrderId(aResponse.getPaynetOrderId());


        // The order-request digest signs login, client order id, gateway order id and the control
        // code, in contrast with the payment digest, which uses amount and email.
        request.setControl(theDigestService.createDigestForOrderRequest(request.getLogin(), request.getClientOrderId(), request.getOrderId(), getMerchantControlCode()));

        // A new client is built on each call, but it wraps the shared HTTP service and the same
        // base URL as thePaynetService.
        final IPaynetService paynetService = new PaynetClientServiceImpl(getPaynetBaseUrl(), theHttpService);

        try {
            return paynetService.getStatus(getEndPointId(), request);
        } catch (RequestValidationException e) {
            throw new ReceiptException("Bad request to server", e);
        } catch (ProcessingException e) {
            throw new ReceiptException("Can't process order", e);
        }

    }

    /**
     * Reuses the client order id and gateway order id recorded in the advice's processing status,
     * so it only applies to an order already sent. The encryption label comes from the advice's
     * reader through the same mapping as payments.
     */
    @Override
    public AsyncResponse makeEmvAdvice(CardEmvAdvice aAdvice) throws ReceiptException {

        ReaderEmvAdviceRequest request = new ReaderEmvAdviceRequest();
        request.setClientOrderId(aAdvice.getProcessingStatus().getClientOrderId());
        request.setLogin(getMerchantLogin());
        request.setEncryptedData(aAdvice.getEncryptedData());
        request.setEncryptedType(
                createEncryptedType(aAdvice.getCardReader())
        );
        request.setOrderId(aAdvice.getProcessingStatus().getOrderId());

        // Unlike the payment paths, any exception here, including unchecked ones, is wrapped into
        // ReceiptException with a fixed message.
        try {
            return thePaynetService.emvAdvice(theEndPointId, request);
        } catch (Exception e) {
            throw new ReceiptException("Unable to advice", e);
        }
    }

    /**
     * Private accessors over the constructor-set fields; these values never change after
     * construction.
     */
    private String getPaynetBaseUrl() { return thePaynetBaseUrl; }
    private String getMerchantControlCode() { return theMerchantControlCode; }
    private long getEndPointId() { return theEndPointId; }
    private String getMerchantLogin() { return theMerchantLogin; }

    /**
     * Holds no per-call state and is used only by getStatus; payment digests go through
     * PaynetDigestUtil instead.
     */
    private final IPaynetDigestService theDigestService = new PaynetDigestServiceImpl();
    private final String theMerchantData;
    private final String thePaynetBaseUrl;
    private final String theMerchantControlCode;
    private final String theMerchantLogin;
    private final long theEndPointId;
    /**
     * The shared HTTP layer that every outgoing request goes through, whether sent by a gateway
     * client or posted directly by the cash-sale strategy.
     */
    private final AndroidSignedHttpServiceImpl theHttpService;
    /**
     * Built once in the constructor over theHttpService and used for reader sale, pre-auth, card
     * sale and EMV advice calls.
     */
    private final IPaynetService thePaynetService;
}
