/*
 * Sends a device heartbeat with its id and code. It can carry results for earlier commands as
 * nested beans and one uploaded file. Each CommandResponse holds a CommandStatus, whose slug is
 * error or completed, and a CommandResult with the done flag, message and file name.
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

@PipoRequestCommand(url = "iretail/device/ping")
public class PingRequest extends BaseServerRequest {

    @PipoRequestField(name = "device_id")
    public int deviceId;

    @PipoRequestField(name = "device_code")
    public String deviceCode;

    /**
     * Tagged as an array of beans and ommitable; it stays null when the two-argument constructor
     * is used.
     */
    @PipoRequestField(name = "commands", ommitable = true)
    @PipoRequestArray
    @PipoRequestBean
    public List<CommandResponse> commandResponses;

    /**
     * Set only by the four-argument constructor; otherwise it stays null, which is the ommitable
     * case.
     */
    @PipoRequestField(name = "upload_file", ommitable = true)
    @PipoRequestFile
    public FileParameter uploadFile;

    /**
     * One entry in the commands array, which links a command id to its status and its result.
     */
    @PipoRequestBean
    public static class CommandResponse {

        @PipoRequestField(name = "id")
        public int id;
        /**
         * The status is nested as a bean rather than sent as a flat value.
         */
        @PipoRequestField(name = "status")
        @PipoRequestBean
        public CommandStatus status;
        /**
         * Sent under "response", although the Java field is named result.
         */
        @PipoRequestField(name = "response")
        @PipoRequestBean
        public CommandResult result;

        public CommandResponse(int id, CommandStatus status, CommandResult result) {
            this.id = id;
            this.status = status;
            this.result = result;
        }
    }

    /**
     * Wraps the slug so that the status goes out as a nested bean holding a "slug" field.
     */
    @PipoRequestBean
    public static class CommandStatus {
        @PipoRequestField(name = "slug")
        public CommandStatusSlug slug;

        public CommandStatus(CommandStatusSlug slug) {
            this.slug = slug;
        }
    }

    /**
     * The result of running a command; done is always sent, while message and fileName are tagged
     * ommitable and may be null.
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
     * The only two status slugs, error and completed.
     */
    public static enum CommandStatusSlug {
        error,
        completed
    }

    /**
     * Delegates with a null list, so the ping carries no commands and no file.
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
     * Unlike the other constructors, this one does not delegate, and it also sets uploadFile.
     */
    public PingRequest(int deviceId, String deviceCode, CommandResponse commandResponse, FileParameter file) {
        super(PingResponse.class);
        this.deviceId = deviceId;
        this.deviceCode = deviceCode;
        // Arrays.asList returns a fixed-size list of one element, so add or remove throw
        // UnsupportedOperationException; a null commandResponse gives a list holding one null, not
        // a null list.
        this.commandResponses = Arrays.asList(commandResponse);
        this.uploadFile = file;
    }
}
