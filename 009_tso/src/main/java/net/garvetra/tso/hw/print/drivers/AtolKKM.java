/*
 * Drives a serial-attached fiscal cash register: it detects the model, keeps the device in the
 * right operating mode, and prints receipts, X/Z reports and images by exchanging command messages
 * through an AtolTransport. Document streams only queue messages. printDocument later sends the
 * queue in order, checks each answer, and copies fiscal data from register-read answers back into
 * the stream. Most device operations follow the same order: leave the current mode, enter a mode
 * with a password, send the command, validate with checkResponse, and usually return to
 * registration mode. The transport field is the shared channel: open and detectDevice create it,
 * close and the end of detection drop it, and every command method assumes it is set.
 */
package net.garvetra.tso.hw.print.drivers;

import gnu.io.SerialPort;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.app.KkmServerPanel;
import net.garvetra.tso.config.app.ShopConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPaper;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.core.BarcodeSystemPush;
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
import net.garvetra.tso.hw.print.drivers.impl.AtolTransport;
import net.garvetra.tso.hw.print.drivers.impl.AtolV2Transport;

/**
 * Combines the serial-port handling of SerialDevice with the print and fiscal interfaces. As the
 * transport's MessageReceiver it also gets messages that arrive outside any request, through
 * messageReceived.
 */
public class AtolKKM extends SerialDevice implements PrintDriver, FiscalPrinter, AtolTransport.MessageReceiver {

    /**
     * Every text sent to the device and the device name read back use this single-byte charset, so
     * a string's character count equals its encoded byte count; endLine and padCashierName rely on
     * that.
     */
    public static final Charset CHARSET = Charset.forName("cp866");

    /**
     * Command codes travel as the message's command byte; some are written as ASCII characters.
     * CMD_GENERAL_ANSWER and CMD_KKM_STATE_ANSWER are the answer codes checkResponse expects back.
     */
    protected static final int CMD_GET_DEVICE_TYPE = 0xA5;
    protected static final int CMD_BEEP = 'G';
    protected static final int CMD_GET_DEVICE_STATE = 'E';
    protected static final int CMD_LEAVE_MODE = 'H';
    protected static final int CMD_GENERAL_ANSWER = 'U';
    protected static final int CMD_KKM_STATE_ANSWER = 'D';
    protected static final int CMD_GET_KKM_STATE = '?';
    protected static final int CMD_ENTER_MODE = 'V';
    /**
     * enterMode tells checkResponse to tolerate this error code instead of throwing;
     * getCodeDescription maps it to the "shift longer than 24 hours" text.
     */
    protected static final int ERROR_CODE_SHIT_EXPIRED = 0x88;

    protected static final int CMD_OPEN_SHIFT = 0x9A;
    protected static final int CMD_PRINT_FIELD = 0x87;
    protected static final int CMD_PAPER_CUT = 'u';

    /**
     * Values passed to enterMode. The low nibble of the mode byte returned by getStatusCode
     * reports the active mode, so a value of 1 there means registration mode.
     */
    protected static final int MODE_REGISTER = 1;
    protected static final int MODE_XREPORTS = 2;
    protected static final int MODE_ZREPORTS = 3;
    protected static final int CMD_PRINT_ZREPORT = 'Z';
    protected static final int CMD_PRINT_XREPORT = 'g';
    protected static final int CMD_OPEN_RECEIPT = 0x92;
    protected static final int CMD_REGISTER = 'R';
    protected static final int CMD_REGISTER_ITEM = 230;
    protected static final int CMD_CLOSE_RECEIPT = 'J';        // Закрыть чек
    protected static final int CMD_GET_DEVICE_VERSION = 0x9D;
    protected static final int CMD_PRINT_BARCODE = 0xC1;    // Печать баркода
    protected static final int CMD_PRINT_LINE = 'L';            // Печатать строку
    protected static final int CMD_PRINT_IMAGE = 0x8E;
    protected static final int CMD_PRINT_CLICHE = 'l';   // Печатать штамп (логотип)
    protected static final int CMD_PRINT_ZBUFFER = 0xB5;
    protected static final int CMD_ENTER_ZBUFFER_MODE = 0xB4;
    protected static final int CMD_ANNULATE_RECEIPT = 'Y';
    protected static final int MODE_PROGRAMMING= 4;
    protected static final int COMMAND_CLEAR_IMAGES = 0x8A;
    protected static final int CMD_ADD_IMAGE_LINE = 0x8B;
    protected static final int CMD_CLOSE_IMAGE = 0x9E;
    protected static final int CMD_PRINT_LOADED_IMAGE = 0x8D;
    protected static final int CMD_OPEN_CASHBOX = 0x80;

    protected static final int CMD_REFUND = 'W';
    protected static final int CMD_CALC_RECEIPT = 0x99;

    protected static final int CMD_FN_REQ = 0xA4;
    protected static final int CMD_BARCODE_READ = 0xFE;
    protected static final int CMD_READ_REGISTER = 0x91;
    protected static final int CMD_READ_ATTRIBUTE = 0xE9;
    protected static final int CMD_WRITE_ATTRIBUTE = 0xE8;
    protected static final int CMD_WRITE_TABLE = 'P';

    /**
     * enterMode sends these as 4 BCD bytes. accessPassword goes to the transport itself,
     * cashierPassword is the default for enterMode, and adminPassword is used for the programming
     * and report modes.
     */
    protected int accessPassword = 0;
    protected int cashierPassword  = 1; // Касир
    protected int adminPassword = 30;   // Программист

    /**
     * Null until open or detectDevice creates it. detectDevice and close set it back to null, and
     * the command methods dereference it without a check.
     */
    protected AtolTransport transport;
    /**
     * Rewritten by every enterMode call: true only when the last enter-mode answer carried
     * ERROR_CODE_SHIT_EXPIRED.
     */
    protected boolean shiftExpired;
    /**
     * Zero means no width was configured, and openDocument then uses the model's default width.
     * The stream offset math compares this value with the byte length of an image row.
     */
    protected int paperWidth = 0;

    /**
     * Per-model layout limits, selected by the model code byte from the get-device-type answer.
     * The constructor takes arguments in a different order from the field declarations: code,
     * name, hasCutter, charsInLine, lineFeeds, memoryImageWidth, printImageWidth, canPrintImage,
     * defaultPaperWidth.
     */
    public enum DeviceModel {

        /**
         * Fallback for unrecognised codes: no cutter, 40 characters per line, one line feed, no
         * image memory and no image printing. For example, the row with code 20 has a cutter, 42
         * characters, one feed, 464 for both memory and print widths, can print images, and
         * defaults to 45.
         */
        Unknown(0, "Unknown", false, 40, 1, 0, 0, false, 45),
        Triumf_F(13, "Триум-Ф", false, 20, 1, 0, 0, false, 45),
        Felix_R_F(14, "ФЕЛИКС-Р Ф", false, 20, 1, 120, 120, false, 45),
        Felix_02K(15, "ФЕЛИКС-02К", false, 24, 1, 0, 0, false, 45),
        Mercury_140F(16, "Меркурий-140Ф АТОЛ", false, 40, 1, 0, 0, false, 45),
        Tornado(20, "ТОРНАДО", true, 42, 1, 464, 464, true, 45),
        Mercury_MS_K(23, "Меркурий MS-K", true, 42, 1, 0, 456, false, 45),
        Felix_R_K(24, "ФЕЛИКС-Р К", false, 30, 1, 0, 336, false, 45),
        Felix_3SK(27, "ФЕЛИКС-3СК", false, 30, 1, 0, 320, false, 45),
        FPrint_02K(30, "FPrint-02K", true, 24, 1, 0, 272, false, 45),
        FPrint_03K(31, "FPrint-03K", false, 30, 1, 0, 336, false, 45),
        FPrint_88K(32, "FPrint-88K", false, 42, 4, 0, 456, false, 64),
        FPrint_5200K(35, "FPrint-5200K", true, 34, 5, 0, 384, false, 45),
        PayPPU_700(38, "PayPPU-700K", true, 42, 0, 0, 456, false, 64),
        PayVKP_80K(41, "PayVKP-80K", true, 42, 0, 0, 456, false, 64),
        PayPPU_700K(45, "PayPPU-700K", true, 42, 0, 0, 456, false, 64),
        PayCTS_2000(46, "PayCTS-2000K", true, 52, 1, 0, 576, true, 64),
        FPrint_55K(47, "FPrint-55K", true, 34, 7, 384, 384, true, 45),
        FPrint_11PTK(51, "FPrint-11ПТК", false, 30, 3, 336, 336, true, 45),
        FPrint_22K(52, "FPrint-22K", true, 48, 7, 0, 528, true, 64),
        FPrint_77PTK(53, "FPrint-77ПТК", true, 48, 7, 584, 528, true, 64),
        Atol30F(61, "Атол 30Ф", false, 32, 3, 336, 336, false, 57),
        Atol11(67, "Атол 11Ф", false, 32, 3, 336, 336, false, 45),
        Kaznachey(76, "Казначей ФН", true, 57, 1, 576, 576, true, 64)
        ;

