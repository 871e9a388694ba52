/*
 * Adds a single long result to the fields inherited from BaseResponse.
 */
package net.garvetra.tso.core.server.resp;

public class TopUpResponse extends BaseResponse {
    public long result;
}
