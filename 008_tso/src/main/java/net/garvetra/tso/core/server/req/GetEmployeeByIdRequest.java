/*
 * Looks up one employee by integer id and expects a ShopEmployeeResponse in reply.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoCacheable;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.ShopEmployeeResponse;

@PipoRequestCommand(url = "employee/get-by-id")
@PipoCacheable("employeeId")
public class GetEmployeeByIdRequest extends BaseServerRequest {

    @PipoRequestField(name = "employee_id") public int employeeId;

    public GetEmployeeByIdRequest (int employeeId)
    {
        super(ShopEmployeeResponse.class);
        this.employeeId = employeeId;
    }

}
