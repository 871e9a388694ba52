/*
 * Sends sale and refund receipts to a remote cash-register web service instead of driving a
 * physical printer, and supplies the Swing panel that sets up that service. openFiscalDocument or
 * openRefundDocument returns a CloudDocumentStream that only records the receipt, payment type and
 * a local id. printDocument then turns that stream into a RegistrationCashVoucherRequest, sends it
 * through a CFRTransport built from the saved XmlPrinter cloud settings, and writes the returned
 * header, footer and number back onto the stream. Most printer, shift and report methods are empty
 * or return fixed values. The config panel runs a chain of background requests (find enterprise,
 * link it, list sale points, link one) whose results fill labels that saveChanges requires before
 * it stores the settings.
 */
package net.garvetra.tso.hw.print.drivers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.ConfigTask;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.core.PaysManager;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;
import net.garvetra.tso.hw.print.drivers.impl.CFRTransport;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.FindEnterpriseByINNRequest;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.FindEnterpriseByINNResponse;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.GetSalesPointRequest;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.GetSalesPointResponse;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.LinkEnterpriseRequest;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.LinkEnterpriseResponse;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.LinkSalesPointRequest;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.LinkSalesPointResponse;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.RegistrationCashVoucherRequest;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.RegistrationCashVoucherResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFRCloudKZ implements PrintDriver, FiscalPrinter, ConfigurableDevice {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Source of the service settings: printDocument and getINN call getCloudSettings() on it at
     * each use rather than caching values, and the config panel reads it to prefill its fields.
     */
    private XmlPrinter xmlPrinter;
    /**
     * Set through setCashierName and sent unchanged as the cashier of every registered receipt; it
     * stays null until that method is called.
     */
    private String cashierName;

    public CFRCloudKZ(XmlPrinter xmlSettings) {
        this.xmlPrinter = xmlSettings;
    }

    @Override
    public boolean isSystemCompatible(String platform, String architecture) {
        return true;
    }

    /**
     * No registry or fiscal number is kept locally; this getter and getFiscalNumber both return an
     * empty string.
     */
    @Override
    public String getRegistryNumber() {
        return "";
    }

    @Override
    public String getFiscalNumber() {
        return "";
    }

    /**
     * Report and shift handling is empty: Z and X reports print nothing, openShift does nothing,
     * the shift always reads as open and never expired, and printZReportToBuffer returns true
     * without doing anything.
     */
    @Override
    public void printZReport() throws PrintException {

    }

    @Override
    public boolean requiresZReportPrinting() {
        return false;
    }

    @Override
    public void printXReport() throws PrintException {

    }

    @Override
    public void openShift() throws PrintException {
    }

    @Override
    public boolean isShiftOpen() {
        return true;
    }

    @Override
    public boolean isShiftExpired() {
        return false;
    }

    @Override
    public boolean printZReportToBuffer() throws PrintException {
        return true;
    }

    /**
     * Read by getFiscalShiftNumber; nothing in this class assigns it, so it keeps the int default
     * of 0.
     */
    private int shiftNumber;

    @Override
    public PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal amount, Currency currency, FiscalPrinter.PaymentType paymentType, FiscalReceipt receipt) throws PrintException {
        // Each fiscal document gets a fresh local order id, which is sent as the receipt id. The
        // paperCopy, amount and currency arguments are not used.
        return new CloudDocumentStream(PaysManager.createLocalOrderId(), RegistrationCashVoucherRequest.ReceiptType.Sales, paymentType, receipt);
    }

    @Override
    public void setCashierName(String cashier) {
        this.cashierName = cashier;
    }

    /**
     * The id and address are ignored; the sale point sent with each receipt is the point id from
     * the saved cloud settings.
     */
    @Override
    public void setPosInfo(int id, String address) {

    }

    @Override
    public Integer getFiscalShiftNumber() {
        return shiftNumber;
    }

    /**
     * Reads the INN from the saved cloud settings on each call with no null check, so the cloud
     * settings object must be present.
     */
    @Override
    public String getINN() {
        return xmlPrinter.getCloudSettings().getInn();
    }

    /**
     * Same as openFiscalDocument except that the stream is marked as a Return, which printDocument
     * passes on as the receipt type.
     */
    @Override
    public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal amount, Currency currency, FiscalPrinter.PaymentType paymentType, FiscalReceipt receipt) {
        return new CloudDocumentStream(PaysManager.createLocalOrderId(), RegistrationCashVoucherRequest.ReceiptType.Return, paymentType, receipt);
    }

    @Override
    public String getModelName() {
        return "CFR Cloud (KZ)";
    }

    /**
     * Nothing is opened or held between calls; printDocument builds a new transport for each
     * receipt.
     */
    @Override
    public void open() throws DeviceNotFoundException {

    }

    @Override
    public void close() {

    }

    /**
     * Returns a stream whose methods discard all output. It is not a CloudDocumentStream, so
     * printDocument ignores it.
     */
    @Override
    public PrinterStream openDocument() {
        return new PrinterStream() {
            @Override
            public int getLineWidth(boolean bold) {
                return 80;
            }

            @Override
            public void startLine(boolean center) {

            }

            @Override
            public void endLine() {

            }

            @Override
            public void turnItalic(boolean on) {

            }

            @Override
            public void turnBold(boolean on) {

            }

            @Override
            public void turnUnderline(boolean on) {

            }

            @Override
            public void print(String text) {

            }

            @Override
            public void printImage(BufferedImage image) {

            }

            @Override
            public void printPreloadedImage(int imageIndex, int height) {

            }

            @Override
            public void printQRCode(String text) {

            }

            @Override
            public void printBarcode(String data, int height) {

            }

            @Override
            public void closeDocument() {

            }

            @Override
            public void openCashBox() {

            }
        };
    }

    /**
     * Only a CloudDocumentStream from openFiscalDocument or openRefundDocument is sent; any other
     * stream returns silently. The request is built, sent once, and on success the header, footer
     * and CFR number are copied into the stream, where its getters expose them.
     */
    @Override
    public void printDocument(PrinterStream stream) throws PrintException {
        if(!(stream instanceof CloudDocumentStream)) return;
        CloudDocumentStream cloudStream = (CloudDocumentStream) stream;
        List<RegistrationCashVoucherRequest.ReceiptItem> cloudItems = new ArrayList<>();
        // One cloud item per sale item, in receipt order, with name, price and quantity passed
        // unchanged.
        for(SaleItem item : cloudStream.receipt.getItems()) {
            cloudItems.add(new RegistrationCashVoucherRequest.ReceiptItem(0, item.getName(), item.getPrice(), item.getQuantity()));
        }
        RegistrationCashVoucherRequest.PaymentType cloudPayment;
        // Only cash and card map to a cloud payment type; any other value throws before any
        // request is built or sent.
        switch(cloudStream.paymentType) {
            case cash:
                cloudPayment = RegistrationCashVoucherRequest.PaymentType.Cash;
                break;
            case card:
                cloudPayment = RegistrationCashVoucherRequest.PaymentType.Card;
                break;
            default:
                throw new PrintException("Unsupported payment type: " + cloudStream.paymentType);
        }
        // Items with a non-zero tax code count towards the VAT total
        BigDecimal totalVatBil = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        // Example: an item at 10.00 x 2 with tax code 1 and one at 3.335 x 1 with tax code 0 give
        // a VAT total of 20.00 and a non-VAT total of 3.34, since HALF_EVEN rounds 3.335 up when
        // the preceding digit 3 is odd. Each running sum is rounded to two places after every
        // addition.
        BigDecimal totalNoVatBill = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        for(SaleItem item : cloudStream.receipt.getItems()) {
            if(item.getTaxCode() != 0) {
                totalVatBil = totalVatBil.add(item.getPrice().multiply(item.getQuantity())).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            } else {
                totalNoVatBill = totalNoVatBill.add(item.getPrice().multiply(item.getQuantity())).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            }
        }
        // The total sent is the two partial totals added together, 23.34 in the example above, so
        // it always equals VAT plus non-VAT. The sale point is the saved point id and the receipt
        // id is the stream's local order id.
        RegistrationCashVoucherRequest request = new RegistrationCashVoucherRequest(
                xmlPrinter.getCloudSettings().getPointId(), cloudStream.id, cloudStream.receiptType, cloudPayment,
                totalNoVatBill.add(totalVatBil).setScale(2, BigDecimal.ROUND_HALF_EVEN), totalVatBil, totalNoVatBill,
                cashierName, cloudItems
        );

        // The transport is built from the saved settings on every print, not from the config
        // panel. A consumer id that is not a number after trimming is reported as a
        // PrintException.
        CFRTransport transport;
        try {
            transport = new CFRTransport(xmlPrinter.getCloudSettings().getUrl(),
                    xmlPrinter.getCloudSettings().getLogin(), xmlPrinter.getCloudSettings().getKey(),
                    Integer.parseInt(xmlPrinter.getCloudSettings().getConsumerId().trim()));
        } catch(NumberFormatException ex) {
            throw new PrintException("Invalid consumer id", ex);
        }
        try {
            RegistrationCashVoucherResponse response = (RegistrationCashVoucherResponse) transport.sendRequest(request);
            // A non-zero result is a failure: the service message is used when it is non-empty,
            // otherwise a generic one. The stream then keeps its null header, footer and number.
            if(response.getResult() != 0) {
                throw new PrintException(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : "Receipt registration failed");
            }
            cloudStream.receiptHeader = response.getReceiptHeader();
            cloudStream.receiptFooter = response.getReceiptFooter();
            cloudStream.cfrNumber = response.getCfrNumber();
        } catch(IOException ex) {
            throw new PrintException("Error connecting to CFR service", ex);
        }
    }

    /**
     * Fixed capabilities: status is always ok, preloaded images are not supported and uploadImage
     * always throws, a cutter is reported, and the resolution is medium.
     */
    @Override
    public PrinterStatus getStatus() {
        return PrinterStatus.ok;
    }

    @Override
    public boolean supportsPreloadedImages() {
        return false;
    }

    @Override
    public void clearUploadedImages() throws IOException {

    }

    @Override
    public int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
        throw new UnsupportedOperationException("no images");
    }

    @Override
    public boolean hasCutter() {
        return true;
    }

    @Override
    public PrinterResolution getResolution() {
        return PrinterResolution.MEDIUM;
    }

    @Override
    public void openCashBox() {

    }

    /**
     * Returns a new panel on each call; each panel takes its initial values from xmlPrinter when
     * it is constructed.
     */
    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new CFRConfigPanel();
    }

    /**
     * Carries one receipt from open to printDocument: the id, receipt type, payment type and
     * receipt going in, and the CFR number, header and footer coming back. Its line-formatting and
     * printing methods discard everything, so content comes only from the FiscalReceipt.
     */
    private class CloudDocumentStream implements PrinterFiscalStream {
        private long id;
        private RegistrationCashVoucherRequest.ReceiptType receiptType;
        private FiscalPrinter.PaymentType paymentType;
        private FiscalReceipt receipt;
        /**
         * These three are filled only by a successful printDocument and stay null until then.
         */
        private String cfrNumber;
        public String receiptHeader;
        public String receiptFooter;

        private CloudDocumentStream(long id, RegistrationCashVoucherRequest.ReceiptType receiptType,
                                    FiscalPrinter.PaymentType paymentType, FiscalReceipt receipt) {
            this.receiptType = receiptType;
            this.receipt = receipt;
            this.paymentType = paymentType;
            this.id = id;
        }

        @Override
        public int getLineWidth(boolean bold) {
            return 80;
        }

        @Override
        public void startLine(boolean center) {

        }

        @Override
        public void endLine() {

        }

        @Override
        public void turnItalic(boolean on) {

        }

        @Override
        public void turnBold(boolean on) {

        }

        @Override
        public void turnUnderline(boolean on) {

        }

        @Override
        public void print(String text) {

        }

        @Override
        public void printImage(BufferedImage image) {

        }

        @Override
        public void printPreloadedImage(int imageIndex, int height) {

        }

        @Override
        public void printQRCode(String text) {

        }

        @Override
        public void printBarcode(String data, int height) {

        }

        @Override
        public void closeDocument() {

        }

        @Override
        public void openCashBox() {

        }

        /**
         * The CFR number returned by the service, or null if printDocument has not succeeded on
         * this stream.
         */
        @Override
        public String getFiscalDocument() {
            return cfrNumber;
        }

        /**
         * No fiscal sign or receipt number is provided; these getters return null and 0.
         */
        @Override
        public String getFiscalSign() {
            return null;
        }

        @Override
        public int getReceiptNumber() {
            return 0;
        }

        /**
         * Receipt structure calls do nothing; the items come from the FiscalReceipt given when the
         * stream was opened.
         */
        @Override
        public void openReceipt() {

        }

        @Override
        public void closeReceipt() {

        }

        @Override
        public void printGoods() {

        }

        @Override
        public String getReceiptHeader() {
            return receiptHeader;
        }

        @Override
        public String getReceiptFooter() {
            return receiptFooter;
        }
    }

    /**
     * Edits URL, login, key, INN and consumer id directly and fills the enterprise and sale point
     * labels through the link chain started by btnLinkPoint. saveChanges reads both the fields and
     * the labels, and refuses to save while any required label is empty.
     */
    private class CFRConfigPanel extends DeviceConfigPanel {
        private JTextField tfUrl;
        private JTextField tfLogin;
        private JTextField tfINN;
        private JTextField tfConsumerId;
        private JPasswordField tfPassword;
        private JButton btnLinkPoint;
        private JLabel labelEnterpriseId;
        private JLabel labelEnterpriseName;
        private JLabel labelPosId;
        private JLabel labelPosName;
        private JLabel labelCloudPosId;

        private CFRConfigPanel() {
            super(new MigLayout(""));
            JPanel panelFiscal = new JPanel(new MigLayout("gapx 20,fillx"));
            panelFiscal.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.cfrkz.fiscal_settings")));
            // Both bordered panels are in the size group named panel so they get equal size; the
            // second one wraps, which puts the link button on the next row.
            add(panelFiscal, "grow, sg panel");
            panelFiscal.add(new JLabel(Configurator.getString("captions.fiscal_url")), "wrap, spanx 2");
            tfUrl = new JTextField();
            // Default endpoint, replaced below by the saved URL when one exists.
            tfUrl.setText("https://app.cfr.kz/WebServiceCFR/servicecfr.asmx");
            panelFiscal.add(tfUrl, "growx, wrap, spanx 2");
            panelFiscal.add(new JLabel(Configurator.getString("captions.fiscal_login")), "");
            panelFiscal.add(new JLabel(Configurator.getString("captions.merchant_password")), "wrap");
            tfLogin = new JTextField(10);
            panelFiscal.add(tfLogin, "");
            tfPassword = new JPasswordField(8);
            panelFiscal.add(tfPassword, "wrap");
            panelFiscal.add(new JLabel(Configurator.getString("captions.shop_inn")), "");
            panelFiscal.add(new JLabel(Configurator.getString("captions.consumer_id")), "wrap");
            tfINN = new JTextField(8);
            panelFiscal.add(tfINN, "");
            tfConsumerId = new JTextField(8);
            panelFiscal.add(tfConsumerId, "wrap");

            JPanel panelInfo = new JPanel(new MigLayout("fillx"));
            panelInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.cfrkz.pos_info")));
            add(panelInfo, "grow, sg panel, wrap");
            panelInfo.add(new JLabel(Configurator.getString("captions.cfrkz.enterprise_id")));
            // The info labels start with empty text and are filled only from saved settings or by
            // the link chain; saveChanges treats an empty label as not linked.
            labelEnterpriseId = new JLabel();
            panelInfo.add(labelEnterpriseId, "wrap");
            panelInfo.add(new JLabel(Configurator.getString("captions.cfrkz.enterprise_name")));
            labelEnterpriseName = new JLabel();
            panelInfo.add(labelEnterpriseName, "wrap");
            panelInfo.add(new JLabel(Configurator.getString("captions.cfrkz.pos_id")));
            labelPosId = new JLabel();
            panelInfo.add(labelPosId, "wrap");
            panelInfo.add(new JLabel(Configurator.getString("captions.cfrkz.cloud_pos_id")));
            labelCloudPosId = new JLabel();
            panelInfo.add(labelCloudPosId, "wrap");
            panelInfo.add(new JLabel(Configurator.getString("captions.cfrkz.pos_name")));
            labelPosName = new JLabel();
            panelInfo.add(labelPosName, "wrap");


            // Each field and label is overwritten only for saved values that are non-null, so
            // missing values keep the defaults above.
            if(xmlPrinter != null && xmlPrinter.getCloudSettings() != null) {
                if(xmlPrinter.getCloudSettings().getUrl() != null) {
                    tfUrl.setText(xmlPrinter.getCloudSettings().getUrl());
                }
                if(xmlPrinter.getCloudSettings().getLogin() != null) {
                    tfLogin.setText(xmlPrinter.getCloudSettings().getLogin());
                }
                if(xmlPrinter.getCloudSettings().getKey() != null) {
                    tfPassword.setText(xmlPrinter.getCloudSettings().getKey());
                }
                if(xmlPrinter.getCloudSettings().getInn() != null) {
                    tfINN.setText(xmlPrinter.getCloudSettings().getInn());
                }
                if(xmlPrinter.getCloudSettings().getConsumerId() != null) {
                    tfConsumerId.setText(xmlPrinter.getCloudSettings().getConsumerId());
                }
                if(xmlPrinter.getCloudSettings().getPointId() != null) {
                    // The point id is stored as a number and shown as text; saveChanges parses it
                    // back with Integer.parseInt.
                    labelPosId.setText(Integer.toString(xmlPrinter.getCloudSettings().getPointId()));
                }
                if(xmlPrinter.getCloudSettings().getCloudPointId() != null) {
                    labelCloudPosId.setText(xmlPrinter.getCloudSettings().getCloudPointId());
                }
                if(xmlPrinter.getCloudSettings().getPointName() != null) {
                    labelPosName.setText(xmlPrinter.getCloudSettings().getPointName());
                }
                if(xmlPrinter.getCloudSettings().getAccountId() != null) {
                    labelEnterpriseId.setText(xmlPrinter.getCloudSettings().getAccountId());
                }
                if(xmlPrinter.getCloudSettings().getAccountName() != null) {
                    labelEnterpriseName.setText(xmlPrinter.getCloudSettings().getAccountName());
                }
            }

            btnLinkPoint = new JButton(Configurator.getString("captions.cfrkz.link_point"));
            add(btnLinkPoint);
            // Builds the transport from the current, unsaved field values, so linking can run
            // before saving. The consumer id text is parsed as typed, without the trim used in
            // printDocument.
            btnLinkPoint.addActionListener(l -> {
                CFRTransport transport = new CFRTransport(tfUrl.getText(), tfLogin.getText(),
                        tfPassword.getText(), Integer.parseInt(tfConsumerId.getText()));
                checkEnterprise(transport, tfINN.getText());
            });
        }

        /**
         * First step of the link chain. The request runs inside a ConfigTask: a non-zero result or
         * a missing enterprise is thrown as an IOException, which goes to exception() for logging
         * and an error dialog, while a found enterprise goes to success().
         */
        public void checkEnterprise(CFRTransport transport, String inn) {
            ConfigTask.runBackground(new ConfigTask<FindEnterpriseByINNResponse>() {
                @Override
                public FindEnterpriseByINNResponse run() throws Exception {
                    // A shop id of 0 stops the chain with a misconfiguration message before any
                    // request is sent.
                    if(Configurator.shopId == 0) throw new IOException(Configurator.getString("msg.shop_misconfig"));
                    FindEnterpriseByINNResponse response = (FindEnterpriseByINNResponse) transport.sendRequest(new FindEnterpriseByINNRequest(inn));
                    if(response.getResult() == 0 && response.getEnterprise() != null) {
                        return response;
                    } else {
                        throw new IOException(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : Configurator.getString("msg.error.unknown"));
                    }
                }

                @Override
                public void success(FindEnterpriseByINNResponse response) {
                    labelEnterpriseId.setText(Integer.toString(response.getEnterprise().getId()));
                    labelEnterpriseName.setText(response.getEnterprise().getName());
                    // The enterprise is linked first unless its consumer id is not -1 and equals
                    // Configurator.shopId; in that case the chain goes straight to listing sale
                    // points.
                    if(response.getEnterprise().getConsumerId() != -1 && Configurator.shopId == response.getEnterprise().getConsumerId()) {
                        getSalesPoints(transport, response.getEnterprise().getId());
                    } else {
                        linkEnterprise(transport,response.getEnterprise().getId());
                    }
                }

                @Override
                public void exception(Exception e) {
                    logger.warn("Enterprise searching error", e);
                    JOptionPane.showMessageDialog(null, Configurator.getString("msg.cfrkz.find_error", e.getMessage()), Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
                }
            });
        }

        /**
         * Links the enterprise to Configurator.shopId; on a zero result it continues with
         * getSalesPoints for the same enterprise id, otherwise the error message is shown and the
         * chain stops.
         */
        public void linkEnterprise(CFRTransport transport, int id) {
            ConfigTask.runBackground(new ConfigTask<LinkEnterpriseResponse>() {
                @Override
                public LinkEnterpriseResponse run() throws Exception {
                    LinkEnterpriseResponse response = (LinkEnterpriseResponse) transport.sendRequest(new LinkEnterpriseRequest(id, Configurator.shopId));
                    if(response.getResult() == 0) {
                        return response;
                    } else {
                        throw new IOException(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : Configurator.getString("msg.error.unknown"));
                    }
                }

                @Override
                public void success(LinkEnterpriseResponse result) {
                    getSalesPoints(transport,id);
                }

                @Override
                public void exception(Exception e) {
                    logger.warn("Enterprise linking error", e);
                    JOptionPane.showMessageDialog(null, Configurator.getString("msg.cfrkz.link_error", e.getMessage()), Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
                }
            });
        }

        /**
         * Fetches the enterprise's sale points and lets the user pick one. A point id of 0, a
         * non-zero result, or a null or empty list each end the chain with an error message.
         */
        public void getSalesPoints(CFRTransport transport, int enterpriseId) {
            ConfigTask.runBackground(new ConfigTask<GetSalesPointResponse>() {
                @Override
                public GetSalesPointResponse run() throws Exception {
                    if(Configurator.shopPointId == 0) throw new IOException(Configurator.getString("msg.register_device"));
                    GetSalesPointResponse response = (GetSalesPointResponse) transport.sendRequest(new GetSalesPointRequest(enterpriseId));
                    if(response.getResult() == 0) {
                        if(response.getSalePoints() != null && !response.getSalePoints().isEmpty()) {
                            return response;
                        } else {
                            throw new IOException(Configurator.getString("msg.cfrkz.no_sale_points"));
                        }
                    } else {
                        throw new IOException(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : Configurator.getString("msg.error.unknown"));
                    }
                }

                @Override
                public void success(GetSalesPointResponse response) {
                    // The dialog is modal, so setVisible blocks until OK or Cancel hides it; a
                    // null result means nothing was chosen and nothing is linked.
                    ChooseSalePointDlg dlg = new ChooseSalePointDlg(response.getSalePoints());
                    dlg.setVisible(true);
                    if(dlg.getResult() != null) {
                        linkSalesPoint(transport, dlg.getResult());
                    }
                }

                @Override
                public void exception(Exception e) {
                    logger.warn("Error fetching points list", e);
                    JOptionPane.showMessageDialog(null, Configurator.getString("msg.cfrkz.get_points_error", e.getMessage()), Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
                }
            });
        }

        /**
         * Last step: links the chosen cloud point to Configurator.shopPointId and, on success,
         * fills the three point labels that saveChanges checks.
         */
        private void linkSalesPoint(CFRTransport transport, GetSalesPointResponse.SalePoint point) {
            ConfigTask.runBackground(new ConfigTask<LinkSalesPointResponse>() {
                @Override
                public LinkSalesPointResponse run() throws Exception {
                    LinkSalesPointResponse response = (LinkSalesPointResponse) transport.sendRequest(new LinkSalesPointRequest(point.getId(), Configurator.shopPointId));
                    if(response.getResult() == 0) {
                        return response;
                    } else {
                        throw new IOException(response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() ? response.getErrorMessage() : Configurator.getString("msg.error.unknown"));
                    }
                }

                @Override
                public void success(LinkSalesPointResponse result) {
                    // Once the enterprise labels are set as well, these values let saveChanges
                    // pass its linked check.
                    labelCloudPosId.setText(Integer.toString(point.getId()));
                    labelPosId.setText(Integer.toString(Configurator.shopPointId));
                    labelPosName.setText(point.getName());
                }

                @Override
                public void exception(Exception e) {
                    logger.warn("Error linking point", e);
                    JOptionPane.showMessageDialog(null, Configurator.getString("msg.cfrkz.link_points_error", e.getMessage()), Configurator.getString("titles.error"), JOptionPane.ERROR_MESSAGE);
                }
            });
        }

        /**
         * Validates the fields, then copies both fields and labels into a fresh cloud settings
         * object; any failed check throws ConfigurationException with a localized message.
         */
        @Override
        public void saveChanges(Object cfgObject) throws ConfigurationException {
            XmlPrinter xmlPrinter = (XmlPrinter) cfgObject;
            XmlPrinter.XmlCloudSettings xmlCloud = new XmlPrinter.XmlCloudSettings();
            // The new settings object is attached before the checks, so a failed check leaves the
            // config object holding an empty cloud settings object.
            xmlPrinter.setCloudSettings(xmlCloud);

            try {
                // Only checks that the text parses as a URL; nothing is contacted.
                new URL(tfUrl.getText());
            } catch(MalformedURLException ex) {
                throw new ConfigurationException(Configurator.getString("msg.enter_url"));
            }
            if(tfLogin.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.enter_login.fiscal"));
            if(tfPassword.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.enter_fiscal_api_key"));
            if(tfINN.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.cfrkz.enter_inn"));
            if(tfConsumerId.getText().trim().isEmpty()) throw new ConfigurationException(Configurator.getString("msg.cfrkz.enter_consumer_id"));
            // Enterprise id, enterprise name, point id and point name must all be non-empty; the
            // cloud point id label is saved but not checked.
            if(!labelEnterpriseId.getText().isEmpty() && !labelEnterpriseName.getText().isEmpty() && !labelPosId.getText().isEmpty() && !labelPosName.getText().isEmpty()) {
                xmlCloud.setUrl(tfUrl.getText());
                xmlCloud.setLogin(tfLogin.getText());
                xmlCloud.setKey(tfPassword.getText());
                xmlCloud.setInn(tfINN.getText());
                xmlCloud.setConsumerId(tfConsumerId.getText());
                // The point id label holds either the saved number or Configurator.shopPointId, so
                // it parses as an int.
                xmlCloud.setPointId(Integer.parseInt(labelPosId.getText()));
                xmlCloud.setCloudPointId(labelCloudPosId.getText());
                xmlCloud.setPointName(labelPosName.getText());
                xmlCloud.setAccountId(labelEnterpriseId.getText());
                xmlCloud.setAccountName(labelEnterpriseName.getText());
            } else {
                throw new ConfigurationException(Configurator.getString("msg.cfrkz.pos_not_linked"));
            }
        }

        @Override
        public void applyDetectedSettings(Object cfgObject) {

        }

        /**
         * Modal picker for one sale point; getResult returns the chosen point, or null after
         * Cancel or closing the window.
         */
        private class ChooseSalePointDlg extends JDialog {
            private JList<String> listPoints;
            private JButton btnOk;
            private JButton btnCancel;
            private GetSalesPointResponse.SalePoint result;

            private ChooseSalePointDlg(List<GetSalesPointResponse.SalePoint> salePoints) {
                super(Configurator.frame, Configurator.getString("titles.cfrkz.sale_points"));
                setModal(true);
                setLayout(new MigLayout("fill, gapx 20"));
                // Display strings follow the order of salePoints, so a list index maps straight
                // back to its SalePoint.
                String[] list = new String[salePoints.size()];
                for(int i = 0; i < salePoints.size(); i++) {
                    list[i] = String.format("%s (%s)", salePoints.get(i).getName(), salePoints.get(i).getAddress());
                }
                listPoints = new JList<>(list);
                listPoints.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                add(new JLabel(Configurator.getString("captions.choose_sale_point")), "growx, wrap, spanx 2");
                add(new JScrollPane(listPoints), "spanx 2, push, grow, wrap");
                btnOk = new JButton(Configurator.getString("captions.ok"));
                add(btnOk, "alignx right");
                btnCancel = new JButton(Configurator.getString("captions.cancel"));
                add(btnCancel, "alignx left");
                listPoints.addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // OK is enabled only while a row is selected, which keeps the index in the
                        // OK handler from being -1.
                        btnOk.setEnabled(listPoints.getSelectedIndex() != -1);
                    }
                });
                btnOk.setEnabled(false);
                btnOk.addActionListener(a -> {
                    // The result is set before hiding, so the caller blocked in setVisible reads
                    // it as soon as the dialog returns.
                    result = salePoints.get(listPoints.getSelectedIndex());
                    setVisible(false);
                });
                btnCancel.addActionListener(a -> {
                    setVisible(false);
                });
                pack();
                Utils.centerWindow(this);
            }

            public GetSalesPointResponse.SalePoint getResult() {
                return result;
            }
        }
    }
}
