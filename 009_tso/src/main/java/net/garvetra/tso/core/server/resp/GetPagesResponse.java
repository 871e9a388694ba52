/*
 * Lists the content pages of an online shop, each with an id, a title, a URL path, a header flag
 * and a body.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class GetPagesResponse extends BaseResponse {
	
	public static class Content {
		public int id;
		public int shop_online_id;
		public String title;
		public String url_pages;
		public boolean show_in_header;
		public String content;
	}

	public List<Content> result;
}
