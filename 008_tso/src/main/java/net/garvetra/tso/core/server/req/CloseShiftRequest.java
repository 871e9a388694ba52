/*
 * Request for iretail/shift/close-shift that reports a shift's closure: it names the shift, the
 * device and the employee with PIN, and attaches a list of Action records. Each Action is built
 * from a success flag, a Date and an ActionType, and stores them as the strings sent to the
 * server. The ActionType enum maps each closing step to its fixed event slug.
 */
package net.garvetra.tso.core.server.req;

import java.util.Date;
import java.util.List;

import net.garvetra.tso.Utils;
import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "iretail/shift/close-shift")
public class CloseShiftRequest extends BaseServerRequest {

    @PipoRequestField(name = "shift_id")
    public int shiftId;
    @PipoRequestField(name = "device_id")
    public int deviceId;
    @PipoRequestField(name = "device_code")
    public String deviceCode;
    @PipoRequestField(name = "employee_id")
    public int employeeId;
    @PipoRequestField(name = "pin")
    public String employee_pin;
    /**
     * Sent under the key operations as an array of Action beans, and flagged ommitable.
     */
    @PipoRequestArray
    @PipoRequestField(name = "operations", ommitable = true)
    public List<Action> actions;

    /**
     * Each constant carries the text written to event_slug; renaming a constant leaves the request
     * unchanged, but editing a slug changes what the server receives.
     */
    public enum ActionType {

        printerShiftClose("close_shift_on_printer"),
        catalogSync("synchronization_catalog"),
        payTypesSync("synchronization_available_means_payment"),
        pinpadSettlement("revise_result_pin_pad"),
        employeesSync("synchronization_cashier");
        String slug;

        ActionType(String slug) {
            this.slug = slug;
        }
    }

    public CloseShiftRequest(int shiftId, int deviceId, String deviceCode, int employeeId, String employee_pin, List<Action> actions) {
        super(BaseResponse.class);
        this.shiftId = shiftId;
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        this.employeeId = employeeId;
        this.employee_pin = employee_pin;
        this.actions = actions;
    }

    @PipoRequestBean
    public static class Action {

        public Action(boolean success, Date dateTime, ActionType actionType, String additionalData) {
            // The flag collapses to one of two slugs: true gives "ok", false gives "error".
            this.conditionSlug = success ? "ok" : "error";
            // The Date is turned into a string at construction, so later changes to the Date
            // object do not reach the request.
            this.dateTime = Utils.formatServerShortDateWithTZ(dateTime);
            // Reads the enum's slug, so catalogSync yields "synchronization_catalog"; a null
            // actionType throws NullPointerException.
            this.eventSlug = actionType.slug;
            this.additionalData = additionalData;
        }

        @PipoRequestField(name = "condition_slug")
        public String conditionSlug;
        @PipoRequestField(name = "date_time")
        public String dateTime;
        @PipoRequestField(name = "event_slug")
        public String eventSlug;
        /**
         * Every action is tagged with the fixed source "shift"; the constructor never sets this
         * field.
         */
        @PipoRequestField(name = "source_slug")
        public String sourceSlug = "shift";
        @PipoRequestField(name = "additional_data", ommitable = true)
        public String additionalData;
    }
}
