/*
 * Carries one int as its result, on top of what BaseResponse defines.
 */
package net.garvetra.tso.core.server.resp;

public class UserUnreadNewsResponse extends BaseResponse {
    public int result;
}
