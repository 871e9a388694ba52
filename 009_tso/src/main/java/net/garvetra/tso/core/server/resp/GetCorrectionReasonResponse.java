/*
 * Lists the reasons available for a correction, each with an id, slug, titles and a negative flag.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class GetCorrectionReasonResponse extends BaseResponse {

	public List<CorrectionReason> result;

	public static class CorrectionReason {
		public int id;
		public String slug;
		public String title;
		public String title_lang_data;
		public boolean negative;
	}
}
