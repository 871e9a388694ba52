/*
 * Builds the body for iretail/order/synchronize as one SyncInfo tree held in the single
 * PipoRequestJSON field. SyncInfo holds the device id, counters, the shift and a list of orders.
 * Each OrderInfo nests its check, products with their discounts, services with their fields,
 * status and payment-status histories, operations with their own history, and an optional
 * forwarded order. All nested types are public-field holders; a few have constructors and the rest
 * are filled field by field.
 */
package net.garvetra.tso.core.server.req;

import java.math.BigDecimal;
import java.util.List;

import net.garvetra.tso.core.server.annotations.PipoRequestCommand;
import net.garvetra.tso.core.server.annotations.PipoRequestJSON;
import net.garvetra.tso.core.server.resp.BaseResponse;

@PipoRequestCommand(url = "iretail/order/synchronize")
public class SyncOrdersRequest extends BaseServerRequest {

	@PipoRequestJSON
	public SyncInfo request;

	public SyncOrdersRequest(SyncInfo request) {
		// Passes BaseResponse.class, so this command names no typed result class.
		super(BaseResponse.class);

		this.request = request;
	}

	/**
	 * Root of the payload. The constructor sets only the device, counters, shift and orders, so
	 * client_id, access_token and client_secret stay null until assigned directly.
	 */
	public static class SyncInfo {
		public String client_id;
		public String access_token;
		public String client_secret;

		public int device_id;

		public CounterInfo counters;
		public ShiftInfo shift;
		public List<OrderInfo> orders;

		public SyncInfo(int device_id, CounterInfo counters, ShiftInfo shift, List<OrderInfo> orders) {
			this.device_id = device_id;

			this.counters = counters;
			this.shift = shift;
			this.orders = orders;
		}
	}

	/**
	 * Running counters for orders, operations and refunds, with their date kept as a string.
	 */
	public static class CounterInfo {
		public int order_counter;
		public int operation_counter;
		public int refund_counter;
		public String date;

		public CounterInfo(int order_counter, int operation_counter, int refund_counter, String date) {
			this.order_counter = order_counter;
			this.operation_counter = operation_counter;
			this.refund_counter = refund_counter;
			this.date = date;
		}
	}

	public static class ShiftInfo {
		public int id;
		public int check_counter;

		public ShiftInfo(int id, int check_counter) {
			this.id = id;
			this.check_counter = check_counter;
		}
	}

	public static class OrderInfo {
		/**
		 * Defaults to 1 unless overwritten.
		 */
		public int type_id = 1;

		public int employee_id;
		public int channel_id;

		public BigDecimal sum;
		public int shift_id;
		public int device_id;
		/**
		 * Defaults to 643 unless overwritten; ForwardOrder has the same two defaults.
		 */
		public int currency_id = 643;
		public int order_status_id;
		public int payment_status_id;

		public String order_number;
		public String short_number;
		public int number_to_day;
		public String time_create;
		public String service_in_slug;
		public String discount_sum;
		public String phone;
		public String rrn;
		public String card_number; // 518136******1234
		public String terminal_id;
		public String authorization_code;
		public String card_holder;  // ssss_user_name
		public String card_type;
		public String print_data;
		public String response_code;

		public CheckInfo check;

		public List<ProductInfo> products;
		public List<ServiceInfo> services;
		public EgaisInfo egais;

		/**
		 * Histories and operations are arrays while products and services are Lists, and each
		 * stays null until set.
		 */
		public StatusHistoryInfo status_history[];
		public PaymentStatushistoryInfo payment_status_history[];
		public OperationInfo operations[];

		public String payers_identifier;

		public ForwardOrder forwardOrder; // если есть доп. заказ для переадресации

		public String forward_number;
	}

	public static class CheckInfo {
		public int number;
		public String uuid;
		public String fn_serial;
		public String kkt_rnm;
		/**
		 * Boxed Integer, so it can stay null, unlike the int fields beside it.
		 */
		public Integer fn_shift;
		public String fd_attribute;
		public String fd_number;// Номер фискального документа. Если не null то ожидаем в ответ чек.
	}

