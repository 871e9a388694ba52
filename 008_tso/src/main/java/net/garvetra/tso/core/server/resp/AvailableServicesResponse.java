/*
 * Response that lists available services, each reduced to its integer id.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class AvailableServicesResponse extends BaseResponse {

	public List<Service> result;

	public static class Service {
		public int id;
	}

}
