/*
 * Drives a serial-connected receipt and fiscal printer by exchanging command messages through a
 * VikiTransport. detectDevice creates the transport and probes the port for the serial number,
 * paper width, registry and fiscal numbers and the current status; the transport is assigned only
 * there, so the methods that talk to the device depend on detection having run. Document streams
 * only queue messages. printDocument checks getStatus, sends the queue in order, cancels the
 * document on any failure and reads fiscal data from the close-document reply. charsInLine and
 * pixelsPerLine, set during detection, size stream text and images, while getStatus refreshes the
 * shift flags read by isShiftOpen and isShiftExpired.
 */
package net.garvetra.tso.hw.print.drivers;

import gnu.io.SerialPort;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.app.KkmServerPanel;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.SerialDevice;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;
import net.garvetra.tso.hw.print.drivers.impl.VikiTransport;

/**
 * One instance per configured printer; its synchronized methods serialize device exchanges on this
 * object, while the streams it hands out only build message lists.
 */
public class VikiPrint extends SerialDevice implements PrintDriver, FiscalPrinter {

    
    /**
     * Command identifiers placed in VikiTransport.Message; printDocument compares a queued
     * message's command with CMD_CLOSE_DOCUMENT to know when fiscal data comes back.
     */
    private static final int CMD_GET_INFO = 0x2;
    private static final int CMD_GET_REGISTERS = 0x1;
    private static final int CMD_BEEP = 0x82;
    private static final int CMD_GET_STATUS = 0x0;
    private static final int CMD_CANCEL_DOCUMENT = 0x32;
    private static final int CMD_START = 0x10;
    private static final int CMD_GET_PRINTER_STATUS = 0x4;
    private static final int CMD_OPEN_SHIFT = 0x23;
    private static final int CMD_PRINT_Z_REPORT = 0x21;
    private static final int CMD_PRINT_X_REPORT = 0x20;
    private static final int CMD_PRINT_BARCODE = 0x41;
    private static final int CMD_OPEN_DOCUMENT = 0x30;
    private static final int CMD_OPEN_CASHBOX = 0x80;
    private static final int CMD_PRINT_LINE = 0x40;
    private static final int CMD_CLOSE_DOCUMENT = 0x31;
    private static final int CMD_PAPER_CUT = 0x34;
    private static final int CMD_PRINT_IMAGE = 0x55;
    private static final int CMD_ADD_ITEM = 0x42;
    private static final int CMD_PAY = 0x47;
    private static final int CMD_SUBTOTALS = 0x44;
    private static final int CMD_DISCOUNT = 0x45;
    private static final int CMD_SURCHARGE = 0x46;
    private static final int CMD_GET_ERROR_INFO = 0x6;
    private static final int CMD_COMM_FN = 0x78;
    private static final int CMD_LAST_RECEIPT_INFO = 0x3;



    @Override
    public PrinterResolution getResolution() {
        // detectDevice sets pixelsPerLine to 512 or 320, so a detected printer reports HIGH;
        // before the paper-width step it is still 0 and this gives MEDIUM.
        return pixelsPerLine >= 320 ? PrinterResolution.HIGH : PrinterResolution.MEDIUM;
    }
    
    private static final Charset CHARSET = Charset.forName("cp866");
    
    /**
     * Supplies the fiscal flag read by getStatus, isShiftExpired and the config panel; it may be
     * null when the driver is built without settings.
     */
    private XmlPrinter printerSettings;
    /**
     * Created by detectDevice for the probed port and reused by every later exchange, including
     * the streams' output in printDocument.
     */
    private VikiTransport transport;
    private String deviceManufactureNumber;
    /**
     * Set from the paper-type reply: 59 for type "0", otherwise 42; getLineWidth derives both font
     * widths from it.
     */
    private int charsInLine;
    /**
     * Set alongside charsInLine (512 or 320) and used as the pixel width for images, barcodes and
     * QR codes.
     */
    private int pixelsPerLine;
    /**
     * Both shift flags are copied from the status bits by every getStatus call that gets that far,
     * and are not touched by openShift or printZReport.
     */
    private boolean shiftExpired;
    private boolean shiftOpened;
    /**
     * Sent with document-open, shift-open and report commands; stays null until setCashierName is
     * called.
     */
    private String cashierName;
    private String registryNumber;
    private String fiscalNumber;
    /**
     * Read during detection only when the status shows an open, unexpired shift, set again by
     * openShift and cleared to null by printZReport.
     */
    private Integer fiscalShiftNumber;
    private String inn; 
    
