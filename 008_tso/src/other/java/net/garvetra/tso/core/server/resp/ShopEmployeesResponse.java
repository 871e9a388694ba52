/*
 * Models a reply with a list of shop employees. Each employee has names, a pin, a status slug, a
 * profile_id and a merchant flag. ShopEmployeeResponse reuses Employee for single-record replies.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ShopEmployeesResponse  extends  BaseResponse {
    public Result result;

    public static class Result {
        public List<Employee> employees;
    }

    public static class Employee {
        public int id;
        public String first_name;
        public String last_name;
        public String pin;
        public Status status;
        public int profile_id;
        public  boolean is_merchant;
    }
    public static class Status {
        public String slug;
    }
}