        private byte code;
        private String name;
        private int lineFeeds;
        private int memoryImageWidth;
        private int printImageWidth;
        private int charsInLine;
        private boolean canPrintImage;
        private int defaultPaperWidth;
        private boolean hasCutter;

        DeviceModel(int code, String name, boolean hasCutter, int charsInLine, int lineFeeds,
                int memoryImageWidth, int printImageWidth, boolean canPrintImage, int defaultPaperWidth) {
            // Stored as a byte so fromCode can compare it directly with the byte taken from the
            // device answer; every code listed is below 128, so none of them wraps.
            this.code = (byte) code;
            this.charsInLine = charsInLine;
            this.name = name;
            this.hasCutter = hasCutter;
            this.lineFeeds = lineFeeds;
            this.memoryImageWidth = memoryImageWidth;
            this.printImageWidth = printImageWidth;
            this.canPrintImage = canPrintImage;
            this.defaultPaperWidth = defaultPaperWidth;
        }

        /**
         * Linear search over all constants. An unmatched code returns Unknown rather than null, so
         * deviceModel is never null after a successful detection.
         */
        public static DeviceModel fromCode(byte code) {
            for (DeviceModel m : values())
                if (m.code == code)
                    return m;
            return Unknown;
        }

        public int getLineFeeds() {
            return lineFeeds;
        }

        public String getName() {
            return name;
        }

        public int getMemoryImageWidth() {
            return memoryImageWidth;
        }

        public int getDefaultPaperWidth() {
            return defaultPaperWidth;
        }

        public int getPrintImageWidth() {
            return printImageWidth;
        }

        /**
         * Upload support is derived from a non-zero memory width. For example, the row with code
         * 61 (336) supports upload and the row with code 30 (0) does not.
         */
        public boolean isImageUploadSupport() {
            return memoryImageWidth > 0;
        }

        /**
         * Kept separate from printImageWidth: printQRCode and printImage check this flag, while
         * printBarcode checks only printImageWidth.
         */
        public boolean isImagePrintSupport() {
            return canPrintImage;
        }

        public int getCharsInLine() {
            return charsInLine;
        }

    };

    /**
     * Set by detectDevice from the device-type answer. getModelName reports the device as
     * undetected until both this and deviceModel are set.
     */
    protected String deviceName;
    /**
     * Copied from the cutter settings in the constructor and handed only to streams created by
     * openDocument.
     */
    protected boolean totalCut;
    protected DeviceModel deviceModel;
    protected XmlPrinter printerSettings;
    /**
     * Filled by detectDevice from CMD_FN_REQ answers; each keeps its previous value when its
     * request returns a non-zero error code.
     */
    protected String registryNumber;
    protected String fiscalNumber;
    /**
     * Set from register 0x35 by getStatus and openShift. getStatus clears it to null before its
     * shift checks, and printZReport clears it on the "7.1" path.
     */
    protected Integer shiftNumber;
    protected String inn;

    @Override
    public PrinterResolution getResolution() {
        return PrinterResolution.HIGH;
    }

    public DeviceModel getModel() {
        return deviceModel;
    }

    @Override
    public String getFiscalNumber() {
        return fiscalNumber;
    }

    @Override
    public String getRegistryNumber() {
        return registryNumber;
    }

    @Override
    public String getINN() {
        return inn;
    }

    @Override
    public boolean requiresZReportPrinting() {
        return true;
    }

    @Override
    public Integer getFiscalShiftNumber() {
        return shiftNumber;
    }

    /**
     * A null settings object passes null serial settings to the base class and leaves totalCut
     * false and paperWidth 0. The paper width is taken only when it is positive, so 0 or a
     * negative value still means the model default.
     */
    public AtolKKM(XmlPrinter printerSettings) {
        super(printerSettings == null ? null : printerSettings.getSerialSettings());
        this.printerSettings = printerSettings;
        if (printerSettings != null) {
            if (printerSettings.getCutter() != null)
                totalCut = printerSettings.getCutter().isTotal();
            if (printerSettings.getPaper() != null && printerSettings.getPaper().getWidth() > 0) {
                paperWidth = printerSettings.getPaper().getWidth();
            }
        }
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new AtolConfigPanel(super.getConfigPanel());
    }

    @Override
    protected int[] getCommonBaudRates() {
        return new int[] {115200, 57600, 38400, 14400, 9600, 4800};
    }

    @Override
    protected int[] getCommonDataBits() {
        return new int[] {8};
    }

    @Override
    protected XmlSerialSettings.Parity[] getCommonParities() {
        return new XmlSerialSettings.Parity[] {XmlSerialSettings.Parity.none};
    }

    @Override
    protected XmlSerialSettings.StopBits[] getCommonStopBits() {
        return new XmlSerialSettings.StopBits[] {XmlSerialSettings.StopBits.one};
    }

    @Override
    protected XmlSerialSettings.FlowControl getCommonFlowControl() {
        return XmlSerialSettings.FlowControl.none;
    }

    @Override
    public void setPosInfo(int id, String address) {
    }