	public static class StatusHistoryInfo {
		public String uuid;
		public String time_create;
		public int order_status_id;
		public int employee_id;
		public int device_id;
		public String user_id;
	}

	/**
	 * The constructor fills the identifying fields, while operation_number and user_id stay null
	 * until set directly.
	 */
	public static class PaymentStatushistoryInfo {
		public String uuid;
		public String time_create;
		public int payment_status_id;
		public int employee_id;
		public int device_id;
		public String operation_number;
		public String user_id;

		public PaymentStatushistoryInfo(String uuid, String time_create, int payment_status_id, int employee_id,
				int device_id) {
			this.uuid = uuid;
			this.time_create = time_create;
			this.payment_status_id = payment_status_id;
			this.employee_id = employee_id;
			this.device_id = device_id;
		}
	}

	/**
	 * Status history entry for one operation, held in OperationInfo.status_history.
	 */
	public static class OperationStatusHistoryInfo {
		public String uuid;
		public String time_create;
		public int status_id;
		public int employee_id;
		public int device_id;
	}

	/**
	 * One operation within an order, with its own amounts, identifiers, syncStatus and status
	 * history.
	 */
	public static class OperationInfo {
		public double change; // сдача
		public int channel_id;
		public int currency_id;
		public int device_id;
		public int employee_id;
		public String operation_number;
		public String service_in_slug;
		public int shift_id;
		public int status_id;
		public double sum;
		public int syncStatus;
		public String time_create;
		public int type_id;
		public OperationStatusHistoryInfo status_history[];
	}

	public static class ProductInfo {
		public double base_price;
		public double price;

		public String uuid;
		/**
		 * Boxed Integer, so it may be null while the other ids are plain ints.
		 */
		public Integer offer_id;
		public int currency_id;
		public String id_yml;
		public String name;
		public String commit_time;
		public int tax_rate;
		public int type_id;
		public boolean tax_included_in_price;
		public int tax_number_in_printer;

		/**
		 * Defaults to 1, so a product added without setting quantity counts once.
		 */
		public int quantity = 1;

		public BigDecimal discount_sum;
		public List<DiscountInfo> discounts;
	}

	/**
	 * One service line: BigDecimal sum and sum_with_commission, the target service_out_id, a back
	 * flag and its filled template fields.
	 */
	public static class ServiceInfo {
		public BigDecimal sum;
		public BigDecimal sum_with_commission;
		public String uuid;
		public String name;
		public int service_out_id;
		public boolean back;
		public List<ServiceField> fields;
	}

	public static class ServiceField {
		public String template_field_id;
		public String value;
		public String uuid;
	}

	/**
	 * Holds a uuid plus alcohol_url and alcohol_sign strings, attached through OrderInfo.egais.
	 */
	public static class EgaisInfo {
		public String uuid;
		public String alcohol_url;
		public String alcohol_sign;
	}

	/**
	 * One discount on a product, with both rate_in_percent and rate_in_currency as doubles.
	 */
	public static class DiscountInfo {
		public int discount_id;
		public int discount_type_id;
		public String commit_time;
		public String uuid;
		public String name;
		public double rate_in_percent;
		public double rate_in_currency;
		public int employee_id;
	}

	/**
	 * Close to OrderInfo in shape, but it has cashier_id where OrderInfo has employee_id and no
	 * check, items or histories. It keeps the same type_id and currency_id defaults.
	 */
	public static class ForwardOrder {
		public int type_id = 1;
		public int cashier_id;
		public int channel_id;

		public BigDecimal sum;
		public int shift_id;
		public int device_id;
		public int currency_id = 643;
		public String time_create;
		public int order_status_id;
		public int payment_status_id;

		public String order_number;
		public int number_to_day;
		public String short_number;

		public String service_in_slug;
		public String discount_sum;
		public String phone;

	}

}
