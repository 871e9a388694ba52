/*
 * Drives a serial fiscal printer: it detects the device and reads its identity, reports its
 * status, and turns the app's generic print and fiscal-receipt calls into command messages sent
 * over a message transport. Document streams do not talk to the device. They only collect messages
 * in a list, and printDocument later checks the status and sends the messages one by one, waiting
 * for an acknowledgement after each. detectDevice must run before any other call that talks to the
 * device, because it is the only place the transport is created and the operator password is read.
 * getStatus also keeps the shift-expired flag current, and the shift queries report that flag.
 */
package net.garvetra.tso.hw.print.drivers;

import gnu.io.SerialPort;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.PeripheralDevice;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;
import net.garvetra.tso.hw.print.drivers.impl.TremolMDTransport;

public class TremolFD extends SerialDevice implements PrintDriver, FiscalPrinter, PeripheralDevice {

    /**
     * Printer configuration given to the constructor; it may be null, and the config panel reads
     * its fiscal flag.
     */
    private XmlPrinter settings;

    /**
     * Assigned only in detectDevice, so every method that sends commands depends on a prior
     * detection.
     */
    private TremolMDTransport transport;
    private String modelName;
    /**
     * Filled from operator record "1" during detection; the password is then sent with every
     * receipt-open command, and stays null if the device answered that query with a bare ACK.
     */
    private String operatorName;
    private String operatorPassword;
    /**
     * Both numbers stay "?" unless the serial-number query during detection returns data.
     */
    private String seriaNumber = "?";
    private String fiscalNumber = "?";
    /**
     * Fixed to the ISO currency MDL; its default fraction digits, 2, set the scale of every price
     * and payment amount.
     */
    private Currency currency;
    /**
     * Written by getStatus and read by the shift queries, possibly from other threads, so it is
     * volatile for visibility.
     */
    private volatile boolean shiftExpired;

    /**
     * Command codes placed in each transport message; the literal '!' used in detectDevice has the
     * same value, 0x21, as CMD_GET_VERSION.
     */
    private static final char CMD_GET_VERSION = 0x21;
    private static final char CMD_OPEN_SAFEBOX = 0x2A;

    private static final char CMD_GET_STATUS = 0x20;
    private static final char CMD_PRINT_BARCODE = 0x51;

    private static final char CMD_READ_OPERATOR = 0x6A;

    // Text receipt commands
    private static final char   CMD_OPEN_NON_FISCAL_RCPT = 0x2E,
                                CMD_CLOSE_NON_FISCAL_RCPT = 0x2F,
                                CMD_PRINT_LINE = 0x37,
                                CMD_PAPER_CUT = 0x29,
                                CMD_LINE_FEED = 0x2B;

    private static final char   CMD_READ_SN = 0x60,
                                CMD_READ_VATS = 0x62;


    private static final char CMD_OPEN_FISCAL_RCPT = 0x30;
    private static final char CMD_CLOSE_FISCAL_RCPT = 0x38;
    private static final char CMD_CANCEL_FISCAL_RCPT = 0x39;
    private static final char CMD_REGISTER_ITEM = 0x31;
    private static final char CMD_PAYMENT = 0x35;

    private static final char CMD_ZX_REPORT = 0x7C;

    @Override
    public String getModelName() {
        return modelName;
    }

    /**
     * These serial defaults describe one line setting, 115200 baud, 8 data bits, no parity, one
     * stop bit and no flow control.
     */
    @Override
    protected int[] getCommonBaudRates() {
        return new int[] { 115200 };
    }

    @Override
    protected int[] getCommonDataBits() {
        return new int[] { 8 };
    }

    @Override
    protected XmlSerialSettings.Parity[] getCommonParities() {
        return new XmlSerialSettings.Parity[] { XmlSerialSettings.Parity.none };
    }

    @Override
    protected XmlSerialSettings.StopBits[] getCommonStopBits() {
        return new XmlSerialSettings.StopBits[] { XmlSerialSettings.StopBits.one };
    }

    @Override
    protected XmlSerialSettings.FlowControl getCommonFlowControl() {
        return XmlSerialSettings.FlowControl.none;
    }

