/*
 * Wraps a single employee record, reusing the Employee type from ShopEmployeesResponse.
 */
package net.garvetra.tso.core.server.resp;

public class ShopEmployeeResponse  extends  BaseResponse {
    public ShopEmployeesResponse.Employee result;
}