    public VikiPrint(XmlPrinter printerSettings) {
        // A null settings object passes null serial settings to SerialDevice instead of failing
        // here.
        super(printerSettings == null ? null : printerSettings.getSerialSettings());
        this.printerSettings = printerSettings;
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        // Wraps the generic serial panel from SerialDevice inside the panel that adds the fiscal
        // and sharing options.
        return new VikiConfigPanel(super.getConfigPanel());
    }

    @Override
    protected int[] getCommonBaudRates() {
        // Port parameters reported to SerialDevice: five baud rates, 8 data bits, no parity, one
        // stop bit and no flow control.
        return new int[]{ 115200, 57600, 38400, 14400, 9600 };
    }

    @Override
    protected int[] getCommonDataBits() {
        return new int[]{ 8 };
    }

    @Override
    protected XmlSerialSettings.Parity[] getCommonParities() {
        return new XmlSerialSettings.Parity[]{ XmlSerialSettings.Parity.none };
    }

    @Override
    protected XmlSerialSettings.StopBits[] getCommonStopBits() {
        return new XmlSerialSettings.StopBits[]{ XmlSerialSettings.StopBits.one };
    }

    @Override
    protected XmlSerialSettings.FlowControl getCommonFlowControl() {
        return XmlSerialSettings.FlowControl.none;
    }

    @Override
    public String getModelName() {
        // deviceManufactureNumber is filled by detectDevice, so before detection the name ends in
        // "null".
        return "VikiPrint, P/N: " + deviceManufactureNumber;
    }

    

    @Override
    public boolean printZReportToBuffer() throws PrintException {
        // Reports are only printed on paper here; buffered Z-reports are rejected with a
        // PrintException.
        throw new PrintException("Not supported");
    }

    @Override
    public boolean requiresZReportPrinting() {
        return true;
    }

    @Override
    public void setPosInfo(int id, String address) {
    }

    @Override
    public void setCashierName(String name) {
        // A null or empty name is replaced by a fixed default, so later commands carry a non-empty
        // cashier field.
        cashierName = name == null || name.isEmpty() ? "Аноним" : name;
    }

