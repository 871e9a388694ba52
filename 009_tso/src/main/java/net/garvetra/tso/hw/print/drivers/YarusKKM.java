/*
 * Drives a serial receipt printer by building YarusTransport messages and sending them through a
 * transport that detectDevice creates. detectDevice must run first: open, getStatus, printing and
 * report calls all use the transport and the DeviceModel it sets. Printing has two phases. The
 * stream classes only queue Message objects, and printDocument later sends the queue in order,
 * resending on reply code 0x50 and copying numbers from some replies back into a fiscal stream.
 * getStatus polls the device, refreshes the shared shift flags and shift number, and gates
 * printDocument. Reports, shift opening and image upload send their commands directly.
 */
package net.garvetra.tso.hw.print.drivers;

import gnu.io.SerialPort;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.app.KkmServerPanel;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.ConfigurableDevice;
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
import net.garvetra.tso.hw.print.drivers.impl.YarusTransport;
import net.garvetra.tso.hw.print.drivers.impl.YarusTransport.Message;

public class YarusKKM extends SerialDevice implements PrintDriver, FiscalPrinter, ConfigurableDevice, YarusAndShtrihCommands {

    /**
     * Single-byte encoding, so each char of text becomes exactly one byte. endLine relies on this
     * when it uses the char count of its buffer as a byte count.
     */
    public static final Charset CHARSET = Charset.forName("cp1251");
    public static final int MAX_LINE_LENGTH_SM = 40;
    /**
     * Minimum byte length of the zero-padded text field that endLine sends, even for models with
     * fewer chars per line.
     */
    public static final int MIN_PROTOCOL_TEXT_LEN = 40;
    protected YarusTransport transport;
    protected byte[] operatorPassword = new byte[]{30, 0, 0, 0};
    protected byte[] adminPassword = new byte[]{30, 0, 0, 0};
    protected boolean shitOpened;
    /**
     * shitOpened and shiftExpired hold the results of the last getStatus call. isShiftOpen
     * refreshes them first; isShiftExpired does not.
     */
    protected boolean shiftExpired;
    /**
     * Row index in device memory that the next uploaded image row is written to. uploadImage
     * advances it by one per row, and clearUploadedImages sets it back to 0.
     */
    private int lastImagePreloadLine = 1;

    /**
     * Per-model capabilities, looked up by the numeric model id in the detection reply.
     * Constructor arguments are id, cutter, image printing, image preload, chars per line and
     * image width in dots; the fields are assigned by name, not in argument order.
     */
    public enum DeviceModel {
        UNKNOWN(-1, false, false, false, 32, 384),
        SHTRIH_FR_F(0, true, true, true, 32, 384),
        SHTRIH_FR_F_KZ(1, true, true, true, 32, 384),
        ELVES_MINI_FR_F(2, true, true, true, 32, 384),
        FELIKS_R_F(3, true, true, true, 32, 384),
        SHTRIH_FR_K(4, true, true, false, 32, 384),
        SHTRIH_950K(5, true, false, false, 32, 384),
        ELVES_FR_K(6, false, true, false, 32, 384),
        SHTRIH_MINI_FR_K(7, true, true, false, 32, 384),
        SHTRIH_FR_F_BY(8, true, true, true, 32, 384),
        SHTRIH_COMBO_FR_K(9, true, true, true, 32, 384),
        SHTRIH_POS_F(10, true, true, true, 32, 384),
        SHTRIH_905K_V2(11, true, true, true, 32, 384),
        SHTRIH_COMBO_FR_K_V2(12, true, true, true, 32, 384),
        SHTRIH_MINI_FR_K_V2(14, true, true, false, 32, 384),
        SHTRIH_KIOSK_FR_K(244, true, false, false, 32, 384),
        SHTRIH_M_FR_K(250, true, true, true, 32, 384),
        SHTRIH_LIGHT_FR_K(252, true, true, true, 32, 384),
        ASPD_SHTRIH_LIGHT(240, true, true, true, 32, 384),
        NCR_001K(17, true, true, true, 32, 384),
        SURE_PRINT_BK(18, true, false, false, 32, 384),
        SHTRIH_LIGHTPOS_K(251, true, true, true, 32, 384),
        SHTRIH_M_FR_K_57mm(249, true, true, true, 32, 384),
        SHTRIH_M_2F(51, true, true, true, 50, 576),
        MSTAR(0x0100, true, true, true, 40, 480);

        private int modelId;
        private boolean hasCutter;
        private boolean imagePreload;
        private boolean printImage;
        private int charsInLine;
        private int printImageWidth;

        DeviceModel(int modelId, boolean hasCutter, boolean printImage, boolean imagePreload, int charsInLine, int printImageWidth) {
            this.modelId = modelId;
            this.hasCutter = hasCutter;
            this.imagePreload = imagePreload;
            this.printImage = printImage;
            this.charsInLine = charsInLine;
            this.printImageWidth = printImageWidth;
        }