    /**
     * Writes the cashier name into a device table. It needs programming mode with the admin
     * password, and the finally block always leaves that mode. On an IOException the failure is
     * only logged and the transport is reset; nothing is rethrown, so the caller cannot tell
     * whether the write failed. Afterwards the device is in no mode, and printDocument re-enters
     * registration mode.
     */
    @Override
    public void setCashierName(String name) {
        try {
            try {
                leaveMode();
                enterMode(MODE_PROGRAMMING, adminPassword);
                AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(
                        CMD_WRITE_TABLE, new byte[][]{{3, 0, 1, 1, 0, 0, 0, 1}}));
                // The second write carries the 42-byte space-padded name built by padCashierName.
                response = transport.sendMessage(new AtolTransport.Message(CMD_WRITE_TABLE, new byte[]{3, 0, 1, 2}, padCashierName(name)));
            } finally {
                // Runs even when a table write fails. If leaveMode itself throws, that exception
                // also reaches the outer catch.
                leaveMode();
            }
        } catch (IOException e) {
            logger.warn("Error settings cashier name", e);
            try {
                // Resets the transport after a failed exchange; if the reset fails too, that
                // second error is only logged.
                transport.reset();
            } catch (IOException e1) {
                logger.warn("Error settings cashier name", e1);
            }
        }
    }

    /**
     * Stops the previous reader before replacing the transport so that two readers never consume
     * the same port. The new transport reports unsolicited messages to this object through
     * messageReceived. It is both assigned to the field and returned.
     */
    protected AtolTransport createTransport(SerialPort port, int password) throws IOException {
        if (transport != null)
            transport.stopReader();
        transport = new AtolV2Transport(port, password);
        transport.startReader(this);
        return transport;
    }

    /**
     * Probes a port in this order: device type, model support, firmware version, beep, fiscal and
     * registry numbers, then the cashier name. Any IOException makes the result false. The finally
     * block always stops and drops the transport, so detection leaves no reader running.
     */
    @Override
    public boolean detectDevice(SerialPort port) {
        try {
            this.transport = createTransport(port, accessPassword);
            AtolTransport.Message resp = transport.sendMessage(new AtolTransport.Message(CMD_GET_DEVICE_TYPE));
            // The name starts at byte 11 and the model code is byte 3, so answers shorter than 11
            // bytes are rejected before indexing.
            if (resp.getData().length < 11)
                throw new IOException("Invalid response on get device type, length < 11");
            deviceName = new String(resp.getData(), 11, resp.getData().length - 11, CHARSET);
            deviceModel = DeviceModel.fromCode(resp.getData()[3]);
            if (!checkDeviceTypeSupported(deviceModel)) {
                logger.debug("Device {} is not supported by this driver", deviceModel);
                return false;
            }
            AtolTransport.Message response = transport.sendMessage(new  AtolTransport.Message(CMD_GET_DEVICE_VERSION, new byte[][]{{1}}));
            checkResponse(response, CMD_GENERAL_ANSWER, 7, true);
            // Example: data bytes [2]=0x03, [3]=0x01, [5]=0x12, [6]=0x34, [4]=0x01 give
            // "3.01.1234. Lang code: 1". Byte 6 is masked to an int; the other bytes are formatted
            // as Byte, which %X prints unsigned.
            String versionString = String.format("%X.%02X.%02X%02X. Lang code: %x", response.getData()[2], response.getData()[3], response.getData()[5], (int)(response.getData()[6] & 0xff), response.getData()[4]);
            logger.info("ATOL family device '{}' found. KKM {}", deviceName, versionString);
            // The beep uses the two-argument sendMessage with false, and its answer is not
            // checked.
            transport.sendMessage(new AtolTransport.Message(CMD_BEEP), false);

            // On success the fiscal number is every answer byte from index 2 on, decoded with the
            // platform default charset rather than CHARSET.
            response = transport.sendMessage(new AtolTransport.Message(CMD_FN_REQ, new byte[][] {{0x31}}));
            if (response.getErrorCode() != 0)
                logger.warn("Couldn't get FN number");
            else
                fiscalNumber = new String(Arrays.copyOfRange(response.getData(), 2, response.getData().length));

            response = transport.sendMessage(new AtolTransport.Message(CMD_FN_REQ, new byte[][] {{0x43}}));
            if (response.getErrorCode() != 0)
                logger.warn("Couldn't get RN KKT number");
            else {
                // Registry number is bytes 19 to 34 (16 bytes) and INN is bytes 7 to 18 (12 bytes)
                // of the 0x43 answer. If the answer ends before byte 35, copyOfRange pads the
                // registry number with zero bytes.
                registryNumber = new String(Arrays.copyOfRange(response.getData(), 19, 35));
                logger.info("RN: {}", registryNumber);
                inn = new String(Arrays.copyOfRange(response.getData(), 7, 19));
                logger.info("INN: {}", inn);
            }
            // Runs while the detection transport is still open, because the finally block tears it
            // down only after this call returns.
            setCashierName("Кассир");
            return true;
        } catch (IOException e) {
            logger.debug("ATOL detection error", e);
            return false;
        } finally {
            if (transport != null) {
                transport.stopReader();
                transport = null;
            }
        }
    }

    /**
     * Builds the fixed 42-byte table field: spaces everywhere, then the encoded name copied to the
     * start. The character count is used as the byte count, which holds for this single-byte
     * charset, so the name must be at most 42 characters. Example: "Кассир" fills 6 bytes and
     * leaves 36 spaces.
     */
    private byte[] padCashierName(String cashierName) {
        byte[] result = new byte[42];
        Arrays.fill(result, (byte) 32); // Spaces
        System.arraycopy(cashierName.getBytes(CHARSET), 0, result, 0,
                cashierName.length());
        return result;
    }

    /**
     * Hook for subclasses. This base accepts every model, Unknown included.
     */
    protected boolean checkDeviceTypeSupported(DeviceModel model) {
        return true;
    }

    @Override
    public String getModelName() {
        // Once detected, the result is the name the device reported followed by the enum's display
        // name, separated by one space.
        if (deviceName == null || deviceModel == null)
            return "ATOL (undetected)";
        else
            return String.format("%s %s", deviceName, deviceModel.getName());
    }

    @Override
    public synchronized void close() {
        if (transport != null) {
            transport.stopReader();
            transport = null;
        }
        super.close();
    }

    @Override
    public boolean hasCutter() {
        // Returns false before detection, when no model is known yet.
        if (deviceModel == null)
            return false;
        return deviceModel.hasCutter;
    }

    @Override
    public synchronized void open() throws DeviceNotFoundException {
        super.open();
        try {
            this.transport = createTransport(port, accessPassword);
        } catch (IOException e) {
            throw new DeviceNotFoundException(e.getMessage(), e);
        }
        reset();
    }

    /**
     * Recovery sequence used after open and after print errors. It resets the transport and reads
     * the 30-byte state answer; if either of the low two bits of byte 22 is set, it annuls the
     * open receipt. It then leaves any non-zero mode and enters registration mode. The mode is
     * read again between those steps because leaving changes it. Example: mode 0x21 has low nibble
     * 1, so it leaves, reads 0, and enters 1. Errors are only logged.
     */
    protected void reset() {
        try {
            transport.reset();
            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_GET_KKM_STATE));
            // Passing null as the ignore list makes checkResponse skip the error-code check and
            // validate only the command and the exact 30-byte length.
            checkResponse(response, CMD_KKM_STATE_ANSWER, 30, true, null);
            if ((response.getData()[22] & 0x03) != 0) {
                annulateReceipt();
            }
            PrinterMode mode = getStatusCode();
            if ((mode.getMode() & 0x0f) != 0) {
                leaveMode();
            }

            mode = getStatusCode();
            if ((mode.getMode() & 0x0f) != 1) {
                enterMode(MODE_REGISTER);
            }

        } catch (IOException e) {
            logger.warn("Error reseting printer");
        }
    }

    protected void annulateReceipt() throws IOException {
        // Both annul and leave expect a general answer of exactly 3 bytes; a non-zero error code
        // throws AtolErrorException.
        AtolTransport.Message response;
        response = transport.sendMessage(new AtolTransport.Message(CMD_ANNULATE_RECEIPT));
        checkResponse(response, CMD_GENERAL_ANSWER, 3, true);
    }

    protected void leaveMode() throws IOException {
        AtolTransport.Message response;
        response = transport.sendMessage(new AtolTransport.Message(CMD_LEAVE_MODE));
        checkResponse(response, CMD_GENERAL_ANSWER, 3, true);
    }

    protected void enterMode(int mode) throws IOException {
        enterMode(mode, cashierPassword);
    }

    protected void enterMode(int mode, int password) throws IOException {
        // The password is sent as 4 BCD bytes after the single mode byte.
        byte psw[]  = AtolV2Transport.longToBCD(password, 4);

        AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_ENTER_MODE,
                new byte[] {(byte) mode}, psw));
        // The tolerated code returns early from checkResponse, before the length check. Every
        // other non-zero code throws. shiftExpired therefore ends up false after any successful
        // entry.
        int errorCode = checkResponse(response, CMD_GENERAL_ANSWER, 3, true, ERROR_CODE_SHIT_EXPIRED);
        shiftExpired = errorCode == ERROR_CODE_SHIT_EXPIRED;
    }

    protected PrinterMode getStatusCode() throws IOException {
        // Byte 1 of the answer is the mode and byte 2 the status code. They are sign-extended into
        // ints, so callers mask them with 0x0f, 0xff or the nibble shifts in flagToMode.
        AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_GET_DEVICE_STATE));
        checkResponse(response, CMD_GENERAL_ANSWER, 3, true, null);
        return new PrinterMode(response.getData()[1], response.getData()[2]);
    }

    /**
     * Validates an answer and returns either 0 or a tolerated error code. When command is 0, the
     * command and error checks are skipped. When ignoreErrorCodes is null, error codes are not
     * checked. When it is empty, any non-zero code throws AtolErrorException. A listed code is
     * returned before any length check. With strict the data length must equal len; otherwise it
     * must be at least len.
     */
    protected int checkResponse(AtolTransport.Message response, int command, int len, boolean strict, int... ignoreErrorCodes)
            throws IOException, AtolErrorException {
        if (command != 0) {
            if (response.getCommand() != command)
                throw new  IOException(String.format("Incorrect response from printer. Expected command %02X", command));
            if (ignoreErrorCodes != null && response.getErrorCode() != 0) {
                for (int code : ignoreErrorCodes)
                    if (code == response.getErrorCode())
                        return code;
                throw new AtolErrorException(response.getErrorCode());
            }
        }
        if (strict) {
            if (response.getData().length != len)
                throw new  IOException(String.format("Incorrect response length. Expected: %d byte(s)",  len));
        } else {
            if (response.getData().length < len)
                throw new  IOException(String.format("Incorrect response length. Expected not less %d byte(s)",  len));
        }
        return 0;
    }

    /**
     * Maps a device error code to the Russian text used as the AtolErrorException message. Labels
     * mix hex and decimal: 200 is 0xC8. Any unlisted code gets the generic unknown-error text.
     */
    private static String getCodeDescription(int errorCode) {
        switch (errorCode) {
            case 0x00: return "Ошибок нет";
            case 0x01: return "Контрольная лента обработана без ошибок";
            case 0x08: return "Неверная цена (сумма)";
            case 0x0a: return "Неверное количество";
            case 0x0b: return "Переполнение счетчика наличности";
            case 0x0c: return "Невозможно сторно последней операции";
            case 0x0d: return "Сторно по коду невозможно (в чеке зарегистрировано меньшее количество товаров с указанным кодом)";
            case 0x0e: return "Невозможен повтор последней операции";
            case 0x0f: return "Повторная скидка на операцию невозможна";
            case 0x10: return "Скидка/надбавка на предыдущую операцию невозможна";
            case 0x11: return "Неверный код товара";
            case 0x12: return "Неверный штрихкод товара";
            case 0x13: return "Неверный формат";
            case 0x14: return "Неверная длина";
            case 0x15: return "ККТ заблокирована в режиме ввода даты";
            case 0x16: return "Требуется подтверждение ввода даты";
            case 0x18: return "Нет больше данных для передачи ПО ККТ";
            case 0x19: return "Нет подтверждения или отмены продажи";
            case 0x1a: return "Отчет с гашением прерван. Вход в режим невозможен.";
            case 0x1b: return "Отключение контроля наличности невозможно (не настроены необходимые типы оплаты).";
            case 0x1e: return "Вход в режим заблокирован";
            case 0x1f: return "Проверьте дату и время";
            case 0x20: return "Дата и время в ККТ меньше чем в ФН";
            case 0x21: return "Невозможно закрыть архив";
            case 0x3d: return "Товар не найден";
            case 0x3e: return "Весовой штрихкод с количеством <>1.000";
            case 0x3f: return "Переполнение буфера чека";
            case 0x40: return "Недостаточное количество товара";
            case 0x41: return "Сторнируемое количество больше проданного";
            case 0x42: return "Заблокированный товар не найден в буфере чека";
            case 0x43: return "Данный товар не продавался в чеке, сторно невозможно";
            case 0x46: return "Неверная команда от ККТ";
            case 0x66: return "Команда не реализуется в данном режиме ККТ";
            case 0x67: return "Нет бумаги";
            case 0x68: return "Нет связи с принтером чеков";
            case 0x69: return "Механическая ошибка печатающего устройства";
            case 0x6a: return "Неверный тип чека";
            case 0x6b: return "Нет больше строк картинки/штрихкода";
            case 0x6c: return "Неверный номер регистра";
            case 0x6d: return "Недопустимое целевое устройство";
            case 0x6e: return "Нет места в массиве картинок/штрихкодов";
            case 0x6f: return "Неверный номер картинки/штрихкода (картинка/штрихкод отсутствует)";
            case 0x70: return "Сумма сторно больше, чем было получено данным типом оплаты";
            case 0x71: return "Сумма не наличных платежей превышает сумму чека";
            case 0x72: return "Сумма платежей меньше суммы чека";
            case 0x73: return "Накопление меньше суммы возврата или аннулирования";
            case 0x75: return "Переполнение суммы платежей";
            case 0x76: return "Предыдущая операция незавершена";
            case 0x77: return "Ошибка GSM-модуля";
            case 0x7a: return "Данная модель ККТ не может выполнить команду";
            case 0x7b: return "Неверная величина скидки / надбавки";
            case 0x7c: return "Операция после скидки / надбавки невозможна";
            case 0x7d: return "Неверная секция";
            case 0x7e: return "Неверный вид оплаты";
            case 0x7f: return "Переполнение при умножении";
            case 0x80: return "Операция запрещена в таблице настроек";
            case 0x81: return "Переполнение итога чека";
            case 0x82: return "Открыт чек аннулирования – операция невозможна";
            case 0x84: return "Переполнение буфера контрольной ленты";
            case 0x86: return "Вносимая клиентом сумма меньше суммы чека";
            case 0x87: return "Открыт чек возврата – операция невозможна";
            case 0x88: return "Смена превысила 24 часа";
            case 0x89: return "Открыт чек продажи – операция невозможна";
            case 0x8a: return "Переполнение ФП";
            case 0x8c: return "Неверный пароль";
            case 0x8d: return "Буфер контрольной ленты не переполнен";
            case 0x8e: return "Идет обработка контрольной ленты";
            case 0x8f: return "Обнуленная касса (повторное гашение невозможно)";
            case 0x91: return "Неверный номер таблицы";
            case 0x92: return "Неверный номер ряда";
            case 0x93: return "Неверный номер поля";
            case 0x94: return "Неверная дата";
            case 0x95: return "Неверное время";
            case 0x96: return "Сумма чека по секции меньше суммы сторно";
            case 0x97: return "Подсчет суммы сдачи невозможен";
            case 0x98: return "В ККТ нет денег для выплаты";
            case 0x9A: return "Чек закрыт – операция невозможна";
            case 0x9B: return "Чек открыт – операция невозможна";
            case 0x9c: return "Смена открыта, операция невозможна";
            case 0x9e: return "Заводской номер уже задан";
            case 0xa2: return "Неверный номер смены";
            case 0xa3: return "Неверный тип отчета";
            case 0xa4: return "Недопустимый пароль";
            case 0xa5: return "Недопустимый заводской номер ККТ";
            case 0xa6: return "Недопустимый РНМ";
            case 0xa7: return "Недопустимый ИНН";
            case 0xa8: return "ККТ не фискализирована";
            case 0xa9: return "Не задан заводской номер";
            case 0xaa: return "Нет отчетов";
            case 0xab: return "Режим не активизирован";
            case 0xac: return "Нет указанного чека в КЛ";
            case 0xad: return "Нет больше записей КЛ";
            case 0xae: return "Некорректный код или номер кода защиты ККТ";
            case 0xaf: return "Отсутствуют данные в буфере ККТ";
            case 0xb0: return "Требуется выполнение общего гашения";
            case 0xb1: return "Команда не разрешена введенными кодами защиты ККТ";
            case 0xb2: return "Невозможна отмена скидки/надбавки";
            case 0xb3: return "Невозможно закрыть чек данным типом оплаты (в чеке присутствуют операции без контроля наличных)";
            case 0xb4: return "Неверный номер маршрута";
            case 0xb5: return "Неверный номер начальной зоны";
            case 0xb6: return "Неверный номер конечной зоны";
            case 0xb7: return "Неверный тип тарифа";
            case 0xb8: return "Неверный тариф";
            case 0xba: return "Ошибка обмена с фискальным модулем";
            case 0xbe: return "Необходимо провести профилактические работы";
            case 0xbf: return "Неверные номера смен в ККТ и ФН";
            case 200: return "Нет устройства, обрабатывающего данную команду";
            case 201: return "Нет связи с внешним устройством";
            case 202: return "Ошибочное состояние ТРК";
            case 203: return "Больше одной регистрации в чеке";
            case 204: return "Ошибочный номер ТРК";
            case 205: return "Неверный делитель";
            case 208: return "Активация данного ФН в составе данной ККТ невозможна";
            case 209: return "Перегрев головки принтера";
            case 210: return "Ошибка обмена с ФН на уровне интерфейса I2C";
            case 211: return "Ошибка формата передачи ФН";
            case 212: return "Неверное состояние ФН";
            case 213: return "Неисправимая ошибка ФН";
            case 214: return "Ошибка КС ФН";
            case 215: return "Закончен срок эксплуатации ФН";
            case 216: return "Архив ФН переполнен";
            case 217: return "В ФН переданы неверная дата или время";
            case 218: return "В ФН нет запрошенных данных";
            case 219: return "Переполнение ФН (итог чека)";
            case 220: return "Буфер переполнен";
            case 221: return "Невозможно напечатать вторую фискальную копию";
            case 222: return "Требуется гашение ЭЖ";
            case 223: return "Сумма налога больше суммы регистраций по чеку и/или итога или больше суммы регистрации";
            case 224: return "Начисление налога на последнюю операцию невозможно";
        case 225: return "Неверный номер ФН";
        case 228: return "Сумма сторно налога больше суммы зарегистрированного налога данного типа";
        case 230: return "Операция невозможна, недостаточно питания";
        case 231: return "Некорректное значение параметров команды ФН";
        case 232: return "Превышение размеров TLV данных ФН";
        case 233: return "Нет транспортного соединения ФН";
        case 234: return "Исчерпан ресурс КС ФН";
        case 235: return "Исчерпан ресурс хранения ФН";
        case 236: return "Сообщение от ОФД не может быть принято ФН";
        case 237: return "В ФН есть неотправленные ФД";
        case 238: return "Запросить расширенный код ошибки в регистре 55";
        case 239: return "Исчерпан ресурс Ожидания передачи сообщения в ФН";
        case 240: return "Продолжительность смены ФН более 24 часов";
        case 241: return "Неверная разница во времени между двумя операциями ФН";
        }
         return "Неизвестная ошибка ККМ";
    }

    @Override
    public PrinterStream openDocument() {
        // A configured width wins over the model default. deviceModel must already be detected
        // because it is dereferenced here.
        return new DocumentStream(deviceModel, totalCut, paperWidth > 0 ? paperWidth : deviceModel.getDefaultPaperWidth());
    }

    @Override
    public synchronized void printDocument(PrinterStream stream) throws PrintException {
        switch (getStatus()) {
            case ok:
                break;
            case outOfPaper:
                throw new PrintException.OutOfPaper("No paper");
            default:
                throw new PrintException("Printer is not ready");
        }
        int line = 0;
        try {
            leaveMode();
            PrinterMode mode = getStatusCode();
            if ((mode.getMode() & 0x0f) != 1) {
                enterMode(MODE_REGISTER);
            }

            // The stream must come from openDocument, openFiscalDocument or openRefundDocument;
            // fiscal fields are written only when a marker message is found, which only fiscal
            // streams queue.
            for (AtolTransport.Message m : ((DocumentStream) stream).receiptMessages) {
                line ++;
                try {
                    AtolTransport.Message response = transport.sendMessage(m);
                    // Non-strict length, at least 3 bytes, because the register reads in the queue
                    // return longer answers.
                    int code = checkResponse(response, CMD_GENERAL_ANSWER, 3, false);
                    if (code != 0)
                        logger.warn(String.format("Error printing line %d, code %02xH", line, code));
                    // Marker messages are recognised by class, not content. The fiscal document
                    // and fiscal sign are the BCD fields read with getField(2, 5) and getField(20,
                    // 5) from an answer of at least 25 bytes.
                    if (m instanceof ReadFiscalDataMessage) {
                       checkResponse(response, CMD_GENERAL_ANSWER, 25, false);
                       ((FiscalDocumentStream) stream).fiscalDocument = AtolV2Transport.bcdToString(response.getField(2, 5));
                       ((FiscalDocumentStream) stream).fiscalSign = AtolV2Transport.bcdToString(response.getField(20, 5));
                    }
                    // The receipt number is the 2-byte BCD field read with getField(4, 2).
                    if  (m instanceof ReadReceiptNumberMessage) {
                       checkResponse(response, CMD_GENERAL_ANSWER, 6, false);
                       ((FiscalDocumentStream) stream).receiptNumber = AtolV2Transport.bcdToInt(response.getField(4, 2));
                    }
                } catch (AtolErrorException e) {
                    Main.logger.warn("Error code " + Integer.toString(e.getCode(), 16) + ": " + e.getMessage() + " on line " + line + ". Dump: " + m.toString());
                    reset();
                    throw new PrintException.KKMErrorException(e.getCode(), e.getMessage());
                } catch (IOException e) {
                    throw new IOException("Line message dump: " + m.toString(), e);
                }
            }
        } catch (IOException e) {
            reset();
            throw new PrintException("Error printing receipt, line " + line, e);
        }
    }

    @Override
    public synchronized PrinterStatus getStatus() {
        if (port == null)
            return PrinterStatus.ioError;
        try {
            PrinterMode mode = getStatusCode();
            logger.trace("Printer mode: {}", flagToMode(mode.getMode()));
            // Any of the bits 0x02, 0x04, 0x08 or 0x40 means hardwareError, and that check runs
            // before the paper check. Example: code 0x41 & 0x4e = 0x40 gives hardwareError, while
            // code 0x01 gives 0 here and then outOfPaper.
            if ((mode.getCode() & 0x4e) != 0) {
                logger.warn("Printer error. Stat code: {}", Integer.toHexString(mode.getCode()));
                return PrinterStatus.hardwareError;
            }
            if ((mode.getCode() & 0x01) != 0)
                return PrinterStatus.outOfPaper;
            // Compares by reference with Boolean.TRUE, so only that boxed instance counts as
            // fiscal mode.
            if (printerSettings.getFiscal() != Boolean.TRUE)
                return PrinterStatus.ok;

            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_GET_KKM_STATE));
            checkResponse(response, CMD_KKM_STATE_ANSWER, 30, true, null);

            // Cleared first, so every early return below leaves no stale shift number.
            shiftNumber = null;
            if ((response.getData()[9] & 2) == 0)
                return PrinterStatus.shiftExpired;

            // Compares the whole mode byte, so a non-zero high nibble also triggers enterMode even
            // when the low nibble is already 1.
            if ((mode.getMode() & 0xff) != 1) {
                enterMode(MODE_REGISTER);
                if (shiftExpired)
                    return PrinterStatus.shiftExpired;
            }

            response = transport.sendMessage(new AtolTransport.Message(CMD_READ_REGISTER, new byte[][]{{0x35, 0, 0}}));
            checkResponse(response, CMD_GENERAL_ANSWER, 8, true);
            // The answer must be exactly 8 bytes; the shift number is the 3-byte BCD field read
            // with getField(5, 3).
            shiftNumber = AtolV2Transport.bcdToInt(response.getField(5, 3));
            return PrinterStatus.ok;

        } catch (IOException e) {
            return PrinterStatus.ioError;
        }
    }

    /**
     * Formats the mode byte as "low.high" nibbles. Example: 0x23 becomes "3.2". The report methods
     * compare these strings against their expected modes.
     */
    protected String flagToMode(int mode) {
        return String.format("%d.%d", mode & 15, (mode >> 4) & 15);
    }

    @Override
    public boolean supportsPreloadedImages() {
        // Requires a detected model.
        return deviceModel.isImageUploadSupport();
    }

    @Override
    public void openCashBox() {
    }

    @Override
    public synchronized void clearUploadedImages() throws IOException {
        if (!deviceModel.isImageUploadSupport())
            return;
        leaveMode();
        enterMode(MODE_PROGRAMMING, adminPassword);
        AtolTransport.Message response  = transport.sendMessage(new AtolTransport.Message(COMMAND_CLEAR_IMAGES, new byte[][]{{0}}));
        checkResponse(response, CMD_GENERAL_ANSWER, 3, true);
        leaveMode();
    }

    /**
     * Needs an answer of at least 5 bytes. Free memory is bytes 2 and 3 read as a big-endian
     * unsigned value. Example: 0x01, 0x2C gives 300.
     */
    private int getFreeImageBytes() throws IOException {
        AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(0x8C));
        checkResponse(response, CMD_GENERAL_ANSWER, 5, false);
        return ((response.getData()[2] & 0xff) << 8) + (response.getData()[3] & 0xff);
    }

    @Override
    public synchronized int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
        if (!deviceModel.isImageUploadSupport())
            throw new UnsupportedOperationException("Printer " + deviceModel.getName() + " doesn't support upload");

        leaveMode();
        enterMode(MODE_PROGRAMMING, adminPassword);
        byte[][] imageBytes = PrintManager.imageToBytes(image, deviceModel.getMemoryImageWidth());

        // Make sure the image fits into the free image memory
        int freeMemory = getFreeImageBytes();
        if (freeMemory < imageBytes.length * imageBytes[0].length)
            throw new IOException("No memory left");

        for (int i = 0; i < imageBytes.length; i ++) {
            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_ADD_IMAGE_LINE, new byte[][] {imageBytes[i]}));
            checkResponse(response, CMD_GENERAL_ANSWER, 3, true);
        }
        AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_CLOSE_IMAGE));
        checkResponse(response, CMD_GENERAL_ANSWER, 3, true); // Get the received image number

        freeMemory = getFreeImageBytes();
        logger.debug("{} image memory bytes left", freeMemory);

        leaveMode();

        return response.getData()[2]; // Image number
    }

    @Override
    public synchronized boolean isShiftOpen() {
        try {
            leaveMode();
            enterMode(MODE_REGISTER);
            leaveMode();
            if (shiftExpired)
                return false;
            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_GET_KKM_STATE));
            checkResponse(response, CMD_KKM_STATE_ANSWER, 30, true, null);
            return (response.getData()[9] & 0x02) != 0;

        } catch (IOException e) {
            logger.warn("Error checking shift", e);
            return false;
        }
    }

    @Override
    public synchronized void openShift() throws PrintException {
        try {
            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_OPEN_SHIFT, new byte[][] {{0}}));
            int code = checkResponse(response, CMD_GENERAL_ANSWER, 3, true, 0x66);
            if (code == 0x66) { // Try register operator if required
                reset();
                response = transport.sendMessage(new AtolTransport.Message(CMD_OPEN_SHIFT, new byte[][] {{0}}));
                checkResponse(response, CMD_GENERAL_ANSWER, 3, true);
            }
            response = transport.sendMessage(new AtolTransport.Message(CMD_READ_REGISTER, new byte[][]{{0x35, 0, 0}}));
            checkResponse(response, CMD_GENERAL_ANSWER, 8, true);
            shiftNumber = AtolV2Transport.bcdToInt(response.getField(5, 3));

        } catch (IOException e) {
            throw new PrintException("Error opening shift", e);
        }
    }

    @Override
    public synchronized void printZReport() throws PrintException {

        try {
            leaveMode();
            enterMode(MODE_ZREPORTS, adminPassword);

            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_PRINT_ZREPORT));
            int errorCode = checkResponse(response, CMD_GENERAL_ANSWER, 3, true, 0x8f);

            if (0x8f == errorCode) {
                printZBuffer();
                leaveMode();
                enterMode(MODE_REGISTER); // Report already buffered
            } else {
                try {
                    PrinterMode mode = printReportWaitForExitMode("3.2");

                    if (!flagToMode(mode.getMode()).equals("3.0") && !flagToMode(mode.getMode()).equals("1.0")) {
                        if (flagToMode(mode.getMode()).equals("7.1")) {
                            shiftNumber = null;
                            printReportWaitForExitMode("7.1");
                        } else {
                            errorCode = mode.getCode();
                            if ((errorCode & 0x01) != 0)
                                throw new PrintException.OutOfPaper("Printer is out of paper while priting Z report");
                            if ((errorCode & 0x02) != 0)
                                throw new PrintException("Printer has lost contact with priting device while priting Z report");
                            if ((errorCode & 0x04) != 0)
                                throw new PrintException("Printer hardware error while priting Z report");
                            throw new PrintException("Z-report printing terminated");
                        }
                    }
                    printZBuffer();

                    leaveMode();
                    enterMode(MODE_REGISTER);

                } finally {
                    // The cut is sent whether the wait succeeded or threw, but never on the 0x8f
                    // path.
                    transport.sendMessage(new AtolTransport.Message(CMD_PAPER_CUT, new byte[][]{{0}}));
                }
            }
        } catch (IOException e) {
            throw new PrintException("Z-report printint error", e);
        }
    }

    /**
     * Failures here are only logged, so the calling report still goes on to leave the mode and
     * re-enter registration.
     */
    protected void printZBuffer() {
        try {
            leaveMode();
            enterMode(MODE_ZREPORTS, adminPassword);

            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_PRINT_ZBUFFER));
            checkResponse(response, CMD_GENERAL_ANSWER, 3, true);
        } catch (IOException e) {
            logger.warn("Error printing Z-reports from buffer", e);
        }
    }

    /**
     * Polls the status every 500 ms, at most 120 times (about one minute). It keeps polling while
     * the status cannot be read or still equals exitMode, and returns the first different mode. An
     * interrupt restores the thread's interrupt flag and aborts with PrintException.
     */
    protected PrinterMode printReportWaitForExitMode(String exitMode) throws PrintException {
        int retries = 120;
        PrinterMode mode = null;
        do {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PrintException("X-report printing interrupted");
            }
            try {
                mode = getStatusCode();
            } catch (IOException e) {
                logger.info("Device response error while receiving current status", e);
            }
        } while (--retries > 0 && (mode == null || (flagToMode(mode.getMode()).equals(exitMode))));

        // retries reaches 0 only when the loop used up every poll.
        if (retries == 0)
            throw new PrintException("Printer didn't go off from mode " + exitMode);

        return mode;
    }

    @Override
    public synchronized void printXReport() throws PrintException {
        try {
            leaveMode();
            enterMode(MODE_XREPORTS, adminPassword);

            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_PRINT_XREPORT, new byte[][] {{1}}));
            int errorCode = checkResponse(response, CMD_GENERAL_ANSWER, 3, true);

            try {
                PrinterMode mode = printReportWaitForExitMode("2.2");

                if (!flagToMode(mode.getMode()).equals("2.0") && !flagToMode(mode.getMode()).equals("1.0") && !flagToMode(mode.getMode()).equals("7.1")) {
                    errorCode = mode.getCode();
                    if ((errorCode & 0x01) != 0)
                        throw new PrintException.OutOfPaper("Printer is out of paper while priting X report");
                    if ((errorCode & 0x02) != 0)
                        throw new PrintException("Printer has lost contact with priting device while priting X report");
                    if ((errorCode & 0x04) != 0)
                        throw new PrintException("Printer hardware error while priting X report");
                    throw new PrintException("X-report printing terminated");
                }

                leaveMode();
                enterMode(MODE_REGISTER);
            } finally {
                transport.sendMessage(new AtolTransport.Message(CMD_PAPER_CUT, new byte[][]{{0}}));
            }
        } catch (IOException e) {
            throw new PrintException("X-report printint error", e);
        }
    }

    @Override
    public boolean isShiftExpired() {
        // The result of isShiftOpen is discarded; the call only refreshes shiftExpired through its
        // enterMode step.
        isShiftOpen();
        return shiftExpired;
    }

    @Override
    public boolean printZReportToBuffer() throws PrintException {
        try {
            leaveMode();
            enterMode(MODE_ZREPORTS, adminPassword);
            AtolTransport.Message response = transport.sendMessage(new AtolTransport.Message(CMD_ENTER_ZBUFFER_MODE));
            if (122 == checkResponse(response, CMD_GENERAL_ANSWER, 3, true, 122))
                return false;
            response = transport.sendMessage(new AtolTransport.Message(CMD_PRINT_ZREPORT));
            checkResponse(response, CMD_GENERAL_ANSWER, 3, true);
            return true;

        } catch (IOException e) {
            throw new PrintException("Error reporting to buffer", e);
        }
    }

    @Override
    public synchronized PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal acceptedAmount, Currency currency, PaymentType payType, FiscalReceipt receipt) throws PrintException {
        return new FiscalDocumentStream(
                paperCopy, deviceModel, acceptedAmount, currency, payType, receipt
        );
    }

    @Override
    public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal refundAmount, Currency mainCurrency, PaymentType refundType, FiscalReceipt receipt) {
        return new RefundDocumentStream(
                paperCopy, deviceModel, refundAmount, mainCurrency, refundType, receipt
        );
    }

    @Override
    public void messageReceived(AtolTransport.Message message) {
        if (message.getCommand() == CMD_BARCODE_READ) { // Barcode
            StringBuilder barcode = new StringBuilder();
            for (int i = 1; i < message.getData().length; i++) {
                int b = message.getData()[i] & 0xff;
                if (b == 0)
                    break;
                if (b >= 32)
                    barcode.append((char) b);
            }
            BarcodeSystemPush barPush = Main.findService(BarcodeSystemPush.class);
            if (barPush != null)
                barPush.barcodeRead(barcode.toString());
        }
    }

    protected static AtolTransport.Message getSetAttributeMessage(int tagId, String data) {
        // Encodes the text with the device charset before building the attribute message.
        return getSetAttributeMessage(tagId, data.getBytes(AtolKKM.CHARSET));
    }

    /**
     * Lays out a 7-byte header followed by the data. The tag and the length are each written low
     * byte first. Example: tag 1008 (0x03F0) becomes 0xF0, 0x03, and 12 data bytes become 0x0C,
     * 0x00.
     */
    protected static AtolTransport.Message getSetAttributeMessage(int tagId, byte[] data) {
        byte[] msgData = new byte[data.length + 7];
        msgData[0] = 1; // Type
        msgData[1] = 1; // Level
        msgData[2] = 0; // Level
        msgData[3] = (byte) (tagId & 0xff);
        msgData[4] = (byte) (tagId >> 8);
        msgData[5] = (byte) (data.length & 0xff);
        msgData[6] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, msgData, 7, data.length);
        return new AtolTransport.Message(CMD_WRITE_ATTRIBUTE, new byte[][]{msgData});
    }


    /**
     * Collects a document as a list of device messages; nothing reaches the device until
     * printDocument sends the list. Text is buffered from startLine to endLine, which turns it
     * into one print-field message. Image and barcode methods queue print-image messages centred
     * with an offset computed from paperWidth.
     */
    protected static class DocumentStream implements PrinterStream {

        protected StringBuilder printingLine;
        protected boolean bigLineFont;
        protected List<AtolTransport.Message> receiptMessages;
        /**
         * Used as the repeat multiplier for barcode height.
         */
        protected int fontHeight = 24; // Font height line for pitch-less printers
        protected boolean totalCut;
        private DeviceModel model;
        private int paperWidth;

        public DocumentStream(DeviceModel model, boolean totalCut, int paperWidth) {
            receiptMessages = new ArrayList<>();
            this.model = model;
            this.printingLine = new StringBuilder();
            this.bigLineFont = false;
            this.totalCut = totalCut;
            this.paperWidth = paperWidth;
        }

        @Override
        public void printBarcode(String data, int height) {
            if (model.getPrintImageWidth() == 0)
                return;
            if (data == null || data.isEmpty())
                data = " ";
            byte[][] barcode = PrintManager.createCode128(data, model.getPrintImageWidth(), 10);
            byte[] line = barcode[0];
            int extraLeft = 24;
            // The four listed models get no extra left shift; all other models are shifted left by
            // 24.
            if (model == DeviceModel.PayCTS_2000 || model == DeviceModel.PayPPU_700K || model == DeviceModel.PayPPU_700 || model == DeviceModel.PayVKP_80K)
                extraLeft = 0;
            // Centring offset: half the unused width converted from bytes to dots, minus the
            // shift, clamped at 0. Example: paperWidth 64 with a 40-byte row gives (64 - 40) * 8 /
            // 2 - 24 = 72.
            int ofs = Math.max(0, (paperWidth - line.length) * 8 / 2 - extraLeft);
            receiptMessages.add(new AtolTransport.Message(CMD_PRINT_IMAGE, new byte[] {0x01, (byte) (height * fontHeight >> 8), (byte) (height * fontHeight & 0xff), (byte) (ofs >> 8), (byte) (ofs & 0xff) }, line));
        }

        @Override
        public void printQRCode(String data) {
            if (!model.isImagePrintSupport())
                return;
            int w = model.getPrintImageWidth() / 2;
            byte[][] imageBytes = PrintManager.createQRCode(data, w, w);
            int extraLeft = 24;
            if (model == DeviceModel.PayCTS_2000 || model == DeviceModel.PayPPU_700K || model == DeviceModel.PayVKP_80K)
                extraLeft = 0;
            int ofs = Math.max(0, (paperWidth - imageBytes[0].length) * 8 / 2 - extraLeft);
            for (int i = 0; i < imageBytes.length; i ++) {
                receiptMessages.add(new AtolTransport.Message(CMD_PRINT_IMAGE, new byte[] {0x01, 0, 1, (byte) (ofs >> 8), (byte) (ofs & 0xff)}, imageBytes[i]));
            }
        }

        @Override
        public void printImage(BufferedImage image) {
            if (!model.isImagePrintSupport())
                return;
            byte[][] imageBytes = PrintManager.imageToBytes(image, model.getPrintImageWidth());
            int extraLeft = 24;
            if (model == DeviceModel.PayCTS_2000 || model == DeviceModel.PayPPU_700K || model == DeviceModel.PayVKP_80K)
                extraLeft = 0;
            int ofs = Math.max(0, (paperWidth - imageBytes[0].length) * 8 / 2 - extraLeft);
            for (int i = 0; i < imageBytes.length; i ++) {
                receiptMessages.add(new AtolTransport.Message(CMD_PRINT_IMAGE, new byte[] {0x01, 0, 1, (byte) (ofs >> 8), (byte) (ofs & 0xff)}, imageBytes[i]));
            }
        }

        @Override
        public void printPreloadedImage(int index, int width) {
            int ofs = Math.max(0, (paperWidth - width / 8) * 8 / 2 - 24);
            receiptMessages.add(new AtolTransport.Message(CMD_PRINT_LOADED_IMAGE, new byte[][] {{0x01, (byte)index, (byte) (ofs >> 8), (byte) (ofs & 0xff)}}));
        }

        @Override
        public void openCashBox() {
            receiptMessages.add(new AtolTransport.Message(CMD_OPEN_CASHBOX));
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
            // Appends to the current line; the text is sent only when endLine queues it.
            printingLine.append(text);
        }

        @Override
        public void startLine(boolean big) {
            // Discards any text not yet ended, and sets the font for the new line.
            printingLine.delete(0, printingLine.length());
            bigLineFont = big;
        }

        @Override
        public void endLine() {
            if (printingLine.length() == 0)
                printingLine.append(' ');
            for (int i = 0; i < printingLine.length(); i ++) {
                if (printingLine.charAt(i) == '€')
                    printingLine.setCharAt(i, 'Є');
                else if (printingLine.charAt(i) == '\r' || printingLine.charAt(i) == '\n') {
                    printingLine.delete(i, i + 1);
                    // Steps back so the character that moved into this position is also examined.
                    i--;
                }
                else if (printingLine.charAt(i) == 'ё')
                    printingLine.setCharAt(i, 'е');
                else if (printingLine.charAt(i) == 'Ё')
                    printingLine.setCharAt(i, 'Е');
            }
            if (printingLine.length() > getLineWidth(bigLineFont))
                printingLine.delete(getLineWidth(bigLineFont), printingLine.length());
            byte[] lineBuffer = printingLine.toString().getBytes(AtolKKM.CHARSET);
            // Swaps byte 252 with 0x24 in both directions and turns byte 255 into 0x20.
            for (int i = 0; i < lineBuffer.length; i ++) {
                if (lineBuffer[i] == (byte) 252)
                    lineBuffer[i] = 0x24;
                else if (lineBuffer[i] == 0x24)
                    lineBuffer[i] = (byte) 252;
                else if (lineBuffer[i] == (byte) 255)
                    lineBuffer[i] = 0x20;
            }
            // In the big font each byte is preceded by byte 9, doubling the length. Example: "AB"
            // becomes 9, 'A', 9, 'B'.
            if (bigLineFont) {
                byte buf2[] = new byte[lineBuffer.length * 2];
                for (int i = 0; i < lineBuffer.length; i ++) {
                    buf2[i * 2] = (byte) 9;
                    buf2[i * 2 + 1] = lineBuffer[i];
                }
                lineBuffer = buf2;
            }
            receiptMessages.add(new AtolTransport.Message(CMD_PRINT_FIELD, new byte[] {0, 1, 0, (byte) (bigLineFont ? 3 : 0),
                    0, 0, 1, 1, 0, 0, 0 }, lineBuffer));
        }

        @Override
        public void closeDocument() {
            for (int i = 0; i < model.getLineFeeds(); i ++)
                receiptMessages.add(new AtolTransport.Message(CMD_PRINT_LINE));
            if (model.hasCutter)
                receiptMessages.add(new AtolTransport.Message(CMD_PAPER_CUT, new byte[][]{{(byte) 1}}));
        }

        @Override
        public int getLineWidth(boolean big) {
            return model.getCharsInLine() / (big ? 2 : 1);
        }
    };

    /**
     * Refund variant: the receipt is opened with type byte 2, and it is closed with a zero amount
     * and no calculation step. It keeps the inherited closeDocument, so the marker register reads
     * are still queued after the ones added here.
     */
    protected static class RefundDocumentStream extends FiscalDocumentStream {

        public RefundDocumentStream(boolean paperCopy, DeviceModel model, BigDecimal amount,
            Currency currency, PaymentType refundType, FiscalReceipt receipt) {
            super(paperCopy, model, amount, currency, refundType, receipt);
        }

        @Override
        protected List<AtolTransport.Message> getOpenReceiptMessages() {
            return Arrays.asList(new AtolTransport.Message(CMD_OPEN_RECEIPT, new byte[][] {{(byte) (paperCopy ? 0 : 4), 2}}));
        }

        @Override
        public void printBarcode(String data, int height) {
            super.printBarcode(data, height);
        }

        @Override
        public void closeReceipt() {
            // Cash maps to 1 and every other payment type to 2.
            byte pt = (byte) (payType == PaymentType.cash ? 1 : 2);
            receiptMessages.add(new AtolTransport.Message(CMD_CLOSE_RECEIPT, new byte[]{0, pt},
                    AtolV2Transport.moneyToBCD(BigDecimal.ZERO, currency, 5)));
            receiptMessages.add(new AtolTransport.Message(CMD_LEAVE_MODE));
            // A plain message rather than ReadFiscalDataMessage, so printDocument only checks its
            // answer and does not parse it.
            receiptMessages.add(new AtolTransport.Message(CMD_READ_REGISTER, new byte[][] {{0x33, 0, 0}}));
        }
    }

    /**
     * Fiscal receipt stream. Messages are queued in call order, so callers use openReceipt,
     * printGoods, closeReceipt and then closeDocument. printDocument writes fiscalDocument,
     * fiscalSign and receiptNumber after sending, so the getters return null or 0 until then.
     */
    protected static class FiscalDocumentStream extends DocumentStream implements PrinterFiscalStream {

        protected BigDecimal acceptedAmount;
        protected Currency currency;
        protected PaymentType payType;
        /**
         * Private, yet written by the outer printDocument, which nested classes of the same
         * top-level class are allowed to do.
         */
        private String fiscalDocument;
        private String fiscalSign;
        private int receiptNumber;
        protected FiscalReceipt receipt;
        protected boolean paperCopy;

        public FiscalDocumentStream(boolean paperCopy, DeviceModel model, BigDecimal acceptedAmount,
                Currency currency, PaymentType payType, FiscalReceipt receipt) {
            // Uses false for the cut flag and the model's default paper width, so a configured
            // paper width does not affect offsets in fiscal documents.
            super(model, false, model.getDefaultPaperWidth());
            this.receipt = receipt;
            this.acceptedAmount = acceptedAmount;
            this.currency = currency;
            this.paperCopy = paperCopy;
            this.payType = payType;
        }

        protected List<AtolTransport.Message> getOpenReceiptMessages() {
            // First byte is 0 when a paper copy is wanted and 4 otherwise; the second byte is 1
            // here and 2 in the refund variant.
            return Arrays.asList(new AtolTransport.Message(CMD_OPEN_RECEIPT, new byte[][] {{(byte) (paperCopy ? 0 : 4), 1}}));
        }

        @Override
        public void openReceipt() {
            // The phone takes precedence over the email; both go to attribute tag 1008, and no
            // attribute is queued when both are null.
            receiptMessages.addAll(getOpenReceiptMessages());

            if (receipt.getPayerPhone() != null)
                receiptMessages.add(getSetAttributeMessage(1008, receipt.getPayerPhone()));
            else if (receipt.getPayerEmail() != null)
                receiptMessages.add(getSetAttributeMessage(1008, receipt.getPayerEmail()));
        }

        @Override
        public void closeReceipt() {
            // Queues the calculation with the accepted amount as 5 BCD bytes, then the close with
            // a zero amount, both using the same payment byte.
            byte pt = (byte) (payType == PaymentType.cash ? 1 : 2);
            receiptMessages.add(new AtolTransport.Message(CMD_CALC_RECEIPT, new byte[]{0, pt},
                    AtolV2Transport.moneyToBCD(acceptedAmount, currency, 5)));
            receiptMessages.add(new AtolTransport.Message(CMD_CLOSE_RECEIPT, new byte[]{0, pt},
                    AtolV2Transport.moneyToBCD(BigDecimal.ZERO, currency, 5)));
        }

        @Override
        public void printGoods() {
            byte discountType;
            byte discountSign;
            byte[] discount;
            for (SaleItem item : receipt.getItems()) {
                discountType = 0;
                discountSign = 0;
                discount = AtolV2Transport.moneyToBCD(BigDecimal.ZERO, currency, 6);
                if (item.getDiscount() != null) {
                    // Percent wins over amount: type 0 for a percent, 1 for an amount. When the
                    // percent is null the amount must be set, because it is dereferenced.
                    discountType = (byte) (item.getDiscount().getPercents() != null ? 0 : 1);
                    if (item.getDiscount().getPercents() != null) {
                        if (item.getDiscount().getPercents().intValue() < 0) {
                            discountSign = (byte) 1;
                            // Only the integer part of the percent counts: 12.5 becomes 12 and is
                            // sent as 1200. A negative value sets sign 1 and sends the magnitude.
                            discount = AtolV2Transport.longToBCD(- item.getDiscount().getPercents().intValue() * 100, 6);
                        } else
                            discount = AtolV2Transport.longToBCD(item.getDiscount().getPercents().intValue() * 100, 6);
                    } else {
                        if (item.getDiscount().getAmount().compareTo(BigDecimal.ZERO) < 0) {
                            discountSign = (byte) 1;
                            discount = AtolV2Transport.moneyToBCD(item.getDiscount().getAmount().negate(), currency, 6);
                        } else
                            discount = AtolV2Transport.moneyToBCD(item.getDiscount().getAmount(), currency, 6);
                    }
                }
                receiptMessages.add(new AtolTransport.Message(CMD_REGISTER_ITEM, new byte[] { 0 },
                        AtolV2Transport.stringToField(item.getName(), 64),
                        AtolV2Transport.moneyToBCD(item.getPrice(), currency, 6),
                        AtolV2Transport.longToBCD(item.getQuantity().movePointRight(3).longValue(), 5),
                        new byte[] { discountType, discountSign },
                        discount,
                        new byte[] {(byte) item.getTaxCode(), 0},
                        new byte[17]
                ));
            }
        }

        @Override
        public void closeDocument() {
            byte pt = (byte) (payType == PaymentType.cash ? 1 : 2);

            receiptMessages.add(new AtolTransport.Message(CMD_LEAVE_MODE));
            receiptMessages.add(new ReadFiscalDataMessage());
            receiptMessages.add(new ReadReceiptNumberMessage());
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
     * Marker class so printDocument can recognise this register read by instanceof and take the
     * fiscal document and sign from its answer.
     */
    private static class ReadFiscalDataMessage extends AtolTransport.Message {

        public ReadFiscalDataMessage() {
            super(CMD_READ_REGISTER, new byte[][] {{0x33, 0, 0}});
        }
    }

    /**
     * Marker for the register read whose answer supplies the receipt number.
     */
    private static class ReadReceiptNumberMessage extends AtolTransport.Message {

        public ReadReceiptNumberMessage() {
            super(CMD_READ_REGISTER, new byte[][] {{0x13, 0, 0}});
        }
    }

    /**
     * An IOException subclass, so the generic catch blocks also handle device error codes. The
     * message comes from getCodeDescription, and the raw code is kept for KKMErrorException.
     */
    private static class AtolErrorException extends IOException {
        private static final long serialVersionUID = 1L;

        private int code;

        public AtolErrorException(int code) {
            super(getCodeDescription(code));
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Holds the mode and status bytes from the device-state answer as sign-extended ints; equality
     * and hash use both.
     */
    protected static class PrinterMode {

        private int mode;
        private int code;

        public PrinterMode(int mode, int code) {
            this.mode = mode;
            this.code = code;
        }

        public int getMode() {
            return mode;
        }

        public int getCode() {
            return code;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + code;
            result = prime * result + mode;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PrinterMode other = (PrinterMode) obj;
            if (code != other.code)
                return false;
            if (mode != other.mode)
                return false;
            return true;
        }
    };

    /**
     * An inner class rather than a static one, so it can read the outer printerSettings. It lays
     * out the paper width choice, the fiscal checkbox, the serial panel and the server sharing
     * panel.
     */
    public class AtolConfigPanel extends DeviceConfigPanel {

        private JComboBox<String> comboPaperWidth;
        private JCheckBox checkFiscalMode;
        private DeviceConfigPanel serialPanel;
        private KkmServerPanel sharingPanel;

        public AtolConfigPanel(DeviceConfigPanel serialPanel) {
            super(new MigLayout("ins 0, fillx"));
            this.serialPanel = serialPanel;
            add(new JLabel(Configurator.getString("captions.set_paper_width") + ":"));

            // Index 0 is the localized "auto" entry, which saveChanges treats as "leave the paper
            // setting alone".
            comboPaperWidth = new JComboBox<>(new String[] {Configurator.getString("captions.auto"), "45", "64", "80"});
            comboPaperWidth.setSelectedIndex(0);
            add(comboPaperWidth, "pushx, alignx left");
            checkFiscalMode = new JCheckBox(Configurator.getString("captions.fiscal_mode"));
            add(checkFiscalMode, "gapx 20, wrap 20, alignx right");
            // The checkbox is checked when no fiscal setting exists.
            if (AtolKKM.this.printerSettings != null && AtolKKM.this.printerSettings.getFiscal() != null)
                checkFiscalMode.setSelected(AtolKKM.this.printerSettings.getFiscal());
            else
                checkFiscalMode.setSelected(true);
            add(serialPanel, "spanx 3, wrap, growx");

            if (AtolKKM.this.printerSettings != null && AtolKKM.this.printerSettings.getPaper() != null && AtolKKM.this.printerSettings.getPaper().getWidth() > 0) {
                // The combo box is not editable, so a stored width outside 45, 64 and 80 is not in
                // the list and leaves "auto" selected.
                comboPaperWidth.setSelectedItem(Integer.toString(AtolKKM.this.printerSettings.getPaper().getWidth()));
            }

            sharingPanel = new KkmServerPanel(AtolKKM.this.printerSettings);
            add(sharingPanel, "spanx 3, wrap, growx");
        }

        @Override
        public void applyDetectedSettings(Object config) {
            serialPanel.applyDetectedSettings(config);
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            XmlSerialSettings serial = new XmlSerialSettings();
            serialPanel.saveChanges(serial);
            XmlPrinter xmlPrinter = (XmlPrinter) config;
            xmlPrinter.setSerialSettings(serial);

            if (comboPaperWidth.getSelectedIndex() != 0) {
                XmlPaper xmlPaper = new XmlPaper();
                xmlPaper.setWidth(Integer.parseInt((String) comboPaperWidth.getSelectedItem()));
                xmlPrinter.setPaper(xmlPaper);
            }

            xmlPrinter.setFiscal(checkFiscalMode.isSelected());

            // Atol supports only rubles
            if (checkFiscalMode.isSelected() && !"RUB".equals(ShopConfigPanel.shopCurrency))
                throw new ConfigurationException(Configurator.getString("msg.fiscal_currency_not_supported"));

            sharingPanel.saveChanged(xmlPrinter);
        }
    };
}
