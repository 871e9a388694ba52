/*
 * Logs one device event: the source, event and condition come from the nested enums, and the time
 * is turned into text. Only addData is optional, and the shorter constructor passes it as null.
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
     * These constants are the allowed values of the source_slug field, and their lower-case names
     * are the spelling the request carries.
     */
    public enum Source {
        printer,
        pin_pad,
        bill_acceptor,
        coins_acceptor,
        application,
        coin_acceptor
    }

    /**
     * The allowed values of event_slug, which can report mode changes or cash stacker handling.
     */
    public enum Event {
        warning_mode,
        normal_mode,
        offline_mode,
        remove_cash_stacker,
        load_cash_stacker,
        cash_collection
    }

    /**
     * The allowed values of condition_slug; one condition goes with each logged event.
     */
    public enum Condition {
        ok,
        error,
        no_paper,
        change_closed,
        jammed_note,
        full_cash_stacker,
        removed_cash_stacker,
        online,
        offline
    }

    /**
     * Each request has its own SimpleDateFormat, so the class is never shared between threads. X
     * gives the ISO offset in hours, for example 14:05:00+03, or Z in UTC, and the formatter uses
     * the JVM default time zone.
     */
    private SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");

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

    public LogDeviceRequest(int deviceId, Source source, Date time, Event event, Condition condition, String addData) {
        super(BaseResponse.class);
        this.deviceId = deviceId;
        this.source = source;
        // The field initialiser runs before the constructor body, so dateFmt is ready here; the
        // time is stored only as formatted text.
        this.time = dateFmt.format(time);
        this.event = event;
        this.condition = condition;
        this.addData = addData;
    }

    /**
     * Delegates with a null addData, which is the ommitable additional_data field.
     */
    public LogDeviceRequest(int deviceId, Source source, Date time, Event event, Condition condition) {
        this(deviceId, source, time, event, condition, null);
    }
}
