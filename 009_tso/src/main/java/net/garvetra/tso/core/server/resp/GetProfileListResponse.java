/*
 * Lists profiles by name, description and logo, with an is_default flag marking the default
 * profile.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class GetProfileListResponse extends BaseResponse {

	public static class ProfileList {
		public String description;
		public boolean is_default;
		public String logo;
		public String name;
	}
	
	public List<ProfileList> result;
}
