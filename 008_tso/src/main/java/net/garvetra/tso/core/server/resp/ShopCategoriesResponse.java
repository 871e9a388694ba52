/*
 * Models a reply with a flat list of shop categories, each carrying its id_yml, parent_id, title
 * and catPath.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ShopCategoriesResponse extends BaseResponse {
    public List<Category> result;

    public static class Category {
        public int id_yml;
        public int parent_id;
        public String title;
        public String catPath;
    }
}
