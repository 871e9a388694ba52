/*
 * Declares no fields, so the whole reply is whatever BaseResponse holds.
 */
package net.garvetra.tso.core.server.resp;

public class StartOrderProcessingResponse extends BaseResponse {

}
