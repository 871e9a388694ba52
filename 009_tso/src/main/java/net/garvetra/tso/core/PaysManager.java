package net.garvetra.tso.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethod;
import net.garvetra.tso.config.jaxb.pays.XmlPayMethods;
import net.garvetra.tso.config.jaxb.pays.XmlProvider;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.core.server.TransactionException;
import net.garvetra.tso.core.server.TransactionManager;
import net.garvetra.tso.core.server.req.FindEmployeeRequest;
import net.garvetra.tso.core.server.req.GetDeviceInfoRequest;
import net.garvetra.tso.core.server.req.GetDiscountsByDeviceRequest;
import net.garvetra.tso.core.server.req.GetEmployeeByIdRequest;
import net.garvetra.tso.core.server.req.GetOrderStatusesRequest;
import net.garvetra.tso.core.server.req.GetPayStatusesRequest;
import net.garvetra.tso.core.server.req.GetPayTypesRequest;
import net.garvetra.tso.core.server.req.GetShopInfoRequest;
import net.garvetra.tso.core.server.req.GetTaxesRequest;
import net.garvetra.tso.core.server.resp.DeviceInfoResponse;
import net.garvetra.tso.core.server.resp.DiscountsByDeviceResponse;
import net.garvetra.tso.core.server.resp.OrderStatusesResponse;
import net.garvetra.tso.core.server.resp.PayStatusesResponse;
import net.garvetra.tso.core.server.resp.PayTypesResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeeResponse;
import net.garvetra.tso.core.server.resp.ShopEmployeesResponse;
import net.garvetra.tso.core.server.resp.ShopInfoResponse;
import net.garvetra.tso.core.server.resp.TaxesResponse;
import net.garvetra.tso.dto.OrderStatus;
import net.garvetra.tso.dto.PaymentStatus;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.BasePayTypeChooseScreen;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.pays.XmlFieldValueOption;
import net.garvetra.tso.config.jaxb.pays.XmlProviderField;
import net.garvetra.tso.core.server.req.SyncOrdersRequest;
import net.garvetra.tso.core.server.resp.OrderStatusResponse;
import net.garvetra.tso.hw.print.drivers.IRetailCloud;
import net.garvetra.tso.hw.print.drivers.ReKassaKZ;
import net.garvetra.tso.utils.ShopInfoHelper;
import net.garvetra.tso.core.shop.Discount;
import net.garvetra.tso.dto.DtoShopItem;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.ui.screens.context.CashPaidContext;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.ui.screens.context.PayBasketContext;
import net.garvetra.tso.ui.screens.context.PaymentContext;
import net.garvetra.tso.ui.screens.context.ProviderEditContext;
import net.garvetra.tso.ui.screens.context.QuickBuyContext;
import net.garvetra.tso.ui.screens.models.basket.items.AbstractShopBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.CustomBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.PayBasketItem;
import net.garvetra.tso.ui.screens.models.basket.items.ShopBasketItem;
import java.math.BigInteger;
import java.util.UUID;
import net.garvetra.tso.config.jaxb.pays.FieldType;
import net.garvetra.tso.core.server.EGAISException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import net.garvetra.tso.hw.acquiring.SlipField;
import com.google.gson.Gson;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import net.garvetra.tso.core.server.req.GetLastOfflineOrderNumberRequest;
import net.garvetra.tso.core.server.resp.GetLastOfflineOrderNumberResponse;
import net.garvetra.tso.core.server.egais.XmlEgaisBottle;
import net.garvetra.tso.core.server.egais.XmlEgaisChequeResponse;
import net.garvetra.tso.dto.AlcoholInfo;
import net.garvetra.tso.config.jaxb.print.XmlTemplate;
import net.garvetra.tso.core.server.req.PipoAuthRequest;
import net.garvetra.tso.core.server.req.PipoSetApiKeyRequest;
import net.garvetra.tso.core.server.req.StartOrderProcessingRequest;
import net.garvetra.tso.core.server.req.TopUpRequest;
import net.garvetra.tso.core.server.resp.PipoAuthResponse;
import net.garvetra.tso.core.server.resp.PipoSetApiKeyResponse;
import net.garvetra.tso.core.server.resp.TopUpResponse;
import net.garvetra.tso.dto.DtoShopItemDetails;
import net.garvetra.tso.ui.screens.context.PipoTopupContext;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.regex.Matcher;
import net.garvetra.tso.core.server.req.GetShopOrdersRequest;
import net.garvetra.tso.core.server.req.SendCheckRequest;
import net.garvetra.tso.core.server.resp.ShopOrdersResponse;
import net.garvetra.tso.ui.ScreenNavigator;
import net.garvetra.tso.ui.screens.TsoScreen;
import net.garvetra.tso.ui.screens.context.CheckOrderContext;
import net.garvetra.tso.ui.screens.models.orders.NewOrdersCountModel;
import org.apache.commons.codec.binary.Base64;
import java.sql.Timestamp;
import net.garvetra.tso.core.server.req.rekassa.ReKRegisterReceiptRequest;

/**
 * preStartModule reserves one progress step and startModule completes it with stepIt at its very
 * end, so an exception thrown earlier in startModule leaves that step unfinished.
 */
public class PaysManager implements AppModule {
    @UiAutowire(requiredOnStart = false)
    private AlcoholManager alcoholManager;

    @UiAutowire(requiredOnStart = false)
    private ShiftManager shiftManager;

    @UiAutowire(requiredOnStart = false)
    private CurrencyManager currencyManager;

    @UiAutowire
    private PosConfiguration config;

    @UiAutowire
    private ProgressWindow progress;

    @UiAutowire
    private TransactionManager transactionManager;

    @UiAutowire
    private PrintManager printManager;

    @UiAutowire
    private NotificationManager notificationManager;

    @UiAutowire(requiredOnStart = false)
    private CoffeeMaker coffeeMaker;

    @UiAutowire(requiredOnStart = false)
    private ReKassaTransactionManager rekTransMan;

    @UiAutowire(requiredOnStart = false)
    private ShopManager shopManager;

    /**
     * Pay methods as parsed from pay-methods.xml and merged with the server's pay types;
     * updatePaymentMethods swaps in a whole new object, and the getPayMethod lookups read
     * whichever object is current.
     */
    private XmlPayMethods payMethods;

    /**
     * Status titles sorted by id; getOrderStatusTitle and getPaymentStatusTitle use the status id
     * as a list position, so a title is found under its own id only when the server ids run 0, 1,
     * 2 and so on without gaps.
     */
    private List<StatusEntry> orderStatusTitles = new ArrayList<>();
    private List<StatusEntry> payStatusTitles = new ArrayList<>();

    /**
     * Slots filled by slug at the end of updatePayTypesCommissions (payin_payout, external and the
     * configured acquiring slug); onlineKaspiPayMethod is set while the server pay types are
     * merged. Each stays null when no matching method exists.
     */
    private XmlPayMethod pipoPayMethod;
    private XmlPayMethod creditCardPayMethod;
    private XmlPayMethod cashPayMethod;
    private XmlPayMethod onlineKaspiPayMethod;

    /**
     * Employee stamped on every new order, matched against the discount program's employees and
     * printed as cashier; set in startModule and replaced by setCurrentEmployee. The order
     * builders read getCurrentEmployee().id, so they throw NullPointerException while it is null.
     */
    private ShopEmployeesResponse.Employee currentEmployee;
    /**
     * Shop profile from the shop-info response; used for the tax, employee and server-order
     * requests.
     */
    private int profileId;

    /**
     * Lowercase hex MD5 of the merchant PIN followed by PasswordsManager.PIN_SALT;
     * setCurrentEmployee replaces it with the value its caller passes.
     */
    private String cryptedPin;
    /**
     * Id from the shop-info result; stamped as channel_id on orders and used in startModule to
     * pick the discount program linked to this channel.
     */
    private int channelId;

    /**
     * Seeded with the construction time; the only source of randomness for createUUID.
     */
    private Random random = new Random(System.currentTimeMillis());
    /**
     * First discount program of type 1 whose channel list holds channelId, or null; null turns
     * GlobalData.isDiscountEnabled off and makes the discount-limit getters return 50.0.
     */
    private DiscountsByDeviceResponse.DiscountInfo discountInfo;

    /**
     * Tax list fetched in startModule; getTax searches it by id.
     */
    private TaxesResponse taxResponse;
    /**
     * Tax used for custom basket items and service lines: the first server tax whose rate
     * truncates to 18, otherwise an empty Tax with default field values.
     */
    private TaxesResponse.Tax defaultTax;
    private SyncThread syncThread;
    private GetNewOrdersFromServerThread serverOrdersThread;
    private ReceiptThread receiptThread;
    private OrderStatusUpdaterThread orderStatusUpdaterThread;
    private DeviceInfoResponse.DeviceInfo deviceInfo;
    /**
     * Server order status ids treated as final: the new-order poller ignores orders in them, and
     * OrderStatusUpdaterThread stops rechecking a stored order once its recorded server status is
     * one of them.
     */
    private final Set<Integer> finalOrderStatuses= new HashSet<Integer>(Arrays.asList(8, 3, 4,7,16));

    /**
     * Values of the api_orders.status column. SyncThread sends only STATUS_READY rows and then
     * sets STATUS_SENT; rows written with STATUS_WAIT stay local until commitOrder moves them to
     * STATUS_READY.
     */
    public static final int STATUS_READY=0;
    public static final int STATUS_SENT=1;
    public static final int STATUS_WAIT=2;


    /**
     * Pair of a status id and its server title, as kept in the two title lists.
     */
    public static class StatusEntry {
        public Integer id;
        public String value;

        public StatusEntry(Integer id, String value) {
            this.id = id;
            this.value = value;
        }

    }


    /**
     * Slugs whose pay method takes the onlineKaspiPayMethod slot during the merge; startModule
     * adds kaspi_kz before calling updatePaymentMethods so that the merge can recognise it.
     */
    private Set<String> onlinePaymentSlugs = new HashSet<>();

    /**
     * Matches long order numbers such as those from createLongOrderNumber: group 1 is an optional
     * letter plus dash and group 2 that letter, groups 3 to 5 are year, two-digit month and
     * two-digit day, and groups 6 to 8 are three number parts. For a number of the form
     * A-yy-MMdd-000123-00045-00007, group 2 is A and groups 6 to 8 are 000123, 00045 and 00007.
     */
    private static final Pattern orderNumberPattern = Pattern.compile("((\\w)\\-)?(\\d+)\\-(\\d{2})(\\d{2})\\-(\\d+)\\-(\\d+)\\-(\\d+)");

    /**
     * Adds the single progress step that startModule completes.
     */
    @Override
    public void preStartModule() {
        progress.addSteps(1);
    }

    /**
     * Steps run in this order: pay methods, status titles, shop info (which sets channelId and
     * profileId), device info, the profile access token, taxes, the discount program, then the
     * merchant employee. A TransactionException from any remote step becomes a
     * ConfigurationException and aborts the start before any background thread exists; the two
     * status fetches catch their own errors and only log them.
     */
    @Override
    public void startModule() throws ConfigurationException {
        progress.setProgressText(this, TextResources.getString("progress.load_pay_methods"));
        // Added before updatePaymentMethods runs, because the merge checks this set while
        // assigning the online slot.
        onlinePaymentSlugs.add("kaspi_kz");
        try {
            updatePaymentMethods();
            fetchOrderStatuses();
            fetchPayStatuses();
            // channelId and profileId come from this response; every later request here that needs
            // the profile runs after it.
            ShopInfoResponse shopInfo = (ShopInfoResponse) transactionManager.sendRequest(new GetShopInfoRequest(config.getShop().getId()));
            channelId = shopInfo.result.id;
            profileId = shopInfo.result.profile_id;
            deviceInfo = ((DeviceInfoResponse) transactionManager.sendRequest(new GetDeviceInfoRequest(config.getShop().getDeviceId()))).result;
            // Called once the shop info is known and before the taxes are requested with
            // profileId.
            transactionManager.setProfileAccessToken();
            taxResponse = (TaxesResponse) transactionManager.sendRequest(new GetTaxesRequest(profileId));
            // Picks the first tax whose rate, cast to int, is 18, so 18.0 and 18.5 both qualify;
            // with no such tax defaultTax becomes a new empty Tax rather than staying null, so
            // later reads of its fields don't throw NullPointerException.
            if (taxResponse != null && taxResponse.result != null &&  taxResponse.result.tax != null){
                for (TaxesResponse.Tax t:taxResponse.result.tax){
                    if ((int) t.rate == 18){
                        defaultTax = t;
                        break;
                    }
                }
            }
            if (defaultTax == null){
                defaultTax = new TaxesResponse.Tax();
            }
            DiscountsByDeviceResponse discountResponse = (DiscountsByDeviceResponse)
                                transactionManager.sendRequest(new GetDiscountsByDeviceRequest(config.getShop().getDeviceId()));
            // The labelled break leaves both loops on the first program of type 1 that lists this
            // channel; programs with a null channel list are skipped, and a null result list
            // leaves discountInfo null.
            if (discountResponse.result != null){
                l2:
                for (DiscountsByDeviceResponse.DiscountInfo i: discountResponse.result){
                    if (i.type_id == 1 && i.channels != null){
                        for (DiscountsByDeviceResponse.ChannelInfo ch: i.channels){
                            if(ch.id == channelId){
                                discountInfo = i;
                                break l2;
                            }
                        }
                    }
                }
            }
            GlobalData.isDiscountEnabled = discountInfo != null;
            Main.logger.debug("Discount program "+discountInfo);
        } catch (TransactionException e) {
            Main.logger.error("Error fetching payment information", e);
            throw new ConfigurationException(e.getMessage());
        }
        // The merchant is the first employee flagged is_merchant in the channel's list; an empty
        // list or no merchant at all is a ConfigurationException.
        try {
            ShopEmployeesResponse employees = (ShopEmployeesResponse) transactionManager.sendRequest(new FindEmployeeRequest(profileId, Integer.valueOf(channelId)));
            if (employees.result.employees == null || employees.result.employees.isEmpty()) {
                throw new ConfigurationException("Merchant employee is required for kiosk mode");
            }
            ShopEmployeesResponse.Employee found = null;
            for (ShopEmployeesResponse.Employee e : employees.result.employees) {
                if (e.is_merchant){
                    found = e;
                    break;
                }
            }
            if (found == null) {
                throw new ConfigurationException("Merchant employee is required for kiosk mode");
            }

            // The merchant's details are fetched separately and accepted only when the status slug
            // is worked, compared without case; a failed request is only logged here, so both
            // failures end at the null check below with a ConfigurationException.
            try {
                ShopEmployeeResponse response = (ShopEmployeeResponse) transactionManager.sendRequest(new GetEmployeeByIdRequest(found.id));
                if(response.result != null && response.result.status.slug.equalsIgnoreCase("worked")) {
                    currentEmployee = response.result;
                }
            } catch (TransactionException e) {
                Main.logger.error("Couldn't get employees", e);
            }
            if (currentEmployee==null){
                throw new ConfigurationException("Couldn't get information about employee #" + found.id);
            }

            // The PIN and salt are concatenated, hashed with Utils.md5 and lowercased before being
            // kept.
            cryptedPin = Utils.md5((found.pin+PasswordsManager.PIN_SALT).getBytes()).toLowerCase();
            printManager.setCashierName(currentEmployee.last_name);

        } catch (TransactionException e) {
            Main.logger.error("Error fetching merchant employee", e);
            throw new ConfigurationException(e.getMessage());
        }
        // Threads start only after all startup data is loaded; each also waits in its run method
        // while Main.isStarting() is true.
        syncThread = new SyncThread();
        syncThread.start();
        receiptThread = new ReceiptThread();
        receiptThread.start();
        orderStatusUpdaterThread = new OrderStatusUpdaterThread();
        orderStatusUpdaterThread.start();
        // The server order poller runs only outside self-service mode. stopModule interrupts it
        // as well.
        if (!config.isYourselfService()) {
            serverOrdersThread = new GetNewOrdersFromServerThread();
            serverOrdersThread.start();
        }
        progress.stepIt();
    }

    /**
     * The new method set is loaded and merged completely before it replaces payMethods, so lookups
     * keep seeing the previous set until then. getPayMethods keeps serving its cached list once
     * that cache is filled, so it does not pick up the new set.
     */
    public void updatePaymentMethods() throws ConfigurationException, TransactionException {
        File methodsFile = new File(Main.contentPath, "pay-methods.xml");
        XmlPayMethods newPaymentMethods = loadTypes(methodsFile);
        updatePayTypesCommissions(newPaymentMethods, methodsFile);
        this.payMethods = newPaymentMethods;
    }

    public int getProfileId() {
        return profileId;
    }


    /**
     * Appends one entry per server status and sorts by id; a failed request is only logged,
     * leaving the list as it was.
     */
    private void fetchPayStatuses() {
        try {
        PayStatusesResponse statusResponse = (PayStatusesResponse) transactionManager.sendRequest(new GetPayStatusesRequest());
        for (PayStatusesResponse.Status st:statusResponse.result){
            getPayStatusTitles().add((new StatusEntry(st.id,st.title)));
        }
        Collections.sort(getPayStatusTitles(),(o1,o2)->o1.id.compareTo(o2.id));
        } catch (TransactionException e) {
            Main.logger.error("Error fetching payment statuses", e);
        }
    }

    /**
     * Ids not listed, for example 7 or 15, map to unknown; 10 is the only id giving orderNotPaid.
     */
    public static PaymentStatus toPayStatus(int statusId){
        switch (statusId){
            case  1: return PaymentStatus.success    ;
            case  0:
            case  4:
            case 11:
            case 13:
            case 14:
                return PaymentStatus.inProcess ;
            case  2:
            case  3:
            case  5:
            case  6:
            case  8:
            case  9:
            case 12:
                return PaymentStatus.refused   ;
            case 10: return PaymentStatus.orderNotPaid;
            default:
                return PaymentStatus.unknown;
        }
    }

    /**
     * Looks the title up by list position, so statusId must be a valid index or get throws
     * IndexOutOfBoundsException; a null title gives -, any other is passed through
     * TextResources.getServerString.
     */
    public String getPaymentStatusTitle(int statusId){
        String result = getPayStatusTitles().get(statusId).value;
        if (result == null){
            return "-";
        }
        return TextResources.getServerString(result);
    }

