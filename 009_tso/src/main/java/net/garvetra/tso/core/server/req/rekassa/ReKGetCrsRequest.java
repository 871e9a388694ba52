/*
 * Declares no fields or methods, so an instance carries no data.
 */
package net.garvetra.tso.core.server.req.rekassa;

public class ReKGetCrsRequest {
	
}
