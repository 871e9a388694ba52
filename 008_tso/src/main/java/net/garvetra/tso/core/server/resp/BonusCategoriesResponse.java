/*
 * Response type with no fields beyond those inherited from BaseResponse.
 */
package net.garvetra.tso.core.server.resp;

@SuppressWarnings("WeakerAccess")
public class BonusCategoriesResponse extends BaseResponse {

}
