// Stand-in for the payment gateway client library: sends each request as a form POST and reads the url-encoded reply.
package com.ixrenor.paynet.processing.client;

import com.ixrenor.paynet.processing.IPaynetService;
import com.ixrenor.paynet.processing.ResponseError;
import com.ixrenor.paynet.processing.exception.ParseResponseException;
import com.ixrenor.paynet.processing.exception.ProcessingException;
import com.ixrenor.paynet.processing.exception.RequestValidationException;
import com.ixrenor.paynet.processing.request.SaleRequest;
import com.ixrenor.paynet.processing.request.StatusRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderAuthRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderEmvAdviceRequest;
import com.ixrenor.paynet.processing.request.reader.ReaderSaleRequest;
import com.ixrenor.paynet.processing.response.AsyncResponse;
import com.ixrenor.paynet.processing.response.StatusResponse;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Paths below the base URL: /api/v2/{sale|reader-sale|reader-preauth|emv-advice|status}/{endpoint}.
 * Every reply is "key=value&..." with type, serial-number and merchant-order-id; type is
 * async-response (paynet-order-id), status-response (the order fields), validation-error or
 * error (error-message). Byte fields come as hex, dates as ISO-8601 instants.
 */
public class PaynetClientServiceImpl implements IPaynetService {

    private final String             baseUrl;
    private final IClientHttpService httpService;

    public PaynetClientServiceImpl(String aBaseUrl, IClientHttpService aHttpService) {
        baseUrl = aBaseUrl;
        httpService = aHttpService;
    }

    @Override
    public AsyncResponse sale(long aEndPointId, SaleRequest aRequest) throws ProcessingException, RequestValidationException {
        return toAsync(post("sale", aEndPointId, aRequest.toParameters()));
    }

    @Override
    public AsyncResponse readerSale(long aEndPointId, ReaderSaleRequest aRequest) throws ProcessingException, RequestValidationException {
        return toAsync(post("reader-sale", aEndPointId, aRequest.toParameters()));
    }

    @Override
    public AsyncResponse readerPreAuthorize(long aEndPointId, ReaderAuthRequest aRequest) throws ProcessingException, RequestValidationException {
        return toAsync(post("reader-preauth", aEndPointId, aRequest.toParameters()));
    }

    @Override
    public AsyncResponse emvAdvice(long aEndPointId, ReaderEmvAdviceRequest aRequest) throws ProcessingException, RequestValidationException {
        return toAsync(post("emv-advice", aEndPointId, aRequest.toParameters()));
    }

    @Override
    public StatusResponse getStatus(long aEndPointId, StatusRequest aRequest) throws ProcessingException, RequestValidationException {
        Map<String, String> reply = post("status", aEndPointId, aRequest.toParameters());
        expectType(reply, "status-response");
        StatusResponse status = new StatusResponse();
        status.setStatus(reply.get("status"));
        status.setOrderId(parseLong(reply.get("paynet-order-id")));
        status.setClientOrderId(reply.get("merchant-order-id"));
        status.setErrorMessage(reply.get("error-message"));
        status.setErrorCode(reply.get("error-code"));
        status.setHtml(reply.get("html"));
        status.setEmvIssuerResponse(reply.get("emv-issuer-response"));
        status.setAuthResponseCode(reply.get("auth-response-code"));
        status.setAuthApprCode(reply.get("approval-code"));
        status.setRrn(reply.get("rrn"));
        status.setReceiptId(reply.get("receipt-id"));
        status.setTerminalId(reply.get("terminal-id"));
        status.setLastFourDigits(reply.get("last-four-digits"));
        status.setCardHolderName(reply.get("card-holder-name"));
        status.setEmvAppLabel_50(reply.get("emv-app-label"));
        status.setEmvTerminalAid_9F06(hex(reply.get("emv-aid")));
        status.setEmvTvr_95(hex(reply.get("emv-tvr")));
        status.setEmvCid_9f27(hex(reply.get("emv-cid")));
        status.setEmvCvr_9F34(hex(reply.get("emv-cvr")));
        status.setEmvAppCryptogram_9f26(hex(reply.get("emv-cryptogram")));
        byte[] panSequence = hex(reply.get("emv-pan-sequence"));
        status.setEmvPanSequence_5f34(panSequence == null || panSequence.length == 0 ? null : panSequence[0]);
        status.setReaderProcessingDate(date(reply.get("reader-date")));
        status.setPaynetProcessingDate(date(reply.get("processing-date")));
        status.setAcquirerProcessingDate(date(reply.get("acquirer-date")));
        return status;
    }

    private Map<String, String> post(String aAction, long aEndPointId, Map<String, String> aForm) throws ProcessingException, RequestValidationException {
        String answer = httpService.doPost(baseUrl + "/api/v2/" + aAction + "/" + aEndPointId, aForm);
        Map<String, String> reply = parse(answer);
        String type = reply.get("type");
        if ("validation-error".equals(type)) {
            throw new RequestValidationException(serialNumber(reply), ResponseError.INTERNAL_ERROR, reply.get("error-message"), reply.get("merchant-order-id"));
        }
        if ("error".equals(type)) {
            throw new ProcessingException(serialNumber(reply), ResponseError.INTERNAL_ERROR, reply.get("error-message"), reply.get("merchant-order-id"));
        }
        return reply;
    }

    private AsyncResponse toAsync(Map<String, String> aReply) throws ParseResponseException {
        expectType(aReply, "async-response");
        AsyncResponse response = new AsyncResponse(serialNumber(aReply));
        response.setMerchantOrderId(aReply.get("merchant-order-id"));
        response.setPaynetOrderId(parseLong(aReply.get("paynet-order-id")));
        return response;
    }

    private static void expectType(Map<String, String> aReply, String aType) throws ParseResponseException {
        if (!aType.equals(aReply.get("type"))) {
            throw new ParseResponseException("Unexpected type: '" + aReply.get("type") + "'");
        }
    }

    private static UUID serialNumber(Map<String, String> aReply) throws ParseResponseException {
        try {
            return UUID.fromString(aReply.get("serial-number"));
        } catch (RuntimeException e) {
            throw new ParseResponseException("Bad serial-number " + aReply.get("serial-number"), e);
        }
    }

    private static long parseLong(String aValue) throws ParseResponseException {
        try {
            return Long.parseLong(aValue);
        } catch (NumberFormatException e) {
            throw new ParseResponseException("Cannot parse order id as long " + aValue, e);
        }
    }

    private static byte[] hex(String aValue) throws ParseResponseException {
        if (aValue == null) {
            return null;
        }
        try {
            return Hex.decodeHex(aValue);
        } catch (DecoderException e) {
            throw new ParseResponseException("Bad hex " + aValue, e);
        }
    }

    private static Date date(String aValue) throws ParseResponseException {
        if (aValue == null) {
            return null;
        }
        try {
            return Date.from(Instant.parse(aValue));
        } catch (RuntimeException e) {
            throw new ParseResponseException("Bad date " + aValue, e);
        }
    }

    static Map<String, String> parse(String aAnswer) {
        Map<String, String> map = new HashMap<String, String>();
        if (aAnswer == null) {
            return map;
        }
        for (String pair : aAnswer.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
