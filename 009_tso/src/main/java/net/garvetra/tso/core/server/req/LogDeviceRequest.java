/*
 * Reports one device event to "iretail/device/logging": which part of the device it came from,
 * when it happened, what happened, and the resulting condition, with optional extra text. The
 * caller picks constants from the three nested enums, and the constructor stores them along with
 * the time formatted as text; the reply is read as a plain BaseResponse. equals and hashCode
 * compare every reported value except the time, so two reports of the same event at different
 * moments count as equal.
 */
package net.garvetra.tso.core.server.req;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "iretail/device/logging")
public class LogDeviceRequest extends BaseServerRequest {

    /**
     * This formatter is created per instance. Field initializers run before the constructor body,
     * so it is ready when the constructor formats time. The X suffix appends the zone offset, such
     * as Z or +03, after the seconds.
     */
    private SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");

    public enum Source {
        printer,
        pin_pad,
        bill_acceptor,
        coins_acceptor,
        application,
        coin_acceptor,
        device,
        shift,
        scanner,
        coffee_machine,
        coffee_machine_router,
        vending
    }

    public enum Event {
        warning_mode,
        normal_mode,
        offline_mode,
        remove_cash_stacker,
        load_cash_stacker,
        cash_collection,
        emergence_buyers,
        flushing,
        start_filling,
        need_decalcification,
        decalcification_completed,
        change_coffee_type,
        few_cover,
        few_sugar,
        few_stirrers,
        success_filling_100,
        refund_filling_80,
        refund_filling_50,
        cups_do_not_exist,
        refund_connection_lost,
        locked_screen,
        telemetry_threshold_values,
        missing_flushing_time,
        need_configuration,
        server_was_offline
    }

    public enum Condition {
        ok,
        error,
        no_paper,
        change_closed,
        jammed_note,
        full_cash_stacker,
        removed_cash_stacker,
        online,
        offline,
        expired_item_scanned
    }

    @PipoRequestField(name = "device_id")
    public int deviceId;

    @PipoRequestField(name = "source_slug")
    public Source source;

    @PipoRequestField(name = "date_time")
    public String time;

    @PipoRequestField(name = "event_slug")
    public Event event;

    @PipoRequestField(name = "condition_slug")
    public Condition condition;

    @PipoRequestField(name = "additional_data", ommitable = true)
    public String addData;

    /**
     * time is formatted once here and kept only as text; the Date itself is not stored.
     */
    public LogDeviceRequest(int deviceId, Source source, Date time, Event event, Condition condition, String addData) {
        super(BaseResponse.class);
        this.deviceId = deviceId;
        this.source = source;
        this.time = dateFmt.format(time);
        this.event = event;
        this.condition = condition;
        this.addData = addData;
    }

    /**
     * Behaves like the full constructor with no additional data.
     */
    public LogDeviceRequest(int deviceId, Source source, Date time, Event event, Condition condition) {
        this(deviceId, source, time, event, condition, null);
    }

    /**
     * Mixes condition, deviceId, event, source and addData in that order, using multiplier 31.
     * These are the same fields equals checks; time and dateFmt are left out, so requests that are
     * equal also hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((condition == null) ? 0 : condition.hashCode());
        result = prime * result + deviceId;
        result = prime * result + ((event == null) ? 0 : event.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        result = prime * result + ((addData == null) ? 0 : addData.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LogDeviceRequest other = (LogDeviceRequest) obj;
        // Enum constants are singletons, so a reference comparison is enough for condition, event
        // and source.
        if (condition != other.condition)
            return false;
        if (deviceId != other.deviceId)
            return false;
        if (event != other.event)
            return false;
        if (source != other.source)
            return false;
        // addData may be null on either side. Two nulls match; otherwise String.equals decides.
        if (addData == null) {
            if (other.addData != null)
                return false;
        } else if (!addData.equals(other.addData))
            return false;
        return true;
    }

}
