package net.garvetra.tso.core;

import com.google.gson.Gson;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.egais.XmlEgaisBottle;
import net.garvetra.tso.core.server.egais.XmlEgaisChequeResponse;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import net.garvetra.tso.utils.ShopInfoHelper;

public class PaysManager implements AppModule {

    @UiAutowire(requiredOnStart = false)
    private AlcoholManager alcoholManager;
    @UiAutowire
    private PosConfiguration config;
    private Random random = new Random(System.currentTimeMillis());

    /*********************************************** ORDERS ***********************************************************/

    /*
     * Marks a pending order (status 2) as committed (status 0).
     */
    public void commitOrder(String orderNumber) {
        Main.logger.debug("commitOrder {}", orderNumber);
        try (Connection c = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmt = c.prepareStatement("update api_orders set status=? where status=? and order_number=?")) {
                pstmt.setInt(1, 0);
                pstmt.setInt(2, 2);
                pstmt.setString(3, orderNumber);
                pstmt.executeUpdate();
            }
        } catch (SQLException ex) {
            // SQL errors are only logged, and the caller receives no failure signal.
            Main.logger.error("Database error", ex);
        }
    }

    public void commitOrder(String orderNumber, String phone, String email) {
        Main.logger.debug("commitOrder {}, {}, {}", orderNumber, phone, email);
        Gson gson = new Gson();
        try (Connection c = TerminalDatabase.getConnection()) {
            SyncOrdersRequest.OrderInfo order = null;
            try (PreparedStatement pstmt = c.prepareStatement("select json from api_orders where order_number=?")) {
                pstmt.setString(1, orderNumber);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // unknown order: nothing to commit
                    if (!rs.next()) {
                        return;
                    }
                    order = gson.fromJson(rs.getString(1), SyncOrdersRequest.OrderInfo.class);
                }
            }
            // Contact details are attached only if at least one of phone or email is non-empty and
            // the order has none yet. Existing details are never overwritten, and the other field
            // may be stored as null.
            if (((phone != null && !phone.isEmpty()) || (email != null && !email.isEmpty())) && order != null && order.client_contact_details == null) {
                order.client_contact_details = new SyncOrdersRequest.ClientContactDetails();
                order.client_contact_details.primary_phone = phone;
                order.client_contact_details.primary_email = email;
            }
            // Unlike the one-argument commitOrder, this update ignores the current status. It also
            // clears server_order_status and rewrites the JSON even when no contact details were
            // added.
            try (PreparedStatement pstmt = c.prepareStatement("update api_orders set json=?, status=?, server_order_status=null where order_number=?")) {
                pstmt.setString(1, gson.toJson(order));
                pstmt.setInt(2, 0);
                pstmt.setString(3, orderNumber);
                pstmt.executeUpdate();
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
    }

    public SyncOrdersRequest.OrderInfo getLocalOrder(String orderNumber) {
        try (Connection c = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmt = c.prepareStatement("select json from api_orders where order_number=?")) {
                pstmt.setString(1, orderNumber);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        // Null is returned both for an unknown order and after a database error,
                        // so callers cannot tell the two apart.
                        return new Gson().fromJson(rs.getString(1), SyncOrdersRequest.OrderInfo.class);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    public String getNoPaidOrderNumber(UUID sessionId) {
        try (Connection c = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmt = c.prepareStatement("select json from api_orders where session_id=?")) {
                pstmt.setString(1, sessionId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        // Only the first row returned for the session is used.
                        return new Gson().fromJson(rs.getString(1), SyncOrdersRequest.OrderInfo.class).order_number;
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    public String createLongOrderNumber(Date orderDate, int counter) {
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTime(orderDate);
        return String.format("A-%02d-%02d%02d-%06d-%05d-%05d",     //A-yy-MMdd-merchantId-deviceId-counter
                gcal.get(Calendar.YEAR) % 100,
                gcal.get(Calendar.MONTH) + 1,
                gcal.get(Calendar.DAY_OF_MONTH),
                ShopInfoHelper.getMerchantInnerId(),
                config.getShop().getDeviceInnerId(),
                counter);
    }

    private String createUUID() {
        // Masking to 32 bits and nextInt(65536) keep each group at exactly 8 or 4 hex digits. The
        // last group joins 8 and 4 digits, giving the 8-4-4-4-12 shape, 36 characters in all.
        return String.format("%08x-%04x-%04x-%04x-%08x%04x",
                random.nextLong() & 0xFFFFFFFFL, random.nextInt(65536), random.nextInt(65536), random.nextInt(65536),
                random.nextLong() & 0xFFFFFFFFL, random.nextInt(65536));
    }

    /**
     * Only basket items that are ShopBasketItem with an offer id contribute alcohol codes, while
     * quick-buy codes are taken as given. If no codes are gathered, nothing is sent and
     * order.egais is left as it was.
     */
    private void processEgais(PaymentContext paymentContext, SyncOrdersRequest.OrderInfo order) throws EGAISException {
        List<AlcoholInfo> alco = new ArrayList<>();
        if (paymentContext instanceof QuickBuyContext) {
            if (((QuickBuyContext) paymentContext).getAlcoholCodes() != null) {
                alco.addAll(((QuickBuyContext) paymentContext).getAlcoholCodes());
            }
        } else if (paymentContext instanceof PayBasketContext) {
            for (AbstractShopBasketItem item : ((PayBasketContext) paymentContext).getItems()) {
                if (item instanceof ShopBasketItem) {
                    ShopBasketItem item1 = (ShopBasketItem) item;
                    if (item1.getShopItem().getOfferId() != null && item1.getAlcoholCodes() != null) {
                        alco.addAll(item1.getAlcoholCodes());
                    }
                }
            }
        }
        if (!alco.isEmpty()) {
            List<XmlEgaisBottle> alcoBottles = new ArrayList<>();
            for (AlcoholInfo alco1 : alco) {
                alcoBottles.add(new XmlEgaisBottle(alco1.getBarcode(), alco1.getEan(), alco1.getPrice().toString(), "0.7500"));
            }
            // Reached only when codes exist, since alcoholManager is not required at start. An
            // EGAISException here propagates before order.egais is assigned, so the order gets no
            // partial EGAIS info.
            XmlEgaisChequeResponse alcoResult = alcoholManager.sendCheque(order.number_to_day, alcoBottles);
            order.egais = new SyncOrdersRequest.EgaisInfo();
            order.egais.uuid = createUUID();
            order.egais.alcohol_sign = alcoResult.getSignature();
            order.egais.alcohol_url = alcoResult.getUrl();
        }
    }
}