    @Override
    public boolean detectDevice(SerialPort port) {
        try {
            // The transport is kept even when a later step fails and detection returns false.
            transport = new VikiTransport(port);
            // The beep reply is not checked; only the requests that follow decide the result.
            VikiTransport.Message response = transport.sendMessage(new VikiTransport.Message(CMD_BEEP));
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_INFO, "1"));
            if (!response.isOk() || response.getParamsCount() < 2) {
                return false;
            }
            // Each info reply must be OK with at least two parameters; the second is the value
            // read, here the manufacture number.
            deviceManufactureNumber = response.getParam(1).trim();
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_INFO, "16"));
            if (!response.isOk() || response.getParamsCount() < 2) {
                return false;
            }
            logger.info("VikiPrint paper width: {}", getWidthByType(response.getParam(1)));
            // Type "0" (logged as 80mm) gives 59 characters and 512 pixels; "1" and any unknown
            // code fall to 42 and 320.
            if (response.getParam(1).equals("0")) {
                charsInLine = 59;
                pixelsPerLine = 512;
            } else {
                charsInLine = 42;
                pixelsPerLine = 320;
            }
            // This reply and the next are only logged, yet a failed or short reply still makes
            // detection fail.
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_INFO, "18", "0"));
            if (!response.isOk() || response.getParamsCount() < 2) {
                return false;
            }
            logger.info("VikiPrint chars (big) in line: {}", response.getParam(1));            
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_INFO, "18", "0"));
            if (!response.isOk() || response.getParamsCount() < 2) {
                return false;
            }
            logger.info("VikiPrint chars (small) in line: {}", response.getParam(1));      
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_INFO, "4", "0"));
            // The registry request must succeed, but a reply without a second parameter is
            // accepted and stored as "-".
            if (!response.isOk()) {
                return false;
            }
            registryNumber = response.getParamsCount() < 2 ? "-" : response.getParam(1);
            
            response = transport.sendMessage(new VikiTransport.Message(CMD_COMM_FN, "1"));
            if (!response.isOk() || response.getParamsCount() < 2) {
                return false;
            }
            fiscalNumber = response.getParam(1);
            
            // The status reply needs exactly three parameters: param 0 is an error code, param 1
            // the flag word that getStatus also decodes, param 2 the open-document indicator.
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_STATUS));
            if (!response.isOk() || response.getParamsCount() != 3) {
                return false;
            }
            // A non-zero error code is only logged here; detection continues, whereas getStatus
            // reports it as hardwareError.
            if (!response.getParam(0).equals("0")) {
                logger.warn("VikiPrint fatal error, code: {}", response.getParam(0));
            }
            // A document left open on the device is cancelled so the next job starts from a clean
            // state; the cancel reply is ignored.
            if (!response.getParam(2).equals("0")) {
                transport.sendMessage(new VikiTransport.Message(CMD_CANCEL_DOCUMENT));
            }
            // Masking with 0xC keeps the shift bits: the result is 4 only when bit 4 (shift open)
            // is set and bit 8 (expired) clear, e.g. flags 6 gives 4 and reads the shift number,
            // while flags 12 gives 12 and skips it.
            if ((Integer.parseInt(response.getParam(1)) & 0xC) == 4) {
                response = transport.sendMessage(new VikiTransport.Message(CMD_GET_REGISTERS, "1"));
                // If the register query fails, fiscalShiftNumber keeps its previous value and
                // detection still succeeds.
                if (response.isOk() && response.getParamsCount() > 1) {
                    fiscalShiftNumber = Integer.parseInt(response.getParam(1));
                }
            }
            return true;

        } catch(IOException e) {
            // Transport I/O failures mean no device on this port and are logged at debug level
            // only.
            logger.debug("VikiPrint detection error", e);
            return false;
        }      
    }

    @Override
    public String getRegistryNumber() {
        return registryNumber;
    }

    @Override
    public String getFiscalNumber() {
        return fiscalNumber;
    }
    
    @Override
    public Integer getFiscalShiftNumber() {
        return fiscalShiftNumber;
    }

    @Override
    public String getINN() {
        return inn;
    }

    /**
     * Used only to make the paper-type code readable in the detection log.
     */
    private String getWidthByType(String t) {
        switch(t) {
            case "0":
                return "80mm";
            case "1":
                return "57mm";
            default:
                return "Unknown (" + t + ")";
        }
    }
    
    /**
     * Sends the host date (ddMMyy) and time (HHmmss) to start the device's work session; getStatus
     * calls this when status bit 1 is set.
     */
    private boolean startJob() {
        try{
            VikiTransport.Message response = transport.sendMessage(new VikiTransport.Message(CMD_START, 
                new SimpleDateFormat("ddMMyy").format(new Date()),
                new SimpleDateFormat("HHmmss").format(new Date()))
            );
            if (response.isOk()) {
                return true;
            }
            // Code 11 is treated as started with a warning, code 12 as a failure, and any other
            // error code is logged in hex and fails.
            if (response.getResponseCode() == 11) {
                logger.warn("VikiPrint warning: check system time!");
                return true;
            }
            if (response.getResponseCode() == 12) {
                logger.warn("Couldn't start VikiPrint. Check system date! KKM is not operable");
                return false;
            }
            logger.warn("Couldn't start VikiPrint. Error code: {}", Integer.toHexString(response.getResponseCode()));
            return false;
        } catch(IOException ex) {
            logger.warn("VikiPrint error", ex);            
            return false;
        }
    }
    
    @Override
    synchronized public void close() {
        super.close();
    }

    @Override
    public boolean hasCutter() {
        return true;
    }

    
    
    
    @Override
    synchronized public void open() throws DeviceNotFoundException {
        // The status result is discarded; the call is made for its side effects, starting the
        // session if needed and refreshing the shift flags.
        super.open();
        getStatus();
    }

    @Override
    synchronized public void openCashBox() {
        try {
            // The device's reply is not checked, and an I/O error is only logged, so a cash-box
            // failure never reaches the caller.
            transport.sendMessage(new VikiTransport.Message(CMD_OPEN_CASHBOX, "150", "0"));
        } catch(IOException ex) {
            logger.warn("I/O error while opening cash box");            
        }
    }


    @Override
    public PrinterStream openDocument() {
        // Nothing is sent here; the stream only collects messages until printDocument is called.
        return new DocumentStream();
    }
    
    @Override
    synchronized public void printDocument(PrinterStream stream) throws PrintException {

        // Only ok proceeds: outOfPaper gets its own exception type, and every other state,
        // including shiftExpired in fiscal mode, gets a generic PrintException.
        switch (getStatus()) {
            case outOfPaper:
                throw new PrintException.OutOfPaper("No paper");
            case ok:
                break;
            default:
                throw new PrintException("Printer is not ready");
        }


        // Stays false on every exit except full completion, which makes the finally block cancel
        // the document.
        boolean success = false;
        // Counts messages sent, not printed text lines, so the I/O error reports the 1-based
        // position of the failing message.
        int line = 0;
        try {
            // The stream must be a DocumentStream created by this driver; any other type throws
            // ClassCastException inside the try, which also triggers cancellation.
            for (VikiTransport.Message m : ((DocumentStream)stream).receiptMessages) {
                line ++;
                VikiTransport.Message response = transport.sendMessage(m);                 
                if (!response.isOk()) {
                    // Response code 1 carries no detail, so the extended error code is requested
                    // before failing; either way the thrown PrintException still leads to
                    // cancellation.
                    if (response.getResponseCode() == 1) {
                        response = transport.sendMessage(new VikiTransport.Message(CMD_GET_ERROR_INFO, "1"));
                        if (response.isOk() && response.getParamsCount() > 1) {
                            throw new PrintException(String.format("Error 01 on msg '%s', extended error code %d", 
                                    m, Integer.parseInt(response.getParam(1))));                            
                        } else {
                            throw new PrintException(String.format("Error 01 on msg '%s', error obtaining extended error code", 
                                    m));
                        }
                        
                    }
                    throw new PrintException(String.format("Error %02X on msg '%s'", 
                        response.getResponseCode(), m));
                }
                // Only the close command of a fiscal or refund stream returns receipt data; plain
                // documents and other replies are not inspected.
                if (m.getCommand() == CMD_CLOSE_DOCUMENT && stream instanceof FiscalDocumentStream) {
                    if (response.getParamsCount() < 3) {
                        logger.error("Error obtaining fiscal data from the last receipt - "
                                + "not enough returned data");
                    } else {
                        // Takes the first digits, non-digits, digits run in param 2: for "123
                        // 4567890" the document number is "123" and the sign "4567890"; without
                        // such a run the whole param 2 becomes the sign and param 0 the document.
                        Matcher matcher = Pattern.compile("(\\d+)\\D+(\\d+)").matcher(response.getParam(2));

                        if (matcher.find()) {
                            ((FiscalDocumentStream)stream).fiscalSign = matcher.group(2);
                            ((FiscalDocumentStream)stream).fiscalDocument = matcher.group(1);
                        } else {
                            ((FiscalDocumentStream)stream).fiscalSign = response.getParam(2).trim();
                            ((FiscalDocumentStream)stream).fiscalDocument = response.getParam(0).trim();
                        }
                        // A non-numeric param 0 throws NumberFormatException, a subclass of
                        // IllegalArgumentException, which is swallowed and leaves receiptNumber at
                        // 0.
                        try {
                            ((FiscalDocumentStream)stream).receiptNumber = 
                                Integer.parseInt(response.getParam(0).trim());
                        } catch(IllegalArgumentException ex) {}
                    }
                }
            }
            success = true;
                        
        } catch (IOException e) {
            throw new PrintException("I/O error while printing line " + line, e);
        } finally {
            // Any failure, including PrintException and runtime exceptions, cancels the open
            // document; errors from the cancel are only logged so the original exception
            // propagates.
            if (!success) {
                try {
                    transport.sendMessage(new VikiTransport.Message(CMD_CANCEL_DOCUMENT));                    
                } catch (Exception e) {
                    logger.warn("Emergency printing cancellation error", e);
                }
            }
        }
    }



    @Override
    synchronized public PrinterStatus getStatus() {
        // port belongs to SerialDevice; null means the device is not open and no exchange is
        // attempted.
        if (port == null) {
            return PrinterStatus.ioError;
        }
        try {
            VikiTransport.Message response = transport.sendMessage(new VikiTransport.Message(CMD_GET_STATUS));
            if (!response.isOk() || response.getParamsCount() != 3) {
                return PrinterStatus.ioError;
            }
            // A non-zero error code in param 0 is reported as hardwareError before any flag is
            // examined.
            if (!response.getParam(0).equals("0")) {
                return PrinterStatus.hardwareError;
            }
            int statusFlags = 0;
            try {
                statusFlags = Integer.parseInt(response.getParam(1));
            } catch (NumberFormatException e) {
                return PrinterStatus.hardwareError;                
            }
            // Bit 1 means the device session is not started; a failed startJob turns the status
            // into hardwareError.
            if ((statusFlags & 1) != 0) {
                if (!startJob()) {
                    return PrinterStatus.hardwareError;
                }
            }
            // The shift flags are stored before the fiscal check, so isShiftOpen and
            // isShiftExpired reflect this query even when the method returns early.
            shiftExpired = (statusFlags & 8) != 0; 
            shiftOpened = (statusFlags & 4) != 0; 
            // In fiscal mode a shift that is expired or not open blocks printing: flags 0 or 12
            // return shiftExpired, flags 4 continues; in non-fiscal mode shift state is ignored.
            if ((statusFlags & 8) != 0 || (statusFlags & 4) == 0) { 
                if (printerSettings.getFiscal() == Boolean.TRUE) {
                    return PrinterStatus.shiftExpired;
                }
            }
            
            // Second stage: the printer's own flag word, which must be parsed before ok can be
            // returned.
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_PRINTER_STATUS));
            if (!response.isOk() || response.getParamsCount() < 1) {
                return PrinterStatus.ioError;
            }
            int printerFlags = 0;
            try {
                printerFlags = Integer.parseInt(response.getParam(0));
            } catch (NumberFormatException e) {
                return PrinterStatus.hardwareError;
            }
            // Bits 2 and 4 mean paper trouble, so 2, 4 and 6 return outOfPaper; any other non-zero
            // value, e.g. 1 or 8, is logged in hex as hardwareError.
            if ((printerFlags & 6) != 0) { 
                return PrinterStatus.outOfPaper;
            } 
            if (printerFlags != 0) {
                Main.logger.warn("VikiPrint printer error. Code: 0x{}", Integer.toHexString(printerFlags));
                return PrinterStatus.hardwareError;
            }            
            
        } catch(IOException e) {
            return PrinterStatus.ioError;
        }
        return PrinterStatus.ok;
    }

    
    
    
    @Override
    public boolean supportsPreloadedImages() {
        return false;
    }

    @Override
    synchronized public void clearUploadedImages() throws IOException {
    }

    @Override
    synchronized public int uploadImage(BufferedImage image) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    

    @Override
    synchronized public boolean isShiftOpen() {
        // Reflects the last getStatus call, not the result of openShift or printZReport.
        return shiftOpened;
    }

    @Override
    synchronized public void openShift() throws PrintException {
        try {
            // The shift is opened under cashierName, so setCashierName must be called first to
            // avoid a null field.
            VikiTransport.Message response = transport.sendMessage(new VikiTransport.Message(CMD_OPEN_SHIFT, cashierName));
            if (!response.isOk()) {
                throw new PrintException("Shift open error, code: " + Integer.toHexString(response.getResponseCode()));
            }
            response = transport.sendMessage(new VikiTransport.Message(CMD_GET_REGISTERS, "1"));
            if (!response.isOk() || response.getParamsCount() < 2) {
                throw new PrintException("Couldn't get shift number. Error code: " 
                                    + Integer.toHexString(response.getResponseCode()));
            }
            // The shift number is read back from register "1" so getFiscalShiftNumber is correct
            // without another detection pass.
            fiscalShiftNumber = Integer.parseInt(response.getParam(1));
        } catch(IOException ex) {
            throw new PrintException("Shift open error", ex);
        }
    }

    @Override
    synchronized public void printZReport() throws PrintException {
        try {
            VikiTransport.Message response = transport.sendMessage(new VikiTransport.Message(CMD_PRINT_Z_REPORT, cashierName, "1"));
            if (!response.isOk()) {
                throw new PrintException("Z-report print error, code: " 
                                    + Integer.toHexString(response.getResponseCode()));
            }
            // The shift number is cleared after a successful Z-report; shiftOpened changes only on
            // the next getStatus.
            fiscalShiftNumber = null;
        } catch(IOException ex) {
            throw new PrintException("Z-report print error", ex);
        }
        
    }

    @Override
    synchronized public void printXReport() throws PrintException {
        try {
            VikiTransport.Message response = transport.sendMessage(new VikiTransport.Message(CMD_PRINT_X_REPORT, cashierName));
            if (!response.isOk()) {
                throw new PrintException("X-report print error, code: " 
                                    + Integer.toHexString(response.getResponseCode()));
            }
        } catch(IOException ex) {
            throw new PrintException("X-report print error", ex);
        }
    }




    @Override
    synchronized public boolean isShiftExpired() {
        // Expiry is reported only in fiscal mode; otherwise it is false whatever the device flags
        // say.
        if (printerSettings.getFiscal() == Boolean.TRUE) {
            return shiftExpired;
        }
        return false;
    }



    @Override
    synchronized public PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal acceptedAmount,
            Currency currency, PaymentType payType, FiscalReceipt receipt) throws PrintException {
        // Builds a sale stream whose payment uses acceptedAmount and payType, and whose items and
        // discount come from receipt.
        return new FiscalDocumentStream(acceptedAmount, currency, payType, receipt);
    }
    
    @Override
    public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal refundAmount, Currency currency, 
            PaymentType paymentType, FiscalReceipt receipt) {
        // Same as a sale stream except for the document type in the open command.
        return new RefundDocumentStream(refundAmount, currency, paymentType, receipt);
    } 

    
    /**
     * Changes only the document type sent with the open command: "3" here, "2" for sales, "1" for
     * plain documents.
     */
    protected class RefundDocumentStream extends FiscalDocumentStream {
        
        public RefundDocumentStream(BigDecimal refundAmount, Currency currency, PaymentType payType, FiscalReceipt receipt) {
            super(refundAmount, currency, payType, receipt);
        }

        /**
         * Runs inside the DocumentStream constructor, so it must not read instance fields, which
         * are still unset at that point.
         */
        @Override
        protected String getDocumentType() {
            return Integer.toString(3);
        }

    }

    /**
     * Adds item, discount, payment and close commands to the base queue; commands go out in call
     * order, so printGoods, then closeReceipt, then closeDocument must be called before
     * printDocument.
     */
    protected class FiscalDocumentStream extends DocumentStream implements PrinterFiscalStream {
        
        protected BigDecimal acceptedAmount;
        protected Currency currency;
        /**
         * fiscalDocument, fiscalSign and receiptNumber are filled by printDocument from the close
         * reply and are empty until it succeeds.
         */
        private String fiscalDocument;
        private String fiscalSign;
        private int receiptNumber;
        private FiscalReceipt receipt;
        private PaymentType payType;
        private boolean receiptOpened;
        
        public FiscalDocumentStream(BigDecimal acceptedAmount, Currency currency, PaymentType payType, FiscalReceipt receipt) {
            super();
            this.acceptedAmount = acceptedAmount;
            this.currency = currency;
            this.receipt = receipt;
            this.payType = payType;
        }

        @Override
        public void openReceipt() {
            receiptOpened = true;
        }

        @Override
        public void closeReceipt() {
            // A receipt-level discount is preceded by a subtotal command so it applies to the
            // whole receipt.
            if (receipt.getDiscount() != null) {
                receiptMessages.add(new VikiTransport.Message(CMD_SUBTOTALS));
                receiptMessages.add(createDiscountMessage(receipt.getDiscount()));
            }
            // Cash is sent as "0" and every other payment type as "1", with the accepted amount
            // formatted to two decimals.
            receiptMessages.add(new VikiTransport.Message(CMD_PAY, 
                payType == PaymentType.cash ? "0" : "1",
                formatMoney(acceptedAmount)));
            receiptOpened = false;
        }

        @Override
        public void printGoods() {
            for (SaleItem item : receipt.getItems()) {
                // Names are cut to 224 characters; quantity goes out with three decimals (1.5
                // gives "1.500"), price with two, plus the item's tax code.
                receiptMessages.add(new VikiTransport.Message(CMD_ADD_ITEM, 
                        item.getName().length() > 224 ? item.getName().substring(0, 224) : item.getName(), "", 
                        formatQuantity(item.getQuantity().doubleValue()), 
                        formatMoney(item.getPrice()), 
                        Integer.toString(item.getTaxCode()), "", "", "0", "", "0"));
                if (item.getDiscount() != null) {
                    
                }
            }
        }
        
        /**
         * Percent discounts take precedence over amounts, and negative values become surcharges of
         * the absolute value: percents -7.5 truncate to -7 and send a surcharge of "7"; amount -50
         * sends "50.00". The second field is "0" for percent and "1" for amount.
         */
        protected VikiTransport.Message createDiscountMessage(Discount d) {
            if (d.getPercents() != null) {
                if (d.getPercents().intValue() < 0) {
                    return new VikiTransport.Message(CMD_SURCHARGE, "0", 
                        "", Integer.toString(-d.getPercents().intValue()));
                } 
                return new VikiTransport.Message(CMD_DISCOUNT, "0", 
                    "", Integer.toString(d.getPercents().intValue()));
            } else {
                if (d.getAmount().compareTo(BigDecimal.ZERO) < 0) {
                    return new VikiTransport.Message(CMD_SURCHARGE, "1", 
                        "", formatMoney(d.getAmount().negate()));
                }
                return new VikiTransport.Message(CMD_DISCOUNT, "1", 
                    "", formatMoney(d.getAmount()));
            }
        }

        @Override
        public void closeDocument() {
            // Unlike the base stream, no paper cut is queued before the close command; five line
            // feeds follow it.
            receiptMessages.add(new VikiTransport.Message(CMD_CLOSE_DOCUMENT, "0", ""));
            for (int i = 0; i < 5; i ++) {
                receiptMessages.add(VikiTransport.Message.LINE_FEED);
            }
        }

        /**
         * Text lines are not queued in fiscal documents: print and startLine still buffer text,
         * but it is dropped here.
         */
        @Override
        public void endLine() {
        
        }

        @Override
        public void printImage(BufferedImage image) {
        
        }

        @Override
        public void printBarcode(String data, int height) {
        
        }

        @Override
        public void printQRCode(String data) {
        
        }

        @Override
        protected String getDocumentType() {
            return Integer.toString(2);
        }
        
        @Override
        public String getFiscalDocument() {
            return fiscalDocument;
        }

        @Override
        public String getFiscalSign() {
            return fiscalSign;
        }

        @Override
        public int getReceiptNumber() {
            return receiptNumber;
        }

    }
    
    
    /**
     * String.format follows the default locale, so a decimal comma is turned back into a dot, e.g.
     * "12,50" becomes "12.50"; BigDecimal is rounded half-up to two places.
     */
    private String formatMoney(BigDecimal amount) {
        return String.format("%.2f", amount).replace(',', '.');
    }
    
    /**
     * Same comma-to-dot handling for quantities with three decimals.
     */
    private String formatQuantity(double quantity) {
        return String.format("%.3f", quantity).replace(',', '.');
    }
    
    
    /**
     * Builds a plain document as a list of messages; the constructor queues the open command
     * first, and closeDocument appends the cut, close and feeds.
     */
    protected class DocumentStream implements PrinterStream {
       
        /**
         * Holds the text of the current line between startLine and endLine; bigLineFont records
         * the size chosen by startLine.
         */
        protected StringBuilder printingLine;
        protected boolean bigLineFont;
        protected List<VikiTransport.Message> receiptMessages;    
        
        public DocumentStream() {
            receiptMessages = new ArrayList<>();
            printingLine = new StringBuilder();
            
            // The document type comes from the overridable getDocumentType, and cashierName is
            // captured when the stream is created, not when it is printed.
            receiptMessages.add(new VikiTransport.Message(CMD_OPEN_DOCUMENT, getDocumentType(), "1", cashierName, "1"));
        }
        
        protected String getDocumentType() {
            return Integer.toString(1);
        }
        
        @Override
        public void print(String text) {
            printingLine.append(text);
        }

        @Override
        public void turnBold(boolean on) {
        }

        @Override
        public void turnItalic(boolean on) {
        }

        @Override
        public void turnUnderline(boolean on) {
        }

        @Override
        public void startLine(boolean big) {
            printingLine.delete(0, printingLine.length());
            bigLineFont = big;
        }

        @Override
        public void endLine() {
            // An empty line becomes one space so blank lines still produce a print command.
            if (printingLine.length() == 0) {
                printingLine.append(' ');
            }
            // Text beyond the font width is cut: with 42 characters per line a big-font line keeps
            // 21, so a 30-character line loses 9.
            if (printingLine.length() > getLineWidth(bigLineFont)) {
                printingLine.delete(getLineWidth(bigLineFont), printingLine.length());
            }
            // The flag word is 1 for normal text and 1 | 0x30 = 49 for big text.
            receiptMessages.add(new VikiTransport.Message(CMD_PRINT_LINE, printingLine.toString(), 
                                        Integer.toString(1 | (bigLineFont ? 0x30 : 0x0))));
        }

        @Override
        public int getLineWidth(boolean bigFont) {
            // Big font halves the width with integer division: 59 gives 29, 42 gives 21.
            return bigFont ? charsInLine / 2 : charsInLine;
        }

        @Override
        public void printImage(BufferedImage image) {
            // Rows are concatenated into one buffer; width is bytes per row times 8 and height is
            // the row count, e.g. 100 rows of 40 bytes send "320" and "100".
            byte[][] imageBytes = PrintManager.imageToBytes(image, pixelsPerLine);
            ByteArrayOutputStream plainBuffer = new ByteArrayOutputStream();
            for (byte[] line : imageBytes) {
                try {
                    // ByteArrayOutputStream does not fail on write, so the declared IOException
                    // can be ignored.
                    plainBuffer.write(line);
                } catch (IOException e) {
                }
            }
            receiptMessages.add(new VikiTransport.Message(CMD_PRINT_IMAGE, 
                    plainBuffer.toByteArray(),  
                    Integer.toString(imageBytes[0].length * 8), Integer.toString(imageBytes.length), "1"));
        }
        
        @Override
        public void printPreloadedImage(int index, int width) {
        }

        @Override
        public void printBarcode(String data, int height) {
            // Height is scaled by 15 pixel rows per unit, so height 4 gives a 60-row Code 128
            // bitmap across the full pixel width.
            byte[][] code = PrintManager.createCode128(data, pixelsPerLine, height * 15);
            ByteArrayOutputStream plainBuffer = new ByteArrayOutputStream();
            for (byte[] line : code) {
                try {
                    plainBuffer.write(line);
                } catch (IOException e) {
                }
            }
            receiptMessages.add(new VikiTransport.Message(CMD_PRINT_IMAGE, 
                    plainBuffer.toByteArray(), 
                    Integer.toString(code[0].length * 8), Integer.toString(code.length), "1"));
        }

        @Override
        public void printQRCode(String data) {
            // The QR code is drawn in a square three quarters of the line width: 384 pixels on
            // 512, 240 on 320.
            byte[][] qrBytes = PrintManager.createQRCode(data, pixelsPerLine * 3 / 4, pixelsPerLine * 3 / 4);
            ByteArrayOutputStream plainBuffer = new ByteArrayOutputStream();
            for (byte[] line : qrBytes) {
                try {
                    plainBuffer.write(line);
                } catch (IOException e) {
                }
            }            
            receiptMessages.add(new VikiTransport.Message(CMD_PRINT_IMAGE, 
                    plainBuffer.toByteArray(),
                    Integer.toString(qrBytes[0].length * 8), Integer.toString(qrBytes.length), "1"));
        }

        @Override
        public void openCashBox() {
            // Queued without arguments, unlike the driver's immediate openCashBox, which passes
            // "150" and "0".
            receiptMessages.add(new VikiTransport.Message(CMD_OPEN_CASHBOX));
        }
        
        @Override
        public void closeDocument() {
            
            // The cut is queued before the close command, followed by five line feeds.
            receiptMessages.add(new VikiTransport.Message(CMD_PAPER_CUT));
            
            receiptMessages.add(new VikiTransport.Message(CMD_CLOSE_DOCUMENT, "0", ""));
            for (int i = 0; i < 5; i ++) {
                receiptMessages.add(VikiTransport.Message.LINE_FEED);
            }
        }

    }




    
    /**
     * Inner class, so it reads and edits the enclosing driver's printerSettings, which may be
     * null.
     */
    public class VikiConfigPanel extends DeviceConfigPanel {

        private JCheckBox checkFiscalMode;
        private DeviceConfigPanel serialPanel;
        private KkmServerPanel sharingPanel;
        
        public VikiConfigPanel(DeviceConfigPanel serialPanel) {
            super(new MigLayout("ins 0, fillx"));
            this.serialPanel = serialPanel;
            checkFiscalMode = new JCheckBox(Configurator.getString("captions.fiscal_mode"));
            add(checkFiscalMode, "wrap 20");
            // Fiscal mode is selected by default when there are no settings or the fiscal flag is
            // unset.
            if (printerSettings != null && printerSettings.getFiscal() != null) {
                checkFiscalMode.setSelected(printerSettings.getFiscal());
            } else {
                checkFiscalMode.setSelected(true);
            }
            add(serialPanel, "spanx 3, wrap, growx");           
            sharingPanel = new KkmServerPanel(printerSettings);
            add(sharingPanel, "spanx 3, wrap, growx");           
        }                

        @Override
        public void applyDetectedSettings(Object config) {
            serialPanel.applyDetectedSettings(config);
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            XmlSerialSettings serial = new XmlSerialSettings();
            // Serial values go into a fresh XmlSerialSettings that replaces the printer's existing
            // serial settings.
            serialPanel.saveChanges(serial);
            XmlPrinter xmlPrinter = (XmlPrinter) config;            
            xmlPrinter.setSerialSettings(serial);
            // Serial settings and the fiscal flag are written before the currency check, so a
            // rejected save has already changed xmlPrinter, while the sharing settings are saved
            // only after the check passes.
            xmlPrinter.setFiscal(checkFiscalMode.isSelected());
            // Fiscal mode is accepted only when the shop currency is "RUB".
            if (checkFiscalMode.isSelected() && !"RUB".equals(ShopConfigPanel.shopCurrency)) {
                throw new ConfigurationException(Configurator.getString("msg.fiscal_currency_not_supported"));
            }
            sharingPanel.saveChanged(xmlPrinter);
        }

    }


    
    
}
