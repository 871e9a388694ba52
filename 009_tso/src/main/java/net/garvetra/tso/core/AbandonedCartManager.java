/*
 * Keeps abandoned shopping carts in the terminal database as one cart row, keyed by cart id and
 * shift id, plus one row per basket item. Starting the module wipes both tables, so saved carts do
 * not survive a restart. Saving checks whether the cart already exists for the shift reported by
 * shiftManager. If it does, its items are deleted and rewritten; otherwise the cart row is
 * inserted first. Both paths then write every item through insertCartItem. Each call opens its own
 * connection, and database errors are printed and swallowed.
 */
package net.garvetra.tso.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.models.BasketAbandonedCartsModel;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;

public class AbandonedCartManager implements AppModule {

    private static final String PS_CHECK_ACART = "SELECT * FROM ABANDONED_CARTS WHERE CART_ID = ? AND SHIFT_ID = ?";
    private static final String PS_INSERT_ACART = "INSERT INTO ABANDONED_CARTS VALUES (?,?)";
    private static final String PS_DELETE_ACART = "DELETE FROM ABANDONED_CARTS WHERE CART_ID = ?";
    private static final String PS_CLEAR_ACART = "DELETE FROM ABANDONED_CARTS";
    private static final String PS_CLEAR_ACART_ITEMS = "DELETE FROM ABANDONED_CART_ITEMS";

    private static final String PS_INSERT_ACART_ITEMS = "INSERT INTO ABANDONED_CART_ITEMS (CART_ID, SHOP_ITEM_ID, SKU_ID, QUANTITY, DISCOUNT_PERCENTS, DISCOUNT_VALUE) VALUES (?,?,?,?,?,?)";
    private static final String PS_DELETE_ACART_ITEMS = "DELETE FROM ABANDONED_CART_ITEMS WHERE CART_ID = ?";

    /**
     * saveAbandonedCart reads the shift id from this on every call, so it must be set before any
     * cart is saved.
     */
    @UiAutowire(requiredOnStart = false)
    private ShiftManager shiftManager;

    @Override
    public void preStartModule() {

        //stub
    }

    @Override
    public void startModule() throws ConfigurationException {
        {
            Main.logger.debug("Clearing abandoned cart");
            // Item rows are deleted before cart rows, both on one connection. On an SQLException
            // the stack trace is printed and the method returns without the success message, so
            // module start does not fail.
            try (Connection conn = TerminalDatabase.getConnection();
                 PreparedStatement pstmtClearItems = conn.prepareStatement(PS_CLEAR_ACART_ITEMS);
                 PreparedStatement pstmtClearCart = conn.prepareStatement(PS_CLEAR_ACART);) {
                Main.logger.debug("Clearing abandoned cart items");
                pstmtClearItems.executeUpdate();
                Main.logger.debug("Clearing abandoned carts");
                pstmtClearCart.executeUpdate();
            } catch (SQLException exception) {
                exception.printStackTrace();
                return;
            }
            Main.logger.debug("All was good during cleaning");
        }
    }

    @Override
    public void stopModule() {
        //stub
    }

    public List<BasketAbandonedCartsModel.AbandonedCart> loadUnpaidCarts() {
        return new ArrayList<>();
    }

    /**
     * Deletes the ABANDONED_CARTS row with this id, whatever its shift; failures are printed, not
     * thrown.
     */
    public void deleteCart(long cartId) {
        System.out.println("Delete abcart " + cartId);
        try (Connection conn = TerminalDatabase.getConnection();
             PreparedStatement pstmtDelete = conn.prepareStatement(PS_DELETE_ACART)) {
            pstmtDelete.setLong(1, cartId);
            pstmtDelete.executeUpdate();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns true when the cart and all its items were written, and false on any SQLException.
     */
    public boolean saveAbandonedCart(BasketAbandonedCartsModel.AbandonedCart cart) {
        System.out.println("Saving abcart " + cart);
        //cart's old version ? update : insert
        try (Connection conn = TerminalDatabase.getConnection();
             PreparedStatement pstmtCheck = conn.prepareStatement(PS_CHECK_ACART);
             PreparedStatement pstmtInsert = conn.prepareStatement(PS_INSERT_ACART);
             PreparedStatement pstmtInsertItems = conn.prepareStatement(PS_INSERT_ACART_ITEMS);
             PreparedStatement pstmtDeleteItems = conn.prepareStatement(PS_DELETE_ACART_ITEMS);
             Statement stmt = conn.createStatement()) {

            final int shiftId = shiftManager.getShiftId();
            pstmtCheck.setLong(1, cart.getCartId());
            pstmtCheck.setLong(2, shiftId);
            // A match means this cart was already saved in the same shift, so its old items are
            // dropped and the cart row is kept. A cart id saved in a different shift does not
            // match, so a new cart row is inserted for the current shift.
            try (ResultSet rs = pstmtCheck.executeQuery()) {
                if (rs.next()) {
                    //UPDATE
                    pstmtDeleteItems.setLong(1, cart.getCartId());
                    pstmtDeleteItems.executeUpdate();
                } else {
                    // VALUES (?,?) is positional, so this depends on the table's first two columns
                    // being the cart id and then the shift id.
                    pstmtInsert.setLong(1, cart.getCartId());
                    pstmtInsert.setLong(2, shiftId);
                    pstmtInsert.executeUpdate();
                }
                // Runs on both paths, so after a successful save the stored items match the cart's
                // current items.
                insertCartItem(conn, cart);
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes one ABANDONED_CART_ITEMS row per basket item, reusing a single statement and a single
     * parameter list; an SQLException stops at that item and propagates to saveAbandonedCart.
     */
    private void insertCartItem(Connection conn, BasketAbandonedCartsModel.AbandonedCart cart) throws SQLException {
        System.out.println("Saving items");
        List<Object> params = new ArrayList<>();
        try (PreparedStatement pstmtInsertItems = conn.prepareStatement(PS_INSERT_ACART_ITEMS)) {
            //insert items
            for (AbstractShopBasketItem item : cart.getItems()) {
                // Cleared for each item so that the six values map to placeholders 1 to 6 in
                // column order.
                params.clear();
                params.add(cart.getCartId());
                params.add(item.getShopItem().getId());
                params.add(item.getVariantId());
                params.add(item.getQuantity());
                // Without a discount, both discount columns get 0; for example, cart 7, item 15,
                // variant 3, quantity 2 and no discount is stored as (7, 15, 3, 2, 0, 0).
                if (item.getDiscount() != null) {
                    params.add(item.getDiscount().getPercents());
                    params.add(item.getDiscount().getValue());
                } else {
                    params.add(0);
                    params.add(0);
                }

                for (int i = 0; i < params.size(); i++) {
                    pstmtInsertItems.setObject(i + 1, params.get(i));
                }
                pstmtInsertItems.executeUpdate();
            }
        }
    }
}
