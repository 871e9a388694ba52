package net.garvetra.tso.core.server.resp;

import java.util.Date;
import java.util.List;

/**
 * Events of the PIPO user, newest first.
 */
public class UserEventsResponse extends BaseResponse {
	public List<Item> result;

	/**
	 * Ordered newest first by parsedDate, then by text.
	 */
	public static class Item implements Comparable<Item> {
		public long id;
		public String crtime;
		public String text;
		public String contact;
		public transient Date parsedDate;
		public transient int orderId;

		@Override
		public int compareTo(Item o) {
			int c = o.parsedDate.compareTo(parsedDate);
			if (c != 0)
				return c;
			return String.valueOf(text).compareTo(String.valueOf(o.text));
		}
	}
}