        /**
         * Linear search over the constants. An id that no constant lists, such as 13, yields
         * UNKNOWN; 51 yields the model with 50 chars per line and 576 dots.
         */
        public static DeviceModel fromModelId(int modelId) {
            for (DeviceModel m : values()) {
                if (m.modelId == modelId) {
                    return m;
                }
            }
            return UNKNOWN;
        }

        public boolean isHasCutter() {
            return hasCutter;
        }
    }

    @Override
    public PrinterResolution getResolution() {
        return PrinterResolution.HIGH;
    }

    private XmlPrinter printerSettings;
    private String deviceString;
    private DeviceModel deviceModel;
    private List<ImageLines> preloadedImages = new ArrayList<>();

    public YarusKKM(XmlPrinter printerSettings) {
        super(printerSettings == null ? null : printerSettings.getSerialSettings());
        this.printerSettings = printerSettings;
    }

    /**
     * Serial parameters offered to SerialDevice for this printer: eight data bits, no parity, one
     * stop bit, no flow control, and six candidate baud rates.
     */
    @Override
    protected int[] getCommonBaudRates() {
        return new int[]{4800, 115200, 57600, 38400, 19200, 9600};
    }

    @Override
    protected int[] getCommonDataBits() {
        return new int[]{8};
    }

    @Override
    protected XmlSerialSettings.Parity[] getCommonParities() {
        return new XmlSerialSettings.Parity[]{XmlSerialSettings.Parity.none};
    }

    @Override
    protected XmlSerialSettings.StopBits[] getCommonStopBits() {
        return new XmlSerialSettings.StopBits[]{XmlSerialSettings.StopBits.one};
    }


