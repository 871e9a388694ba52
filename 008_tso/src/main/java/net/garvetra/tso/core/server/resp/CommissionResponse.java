/*
 * Response whose result is a single double commission value.
 */
package net.garvetra.tso.core.server.resp;

@SuppressWarnings("WeakerAccess")
public class CommissionResponse extends BaseResponse {

	public double result;

}
