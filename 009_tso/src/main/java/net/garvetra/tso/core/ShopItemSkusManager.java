/*
 * Keeps the local database's copies of an offer's SKUs, modifiers, modifier variants and
 * value-option links in step with data from the server, reads them back as variant maps, and
 * decides what happens when a shop item is picked. The write path runs updateSkuInfo, then
 * updateSkus, updateModifiers (which calls updateModifierValues for each modifier) and
 * updateValueOptions; each one looks an id up with a select and then inserts or updates it. The
 * read path joins those tables in getAllVariantsMap, and getDefaultSku scans the result.
 * addToBasketItem and processDtoShopItem use getDefaultSku to choose between the basket, the
 * modifier dialog and the item screen.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.GetShopOfferRequest;
import net.garvetra.tso.core.server.resp.ShopOfferResponse;
import net.garvetra.tso.core.server.resp.ShopOfferResponse.ModValues;
import net.garvetra.tso.core.server.resp.ShopOfferResponse.Modifier;
import net.garvetra.tso.core.server.resp.ShopOfferResponse.ShopItemSku;
import net.garvetra.tso.core.server.resp.ShopOfferResponse.ValueOption;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.dto.DtoShopItemSku;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.BasketContext;
import net.garvetra.tso.ui.screens.context.ShopItemContext;
import net.garvetra.tso.ui.screens.dialogs.ShowModificatorsDialog;
import net.garvetra.tso.ui.screens.models.BasketModel;

public class ShopItemSkusManager implements AppModule {

    /**
     * Each table has a check, insert and update statement; inserts bind columns by position, so
     * the placeholder order must follow the table's column order, and each update takes the id
     * last to fill its WHERE clause.
     */
    private static String PS_CHECK_MODIFIER = "select id from SHOP_ITEM_MODIFIERS where id=?";
    private static String PS_INSERT_MODIFIER = "insert into SHOP_ITEM_MODIFIERS values (?,?,?)";
    private static String PS_UPDATE_MODIFIER = "update SHOP_ITEM_MODIFIERS set name=?, offer_id=? where id=?";

    private static String PS_CHECK_MODIFIER_VALUE = "select id from SHOP_ITEM_MODIFIER_VARIANTS where id=?";
    private static String PS_INSERT_MODIFIER_VALUE = "insert into SHOP_ITEM_MODIFIER_VARIANTS values (?,?,?,?)";
    private static String PS_UPDATE_MODIFIER_VALUE = "update SHOP_ITEM_MODIFIER_VARIANTS set MODIFIER_ID=?, NAME=?, price=? where id=?";

    private static String PS_CHECK_VALUE_OPTION = "select id from SHOP_ITEM_VALUE_OPTIONS where id=?";
    private static String PS_INSERT_VALUE_OPTION = "insert into SHOP_ITEM_VALUE_OPTIONS values (?,?,?)";
    private static String PS_UPDATE_VALUE_OPTION = "update SHOP_ITEM_VALUE_OPTIONS set VALUE_ID=?, OPTION_ID=? where id=?";

    private static String PS_CHECK_SKU = "select id from shop_item_skus where id=?"; 
    /**
     * Nineteen placeholders: the id, then the same 18 fields, in the same order as the SET list of
     * PS_UPDATE_SKU, so updateSkus can build one parameter list for both.
     */
    private static String PS_INSERT_SKU = "insert into shop_item_skus values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static String PS_UPDATE_SKU = "update shop_item_skus set offer_id=?, name=?, enable=?, storable=?, "
        + "delivery=?, storage_strict=?, tax_id=?, unit_id=?, weight_unit_id=?, base_price=?, price_purchase=?, "
        + "price=?, weight=?, id_yml=?, catalog_id=?, is_default=?, gross_weight=?, barcode=? where id=?";


    /**
     * Only the fetching updateSkuInfo overload uses this, to ask the server for an offer.
     */
    @UiAutowire(requiredOnStart = false)
    private TransactionManager transactionManager;

    /**
     * Static, like the fields below, so the static routing and variant methods can reach these
     * services without an instance.
     */
    @UiAutowire(requiredOnStart = false)
    private static ShopManager shop;

    @UiAutowire
    private static PosConfiguration config;

    @UiAutowire(requiredOnStart = false)
    private static CoffeeMaker coffeeMaker;

    @UiAutowire(requiredOnStart = false)
    private static TeaStationManager teaMaker;

    /**
     * Set in preStartModule; processDtoShopItem navigates through it, so the module must be
     * pre-started before items are processed.
     */
    private static ScreenNavigator navigator;

    @Override
    public void preStartModule() {

        navigator = Main.findService(ScreenNavigator.class);
    }

    @Override
    public void startModule() throws ConfigurationException {

    }

    @Override
    public void stopModule() {

    }

    /**
     * Fetches the offer from the server and writes it into the given connection; a null response
     * or a null result leaves the database untouched.
     */
    public void updateSkuInfo(Connection conn, String offer_id) throws SQLException {

        try {
            ShopOfferResponse skuInfo = (ShopOfferResponse) transactionManager.sendRequest(new GetShopOfferRequest(offer_id));

            if (skuInfo == null || skuInfo.result == null) {
                return;
            }

            // An offer with nested offers only has its modifiers refreshed; its SKUs and value
            // options are not written in this branch.
            if (skuInfo.result.nestedOffers!= null && !skuInfo.result.nestedOffers.isEmpty()) {
                updateNestedProductsSkuData(conn, skuInfo);

            } else {

                if (skuInfo.result.modifiedOption != null) {
                    // Order is SKUs, then modifiers with their variants, then value-option links;
                    // each step runs only when the server sent that array.
                    updateSkus(conn, skuInfo.result.modifiedOption);
                }

                if (skuInfo.result.modifier != null) {
                    updateModifiers(conn, skuInfo.result.modifier);
                }

                if (skuInfo.result.valueOption != null) {
                    updateValueOptions(conn, skuInfo.result.valueOption);
                }
            }

        } catch (TransactionException ex) {
            // A failed request is printed and swallowed, so the caller cannot tell it from an
            // empty response; SQL errors in the plain branch still propagate as SQLException.
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the plain branch, SQL errors here are printed and not rethrown.
     */
    private void updateNestedProductsSkuData(Connection conn, ShopOfferResponse skuInfo) {

        try {
            if (skuInfo.result.modifier != null) {
                updateModifiers(conn, skuInfo.result.modifier);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same writes from data the caller already has; any SQLException is printed and swallowed, so
     * a failed batch returns normally.
     */
    public void updateSkuInfo(Connection conn,
            Modifier[] modifier,
            ShopItemSku[] modifiedOption,
            ValueOption[] valueOption) {

        try {
            if (modifiedOption != null) {
                updateSkus(conn, modifiedOption);
            }

            if (modifier != null) {
                updateModifiers(conn, modifier);
            }

            if (valueOption != null) {
                updateValueOptions(conn, valueOption);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upserts the links between modifier variants and SKUs; each link is checked by id, then
     * inserted with the id first or updated with the id last.
     */
    private void updateValueOptions(Connection conn, ValueOption[] valueOption) throws SQLException {

        try (PreparedStatement pstmtCheck = conn.prepareStatement(PS_CHECK_VALUE_OPTION);
                PreparedStatement pstmtInsert = conn.prepareStatement(PS_INSERT_VALUE_OPTION);
                PreparedStatement pstmtUpdate = conn.prepareStatement(PS_UPDATE_VALUE_OPTION);
                Statement stmt = conn.createStatement()) {

            List<Object> params = new ArrayList<>();
            for (ValueOption vo : valueOption) {

                boolean isVoExist = false;

                params.clear();

                pstmtCheck.setInt(1, vo.id);
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    isVoExist = rs.next();
                }

                // The existence query has already run, so an invalid entry costs one select but
                // writes nothing; it is only logged at debug level.
                if (!vo.isValid()) {
                    Main.logger.debug("Incorrect data for valueOption " + vo);
                    continue;
                }

                PreparedStatement ps = pstmtInsert;

                // Example: a new link 7 with value 11 and option 40 binds (7, 11, 40) to the
                // insert; an existing one binds (11, 40, 7) to the update.
                if (!isVoExist) {
                    params.add(vo.id);
                }

                params.add(vo.value_id);
                params.add(vo.option_id);

                if (isVoExist) {
                    ps = pstmtUpdate;
                    params.add(vo.id);
                }

                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                ps.executeUpdate();
            }
        }
    }

    /**
     * Upserts each modifier row (id, name, offer id) and right after it that modifier's variants,
     * so a modifier is written before its values.
     */
    private void updateModifiers(Connection conn, Modifier[] modifier) throws SQLException {

        try (PreparedStatement pstmtCheck = conn.prepareStatement(PS_CHECK_MODIFIER);
                PreparedStatement pstmtInsert = conn.prepareStatement(PS_INSERT_MODIFIER);
                PreparedStatement pstmtUpdate = conn.prepareStatement(PS_UPDATE_MODIFIER);
                Statement stmt = conn.createStatement()) {

            List<Object> params = new ArrayList<>();
            for (Modifier mod : modifier) {

                boolean isModExist = false;

                params.clear();
                pstmtCheck.setInt(1, mod.id);
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    isModExist = rs.next();
                }

                PreparedStatement ps = pstmtInsert;

                if (!isModExist) {
                    params.add(mod.id);
                }

                params.add(mod.name);
                params.add(mod.offer_id);

                if (isModExist) {
                    ps = pstmtUpdate;
                    params.add(mod.id);
                }

                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                ps.executeUpdate();

                // Called once per modifier, so the variant statements are prepared again for each
                // modifier; mod.values must not be null or the loop inside throws.
                updateModifierValues(conn, mod.values);
            }

        }

    }

    /**
     * Upserts the variants of one modifier; an invalid variant is logged as an error and skipped,
     * and the remaining variants are still written.
     */
    private void updateModifierValues(Connection conn, List<ModValues> values) throws SQLException {

        try (PreparedStatement pstmtCheck = conn.prepareStatement(PS_CHECK_MODIFIER_VALUE);
                PreparedStatement pstmtInsert = conn.prepareStatement(PS_INSERT_MODIFIER_VALUE);
                PreparedStatement pstmtUpdate = conn.prepareStatement(PS_UPDATE_MODIFIER_VALUE);
                Statement ptmtCheckExisting = conn.createStatement()) {

            List<Object> params = new ArrayList<>();
            for (ModValues mod : values) {

                boolean isModValueExist = false;

                params.clear();
                pstmtCheck.setInt(1, mod.id);
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    isModValueExist = rs.next();
                }

                if (!mod.isValid()) {
                    Main.logger.error("Incorrect modification data " + mod);
                    continue;
                }

                PreparedStatement ps = pstmtInsert;
                if (!isModValueExist) {
                    params.add(mod.id);
                }
                params.add(mod.modifier_id);
                params.add(mod.name);
                // The price string is parsed with Double.valueOf; a non-numeric value throws
                // NumberFormatException out of the loop, after earlier variants have been written.
                params.add(Double.valueOf(mod.price));

                if (isModValueExist) {
                    ps = pstmtUpdate;
                    params.add(mod.id);
                }

                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                ps.executeUpdate();
            }
        }
    }

    /**
     * Upserts each SKU row; invalid SKUs are logged and skipped, and the other SKUs in the array
     * are still written.
     */
    private void updateSkus(Connection conn, ShopItemSku[] skus) throws SQLException {

        try (PreparedStatement pstmtCheck = conn.prepareStatement(PS_CHECK_SKU);
                PreparedStatement pstmtInsert = conn.prepareStatement(PS_INSERT_SKU);
                PreparedStatement pstmtUpdate = conn.prepareStatement(PS_UPDATE_SKU);
                Statement ptmtCheckExisting = conn.createStatement()) {

            List<Object> params = new ArrayList<>();

            for (ShopItemSku sku : skus) {

                boolean isSkuExist = false;

                params.clear();
                pstmtCheck.setInt(1, sku.id);
                try (ResultSet rs = pstmtCheck.executeQuery()) {
                    isSkuExist = rs.next();
                }

                if (!sku.isValid()) {
                    Main.logger.error("Incorrect sku data " + sku);
                    continue;
                }

                PreparedStatement ps = pstmtInsert;

                if (!isSkuExist) {
                    // The id is bound as a string here and for the update's WHERE clause, while
                    // the existence check binds it as an int.
                    params.add(Integer.toString(sku.id));
                }

                params.add(sku.offer_id);
                params.add(sku.name);
                params.add(sku.enable);
                params.add(sku.storable);
                params.add(sku.delivery);
                params.add(sku.storage_strict);

                // Missing tax, unit and weight-unit ids are stored as 0 rather than null.
                params.add(sku.tax_id != null ? sku.tax_id : 0);
                params.add(sku.unit_id != null ? sku.unit_id : 0);
                params.add(sku.weight_unit_id != null ? sku.weight_unit_id : 0);

                // Prices and weights arrive as strings; null becomes 0, and a non-numeric string
                // throws NumberFormatException and stops the batch.
                params.add(Double.valueOf(sku.base_price != null ? sku.base_price : "0"));
                params.add(Double.valueOf(sku.price_purchase != null ? sku.price_purchase : "0"));
                params.add(Double.valueOf(sku.price != null ? sku.price : "0"));
                params.add(Double.valueOf(sku.weight != null ? sku.weight : "0"));
                params.add(sku.id_yml);

                params.add(sku.catalog_id != null ? sku.catalog_id : 0);
                params.add(sku.is_default);
                params.add(Double.valueOf(sku.gross_weight != null ? sku.gross_weight : "0"));
                params.add(sku.barcode);

                // Example: for an existing SKU the list begins with offer_id and ends with
                // barcode, then the id, filling update placeholders 1 to 19; a new SKU starts with
                // the id and fills the insert the same way.
                if (isSkuExist) {
                    ps = pstmtUpdate;
                    params.add(Integer.toString(sku.id));
                }

                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }

                ps.executeUpdate();
            }
        }
    }

    /**
     * A modifier and the variants of it that are currently offered, keyed by variant id, as built
     * by getProductVariantTypes.
     */
    public static class ShopItemVariantType {

        public Integer id;
        public String name;
        public Map<Integer, ShopItemVariant> skus;

        public ShopItemVariantType(Integer id, String name) {
            this.id = id;
            this.name = name;
            skus = new HashMap<>();
        }
    }

    public static class ShopItemVariant {

        public Integer id;
        public String name;

        public ShopItemVariant(Integer id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Adds one unit of the offer to the basket, or opens the modifier dialog when a choice must be
     * made first.
     */
    public static void addToBasketItem(String offerId) {
        DtoShopItemDetails item = shop.getItemDetails(offerId);

        BasketModel basketModel = (BasketModel) MainFrame.findModel("app.basket");
        // An item whose variant is already chosen goes straight into the basket without further
        // checks.
        if (item.getVariant() != null) {
            basketModel.addItem(item, BigDecimal.ONE);
            return;
        }

        // Nested products must be loaded before the tech-map checks below, since a tech map is
        // known by them.
        shop.updateNestedProducts(item);

        //Есть сложные товары
        //Имеет техкарты/модификаторы
        if (getDefaultSku(item) == null) {
            // Without a default SKU, only a tech map with editable components goes on to the
            // choice; any other item is added as is. An item with a default SKU also goes on.
            if (!ShopManager.isShopItemIsTechMap(item) || !ShopManager.isShopItemHasEditableComps(item)) {
                basketModel.addItem(item, BigDecimal.ONE);
                return;
            }
        }

        // Coffee and tea items are added directly even when they would otherwise need the dialog.
        if (coffeeMaker.isCoffee(item) || teaMaker.isTea(item)) {
            basketModel.addItem(item, BigDecimal.ONE);
            return;
        }

        ShowModificatorsDialog popupBasketModifiersMenu = new ShowModificatorsDialog();
        popupBasketModifiersMenu.showPopup(item);
    }

    /**
     * Routes a picked item by configuration: a basket scenario or the add-to-basket mode for this
     * input (click or barcode) adds it, the open-item mode shows the item screen, and any other
     * mode does nothing.
     */
    public static void processDtoShopItem(DtoShopItemDetails item, boolean isGoToBasket, boolean isBarcode) {
        if (item == null) {
            return;
        }

        // Click and barcode input read separate settings of the same mode type; for example a
        // barcode scan with barcode mode openItem and no basket scenario reaches the item screen
        // whatever the click mode is.
        if (config.isBasketScenario()
                || (!isBarcode && config.getShopItemClickMode() == BarcodeReaderMode.addToBasket)
                || (isBarcode && config.getBarcoderReaderMode() == BarcodeReaderMode.addToBasket)) {
            // A chosen variant is added without navigating to the basket, even when isGoToBasket
            // is set.
            if (item.getVariant() != null) {
                BasketModel basketModel = (BasketModel) MainFrame.findModel("app.basket");
                basketModel.addItem(item, BigDecimal.ONE);
                return;
            }

            shop.updateNestedProducts(item);

            //Есть сложные товары
            //Имеет техкарты/модификаторы
            if (getDefaultSku(item) == null) {
                // Same rule as in addToBasketItem, but without the coffee and tea shortcut; only
                // this direct add honours isGoToBasket.
                if (!ShopManager.isShopItemIsTechMap(item) || !ShopManager.isShopItemHasEditableComps(item)) {
                    BasketModel basketModel = (BasketModel) MainFrame.findModel("app.basket");
                    basketModel.addItem(item, BigDecimal.ONE);

                    if (isGoToBasket) {

                        //переходим в корзину
                        navigator.navigateTo(TsoScreen.basket, new BasketContext());
                    }

                    return;
                }
            }

            // Items with a default SKU, and tech maps with editable components, get the modifier
            // dialog instead.
            ShowModificatorsDialog popupBasketModifiersMenu = new ShowModificatorsDialog();
            popupBasketModifiersMenu.showPopup(item);

        } else if ((!isBarcode && config.getShopItemClickMode() == BarcodeReaderMode.openItem)
                || (isBarcode && config.getBarcoderReaderMode() == BarcodeReaderMode.openItem)) {

            // The item screen opens with a quantity of one.
            navigator.navigateTo(TsoScreen.shopItem, new ShopItemContext(item, BigDecimal.ONE));

        }

    }

    /**
     * Treats the pick as a click, so the click mode setting applies rather than the barcode mode.
     */
    public static void processDtoShopItem(DtoShopItemDetails item, boolean isGoToBasket) {
        processDtoShopItem(item, isGoToBasket, false);
    }

    /**
     *
     * @return Map: <variant_type_id, variants>
     */
    public Map<Integer, ShopItemVariantType> getProductVariantTypes(DtoShopItemDetails dtoShopItemDetails) {

        // Returns an empty map for an offer without an id; on a database error the map built so
        // far is returned.
        Map<Integer, ShopItemVariantType> types = new HashMap<>();

        if (dtoShopItemDetails.getOfferId() == null)  return  types;


        // the caller's details: a tech map is known by the nested products loaded into them
        Map<Integer, DtoShopItemSku> skuMap = getAllVariantsMap(dtoShopItemDetails);

        String sql = "";
        // Tech maps only join modifiers to their variants; other items also join value options to
        // learn which SKU each variant belongs to.
        if (ShopManager.isShopItemIsTechMap(dtoShopItemDetails)) {
            sql = "SELECT SIM.ID, sim.NAME, SIMV.ID, SIMV.NAME "
                    + "FROM \tPUBLIC.SHOP_ITEM_MODIFIERS sim, \tPUBLIC.SHOP_ITEM_MODIFIER_VARIANTS simv "
                    + "WHERE \tsim.OFFER_ID = ? "
                    + "AND SIMV.MODIFIER_ID = SIM.ID";
        } else {
            sql = "SELECT SIM.ID, sim.NAME, SIMV.ID, SIMV.NAME, sivo.OPTION_ID "
                    + "FROM PUBLIC.SHOP_ITEM_MODIFIERS sim, PUBLIC.SHOP_ITEM_MODIFIER_VARIANTS simv, public.shop_item_value_options sivo "
                    + "WHERE sim.OFFER_ID = ? AND SIMV.MODIFIER_ID = SIM.ID AND sivo.VALUE_ID = SIMV.ID;";
        }

        try (Connection connection = TerminalDatabase.getConnection();
                PreparedStatement pstmtSelect = connection.prepareStatement(sql)) {

            pstmtSelect.setString(1, dtoShopItemDetails.getOfferId());

            try (ResultSet rs = pstmtSelect.executeQuery()) {
                while (rs.next()) {

                    // Every modifier found gets an entry, even if none of its variants pass the
                    // check below and its skus map stays empty.
                    if (!types.containsKey(rs.getInt(1))) {
                        ShopItemVariantType skuItem = new ShopItemVariantType(rs.getInt(1), rs.getString(2));
                        types.put(rs.getInt(1), skuItem);
                    }
                    // For a tech map the variant id is the key of skuMap; otherwise the option id,
                    // which is a SKU id, is.
                    int optId = ShopManager.isShopItemIsTechMap(dtoShopItemDetails)
                            ? rs.getInt(3)
                            : rs.getInt(5);
                    // Example: variant 11 of modifier 5 linked to SKU 40 is kept only if SKU 40 is
                    // in skuMap; a disabled SKU 40 leaves modifier 5 with no variants.
                    if (skuMap.containsKey(optId)) {
                        types.get(rs.getInt(1)).skus.put(rs.getInt(3), new ShopItemVariant(rs.getInt(3), rs.getString(4)));
                    }
                }
            }

        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }

        return types;
    }

    /**
     * Builds one DtoShopItemSku per key with its modifier-to-variant choices; keys are SKU ids, or
     * variant ids for a tech map. On a database error the partial map is returned.
     */
    public static Map<Integer, DtoShopItemSku> getAllVariantsMap(DtoShopItemDetails details) {
        Map<Integer, DtoShopItemSku> variants = new HashMap<>();
        String offerId = details.getOfferId();

        String sql = "";

        // In a tech map each modifier variant acts as its own SKU, with the item's shop offer id
        // as article, the variant's price and is_default false.
        if (ShopManager.isShopItemIsTechMap(details)) {
            // the article is inlined as a literal, so single quotes are doubled
            sql = "SELECT simv.id, sim.ID AS modIs, SIMV.ID AS varId, '" + String.valueOf(details.getShopOfferId()).replace("'", "''") + "' as article, SIMV.PRICE AS price, false AS is_default "
                    + "FROM \tPUBLIC.SHOP_ITEM_MODIFIERS sim, "
                    + "\tPUBLIC.SHOP_ITEM_MODIFIER_VARIANTS simv "
                    + "WHERE  "
                    + "\tsim.OFFER_ID = ? "
                    + "AND "
                    + "\tSIMV.MODIFIER_ID = SIM.ID";
        } else {

            // Only enabled SKUs of the offer are read, one row per modifier variant linked to them
            // through value options.
            sql = "SELECT sis.id optid, sim.ID AS modIs, SIMV.ID AS varId, sis.id_yml as article, sis.price, sis.IS_DEFAULT "
                    + "FROM \tPUBLIC.SHOP_ITEM_SKUS sis,"
                    + "\tPUBLIC.SHOP_ITEM_MODIFIERS sim, "
                    + "\tPUBLIC.SHOP_ITEM_MODIFIER_VARIANTS simv, "
                    + "\tpublic.shop_item_value_options sivo "
                    + "WHERE "
                    + "\tsis.OFFER_ID = ? "
                    + "AND"
                    + "\tsis.enable = TRUE "
                    + "and "
                    + "\tsim.OFFER_ID = sis.OFFER_ID "
                    + "AND "
                    + "\tSIMV.MODIFIER_ID = SIM.ID "
                    + "AND "
                    + "\tsivo.VALUE_ID = SIMV.ID "
                    + "AND "
                    + "\tSIVO.OPTION_ID = sis.ID";
        }

        try (Connection connection = TerminalDatabase.getConnection();
                PreparedStatement pstmtSelect = connection.prepareStatement(sql)) {

            pstmtSelect.setString(1, offerId);
            try (ResultSet rs = pstmtSelect.executeQuery()) {

                while (rs.next()) {

                    // The SKU object is made from its first row; further rows for the same key
                    // only add options.
                    if (!variants.containsKey(rs.getInt(1))) {
                        variants.put(rs.getInt(1), new DtoShopItemSku(rs.getInt(1),
                                offerId,
                                rs.getBoolean(6),
                                rs.getString(4),
                                rs.getBigDecimal(5)));
                    }

                    // Example: SKU 40 linked to variant 11 of modifier 5 and variant 21 of
                    // modifier 6 yields two rows and one entry with options {5→11, 6→21}.
                    variants.get(rs.getInt(1)).getVariantOptions().put(rs.getInt(2), rs.getInt(3));
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }

        return variants;
    }

    /**
     * Loads the item itself and its nested products so the tech-map check and queries see them.
     */
    public static Map<Integer, DtoShopItemSku> getAllVariantsMap(String offerId) {

        DtoShopItemDetails dsid = shop.getItemDetails(offerId);
        shop.updateNestedProducts(dsid);
        Map<Integer, DtoShopItemSku> variants = getAllVariantsMap(dsid);
        // A tech map's variant is a surcharge: it is priced here as the drink with it, as the
        // basket priced the order's line.
        if (ShopManager.isShopItemIsTechMap(dsid)) {
            // setVariant must come before getPrice so each variant gets the price computed for it;
            // the item object is local and is not returned.
            for (DtoShopItemSku v : variants.values()) {
                dsid.setVariant(v);
                v.setPrice(dsid.getPrice());
            }
        }
        return variants;
    }

    /**
     * A null item gives an immutable empty list; otherwise a new list whose order follows the map
     * and is not defined.
     */
    public static List<DtoShopItemSku> getAllVariants(DtoShopItemDetails details) {

        if (details == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(getAllVariantsMap(details).values());

    }

    /**
     * Runs the variant query on each call and returns the first SKU marked default, or null when
     * none is or the item is null; with several defaults the one returned depends on map order.
     */
    public static DtoShopItemSku getDefaultSku(DtoShopItemDetails details) {

        if (details == null) {
            return null;
        }

        List<DtoShopItemSku> lst = getAllVariants(details);

        for (DtoShopItemSku sku : lst) {
            if (sku.isDefault()) {
                return sku;
            }
        }

        return null;
    }
}
