/*
 * Holds a server reply that lists the input fields for a provider. Each field carries a staged
 * flag, metadata, display hints and a Validators wrapper around one rule. The nested types only
 * carry parsed data, and no method here reads or checks them.
 */
package net.garvetra.tso.core.server.resp;

import java.util.List;

public class ProviderFields extends BaseResponse {
    public boolean staged;
    public List<Field> result;

    public static class Field {
        public int id;
        public int id_template;
        public String field_name;
        public String example;
        public String description;
        public String field_title;
        public String format_regex;
        public String  field_type;
        public int is_identity;
        /**
         * Typed as Object, so FieldParams is not applied here, and a reader must convert the value
         * before treating it as a list of items.
         */
        public Object field_params;
        public String value;
        public int keyboard_type;
        public String mask;
        public Validators validators;
    }

    public static class FieldParams {
        public List<SelectItem> items;
    }

    public static class SelectItem {
        public String id;
        public String ident;
        public  String title;
    }


    public static class Validators {
        public Validator validator;
    }

    public static class Validator {
        public String reg;
        public String error_msg;
        public Integer min_length;
        public Integer max_length;
    }
}
