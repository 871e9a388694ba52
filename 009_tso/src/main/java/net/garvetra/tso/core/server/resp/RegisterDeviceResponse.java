package net.garvetra.tso.core.server.resp;

/**
 * <pre>
 * 
 * Класс для регистрации устройства покупателя в приложении
 * 
 * </pre>
 * 
 */
public class RegisterDeviceResponse extends BaseResponse {

	/**
	 * Device kinds that a registration result can report in type_slug.
	 */
	public enum TypeSlug {
		workplace_cashier, self_service_terminal, coffee_machine, vending
	}

	public static class Info {
		public int channel_id;

		public int device_id;
		
		public TypeSlug type_slug;
		public int device_inner_id;
	}

	/**
	 * Null until assigned.
	 */
	public Info result;
}
