/*
 * Request holder for ajax/action_account/payin, tagged PipoNoAuth. It carries user, account,
 * currency, amount and api_key fields, and it is answered by TopUpResponse.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;

import net.garvetra.tso.core.server.annotations.PipoNoAuth;
import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestField;
import net.garvetra.tso.core.server.resp.TopUpResponse;

@PipoNoAuth
@PipoRequestCommand(url = "ajax/action_account/payin")
public class TopUpRequest extends BaseServerRequest {

	@PipoRequestField(name = "id_user")
	public long userId;

	@PipoRequestField(name = "id_account")
	public long accountId;

	@PipoRequestField(name = "id_currency")
	public int currencyId;

	/**
	 * BigDecimal holds the amount without binary rounding, and the field is tagged under the name
	 * summ.
	 */
	@PipoRequestField(name = "summ")
	public BigDecimal amount;

	@PipoRequestField(name = "api_key")
	public String apiKey;


	/**
	 * The argument order differs from the field order: amount, currency id, user id, account id,
	 * then key. Both ids are long, so the compiler cannot catch a swapped pair.
	 */
	public TopUpRequest(BigDecimal amount, int idCurrency, long userId, long accountId, String apiKey) {
		super(TopUpResponse.class);
		this.amount = amount;
		this.userId = userId;
		this.currencyId = idCurrency;
		this.accountId = accountId;
		this.apiKey = apiKey;

	}

}
