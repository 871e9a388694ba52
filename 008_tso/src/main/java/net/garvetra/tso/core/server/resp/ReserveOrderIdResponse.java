package net.garvetra.tso.core.server.resp;

public class ReserveOrderIdResponse extends BaseResponse {
    /**
     * Primitive int, so if the value is never set it stays 0.
     */
    public int result; // id of reserved order
}
