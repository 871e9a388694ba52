/*
 * Builds the periodic heartbeat sent to "iretail/device/ping", which identifies the device by id
 * and code; the reply is read as PingResponse. The ping can also carry results of commands the
 * device ran, as a list of CommandResponse beans. Each bean pairs a command id with a
 * CommandStatus slug and a CommandResult. A ping can further hold one upload file and coffee
 * machine telemetry in TelemetryData. The constructors set the identity, the commands and the
 * file; none of them sets telemetry, which has to be assigned to the public field before sending.
 */
package net.garvetra.tso.core.server.req;

import java.util.Arrays;
import java.util.List;

import net.garvetra.tso.core.server.annotations.FileParameter;
import net.garvetra.tso.core.server.annotations.PipoRequestArray;
import net.garvetra.tso.core.server.annotations.PipoRequestBean;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.annotations.PipoRequestFile;
import net.garvetra.tso.core.server.resp.PingResponse;
import net.garvetra.tso.hw.coffee.CoffeeMachine;

@PipoRequestCommand(url = "iretail/device/ping")
public class PingRequest extends BaseServerRequest {

    /**
     * This is the outcome reported for each command, wrapped in CommandStatus as its slug.
     */
    public enum CommandStatusSlug {
        error,
        completed
    }

    @PipoRequestField(name = "device_id")
    public int deviceId;

    @PipoRequestField(name = "device_code")
    public String deviceCode;

    /**
     * Null when the request is built through the two-argument constructor.
     */
    @PipoRequestField(name = "commands", ommitable = true)
    @PipoRequestArray
    @PipoRequestBean
    public List<CommandResponse> commandResponses;

    @PipoRequestField(name = "telemetry", ommitable = true)
    @PipoRequestBean
    public TelemetryData telemetry;

    /**
     * Reports one executed command. id identifies the command, status says error or completed, and
     * result holds the done flag plus an optional message or file name.
     */
    @PipoRequestBean
    public static class CommandResponse {

        @PipoRequestField(name = "id")
        public int id;

        @PipoRequestField(name = "status")
        @PipoRequestBean
        public CommandStatus status;

        @PipoRequestField(name = "response")
        @PipoRequestBean
        public CommandResult result;

        public CommandResponse(int id, CommandStatus status, CommandResult result) {
            this.id = id;
            this.status = status;
            this.result = result;
        }
    }

    @PipoRequestBean
    public static class CommandStatus {

        @PipoRequestField(name = "slug")
        public CommandStatusSlug slug;

        public CommandStatus(CommandStatusSlug slug) {
            this.slug = slug;
        }
    }

    /**
     * done, message and fileName are stored as given; message and fileName are the ommitable
     * parts.
     */
    @PipoRequestBean
    public static class CommandResult {

        @PipoRequestField(name = "is_done")
        public boolean done;

        @PipoRequestField(name = "message", ommitable = true)
        public String message;

        @PipoRequestField(name = "file_name", ommitable = true)
        public String fileName;

        public CommandResult(boolean done, String message, String fileName) {
            this.done = done;
            this.message = message;
            this.fileName = fileName;
        }
    }

    /**
     * Set only by the constructor that reports a single command; the other two constructors leave
     * it null.
     */
    @PipoRequestField(name = "upload_file", ommitable = true)
    @PipoRequestFile
    public FileParameter uploadFile;

    /**
     * Builds a bare ping with no command results and no file.
     */
    public PingRequest(int deviceId, String deviceCode) {
        this(deviceId, deviceCode, null);
    }

    public PingRequest(int deviceId, String deviceCode, List<CommandResponse> commandResponses) {
        super(PingResponse.class);
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        this.commandResponses = commandResponses;
    }

    /**
     * Reports one command with an attached file. The response is wrapped by Arrays.asList in a
     * fixed-size one-element list, so a later add or remove on that list throws
     * UnsupportedOperationException.
     */
    public PingRequest(int deviceId, String deviceCode, CommandResponse commandResponse, FileParameter file) {
        super(PingResponse.class);
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        this.commandResponses = Arrays.asList(commandResponse);
        this.uploadFile = file;
    }

    /**
     * Holds a snapshot of a coffee machine's state: status enums from CoffeeMachine, an optional
     * error code, title and photo, and resource levels. The levels are boxed Integers, so a
     * missing reading can stay null.
     */
    @PipoRequestBean
    public static class TelemetryData {

        @PipoRequestField(name = "status")
        public CoffeeMachine.CoffeeMachineStatus status;

        @PipoRequestField(name = "error_code", ommitable = true)
        public String errorCode;

        @PipoRequestField(name = "error_title", ommitable = true)
        public String errorTitle;
        
        /**
         * This is a String, yet it is marked as a file field like uploadFile, and it is ommitable.
         */
        @PipoRequestField(name = "error_photo", ommitable = true)
        @PipoRequestFile
        public String errorPhoto;

        @PipoRequestField(name = "router_status")
        public CoffeeMachine.RouterStatus routerStatus;

        @PipoRequestField(name = "controller_status")
        public CoffeeMachine.ControllerStatus controllerStatus;

        @PipoRequestField(name = "water_volume")
        public Integer waterVolume;

        @PipoRequestField(name = "water_leftover")
        public Integer waterLeftover;

        @PipoRequestField(name = "milk_volume")
        public Integer milkVolume;

        @PipoRequestField(name = "milk_leftover")
        public Integer milkLeftover;

        @PipoRequestField(name = "beans_leftover_left")
        public Integer beans_leftover_left;

        @PipoRequestField(name = "beans_leftover_right")
        public Integer beans_leftover_right;

        @PipoRequestField(name = "cups_leftover_200")
        public Integer cups_leftover_200;

        @PipoRequestField(name = "cups_leftover_300")
        public Integer cups_leftover_300;

        @PipoRequestField(name = "water_tank")
        public Integer waterTank;

        @PipoRequestField(name = "trash_tank")
        public Integer trashTank;

        @PipoRequestField(name = "temperature")
        public Integer temperature;

        @PipoRequestField(name = "humidity")
        public Integer humidity;

        @PipoRequestField(name = "events", ommitable = true)
        public List<String> events;
        
        /**
         * Empty bean for callers that set the fields one at a time.
         */
        public TelemetryData() {
            
        }

        /**
         * Takes every field except milkVolume and milkLeftover, which stay null unless assigned
         * afterwards. Arguments are stored as given.
         */
        public TelemetryData(CoffeeMachine.CoffeeMachineStatus status, String errorCode, String errorTitle, String errorPhoto, CoffeeMachine.RouterStatus routerStatus, CoffeeMachine.ControllerStatus controllerStatus, Integer waterVolume, Integer waterLeftover, Integer beans_leftover_left, Integer beans_leftover_right, Integer cups_leftover_200, Integer cups_leftover_300, Integer waterTank, Integer trashTank, Integer temperature, Integer humidity, List<String> events) {
            this.status = status;
            this.errorCode = errorCode;
            this.errorTitle = errorTitle;
            this.errorPhoto = errorPhoto;
            this.routerStatus = routerStatus;
            this.controllerStatus = controllerStatus;
            this.waterVolume = waterVolume;
            this.waterLeftover = waterLeftover;
            this.beans_leftover_left = beans_leftover_left;
            this.beans_leftover_right = beans_leftover_right;
            this.cups_leftover_200 = cups_leftover_200;
            this.cups_leftover_300 = cups_leftover_300;
            this.waterTank = waterTank;
            this.trashTank = trashTank;
            this.temperature = temperature;
            this.humidity = humidity;
            this.events = events;
        }
    }

}
