/*
 * Models a reply that groups services by id. Each service has commissions, and each commission
 * carries top_summ, client_commission and id_currency.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ProvidersByGroups  extends BaseResponse {
    public List<Group> result;
    public static class Group {
        public List<Service> services;
    }

    public static class Service {
        public int id;
        public List<Commission> commissions;
    }

    public static class Commission {
        public String top_summ;
        public double client_commission;
        public int id_currency;
    }
}
