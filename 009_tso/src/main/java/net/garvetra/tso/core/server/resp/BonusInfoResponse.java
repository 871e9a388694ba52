/*
 * Lets any response type expose a BonusClient through one shared getter.
 */
package net.garvetra.tso.core.server.resp;

public interface BonusInfoResponse {

	BonusInfoArrayResponse.BonusClient getClient();
}