    /**
     * Same as fetchPayStatuses, for order status titles: appends, sorts by id, and only logs a
     * failed request.
     */
    private void fetchOrderStatuses() {
        try {
            OrderStatusesResponse statusResponse = (OrderStatusesResponse) transactionManager.sendRequest(new GetOrderStatusesRequest());
            for (OrderStatusesResponse.Status st:statusResponse.result){
                getOrderStatusTitles().add((new StatusEntry(st.id,st.title)));
            }
            Collections.sort(getOrderStatusTitles(),new Comparator<StatusEntry>(){
                @Override
                public int compare(StatusEntry o1, StatusEntry o2) {
                    return o1.id.compareTo(o2.id);
                }
            });
        } catch (TransactionException e) {
            Main.logger.error("Error fetching order statuses", e);
        }
    }

    /**
     * Returns the live set itself, so callers share any change made to it.
     */
    public Set<Integer> getFinalOrderStatuses() { return finalOrderStatuses; }

    /**
     * Each running worker is interrupted and joined for at most 5 seconds, one after another, so
     * the call can take about 20 seconds. If the calling thread is interrupted while joining, its
     * flag is restored; the remaining workers are still interrupted, but their joins then end at
     * once with InterruptedException.
     */
    @Override
    public void stopModule() {
        if(syncThread!= null && syncThread.isAlive()){
            syncThread.interrupt();
            try {
                syncThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if(receiptThread!= null && receiptThread.isAlive()){
            receiptThread.interrupt();
            try {
                receiptThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if(orderStatusUpdaterThread!= null && orderStatusUpdaterThread.isAlive()){
            orderStatusUpdaterThread.interrupt();
            try {
                orderStatusUpdaterThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if(serverOrdersThread!= null && serverOrdersThread.isAlive()){
            serverOrdersThread.interrupt();
            try {
                serverOrdersThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Negative ids, which OrderStatusUpdaterThread stores for orders the server doesn't return,
     * give a fixed text; other ids are list positions as in getPaymentStatusTitle, and a null
     * title gives ?. Unlike the payment variant, the title is not passed through TextResources.
     */
    public String getOrderStatusTitle(int statusId) {
        if (statusId < 0) return "Отсутствует на сервере";
        String result = getOrderStatusTitles().get(statusId).value;
        if (result==null){
            return "?";
        }
        return result;
    }

    public DeviceInfoResponse.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Server order status 2 gives paid and 3 cancelled; every other id, including unknown ones,
     * gives notPaid.
     */
    public static OrderStatus statusIdToOderStatus(int statusId) {
        switch (statusId){
            case 2: return OrderStatus.paid;
            case 3: return OrderStatus.cancelled;
            default: return OrderStatus.notPaid;
        }
    }

    /**
     * Returns the program's max_rate_to_cart only when the current employee's id is in the
     * discount program's employee list, and 0.0 when that rate is null. Every other case gives
     * 50.0: no employee, no program, no employee list, employee not listed, or a rate that
     * Double.parseDouble rejects, since NumberFormatException is an IllegalArgumentException. A
     * listed employee with rate 15 gets 15.0.
     */
    public double getMaximumCartDiscount(){
        try {
            if(currentEmployee!=null &&
                    discountInfo!=null &&
                    discountInfo.employees!=null)
            {
                for (ShopEmployeesResponse.Employee e : discountInfo.employees) {
                    if (e.id == currentEmployee.id) {
                        return  discountInfo.max_rate_to_cart == null ? 0.0 :
                                Double.parseDouble(discountInfo.max_rate_to_cart);
                    }
                }
                return 50.0;
            } else {
                return 50.0;
            }
        }catch (IllegalArgumentException e){
            return 50.0;
        }
    }

    /**
     * Same rules as getMaximumCartDiscount, reading max_rate_to_position: a listed employee gets
     * that rate, or 0.0 when it is null, and every other case gives 50.0.
     */
    public double getMaximumItemDiscount(){
        try {
            if(currentEmployee!=null &&
                    discountInfo!=null &&
                    discountInfo.employees!=null)
            {
                for (ShopEmployeesResponse.Employee e : discountInfo.employees) {
                    if (e.id == currentEmployee.id) {
                        return  discountInfo.max_rate_to_position == null ? 0.0 :
                                Double.parseDouble(discountInfo.max_rate_to_position);
                    }
                }
                return 50.0;
            } else {
                return 50.0;
            }
        }catch (IllegalArgumentException e){
            return 50.0;
        }
    }

    /**
     * Merges the server's pay types into the methods loaded from the file and writes the merged
     * list back to methodsFile. Without a configured shop it returns at once, before the slot
     * assignment at the end, so the cash, card and payin_payout slots keep their previous values.
     * A failed pay-types request is logged and the flags stay as read from the file, but the slot
     * assignment and card-slug filtering below still run.
     */
    private void updatePayTypesCommissions(XmlPayMethods payMethods, File methodsFile) throws TransactionException {
        if(config.getShop()==null) return;
        try {

            PayTypesResponse response = (PayTypesResponse) transactionManager.sendRequest(new GetPayTypesRequest(config.getShop().getId()));
            Map<String, PayTypesResponse.PayType> enabledPayTypes = new HashMap<>();
            // Only server pay types whose settings say enable go into the map, keyed by slug; a
            // later type with the same slug replaces an earlier one.
            if (response.result.services != null) {
                for (PayTypesResponse.PayType pt : response.result.services) {
                    if (pt.settings!=null && pt.settings.enable) {
                        enabledPayTypes.put(pt.slug, pt);
                    }
                }
            }
        boolean isOnlineMethodFromServer = false;

        // A local method whose slug is not among the enabled server types is disabled; a matching
        // one is enabled, its commission cleared, and its id and title taken from the server.
        for (XmlPayMethod pm : payMethods.getMethods()) {
            PayTypesResponse.PayType jsonPayType = enabledPayTypes.get(pm.getSlug());
            if (jsonPayType == null) {
                pm.setEnabled(false);
            } else {
                pm.setEnabled(true);
                pm.setCommission(null);
                pm.setId(jsonPayType.id);
                pm.setTitle(jsonPayType.title);

                // When several local methods carry an online slug, the last one in file order ends
                // up in the onlineKaspiPayMethod slot.
                if (onlinePaymentSlugs.contains(pm.getSlug())){
                    isOnlineMethodFromServer = true;
                    onlineKaspiPayMethod=pm;
                }
                // A non-empty icon URL is downloaded to <server id>.png in the payMethods content
                // folder, then ShopManager.RecodingTask runs on this thread with 100, 80 and PNG,
                // writing over the same file; an IOException only logs a warning and the method
                // stays enabled.
                if (jsonPayType.icon != null && !jsonPayType.icon.isEmpty()) {
                    try {
                        File payTypeFile = new File(new File(Main.contentPath, ContentManager.ContentType.payMethods.getTypeId()), jsonPayType.id + ".png");
                        transactionManager.downloadInternetFile(payTypeFile, jsonPayType.icon);

                        new ShopManager.RecodingTask(payTypeFile,payTypeFile,100,80,"PNG").run();
                    } catch (IOException e) {
                        Main.logger.warn("Error donwloading pay type image for " + jsonPayType.title);
                    }
                }
            }
        }
        // If the server enables kaspi_kz but the file has no method with that slug, one is
        // appended with the server id and title. Because the merged list is written back below,
        // the next start finds it in the file and handles it in the loop above.
        if (!isOnlineMethodFromServer && enabledPayTypes.containsKey("kaspi_kz")){
            PayTypesResponse.PayType jsonPayType = enabledPayTypes.get("kaspi_kz");
            XmlPayMethod pm = new XmlPayMethod();
            pm.setEnabled(true);
            pm.setCommission(null);
            pm.setId(jsonPayType.id);
            pm.setTitle(jsonPayType.title);
            pm.setSlug("kaspi_kz");
            payMethods.getMethods().add(pm);
            onlineKaspiPayMethod=pm;
            isOnlineMethodFromServer = true;
        }
        // When the account is set to use an online method and no server online method was found, a
        // local payin_payout method is appended with id PAY_BY_ONLINE, the main currency and the
        // configured button name; the slot loop below then picks it as the payin_payout method.
        if (config.getAccount().isUseOnlineMethod() && !isOnlineMethodFromServer) {
            XmlPayMethod onlinePaymentMethod = new XmlPayMethod();
            onlinePaymentMethod.setCurrency(CurrencyManager.getMainCurrency().getCurrencyCode());
            onlinePaymentMethod.setCommission(null);
            onlinePaymentMethod.setEnabled(true);
            onlinePaymentMethod.setId(BasePayTypeChooseScreen.TypesListModel.PAY_BY_ONLINE);
            onlinePaymentMethod.setTitle(config.getAccount().getPaymentButtonName());
            onlinePaymentMethod.setSlug("payin_payout");
            payMethods.getMethods().add(onlinePaymentMethod);
        }

        // The merged list, with appended methods and updated flags, is written back to the same
        // file; a JAXB failure is only logged, and the in-memory list is used anyway.
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlPayMethods.class);
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(payMethods, methodsFile);
        } catch (JAXBException e) {
            Main.logger.error("Error saving pay types file " + methodsFile.getAbsolutePath(), e);
        }
        } catch (TransactionException e) {
            Main.logger.warn("Error updating availbale pay types",e);
        }

        // Slots are assigned by slug with the last match winning; payin_payout and external are
        // tested before the acquiring slug, so a method with one of those slugs never becomes the
        // card method. Methods with a null slug are skipped.
        for (XmlPayMethod m : payMethods.getMethods()) {
            if(m.getSlug()==null) continue;
            if (m.getSlug().equals("payin_payout")) {
                this.pipoPayMethod = m;
            }else if (m.getSlug().equals("external")) {
                this.cashPayMethod = m;
            }else if(config.getAcquiring()!=null && m.getSlug().equalsIgnoreCase(config.getAcquiring().getSlug())){
                this.creditCardPayMethod = m;
            }
        }
        // Card-type slugs: every method with one of them is disabled unless it is the chosen card
        // method, so at most one of them stays enabled. In debug mode external_plastic_cards is
        // left out of the set, and such methods keep their flag.
        Set<String> creditCardSlugs = new HashSet<String>(
                Arrays.asList("paynet", "inpas_in",
                        !PosConfiguration.isDebug() ? "external_plastic_cards" : "",
                        "external_plastic_nonitgerated" ));
        for (XmlPayMethod m : payMethods.getMethods()) {
            if (creditCardSlugs.contains(m.getSlug()) && m != this.creditCardPayMethod) {
                m.setEnabled(false);
            }
        }
    }

    /**
     * Cache of the enabled methods built by getPayMethods; this same list instance is handed out
     * to callers.
     */
    ArrayList<XmlPayMethod> result = new ArrayList<>();
    public List<XmlPayMethod> getPayMethods() {
        // Once the cache holds any method it is returned as is, so later changes to payMethods or
        // to enabled flags don't show here; a cache that is still empty is rebuilt on each call.
        if(!result.isEmpty()) return result;
        if (payMethods == null || payMethods.getMethods() == null) {
            return result;
        }

        for (XmlPayMethod m : payMethods.getMethods()) {
            if (m.isEnabled()) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Linear search by id; returns the first match, or null when nothing matches or no methods are
     * loaded.
     */
    public XmlPayMethod getPayMethod(int id) {
        if (payMethods == null || payMethods.getMethods() == null) {
            return null;
        }

        for (XmlPayMethod m : payMethods.getMethods()) {
            if (m.getId() == id) {
                return m;
            }
        }
        return null;
    }

    /**
     * Slug comparison ignores case and skips methods without a slug; a null argument matches
     * nothing and gives null.
     */
    public XmlPayMethod getPayMethodBySlug(String slug) {
        if (payMethods == null || payMethods.getMethods() == null) {
            return null;
        }
        for (XmlPayMethod m : payMethods.getMethods()) {
            if (m.getSlug() != null && m.getSlug().equalsIgnoreCase(slug)) {
                return m;
            }
        }
        return null;
    }

    /**
     * A file that can't be parsed becomes a ConfigurationException, which aborts startModule.
     */
    private XmlPayMethods loadTypes(File methodsFile) throws ConfigurationException {
        try {
            JAXBContext jc = JAXBContext.newInstance(XmlPayMethods.class);
            Unmarshaller u = jc.createUnmarshaller();
            return (XmlPayMethods) u.unmarshal(methodsFile);
        } catch (JAXBException e) {
            throw new ConfigurationException("Error parsing file " + methodsFile.getAbsolutePath(), e);
        }
    }


    public XmlPayMethod getCashPayMethod() {
        return this.cashPayMethod;
    }

    public XmlPayMethod getCreditPayMethod() {
        return this.creditCardPayMethod;
    }

    /**
     * The caption comes from the pays string resources under provider.<id>.full.
     */
    public static String getProviderFullName(XmlProvider p) {
        return TextResources.getPaysString("provider."+p.getId()+".full");
    }

    public XmlPayMethod getPipoPayMethod() {
        return this.pipoPayMethod;
    }

    /**
     * The caption is looked up with the field's own string key in the pays resources.
     */
    public static String getFieldCaption(XmlProviderField f) {
        return TextResources.getPaysString(f.getNameStringKey());
    }

    /**
     * Option captions live under field.option.<title> in the pays resources.
     */
    public static String getOptionCaption(XmlFieldValueOption option) {
        return TextResources.getPaysString("field.option." + option.getTitle());
    }

    /**
     * Formats with the main locale and currency; the total is accepted minus change, so 1000
     * accepted with 150 change gives a total worth 850. The mode.fiscal key is set to 1 on every
     * call.
     */
    public void addNonFiscalReceiptFields(BigDecimal acceptedCash, BigDecimal change, Map<String, String> fields) {
        fields.put("mode.fiscal", "1");
        NumberFormat fmt = NumberFormat.getCurrencyInstance(PosConfiguration.getInstance().getMainLocale());
        fmt.setCurrency(CurrencyManager.getMainCurrency());
        fields.put("fiscal.accepted", fmt.format(acceptedCash));
        fields.put("fiscal.change", fmt.format(change));
        fields.put("fiscal.total", fmt.format(acceptedCash.subtract(change)));
    }

    /**
     * Fills the shop, cashier, device, shift and date keys shared by all receipt templates, then
     * agent keys when the printer's cloud settings name an agent, then fiscal-register keys in
     * fiscal mode. The date uses the default-locale short date-time format, which createRusFNSUrl
     * parses back, so this must run before it.
     */
    public void fillCommonFields(Map<String, String> fields) {
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        fields.put("shop.name", ShopInfoHelper.getShopName());
        // The cashier is last name then first name; with no current employee the value is empty
        // text.
        fields.put("cashier.name", (currentEmployee == null) ? "" : currentEmployee.last_name + " " + currentEmployee.first_name);
        fields.put("point.id", Integer.toString(config.getShop().getDeviceId()));
        fields.put("shop.inn", ShopInfoHelper.getShopINN());
        fields.put("shop.www", ShopInfoHelper.getOnlineShopUrl());
        fields.put("shop.address", ShopInfoHelper.getShopAddress());
        fields.put("shop.kpp", ShopInfoHelper.getShopKPP());

        // The shift id is zero-padded to six digits, so shift 42 prints as 000042.
        fields.put("point.shift", String.format("%06d", shiftManager.getShiftId()));
        fields.put("date", fmt.format(new Date()));
        fields.put("e-receipt.sender", "info@receipts.example");

        // Each agent key is set only for a non-null value; agent.type goes through
        // getAgentTypeForReceipt and may be null for an unknown type name.
        XmlPrinter xmlPrinter = config.getPrinter();
        if ((xmlPrinter.getCloudSettings() != null) &&
                (xmlPrinter.getCloudSettings().getAgent() != null)) {
            fields.put("agent", "1");
            if (xmlPrinter.getCloudSettings().getAgent().getName() != null)
                fields.put("agent.name", xmlPrinter.getCloudSettings().getAgent().getName());
            if (xmlPrinter.getCloudSettings().getAgent().getPhone() != null)
                fields.put("agent.phone", xmlPrinter.getCloudSettings().getAgent().getPhone());
            if (xmlPrinter.getCloudSettings().getAgent().getAddress() != null)
                fields.put("agent.address", xmlPrinter.getCloudSettings().getAgent().getAddress());
            if (xmlPrinter.getCloudSettings().getAgent().getType() != null)
                fields.put("agent.type", getAgentTypeForReceipt(xmlPrinter.getCloudSettings().getAgent().getType()));
        }

        // With a ReKassaKZ printer the register details from rekTransMan are added afterwards and
        // can overwrite the kkm keys set just before.
        if (printManager.isInFiscalMode()) {
            fields.put("kkm", "1");
            fields.put("kkm.fn", printManager.getFiscalNumber());
            fields.put("kkm.rn_kkt", printManager.getRegistryNumber());
            if (printManager.getPrinter() instanceof ReKassaKZ) {
                fields.putAll(rekTransMan.getKkmInfo());
            }
        }
    }

    /**
     * Turns an IRetailCloud.AgentType constant name into its printed label; a name that is not a
     * constant gives null.
     */
    private static String getAgentTypeForReceipt(String type) {
        IRetailCloud.AgentType t;
        try {
            t = IRetailCloud.AgentType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
        switch (t) {
            case paying_agent: return "Агент";
            case paying_subagent: return "Субагент";
            case attorney: return "Поверенный";
            case bank_paying_agent: return "Банковский агент";
            case bank_paying_subagent: return "Банковский субагент";
            case another: return "Другое";
            case commission_agent: return "Комиссионер";
            default: return null;
        }
    }

    /**
     * Picks the link builder by main currency code, RUB or KZT; with any other currency fns.url
     * stays unset.
     */
    public void createFNSUrl(Map<String, String> fields) {
        if (CurrencyManager.getMainCurrency().getCurrencyCode().equals("RUB"))
            createRusFNSUrl(fields);
        else if (CurrencyManager.getMainCurrency().getCurrencyCode().equals("KZT"))
            createKazUrl(fields);
    }

    /**
     * The fiscal document number kkm.fd is appended to a fixed viewer address and stored as
     * fns.url.
     */
    private void createKazUrl(Map<String, String> fields) {
        StringBuilder url = new StringBuilder("https://app.cfr.kz/CFRSystem/ViewCashVoucher.aspx?ID=");
        url.append(fields.get("kkm.fd"));
        fields.put("fns.url", url.toString());
    }

    /**
     * Builds the query t, s, fn, i, fp and n=1 from keys written earlier: date by
     * fillCommonFields, order.amount by one of the order fillers, and kkm.fn, kkm.fd and kkm.fpd,
     * which must already be in the map.
     */
    public void createRusFNSUrl(Map<String, String> fields) {
        Locale locale = PosConfiguration.getInstance().getMainLocale();
        DateFormat srcDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());
        try {
            // Any exception here, such as a missing date or an amount the currency format can't
            // parse, is swallowed and fns.url is left unset.
            Date date = srcDateFormat.parse(fields.get("date"));
            DateFormat fmsDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

            // Example: a receipt printed at 14:05 with an amount worth 850 gives
            // t=<yyyyMMdd>T140500&s=850.00 followed by the fiscal numbers.
            StringBuilder url = new StringBuilder("");
            url.append("t=");
            url.append(fmsDateFormat.format(date));
            url.append("&s=");
            // FNS expects a dot ('.') as the fractional separator.
            url.append(String.format(Locale.ENGLISH, "%.2f", mainFormat.parse(fields.get("order.amount")).doubleValue()));
            url.append("&fn=");
            url.append(fields.get("kkm.fn"));
            url.append("&i=");
            url.append(fields.get("kkm.fd"));
            url.append("&fp=");
            url.append(fields.get("kkm.fpd"));
            url.append("&n=1");
            fields.put("fns.url", url.toString());

        } catch (Exception e) {

        }
    }

    /**
     * Fills template keys for a locally stored order: common keys, then order.items.1 to
     * order.items.N, then the totals. Each line's price and amount are formatted in that line's
     * currency, the totals in the main currency.
     */
    public void fillOrderFields(SyncOrdersRequest.OrderInfo order, Map<String, String> fields) {
        Locale locale = PosConfiguration.getInstance().getMainLocale();
        Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        fillCommonFields(fields);

        fields.put("order.id", order.order_number);
        fields.put("order.number_encoded", order.short_number);

        fields.put("order.items.size", Integer.toString(order.products.size()));

        // Item numbering starts at 1, and order.items.size holds the count.
        int n = 1;
        for (SyncOrdersRequest.ProductInfo p : order.products) {
            String prefix = "order.items." + n;
            fields.put(prefix + ".n", Integer.toString(n));
            fields.put(prefix + ".name", p.name);
            fields.put(prefix + ".quantity", p.quantity + "");

            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            Currency c = currencyManager.getCurrency(p.currency_id);
            fmt.setCurrency(c);
            fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
            fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());
            fmt.setCurrency(currencyManager.getCurrency(p.currency_id));

            // Price and line amount are rounded half-even to the currency's default digits, while
            // quantity is not rounded: 2.5 at 10.00 gives an amount of 25.00.
            BigDecimal price = new BigDecimal(p.price).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            BigDecimal amount = price.multiply(p.quantity).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            BigDecimal discount = (p.discount_sum != null) ?
                    p.discount_sum.setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN) :
                    BigDecimal.ZERO.setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);

            int taxRate = p.tax_rate;
            // Prices include tax, so the net part is amount / (1 + rate/100) and the tax is the
            // rest: 118.00 at rate 18 gives 100.00 net and 18.00 tax, and 100.00 at rate 20 gives
            // 83.33 net and 16.67 tax.
            BigDecimal sumWithoutTax = amount.divide(new BigDecimal(1 + (double)taxRate / 100),
                    c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            BigDecimal tax = amount.subtract(sumWithoutTax);

            fields.put(prefix + ".name", p.name);
            fields.put(prefix + ".quantity", p.quantity + "");
            fields.put(prefix + ".amount", fmt.format(amount));
            fields.put(prefix + ".price", fmt.format(price));
            fields.put(prefix + ".tax.rate", Integer.toString(taxRate));
            fields.put(prefix + ".tax.amount", tax.toString());
            fields.put(prefix + ".discount.amount", discount.toString());
            n++;
        }
        // Both the items total and the order total print order.sum.
        fields.put("order.items.amount", mainFormat.format(order.sum));
        fields.put("order.amount", mainFormat.format(order.sum));
    }

    /**
     * Fills template keys for an order returned by the server: items, payment services, discount,
     * total, change, how it was paid and per-rate taxes. Item and service counts are written only
     * when the matching list is present.
     */
    public void fillOrderFields(OrderStatusResponse.OrderInfo order, Map<String, String> fields) {
        Locale locale = PosConfiguration.getInstance().getMainLocale();
        Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        fillCommonFields(fields);

        fields.put("order.id", order.order_number);
        // short_number is stored without the leading % that encodeNewOrder returns, so it is put
        // back here.
        fields.put("order.number_encoded", "%" + order.short_number);

        // Tax sums per rate, kept in ascending rate order for the order.taxes keys at the end.
        Map<Integer, BigDecimal> taxRates = new TreeMap<>();
        BigDecimal totalDiscount = BigDecimal.ZERO.setScale(mainCurrency.getDefaultFractionDigits());

        int n = 0;
        if (order.products != null) {
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            for (OrderStatusResponse.Product product : order.products) {
                n++;
                String prefix = "order.items." + n;
                fields.put(prefix + ".n", Integer.toString(n));

                // The offer currency is resolved directly with Currency.getInstance, while
                // services below go through CurrencyManager.
                Currency c = Currency.getInstance(product.offer.currency_id);
                fmt.setCurrency(c);
                fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
                fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());

                BigDecimal price = new BigDecimal(product.price).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal amount = price.multiply(product.quantity).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                // discount_sum is printed per line and also summed into totalDiscount for
                // order.discount.
                BigDecimal discount = new BigDecimal(product.discount_sum).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);

                int taxRate = product.tax_rate;
                BigDecimal sumWithoutTax = amount.divide(new BigDecimal(1 + (double)taxRate / 100),
                        c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal tax = amount.subtract(sumWithoutTax);

                fields.put(prefix + ".name", product.offer.name);
                fields.put(prefix + ".quantity", product.quantity + "");
                fields.put(prefix + ".amount", fmt.format(amount));
                fields.put(prefix + ".price", fmt.format(price));
                fields.put(prefix + ".tax.rate", Integer.toString(taxRate));
                fields.put(prefix + ".tax.amount", tax.toString());
                fields.put(prefix + ".discount.amount", discount.toString());

                // Each rate's sum starts at zero with this line currency's scale and grows by the
                // line's tax.
                if (!taxRates.containsKey(taxRate))
                    taxRates.put(taxRate, BigDecimal.ZERO.setScale(c.getDefaultFractionDigits()));
                taxRates.put(taxRate, taxRates.get(taxRate).add(tax));
                totalDiscount = totalDiscount.add(discount);
            }
            fields.put("order.items.size", Integer.toString(n));
        }

        n = 0;
        if (order.services != null) {
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            for (OrderStatusResponse.Service service : order.services) {
                n++;
                String prefix = "order.pays." + n;
                fields.put(prefix + ".n", Integer.toString(n));

                Currency c = currencyManager.getCurrency(service.currency_id);
                fmt.setCurrency(c);
                fmt.setMaximumFractionDigits(c.getDefaultFractionDigits());
                fmt.setMinimumFractionDigits(c.getDefaultFractionDigits());

                // A service's commission is gross (sum_with_commission) minus net (sum): 1030.00
                // gross and 1000.00 net give 30.00.
                BigDecimal gross = new BigDecimal(service.sum_with_commission).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal net = new BigDecimal(service.sum).setScale(c.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
                BigDecimal commission = gross.subtract(net);

                fields.put(prefix + ".amount.gross", fmt.format(gross));
                fields.put(prefix + ".amount.commission", fmt.format(commission));
                fields.put(prefix + ".amount.net", fmt.format(net));
            }
            fields.put("order.pays.size", Integer.toString(n));
        }

        // Sum of the line discounts, in main-currency format.
        fields.put("order.discount", mainFormat.format(totalDiscount));

        // Amount.
        BigDecimal totalAmount = new BigDecimal(order.sum).setScale(mainCurrency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
        fields.put("order.amount", mainFormat.format(totalAmount));

        // Change
        BigDecimal change = BigDecimal.ZERO.setScale(mainCurrency.getDefaultFractionDigits());
        // A missing change stays zero; a negative change is printed as its absolute value, so -150
        // shows as 150.
        if (order.change != null) {
            change = new BigDecimal(order.change).setScale(mainCurrency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            if (change.compareTo(BigDecimal.ZERO) < 0)
                change = change.negate();
        }
        fields.put("order.paid.change", mainFormat.format(change));

        // Cash or electronic.
        XmlPayMethod payMethod = getPayMethodBySlug(order.service_in_slug);
        // The method found by slug is compared by identity with the cash slot: cash orders print
        // total plus change as paid in cash, all others as electronic, so total 850 with change
        // 150 prints 1000 paid. If neither the slug nor the cash slot resolves to a method, both
        // are null and the order counts as cash.
        if (payMethod == getCashPayMethod()) {
            fields.put("order.paid.cash", mainFormat.format(totalAmount.add(change)));
            fields.put("order.paid.electronic", mainFormat.format(BigDecimal.ZERO));
        } else {
            fields.put("order.paid.cash", mainFormat.format(BigDecimal.ZERO));
            fields.put("order.paid.electronic", mainFormat.format(totalAmount.add(change)));
        }

        // Taxes.
        n = 0;
        // Only rates with a positive tax sum get keys, numbered from 1; a rate-0 line adds
        // nothing, so order.taxes.size can be smaller than the number of rates.
        for (Map.Entry<Integer, BigDecimal> e : taxRates.entrySet()) {
            if (e.getValue().compareTo(BigDecimal.ZERO) > 0) {
                n++;
                String prefix = "order.taxes." + n;
                fields.put(prefix + ".rate", Integer.toString(e.getKey()));
                fields.put(prefix + ".amount", mainFormat.format(e.getValue()));
            }
        }
        fields.put("order.taxes.size", Integer.toString(n));
    }

    /**
     * Turns the paid context into printer sale lines plus one receipt-level discount. Quick buys
     * and basket goods with product codes become one line per unit, each with its own code, and
     * provider payments become lines through createProviderFiscalItem; any other context type is
     * an IllegalArgumentException.
     */
    public FiscalPrinter.FiscalReceipt createFiscalReceipt(CashPaidContext context)
    {
        PaymentContext paymentContext = context.getPaymentContext();
        List<FiscalPrinter.SaleItem> items = new ArrayList<>();
        FiscalPrinter.Discount basketDiscount = null;

        if(paymentContext instanceof QuickBuyContext)
        {
            QuickBuyContext qbctx = (QuickBuyContext) paymentContext;

            if(qbctx.getProductCodes() != null)
            {
                // The loop runs quantity.intValue() times, so a fractional quantity is truncated;
                // codes are used by position and units past the end of the code list get null, so
                // quantity 3 with two codes gives lines coded c0, c1 and null.
                for(int n = 0; n < qbctx.getQuantity().intValue(); n++)
                {
                    items.add(createShopFiscalItem(qbctx.getItem().getName(), qbctx.getItem().getPrice(),
                        getTax(qbctx.getItem().getTaxId()), BigDecimal.ONE,

                        null, n < qbctx.getProductCodes().size() ? qbctx.getProductCodes().get(n) : null, "offer.unit.piece",
                        qbctx.getItem().getExtraMark()));
                }
            }else
            {
                // Without product codes the item is a single line with the full quantity and no
                // discount.
                items.add(createShopFiscalItem(qbctx.getItem().getName(), qbctx.getItem().getPrice(),
                    getTax(qbctx.getItem().getTaxId()), qbctx.getQuantity(),

                    null, null, "offer.unit.piece", null));
            }
        }else if(paymentContext instanceof ProviderEditContext)
        {
            items.add(createProviderFiscalItem(((ProviderEditContext) paymentContext).getProvider(), paymentContext.getAmount(),
                paymentContext.getCommission()));
        }else if(paymentContext instanceof PayBasketContext)
        {
            for(AbstractShopBasketItem item : ((PayBasketContext)paymentContext).getItems()) {
                if(item instanceof PayBasketItem)
                {
                    items.add(createProviderFiscalItem(((PayBasketItem) item).getProvider(), ((PayBasketItem)item).getAmount(),
                        ((PayBasketItem) item).getCommission()));
                }else if(item instanceof ShopBasketItem)
                {
                    ShopBasketItem sbi = (ShopBasketItem)item;
                    DtoShopItem dto = sbi.getItemDetails();
                    // Basket goods use the same per-unit split as quick buys, but every unit line
                    // keeps the item's own discount, unit name and marking code.
                    if(dto.getProductCodes() != null)
                    {
                        for(int n = 0; n < sbi.getQuantity().intValue(); n++)
                        {
                            items.add(createShopFiscalItem(sbi.getName(), sbi.getShopItem().getPrice(),
                                getTax(sbi.getShopItem().getTaxId()), BigDecimal.ONE,
                                sbi.getDiscount(), n < dto.getProductCodes().size() ? dto.getProductCodes().get(n) : null,
                                dto.getWeightName(), dto.getExtraMark()));
                        }
                    }else
                    {
                        items.add(createShopFiscalItem(sbi.getName(), sbi.getShopItem().getPrice(),
                            getTax(sbi.getShopItem().getTaxId()), sbi.getQuantity(),
                            sbi.getDiscount(), null, dto.getWeightName(), dto.getExtraMark()));
                    }
                }else if(item instanceof CustomBasketItem)
                {
                    // Custom items have no tax id and use defaultTax.
                    items.add(createShopFiscalItem(((CustomBasketItem) item).getName(), ((CustomBasketItem) item).getAmount(),
                        defaultTax, ((CustomBasketItem) item).getQuantity(),
                        ((CustomBasketItem) item).getDiscount(), null, "offer.unit.piece", null));
                }
            }

            // The basket discount is passed as a percent when it has one, otherwise as an amount.
            if(((PayBasketContext) paymentContext).getBasketDiscount() != null)
            {
                if(((PayBasketContext) paymentContext).getBasketDiscount().getPercents() != null)
                {
                    basketDiscount = new FiscalPrinter.Discount(((PayBasketContext) paymentContext).getBasketDiscount().getPercents());
                }else
                {
                    basketDiscount = new FiscalPrinter.Discount(((PayBasketContext) paymentContext).getBasketDiscount().getValue());
                }
            }

            // Bonus points are added to an amount basket discount; if there is no basket discount,
            // or its getAmount() is null, a new amount discount equal to the bonus replaces it.
            if(!paymentContext.getBonusAmount().equals(BigDecimal.ZERO))
            {
                if(basketDiscount != null && basketDiscount.getAmount() != null)
                {
                    basketDiscount.setAmount(basketDiscount.getAmount().add(paymentContext.getBonusAmount()));
                }else
                {
                    basketDiscount = new FiscalPrinter.Discount(paymentContext.getBonusAmount());
                }
            }
        }else throw new IllegalArgumentException("Unknown context type");

        // The loyalty phone and receipt e-mail are carried on the receipt as well.
        return new FiscalPrinter.FiscalReceipt(items, basketDiscount, context.getPaymentContext().getLoyaltyPhone(),
            context.getPaymentContext().getReceiptEmail());
    }

    public FiscalPrinter.FiscalReceipt createRefundReceipt(SyncOrdersRequest.OrderInfo order)
    {
        return createRefundReceipt(order, null);
    }

    /**
     * Builds a refund receipt from a stored order, optionally leaving out units listed in except.
     * The order-level discount is used only when positive, and is dropped at the end if the
     * adjustments take it to zero or below.
     */
    public FiscalPrinter.FiscalReceipt createRefundReceipt(SyncOrdersRequest.OrderInfo order, List<CoffeeMaker.ItemCooked> except)
    {
        Currency cur = currencyManager.getCurrency(order.currency_id);
        // The receipt discount comes from the order's discount_sum text, scaled to the order
        // currency's digits.
        BigDecimal receiptDiscount = (order.discount_sum != null && (new BigDecimal(order.discount_sum)).compareTo(BigDecimal.ZERO) > 0)
                ? new BigDecimal(order.discount_sum).setScale(cur.getDefaultFractionDigits(), RoundingMode.HALF_EVEN) : null;

        List<FiscalPrinter.SaleItem> items = new ArrayList<FiscalPrinter.SaleItem>();
        for(SyncOrdersRequest.ProductInfo p : order.products)
        {
            BigDecimal discount = null;
            if(p.discount_sum != null && p.discount_sum.compareTo(BigDecimal.ZERO) > 0)
            {
                discount = p.discount_sum.setScale(cur.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            }

            BigDecimal quantity = p.quantity;

            if(except != null)
            {
                int exceptQuantity = 0;
                for(CoffeeMaker.ItemCooked si : except)
                {
                    // Each ItemCooked whose offer id text equals this product's offer_id removes
                    // one unit from the refund.
                    if(si.item.getOfferId().equals(Integer.toString(p.offer_id)))
                    {
                        exceptQuantity++;
                    }
                }
                if(exceptQuantity > 0)
                {
                    quantity = quantity.subtract(new BigDecimal(exceptQuantity));
                    // A product whose units are all excluded gets no line, and its whole
                    // discount_sum comes off the receipt discount.
                    if(quantity.compareTo(BigDecimal.ZERO) == 0)
                    {
                        if(receiptDiscount != null && p.discount_sum != null)
                        {
                            receiptDiscount = receiptDiscount.subtract(p.discount_sum);
                        }
                        continue;
                    }
                    if(p.discount_sum != null && p.discount_sum.compareTo(BigDecimal.ZERO) > 0)
                    {
                        // A partly excluded product keeps a prorated share of its discount at
                        // discount_sum's scale, and that share is subtracted from the receipt
                        // discount: 30.00 on 3 units with 1 excluded keeps 20.00.
                        discount = p.discount_sum.multiply(quantity).divide(p.quantity, p.discount_sum.scale(), RoundingMode.HALF_EVEN);
                        if(receiptDiscount != null)
                        {
                            receiptDiscount = receiptDiscount.subtract(discount);
                        }
                    }
                }
            }

            // Lines use base_price with the remaining quantity and the product's printer tax
            // number and rate; a zero or negative line discount is left off.
            items.add(new FiscalPrinter.SaleItem(p.name, new BigDecimal(p.base_price).setScale(cur.getDefaultFractionDigits(),
                    RoundingMode.HALF_EVEN), quantity,
                    p.tax_number_in_printer,
                    discount != null && discount.compareTo(BigDecimal.ZERO) > 0 ? new FiscalPrinter.Discount(discount) : null, null,
                    Double.valueOf(p.tax_rate).doubleValue(), "offer.unit.piece", null));
        }
        // Each service becomes a one-unit line at sum_with_commission with defaultTax's printer
        // number.
        for(SyncOrdersRequest.ServiceInfo s : order.services)
        {
            items.add(new FiscalPrinter.SaleItem(s.name, s.sum_with_commission, BigDecimal.ONE, defaultTax.number_in_printer, null,
                    null, null));
        }

        // A receipt discount used up by the removed lines is dropped instead of being printed as
        // zero or negative.
        if(receiptDiscount != null && receiptDiscount.compareTo(BigDecimal.ZERO) <= 0)
        {
            receiptDiscount = null;
        }
        return new FiscalPrinter.FiscalReceipt(items, receiptDiscount != null ?
                new FiscalPrinter.Discount(receiptDiscount) : null, null, null);
    }

    /**
     * With a commission the line price is amount minus commission and the commission goes in as a
     * Discount built from its negation: 1000 with commission 30 gives price 970 and a discount of
     * -30. Without a commission the line carries the full amount.
     */
    private FiscalPrinter.SaleItem createProviderFiscalItem(XmlProvider provider, BigDecimal amount, BigDecimal commission)
    {
        BigDecimal a = amount;
        FiscalPrinter.Discount d = null;
        if(commission != null)
        {
            d = new FiscalPrinter.Discount(commission.negate());
            a = amount.subtract(commission);
        }

        return new FiscalPrinter.SaleItem(getProviderFullName(provider), a, BigDecimal.ONE, getPaymentTax().number_in_printer, d,
            null, null);
    }

    /**
     * A new empty Tax on each call, so provider lines carry its default printer tax number.
     */
    private TaxesResponse.Tax getPaymentTax()
    {
        return new TaxesResponse.Tax();
    }

    /**
     * Converts the shop Discount to a printer Discount, preferring percents over a value, and
     * copies the tax's printer number and rate onto the line.
     */
    private FiscalPrinter.SaleItem createShopFiscalItem(String name, BigDecimal price, TaxesResponse.Tax tax, BigDecimal quantity,
        Discount discount, String productCode, String unitType, String dmMark)
    {
        FiscalPrinter.Discount d = null;
        if (discount != null) {
            if (discount.getPercents() != null) {
                d = new FiscalPrinter.Discount(discount.getPercents());
            } else {
                d = new FiscalPrinter.Discount(discount.getValue());
            }
        }

        return new FiscalPrinter.SaleItem(name, price, quantity, tax.number_in_printer, d, productCode, tax.rate, unitType,
            dmMark);
    }

    /**
     * Fills template keys for a bill being issued or paid: common keys, order ids, item or payment
     * lines by context type, amounts, how it was paid, per-tax sums and e-receipt contacts. Unlike
     * fillOrderFields, the short number here keeps the leading % from encodeNewOrder.
     */
    public void fillPaymentContextFields(IssueBillContext billContext, Map<String, String> fields)
    {
        final Locale locale = PosConfiguration.getInstance().getMainLocale();
        final Currency mainCurrency = CurrencyManager.getMainCurrency();
        NumberFormat mainFormat = NumberFormat.getCurrencyInstance(locale);
        mainFormat.setCurrency(mainCurrency);
        mainFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        mainFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        fillCommonFields(fields);

        fields.put("bill.id", billContext.getBillNumber());
        fields.put("order.id", billContext.getOrderNumber());
        fields.put("order.number_encoded", encodeNewOrder(billContext.getOrderNumber()));
        fields.put("shift.id", Integer.toString(shiftManager.getShiftId()));

        BigDecimal totalDiscount = BigDecimal.ZERO;
        PaymentContext paymentContext = billContext.getPaymentContext();
        Map<TaxesResponse.Tax, BigDecimal> taxes = new HashMap<>();

        // A quick buy has one item line without a discount; its total is the context amount
        // converted into the main currency.
        if(paymentContext instanceof QuickBuyContext)
        {
            fillShopItemFields(fields, taxes, 1, ((QuickBuyContext) paymentContext).getItem(),
                    ((QuickBuyContext) paymentContext).getQuantity(),
                    null, locale, null, null);
            fields.put("order.items.size", "1");
            fields.put("order.items.amount", mainFormat.format(currencyManager.convert(paymentContext.getCurrency(),
                    mainCurrency, paymentContext.getAmount())));
        }else if(paymentContext instanceof ProviderEditContext)
        {
            // A provider payment has one payment line; the total is converted into the main
            // currency while the line keeps the provider's currency.
            fields.put("order.pays.size", "1");
            fields.put("order.pays.amount", mainFormat.format(currencyManager.convert(paymentContext.getCurrency(), mainCurrency,
                    paymentContext.getAmount())));
            fillProviderPayFields(fields, 1, ((ProviderEditContext) paymentContext).getProvider(), ((ProviderEditContext) paymentContext).getFieldMap(), "",
                    paymentContext.getAmount(), paymentContext.getCommission(), locale);
        }else if(paymentContext instanceof PayBasketContext)
        {
            // Payments and goods are numbered separately, each from 1, and their totals are
            // converted into the main currency.
            int nPays = 0;
            int nGoods = 0;

            BigDecimal totalPays = BigDecimal.ZERO;
            BigDecimal totalGoods = BigDecimal.ZERO;
            for(AbstractShopBasketItem item : ((PayBasketContext)paymentContext).getItems())
            {
                if(item instanceof PayBasketItem)
                {
                    nPays++;
                    PayBasketItem payment = (PayBasketItem)item;
                    fillProviderPayFields(fields, nPays, payment.getProvider(), payment.getFields(), "",
                        payment.getAmount(), payment.getCommission(), locale);
                    totalPays = totalPays.add(currencyManager.convert(payment.getCurrency(), mainCurrency, payment.getAmount()));
                }else if(item instanceof ShopBasketItem)
                {
                    nGoods++;
                    ShopBasketItem stuff = (ShopBasketItem)item;
                    DtoShopItem dto = stuff.getShopItem();
                    String productCode = null;
                    if(dto.getProductCodes() != null && !dto.getProductCodes().isEmpty())
                    {
                        productCode = dto.getProductCodes().get(0);
                    }
                    // Only the first product code of the item is printed.
                    fillShopItemFields(fields, taxes, nGoods, dto, stuff.getQuantity(), stuff.getDiscount(), locale,
                            productCode, dto.getExtraMark());
                    // Each goods line adds its total minus its own discount to totalGoods and the
                    // discount to totalDiscount: a total of 200 with a discount of 20 adds 180 and
                    // 20.
                    BigDecimal a = stuff.getTotalAmount();
                    if(stuff.getDiscount() != null)
                    {
                        BigDecimal d = stuff.getDiscount().calculate(a);
                        a = a.subtract(d);

                        totalDiscount = totalDiscount.add(d);
                    }

                    totalGoods = totalGoods.add(currencyManager.convert(stuff.getCurrency(), mainCurrency, a));
                }else if(item instanceof CustomBasketItem)
                {
                    nGoods++;
                    fillShopItemFields(fields, taxes, nGoods, ((CustomBasketItem)item).getName(), ((CustomBasketItem)item).getCurrency(),
                        ((CustomBasketItem)item).getAmount(), defaultTax, ((CustomBasketItem) item).getQuantity(),
                            ((CustomBasketItem)item).getDiscount(), locale, null, null);

                    BigDecimal a = ((CustomBasketItem)item).getTotalAmount();
                    if(((CustomBasketItem) item).getDiscount() != null)
                    {
                        BigDecimal d = ((CustomBasketItem) item).getDiscount().calculate(a);
                        a = a.subtract(d);

                        totalDiscount = totalDiscount.add(d);
                    }

                    totalGoods = totalGoods.add(currencyManager.convert(((CustomBasketItem) item).getCurrency(), mainCurrency, a));
                }
            }
            fields.put("order.pays.size", Integer.toString(nPays));
            fields.put("order.pays.amount", mainFormat.format(totalPays));
            fields.put("order.items.size", Integer.toString(nGoods));
            fields.put("order.items.amount", mainFormat.format(totalGoods));
        }

        NumberFormat payTypeFormat = NumberFormat.getCurrencyInstance(locale);
        payTypeFormat.setCurrency(mainCurrency);
        payTypeFormat.setMinimumFractionDigits(mainCurrency.getDefaultFractionDigits());
        payTypeFormat.setMaximumFractionDigits(mainCurrency.getDefaultFractionDigits());

        // Amount and commission come from the bill itself, not from the line totals.
        fields.put("order.amount", payTypeFormat.format(billContext.getIssueAmount()));
        fields.put("order.commission", payTypeFormat.format(billContext.getCommission()));
        fields.put("order.paytype", billContext.getMethod().getTitle());
        BigDecimal totalDscnt = totalDiscount;

        fields.put("order.discount", mainFormat.format(totalDscnt));

        // The payer account is printed only when the method defines an account pattern and an
        // account was given.
        if(billContext.getMethod().getAccount() != null && billContext.getMethod().getAccount().getPattern() != null
                && billContext.getPayerAccount() != null)
        {
            fields.put("order.paytype.account", Utils.mergePatternAndValue(billContext.getMethod().getAccount().getPattern(),
                    billContext.getPayerAccount()));
        }

        // Cash applies only to a CashPaidContext whose method is the cash slot; change is accepted
        // cash minus the issue amount, so 1000 accepted on 850 gives 150. Every other case prints
        // an electronic payment with zero change.
        if(billContext instanceof CashPaidContext && billContext.getMethod() == getCashPayMethod())
        {
            fields.put("order.paid.cash", mainFormat.format(((CashPaidContext)billContext).getAcceptedCash()));
            fields.put("order.paid.change", mainFormat.format(((CashPaidContext)billContext).getAcceptedCash().subtract(billContext.getIssueAmount())));
            fields.put("order.paid.electronic", mainFormat.format(BigDecimal.ZERO));
        }else
        {
            fields.put("order.paid.cash", mainFormat.format(BigDecimal.ZERO));
            fields.put("order.paid.change", mainFormat.format(BigDecimal.ZERO));
            fields.put("order.paid.electronic", mainFormat.format(billContext.getIssueAmount()));
        }

        // order.paid marks a completed payment; a pre-formatted acquiring slip is added when
        // present.
        if(billContext instanceof CashPaidContext)
        {
            fields.put("order.paid", "1");
            if(((CashPaidContext)billContext).getSlipPreFormatted() != null)
            {
                fields.put("acquire.slip", ((CashPaidContext)billContext).getSlipPreFormatted());
            }
        }

        // Zero sums are skipped and numbering continues without gaps; entries follow HashMap
        // order, not rate order, and no order.taxes.size key is written here.
        if(!taxes.isEmpty())
        {
            int n = 1;
            for(Map.Entry<TaxesResponse.Tax, BigDecimal> e : taxes.entrySet())
            {
                if(e.getValue().compareTo(BigDecimal.ZERO) == 0)
                {
                    continue;
                }
                String prefix = "order.taxes." + n;

                fields.put(prefix + ".rate", Integer.toString((int)e.getKey().rate));
                fields.put(prefix + ".amount", mainFormat.format(e.getValue()));

                n++;
            }
        }

        // e-receipt is set when a non-empty e-mail or a non-blank phone exists; each contact key
        // is set only for its own value.
        if((billContext.getPaymentContext().getReceiptEmail() != null && !billContext.getPaymentContext().getReceiptEmail().isEmpty())
                || (billContext.getPaymentContext().getLoyaltyPhone() != null
               && !billContext.getPaymentContext().getLoyaltyPhone().trim().isEmpty()))
        {
            fields.put("e-receipt", "1");

            if((billContext.getPaymentContext().getReceiptEmail() != null && !billContext.getPaymentContext().getReceiptEmail().isEmpty()))
                fields.put("e-receipt.email", billContext.getPaymentContext().getReceiptEmail());
            if((billContext.getPaymentContext().getLoyaltyPhone() != null
                && !billContext.getPaymentContext().getLoyaltyPhone().trim().isEmpty()))
                fields.put("e-receipt.phone", billContext.getPaymentContext().getLoyaltyPhone());
        }
    }

    /**
     * Resolves the item's currency from its code and its tax by id, where an unknown id gives an
     * empty Tax, then delegates.
     */
    public void fillShopItemFields(Map<String, String> fields, Map<TaxesResponse.Tax, BigDecimal> taxes, int n, DtoShopItem item,
                                    BigDecimal quantity, Discount discount, Locale locale, String productCode, String dmMark)
    {
        fillShopItemFields(fields, taxes, n, item.getName(), Currency.getInstance(item.getCurrency()),
            item.getPrice(), getTax(item.getTaxId()), quantity, discount, locale, productCode, dmMark);
    }


    /**
     * Writes one order.items.<n> group and adds the line's tax to taxes, keyed by the Tax object.
     * Price and amount are formatted in the line currency; discount and tax amounts are plain
     * numbers at that currency's scale.
     */
    public void fillShopItemFields(Map<String, String> fields, Map<TaxesResponse.Tax, BigDecimal> taxes, int n, String name, Currency currency, BigDecimal price, TaxesResponse.Tax realTax, BigDecimal quantity, Discount rt, Locale locale, String egaisCode, String dmCode) {
        String prefix = "order.items." + n;
        fields.put(prefix + ".n", Integer.toString(n));
        fields.put(prefix + ".name", name);
        fields.put(prefix + ".quantity", quantity.toString());
        // The line total is not rounded before the discount, and price is recomputed only when
        // there is a discount.
        BigDecimal totalAmount = price.multiply(quantity);
        BigDecimal discountAmount;
        if (rt != null) {
            discountAmount = rt.calculate(totalAmount);
            totalAmount = totalAmount.subtract(discountAmount);
            // With a discount the printed price is the discounted total divided by quantity: price
            // 100, quantity 3 and a discount of 30 give a total of 270 and a price of 90.00.
            price = totalAmount.divide(quantity, currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
            fields.put(prefix + ".discount.amount", discountAmount.setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN).toString());
        } else {
            fields.put(prefix + ".discount.amount", BigDecimal.ZERO.setScale(currency.getDefaultFractionDigits()).toString());
        }


        // The tax is extracted from the tax-inclusive total: 270 at rate 18 gives 228.81 net and
        // 41.19 tax.
        BigDecimal taxSum = totalAmount.divide(new BigDecimal(1.0 + realTax.rate / 100.0), currency.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);

        BigDecimal taxAmount = totalAmount.subtract(taxSum);


        fields.put(prefix + ".tax.rate", Integer.toString((int) realTax.rate));
        fields.put(prefix + ".tax.amount", taxAmount.toString());
        if (!taxes.containsKey(realTax)) {
            taxes.put(realTax, BigDecimal.ZERO);
        }
        taxes.put(realTax, taxes.get(realTax).add(taxAmount));

        NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
        fmt.setCurrency(currency);
        fmt.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        fmt.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        fields.put(prefix + ".price", fmt.format(price));
        fields.put(prefix + ".amount", fmt.format(totalAmount));

        // Codes are printed in two parts split after length / 2 + 1 characters: a 5-character code
        // gives 3 and 2, a 1-character code gives 1 and nothing.
        if (egaisCode != null) {
            // Splitting needs at least 1 character; an empty code throws
            // StringIndexOutOfBoundsException.
            fields.put(prefix + ".code.1", egaisCode.substring(0, egaisCode.length() / 2 + 1));
            fields.put(prefix + ".code.2", egaisCode.substring(egaisCode.length() / 2 + 1));
        }
        if (dmCode != null) {
            // The same 1-character minimum applies to the marking code.
            fields.put(prefix + ".dmmark.1", dmCode.substring(0, dmCode.length() / 2 + 1));
            fields.put(prefix + ".dmmark.2", dmCode.substring(dmCode.length() / 2 + 1));
        }
        // Per-line agent keys repeat the agent type from the printer settings; supplier keys
        // follow when the agent also names a supplier.
        if (config.getPrinter() != null && config.getPrinter().getCloudSettings() != null && config.getPrinter().getCloudSettings().getAgent() != null) {
            fields.put(prefix + ".agent", "1");
            fields.put(prefix + ".agent.type", getAgentTypeForReceipt(config.getPrinter().getCloudSettings().getAgent().getType()));
        }
        if (config.getPrinter() != null && config.getPrinter().getCloudSettings() != null && config.getPrinter().getCloudSettings().getAgent() != null && config.getPrinter().getCloudSettings().getAgent().getSupplier() != null) {
            fields.put(prefix + ".supplier", "1");
            fields.put(prefix + ".supplier.name", config.getPrinter().getCloudSettings().getAgent().getSupplier().getName());
            fields.put(prefix + ".supplier.phone", config.getPrinter().getCloudSettings().getAgent().getSupplier().getPhone());
            fields.put(prefix + ".supplier.inn", config.getPrinter().getCloudSettings().getAgent().getSupplier().getInn());
        }
    }

    /**
     * Writes one order.pays.<n> group: provider name, each entered field, the payment id, and
     * gross, commission and net amounts in the provider's currency. Fields are numbered from 1 in
     * the map's iteration order.
     */
    private void fillProviderPayFields(Map<String, String> fields, int n, XmlProvider provider, Map<XmlProviderField, String> payFields, String paymentId, BigDecimal amount, BigDecimal commission, Locale locale) {
        String prefix = "order.pays." + n;
        fields.put(prefix + ".n", Integer.toString(n));
        fields.put(prefix + ".provider.name", getProviderFullName(provider));


        int nField = 1;
        for (Map.Entry<XmlProviderField, String> e : payFields.entrySet()) {
            String fieldPrefix = prefix + ".fields." + nField;
            fields.put(fieldPrefix + ".name", getFieldCaption(e.getKey()));
            String v = "";
            // A select field shows its chosen option's caption, or the raw value when no option
            // matches.
            if (e.getKey().getFieldType() == FieldType.select) {
                XmlFieldValueOption option = e.getKey().getOption(e.getValue());
                if (option != null) {
                    v = getOptionCaption(option);
                } else {
                    v = e.getValue();
                }
            } else if (e.getKey().getFieldType() == FieldType.amount) {
                NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
                Currency c = Currency.getInstance(provider.getCurrency());
                fmt.setCurrency(c);
                try {
                    // An amount field holds an integer count of minor units: 12345 in a two-digit
                    // currency prints as 123.45; a value that isn't an integer is printed raw.
                    v = fmt.format(new BigDecimal(new BigInteger(e.getValue()), c.getDefaultFractionDigits()));
                } catch (NumberFormatException ex) {
                    v = e.getValue();
                }
            } else {
                // Other fields are printed through their display pattern.
                v = Utils.mergePatternAndValue(e.getKey().getPattern(), e.getValue());
            }
            fields.put(fieldPrefix + ".value", v);
            nField++;
        }
        fields.put(prefix + ".id", paymentId);
        NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
        fmt.setCurrency(Currency.getInstance(provider.getCurrency()));
        // Net is amount minus commission, so 1000 with 30 commission prints 970 net.
        fields.put(prefix + ".amount.gross", fmt.format(amount));
        fields.put(prefix + ".amount.commission", fmt.format(commission));
        fields.put(prefix + ".amount.net", fmt.format(amount.subtract(commission)));

    }

    /**
     * Goes through the five-argument payInstantly: order status 3, payment status 2 and local
     * STATUS_WAIT, so the order reaches the server only after commitOrder.
     */
    public CashPaidContext payByCash(PaymentContext paymentContext, BigDecimal acceptedCash) throws TransactionException, EGAISException {
        return payInstantly(paymentContext, getCashPayMethod(), acceptedCash, null, null);
    }

    /**
     * Online payments store order status 5, payment status 9 and local status 0, which is
     * STATUS_READY, so SyncThread sends them without a commitOrder.
     */
    public CashPaidContext payViaOnline(PaymentContext paymentContext, BigDecimal acceptedCash, XmlPayMethod payMethod) throws TransactionException, EGAISException {
        return payInstantly(paymentContext, payMethod, acceptedCash, null, null, 5, 9, 0);
    }


    /**
     * Creates an issued, not yet paid order (order, payment and operation statuses 1) and stores
     * it as STATUS_READY with a random session id. EGAIS is contacted before the row is written,
     * so an EGAISException leaves nothing stored.
     */
    public IssueBillContext issueBill(PaymentContext context, XmlPayMethod payMethod, String externalId) throws TransactionException, EGAISException {
        Date now = new Date();
        // The day counter is one above the highest number used today, as reported by the server
        // and the local table.
        int dayCounter = getTodayTodayOrders(now) + 1;
        SyncOrdersRequest.OrderInfo order = new SyncOrdersRequest.OrderInfo();
        order.employee_id = getCurrentEmployee().id;
        order.channel_id = channelId;
        order.sum = context.getAmount();
        order.shift_id = shiftManager.getShiftId();
        order.device_id = config.getShop().getDeviceId();
        order.currency_id = context.getCurrency().getNumericCode();

        order.order_status_id = 1;
        order.payment_status_id = 1;

        order.order_number = createLongOrderNumber(now, dayCounter);
        // encodeNewOrder prefixes its result with %, which substring(1) drops for storage.
        order.short_number = encodeNewOrder(order.order_number).substring(1);
        order.number_to_day = dayCounter;
        order.time_create = Utils.formatServerShortTime(now);
        order.service_in_slug = payMethod.getSlug();
        order.payers_identifier = externalId;
        order.phone = context.getLoyaltyPhone();

        // In fiscal mode the check carries the register and fiscal-storage numbers, and its number
        // is the day counter.
        if (printManager.isInFiscalMode()) {
            order.check = new SyncOrdersRequest.CheckInfo();
            order.check.uuid = createUUID();
            order.check.number = dayCounter;
            order.check.kkt_rnm = printManager.getRegistryNumber();
            order.check.fn_serial = printManager.getFiscalNumber();
            order.check.fn_shift = printManager.getFiscalShiftNumber();
        }

        // Discount, items and services are filled before processEgais, which also needs
        // number_to_day set above.
        setOrderDiscount(order, context);

        order.products = createItemsList(context, now);

        order.services = createPaymentsList(context, now);

        processEgais(context, order);

        order.status_history = new SyncOrdersRequest.StatusHistoryInfo[1];
        order.status_history[0] = new SyncOrdersRequest.StatusHistoryInfo();
        order.status_history[0].uuid = createUUID();
        order.status_history[0].time_create = Utils.formatServerShortTime(now);
        order.status_history[0].order_status_id = 1;
        order.status_history[0].employee_id = order.employee_id;
        order.status_history[0].device_id = config.getShop().getDeviceId();

        order.operations = new SyncOrdersRequest.OperationInfo[1];
        order.operations[0] = new SyncOrdersRequest.OperationInfo();
        order.operations[0].channel_id = order.channel_id;
        order.operations[0].currency_id = CurrencyManager.getMainCurrency().getNumericCode();
        order.operations[0].device_id = order.device_id;
        order.operations[0].employee_id = order.employee_id;
        // The operation number is the order number without its two-character prefix: A-yy-MMdd-...
        // becomes yy-MMdd-....
        order.operations[0].operation_number = order.order_number.substring(2);
        order.operations[0].service_in_slug = payMethod.getSlug();
        order.operations[0].shift_id = order.shift_id;
        order.operations[0].status_id = 1;
        order.operations[0].sum = context.getAmount().doubleValue();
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

        order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[1];
        order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(), Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);

        // An order with neither products nor services is not stored by addNewOrder, yet the
        // context is still returned.
        addNewOrder(order, payMethod, dayCounter, now, STATUS_READY, UUID.randomUUID());

        // The order number is passed as both bill and order number, commission is zero, and the
        // EGAIS URL and signature are empty text when no alcohol codes were sent.
        return new IssueBillContext(payMethod, externalId, context, order.order_number, order.order_number, context.getAmount(), BigDecimal.ZERO, new ArrayList<>(), order.egais != null ? order.egais.alcohol_url : "", order.egais != null ? order.egais.alcohol_sign : "");
    }

    /**
     * Creates a refund order for the given original order.
     *
     * @return the number of the refund order
     */
    public String refundOrder(SyncOrdersRequest.OrderInfo originalOrder, XmlPayMethod payMethod) throws TransactionException, EGAISException {
        // Builds and stores a refund order (type 3, order and payment statuses 3) that points back
        // to the original through forward_number and a forwardOrder copy of its header.
        Date now = new Date();
        int dayCounter = 0;
        // The day counter is one more than the number after the original's last dash, so ...-00007
        // gives 8; a number without a dash gives 0, and getTodayTodayOrders is not consulted.
        if (originalOrder.order_number.contains("-")) {
            final Integer originalOrderNumber = Integer.valueOf(originalOrder.order_number.substring(originalOrder.order_number.lastIndexOf("-") + 1));
            dayCounter = originalOrderNumber + 1;
        }
        SyncOrdersRequest.OrderInfo order = new SyncOrdersRequest.OrderInfo();
        order.employee_id = getCurrentEmployee().id;
        order.channel_id = channelId;
        order.sum = originalOrder.sum;

        order.shift_id = shiftManager.getShiftId();
        order.device_id = config.getShop().getDeviceId();

        order.order_status_id = 3;
        order.payment_status_id = 3;
        order.currency_id = originalOrder.currency_id;

        // After the letter swap below, encodeNewOrder reads D as shift index 3, so the refund's
        // short number differs from the sale's.
        final String orderNumber = createLongOrderNumber(now, dayCounter);
        // refund order numbers use "D" where sale numbers use "A"
        order.order_number = orderNumber.replace('A', 'D');
        order.short_number = encodeNewOrder(order.order_number).substring(1);
        order.number_to_day = dayCounter;
        order.time_create = Utils.formatServerShortTime(now);
        order.service_in_slug = payMethod.getSlug();
        order.phone = originalOrder.phone;
        order.discount_sum = originalOrder.discount_sum;

        // Products are the original order's list object itself, not copies.
        order.products = originalOrder.products;
        order.type_id = 3;

        order.forward_number = originalOrder.order_number;
        order.client = originalOrder.client;
        order.client_id = originalOrder.client_id;

        if (printManager.isInFiscalMode()) {
            order.check = new SyncOrdersRequest.CheckInfo();
            order.check.uuid = createUUID();
            order.check.kkt_rnm = printManager.getRegistryNumber();
            order.check.fn_serial = printManager.getFiscalNumber();
            order.check.fn_shift = printManager.getFiscalShiftNumber();
        }

        order.forwardOrder = new SyncOrdersRequest.ForwardOrder();
        order.forwardOrder.type_id = originalOrder.type_id;
        order.forwardOrder.cashier_id = originalOrder.employee_id;
        order.forwardOrder.channel_id = originalOrder.channel_id;
        order.forwardOrder.sum = originalOrder.sum;
        order.forwardOrder.shift_id = originalOrder.shift_id;
        order.forwardOrder.device_id = originalOrder.device_id;
        order.forwardOrder.currency_id = originalOrder.currency_id;
        order.forwardOrder.time_create = originalOrder.time_create;
        order.forwardOrder.order_status_id = originalOrder.order_status_id;
        order.forwardOrder.payment_status_id = originalOrder.payment_status_id;
        order.forwardOrder.order_number = originalOrder.order_number;
        order.forwardOrder.number_to_day = originalOrder.number_to_day;
        order.forwardOrder.short_number = originalOrder.short_number;
        order.forwardOrder.service_in_slug = originalOrder.service_in_slug;
        order.forwardOrder.discount_sum = originalOrder.discount_sum;
        order.forwardOrder.phone = originalOrder.phone;

        // Status history records 1 then 3; the one operation has type 2, status 2 and history 1
        // then 2; payment history records 1 then 3.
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
        order.operations[0].change = 0.0;
        order.operations[0].channel_id = order.channel_id;
        order.operations[0].currency_id = CurrencyManager.getMainCurrency().getNumericCode();
        order.operations[0].device_id = order.device_id;
        order.operations[0].employee_id = order.employee_id;
        order.operations[0].operation_number = order.order_number.substring(2);
        order.operations[0].service_in_slug = payMethod.getSlug();
        order.operations[0].shift_id = order.shift_id;
        order.operations[0].status_id = 2;
        order.operations[0].sum = order.sum.doubleValue();
        order.operations[0].syncStatus = 1;
        order.operations[0].time_create = order.time_create;
        order.operations[0].type_id = 2;
        order.operations[0].status_history = new SyncOrdersRequest.OperationStatusHistoryInfo[2];
        order.operations[0].status_history[0] = new SyncOrdersRequest.OperationStatusHistoryInfo();
        order.operations[0].status_history[1] = new SyncOrdersRequest.OperationStatusHistoryInfo();
        order.operations[0].status_history[0].uuid = createUUID();
        order.operations[0].status_history[0].time_create = order.time_create;
        order.operations[0].status_history[0].status_id = 1;
        order.operations[0].status_history[0].employee_id = order.employee_id;
        order.operations[0].status_history[0].device_id = order.device_id;
        order.operations[0].status_history[1].uuid = createUUID();
        order.operations[0].status_history[1].time_create = order.time_create;
        order.operations[0].status_history[1].status_id = 2;
        order.operations[0].status_history[1].employee_id = order.employee_id;
        order.operations[0].status_history[1].device_id = order.device_id;

        order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[2];
        order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(), Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);
        order.payment_status_history[1] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(), Utils.formatServerShortTime(now), 3, order.employee_id, order.device_id);

        // Stored as STATUS_READY, so SyncThread sends it on its next pass.
        addNewOrder(order, payMethod, dayCounter, now, STATUS_READY, UUID.randomUUID());

        return order.order_number;
    }

	/**
	 * Writes an unpaid basket order under the given numbers, inserting it when no row has
	 * orderNumber yet and otherwise overwriting that row's JSON and status. Returns false without
	 * storing when the context yields no items; database and transaction errors are printed, and
	 * it still returns true.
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
		// getClientCardID() must not be null here; an empty value leaves client_card_id unset.
		if (!context.getClientCardID().isEmpty()) {
			order.client_card_id = context.getClientCardID();
		}
		// Only a basket context sets the given numbers, the bonus sum and the shop items amount as
		// sum.
		if (context instanceof PayBasketContext) {
			PayBasketContext basketContext = (PayBasketContext) context;
			order.ibonus_discount_sum = basketContext.getModel().getBonusAmount();
			order.order_number = orderNumber;
			order.short_number = shortNumber;
			order.sum = basketContext.getShopItemsAmount();
			if ((context.getLoyaltyPhone() != null && !context.getLoyaltyPhone().isEmpty())
					|| (context.getReceiptEmail() != null && !context.getReceiptEmail().isEmpty())) {
				String phone = context.getLoyaltyPhone();
				// A phone without a leading + gets one, so 7001 becomes +7001; the contact details
				// carry the same phone and the e-mail.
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
		// An empty item list ends here, before any database access.
		if (order.products.isEmpty()) {
			return false;
		}

		// Status history records 1 then 5; the one operation has no pay slug, status 2 and a
		// history entry with status 5.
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

		// A failed existence check leaves isExists false, so the order is inserted.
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
				// The session id ties the row to the basket session; getNoPaidOrderNumber finds it
				// again by that id, and payInstantly then reuses its number.
				addNewOrder(order, null, dayCounter, now, STATUS_READY,
						context.getModel() != null ? context.getModel().getSessionId() : UUID.randomUUID());
			} else {
				Main.logger.debug("Update existing order {}", order.order_number);
				updateOrder(order, STATUS_READY);
			}
		} catch (TransactionException e) {
			e.printStackTrace();
		}

		return true;
	}



	/**
	 * Builds and stores a paid order and returns the context used for receipt printing.
	 * orderStatusId and paymentStatusId go into the order and its histories, and orderStatus
	 * becomes the local api_orders status.
	 */
	private CashPaidContext payInstantly(PaymentContext context, XmlPayMethod method, BigDecimal acceptedCash,
			Map<SlipField, String> slipFields, String slip, Integer orderStatusId, Integer paymentStatusId,
			int orderStatus) throws TransactionException, EGAISException {
		Main.logger.debug("payInstantly " + context);
		Date now = new Date();
		boolean useCup = true;
		// Computed for every order and stored as number_to_day, even when an existing order number
		// is reused.
		int dayCount = getTodayTodayOrders(now) + 1;
		String oldOrderNumber = null;
		// For a basket, a number already stored for the same session, for example by
		// createNewOrderForProcessing, is looked up so that it can be reused.
		if (context instanceof PayBasketContext) {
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
			useCup = basketContext.getModel().isOwnCup();

			// An order taken over from the model keeps its numbers and channel; if its long and
			// short numbers are equal, fresh ones are generated from today's counter.
			if (basketContext.getModel().isAlienOrder()) {
				order.order_number = basketContext.getModel().getOrderNumber();
				order.short_number = basketContext.getModel().getShortNumber();
				if (Objects.equals(order.order_number, order.short_number)) {
					order.order_number = createLongOrderNumber(now, dayCount);
					order.short_number = encodeNewOrder(order.order_number).substring(1);
				}
				order.channel_id = basketContext.getModel().getOrderInfo().channel_id;
				if (basketContext.getModel().getClient() != null) {
					order.client = basketContext.getModel().getClient();
					order.client_id = basketContext.getModel().getClient().id;
				}

			} else {
				// A basket's own order uses the model's numbers when both are set, else the stored
				// session number, else a new one; in the last two cases the short number is
				// derived from the long one.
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
			// For baskets the order sum is the shop items amount, replacing context.getAmount().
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
			// The comment text records the cup choice in HTML bold.
			order.comment = "Использован стаканчик - " + (useCup ? "<b>нет;</b> " : "<b>да;</b> ");

		} else {
			order.order_number = createLongOrderNumber(now, dayCount);
			order.short_number = encodeNewOrder(order.order_number).substring(1);
		}
		order.number_to_day = dayCount;
		order.time_create = Utils.formatServerShortTime(now);
		order.service_in_slug = method.getSlug();
		// Card slip fields, when given, copy RRN, card number, terminal, authorization code,
		// holder, card type and response code onto the order.
		if (slipFields != null) {
			order.rrn = slipFields.get(SlipField.RRN);
			order.card_number = slipFields.get(SlipField.emvPANSequence);
			order.terminal_id = slipFields.get(SlipField.terminalId);
			order.authorization_code = slipFields.get(SlipField.authCode);
			order.card_holder = slipFields.get(SlipField.cardHolderName);
			order.card_type = slipFields.get(SlipField.cardType);
			order.response_code = slipFields.get(SlipField.responseCode);
		}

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
		processEgais(context, order);

		// Any payment service on the order forces order status 2, while the second history entry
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

		// Bonus points reduce the amount charged by this operation; the order sum keeps the full
		// amount.
		BigDecimal issueAmount = context.getAmount();
		if (order.ibonus_discount_sum != null) {
			issueAmount = issueAmount.subtract(order.ibonus_discount_sum);

		}

		// The cash operation is the amount left after points, and its change is measured against
		// it. For example, 1000 accepted on 850 gives 150.
		order.operations[0].change = acceptedCash.subtract(issueAmount).doubleValue();
		order.operations[0].sum = issueAmount.doubleValue();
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

		// Payment history records 1, then paymentStatusId.
		order.payment_status_history = new SyncOrdersRequest.PaymentStatushistoryInfo[2];
		order.payment_status_history[0] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(),
				Utils.formatServerShortTime(now), 1, order.employee_id, order.device_id);
		order.payment_status_history[1] = new SyncOrdersRequest.PaymentStatushistoryInfo(createUUID(),
				Utils.formatServerShortTime(now), paymentStatusId, order.employee_id, order.device_id);

		// With a client card, any row already stored under this number is deleted first, so the
		// insert below leaves a single row for it.
		if (order.client_card_id != null) {
			System.err.println(
					"Remove while creating new order for finish " + removeTempOrderFromDB(order.order_number, true));
		}

		// Without a model a random session id is used.
		addNewOrder(order, method, dayCount, now, orderStatus,
				context.getModel() != null ? context.getModel().getSessionId() : UUID.randomUUID());
		// The returned amount is the issue amount after bonus points, and the bonus and cup choice
		// travel with the context.
		return new CashPaidContext(method, context, order.order_number, order.order_number, issueAmount,
				context.getCommission(), new ArrayList<>(), acceptedCash, slipFields, slip,
				order.egais != null ? order.egais.alcohol_url : "", order.egais != null ? order.egais.alcohol_sign : "",
				order.ibonus_discount_sum != null ? order.ibonus_discount_sum : BigDecimal.ZERO,
				useCup);

	}

	
	


	/**
	 * Stores a zero-sum basket order (order status 3, payment status 2) without fiscal check,
	 * discount, services or EGAIS. The context must be a PayBasketContext or the cast throws
	 * ClassCastException; local status 2 is STATUS_WAIT, so it waits for commitOrder.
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
			order.order_number = createLongOrderNumber(now, dayCount);
			order.short_number = encodeNewOrder(order.order_number).substring(1);
		}

		// The order and its operation are stored with sum zero, while the returned context carries
		// the context amount minus bonus.
		order.sum = BigDecimal.ZERO;
		order.comment = "Использован стаканчик - " + (useCup ? "<b>нет;</b> " : "<b>да;</b> ");

		order.number_to_day = dayCount;
		order.time_create = Utils.formatServerShortTime(now);
		order.service_in_slug = method.getSlug();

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

		addNewOrder(order, method, dayCount, now, 2,
				context.getModel() != null ? context.getModel().getSessionId() : UUID.randomUUID());
		return new CashPaidContext(method, context, order.order_number, order.order_number, issueAmount,
				context.getCommission(), new ArrayList<>(), BigDecimal.ZERO, null, "",
				order.egais != null ? order.egais.alcohol_url : "", order.egais != null ? order.egais.alcohol_sign : "",
				order.ibonus_discount_sum != null ? order.ibonus_discount_sum : BigDecimal.ZERO,
				useCup);

	}

    //region Payments


    private CashPaidContext payInstantly(final PaymentContext paymentContext,
                                         final XmlPayMethod payMethod,
                                         final BigDecimal sum,
                                         Map<SlipField, String> fields,
                                         String slip) throws TransactionException, EGAISException {
        // Card and cash payments store order status 3, payment status 2 and local status 2, which
        // is STATUS_WAIT.
        return payInstantly(paymentContext, payMethod, sum, fields, slip, 3, 2, 2);
    }
    //endregion


    public int getTodayTodayOrders(Date date) {
        // Returns the highest order counter used on the given day: the server's last offline
        // number for this device, compared with the counter of the highest local order number for
        // that date. A failed server call counts as 0.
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
            Main.logger.debug("Exception {}", e);
        }
        try (Connection c = TerminalDatabase.getConnection();) {
            // Sorting is by text, so numbers sort by their fixed-width parts, and a D-prefixed
            // refund number comes before A-prefixed sales of the same day.
            try (PreparedStatement ps = c.prepareStatement("select order_number from api_orders where order_date=? order by order_number desc")) {
                ps.setDate(1, new java.sql.Date(date.getTime()));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        Main.logger.debug("getTodayTodayOrders found in db {}", rs.getString(1));
                        String orderNumberStr = rs.getString(1);
                        if (orderNumberStr != null && orderNumberStr.contains("-")) {
                            try {
                                // The counter is the number after the last dash; with server value
                                // 5 and local ...-00007 the result is 7.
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
                        // No local order for the date, so the server value stands.
                        Main.logger.debug("return orderNumber " + result);
                        return result;
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        // Reached on a database error, or when the highest local number has no dash or no numeric
        // suffix; the server value is not used then.
        return 0;
    }

    /**
     * Builds a numeric id from the device id, two-digit year, month, day and today's counter plus
     * one, each step shifting the earlier digits left. The year step multiplies by 100000 while
     * month and day multiply by 100 each, and Calendar.MONTH is zero-based here, unlike the month
     * in createLongOrderNumber.
     */
    public static long createLocalOrderId() {
        GregorianCalendar gc = new GregorianCalendar();
        // Static, so it reaches this module's configuration and counter through Main.findService;
        // the counter call asks both the server and the database.
        PaysManager paysManager = ((PaysManager) Main.findService(PaysManager.class));
        long result = paysManager.config.getShop().getDeviceId();
        result = result * 100000 +  gc.get(Calendar.YEAR) % 100;
        result = result * 100 +  gc.get(Calendar.MONTH);
        result = result * 100 +  gc.get(Calendar.DAY_OF_MONTH);
        result = result * 10000 +  Main.findService(PaysManager.class).getTodayTodayOrders(new Date()) + 1;
        return result;
    }

    /**
     * Only basket contexts get a discount_sum: the model's total discount in the main currency
     * plus the bonus amount at the main currency's scale, as text, so 50.00 and a bonus of 20 give
     * 70.00.
     */
    private void setOrderDiscount(SyncOrdersRequest.OrderInfo orderInfo, PaymentContext payContext) {
        if (payContext instanceof PayBasketContext) {
            BigDecimal discount = ((PayBasketContext) payContext).getModel().
                    getTotalDiscount(CurrencyManager.getMainCurrency()
                    );
            discount = discount.add(((PayBasketContext) payContext).getModel().getBonusAmount()
                    .setScale(CurrencyManager.getMainCurrency().getDefaultFractionDigits(),
                            RoundingMode.HALF_EVEN));
            orderInfo.discount_sum = discount.toString();
        }
    }

    /**
     * Inserts the order as a JSON row and returns its generated key, or returns -1 without
     * touching the database when the order has neither products nor services. An SQL error becomes
     * a TransactionException.
     */
    private int addNewOrder(SyncOrdersRequest.OrderInfo orderInfo, XmlPayMethod payMethod, int dayCounter, Date date, int status, UUID orderSessionId) throws TransactionException {
        if (((orderInfo.products == null || orderInfo.products.isEmpty()) && (orderInfo.services == null || orderInfo.services.isEmpty()))) {
            Main.logger.debug("Order without products and services. Break");
            return -1;
        }
        try (Connection c = TerminalDatabase.getConnection();
             PreparedStatement ps = c.prepareStatement("insert into api_orders (json, status, day_counter, order_date, pay_method_slug, shift_id, order_number, type_id, session_id)" +
                     " values (?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            // The whole order is serialized by Gson; SyncThread and the other readers deserialize
            // this JSON back into SyncOrdersRequest.OrderInfo.
            String json = new Gson().toJson(orderInfo);
            Main.logger.debug("JSON order: " + json);
            ps.setString(1, json);
            ps.setInt(2, status);
            ps.setInt(3, dayCounter);
            // order_date is stored as an SQL date; getTodayTodayOrders and the status updater read
            // this column.
            ps.setDate(4, new java.sql.Date(date.getTime()));
            // A missing pay method is stored under the slug external.
            if (payMethod != null) {
                ps.setString(5, payMethod.getSlug());
            } else {
                ps.setString(5, "external");
            }
            // The shift column is taken from shiftManager at insert time.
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
            throw new TransactionException("Internal error with database");
        }
    }

    /**
     * Rewrites JSON and status of every row with this order number and returns how many rows
     * changed; an SQL error becomes a TransactionException.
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
     * Loads the stored order, writes the fiscal document number, attribute and receipt number into
     * its check, and saves the JSON back. An unknown number returns without writing, an order
     * without a check is saved back unchanged, and errors are only logged.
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

    /*********************************************** ORDERS ***********************************************************/

    /*
     * Marks a pending order (status 2) as committed (status 0).
     */
    public void commitOrder(String orderNumber) {
        // Only a row in STATUS_WAIT changes, so a second call, or a call for a row already sent,
        // does nothing.
        Main.logger.debug("commitOrder {}", orderNumber);
        try (Connection c = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmt = c.prepareStatement("update api_orders set status=? where status=? and order_number=?")) {
                pstmt.setInt(1, STATUS_READY);
                pstmt.setInt(2, STATUS_WAIT);
                pstmt.setString(3, orderNumber);
                pstmt.executeUpdate();
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
    }

    /**
     * Unlike the one-argument commitOrder, this sets STATUS_READY whatever the current status, and
     * clears server_order_status so that OrderStatusUpdaterThread checks the order again. Contacts
     * are added only when the order has none yet and a phone or e-mail is non-empty.
     */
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
            if (((phone != null && !phone.isEmpty()) || (email != null && !email.isEmpty())) && order != null && order.client_contact_details == null) {
                order.client_contact_details = new SyncOrdersRequest.ClientContactDetails();
                order.client_contact_details.primary_phone = phone;
                order.client_contact_details.primary_email = email;
            }
            try (PreparedStatement pstmt = c.prepareStatement("update api_orders set json=?, status=?, server_order_status=null where order_number=?")) {
                pstmt.setString(1, gson.toJson(order));
                pstmt.setInt(2, STATUS_READY);
                pstmt.setString(3, orderNumber);
                pstmt.executeUpdate();
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
    }

    /**
     * Returns the first stored row with this number, or null when there is none or the database
     * fails.
     */
    public SyncOrdersRequest.OrderInfo getLocalOrder(String orderNumber) {
        try (Connection c = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmt = c.prepareStatement("select json from api_orders where order_number=?")) {
                pstmt.setString(1, orderNumber);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return new Gson().fromJson(rs.getString(1), SyncOrdersRequest.OrderInfo.class);
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Returns the number of the first stored order with this session id, whatever its status, or
     * null when there is none or the database fails.
     */
    public String getNoPaidOrderNumber(UUID sessionId) {
        try (Connection c = TerminalDatabase.getConnection()) {
            try (PreparedStatement pstmt = c.prepareStatement("select json from api_orders where session_id=?")) {
                pstmt.setString(1, sessionId.toString());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return new Gson().fromJson(rs.getString(1), SyncOrdersRequest.OrderInfo.class).order_number;
                    }
                }
            }
        } catch (SQLException ex) {
            Main.logger.error("Database error", ex);
        }
        return null;
    }

    /**
     * Example: merchant inner id 123, device inner id 45 and counter 7 give
     * A-yy-MMdd-000123-00045-00007. Values wider than their padding print in full, and
     * encodeNewOrder then keeps them only modulo its ranges.
     */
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

    /**
     * Gives a UUID-shaped text of 8-4-4-4-12 hex digits drawn from the shared Random; no version
     * or variant bits are set.
     */
    private String createUUID() {
        return String.format("%08x-%04x-%04x-%04x-%08x%04x",
                random.nextLong() & 0xFFFFFFFFL, random.nextInt(65536), random.nextInt(65536), random.nextInt(65536),
                random.nextLong() & 0xFFFFFFFFL, random.nextInt(65536));
    }

    /**
     * Collects alcohol codes from a quick buy or from basket shop items with an offer id, sends
     * them as one cheque tagged with order.number_to_day, and stores the returned URL and
     * signature on the order. number_to_day must be set before the call, and an EGAISException
     * reaches the caller before the order is stored.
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
                    ShopBasketItem shopBasketItem = (ShopBasketItem) item;
                    if (shopBasketItem.getShopItem().getOfferId() != null && shopBasketItem.getAlcoholCodes() != null) {
                        alco.addAll(shopBasketItem.getAlcoholCodes());
                    }
                }
            }
        }
        if (!alco.isEmpty()) {
            List<XmlEgaisBottle> alcoBottles = new ArrayList<>();
            for (AlcoholInfo alcoholInfo : alco) {
                // Each bottle carries barcode, EAN, price text and the fixed volume 0.7500.
                alcoBottles.add(new XmlEgaisBottle(alcoholInfo.getBarcode(), alcoholInfo.getEan(), alcoholInfo.getPrice().toString(), "0.7500"));
            }
            XmlEgaisChequeResponse alcoResult = alcoholManager.sendCheque(order.number_to_day, alcoBottles);
            order.egais = new SyncOrdersRequest.EgaisInfo();
            order.egais.uuid = createUUID();
            order.egais.alcohol_sign = alcoResult.getSignature();
            order.egais.alcohol_url = alcoResult.getUrl();
        }
    }

    /**
     * Turns a quick buy or basket into product records; for baskets each item gets identity and
     * tax, nested products, the discount chain (basket discount, manual item discount, bonus
     * spread) and zero-price clean-ups. Other contexts give an empty list.
     */
    private List<SyncOrdersRequest.ProductInfo> createItemsList(PaymentContext context, Date now) {
        List<SyncOrdersRequest.ProductInfo> result = new ArrayList<>();
        if (context instanceof QuickBuyContext) {
            DtoShopItem item = ((QuickBuyContext) context).getItem();
            SyncOrdersRequest.ProductInfo pi = new SyncOrdersRequest.ProductInfo();
            pi.uuid = createUUID();
            // A quick buy gives one product at full price, with no quantity set on the record.
            pi.offer_id = Integer.parseInt(item.getOfferId());
            pi.id_yml = item.getShopOfferId();
            pi.name = item.getName();
            pi.commit_time = Utils.formatServerShortDateWithTZ(shopManager.getLastTimeUpdate());
            pi.base_price = item.getPrice().doubleValue();
            pi.price = pi.base_price;
            pi.type_id = item.getOfferType().getCode();
            pi.currency_id = Currency.getInstance(item.getCurrency()).getNumericCode();
            pi.tax_included_in_price = true;
            pi.tax_number_in_printer = getTax(item.getTaxId()).number_in_printer;
            pi.tax_rate = (int) getTax(item.getTaxId()).rate;
            result.add(pi);
        } else if (context instanceof PayBasketContext) {
            PayBasketContext basketContext = (PayBasketContext) context;
            for (AbstractShopBasketItem basketItem : basketContext.getItems()) {
                if (basketItem instanceof AbstractShopBasketItem) {
                    AbstractShopBasketItem shopItem = (AbstractShopBasketItem) basketItem;
                    SyncOrdersRequest.ProductInfo pi = new SyncOrdersRequest.ProductInfo();
                    pi.uuid = createUUID();
                    // Only shop items have an offer id and shop offer id; other basket items get
                    // null.
                    pi.offer_id = shopItem instanceof ShopBasketItem ? Integer.parseInt(((ShopBasketItem) shopItem).getOfferId()) : null;
                    pi.id_yml = shopItem instanceof ShopBasketItem ? ((ShopBasketItem) shopItem).getShopItem().getShopOfferId() : null;
                    pi.name = shopItem.getName();
                    pi.commit_time = Utils.formatServerShortDateWithTZ(shopManager.getLastTimeUpdate());
                    pi.barcode = shopItem.getBarcode();

                    if (shopItem instanceof ShopBasketItem && ((ShopBasketItem) shopItem).getVariantId() != null)
                        pi.modifier_option_id = ((ShopBasketItem) shopItem).getVariantId();

                    // base_price is the unit amount; the discount steps below lower price and set
                    // discount_sum.
                    pi.base_price = shopItem.getAmount().doubleValue();
                    if (shopItem instanceof ShopBasketItem)
                        pi.type_id = ((ShopBasketItem) shopItem).getShopItem().getOfferType().getCode();

                    pi.currency_id = shopItem.getCurrency().getNumericCode();
                    pi.quantity = shopItem.getQuantity();
                    pi.tax_included_in_price = true;
                    // Items that are not shop items use defaultTax, and the chosen tax is also
                    // used for every nested product.
                    TaxesResponse.Tax tax = defaultTax;
                    if (shopItem instanceof ShopBasketItem) {
                        tax = getTax(((ShopBasketItem) shopItem).getShopItem().getTaxId());
                    }

                    pi.tax_number_in_printer = tax.number_in_printer;
                    pi.tax_rate = (int) tax.rate;

                    // coffeeMaker is read without a null check, so it must be injected by the time
                    // baskets are turned into orders.
                    if (coffeeMaker.isCoffee(shopItem.getShopItem())) {
                        pi.filling_leftover = 0;
                    }

                    // Nested products are copied two levels deep: a nested component that is a
                    // tech map gets its own children from ShopManager.getNestedProducts. A
                    // modifier option id of null or 0 is left unset.
                    if (!shopItem.getNestedProducts().isEmpty()) {
                        pi.nestedProducts = new ArrayList<>();
                        for (DtoShopItemDetails.NestedShopItem nsi : shopItem.getNestedProducts()) {
                            SyncOrdersRequest.NestedProduct np = new SyncOrdersRequest.NestedProduct();
                            np.offer_id = nsi.offerId;
                            np.price = nsi.price.doubleValue();
                            np.quantity = nsi.quantity.doubleValue();
                            np.tax_rate = (int) tax.rate;
                            np.tax_included_in_price = true;
                            np.tax_number_in_printer = tax.number_in_printer;
                            np.uuid = createUUID();
                            if (nsi.modifierOptionId != null && nsi.modifierOptionId != 0)
                                np.modifier_option_id = nsi.modifierOptionId;

                            if (shopManager.isComponentTechMap(nsi.offerId)) {
                                List<DtoShopItemDetails.NestedShopItem> nestedProduts = ShopManager.getNestedProducts(nsi.offerId);
                                np.nestedProducts = new ArrayList<>();
                                for (DtoShopItemDetails.NestedShopItem nsiChild : nestedProduts) {
                                    SyncOrdersRequest.NestedProduct npChild = new SyncOrdersRequest.NestedProduct();
                                    npChild.offer_id = nsiChild.offerId;
                                    npChild.price = nsiChild.price.doubleValue();
                                    npChild.quantity = nsiChild.quantity.doubleValue();
                                    npChild.tax_rate = (int) tax.rate;
                                    npChild.tax_included_in_price = true;
                                    npChild.tax_number_in_printer = tax.number_in_printer;
                                    npChild.uuid = createUUID();
                                    if (nsiChild.modifierOptionId != null && nsiChild.modifierOptionId != 0)
                                        npChild.modifier_option_id = nsiChild.modifierOptionId;
                                    np.nestedProducts.add(npChild);
                                }
                            }
                            pi.nestedProducts.add(np);
                        }
                    }

                    // The basket discount is spread first: a percent discount through
                    // setPercentDiscount, an amount through setAmountDiscount.
                    if (basketContext.getBasketDiscount() != null) {
                        if (basketContext.getBasketDiscount().getPercents() != null) {
                            //Процентквая скидка на общую корзину
                            DiscountCounter.setPercentDiscount(basketContext, shopItem, pi);
                        } else {
                            //Денежная скидка на общую корзину
                            DiscountCounter.setAmountDiscount(basketContext, shopItem, pi);
                        }
                    } else DiscountCounter.setNullDiscount();

                    if (shopItem.isCouponOffer()) {
                        pi.is_coupon = shopItem.isCouponOffer();
                        pi.coupon_token = shopItem.getCouponToken();
                    }

                    // A manual item discount replaces the discount_sum and price set above and
                    // needs discountInfo and currentEmployee from startup. With base price 100,
                    // quantity 2 and a calculate result of 20 on the total 200, discount_sum is 20
                    // and price 100 - 20 / 2 = 90.
                    if (shopItem.getDiscount() != null) {
                        Discount d = shopItem.getDiscount();
                        pi.discounts = new ArrayList<>();
                        SyncOrdersRequest.DiscountInfo discount = new SyncOrdersRequest.DiscountInfo();

                        discount.employee_id = currentEmployee.id;
                        discount.name = "Manual discount";
                        if (d.getPercents() != null)
                            discount.rate_in_percent = d.getPercents().intValue();
                        else
                            discount.rate_in_currency = d.getValue().doubleValue();

                        discount.commit_time = Utils.formatServerShortTime(now);
                        discount.discount_id = discountInfo.id;
                        discount.discount_type_id = discountInfo.type_id;
                        discount.uuid = createUUID();

                        pi.discounts.add(discount);


                        // div by quantity!
                        pi.discount_sum = d.calculate(basketItem.getTotalAmount());
                        pi.price = pi.base_price - d.calculate(basketItem.getTotalAmount()).divide(shopItem.getQuantity(), 6, RoundingMode.HALF_EVEN).doubleValue();
                    }

                    // Bonus points are spread after every other discount, so they add to the
                    // discount_sum already set.
                    if (basketContext.getBonusAmount().compareTo(BigDecimal.ZERO) != 0) {
                        DiscountCounter.setBonusDiscount(basketContext, shopItem, pi);
                    }

                    // The combined discount_sum is written back into the basket item as an amount
                    // Discount, so later readers of the item's discount, such as the receipt
                    // builders, see the same figure.
                    if(pi.discount_sum != null){
                        shopItem.setDiscount(new Discount(pi.discount_sum));
                    }

                    // Without bonus points a zero price counts as no discount: price returns to
                    // base price and discount_sum to zero.
                    if (pi.price == 0.0 && basketContext.getBonusAmount().compareTo(BigDecimal.ZERO) == 0) {
                        pi.price = pi.base_price;
                        pi.discount_sum = BigDecimal.ZERO;
                    }

                    // A zero-amount basket without bonus points is a free order, and every line is
                    // zeroed.
                    if(context.getAmount().compareTo(BigDecimal.ZERO) == 0 && context.getBonusAmount().compareTo(BigDecimal.ZERO) == 0) {
                        pi.base_price = 0.0;
                        pi.price = pi.base_price;
                        pi.discount_sum = BigDecimal.ZERO;
                    }

                    result.add(pi);
                }
            }
        }
        return result;
    }

    /**
     * Static helpers that spread basket-level discounts and bonus points over one product record,
     * by turning them into a common fraction of each item's total.
     */
    static abstract class DiscountCounter {

        public static void setNullDiscount() {
        }

        // basket discount and bonuses
        public static void setBonusDiscount(PayBasketContext basketContext, AbstractShopBasketItem shopItem, SyncOrdersRequest.ProductInfo pi) {
            // Coupon items get no share of the bonus. The whole amount is rebuilt as it was before
            // the basket discount: an amount discount is added back, a percent one divided out by
            // (100 - p) / 100 with p truncated to an int.
            if (shopItem.isCouponOffer())
                return;
            BigDecimal bonusDiscount = basketContext.getBonusAmount();
            BigDecimal wholeAmount = basketContext.getAmount();
            if (basketContext.getBasketDiscount() != null) {
                Discount discnt = basketContext.getBasketDiscount();
                if (discnt.getValue() != null)
                    wholeAmount = wholeAmount.add(discnt.getValue());
                else
                    wholeAmount = wholeAmount.divide(new BigDecimal(((100 - discnt.getPercents().intValue()) / 100.0)), 6, RoundingMode.HALF_EVEN);
            }

            // percent is the share left after the bonus: 900 after a 10% basket discount rebuilds
            // to 1000, and a bonus of 100 gives percent 0.9, so an item total of 200 takes 20 of
            // the bonus.
            BigDecimal percent = BigDecimal.ONE.subtract(bonusDiscount.divide(wholeAmount, 6, RoundingMode.HALF_EVEN));
            int round = 2;
            BigDecimal itemDiscount = null;
            // With a discount_sum already set and no item discount, the bonus share of the full
            // item total is added to it; with an item discount, the share is taken from the total
            // minus discount_sum. Either way price becomes the unit amount minus discount_sum per
            // unit, at 2 digits.
            if (pi.discount_sum != null) {
                if (shopItem.getDiscount() == null) {
                    itemDiscount = shopItem.getTotalAmount().subtract(shopItem.getTotalAmount().multiply(percent)).setScale(6, RoundingMode.HALF_EVEN);
                    pi.discount_sum = pi.discount_sum.add(itemDiscount).setScale(round, RoundingMode.HALF_EVEN);
                } else {
                    itemDiscount = shopItem.getTotalAmount().subtract(pi.discount_sum)
                            .subtract((shopItem.getTotalAmount().subtract(pi.discount_sum)).multiply(percent)).setScale(round, RoundingMode.HALF_EVEN);
                    pi.discount_sum = pi.discount_sum.add(itemDiscount).setScale(round, RoundingMode.HALF_EVEN);
                }
                pi.price = shopItem.getAmount().subtract(pi.discount_sum.divide(shopItem.getQuantity(), round, RoundingMode.HALF_EVEN)).setScale(round, RoundingMode.HALF_EVEN).doubleValue();
            } else {
                // Without an earlier discount, discount_sum is the bonus share alone: total 200,
                // quantity 2 and percent 0.9 give 20.00 and a price of 90.00.
                itemDiscount = shopItem.getTotalAmount().subtract((shopItem.getTotalAmount().multiply(percent))).setScale(round, RoundingMode.HALF_EVEN);
                pi.discount_sum = itemDiscount.setScale(6, RoundingMode.HALF_EVEN);
                pi.price = shopItem.getAmount().subtract(pi.discount_sum.divide(shopItem.getQuantity(), round, RoundingMode.HALF_EVEN)).setScale(round, RoundingMode.HALF_EVEN).doubleValue();
            }
        }

        /**
         * The basket discount's calculate gives this item's share of a percent discount, and price
         * drops by that share per unit at 6 digits before becoming a double: a share of 20 on
         * quantity 2 and unit 100 gives price 90.
         */
        public static void setPercentDiscount(PayBasketContext basketContext, AbstractShopBasketItem shopItem, SyncOrdersRequest.ProductInfo pi) {
            BigDecimal discount = basketContext.getBasketDiscount().calculate(shopItem.getTotalAmount());
            pi.discount_sum = discount;
            pi.price = shopItem.getAmount().subtract(discount.divide(shopItem.getQuantity(), 6, RoundingMode.HALF_EVEN)).doubleValue();
        }

        public static void setPercentDiscountBonuses() {
        }

        /**
         * Spreads an amount discount in proportion to each item's total, treating the basket
         * amount as already reduced by it: 900 left after 100 off gives 1000 and percent 0.9, so
         * an item total of 200 gets 20 and a unit price of 100 becomes 90.
         */
        public static void setAmountDiscount(PayBasketContext basketContext, AbstractShopBasketItem shopItem, SyncOrdersRequest.ProductInfo pi) {
            BigDecimal wholeDiscount = basketContext.getBasketDiscount().getValue();
            BigDecimal wholeAmount = basketContext.getAmount().add(wholeDiscount);
            BigDecimal percent = BigDecimal.ONE.subtract(wholeDiscount.divide(wholeAmount, 6, RoundingMode.HALF_EVEN));
            System.out.println("wholeDiscount " + wholeDiscount);
            System.out.println("wholeAmount " + wholeAmount);
            System.out.println("Synth percent " + percent);
            pi.discount_sum = shopItem.getTotalAmount().subtract(shopItem.getTotalAmount().multiply(percent));
            pi.price = shopItem.getAmount().multiply(percent).doubleValue();
            System.out.println("pi.discount_sum " + pi.discount_sum);
            System.out.println("pi.price " + pi.price);
        }

        public static void setAmountDiscountBonuses() {
        }


        public static void setPercentItemDiscount() {
        }

        public static void setPercentItemDiscountBonuses() {
        }

        public static void setAmountItemDiscount() {
        }

        public static void setAmountItemDiscountBonuses() {
        }
    }

    /**
     * Turns provider payments into service records with their entered field values; only a
     * provider context or PayBasketItems in a basket produce entries, every other case gives an
     * empty list.
     */
    private List<SyncOrdersRequest.ServiceInfo> createPaymentsList(PaymentContext context, Date now) {
        List<SyncOrdersRequest.ServiceInfo> result = new ArrayList<>();

        if (context instanceof ProviderEditContext) {
            ProviderEditContext ctx = (ProviderEditContext) context;
            SyncOrdersRequest.ServiceInfo sInfo = new SyncOrdersRequest.ServiceInfo();
            sInfo.uuid = createUUID();
            // sum_with_commission is amount minus commission and sum is the amount, so 1000 with
            // 30 commission gives 970 and 1000; back is true when the commission was not added on
            // top.
            sInfo.sum_with_commission = ctx.getAmount().subtract(ctx.getCommission());
            sInfo.sum = ctx.getAmount();
            sInfo.name = ctx.getProvider().getServerName();
            sInfo.back = !ctx.isCommissionAdded();
            sInfo.service_out_id = ctx.getProvider().getId();
            sInfo.fields = new ArrayList<>();
            for (XmlProviderField f : ctx.getProvider().getFields()) {
                SyncOrdersRequest.ServiceField sf = new SyncOrdersRequest.ServiceField();
                sf.template_field_id = f.getServerId();
                sf.uuid = createUUID();
                // Values are looked up by field, and a field with no entered value gets null.
                sf.value = ctx.getFieldMap().get(f);
                sInfo.fields.add(sf);
            }
            result.add(sInfo);
        } else if (context instanceof PayBasketContext) {
            for (AbstractShopBasketItem basketItem : ((PayBasketContext) context).getItems()) {
                if (basketItem instanceof PayBasketItem) {
                    PayBasketItem item = (PayBasketItem) basketItem;
                    SyncOrdersRequest.ServiceInfo sInfo = new SyncOrdersRequest.ServiceInfo();
                    sInfo.uuid = createUUID();
                    sInfo.sum_with_commission = item.getAmount().subtract(item.getCommission());
                    // For basket payments sum is the item's total amount rather than its amount.
                    sInfo.sum = item.getTotalAmount();
                    sInfo.name = item.getProvider().getServerName();
                    sInfo.back = !item.isCommissionAdded();
                    sInfo.service_out_id = item.getProvider().getId();
                    sInfo.fields = new ArrayList<>();
                    for (XmlProviderField f : item.getProvider().getFields()) {
                        SyncOrdersRequest.ServiceField sf = new SyncOrdersRequest.ServiceField();
                        sf.template_field_id = f.getServerId();
                        sf.uuid = createUUID();
                        sf.value = item.getFields().get(f);
                        sInfo.fields.add(sf);
                    }
                    result.add(sInfo);
                }
            }
        }

        return result;
    }

    /**
     * Pays with the card slot and stores the order as STATUS_WAIT. When slip fields are given
     * without a slip, the slip text is first rendered from the acquiring.slip.approved template 40
     * characters wide; without that template the slip stays null.
     */
    public CashPaidContext payByCard(final PaymentContext context, Map<SlipField, String> slipFields, String slip) throws EGAISException, TransactionException {
        Main.logger.debug("Pay by card");
        if (slip == null && slipFields != null) {
            XmlTemplate slipTemplate = printManager.templates.getTemplate("acquiring.slip.approved");
            if (slipTemplate != null) {
                NumberFormat fmt = NumberFormat.getCurrencyInstance(PosConfiguration.getInstance().getMainLocale());
                fmt.setCurrency(CurrencyManager.getMainCurrency());
                PrintManager.StringPrinterStream stream = new PrintManager.StringPrinterStream(40);
                Map<String, String> printFields = new HashMap<>();
                // Each slip field becomes the key acquire.<field>, using the SlipField's string
                // form.
                slipFields.entrySet().forEach(e ->
                        printFields.put("acquire." + e.getKey(), e.getValue())
                );
                // The slip shows the amount after the model's bonus points, while payInstantly is
                // passed the full context amount as accepted cash.
                BigDecimal amount = context.getAmount();
                if (context instanceof PayBasketContext) {
                    PayBasketContext basketContext = (PayBasketContext) context;
                    if (basketContext.getModel().getBonusAmount() != null)
                        amount = amount.subtract(basketContext.getModel().getBonusAmount());
                }
                printFields.put("order.amount", fmt.format(amount));
                Main.logger.debug("slipTemplate, stream, printFields = {}, {}, {}", slipTemplate, stream, printFields);
                printManager.processTemplate(slipTemplate, stream, printFields);
                slip = stream.toString();
            }
        }
        return payInstantly(context, getCreditPayMethod(), context.getAmount(), slipFields, slip);
    }

    public int getChannelId() {
        return channelId;
    }

    /**
     * Tops up the merchant's linked account through the Pipo auth, API-key and top-up requests,
     * then starts server-side processing of the resulting order with the chosen method. A shop
     * whose linked account id is 0 is rejected, and every request failure propagates.
     */
    public void topUpGarveTra(PipoTopupContext context, XmlPayMethod method, String accountId) throws TransactionException {
        if (ShopInfoHelper.getMerchantAccountId() == 0L) {
            throw new TransactionException("No PIPO account linked to this shop");
        }
        PipoAuthResponse authResponse = (PipoAuthResponse) transactionManager.sendRequest(new PipoAuthRequest(config.getMerchant().getLogin(), config.getMerchant().getPassword()));
        // A user without an API key gets one issued before the top-up.
        if (authResponse.api_key == null || authResponse.api_key.isEmpty()) {
            PipoSetApiKeyResponse keyResponse =
                    (PipoSetApiKeyResponse) transactionManager.sendRequest(new PipoSetApiKeyRequest(authResponse.id_user));
            authResponse.api_key = keyResponse.api_key;
        }
        TopUpResponse response = (TopUpResponse) transactionManager.sendRequest(new TopUpRequest(context.getAmount(), context.getCurrency().getNumericCode(), authResponse.id_user, ShopInfoHelper.getMerchantAccountId(), authResponse.api_key));
        // method.getAccount() must be set, since its id is sent along with the payer account.
        StartOrderProcessingRequest req = new StartOrderProcessingRequest(config.getShop().getId(), response.result, method.getSlug(), method.getAccount().getId(), accountId);
        transactionManager.sendRequest(req);
    }

    /**
     * Replaces the employee stamped on new orders and the stored PIN hash, and updates the cashier
     * name printed on receipts.
     */
    public void setCurrentEmployee(ShopEmployeesResponse.Employee employee, String cryptedPin) {
        this.currentEmployee = employee;
        this.cryptedPin = cryptedPin;
        printManager.setCashierName(employee.last_name);
    }

    public ShopEmployeesResponse.Employee getCurrentEmployee() {
        return currentEmployee;
    }


	
	/** Encode order number from pays server into short order number */
	public static String encodeNewOrder(String orderId) {
		// Packs the long order number into a mixed-radix integer, least significant first: shift
		// letter (15 values), day (31), month (12), year counted from 16 (84), then groups 6, 7
		// and 8 as oPart, cPart and mPart with 100000, 100000 and 1000000 values. Each part is
		// reduced modulo its range, so an mPart of 1234567 is packed as 234567.
		Matcher matcher = orderNumberPattern.matcher(orderId);
		if(!matcher.matches())
			throw new IllegalArgumentException("Incorrect order id: "+orderId);
		
		// The shift index is the letter's distance from A: A gives 0, the refund letter D gives 3,
		// and no letter gives 0.
		int shiftIndex = 0;
		if(matcher.group(1) != null && !matcher.group(1).isEmpty()) {
			shiftIndex = matcher.group(1).charAt(0) - 'A';
		}
		
		int year = Integer.parseInt(matcher.group(3));
		int month = Integer.parseInt(matcher.group(4));
		int day = Integer.parseInt(matcher.group(5));
		
		int mPart = Integer.parseInt(matcher.group(6));
		int cPart = Integer.parseInt(matcher.group(7));
		int oPart = Integer.parseInt(matcher.group(8));
		int mRange = 1000000;
		int cRange = 100000;
		int oRange = 100000;
	
		// From 2016 to 2099
		int yearRange = 84;
		int monthRange = 12;
		int dayRange = 31;
		int shiftRange = 15;
		
		// The product of all ranges is 10^16 × 468720, about 4.687 × 10^21, just under 2^72 (about
		// 4.722 × 10^21), so every packed value fits in 72 bits.
		BigInteger mWeight = BigInteger.valueOf(1l*cRange*oRange*yearRange*monthRange*dayRange*shiftRange);
		BigInteger cWeight = BigInteger.valueOf(1l*oRange*yearRange*monthRange*dayRange*shiftRange);
		BigInteger oWeight = BigInteger.valueOf(1l*yearRange*monthRange*dayRange*shiftRange);
		BigInteger yearWeight = BigInteger.valueOf(1l*monthRange*dayRange*shiftRange);
		BigInteger monthWeight = BigInteger.valueOf(dayRange*shiftRange);
		BigInteger dayWeight = BigInteger.valueOf(shiftRange);
		
		BigInteger[] adds = new BigInteger[] {
				mWeight.multiply(BigInteger.valueOf(mPart%mRange)),
				cWeight.multiply(BigInteger.valueOf(cPart%cRange)),
				oWeight.multiply(BigInteger.valueOf(oPart%oRange)),
				yearWeight.multiply(BigInteger.valueOf((year-16)%yearRange)),
				monthWeight.multiply(BigInteger.valueOf((month-1)%monthRange)),
				dayWeight.multiply(BigInteger.valueOf((day-1)%dayRange)),
				BigInteger.valueOf(shiftIndex%shiftRange)	
		};
		
		BigInteger result = BigInteger.ZERO;
		for(BigInteger n:adds) {
			result = result.add(n);
		}
		
		// Setting bit 72 makes toByteArray return exactly 10 bytes even for small values; keeping
		// the last 9 drops that marker and leaves exactly 72 bits. Base64 of 9 bytes is 12
		// characters without padding, so the result is % plus 12 characters.
		result = result.setBit(72);
		byte[] bytes = result.toByteArray();
		bytes = Arrays.copyOfRange(bytes, bytes.length-9, bytes.length);
		try {
			// Callers that store a short number drop the % with substring(1).
			return "%"+new String(Base64.encodeBase64(bytes), "ASCII");
		} catch (UnsupportedEncodingException e) {
			return "%";
		}
	}
	
	/**
	 * Immutable holder of a currency, an amount without commission and the commission.
	 */
	public static class ClearAmount {
		private Currency currency;
		private BigDecimal clearAmount;
		private BigDecimal commission;
		
		public ClearAmount(Currency currency, BigDecimal clearAmount, BigDecimal commission) {
			this.clearAmount = clearAmount;
			this.commission = commission;
			this.currency = currency;
		}

		public BigDecimal getClearAmount() {
			return clearAmount;
		}

		public BigDecimal getCommission() {
			return commission;
		}
		
		public Currency getCurrency() {
			return currency;
		}
	}
	
	/**
	 * Immutable holder of a currency, a required amount and its commission.
	 */
	public static class RequiredAmount {
		private Currency currency;
		private BigDecimal requiredAmount;
		private BigDecimal commission;
		
		public RequiredAmount(Currency currency, BigDecimal requiredAmount, BigDecimal commission) {
			this.currency = currency;
			this.requiredAmount = requiredAmount;
			this.commission = commission;
		}

		public Currency getCurrency() {
			return currency;
		}

		public BigDecimal getRequiredAmount() {
			return requiredAmount;
		}

		public BigDecimal getCommission() {
			return commission;
		}
	}
	
	/**
	 * Holds an internal id together with its IssueBillContext; it offers no getters.
	 */
	public static class OrderIssueResult {
		private long internalId;
		private IssueBillContext result;
		
		public OrderIssueResult(long internalId, IssueBillContext result) {
			this.internalId = internalId;
			this.result = result;
		}
	}

	/**
	 * Polls the server once a minute for the shop's orders and announces each new non-final one
	 * once, with a clickable notification that opens the order-check screen.
	 */
	private class GetNewOrdersFromServerThread extends Thread {
		DateFormat fmt= DateFormat.getDateInstance(DateFormat.SHORT);
		NumberFormat amountFt = CurrencyManager.getPriceFormater(CurrencyManager.getMainCurrency());
		/**
		 * Fixed when the thread is constructed, so later polls keep asking from that day.
		 */
		Date today = new Date();
		ScreenNavigator navi;
		NewOrdersCountModel newOrdersModel;
		
		public GetNewOrdersFromServerThread() {
			super("New Order synchronization thread");
			try {
				// Formatting and parsing back with the short date format drops the time, giving
				// midnight of the current day; on a parse failure it falls back to 36 seconds
				// before now.
				today = fmt.parse(fmt.format(new Date()));
			} catch (ParseException e) {
				today = new Date(new Date().getTime()-36000);
			}
		}



		@Override
		public void run() {
			try {
			
				// Waits for the application to finish starting before looking up the navigator and
				// the new-orders model.
				while(Main.isStarting()) {
					Thread.sleep(1000);
				}

				navi = Main.findService(ScreenNavigator.class);
				newOrdersModel = (NewOrdersCountModel) MainFrame.findModel("newOrdersCountModel");

				// A TransactionException from a poll is logged, and the next poll runs after the
				// usual pause.
				while(!isInterrupted()) {
					System.out.println( "Get server orders");
					ShopOrdersResponse response;
					try {
						response = (ShopOrdersResponse) transactionManager.sendRequest(new GetShopOrdersRequest(PaysManager.this.getProfileId(),new ArrayList<Integer>(), null, null, null, today ,null, 30, 0,null));
					} catch (TransactionException e) {
						Main.logger.info("Error getting server orders", e);
						Thread.sleep(60000);
						continue;
					}

					if (response.result.orders != null){
						for (OrderStatusResponse.OrderInfo orderInfo: response.result.orders) {
							// An order is announced once: it must be in a non-final status and not
							// yet in newOrdersModel, which it joins before the notification is
							// built.
							if(!PaysManager.this.getFinalOrderStatuses().contains(orderInfo.orderStatus.id) && !newOrdersModel.containsKey(orderInfo.order_number) )
							{
								System.out.println("add new order to list " + orderInfo.order_number);
								newOrdersModel.addNewOrder(orderInfo.order_number);


								// An order sum that doesn't parse as a number shows as 0 in the
								// notification.
								Double amount = 0.0;
								try {
									amount  = Double.valueOf(orderInfo.sum);
								} catch (Exception ignored) {
									//pass
								}

								// A click opens the check-order screen for this order and marks it
								// viewed in the model.
								String text = "Новый заказ "+orderInfo.order_number+"\n" + "Сумма " + amountFt.format(amount);
								notificationManager.replaceNotification(new NotificationManager.Notification(
										new NotificationManager.Marker(0,false),
										text,
										true,
										new NotificationManager.MessageProcessor(click -> {
											System.out.println("popup click");
											navi.navigateTo(TsoScreen.checkOrder, new CheckOrderContext(orderInfo.short_number, orderInfo.order_number));
											newOrdersModel.changeStatusToViewed(orderInfo.order_number);
										})
								));

							}
						}
					}
					// An interrupt during either sleep ends the loop through the outer catch.
					Thread.sleep(60000);
				}
			} catch (InterruptedException e) {
			}

		}
	}
	
	/**
	 * Once a second, sends every STATUS_READY row of api_orders to the server in one sync request,
	 * with order, refund and current-shift counters, then marks those rows STATUS_SENT.
	 */
	private class SyncThread extends Thread {
		public SyncThread() {
			super("Order synchronization thread");
		}
					
		@Override
		public void run() {
			try {
				Gson gson = new Gson();
				while(Main.isStarting()) {
					Thread.sleep(1000);
				}
				
				while(!isInterrupted()) {
					// Counters restart at zero each pass; a database error leaves them at zero,
					// and when the first select failed too the pass sends nothing.
					int totalOrders = 0;
					int totalRefunds = 0;
					int shiftCheckCounter = 0;
					Map<Integer, String> orders = new HashMap<Integer, String>();					
					try(Connection connection = TerminalDatabase.getConnection();
						Statement stmt = connection.createStatement()) {
						try(ResultSet rs = stmt.executeQuery("select id, json from api_orders where status=0")) {
							while(rs.next()) {
								orders.put(rs.getInt(1), rs.getString(2));
							}
						}

						// The totals count every stored sale (type 1) and refund (type 3) row,
						// sent or not.
						try(ResultSet rs2 = stmt.executeQuery("select count(1) from api_orders where type_id=1")) {
							if(rs2.next())
								totalOrders = rs2.getInt(1);
						}
						try(ResultSet rs2 = stmt.executeQuery("select count(1) from api_orders where type_id=3")) {
							if(rs2.next())
								totalRefunds = rs2.getInt(1);
						}
						try(ResultSet rs2 = stmt.executeQuery("select count(1) from api_orders where shift_id="+shiftManager.getShiftId())) {
							if(rs2.next())
								shiftCheckCounter = rs2.getInt(1);
						}
					} catch(SQLException e) {
						Main.logger.error("DB error in sync thread", e);
					}
					
					// Rows are marked sent only after the request succeeds; a failed request waits
					// 15 seconds and leaves them STATUS_READY for the next pass.
					if(!orders.isEmpty()) {
						SyncOrdersRequest.SyncInfo syncInfo = new SyncOrdersRequest.SyncInfo(config.getShop().getDeviceId(), new SyncOrdersRequest.CounterInfo(totalOrders, 0, totalRefunds, 
								Utils.formatServerShortDateWithTZ(new Date())), new SyncOrdersRequest.ShiftInfo(shiftManager.getShiftId(), shiftCheckCounter), new ArrayList<>());
						for(String json:orders.values()) {
							SyncOrdersRequest.OrderInfo orderInfo = gson.fromJson(json, SyncOrdersRequest.OrderInfo.class);
							syncInfo.orders.add(orderInfo);
						}
						
						try {
							transactionManager.sendRequest(new SyncOrdersRequest(syncInfo));
						} catch(TransactionException e) {
							Main.logger.error("Error synchronizing orders",e);
							Thread.sleep(15000);
							continue;
						}

						// Marking by the collected ids leaves untouched any row that became ready
						// after the select.
						try(Connection connection = TerminalDatabase.getConnection();
							PreparedStatement pstmt = connection.prepareStatement("update api_orders set status=? where id=?")) {
							pstmt.setInt(1, STATUS_SENT);
							for(int id:orders.keySet()) {
								pstmt.setInt(2, id);
								pstmt.executeUpdate();
							}
						} catch(SQLException e) {
							Main.logger.error("DB error in sync thread", e);
						}
					}
					Thread.sleep(1000);
				}
			}catch(InterruptedException e) {/*NOP*/}
		}
	
	}
	
	/**
	 * Sends queued e-receipts from api_receipts. A row is set to 1 before its request and kept at
	 * 1 on success; error code 100 sets 3, other errors and rows queued more than 24 hours ago set
	 * 2, and rows at 3 go back to 0 for another try.
	 */
	private class ReceiptThread extends Thread {
		/**
		 * One receipt row: id, order number, target type, target and the time it was queued.
		 */
		private class ReceiptTask {
			private int id;
			private String orderNumber;
			private int type;
			private String target;
			private Date timeAdded;
			
			public ReceiptTask(int id, String orderNumber, int type, String target, Date timeAdded) {
				this.id = id;
				this.orderNumber = orderNumber;
				this.type = type;
				this.target = target;
				this.timeAdded = timeAdded;
			}
			
		}
		
		/**
		 * Reused between passes and cleared at the start of each one.
		 */
		private ArrayList<ReceiptTask> tasks;
		
		public ReceiptThread() {
			super("API receipts sender");
		}

		@Override
		public void run() {
			try {
				while(Main.isStarting()) sleep(1000);
				tasks = new ArrayList<>();
				
				while(!isInterrupted()) {
					tasks.clear();
					try(Connection connection = TerminalDatabase.getConnection();
						PreparedStatement pstmt = connection.prepareStatement("select id, order_number, target_type, target, time_added from api_receipts where status=0")) {
						try(ResultSet rs = pstmt.executeQuery()) {
							while(rs.next()) {
								tasks.add(new ReceiptTask(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getString(4), new Date(rs.getTimestamp(5).getTime())));
							}
						}
						// The reset runs after the select, so a row that failed with code 100 is
						// retried two passes later, not on the very next one.
						try (PreparedStatement pstmt1 = connection.prepareStatement("update api_receipts set status=0 where status=3")) {
							pstmt1.executeUpdate();
						}
					} catch(SQLException e) {
						Main.logger.error("Database error", e);
					}
					
					// With nothing to send the thread waits up to 5 seconds on itself;
					// addReceiptToQueue wakes it early with notifyAll on the same object.
					if(tasks.isEmpty()) {
						synchronized(this) {
							wait(5000);
						}
					} else for(ReceiptTask t:tasks) {
						int newStatus = 0;
						
						// 86400000 ms is 24 hours since the row was queued.
						if(new Date().getTime()-t.timeAdded.getTime()>86400000) {
							newStatus = 2;
							updateReceiptStatus(newStatus, t.id);
						} else {
							try {
								updateReceiptStatus(1, t.id);
								// target_type 1 passes the target as the phone argument, 0 as the
								// e-mail argument.
								transactionManager.sendRequest(new SendCheckRequest(t.orderNumber, t.type==1?t.target:null, t.type==0?t.target:null));
								newStatus = 1;
							} catch(TransactionException e) {
								if(e.getCode() == 100)
									newStatus = 3;
								else
									newStatus = 2;
								updateReceiptStatus(newStatus, t.id);
							}
						}
					}
				}
			} catch(InterruptedException e) {
				//NOP
			}
		}
		
		/**
		 * Writes one receipt row's new status; errors are only logged.
		 */
		private void updateReceiptStatus(int newStatus, int id) {
			try(Connection connection = TerminalDatabase.getConnection();
				PreparedStatement p = connection.prepareStatement("update api_receipts set status=? where id=?")) {
				p.setInt(1, newStatus);
				p.setInt(2, id);
				p.executeUpdate();
			}  catch(SQLException e) {
				Main.logger.error("Database error", e);
			}
		}
	} 
	
	/**
	 * Once a minute, records the server status of each stored order whose recorded status is null,
	 * or neither final nor -2.
	 */
	private class OrderStatusUpdaterThread extends Thread {
		@Override
		public void run() {
			try {
				while (Main.isStarting()) {
					Thread.sleep(10000);
				}
				// The IN list starts with -2 so that orders already given up as unknown are
				// skipped along with final ones; it then lists the final ids in the set's
				// iteration order.
				String inClause = "-2";
				for(int st : finalOrderStatuses) {
					inClause = inClause + "," + st;
				}
				while (!isInterrupted()) {
					List<String> orders = new ArrayList<>();
					try (
							Connection c = TerminalDatabase.getConnection();
							PreparedStatement pstmt = c.prepareStatement("select order_number, order_date from api_orders where (server_order_status is null "
									+ " or server_order_status not in (" + inClause + "))");
							ResultSet rs = pstmt.executeQuery();
							) {
						while (rs.next()) {
							orders.add(rs.getString(1));
						}
					} catch (SQLException e) {
						Main.logger.error("Database error", e);
					}
					if (!orders.isEmpty()) {
						for(String o : orders) {
							System.out.println("------- check order " + o);
							try {
								// Each order is looked up on the server by number, and the first
								// returned order supplies the status.
								ShopOrdersResponse response = (ShopOrdersResponse) transactionManager.sendRequest(new GetShopOrdersRequest(profileId, Arrays.asList(config.getShop().getId()), o));
								int statusId = -1;
								if (response.result.count > 0 && response.result.orders != null && response.result.orders.size() > 0) {
									statusId = response.result.orders.get(0).orderStatus.id;
								} 
								try (
										Connection c = TerminalDatabase.getConnection();
										) {
									// An order the server doesn't return is stored with -1 and
									// checked again next minute, until it is more than 25 hours
									// past its stored order_date.
									if (statusId == -1) {
										Date orderDate = null;
										try(PreparedStatement pstmt = c.prepareStatement("select order_date from api_orders where order_number=?")) {
											pstmt.setString(1, o);
											try(ResultSet rs = pstmt.executeQuery()) {
												if (rs.next()) {
													orderDate = new Date(rs.getDate(1).getTime());
												} else {
													// The row vanished after the select, so the next
													// order is checked.
													continue;
												}
											}
										}
										// orders unknown to the server for more than 25 hours get status -2
										if ((new Date().getTime() - orderDate.getTime()) > 25*60*60000) {
											statusId = -2;
										}
									}
									// Every outcome, including -1 and -2, is written back, and
									// getOrderStatusTitle shows its fixed text for those negative
									// values.
									try(PreparedStatement pstmt = c.prepareStatement("update api_orders set server_order_status=? where order_number=?")) {
										System.err.println("1 Set status " + statusId + " for " + o);
										pstmt.setInt(1, statusId);
										pstmt.setString(2, o);
										pstmt.executeUpdate();
									}
								} catch (SQLException e) {
									Main.logger.error("Database error", e);
								}
							} catch (TransactionException e) {
								Main.logger.info("Error checking order " + o, e);
							}
						}
					}
					Thread.sleep(60000);
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Queues a receipt as a status 0 row stamped with the current time, then wakes the receipt
	 * thread; receiptThread must already exist, so this works only after startModule.
	 */
	private void addReceiptToQueue(String orderNumber, int targetType, String target) {
		try (
				Connection c = TerminalDatabase.getConnection();
				PreparedStatement pstmt = c.prepareStatement("insert into api_receipts (order_number, status, target_type, target, time_added) values (?,0,?,?,?)");
				) {
			pstmt.setString(1, orderNumber);
			pstmt.setInt(2, targetType);
			pstmt.setString(3, target);
			pstmt.setTimestamp(4, new Timestamp(new Date().getTime()));
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Main.logger.error("Database error", e);
		}
		// The wake-up runs even when the insert failed; the thread then just finds nothing new.
		synchronized (receiptThread) {
			receiptThread.notifyAll();
		}
	}
	
	/**
	 * E-mail receipts use target type 0.
	 */
	public void sendEReceiptToEmail(String orderNumber, String receiptEmail) {
		addReceiptToQueue(orderNumber, 0, receiptEmail);
	}
	
	/**
	 * When getPrinterModel() is an empty string the receipt goes straight through rekTransMan with
	 * RegisterType.WHATSAPP and orderNumber is not used; otherwise it is queued with target type
	 * 1.
	 */
	public void sendEReceiptToPhone(String orderNumber, String receiptPhone) {
		if (printManager.getPrinterModel().equals("")) {
			rekTransMan.sendReceipt(ReKRegisterReceiptRequest.RegisterType.WHATSAPP, receiptPhone);
		} else {
			addReceiptToQueue(orderNumber, 1, receiptPhone);
		}
	}
	
	
	/**
	 * Linear search by id; an unknown id, or no tax list, gives a new empty Tax on each call.
	 */
	public TaxesResponse.Tax getTax(int id) {
		
		if (this.taxResponse != null && this.taxResponse.result != null && this.taxResponse.result.tax != null) {
			for(TaxesResponse.Tax t : this.taxResponse.result.tax) {
				if (t.id == id ) {
					return t;
				}
			}
		}
		
		return new TaxesResponse.Tax();
	}

	public List<StatusEntry> getOrderStatusTitles() {
		return orderStatusTitles;
	}

	/**
	 * Replaces the list read by getOrderStatusTitle, used as given without sorting.
	 */
	public void setOrderStatusTitles(List<StatusEntry> orderStatusTitles) {
		this.orderStatusTitles = orderStatusTitles;
	}

	public List<StatusEntry> getPayStatusTitles() {
		return payStatusTitles;
	}

	/**
	 * Replaces the list read by getPaymentStatusTitle, used as given without sorting.
	 */
	public void setPayStatusTitles(List<StatusEntry> payStatusTitles) {
		this.payStatusTitles = payStatusTitles;
	}



	/**
	 * Deletes the stored order with this number when beforeCreateFinish is true or its
	 * server_order_status is 1, and returns the number of rows deleted.
	 */
	public int removeTempOrderFromDB(String orderNumber, boolean beforeCreateFinish) {
		int result = 0;
		Main.logger.debug("Removing updaid order from db {}", orderNumber);
				try (
						Connection c = TerminalDatabase.getConnection();
						) {
					Integer status = null;
					try(PreparedStatement pstmt = c.prepareStatement("select server_order_status from api_orders where order_number=?")) {
						pstmt.setString(1, orderNumber);
						try(ResultSet rs = pstmt.executeQuery()) {
							if (rs.next()) {
								// JDBC getInt gives 0 for an SQL NULL, so a server status never
								// set is read as 0, not as 1.
								status = rs.getInt(1);
							}
						}
					}
					if ( (status != null && status == 1) || beforeCreateFinish) {
						try(PreparedStatement pstmt = c.prepareStatement("delete from api_orders where order_number=?")) {
							System.err.println("\u0441\u0442\u0430\u0442\u0443\u0441 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440 \u0438 \u043d\u0435 \u043e\u043f\u043b\u0430\u0447\u0435\u043d removeTempOrderFromDB");
							pstmt.setString(1, orderNumber);
							result = pstmt.executeUpdate();
						}
						
					}
				} catch (SQLException e) {
					Main.logger.error("Database error", e);
				}
				return result;
		
	}

	/**
	 * The method that took the onlineKaspiPayMethod slot during the last merge, or null.
	 */
	public XmlPayMethod getOnlineKaspiPayMethod() {
		return onlineKaspiPayMethod;
	}

}
