/*
 * Response that carries the whole catalog as a tree. Each Category holds its offers and its child
 * categories recursively. Each Offer keeps prices as strings, along with barcodes, pictures and
 * sales notes.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class EntireCatalogResponse extends BaseResponse {

	public List<Category> result;

	public static class Category {
		public String id;
		public String parent_id;
		public String title;
		public String color;
		public List<Offer> offers;
		public List<Category> categories;
	}

	public static class Offer {
		public int id;
		public String id_yml;
		public String name;
		public String price;
		public boolean delivery;
		public String vendor;
		public boolean available;
		public String old_price;
		public String description;
		public boolean pickup;
		public String local_delivery_cost;
		public Integer buyers;
		public Integer pros;
		public Integer cons;
		public int type_id;
		public boolean recommended;
		public String currency_id;
		public String time_create;
		public String time_update;
		public List<String> barcodes;
		public List<Picture> pictures;
		public List<String> sales_notes;
		public String url;
		public int tax_id;
		public int[] categories;

		/**
		 * Joins sales_notes with a newline after each one, so notes a and b give a, newline, b,
		 * newline, with a trailing newline. A null or empty list gives an empty string, and a null
		 * element appends the text null.
		 */
		public String getConditions() {
			StringBuilder res = new StringBuilder();
			if (sales_notes != null) {
				for (String s : sales_notes) {
					res.append(s).append('\n');
				}
			}
			return res.toString();
		}
	}

	public static class Picture {
		public String url;
		public long date_update;
	}


}
