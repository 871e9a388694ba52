/*
 * Requests the input fields defined for one service and expects ProviderFields. The field
 * id_service holds the serviceId argument under the request name id_service.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ProviderFields;

@PipoRequestCommand(url = "ajax/action_api/get_fields_from_service")
public class GetProviderFieldsRequest extends BaseServerRequest {
    @PipoRequestField(name = "id_service")
    public int id_service;

    public GetProviderFieldsRequest(int serviceId) {
        super(ProviderFields.class);
        id_service = serviceId;
    }
}
