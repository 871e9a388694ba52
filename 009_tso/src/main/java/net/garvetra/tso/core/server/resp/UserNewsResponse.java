package net.garvetra.tso.core.server.resp;

import java.util.Date;
import java.util.List;

/**
 * A page of the PIPO user's news line, newest first.
 */
public class UserNewsResponse extends BaseResponse {
	public Result result;

	public static class Result {
		public List<Item> newsline;
	}

	public static class Item {
		public long id;
		public String date;
		public String text;
		public boolean is_readed;
		public transient Date parsedDate;
	}
}
