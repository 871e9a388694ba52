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

    private XmlPayMethods payMethods;

    private List<StatusEntry> orderStatusTitles = new ArrayList<>();
    private List<StatusEntry> payStatusTitles = new ArrayList<>();

    private XmlPayMethod pipoPayMethod;
    private XmlPayMethod creditCardPayMethod;
    private XmlPayMethod cashPayMethod;
    private XmlPayMethod onlineKaspiPayMethod;

    private ShopEmployeesResponse.Employee currentEmployee;
    private int profileId;

    private String cryptedPin;
    private int channelId;

    private Random random = new Random(System.currentTimeMillis());
    private DiscountsByDeviceResponse.DiscountInfo discountInfo;

    private TaxesResponse taxResponse;
    private TaxesResponse.Tax defaultTax;
    private SyncThread syncThread;
    private GetNewOrdersFromServerThread serverOrdersThread;
    private ReceiptThread receiptThread;
    private OrderStatusUpdaterThread orderStatusUpdaterThread;
    private DeviceInfoResponse.DeviceInfo deviceInfo;
    /**
     * The getter returns this same set, not a copy.
     */
    private final Set<Integer> finalOrderStatuses= new HashSet<Integer>(Arrays.asList(8, 3, 4,7,16));

    public static final int STATUS_READY=0;
    public static final int STATUS_SENT=1;
    public static final int STATUS_WAIT=2;


    public static class StatusEntry {
        public Integer id;
        public String value;

        public StatusEntry(Integer id, String value) {
            this.id = id;
            this.value = value;
        }

    }


    private Set<String> onlinePaymentSlugs = new HashSet<>();

    /**
     * Matches an optional single word character plus hyphen, then digits, a hyphen, two two-digit
     * groups, and three more hyphen-separated digit runs. For example "A-12-0315-7-8-9" gives
     * groups 2="A", 3="12", 4="03", 5="15", 6="7", 7="8", 8="9".
     */
    private static final Pattern orderNumberPatter = Pattern.compile("((\\w)\\-)?(\\d+)\\-(\\d{2})(\\d{2})\\-(\\d+)\\-(\\d+)\\-(\\d+)");

    @Override
    public void preStartModule() {
        progress.addSteps(1);
    }

    @Override
    public void startModule() throws ConfigurationException {
        progress.setProgressText(this, TextResources.getString("progress.load_pay_methods"));
        // Must be added before updatePaymentMethods, because updatePayTypesCommissions checks this
        // set to pick the online Kaspi method.
        onlinePaymentSlugs.add("kaspi_kz");
        try {
            updatePaymentMethods();
            getOrderStatuses();
            getPayStatuses();
            // channelId and profileId are needed by the tax, discount and employee requests below,
            // so this request has to come first.
            ShopInfoResponse shopInfo = (ShopInfoResponse) transactionManager.sendRequest(new GetShopInfoRequest(config.getShop().getId()));
            channelId = shopInfo.result.id;
            profileId = shopInfo.result.profile_id;
            deviceInfo = ((DeviceInfoResponse) transactionManager.sendRequest(new GetDeviceInfoRequest(config.getShop().getDeviceId()))).result;
            transactionManager.setProfileAccessToken();
            taxResponse = (TaxesResponse) transactionManager.sendRequest(new GetTaxesRequest(profileId));
            if (taxResponse != null && taxResponse.result != null &&  taxResponse.result.tax != null){
                for (TaxesResponse.Tax t:taxResponse.result.tax){
                    // The rate is cut to an int, so a rate of 18.0 and one of 18.9 both match, and
                    // the first match wins.
                    if ((int) t.rate == 18){
                        defaultTax = t;
                        break;
                    }
                }
            }
            // An empty Tax stands in when no rate matches or the tax request returns nothing, so
            // defaultTax is never null once start finishes.
            if (defaultTax == null){
                defaultTax = new TaxesResponse.Tax();
            }
            DiscountsByDeviceResponse discountResponse = (DiscountsByDeviceResponse)
                                transactionManager.sendRequest(new GetDiscountsByDeviceRequest(config.getShop().getDeviceId()));
            if (discountResponse.result != null){
                // The labelled break stops at the first discount of type 1 whose channel list
                // holds this shop's channel. The global discount flag below depends only on
                // whether one was found.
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

            try {
                ShopEmployeeResponse response = (ShopEmployeeResponse) transactionManager.sendRequest(new GetEmployeeByIdRequest(found.id));
                // Only an employee whose status slug is "worked" (in any case) is accepted. A
                // failed request is only logged here and then ends as the ConfigurationException
                // below.
                if(response.result != null && response.result.status.slug.equalsIgnoreCase("worked")) {
                    currentEmployee = response.result;
                }
            } catch (TransactionException e) {
                Main.logger.error("Couldn't get employees", e);
            }
            if (currentEmployee==null){
                throw new ConfigurationException("Couldn't get information about employee #" + found.id);
            }

            // Lower-case MD5 hex of the merchant's pin followed by the shared salt.
            cryptedPin = Utils.md5((found.pin+PasswordsManager.PIN_SALT).getBytes()).toLowerCase();
            printManager.setCashierName(currentEmployee.last_name);

        } catch (TransactionException e) {
            Main.logger.error("Error fetching merchant employee", e);
            throw new ConfigurationException(e.getMessage());
        }
        // The worker threads start only after every configuration step above has succeeded. Any
        // earlier ConfigurationException leaves them unstarted.
        syncThread = new SyncThread();
        syncThread.start();
        receiptThread = new ReceiptThread();
        receiptThread.start();
        orderStatusUpdaterThread = new OrderStatusUpdaterThread();
        orderStatusUpdaterThread.start();
        // The server order poller runs only outside self-service mode. stopModule does not touch
        // it.
        if (!config.isYourselfService()) {
            serverOrdersThread = new GetNewOrdersFromServerThread();
            serverOrdersThread.start();
        }
        progress.stepIt();
    }

    /**
     * The field is replaced only after loading and merging succeed. A parse error leaves the
     * previous methods in place.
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
     * Appends to the list, so a second call would duplicate the entries. A failed request leaves
     * the list empty.
     */
    private void getPayStatuses() {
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
     * Ids not listed here map to unknown.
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

    public String getPaymentStatusTitle(int statusId){
        // Looks up by list position, not by id, so a status id matches its title only while the
        // server ids run from 0 without gaps. An id past the end, or any id when the status
        // request failed and the list is empty, throws IndexOutOfBoundsException.
        String result = getPayStatusTitles().get(statusId).value;
        if (result == null){
            return "-";
        }
        return TextResources.getServerString(result);
    }

    private void getOrderStatuses() {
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

    public Set<Integer> getFinalOrderStatuses() { return finalOrderStatuses; }

    @Override
    public void stopModule() {
        // Each thread gets up to 5 s to finish after being interrupted. An interrupt while waiting
        // is restored on the current thread and the next thread is still handled.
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
    }

    public String getOrderStatusTitle(int statusId) {
        // Negative ids stand for orders missing on the server and get a fixed text.
        if (statusId < 0) return "Отсутствует на сервере";
        // Same positional lookup as for payment statuses: the id is used as an index into the
        // sorted list, and an id past the end throws.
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
     * Only 2 and 3 are mapped. Every other id, including unknown ones, counts as not paid.
     */
    public static OrderStatus statusIdToOderStatus(int statusId) {
        switch (statusId){
            case 2: return OrderStatus.paid;
            case 3: return OrderStatus.cancelled;
            default: return OrderStatus.notPaid;
        }
    }

    /**
     * Returns 50 when there is no employee or discount program, when the employee is not listed in
     * it, or when the rate does not parse (NumberFormatException is an IllegalArgumentException).
     * A listed employee with no rate gets 0. A rate of "12.5" gives 12.5.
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
     * Same rules as the cart limit, read from the per-position rate.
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
     * Without a shop, the methods keep their values from the file and the role fields below stay
     * unset.
     */
    private void updatePayTypesCommissions(XmlPayMethods payMethods, File methodsFile) throws TransactionException {
        if(config.getShop()==null) return;
        try {

            PayTypesResponse response = (PayTypesResponse) transactionManager.sendRequest(new GetPayTypesRequest(config.getShop().getId()));
            Map<String, PayTypesResponse.PayType> enabledPayTypes = new HashMap<>();
            if (response.result.services != null) {
                for (PayTypesResponse.PayType pt : response.result.services) {
                    // Only server pay types with settings present and enable set count. Any local
                    // method whose slug is not among them is disabled.
                    if (pt.settings!=null && pt.settings.enable) {
                        enabledPayTypes.put(pt.slug, pt);
                    }
                }
            }
        boolean isOnlineMethodFromServer = false;

        for (XmlPayMethod pm : payMethods.getMethods()) {
            PayTypesResponse.PayType jsonPayType = enabledPayTypes.get(pm.getSlug());
            if (jsonPayType == null) {
                pm.setEnabled(false);
            } else {
                // A matching method takes the server id and title and has its commission cleared.
                pm.setEnabled(true);
                pm.setCommission(null);
                pm.setId(jsonPayType.id);
                pm.setTitle(jsonPayType.title);

                if (onlinePaymentSlugs.contains(pm.getSlug())){
                    isOnlineMethodFromServer = true;
                    onlineKaspiPayMethod=pm;
                }
                if (jsonPayType.icon != null && !jsonPayType.icon.isEmpty()) {
                    try {
                        // The icon is stored as <server id>.png in the pay methods content folder
                        // and recoded in place. A download failure only logs a warning.
                        File payTypeFile = new File(new File(Main.contentPath, ContentManager.ContentType.payMethods.getTypeId()), jsonPayType.id + ".png");
                        transactionManager.downloadInternetFile(payTypeFile, jsonPayType.icon);

                        new ShopManager.RecodingTask(payTypeFile,payTypeFile,100,80,"PNG").run();
                    } catch (IOException e) {
                        Main.logger.warn("Error donwloading pay type image for " + jsonPayType.title);
                    }
                }
            }
        }
        // Adds kaspi_kz when the server enables it but the local file has no entry for it.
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
        // Adds the payin_payout method only when the account asks for an online method and the
        // server supplied none.
        if (config.getAccount().isUseOnlineMethod() && !isOnlineMethodFromServer) {
            XmlPayMethod onlinePaymentMethod = new XmlPayMethod();
            onlinePaymentMethod.setCurrency(CurrencyManager.getMainCurrency().getCurrencyCode());
            onlinePaymentMethod.setCommission(null);
            onlinePaymentMethod.setEnabled(true);
            onlinePaymentMethod.setId(7777);
            onlinePaymentMethod.setTitle(config.getAccount().getPaymentButtonName());
            onlinePaymentMethod.setSlug("payin_payout");
            payMethods.getMethods().add(onlinePaymentMethod);
        }

        // Writes the merged list back to the same file, so it is the starting point next time. A
        // write failure is only logged.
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

        // Runs on every path except the early return. Where several methods share a role, the last
        // one in the list wins. Methods without a slug are skipped.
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
        // Disables every other known card slug so only the configured acquiring method stays
        // enabled. In debug mode external_plastic_cards is left out of the set, so it is not
        // disabled.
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
     * Filled on the first call that finds an enabled method and returned as is from then on, so
     * later runs of updatePaymentMethods do not change what getPayMethods returns. Callers share
     * this one list.
     */
    ArrayList<XmlPayMethod> result = new ArrayList<>();
    public List<XmlPayMethod> getPayMethods() {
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
     * Searches all methods, including disabled ones, and returns the first with this id.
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
     * Matches the slug ignoring case and also finds disabled methods.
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

    public static String getProviderFullName(XmlProvider p) {
        return TextResources.getPaysString("provider."+p.getId()+".full");
    }

    public XmlPayMethod getPipoPayMethod() {
        return this.pipoPayMethod;
    }

}
