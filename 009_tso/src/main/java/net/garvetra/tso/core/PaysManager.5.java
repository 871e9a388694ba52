package net.garvetra.tso.core;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.hw.acquiring.SlipField;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;

public class PaysManager implements AppModule {

	@UiAutowire(requiredOnStart = false)
	private ShiftManager shiftManager;
	@UiAutowire
	private PosConfiguration config;

	@UiAutowire
	private PrintManager printManager;

	private int channelId;

	/**
	 * Builds an order that is still awaiting payment and inserts it, or updates it if a row with
	 * this order number already exists. Returns false only when the context yields no products.
	 * Returns true even if the lookup or the save failed, since both failures are only printed.
	 */
	public boolean createNewOrderForProcessing(PaymentContext context, String orderNumber, String shortNumber,
			int dayCounter) {
		Main.logger.debug("createNewOrderForProcessing " + context);
		Date now = new Date();
		SyncOrdersRequest.OrderInfo order = new SyncOrdersRequest.OrderInfo();
		order.type_id = 1;
		order.employee_id = getCurrentEmployee().id;
		order.channel_id = channelId;
		order.sum = context.getAmount();
		order.shift_id = shiftManager.getShiftId();
		order.device_id = config.getShop().getDeviceId(); 
		order.order_status_id = 1;
		order.payment_status_id = 1;
		order.phone = context.getLoyaltyPhone();
		order.currency_id = context.getCurrency().getNumericCode();
		// getClientCardID() must not return null here, because isEmpty() is called on it directly.
		if (!context.getClientCardID().isEmpty()) {
			order.client_card_id = context.getClientCardID();
		}
		if (context instanceof PayBasketContext) {
			PayBasketContext basketContext = (PayBasketContext) context;
			order.ibonus_discount_sum = basketContext.getModel().getBonusAmount();
			order.order_number = orderNumber;
			order.short_number = shortNumber;
			// For a basket, the sum is the shop items amount and replaces the context amount set
			// above.
			order.sum = basketContext.getShopItemsAmount();
			if ((context.getLoyaltyPhone() != null && !context.getLoyaltyPhone().isEmpty())
					|| (context.getReceiptEmail() != null && !context.getReceiptEmail().isEmpty())) {
				String phone = context.getLoyaltyPhone();
				// A plus sign is added only to a phone that lacks one. When only an email was
				// given, the phone stays null in both fields.
				if (phone != null && !phone.startsWith("+")) {
					phone = "+" + phone;
				}
				order.phone = phone;
				order.client_contact_details = new SyncOrdersRequest.ClientContactDetails();
				order.client_contact_details.primary_email = context.getReceiptEmail();
				order.client_contact_details.primary_phone = phone;
			}
		}

		order.number_to_day = dayCounter;
		order.time_create = Utils.formatServerShortTime(now);

		setOrderDiscount(order, context);
		order.products = createItemsList(context, now);
		// An order with no products is neither inserted nor updated.
		if (order.products.isEmpty()) {
			return false;
		}

		// The first history entry is always status 1 and the second is the target status. Both
		// carry the same timestamp.
		order.status_history = new SyncOrdersRequest.StatusHistoryInfo[2];
		order.status_history[0] = new SyncOrdersRequest.StatusHistoryInfo();
		order.status_history[0].uuid = createUUID();
		order.status_history[0].time_create = Utils.formatServerShortTime(now);
		order.status_history[0].order_status_id = 1;
		order.status_history[0].employee_id = order.employee_id;
		order.status_history[0].device_id = config.getShop().getDeviceId();

		order.status_history[1] = new SyncOrdersRequest.StatusHistoryInfo();
		order.status_history[1].uuid = createUUID();
		order.status_history[1].time_create = Utils.formatServerShortTime(now);
		order.status_history[1].order_status_id = 5;
		order.status_history[1].employee_id = order.employee_id;
		order.status_history[1].device_id = config.getShop().getDeviceId();

		order.operations = new SyncOrdersRequest.OperationInfo[1];
		order.operations[0] = new SyncOrdersRequest.OperationInfo();

		order.operations[0].change = 0d;
		order.operations[0].channel_id = order.channel_id;
		order.operations[0].currency_id = CurrencyManager.getMainCurrency().getNumericCode();
		order.operations[0].device_id = order.device_id;
		order.operations[0].employee_id = order.employee_id;
		// The operation number is the order number minus its first two characters. order_number
		// must be set and be at least two characters long, or substring throws.
		order.operations[0].operation_number = order.order_number.substring(2);
		order.operations[0].service_in_slug = null;
		order.operations[0].shift_id = order.shift_id;
		order.operations[0].status_id = 2;
		order.operations[0].sum = order.sum.doubleValue();
		order.operations[0].syncStatus = 1;
		order.operations[0].time_create = order.time_create;
		order.operations[0].type_id = 1;
		order.operations[0].status_history = new SyncOrdersRequest.OperationStatusHistoryInfo[1];
		order.operations[0].status_history[0] = new SyncOrdersRequest.OperationStatusHistoryInfo();
		order.operations[0].status_history[0].uuid = createUUID();
		order.operations[0].status_history[0].time_create = order.time_create;
		order.operations[0].status_history[0].status_id = 5;
		order.operations[0].status_history[0].employee_id = order.employee_id;
		order.operations[0].status_history[0].device_id = order.device_id;

		order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[1];
		order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(),
				Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);

