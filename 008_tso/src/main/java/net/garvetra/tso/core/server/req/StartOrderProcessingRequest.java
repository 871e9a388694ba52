/*
 * Request holder for the api/process_input command, marked deprecated and tagged PipoNoAuth. It
 * carries a shop id, an operation id, a group slug, a json flag and one name-value pair, and it
 * hands StartOrderProcessingResponse.class to the base constructor.
 */
package net.garvetra.tso.core.server.req;

import net.garvetra.tso.core.server.annotations.PipoFlexField;
import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.StartOrderProcessingResponse;

@Deprecated
@PipoRequestCommand(url = "api/process_input")
@PipoNoAuth
public class StartOrderProcessingRequest extends BaseServerRequest {


	@PipoRequestField(name = "id_shop")
	public int shopId;

	@PipoRequestField(name = "operation_id")
	public long operationId;

	@PipoRequestField(name = "group_slug")
	public String groupSlug;

	@PipoRequestField(name = "json")
	public int json = 1;

	@PipoFlexField
	public String[] accountId;

	public StartOrderProcessingRequest(int shopId, long operationId, String serviceSlug, String fieldName, String fieldValue) {
		super(StartOrderProcessingResponse.class);
		this.shopId = shopId;
		this.operationId = operationId;
		// The serviceSlug argument is stored in groupSlug.
		this.groupSlug = serviceSlug;
		// Stores the pair as a two-element array: index 0 holds the field name and index 1 holds
		// its value.
		this.accountId = new String[] {fieldName, fieldValue};
	}

}
