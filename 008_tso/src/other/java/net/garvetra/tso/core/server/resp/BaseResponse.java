/*
 * Shared base extended by most response classes here: a status flag and a user_msg string.
 */
package net.garvetra.tso.core.server.resp;

public class BaseResponse {
	public boolean status;
	public String user_msg;
}
