package com.ixrenor.android.sdk.processing;

import com.ixrenor.android.sdk.util.Strings;
import com.ixrenor.paynet.processing.response.StatusResponse;
import com.ixrenor.paynet.processing.response.TransactionStatus;

/**
 * One stage of an online sale or advice. The response is the gateway's order status for
 * ADVICE_REQUIRED, RESULT and ERROR (an ERROR carries a status "Error" with the error message),
 * null for the sending and waiting stages.
 */
public class ProcessingStageEvent {

    public enum Type {
        SALE_SENDING,
        SALE_RESPONSE_WAITING,
        /**
         * The issuer answered; the card has to check the issuer response before the sale ends.
         */
        ADVICE_REQUIRED,
        ADVICE_SENDING,
        ADVICE_RESPONSE_WAITING,
        RESULT,
        ERROR
    }

    public final Type           type;
    public final StatusResponse response;

    private ProcessingStageEvent(Type aType, StatusResponse aResponse) {
        type = aType;
        response = aResponse;
    }

    /**
     * An EMV sale is still processing and waits for the card to validate the issuer response.
     */
    public static boolean isSaleEmvValidatingStage(StatusResponse aStatus) {
        return aStatus.getStatus() == TransactionStatus.PROCESSING && Strings.hasText(aStatus.getEmvIssuerResponse());
    }

    @Override
    public String toString() {
        return "ProcessingStageEvent{" +
                "type=" + type +
                ", status=" + (response == null ? null : response.getStatus()) +
                '}';
    }

    public static class Builder {

        public static ProcessingStageEvent fromType(Type aType) {
            return new ProcessingStageEvent(aType, null);
        }

        /**
         * ADVICE_REQUIRED when the issuer response must go to the card first, else RESULT.
         */
        public static ProcessingStageEvent resultFromStatus(StatusResponse aStatus) {
            return new ProcessingStageEvent(isSaleEmvValidatingStage(aStatus) ? Type.ADVICE_REQUIRED : Type.RESULT, aStatus);
        }

        public static ProcessingStageEvent resultFromStatusForAdvice(StatusResponse aStatus) {
            return new ProcessingStageEvent(Type.RESULT, aStatus);
        }

        public static ProcessingStageEvent error(Exception aException) {
            return errorResponse(aException.getMessage());
        }

        public static ProcessingStageEvent error3dSecure() {
            return errorResponse("3D Secure is not supported");
        }

        private static ProcessingStageEvent errorResponse(String aMessage) {
            StatusResponse response = new StatusResponse();
            response.setStatus(TransactionStatus.ERROR);
            response.setErrorMessage(aMessage);
            return new ProcessingStageEvent(Type.ERROR, response);
        }
    }
}
