/*
 * Response whose result is a map from string keys to inner maps of strings.
 */
package net.garvetra.tso.core.server.resp;

import java.util.Map;

public class GetLocalizationResponse extends BaseResponse {

	public Map<String, Map<String, String>> result;

}