		// If the lookup throws, isExists stays false and the order goes down the insert path.
		boolean isExists = false;
		try (Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("select 1 from api_orders where order_number=?")) {
			pstmt.setString(1, orderNumber);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					isExists = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			if (!isExists) {
				Main.logger.debug("Create new order {}", order.order_number);
				// The model's session id links the order to its session. A random UUID is used
				// when there is no model.
				addNewOrder(order, null, dayCounter, now, 0,
						context.getModel() != null ? context.getModel().getSessionId() : UUID.randomUUID());
			} else {
				Main.logger.debug("Update existing order {}", order.order_number);
				updateOrder(order, 0);
			}
		} catch (TransactionException e) {
			e.printStackTrace();
		}

		return true;
	}



	/**
	 * Builds a finished order for the given pay method, fills in card slip and fiscal data when
	 * present, and inserts it. The result carries the order number in both number arguments.
	 */
	private CashPaidContext payInstantly(PaymentContext context, XmlPayMethod method, BigDecimal acceptedCash,
			Map<SlipField, String> slipFields, String slip, Integer orderStatusId, Integer paymentStatusId,
			int orderStatus) throws TransactionException, EGAISException {
		Main.logger.debug("payInstantly " + context);
		Date now = new Date();
		boolean useCup = true;
		// This is the next order's position within the day. If three orders exist today, it is 4.
		// It also feeds createLongOrderNumber.
		int dayCount = getTodayTodayOrders(now) + 1;
		String oldOrderNumber = null;
		if (context instanceof PayBasketContext) {
			// An unpaid order number already held by this session is reused below, so a repeated
			// attempt keeps the same number.
			oldOrderNumber = getNoPaidOrderNumber(context.getModel().getSessionId());
		}

		SyncOrdersRequest.OrderInfo order = new SyncOrdersRequest.OrderInfo();
		order.type_id = 1;
		order.employee_id = getCurrentEmployee().id;
		order.channel_id = channelId;
		order.sum = context.getAmount();
		order.shift_id = shiftManager.getShiftId();
		order.device_id = config.getShop().getDeviceId();
		order.order_status_id = orderStatusId;
		order.payment_status_id = paymentStatusId;
		order.phone = context.getLoyaltyPhone();
		order.currency_id = context.getCurrency().getNumericCode();
		order.comment = "";

		if (!context.getClientCardID().isEmpty()) {
			order.client_card_id = context.getClientCardID();
		}
		if (context instanceof PayBasketContext) {
			PayBasketContext basketContext = (PayBasketContext) context;
			order.ibonus_discount_sum = basketContext.getModel().getBonusAmount();
			// useCup holds isOwnCup(). When it is true, the cup note written below reads "нет".
			useCup = basketContext.getModel().isOwnCup();

			if (basketContext.getModel().isAlienOrder()) {
				order.order_number = basketContext.getModel().getOrderNumber();
				order.short_number = basketContext.getModel().getShortNumber();
				// When an alien order carries identical long and short numbers, a fresh long
				// number is made from today's counter and the short number is derived from it.
				if (Objects.equals(order.order_number, order.short_number)) {
					order.order_number = createLongOrderNumber(now, dayCount);
					// The short number is the encoded long number with its first character
					// dropped.
					order.short_number = encodeNewOrder(order.order_number).substring(1);
				}
				// An alien order keeps its own channel rather than this terminal's channelId.
				order.channel_id = basketContext.getModel().getOrderInfo().channel_id;
				if (basketContext.getModel().getClient() != null) {
					order.client = basketContext.getModel().getClient();
					order.client_id = basketContext.getModel().getClient().id;
				}

			} else {
				// Both numbers must be present to be reused. If either is null, a number is chosen
				// or made here.
				if (basketContext.getModel().getOrderNumber() != null
						&& basketContext.getModel().getShortNumber() != null) {
					order.order_number = basketContext.getModel().getOrderNumber();
					order.short_number = basketContext.getModel().getShortNumber();
				} else {
					if (oldOrderNumber == null) {
						order.order_number = createLongOrderNumber(now, dayCount);
					} else {
						order.order_number = oldOrderNumber;
					}
					order.short_number = encodeNewOrder(order.order_number).substring(1);
				}
			}
			order.sum = basketContext.getShopItemsAmount();
			if ((context.getLoyaltyPhone() != null && !context.getLoyaltyPhone().isEmpty())
					|| (context.getReceiptEmail() != null && !context.getReceiptEmail().isEmpty())) {
				String phone = context.getLoyaltyPhone();
				if (phone != null && !phone.startsWith("+")) {
					phone = "+" + phone;
				}
				order.phone = phone;
				order.client_contact_details = new SyncOrdersRequest.ClientContactDetails();
				order.client_contact_details.primary_email = context.getReceiptEmail();
				order.client_contact_details.primary_phone = phone;
			}
			order.comment = "Использован стаканчик - " + (useCup ? "<b>нет;</b> " : "<b>да;</b> ");

		} else {
			order.order_number = createLongOrderNumber(now, dayCount);
			order.short_number = encodeNewOrder(order.order_number).substring(1);
		}
		order.number_to_day = dayCount;
		order.time_create = Utils.formatServerShortTime(now);
		order.service_in_slug = method.getSlug();
		// With no slip fields, all card fields stay unset.
		if (slipFields != null) {
			order.rrn = slipFields.get(SlipField.RRN);
			order.card_number = slipFields.get(SlipField.emvPANSequence);
			order.terminal_id = slipFields.get(SlipField.terminalId);
			order.authorization_code = slipFields.get(SlipField.authCode);
			order.card_holder = slipFields.get(SlipField.cardHolderName);
			order.card_type = slipFields.get(SlipField.cardType);
			order.response_code = slipFields.get(SlipField.responseCode);
		}

		// The check block is attached only in fiscal mode. Otherwise order.check stays unset.
		if (printManager.isInFiscalMode()) {
			order.check = new SyncOrdersRequest.CheckInfo();
			order.check.uuid = createUUID();
			order.check.kkt_rnm = printManager.getRegistryNumber();
			order.check.fn_serial = printManager.getFiscalNumber();
			order.check.fn_shift = printManager.getFiscalShiftNumber();
		}

		setOrderDiscount(order, context);
		order.products = createItemsList(context, now);
		order.services = createPaymentsList(context, now);
		// processEgais runs after products and services are set and may fill order.egais, which
		// the returned context reads.
		processEgais(context, order);

		// Any service line overrides the caller's order status with 2. status_history[1] below
		// still records orderStatusId.
		if (order.services != null && !order.services.isEmpty())
			order.order_status_id = 2;

		order.status_history = new SyncOrdersRequest.StatusHistoryInfo[2];
		order.status_history[0] = new SyncOrdersRequest.StatusHistoryInfo();
		order.status_history[0].uuid = createUUID();
		order.status_history[0].time_create = Utils.formatServerShortTime(now);
		order.status_history[0].order_status_id = 1;
		order.status_history[0].employee_id = order.employee_id;
		order.status_history[0].device_id = config.getShop().getDeviceId();

		order.status_history[1] = new SyncOrdersRequest.StatusHistoryInfo();
		order.status_history[1].uuid = createUUID();
		order.status_history[1].time_create = Utils.formatServerShortTime(now);
		order.status_history[1].order_status_id = orderStatusId;
		order.status_history[1].employee_id = order.employee_id;
		order.status_history[1].device_id = config.getShop().getDeviceId();

		order.operations = new SyncOrdersRequest.OperationInfo[1];
		order.operations[0] = new SyncOrdersRequest.OperationInfo();

		// The amount to issue is the context amount less the bonus discount. For example, 500 with
		// a 120 bonus gives 380. With no bonus it is the full amount.
		BigDecimal issueAmount = context.getAmount();
		if (order.ibonus_discount_sum != null) {
			issueAmount = issueAmount.subtract(order.ibonus_discount_sum);

		}

		// Change is measured against the context amount, not order.sum. For example, 1000 accepted
		// on 850 gives 150. It goes negative if less cash than the amount was accepted.
		order.operations[0].change = acceptedCash.subtract(context.getAmount()).doubleValue();
		order.operations[0].sum = order.sum.doubleValue();
		order.operations[0].channel_id = order.channel_id;
		order.operations[0].currency_id = CurrencyManager.getMainCurrency().getNumericCode();
		order.operations[0].device_id = order.device_id;
		order.operations[0].employee_id = order.employee_id;
		order.operations[0].operation_number = order.order_number.substring(2);
		order.operations[0].service_in_slug = method.getSlug();
		order.operations[0].shift_id = order.shift_id;
		order.operations[0].status_id = 2;
		order.operations[0].syncStatus = 1;
		order.operations[0].time_create = order.time_create;
		order.operations[0].type_id = 1;
		order.operations[0].status_history = new SyncOrdersRequest.OperationStatusHistoryInfo[1];
		order.operations[0].status_history[0] = new SyncOrdersRequest.OperationStatusHistoryInfo();
		order.operations[0].status_history[0].uuid = createUUID();
		order.operations[0].status_history[0].time_create = order.time_create;
		order.operations[0].status_history[0].status_id = 1;
		order.operations[0].status_history[0].employee_id = order.employee_id;
		order.operations[0].status_history[0].device_id = order.device_id;

		// Payment history always starts at status 1 and then records the passed paymentStatusId,
		// both with the same timestamp.
		order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[2];
		order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(),
				Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);
		order.payment_status_history[1] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(),
				Utils.formatServerShortTime(now), paymentStatusId, order.employee_id, order.device_id);

		// When a client card is set, any temporary row under this order number is removed before
		// the insert. The removal result is only printed.
		if (order.client_card_id != null) {
			System.err.println(
					"Remove while creating new order for finish " + removeTempOrderFromDB(order.order_number, true));
		}

		addNewOrder(order, method, dayCount, now, orderStatus,
				context.getModel() != null ? context.getModel().getSessionId() : UUID.randomUUID());
		return new CashPaidContext(method, context, order.order_number, order.order_number, issueAmount,
				context.getCommission(), new ArrayList<>(), acceptedCash, slipFields, slip,
				order.egais != null ? order.egais.alcohol_url : "", order.egais != null ? order.egais.alcohol_sign : "",
				order.ibonus_discount_sum != null ? order.ibonus_discount_sum : BigDecimal.ZERO,
				useCup);

	}

	
	


	/**
	 * Creates and inserts a zero-sum order for items that need no payment. The context must be a
	 * PayBasketContext, or the cast throws.
	 */
	public CashPaidContext createFreeItemsOrder(PaymentContext context, XmlPayMethod method)
			throws TransactionException {
		Main.logger.debug("createFreeItemsOrder " + context);
		Date now = new Date();
		int dayCount = getTodayTodayOrders(now) + 1;
		boolean useCup = true;

		SyncOrdersRequest.OrderInfo order = new SyncOrdersRequest.OrderInfo();
		order.type_id = 1;
		order.employee_id = getCurrentEmployee().id;
		order.channel_id = channelId;
		order.sum = context.getAmount();
		order.shift_id = shiftManager.getShiftId();
		order.device_id = config.getShop().getDeviceId();
		order.order_status_id = 3;
		order.payment_status_id = 2;
		order.currency_id = context.getCurrency().getNumericCode();
		order.comment = "";

		PayBasketContext basketContext = (PayBasketContext) context;
		order.ibonus_discount_sum = basketContext.getModel().getBonusAmount();
		useCup = basketContext.getModel().isOwnCup();

		if (basketContext.getModel().getOrderNumber() != null && basketContext.getModel().getShortNumber() != null) {
			order.order_number = basketContext.getModel().getOrderNumber();
			order.short_number = basketContext.getModel().getShortNumber();
		} else {
			// No unpaid-order lookup is made here. A number missing from the model is always newly
			// generated.
			order.order_number = createLongOrderNumber(now, dayCount);
			order.short_number = encodeNewOrder(order.order_number).substring(1);
		}

		// The sum is forced to zero whatever the basket amount, so the operation sum below is zero
		// too.
		order.sum = BigDecimal.ZERO;
		order.comment = "Использован стаканчик - " + (useCup ? "<b>нет;</b> " : "<b>да;</b> ");

		order.number_to_day = dayCount;
		order.time_create = Utils.formatServerShortTime(now);
		order.service_in_slug = method.getSlug();

		// Unlike createNewOrderForProcessing, an empty product list still produces an order.
		order.products = createItemsList(context, now);

		order.status_history = new SyncOrdersRequest.StatusHistoryInfo[2];
		order.status_history[0] = new SyncOrdersRequest.StatusHistoryInfo();
		order.status_history[0].uuid = createUUID();
		order.status_history[0].time_create = Utils.formatServerShortTime(now);
		order.status_history[0].order_status_id = 1;
		order.status_history[0].employee_id = order.employee_id;
		order.status_history[0].device_id = config.getShop().getDeviceId();

		order.status_history[1] = new SyncOrdersRequest.StatusHistoryInfo();
		order.status_history[1].uuid = createUUID();
		order.status_history[1].time_create = Utils.formatServerShortTime(now);
		order.status_history[1].order_status_id = 3;
		order.status_history[1].employee_id = order.employee_id;
		order.status_history[1].device_id = config.getShop().getDeviceId();

		order.operations = new SyncOrdersRequest.OperationInfo[1];
		order.operations[0] = new SyncOrdersRequest.OperationInfo();

		// The issue amount still comes from the context amount minus the bonus, even though the
		// order sum is zero.
		BigDecimal issueAmount = context.getAmount();
		if (order.ibonus_discount_sum != null) {
			issueAmount = issueAmount.subtract(order.ibonus_discount_sum);

		}

		order.operations[0].change = 0d;
		order.operations[0].sum = order.sum.doubleValue();
		order.operations[0].channel_id = order.channel_id;
		order.operations[0].currency_id = CurrencyManager.getMainCurrency().getNumericCode();
		order.operations[0].device_id = order.device_id;
		order.operations[0].employee_id = order.employee_id;
		order.operations[0].operation_number = order.order_number.substring(2);
		order.operations[0].service_in_slug = method.getSlug();
		order.operations[0].shift_id = order.shift_id;
		order.operations[0].status_id = 2;
		order.operations[0].syncStatus = 1;
		order.operations[0].time_create = order.time_create;
		order.operations[0].type_id = 1;
		order.operations[0].status_history = new SyncOrdersRequest.OperationStatusHistoryInfo[1];
		order.operations[0].status_history[0] = new SyncOrdersRequest.OperationStatusHistoryInfo();
		order.operations[0].status_history[0].uuid = createUUID();
		order.operations[0].status_history[0].time_create = order.time_create;
		order.operations[0].status_history[0].status_id = 1;
		order.operations[0].status_history[0].employee_id = order.employee_id;
		order.operations[0].status_history[0].device_id = order.device_id;

		order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[2];
		order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(),
				Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);
		order.payment_status_history[1] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(),
				Utils.formatServerShortTime(now), 2, order.employee_id, order.device_id);

		// The last argument is 2 here, while payInstantly passes its caller's orderStatus.
		addNewOrder(order, method, dayCount, now, 2,
				context.getModel() != null ? context.getModel().getSessionId() : UUID.randomUUID());
		return new CashPaidContext(method, context, order.order_number, order.order_number, issueAmount,
				context.getCommission(), new ArrayList<>(), BigDecimal.ZERO, null, "",
				order.egais != null ? order.egais.alcohol_url : "", order.egais != null ? order.egais.alcohol_sign : "",
				order.ibonus_discount_sum != null ? order.ibonus_discount_sum : BigDecimal.ZERO,
				useCup);

	}

}
