/*
 * Sends a support message and is tagged PipoNoAuth; subject, name, email and phone are tagged
 * ommitable, while text, source and client_id are not.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoNoAuth
@PipoRequestCommand (url = "iretail/support/feedback")
public class SendFeedbackRequest extends BaseServerRequest {

    @PipoRequestField (name = "subject", ommitable = true)
    public String subject;
    @PipoRequestField (name = "text")
    public String text;
    // Defaults to "win" and is not set by the constructor.
    @PipoRequestField (name = "source")
    public String source = "win";
    @PipoRequestField (name = "name", ommitable = true)
    public String clientName;
    @PipoRequestField (name = "email", ommitable = true)
    public String email;
    @PipoRequestField (name = "phone", ommitable = true)
    public String phone;
    // Starts as a fixed string that the constructor leaves as it is; callers may reassign the
    // public field.
    @PipoRequestField (name = "client_id")
    public String client_id = "YOUR_CLIENT_ID";

    // Passes the text through with no check, so an empty or null text is stored as given.
    public SendFeedbackRequest(String subject, String text, String clientName, String email, String phone) {
        super(BaseResponse.class);
        this.subject = subject;
        this.text = text;
        this.clientName = clientName;
        this.email = email;
        this.phone = phone;
    }
}
