/*
 * Response that lists order statuses, each an id and a title.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class OrderStatusesResponse extends BaseResponse {

	public List<Status> result;

	public static class Status {
		public int id;
		public String title;
	}

}