    @Override
    protected XmlSerialSettings.FlowControl getCommonFlowControl() {
        return XmlSerialSettings.FlowControl.none;
    }


    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new YarusConfigPanel(super.getConfigPanel());
    }

    @Override
    public boolean requiresZReportPrinting() {
        return true;
    }


    @Override
    public void setPosInfo(int id, String address) {
    }

    /**
     * Sends the name twice with two different address blocks, using the admin password. Transport
     * failures are only logged, so a caller never learns whether the name was stored.
     */
    @Override
    public void setCashierName(String name) {
        try {
            Message setCashierNameResponse = transport.sendMessage(new Message(30, adminPassword, new byte[]{2, 1, 0, 2},
                    name.getBytes(CHARSET)));
            checkResponse(setCashierNameResponse, 1);
            setCashierNameResponse = transport.sendMessage(new Message(30, adminPassword, new byte[]{2, 30, 0, 2},
                    name.getBytes(CHARSET)));
            checkResponse(setCashierNameResponse, 1);
        } catch (IOException e) {
            logger.warn("Error setting cashier name", e);
        }
    }

    @Override
    public void openCashBox() {

    }

    private String productionNumber;
    private String registryNumber;
    private String inn;
    /**
     * Inclusive range of device-memory rows holding one uploaded image, as numbered during upload.
     * Its position in preloadedImages is the index that uploadImage returns.
     */
    private static class ImageLines {
        private int firstLine;
        private int lastLine;

        public ImageLines(int firstLine, int lastLine) {
            this.firstLine = firstLine;
            this.lastLine = lastLine;
        }
    }

    @Override
    public String getFiscalNumber() {
        return productionNumber;
    }

    @Override
    public String getRegistryNumber() {
        return registryNumber;
    }

    @Override
    public String getINN() {
        return inn;
    }

    /**
     * Returns the value that the last successful getStatus read. It is null before any status call
     * and while the device reports no open shift.
     */
    @Override
    public Integer getFiscalShiftNumber() {
        return this.shiftNumber;
    }

    /**
     * Replaces any previous transport with one bound to the given port. It then asks for the
     * device description, which sets deviceModel and deviceString. A recognised model also loads
     * the registry and production numbers. Returns false only when an IOException occurs.
     */
    @Override
    public boolean detectDevice(SerialPort port) {
        transport = new YarusTransport(port);
        try {
            Message resp = transport.sendMessage(new Message(0xfc));
            // Bytes from offset 7 to the end hold the description text; byte 5, read unsigned, is
            // the model id.
            deviceString = new String(resp.getData(), 7, resp.getData().length - 7, CHARSET);
            int modelId = resp.getData()[5] & 0xff;
            deviceModel = DeviceModel.fromModelId(modelId);
            // The description text overrides the numeric id, so a device whose string contains the
            // marker gets that model even if its id maps elsewhere.
            if (deviceString.contains("MSTAR")) {
                deviceModel = DeviceModel.MSTAR;
            }
            // An unrecognised model still counts as detected. It stays UNKNOWN, whose capability
            // flags are all false, and the number queries below are skipped.
            if (deviceModel == DeviceModel.UNKNOWN) {
                logger.warn("Unknown Shtrih-based printer: {}, model id {}", deviceString, resp.getData()[5] & 0xff);
                return true;
            }
            logger.info("Shtrih compatible device {} ({}) detected", deviceModel.name(), deviceString);

            resp = transport.sendMessage(new Message(31, operatorPassword, new byte[] {0x12, 0x01, 0x00, 0x03}));
            checkResponse(resp, 0x10);
            // Byte 0 of each reply is the status code that checkResponse reads, so the text starts
            // at offset 1. These strings use the platform default charset, not CHARSET.
            registryNumber = new String(resp.getData(), 1, resp.getData().length-1);

            resp = transport.sendMessage(new Message(31, operatorPassword, new byte[] {0x12, 0x01, 0x00, 0x04}));
            productionNumber = new String(resp.getData(), 1, resp.getData().length-1);

            // Only sent for its effect; the reply is not examined, and detection succeeds as long
            // as no IOException is raised.
            resp = transport.sendMessage(new Message(19, new byte[][] {operatorPassword}));
            return true;

        } catch (IOException e) {
            logger.debug("YARUS detection error", e);
        }
        return false;
    }

    @Override
    public String getModelName() {
        if (deviceString == null) {
            return "Yarus (undetected)";
        } else {
            return deviceString;
        }
    }

    /**
     * reset runs right after the port opens, so it depends on the transport that detectDevice
     * created.
     */
    @Override
    public synchronized void open() throws DeviceNotFoundException {
        super.open();
        reset();
    }

    /**
     * A reply shorter than 15 bytes, or one with a non-zero status byte, triggers the second
     * command. Errors are logged and swallowed, which lets open and printDocument's error path
     * continue.
     */
    protected void reset() {
        try {
            Message res = transport.sendMessage(new Message(16, new byte[][]{operatorPassword}));
            if (res.getData().length < 15 || res.getData()[0] != 0) {
                transport.sendMessage(new Message(136, new byte[][]{operatorPassword}));
            }
        } catch (IOException e) {
            logger.info("Error reseting printer", e);
        }
    }

    @Override
    public PrinterStream openDocument() {
        return new DocumentStream(deviceModel, operatorPassword);
    }

    /**
     * The stream must come from this driver's openDocument, openFiscalDocument or
     * openRefundDocument, because its message list is read through a cast to DocumentStream.
     * Messages go out one by one, and the first failure stops the rest.
     */
    @Override
    public synchronized void printDocument(PrinterStream stream) throws PrintException {
        // The status check runs first, so nothing is sent to a printer that is out of paper, in a
        // bad mode, or whose shift must be closed.
        switch (getStatus()) {
            case outOfPaper:
                throw new PrintException.OutOfPaper("No paper");
            case ok:
                break;
            default:
                throw new PrintException("Printer is not ready");
        }
        // 1-based position of the message being sent, reported in the PrintException so the
        // failing message can be located.
        int line = 0;
        try {
            for (Message m : ((DocumentStream) stream).messages) {
                line++;
                try {
                    Message resp;
                    // Counts down before every send. The first four 0x50 replies each wait 500 ms
                    // and resend; after the fifth send the counter is 0, and a fifth 0x50 reply
                    // throws. That makes at most five sends per message.
                    int resendCommand = 5;
                    while (true) {
                        resendCommand--;
                        resp = transport.sendMessage(m);
                        // Any non-zero code other than 0x50, including -1 for an empty reply,
                        // throws on the first occurrence without retrying.
                        int code = checkResponse(resp, 0);
                        if (code == 0) {
                            break;
                        }
                        // on code 0x50 wait and resend the command, up to 5 attempts
                        if (code == 0x50) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                // Interruption ends printing with an error, and the remaining
                                // messages are never sent.
                                throw new IOException("Interrupted while waiting to resend command", e);
                            }
                            if (resendCommand > 0) {
                                continue;
                            }
                        }
                        throw new IOException("Response code: " + Integer.toString(code, 16));
                    }
                    // The reply to the receipt-closing command carries the fiscal document number
                    // in bytes 6 to 9 and the fiscal sign in bytes 10 to 13. closeReceipt queues
                    // this command right before the one handled next.
                    if (m.getCommand() == 65349) {
                        checkResponse(resp, 14);
                        if (stream instanceof YarusKKM.FiscalDocumentStream) {
                            ((FiscalDocumentStream) stream).fiscalDocument = Long.toString(YarusTransport.bytesToLong(resp.getData(), 6, 4));
                            ((FiscalDocumentStream) stream).fiscalSign = Long.toString(YarusTransport.bytesToLong(resp.getData(), 10, 4));
                        }
                    } else if (m.getCommand() == 65344) {
                        // Bytes 4 and 5 of this reply give the receipt number stored in the fiscal
                        // stream.
                        checkResponse(resp, 6);
                        if (stream instanceof YarusKKM.FiscalDocumentStream) {
                            ((FiscalDocumentStream) stream).receiptNumber = (int) YarusTransport.bytesToLong(resp.getData(), 4, 2);
                        }
                    }
                } catch (IOException e) {
                    // Wraps the error with a dump of the failing message, so the outer handler
                    // reports both the line and its content.
                    throw new IOException("Line message dump: " + m.toString(), e);
                }
            }
        } catch (IOException e) {
            // Any failure puts the device through reset before the exception reaches the caller.
            reset();
            throw new PrintException("Error printing receipt, line " + line, e);
        }
    }

    /**
     * Returns false until detectDevice has set a model.
     */
    @Override
    public boolean hasCutter() {
        if (deviceModel == null) {
            return false;
        } else
            return deviceModel.hasCutter;
    }

    /**
     * Maps the status reply to a PrinterStatus, checking in this order: reply length, error byte,
     * mode, paper flags, submode. Along the way it updates the shift flags and shiftNumber. Any
     * IOException is reported as hardwareError.
     */
    @Override
    public synchronized PrinterStatus getStatus() {
        try {
            Message res = transport.sendMessage(new Message(16, new byte[][]{operatorPassword}));
            // Bytes 0 to 5 are read below, and 15 bytes is the minimum reply length accepted.
            if (res.getData().length < 15) {
                logger.warn("Error checking KKM status: incorrect reply");
                return PrinterStatus.hardwareError;
            }
            if (res.getData()[0] != 0) {
                logger.warn("Error checking KKM status, error code: {}", Integer.toHexString(res.getData()[0]));
                return PrinterStatus.hardwareError;
            }
            // Status flags are a 16-bit value with byte 2 as the low byte and byte 3 as the high
            // byte. For example, byte 2 = 0x10 and byte 3 = 0 give 0x10, which passes the paper
            // test below.
            int flags = (res.getData()[3] << 8) | (res.getData()[2] & 0xff);
            logger.debug("KKM status flags: {}", Integer.toHexString(flags));
            int mode = res.getData()[4] & 0xff;
            // Mode 8 always ends as hardwareError. When the follow-up reply's first byte is 0x58,
            // one more command is sent before returning.
            if (mode == 8) {
                res = transport.sendMessage(new Message(136, new byte[][]{operatorPassword}));
                if (res.getData()[0] == 0x58) {
                    transport.sendMessage(new Message(176, new byte[][]{operatorPassword}));
                }
                return PrinterStatus.hardwareError;
            } else {
                // These switch on deviceModel, so detectDevice must have set it; a switch on a
                // null enum throws NullPointerException.
                shitOpened = checkShiftOpenedStatus(mode);
                shiftExpired = checkShiftExpired(mode);
                // A missing settings object, or a missing fiscal flag, counts as fiscal mode. Only
                // an explicit false lets a closed or expired shift pass this check.
                if (checkShiftClosedOrExpired(mode) && (printerSettings == null || printerSettings.getFiscal() == null || printerSettings.getFiscal())) {
                    return PrinterStatus.shiftExpired;
                }
                // Out of paper only when both bits of mask 0x90 are clear. For example, 0x80 alone
                // passes.
                if ((flags & 0x90) == 0) {
                    return PrinterStatus.outOfPaper;
                }
                // Submode 3 gets an extra command first, and it still falls through to the
                // non-zero submode case below.
                int submode = res.getData()[5] & 0xff;
                logger.debug("KKM status subnode: {}", Integer.toHexString(submode));
                if (submode == 3) {
                    transport.sendMessage(new Message(176, new byte[][]{operatorPassword}));
                }
                if (submode != 0) {
                    // any non-zero submode is reported as a paper problem
                    return PrinterStatus.outOfPaper;
                }
                // Only reached when everything above is ok. Byte 1 equal to 1 means a shift number
                // is present in bytes 2 and 3; any other value clears shiftNumber to null.
                res = transport.sendMessage(new Message(65344, new byte[][]{adminPassword}));
                checkResponse(res, 6);
                if (res.getData()[1] == 1) {
                    shiftNumber = (int) YarusTransport.bytesToLong(res.getData(), 2, 2);
                } else {
                    shiftNumber = null;
                }
            }
        } catch (IOException e) {
            logger.warn("Error checking KKM status: " + e.getMessage(), e);
            return PrinterStatus.hardwareError;
        }

        return PrinterStatus.ok;
    }

    /**
     * One model also counts mode 4 as an open shift. The other models count mode 4 as closed or
     * expired in checkShiftClosedOrExpired instead, and mode 3 is expired for all.
     */
    protected boolean checkShiftOpenedStatus(int mode) {
        switch (deviceModel) {
            case MSTAR:
                return mode == 2 || mode == 4;
            default:
                return mode == 2;
        }
    }

    protected boolean checkShiftClosedOrExpired(int mode) {
        switch (deviceModel) {
            case MSTAR:
                return mode == 3;
            default:
                return mode == 3 || mode == 4;
        }
    }

    protected boolean checkShiftExpired(int mode) {
        return mode == 3;
    }

    @Override
    public boolean supportsPreloadedImages() {
        return deviceModel == null ? false : deviceModel.imagePreload;
    }

    /**
     * Only the local bookkeeping is reset, so the next upload starts writing at row 0 and earlier
     * indices become invalid.
     */
    @Override
    public void clearUploadedImages() throws IOException {
        lastImagePreloadLine = 0;
        preloadedImages.clear();
    }

    /**
     * Uploads image into printer memory, returns index of image (starting 0)
     */
    @Override
    public int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
        if (deviceModel == null || !deviceModel.imagePreload) {
            throw new UnsupportedOperationException("Images uploading not supported");
        }
        byte[][] bitmap = PrintManager.imageToBytes(image, 320);
        int nFirstLine = lastImagePreloadLine;
        for (byte[] line : bitmap) {
            line = PrintManager.centerBitmap(line, 320);
            PrintManager.mirrorByteBits(line);
            transport.sendMessage(new Message(196, operatorPassword, new byte[]{(byte) (lastImagePreloadLine & 0xff), (byte) (lastImagePreloadLine >> 8)}, line));
            lastImagePreloadLine++;
        }
        preloadedImages.add(new ImageLines(nFirstLine, lastImagePreloadLine - 1));
        return preloadedImages.size() - 1;
    }

    /**
     * Buffered reports come first, and their failure is only logged. The closing Z-report is then
     * retried every 500 ms for as long as the device answers 0x50, with no limit on attempts. An
     * interrupt ends the wait silently, with the interrupt flag restored.
     */
    @Override
    public synchronized void printZReport() throws PrintException {
        try {
            printBufferedZReports();
        } catch (IOException e) {
            logger.warn("Error printint buffered reports: " + e.getMessage(), e);
        }

        try {
            while (!printZReportWithClosing()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } catch (IOException e) {
            throw new PrintException("Error printint Z-report", e);
        }
    }

    /**
     * Any non-zero status becomes an IOException whose text gives the code as two hex digits, for
     * example "Code: 50H".
     */
    private void printBufferedZReports() throws IOException {
        Message reportResponse = transport.sendMessage(new Message(199, new byte[][]{adminPassword}));
        int code = checkResponse(reportResponse, 2);
        if (code != 0) {
            throw new IOException(String.format("Error printing buffered z-reports. Code: %02xH", code));
        }
    }

    /**
     * Returns false only for code 0x50; other non-zero codes throw, and 0 returns true.
     */
    private boolean printZReportWithClosing() throws IOException {
        Message reportResponse = transport.sendMessage(new Message(65, new byte[][]{adminPassword}));
        int code = checkResponse(reportResponse, 2);
        if (code == 0x50) {
            return false; // caller waits and retries
        }
        if (code != 0) {
            throw new IOException(String.format("Error printing z-report with shift closing. Code: %02xH", code));
        }
        return true;
    }

    @Override
    public void printXReport() throws PrintException {
        try {
            Message reportResponse = transport.sendMessage(new Message(64, new byte[][]{adminPassword}));
            int code = checkResponse(reportResponse, 2);
            if (code != 0) {
                throw new PrintException(String.format("Error printing z-report with shift closing. Code: %02xH", code));
            }
        } catch (IOException e) {
            throw new PrintException("X-report print error", e);
        }
    }

    @Override
    public synchronized void openShift() throws PrintException {
        try {
            Message openShiftResponse = transport.sendMessage(new Message(224, new byte[][]{operatorPassword}));
            int code = checkResponse(openShiftResponse, 1);
            if (code != 0) {
                throw new PrintException(String.format("Error opening shift. Code: %02xH", code));
            }
        } catch (IOException e) {
            throw new PrintException(e.getMessage(), e);
        }
    }

    /**
     * Calls getStatus only to refresh shitOpened; the returned PrinterStatus itself is discarded.
     */
    @Override
    public boolean isShiftOpen() {
        getStatus(); // updates status
        return shitOpened;
    }

    @Override
    public boolean isShiftExpired() {
        return shiftExpired;
    }

    protected Integer shiftNumber;

    /**
     * Returns true on success; every failure is thrown as a PrintException instead of returning
     * false.
     */
    @Override
    public synchronized boolean printZReportToBuffer() throws PrintException {
        try {
            Message reportResponse = transport.sendMessage(new Message(198, new byte[][]{operatorPassword}));
            int code = checkResponse(reportResponse, 2);
            if (code != 0) {
                throw new IOException(String.format("Error printing z-report to buffer. Code: %02xH", code));
            }
        } catch (IOException e) {
            throw new PrintException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * The stream only queues messages; nothing reaches the device until printDocument is called
     * with it.
     */
    @Override
    public PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal acceptedAmount, Currency currency, PaymentType payType, FiscalReceipt receipt) throws PrintException {
        return new FiscalDocumentStream(deviceModel, operatorPassword, payType, acceptedAmount, currency, receipt);
    }

    @Override
    public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal refundAmount, Currency currency, PaymentType paymentType, FiscalReceipt receipt) {
        return new RefundDocumentStream(deviceModel, operatorPassword, paymentType, refundAmount, currency, receipt);
    }

    /**
     * Returns the first reply byte as a signed value, so bytes 0x80 to 0xFF come back negative,
     * and an empty reply gives -1. A reply byte of 0xFF is therefore indistinguishable from an
     * empty reply.
     */
    protected int checkResponse(Message response, int len) {
        if (response.getData().length == 0) {
            return -1;
        }
        return response.getData()[0];
    }

    /**
     * Queues one message per output line or graphic instead of writing to the device. Text
     * accumulates in lineBuffer between startLine and endLine, and the resulting list is what
     * printDocument sends.
     */
    protected class DocumentStream implements PrinterStream {

        protected DeviceModel deviceModel;
        protected StringBuilder lineBuffer = new StringBuilder();
        protected List<Message> messages = new ArrayList<>();
        protected boolean big;
        protected byte[] operatorPassword;

        /**
         * On models that print images, the barcode is a single Code 39 bitmap row repeated 24
         * times per height unit. Without image support it queues a blank text line.
         */
        @Override
        public void printBarcode(String data, int height) {
            if (deviceModel.printImage) {
                // The bar width starts at 2 and the loop runs at most twice. If the row is wider
                // than printImageWidth it is rebuilt at width 1, and the width-1 row is kept even
                // if it is still too wide.
                int bw = 2;
                // Sent as 16 bits, low byte first. For example, height 2 gives 48 repeats, sent as
                // 48, 0.
                int repeats = 24 * height;
                byte[] line;
                do {
                    line = PrintManager.createCode39Line(data, bw);
                } while (--bw > 0 && line.length * 8 > deviceModel.printImageWidth);
                line = PrintManager.centerBitmap(line, deviceModel.printImageWidth);
                messages.add(new Message(197, operatorPassword, new byte[]{(byte) (repeats & 0xff), (byte) (repeats >> 8)}, line));
            } else {
                startLine(false);
                endLine();
            }
        }

        @Override
        public void printQRCode(String data) {
        }

        @Override
        public void openCashBox() {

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

        public DocumentStream(DeviceModel deviceModel, byte[] operatorPassword) {
            this.deviceModel = deviceModel;
            this.operatorPassword = operatorPassword;
        }

        /**
         * Line breaks are stripped, so a line only ends through endLine.
         */
        @Override
        public void print(String text) {
            lineBuffer.append(text.replaceAll("\r|\n", ""));
        }

        @Override
        public void closeDocument() {
            messages.add(new Message(41, operatorPassword, new byte[]{2, 5}));
            messages.add(new Message(37, operatorPassword, new byte[]{1}));
        }

        /**
         * Big text halves the width with integer division: 32 chars become 16, and 50 become 25.
         */
        @Override
        public int getLineWidth(boolean big) {
            if (big) {
                return deviceModel.charsInLine / 2;
            } else {
                return deviceModel.charsInLine;
            }
        }

        /**
         * The only place the buffer is cleared. Calling endLine twice without startLine queues the
         * same text twice.
         */
        @Override
        public void startLine(boolean big) {
            lineBuffer.delete(0, lineBuffer.length());
            this.big = big;
        }

        /**
         * Queues one text message and leaves the buffer unchanged.
         */
        @Override
        public void endLine() {
            // The array is zero-filled, so unused positions are sent as zero bytes. Its length is
            // 40 on a 32-char model and 50 on a 50-char model.
            byte[] padded = new byte[Math.max(MIN_PROTOCOL_TEXT_LEN, deviceModel.charsInLine)];

            // Text longer than the line width is cut off. For example, a big line of 20 chars on a
            // 32-char model copies 16 bytes into the 40-byte array.
            System.arraycopy(
                    lineBuffer.toString().getBytes(CHARSET), 0,
                    padded, 0,
                    Math.min(padded.length, Math.min(getLineWidth(big), lineBuffer.length()))
            );
            messages.add(new Message(
                    47,
                    operatorPassword,
                    new byte[]{2, getFontCode(big)},
                    padded
            ));
        }

        private byte getFontCode(boolean big) {
            return big ? (byte) 2 : (byte) 1;
        }

        /**
         * Without preload support it queues a blank line instead; an index at or beyond the list
         * size queues nothing. The stored row range is sent shifted up by one, so rows 0 to 9 go
         * out as 1 to 10, each value as 16 bits with the low byte first.
         */
        @Override
        public void printPreloadedImage(int index, int width) {
            if (!deviceModel.imagePreload) {
                startLine(false);
                endLine();
                return;
            }
            if (index >= preloadedImages.size()) {
                return;
            }
            int nFirst = preloadedImages.get(index).firstLine + 1;
            int nLast = preloadedImages.get(index).lastLine + 1;
            messages.add(new Message(195, operatorPassword,
                    new byte[]{(byte) (nFirst & 0xff), (byte) (nFirst >> 8), (byte) (nLast & 0xff), (byte) (nLast >> 8)}));
        }

        /**
         * Queues a blank text line in place of the image, like the fallbacks in printBarcode and
         * printPreloadedImage.
         */
        @Override
        public void printImage(BufferedImage image) {
            startLine(false);
            endLine();
        }
    }

    /**
     * Builds an attribute message: tag as 16 bits with the low byte first, then data length the
     * same way, then the data. For example, tag 1008 (0x03F0) with 12 bytes of data starts F0 03
     * 0C 00.
     */
    private Message getSetAttributeMessage(int tagId, byte[] data) {
        byte[] msgData = new byte[4 + data.length];
        msgData[0] = (byte) (tagId & 0xff);
        msgData[1] = (byte) (tagId >> 8);
        msgData[2] = (byte) (data.length & 0xff);
        msgData[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, msgData, 4, data.length);
        return new Message(65292, adminPassword, msgData);
    }

    /**
     * A fiscal stream whose receipt opens with argument 2 instead of 0, skips the payer attribute,
     * and marks each item with operation type 2.
     */
    protected class RefundDocumentStream extends FiscalDocumentStream {

        public RefundDocumentStream(DeviceModel deviceModel, byte[] operatorPassword, PaymentType payType, BigDecimal refundAmount, Currency currency, FiscalReceipt receipt) {
            super(deviceModel, operatorPassword, payType, refundAmount, currency, receipt);
        }

        @Override
        public void openReceipt() {
            messages.add(new Message(141, operatorPassword, new byte[]{2}));
        }

        @Override
        protected byte getGoodItemOperationType() {
            return 2;
        }
    }

    /**
     * Adds receipt content to the basic stream. openReceipt, printGoods and closeReceipt queue
     * fiscal commands. The fiscal document number, fiscal sign and receipt number stay unset until
     * printDocument parses the replies to the closing commands.
     */
    protected class FiscalDocumentStream extends DocumentStream implements PrinterFiscalStream {

        private BigDecimal acceptedAmount;
        private Currency currency;
        private FiscalPrinter.FiscalReceipt receipt;
        private PaymentType payType;
        private String fiscalDocument;
        private String fiscalSign;
        private int receiptNumber;

        public FiscalDocumentStream(DeviceModel deviceModel, byte[] operatorPassword, PaymentType payType, BigDecimal acceptedAmount, Currency currency, FiscalPrinter.FiscalReceipt receipt) {
            super(deviceModel, operatorPassword);
            this.acceptedAmount = acceptedAmount;
            this.currency = currency;
            this.receipt = receipt;
            this.payType = payType;
        }

        /**
         * A phone number takes precedence over an email address, and both go under the same tag.
         * The receipt must not be null.
         */
        @Override
        public void openReceipt() {
            messages.add(new Message(141, operatorPassword, new byte[]{0}));

            // set payer phone/email
            if (receipt.getPayerPhone() != null) {
                messages.add(getSetAttributeMessage(1008, receipt.getPayerPhone().getBytes(CHARSET)));
            } else if (receipt.getPayerEmail() != null) {
                messages.add(getSetAttributeMessage(1008, receipt.getPayerEmail().getBytes(CHARSET)));
            }
        }

        /**
         * The amount goes into the cash field or the card field according to payType; any other
         * payment type leaves both fields zero. The next two messages must stay in this order,
         * since printDocument reads the fiscal numbers and the receipt number from their replies.
         */
        @Override
        public void closeReceipt() {
            // register payment and close receipt
            byte[] cash = new byte[5];
            byte[] card = new byte[5];
            switch (payType) {
                case card:
                    // The unscaled value is sent as is, so the amount's scale sets the unit. For
                    // example, 123.45 is sent as 12345, while 123.4 with scale 1 is sent as 1234.
                    card = YarusTransport.longToFiveBytes(acceptedAmount.unscaledValue().longValue());
                    break;
                case cash:
                    cash = YarusTransport.longToFiveBytes(acceptedAmount.unscaledValue().longValue());
                    break;
                default:
                    break;
            }

            byte[] discount = new byte[2];
            messages.add(new Message(
                    65349,
                    adminPassword,
                    cash, card,
                    new byte[95],
                    discount,
                    new byte[4],
                    new byte[]{0},
                    new byte[]{0}));
            messages.add(new Message(65344, new byte[][]{adminPassword}));
        }

        /**
         * Returns operation (register) code for items, 1 = sale, 2 = refund
         */
        protected byte getGoodItemOperationType() {
            return 1;
        }

        /**
         * Queues one item message per receipt item. Each message carries a price with the per-unit
         * discount already taken off and a separate total discount field, all in the price's
         * scale.
         */
        @Override
        public void printGoods() {
            for (SaleItem item : receipt.getItems()) {
                // The name is cut to at most 200 encoded bytes.
                byte[] nameBytes = item.getName().getBytes(CHARSET);
                byte[] itemName = Arrays.copyOfRange(nameBytes, 0, Math.min(200, nameBytes.length));
                BigDecimal discountPerOneItem = BigDecimal.ZERO;
                BigDecimal totalDiscount = BigDecimal.ZERO;
                if (item.getDiscount() != null) {
                    // Only the integer part of the percentage is used. Division by 100 is always
                    // exact, so divide without a rounding mode cannot throw here.
                    if (item.getDiscount().getPercents() != null) {
                        // For example, price 10.00, quantity 3 and 15 percent give a total of
                        // 30.00, a per-unit discount of 1.50 and a total discount of 4.50. The
                        // message then carries quantity 3000, price 850 and discount 450.
                        BigDecimal total = item.getPrice().multiply(item.getQuantity()).setScale(item.getPrice().scale(), RoundingMode.HALF_EVEN);
                        discountPerOneItem = item.getPrice().multiply(new BigDecimal(item.getDiscount().getPercents().intValue())).divide(new BigDecimal(100));
                        // calculate total discount based on total price
                        totalDiscount = total.multiply(new BigDecimal(item.getDiscount().getPercents().intValue())).divide(new BigDecimal(100));
                    } else {
                        // A fixed amount is spread over the quantity and rounded half-even to the
                        // price's scale. For example, 1.00 over 3 units gives 0.33 per unit, while
                        // the total stays 1.00.
                        discountPerOneItem = item.getDiscount().getAmount().divide(item.getQuantity(), item.getPrice().scale(), RoundingMode.HALF_EVEN);
                        totalDiscount = item.getDiscount().getAmount();
                    }
                }
                // Bringing both values to the price's scale makes their unscaled values, and that
                // of the discounted price, use the same unit as the price. Quantity is sent in
                // thousandths: 0.5 becomes 500. A negative total goes negated into the surcharge
                // field instead. A tax code n above 0 becomes the single bit n-1, so code 3 gives
                // 0x04.
                discountPerOneItem = discountPerOneItem.setScale(item.getPrice().scale(), RoundingMode.HALF_EVEN);
                totalDiscount = totalDiscount.setScale(item.getPrice().scale(), RoundingMode.HALF_EVEN);
                messages.add(new Message(
                        65293,
                        adminPassword,
                        new byte[]{getGoodItemOperationType()},
                        YarusTransport.longToFiveBytes(Math.round(item.getQuantity().doubleValue() * 1000.0)),
                        YarusTransport.longToFiveBytes(item.getPrice().subtract(discountPerOneItem).unscaledValue().longValue()),
                        // discount
                        totalDiscount.compareTo(BigDecimal.ZERO) > 0 ? YarusTransport.longToFiveBytes(totalDiscount.unscaledValue().longValue()) : new byte[5],
                        // surcharge
                        totalDiscount.compareTo(BigDecimal.ZERO) < 0 ? YarusTransport.longToFiveBytes(totalDiscount.negate().unscaledValue().longValue()) : new byte[5],
                        // department
                        new byte[]{0},
                        // tax
                        new byte[]{(byte) (item.getTaxCode() == 0 ? 0 : 1 << (item.getTaxCode() - 1))},
                        new byte[5],
                        itemName,
                        new byte[1]
                ));
            }
        }

        /**
         * Replaces the base version, so a fiscal document queues only this final message and not
         * the one the base class adds first.
         */
        @Override
        public void closeDocument() {
            messages.add(new Message(37, operatorPassword, new byte[]{1}));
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
     * Settings panel: a fiscal-mode checkbox above the serial panel that getConfigPanel passes in,
     * followed by a sharing panel bound to the same settings object.
     */
    public class YarusConfigPanel extends DeviceConfigPanel {

        private JCheckBox checkFiscalMode;
        private DeviceConfigPanel serialPanel;
        private KkmServerPanel sharingPanel;

        public YarusConfigPanel(final DeviceConfigPanel serialPanel) {
            super(new MigLayout("ins 0, fillx"));
            this.serialPanel = serialPanel;

            checkFiscalMode = new JCheckBox(Configurator.getString("captions.fiscal_mode"));
            add(checkFiscalMode, "gapx 20, wrap 20, alignx right");

            // The checkbox starts selected unless the settings hold an explicit fiscal flag.
            if (printerSettings != null && printerSettings.getFiscal() != null) {
                checkFiscalMode.setSelected(printerSettings.getFiscal());
            } else {
                checkFiscalMode.setSelected(true);
            }

            add(serialPanel, "wrap, growx");

            sharingPanel = new KkmServerPanel(printerSettings);
            add(sharingPanel, "spanx 3, wrap, growx");

        }

        @Override
        public void applyDetectedSettings(Object config) {
            this.serialPanel.applyDetectedSettings(config);
        }

        /**
         * The config object must be an XmlPrinter. Serial settings and the fiscal flag are written
         * into it before the currency check. If that check throws, those changes stay in the
         * object, and the sharing panel data is not saved.
         */
        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            XmlSerialSettings serial = new XmlSerialSettings();
            this.serialPanel.saveChanges(serial);
            XmlPrinter xmlPrinter = (XmlPrinter) config;
            xmlPrinter.setSerialSettings(serial);
            xmlPrinter.setFiscal(checkFiscalMode.isSelected());

            if (checkFiscalMode.isSelected()) {
                // Only RUB currency supported for fiscal mode
                if (!"RUB".equals(ShopConfigPanel.shopCurrency)) {
                    throw new ConfigurationException(Configurator.getString("msg.fiscal_currency_not_supported"));
                }
            }
            // save sharing panel data
            sharingPanel.saveChanged(xmlPrinter);
        }
    }
}
