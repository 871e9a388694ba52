/*
 * Lists measurement units for goods. Each unit has titles, a slug, a numeric code and an
 * international code, and an is_weight_unit flag.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class GetUnitsResponse extends BaseResponse {

	public static class FoodUnit {

		public int id;
		public String title;
		public String slug;
		public String title_lang_data;
		public String description;
		public boolean is_weight_unit;
		public int code;
		public String international_code;
		
		/**
		 * Includes all eight fields of the unit, so no data is hidden when it is printed.
		 */
		@Override
		public String toString() {
			return "FoodUnit [id=" + id + ", title=" + title + ", slug=" + slug + ", title_lang_data="
					+ title_lang_data + ", description=" + description + ", is_weight_unit=" + is_weight_unit
					+ ", code=" + code + ", international_code=" + international_code + "]";
		}
		
		
	}
	
	public List<FoodUnit> result;
}
