/*
 * Models a reply that lists groups of services, where each service has flags, a commission, an
 * icon and its input fields. A field can hold select items in FieldParams and a list of validator
 * wrappers. Each wrapper holds one regex rule with its error message and code.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ProvidersListResponse extends BaseResponse{
    public List<Group> result;

    public static class Group {
        public int id;
        public String title;
        public String name;
        public List<Service> services;
    }

    public static class Service {
        public int id;
        public String name;
        public boolean top;
        public boolean enable;
        /**
         * Each service has one commission, with percent and fix kept as strings rather than
         * numbers.
         */
        public Commission commission;
        public String big_icon;
        public boolean amount_before;
        public List<Field> fields;
    }

    public  static class Commission {
        public String percent;
        public String fix;
        public int id_currency;
    }

    public static class ValidatorWrapper {
        public Validator validator;
    }

    public static class Validator {
        public String reg;
        public String error_msg;
        public int error_code;
    }

    public static class FieldParams {
        public List<Item> items;
        public static class Item {
            public String id;
            public String ident;
            public String title;
        }
    }
    public static class Field {
        public int id;
        public String field_name;
        public int keyboard_type;
        public String description;
        public FieldParams field_params;
        public String example;
        public String value;
        /**
         * A list of wrappers, unlike ProviderFields, where validators hold a single validator
         * object.
         */
        public List<ValidatorWrapper> validators;
    }
}