    @Override
    public boolean detectDevice(SerialPort port) {
        // The transport is replaced on every detection attempt, so it is bound to the port last
        // probed, even if that probe failed.
        transport =  new TremolMDTransport(port);

        try {
            // The first query uses a short 250 ms timeout, so a port with nothing on it fails
            // fast; anything other than a data response means no device.
            TremolMDTransport.Response response = transport.transact(
                    new TremolMDTransport.Message('!'),
                    250
            );
            if (!(response instanceof TremolMDTransport.MessageResponse)) return false;

            modelName = ((TremolMDTransport.MessageResponse) response).getData().get(0);

            // A bare ACK is accepted here and leaves the operator fields unset; any other non-data
            // reply rejects the device.
            response = transport.transact(new TremolMDTransport.Message(CMD_READ_OPERATOR, "1"));
            if (response instanceof TremolMDTransport.MessageResponse) {
                operatorName = ((TremolMDTransport.MessageResponse) response).getData().get(1);
                operatorPassword = ((TremolMDTransport.MessageResponse) response).getData().get(2);
            } else if (!(response instanceof TremolMDTransport.AckResponse)) {
                return false;
            }

            // Serial/fiscal numbers and VAT rates are optional: a non-data reply is ignored and
            // detection still succeeds.
            response = transport.transact(new TremolMDTransport.Message(CMD_READ_SN));
            if (response instanceof TremolMDTransport.MessageResponse) {
                seriaNumber = ((TremolMDTransport.MessageResponse) response).getData().get(0);
                fiscalNumber = ((TremolMDTransport.MessageResponse) response).getData().get(1);
            }

            response = transport.transact(new TremolMDTransport.Message(CMD_READ_VATS));
            if (response instanceof TremolMDTransport.MessageResponse) {
                // Tax rates are only logged, labelled A, B, C and so on in reply order, the same
                // letters printGoods derives from item tax codes.
                int t = 0x41;
                for (String tax : ((TremolMDTransport.MessageResponse) response).getData()) {
                    logger.debug("TAX #{}: {}", (char)(t++), tax);
                }
            }

            return true;
        } catch (IOException e) {
            logger.info("Device is not detected", e);
        }

        return false;
    }

    /**
     * The superclass receives null serial settings when no printer configuration exists.
     */
    public TremolFD(XmlPrinter settings) {
        super(settings != null ? settings.getSerialSettings() : null);
        this.settings = settings;
        this.currency = Currency.getInstance("MDL");
    }

    @Override
    public String getRegistryNumber() {
        return seriaNumber;
    }

    @Override
    public String getFiscalNumber() {
        return fiscalNumber;
    }

    @Override
    public void printZReport() throws PrintException {
        try {
            TremolMDTransport.Message report = new TremolMDTransport.Message(CMD_ZX_REPORT, "Z");
            // Reports get a 10 second timeout, well above the default, and any non-ACK or error
            // reply becomes a PrintException.
            TremolMDTransport.Response response = transport.transact(report, 10000);
            checkAck(report, response);
        } catch (IOException | TremolMDTransport.ProtocolException e) {
            logger.warn("Error printing Z report", e);
            throw new PrintException("Error printing Z report", e);
        }
    }

    @Override
    public boolean requiresZReportPrinting() {
        return true;
    }

    @Override
    public void printXReport() throws PrintException {
        try {
            TremolMDTransport.Message report = new TremolMDTransport.Message(CMD_ZX_REPORT, "X");
            TremolMDTransport.Response response = transport.transact(report, 10000);
            checkAck(report, response);
        } catch (IOException | TremolMDTransport.ProtocolException e) {
            logger.warn("Error printing X report", e);
            throw new PrintException("Error printing X report", e);
        }
    }

    @Override
    public void openShift() throws PrintException {
        // nothing to do
    }

    @Override
    public boolean isShiftOpen() {
        // Derived from the last getStatus result, so it stays true until a status poll sees the
        // expired bit.
        return !shiftExpired;
    }

    @Override
    public boolean isShiftExpired() {
        return shiftExpired;
    }

    @Override
    public boolean printZReportToBuffer() throws PrintException {
        return false;
    }

