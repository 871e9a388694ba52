package net.garvetra.tso.core.server.resp;

/**
 * <pre>
 * Базовый класс для всех возможных ответов.
 * </pre>
 *
 */
public class BaseResponse {
	/**
	 * Shared by every response type here; each subclass adds its own result field.
	 */
	public boolean status;
	public String user_msg;
	
	@Override
	public String toString() {
		return "BaseResponse [status=" + status + ", user_msg=" + user_msg + "]";
	}
}
