package net.garvetra.tso.core;

import com.google.gson.Gson;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetLastOfflineOrderNumberRequest;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.GetLastOfflineOrderNumberResponse;
import net.garvetra.tso.hw.acquiring.SlipField;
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
    private TransactionManager transactionManager;

    //region Payments


    private CashPaidContext payInstantly(final PaymentContext paymentContext,
                                         final XmlPayMethod payMethod,
                                         final BigDecimal sum,
                                         Map<SlipField, String> fields,
                                         String slip) throws TransactionException, EGAISException {
        return payInstantly(paymentContext, payMethod, sum, fields, slip, 3, 2, 2);
    }
    //endregion


    public int getTodayTodayOrders(Date date) {
        int result = 0;
        try {
            String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
            GetLastOfflineOrderNumberResponse response = (GetLastOfflineOrderNumberResponse)
                    transactionManager.sendRequest(new GetLastOfflineOrderNumberRequest(config.getShop().getDeviceId(), dateStr));
            if (response != null) {
                if (response.result != null) {
                    result = response.result;
                }
            }
        } catch (Exception e) {
            // A failed or empty server reply is only logged and counts as 0, so local rows alone
            // decide the result.
            Main.logger.debug("Exception {}", e);
        }
        try (Connection c = TerminalDatabase.getConnection();) {
            try (PreparedStatement ps = c.prepareStatement("select order_number from api_orders where order_date=? order by order_number desc")) {
                ps.setDate(1, new java.sql.Date(date.getTime()));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        Main.logger.debug("getTodayTodayOrders found in db {}", rs.getString(1));
                        String orderNumberStr = rs.getString(1);
                        if (orderNumberStr != null && orderNumberStr.contains("-")) {
                            try {
                                Integer orderNumber = Integer.valueOf(orderNumberStr.substring(orderNumberStr.lastIndexOf("-") + 1));
                                if (orderNumber != null) {
                                    Main.logger.debug("return currentIdInt > orderNumber " + (orderNumber > result));
                                    return orderNumber > result ? orderNumber : result;
                                }
                                return result;
                            } catch (Exception e) {
                                // suffix after the last '-' is not a number
                            }
                        }
                    } else {
                        Main.logger.debug("return orderNumber " + result);
                        return result;
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        // Reached when the top row has no '-', its suffix does not parse, or the database fails;
        // the server value is then not returned.
        return 0;
    }

    public static long createLocalOrderId() {
        GregorianCalendar gc = new GregorianCalendar();
        PaysManager paysManager = ((PaysManager) Main.findService(PaysManager.class));
        long result = paysManager.config.getShop().getDeviceId();
        // Digits are packed as: device id, two-digit year, zero-based month (Calendar.MONTH), day,
        // then a four-digit counter. Example: device 7, year part 5, month index 2, day 9 and 41
        // orders so far give 70000502090042.
        result = result * 100000 +  gc.get(Calendar.YEAR) % 100;
        result = result * 100 +  gc.get(Calendar.MONTH);
        result = result * 100 +  gc.get(Calendar.DAY_OF_MONTH);
        // The next counter is one above the larger of the server's and the local last number. A
        // counter above 9999 spills into the day digits.
        result = result * 10000 +  Main.findService(PaysManager.class).getTodayTodayOrders(new Date()) + 1;
        return result;
    }

    /**
     * Only basket payments set discount_sum; for other contexts the field keeps whatever it held.
     */
    private void setOrderDiscount(SyncOrdersRequest.OrderInfo orderInfo, PaymentContext payContext) {
        if (payContext instanceof PayBasketContext) {
            BigDecimal discount = ((PayBasketContext) payContext).getModel().
                    getTotalDiscount(CurrencyManager.getMainCurrency()
                    );
            // The bonus is rounded to the main currency's fraction digits before adding, e.g.
            // 12.345 with 2 digits becomes 12.34 under HALF_EVEN.
            discount = discount.add(((PayBasketContext) payContext).getModel().getBonusAmount()
                    .setScale(CurrencyManager.getMainCurrency().getDefaultFractionDigits(),
                            RoundingMode.HALF_EVEN));
            orderInfo.discount_sum = discount.toString();
        }
    }

    /**
     * Returns the generated row key, or -1 without touching the database when the order has
     * neither products nor services. orderSessionId must not be null.
     */
    private int addNewOrder(SyncOrdersRequest.OrderInfo orderInfo, XmlPayMethod payMethod, int dayCounter, Date date, int status, UUID orderSessionId) throws TransactionException {
        if (((orderInfo.products == null || orderInfo.products.isEmpty()) && (orderInfo.services == null || orderInfo.services.isEmpty()))) {
            Main.logger.debug("Order without products and services. Break");
            return -1;
        }
        try (Connection c = TerminalDatabase.getConnection();
             PreparedStatement ps = c.prepareStatement("insert into api_orders (json, status, day_counter, order_date, pay_method_slug, shift_id, order_number, type_id, session_id)" +
                     " values (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            String json = new Gson().toJson(orderInfo);
            Main.logger.debug("JSON order: " + json);
            ps.setString(1, json);
            ps.setInt(2, status);
            ps.setInt(3, dayCounter);
            ps.setDate(4, new java.sql.Date(date.getTime()));
            if (payMethod != null) {
                ps.setString(5, payMethod.getSlug());
            } else {
                // Orders with no pay method are stored under the slug "external".
                ps.setString(5, "external");
            }
            // shiftManager is not required at start, so it must be injected before an order is
            // added.
            ps.setInt(6, shiftManager.getShiftId());
            ps.setString(7, orderInfo.order_number);
            ps.setInt(8, orderInfo.type_id);
            ps.setString(9, orderSessionId.toString());
            ps.executeUpdate();
            try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
                generatedKeys.next();
                return generatedKeys.getInt(1);
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
            // SQL failures are logged and rethrown as TransactionException so callers handle them
            // with other transaction errors.
            throw new TransactionException("Internal error with database");
        }
    }

    /**
     * Returns the number of rows changed; 0 means no row has this order_number.
     */
    private int updateOrder(SyncOrdersRequest.OrderInfo orderInfo, int status) throws TransactionException {
        try (Connection c = TerminalDatabase.getConnection();
             PreparedStatement ps = c.prepareStatement("update api_orders set json=?, status=? where order_number=?", Statement.RETURN_GENERATED_KEYS)) {
            String json = new Gson().toJson(orderInfo);
            Main.logger.debug("JSON order: " + json);
            ps.setString(1, json);
            ps.setInt(2, status);
            ps.setString(3, orderInfo.order_number);
            return ps.executeUpdate();
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
            throw new TransactionException("Internal error with database");
        }
    }

    /**
     * Read-modify-write of the stored JSON. A missing order returns silently, and errors are only
     * logged.
     */
    public void setOrderKKMFields(String orderNumber, int number, String fdNumber, String fdAttr) {
        Gson gson = new Gson();
        try (Connection c = TerminalDatabase.getConnection()) {
            SyncOrdersRequest.OrderInfo orderInfo;
            try (PreparedStatement ps = c.prepareStatement("select json from api_orders where order_number=?")) {
                ps.setString(1, orderNumber);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        orderInfo = gson.fromJson(rs.getString(1), SyncOrdersRequest.OrderInfo.class);
                    } else {
                        return;
                    }
                }
            }
            // Without a check block the JSON is written back with only the round trip through Gson
            // applied.
            if (orderInfo.check != null) {
                orderInfo.check.fd_number = fdNumber;
                orderInfo.check.fd_attribute = fdAttr;
                orderInfo.check.number = number;
            }
            try (PreparedStatement ps = c.prepareStatement("update api_orders set json=? where order_number=?")) {
                ps.setString(1, gson.toJson(orderInfo));
                ps.setString(2, orderNumber);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
    }

}