    @Override
    public PrinterFiscalStream openFiscalDocument(boolean printOnPaper, BigDecimal accuiredAmount, Currency mainCurrency, PaymentType payment, FiscalReceipt fiscalData) throws PrintException {
        // Receipt type 0 is used for sales and 1 for refunds (openRefundDocument); the
        // printOnPaper flag and main currency are not used.
        return new FiscalDocumentStream(0, payment, fiscalData, accuiredAmount);
    }

    @Override
    public void setCashierName(String cashierName) {

    }

    @Override
    public void setPosInfo(int id, String address) {

    }

    @Override
    public Integer getFiscalShiftNumber() {
        return 0;
    }

    @Override
    public String getINN() {
        return "????????";
    }

    @Override
    public PrinterFiscalStream openRefundDocument(boolean printOnPaper, BigDecimal refundAmount, Currency mainCurrency, PaymentType payment, FiscalReceipt receiptData) {
        return new FiscalDocumentStream(1, payment, receiptData, refundAmount);
    }

    @Override
    public PrinterStream openDocument() {
        return new DocumentStream();
    }

    @Override
    public void printDocument(PrinterStream ps) throws PrintException {
        // Printing proceeds only on ok; note that getStatus may already have cancelled a stuck
        // receipt before returning ok.
        switch (getStatus()) {
            case ok:
                // Counts acknowledged messages, so the error text names the zero-based index of
                // the message that failed, including the opening command.
                int line = 0;
                try {
                    for (TremolMDTransport.Message m : ((DocumentStream) ps).messages) {
                        TremolMDTransport.Response response = transport.transact(m);
                        checkAck(m, response);
                        // A 250 ms pause follows every acknowledged message before the next is
                        // sent.
                        Thread.sleep(250);
                        line++;
                    }
                } catch (TremolMDTransport.ProtocolException | IOException e) {
                    throw new PrintException("Error printing receipt, line #" + line, e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PrintException("Interrupted");
                }
                break;
            case outOfPaper:
                throw new PrintException.OutOfPaper("No paper");
            default:
                throw new PrintException("Printer is not ready");
        }
    }

    private void checkAck(TremolMDTransport.Message command, TremolMDTransport.Response response) throws TremolMDTransport.ProtocolException {
        if (response instanceof TremolMDTransport.AckResponse) {
            // Any non-zero command or device error code in the ACK turns into a ProtocolException.
            // Each code is shown in hex after adding the character '0', so code 1 is printed as
            // "31".
            if (((TremolMDTransport.AckResponse) response).getCmdError() != 0 || ((TremolMDTransport.AckResponse) response).getFdError() != 0) {
                throw new TremolMDTransport.ProtocolException("Error printing " + command.toString() +
                ", FD ERR: " + Integer.toString((((TremolMDTransport.AckResponse) response).getFdError() + '0'), 16) +
                ", CMD ERR: " + Integer.toString((((TremolMDTransport.AckResponse) response).getCmdError() + '0'), 16));
            }
        } else {
            // A data response or any other reply type where an ACK was expected is also treated as
            // a protocol error.
            throw new TremolMDTransport.ProtocolException("ACK expected");
        }
    }

    @Override
    public PrinterStatus getStatus() {
        try {
            TremolMDTransport.Response response = transport.transact(new TremolMDTransport.Message(CMD_GET_STATUS));
            if (!(response instanceof TremolMDTransport.MessageResponse)) {
                throw new TremolMDTransport.ProtocolException("Response expected");
            } else {
                // The flag is cleared only when a data response arrives; on I/O or protocol errors
                // it keeps its previous value.
                shiftExpired = false;
                byte[] dataBytes = ((TremolMDTransport.MessageResponse) response).getBinaryData();
                // The checks run in order: shift expired wins over out of paper, which wins over
                // the stuck-receipt test on byte 2.
                if ((dataBytes[1] & 0x04) != 0) { // shift expired
                    shiftExpired = true;
                    return PrinterStatus.shiftExpired;
                }
                if ((dataBytes[1] & 0x01) != 0) return PrinterStatus.outOfPaper;
                if ((dataBytes[2] & 0x03) != 0) {
                    logger.warn("Receipt is stucked! Cancelling...");
                    // The cancel reply is not checked, and the 5 second wait gives the device time
                    // before ok is returned; an interrupt just restores the interrupt flag.
                    transport.transact(new TremolMDTransport.Message(CMD_CANCEL_FISCAL_RCPT));
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (TremolMDTransport.ProtocolException e) {
            return PrinterStatus.hardwareError;
        } catch (IOException e) {
            return PrinterStatus.ioError;
        }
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
    public int uploadImage(BufferedImage bi) throws IllegalArgumentException, UnsupportedOperationException, IOException {
        return 0;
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
        try {
            // Errors are only logged and the reply is not checked, so a failed drawer command
            // never reaches the caller.
            transport.transact(new TremolMDTransport.Message(CMD_OPEN_SAFEBOX));
        } catch (IOException e) {
            logger.warn("Error opening safebox", e);
        }
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        // Wraps the generic serial settings panel from the superclass under a fiscal-mode
        // checkbox.
        return new TremolConfigPanel(super.getConfigPanel());
    }

    public class TremolConfigPanel extends DeviceConfigPanel {
        private DeviceConfigPanel serialPanel;
        private JCheckBox checkFiscalMode;

        public TremolConfigPanel(DeviceConfigPanel serialPanel) {
            super(new MigLayout("ins 0, fillx"));
            this.serialPanel = serialPanel;

            checkFiscalMode = new JCheckBox(Configurator.getString("captions.fiscal_mode"));
            add(checkFiscalMode, "gapx 20, wrap 20, alignx right");

            // With no stored setting the checkbox defaults to fiscal mode on.
            if (settings != null && settings.getFiscal() != null) {
                checkFiscalMode.setSelected(settings.getFiscal());
            } else {
                checkFiscalMode.setSelected(true);
            }

            add(serialPanel, "spanx 3, wrap, growx");
        }

        @Override
        public void applyDetectedSettings(Object config) {
            serialPanel.applyDetectedSettings(config);
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            XmlSerialSettings serial = new XmlSerialSettings();
            // Serial values are collected into a fresh object, then written into the passed
            // printer config along with the fiscal flag.
            serialPanel.saveChanges(serial);

            XmlPrinter xmlPrinter = (XmlPrinter) config;
            xmlPrinter.setSerialSettings(serial);
            xmlPrinter.setFiscal(checkFiscalMode.isSelected());

            // The check runs after the config object has been updated, so the new values are
            // already stored even when this exception is thrown.
            if (checkFiscalMode.isSelected() && !"MDL".equals(ShopConfigPanel.shopCurrency)) {
                throw new ConfigurationException(Configurator.getString("msg.fiscal_currency_not_supported"));
            }
        }
    }

    /**
     * Buffers device messages for a non-fiscal receipt; nothing is sent until printDocument walks
     * the list.
     */
    protected class DocumentStream implements PrinterStream {

        protected List<TremolMDTransport.Message> messages = new ArrayList<>();
        /**
         * Text for the current line, gathered by print calls between startLine and endLine.
         */
        protected StringBuilder printingLine = new StringBuilder();

        public DocumentStream() {
            // open() is overridable, so a subclass's version runs here before that subclass's own
            // fields are set.
            open();
        }

        protected void open() {
            messages.add(new TremolMDTransport.Message(CMD_OPEN_NON_FISCAL_RCPT, "1", operatorPassword));
        }

        @Override
        public void printBarcode(String barcode, int height) {
            // Only the barcode text and its length are sent; the height argument is ignored.
            messages.add(new TremolMDTransport.Message(CMD_PRINT_BARCODE, "P", "I", Integer.toString(barcode.length()), barcode));
        }

        @Override
        public void printQRCode(String text) {
        }

        @Override
        public void turnItalic(boolean turnOn) {
        }

        @Override
        public void turnBold(boolean turnOn) {
        }

        @Override
        public void turnUnderline(boolean turnOn) {
        }

        @Override
        public void print(String text) {
            printingLine.append(text);
        }

        @Override
        public void closeDocument() {
            // Ten line feeds are queued before closing the receipt and cutting, so the printed
            // text clears the cutter.
            for (int i=0;i<10;i++) {
                messages.add(new TremolMDTransport.Message(CMD_LINE_FEED));
            }
            messages.add(new TremolMDTransport.Message(CMD_CLOSE_NON_FISCAL_RCPT));
            messages.add(new TremolMDTransport.Message(CMD_PAPER_CUT));
        }

        @Override
        public int getLineWidth(boolean doubleCharWidth) {
            return 33;
        }

        @Override
        public void startLine(boolean doubleCharWidth) {
            printingLine.delete(0, printingLine.length());
        }

        @Override
        public void endLine() {
            // An empty line is sent as one space, and longer lines are cut to the 33-character
            // width, e.g. a 40-character line keeps only its first 33 characters.
            if (printingLine.length() == 0) printingLine.append(' ');
            if (printingLine.length() > 33) printingLine.setLength(33);
            messages.add(new TremolMDTransport.Message(CMD_PRINT_LINE, printingLine.toString()));
        }

        @Override
        public void printPreloadedImage(int index, int width) {
        }

        @Override
        public void printImage(BufferedImage image) {
        }

        @Override
        public void openCashBox() {
            messages.add(new TremolMDTransport.Message(CMD_OPEN_SAFEBOX));
        }

    }

    /**
     * Builds a fiscal sale or refund receipt in the same message list; items, payment and close
     * must be added through printGoods, closeReceipt and closeDocument.
     */
    private class FiscalDocumentStream extends DocumentStream implements PrinterFiscalStream {

        private int receiptType;
        private FiscalReceipt receipt;
        private PaymentType paymentType;
        private BigDecimal amount;

        public FiscalDocumentStream(int type, PaymentType payment, FiscalReceipt fiscalData, BigDecimal accuiredAmount) {
            super();
            receiptType = type;
            // The superclass constructor already ran the overridden open() while receiptType was
            // still 0, so that message is dropped and open() runs again with the real type.
            messages.clear();
            open();
            receipt = fiscalData;
            paymentType = payment;
            amount = accuiredAmount;
        }

        @Override
        protected void open() {
            messages.add(new TremolMDTransport.Message(CMD_OPEN_FISCAL_RCPT, "1", operatorPassword, "0", Integer.toString(receiptType), "0"));
        }

        @Override
        public void closeDocument() {
            // Unlike the non-fiscal stream, no line feeds or cut are queued here.
            messages.add(new TremolMDTransport.Message(CMD_CLOSE_FISCAL_RCPT));
        }

        @Override
        public String getFiscalDocument() {
            return null;
        }

        @Override
        public String getFiscalSign() {
            return null;
        }

        @Override
        public int getReceiptNumber() {
            return 0;
        }

        @Override
        public void openReceipt() {
        }

        @Override
        public void closeReceipt() {
            // Payment
            String sAmount = amount.setScale(currency.getDefaultFractionDigits()).toString();
            // Cash sends "0","0" and every other payment type sends "1","1".
            if (paymentType == PaymentType.cash) {
                messages.add(new TremolMDTransport.Message(CMD_PAYMENT, "0", "0", sAmount));
            } else {
                messages.add(new TremolMDTransport.Message(CMD_PAYMENT, "1", "1", sAmount));
            }
        }

        @Override
        public void printGoods() {
            for (SaleItem item : receipt.getItems()) {
                // Price uses 2 decimals and quantity 3, so a price of 12.5 and a quantity of 2
                // produce the field "12.50*2.000"; either setScale throws if digits would be lost.
                String sPrice = item.getPrice().setScale(currency.getDefaultFractionDigits()).toString();
                String sQuantity = item.getQuantity().setScale(3).toString();
                StringBuilder sName = new StringBuilder(item.getName());
                // Names are cut or right-padded with spaces to exactly 36 characters.
                if (sName.length() > 36) sName.setLength(36);
                while (sName.length() < 36) {
                    sName.append(' ');
                }
                // The tax letter counts up from 'A', so tax code 0 gives "A" and 2 gives "C".
                String taxCode = "" + (char)('A' + item.getTaxCode());
                messages.add(new TremolMDTransport.Message(CMD_REGISTER_ITEM, sName.toString(), taxCode, sPrice + "*" + sQuantity));
            }
        }
    }
}
