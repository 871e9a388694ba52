/*
 * Drives a printer over a serial port: detectDevice sends a model query, maps the reply byte to a
 * DeviceType, and later methods branch on that type's group number (1 or 2) for resolution, image
 * upload, barcodes, QR codes and preloaded images. getStatus sends a chain of status queries that
 * narrows an offline printer down to out-of-paper, hardware error or I/O error. uploadImage stores
 * images in printer memory under a counter that clearUploadedImages resets to zero, and records
 * indices it could not store. openDocument returns an inner stream that queues byte commands,
 * sized from the paperWidth chosen in the constructor. deviceType is assigned only in
 * detectDevice, so detection must run before any method that reads it.
 */
package net.garvetra.tso.hw.print.drivers;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.garvetra.tso.config.jaxb.main.XmlPaper;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlSerialSettings;
import net.garvetra.tso.hw.print.PrintManager;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;
import net.garvetra.tso.hw.print.SerialTextPrinter;

public class CustomPrinter extends SerialTextPrinter {
    /**
     * Groups models by the int type: 1 for VKP80, 2 for the TG and TL models, 0 for UNKNOWN. The
     * driver branches on this number, not on the constant, so models that share a number are
     * handled identically.
     */
    public enum DeviceType {
        VKP80(1),
        TG2480(2), TG2460(2), TL80(2), TL60(2),
        UNKNOWN(0);

        private int type; // 0 - none, 1 - VKP, 2 - TG/TL

        private DeviceType(int type) {
            this.type = type;
        }
    }

    /**
     * Text charset passed to every CustomPrinterStream.
     */
    protected static Charset DOS_CHARSET = Charset.forName(""); // FIXME Check if defaults are OK? //

    /**
     * Null until detectDevice reads a model byte; set even if the later version check fails.
     */
    private DeviceType deviceType;
    /**
     * The enum name for known models, or the hex model byte otherwise, e.g. reply 0x42 gives
     * "Unknown (42)"; getModelName prefixes it with "Custom ".
     */
    private String deviceModel;
    /**
     * Index that the next uploadImage call returns; it is incremented on every call, including
     * calls that store nothing.
     */
    private int imageCounter;
    /**
     * Indices whose image was not stored; clearUploadedImages leaves this set unchanged.
     */
    private Set<Integer> failedImages = new HashSet<>();

    @Override
    public PrinterResolution getResolution() {
        // Only type 2 (TG/TL) gets HIGH; VKP80 and unknown models get MEDIUM.
        if (deviceType.type == 2)
            return PrinterResolution.HIGH;
        else
            return PrinterResolution.MEDIUM;
    }

    /**
     * Maps the byte returned by the model query to a DeviceType; several bytes can share one type,
     * e.g. 0x5D and 0x5E both give VKP80. Bytes not listed become UNKNOWN in detectDevice.
     */
    private Map<Integer, DeviceType> knownDevices = new HashMap<>();

    public CustomPrinter(XmlPrinter printerSettings) {
        super(printerSettings);

        knownDevices.put(0x5D, DeviceType.VKP80);
        knownDevices.put(0x5E, DeviceType.VKP80);

        knownDevices.put(0xA8, DeviceType.TG2480);
        knownDevices.put(0x93, DeviceType.TG2480);
        knownDevices.put(0xA7, DeviceType.TG2460);
        knownDevices.put(0xAC, DeviceType.TL80);
        knownDevices.put(0xAD, DeviceType.TL60);

        // Width falls back to 80 when the settings, the paper or its width are missing or zero.
        // The stream derives every size from it, e.g. 80 gives 624 pixels and 42 characters per
        // line.
        XmlPaper paper = printerSettings == null ? null : printerSettings.getPaper();
        if (paper != null && paper.getWidth() != 0)
            paperWidth = paper.getWidth();
        else
            paperWidth = 80;
    }

    @Override
    public boolean detectDevice(SerialPort port) {
        try {
            port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
            OutputStream os = port.getOutputStream();
            InputStream is = port.getInputStream();
            // read then returns -1 after 250 ms of silence, which the retry loop and every later
            // read treat as a timeout.
            port.enableReceiveTimeout(250);
            // Drops stale bytes so that the first byte read is the reply to the model query.
            while (is.available() > 0)
                is.read();
            StringBuilder response = new StringBuilder();
            int nTry = 3, b = -1;
            // Up to three attempts, each resending the query and waiting one timeout. A reply on
            // the third try breaks with nTry still 1, so nTry reaches 0 only when all three reads
            // fail.
            while (nTry > 0) { // request printer model ID
                os.write(0x1D);
                os.write(0x49);
                os.write(1);
                b = is.read();
                if (b != -1) {
                    break;
                }
                nTry--;
            }
            if (nTry == 0)
                throw new IOException("Read timed out");
            // b is the single reply byte from the model query.
            deviceType = knownDevices.get(b);
            if (deviceType == null) {
                deviceType = DeviceType.UNKNOWN;
                deviceModel = String.format("Unknown (%02X)", b);
            } else
                deviceModel = deviceType.toString();
            os.write(0x1D);
            os.write(0x49); // request ROM version
            os.write(3);
            // Exactly four bytes make up the version; any timeout jumps to the IOException handler
            // and detection reports false.
            for (int i = 0; i < 4; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("Read timed out");
                response.appendCodePoint(b);
            }
            if (!response.toString().matches("")) {
                logger.debug("{} looks not like ROM version. Treating as printer not found", response);
                return false;
            }
            // Same reset sequence as reset(); the 2 s pause keeps callers from writing while the
            // printer restarts.
            os.write(0x1B);
            os.write(0x40);
            Thread.sleep(2000); // wait until it resets
            logger.info("Custom {} ROM version {} found", deviceModel, response);
            return true;
        } catch (IOException | UnsupportedCommOperationException e) {
            logger.debug("Couldn't detect printer on port " + port.getName() + ": " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and reports detection as failed.
            Thread.currentThread().interrupt(); // set interrupt flag
            return false;
        }
    }

    @Override
    protected void reset() throws IOException {
        // Flushes before sleeping so the reset bytes reach the printer first; on interrupt it
        // restores the flag and returns without an error.
        final OutputStream out = port.getOutputStream();
        out.write(0x1B);
        out.write(0x40);
        out.flush();
        try {
            Thread.sleep(2000); // Wait until it resets
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getModelName() {
        return "Custom " + deviceModel;
    }

    @Override
    public void openCashBox() {
        // TODO Implement if needed
    }

    @Override
    protected boolean requiresSafeWrite() {
        return true;
    }

    @Override
    public synchronized PrinterStatus getStatus() {
        try {
            InputStream is = port.getInputStream();
            // Drains leftover input so each read below matches the query just sent.
            while (is.available() > 0)
                is.read();
            OutputStream os = port.getOutputStream();
            int b;
            os.write(0x10);
            os.write(0x04);
            os.write(0x01); // request transmit printer status
            os.flush();
            b = is.read();
            if (b == -1)
                throw new IOException("Read timed out");
            // Bit 0x08 clear means online and returns ok with no further queries, e.g. reply 0x12
            // is ok while 0x1A goes on to the paper check.
            if ((b & 0x08) == 0)
                return PrinterStatus.ok;
            // else is off-line: process response
            logger.debug("Printer status: 0x{}", Integer.toString(b, 16));
            // check if out of paper
            os.write(0x10);
            os.write(0x04);
            os.write(0x02);
            os.flush();
            b = is.read();
            if (b == -1)
                throw new IOException("Read timed out");
            // Either bit of 0x28 in the second reply counts as out of paper, e.g. 0x20 or 0x08.
            if ((b & 0x28) != 0) {
                logger.debug("Printer is out of paper");
                return PrinterStatus.outOfPaper;
            }
            // This bit only changes the log; the error queries below still run.
            if ((b & 0x40) == 0)
                logger.debug("Prnter is offline but error flag not set");
            int err;
            // obtain error details
            os.write(0x10);
            os.write(0x04);
            os.write(0x03);
            os.flush();
            err = is.read();
            if (err == -1)
                throw new IOException("Read timed out");
            // The six-byte detail query runs only when err has bit 0x20 or 0x40 set; otherwise
            // control falls through to the generic hardwareError.
            if ((err & 0x60) != 0) {
                os.write(0x10);
                os.write(0x04);
                os.write(0x14);
                os.flush();
                final int[] errors = new int[6];
                for (int i = 0; i < 6; i++) {
                    b = is.read();
                    if (b == -1)
                        throw new IOException("Read timed out");
                    errors[i] = b;
                }
                // Every branch returns hardwareError and only the log line differs: bits 0x4D of
                // the sixth byte are logged as unrecoverable, a nonzero fifth byte or err bit 0x40
                // as auto-recoverable.
                if ((errors[5] & 0x4D) != 0) {
                    logger.debug("Printer unrecoverable HW error 0x{}",
                            Integer.toString(errors[5], 16));
                    return PrinterStatus.hardwareError;
                } else if (errors[4] != 0 || (err & 0x40) != 0) {
                    logger.debug("Printer auto-recoverable HW error 0x{}",
                            Integer.toString(errors[4], 16));
                    return PrinterStatus.hardwareError;
                }
            }
            logger.warn("Unknown offline printer reason 0x{}", Integer.toHexString(err));
            return PrinterStatus.hardwareError;
        } catch (IOException e) {
            logger.warn("I/O error checking printer status", e);
            return PrinterStatus.ioError;
        }
    }

    @Override
    public boolean supportsPreloadedImages() {
        // Only type 2 (TG/TL) models report support.
        return deviceType.type == 2;
    }

    @Override
    public void clearUploadedImages() throws IOException {
        imageCounter = 0; // next uploads overwrite images starting from index 0
    }

    /**
     * Encodes the image as BMP through ImageIO, overwrites the eight bytes starting at offset 54
     * with fixed values, then sends the slot header with imageCounter and the BMP through
     * safeWrite. The image needs a BMP writer, and the encoded data must reach offset 62.
     */
    private void uploadTGTL(BufferedImage image) throws IllegalArgumentException,
            UnsupportedOperationException, IOException {
        ByteArrayOutputStream bufOs = new ByteArrayOutputStream();
        ImageIO.write(image, "BMP", bufOs);
        byte[] imageBuffer = bufOs.toByteArray();
        byte[] magic = {-1, -1, -1, 0, 0, 0, 0, 0};
        for (int i = 0; i < magic.length; i++)
            imageBuffer[i + 54] = magic[i];
        OutputStream os = port.getOutputStream();
        // The slot number is cast to a byte, so counter 256 is sent as 0.
        os.write(new byte[]{0x1D, 0x2A, (byte) imageCounter});
        os.flush();
        safeWrite(imageBuffer);
        try {
            // Pauses 1 s so the printer can finish storing the image before the next command.
            Thread.sleep(1000); // wait for image to be uploaded
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pads the row count to a multiple of 8 with zero rows (21 rows become 24) and rejects images
     * whose size exceeds 1536, measured as rows/8 times row length; a rejected image only records
     * its index and sends nothing. E.g. 24 rows of 72 bytes give 3*72 = 216, which is accepted.
     */
    private void uploadVKPImage(BufferedImage image) throws IllegalArgumentException,
            UnsupportedOperationException, IOException {
        byte[][] raster = PrintManager.imageToBytesVert(image, 2040);
        final int remn = raster.length % 8;
        if (remn > 0) { // pad height to a multiple of 8
            byte[][] alignedRaster = new byte[raster.length + (8 - remn)][];
            System.arraycopy(raster, 0, alignedRaster, 0, raster.length);
            for (int i = raster.length; i < alignedRaster.length; i++) {
                // Padding rows take the length of row 0, so all rows are expected to be equally
                // long.
                alignedRaster[i] = new byte[raster[0].length];
                Arrays.fill(alignedRaster[i], (byte) 0);
            }
            raster = alignedRaster;
        }
        if (raster.length / 8 * raster[0].length > 1536) {
            failedImages.add(imageCounter); // image too large
            return;
        }
        OutputStream os = port.getOutputStream();
        // Height is sent in groups of 8 rows and width as the row length, each in a single byte.
        os.write(new byte[]{0x1D, 0x2A, (byte) (raster.length / 8), (byte) (raster[0].length)});
        // Each row goes through safeWrite, since requiresSafeWrite returns true.
        for (byte[] b : raster)
            safeWrite(b);
    }

    @Override
    public synchronized int uploadImage(BufferedImage image) throws IllegalArgumentException,
            UnsupportedOperationException, IOException {
        if (port == null)
            throw new IOException("No connection");

        if (deviceType.type == 1) { // VKP
            if (imageCounter == 0) // VKP doesn't support using more than one preloaded image
                uploadVKPImage(image);
        } else if (deviceType.type == 2) { // TG/TL
            uploadTGTL(image);
        } else
            failedImages.add(imageCounter);
        return imageCounter++;
    }

    @Override
    public boolean hasCutter() {
        return true;
    }

    @Override
    public PrinterStream openDocument() {
        return new CustomPrinterStream();
    }

    /**
     * Appends byte arrays to the inherited commands list in print order. charPrintMode holds the
     * character mode bits that startLine changes.
     */
    private class CustomPrinterStream extends SerialPrinterStream {
        private int charPrintMode = 0;

        private CustomPrinterStream() {
            super(DOS_CHARSET);
            startLine(true);
            startLine(false); // forces resetting the print mode
            commands.add(new byte[]{});
            commands.add(new byte[]{});
            commands.add(new byte[]{});
            commands.add(new byte[]{});
        }

        @Override
        public void printBarcode(String data, int height) {
            // Unknown models get the data as plain ASCII text instead of a barcode.
            if (deviceType.type == 1)
                printBarcodeVKP(data, height);
            else if (deviceType.type == 2)
                printBarcodeTGTL(data, height);
            else
                commands.add(data.getBytes(ASCII));
        }

        /**
         * Builds a Code 128 image 80 rows high at 90% of the pixel width (561 for 80 mm paper). It
         * centers each row to the pixel width rounded down to a multiple of 8, then writes one
         * header followed by all rows.
         */
        public void printBarcodeVKP(String data, int height) {
            byte[][] barcode = PrintManager.createCode128(data, getPixelWidth() * 9 / 10, 80);
            for (int i = 0; i < barcode.length; i++)
                barcode[i] = PrintManager.centerBitmap(barcode[i], getPixelWidth() / 8 * 8);
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            cmd.write(0x1D);
            cmd.write(0x76);
            cmd.write('0');
            cmd.write(0); // normal size
            // Row length and row count are each split into a low and a high byte: 78-byte rows
            // give 0x4E, 0x00, and 300 rows give 0x2C, 0x01.
            cmd.write((byte) barcode[0].length);
            cmd.write((byte) (barcode[0].length / 0x100));
            cmd.write((byte) barcode.length);
            cmd.write((byte) (barcode.length >> 0x08));
            for (int i = 0; i < barcode.length; i++)
                try {
                    cmd.write(barcode[i]);
                } catch (IOException e) {
                }
            commands.add(cmd.toByteArray());
            commands.add(new byte[]{});
        }

        /**
         * Builds a Code 128 image 15*height rows high, centered within 90% of the pixel width, and
         * regroups it with imageBytesToBytesVert(code, 3). Each band is then sent as its own
         * command: a header carrying the column count b.length/3 as low and high bytes, the band
         * bytes, then a line feed. E.g. a 1683-byte band gives 561 columns, sent as 0x31, 0x02.
         */
        public void printBarcodeTGTL(String data, int height) {
            int pixelWidth = getPixelWidth() * 9 / 10;
            byte[][] code = PrintManager.createCode128(data, pixelWidth,
                    15 * height);
            for (int i = 0; i < code.length; i++)
                code[i] = PrintManager.centerBitmap(code[i], pixelWidth);
            code = PrintManager.imageBytesToBytesVert(code, 3);
            commands.add(new byte[]{});
            ByteArrayOutputStream imgBuf = new ByteArrayOutputStream();
            try {
                for (byte[] b : code) {
                    imgBuf.write(new byte[]{0x1B, 0x2A, 33, (byte) ((b.length / 3) & 0xFF),
                            (byte) ((b.length / 3) >> 8)});
                    imgBuf.write(b);
                    imgBuf.write(0x0A);
                }
                commands.add(imgBuf.toByteArray());
            } catch (IOException e) {
            }
            commands.add(new byte[]{});
        }

        @Override
        public void printQRCode(String data) {
            // Unknown models get the data as plain ASCII text.
            if (deviceType.type == 1)
                printQRCodeVKP(data);
            else if (deviceType.type == 2)
                printQRCodeTGTL(data);
            else
                commands.add(data.getBytes(ASCII));
        }

        /**
         * w = pixelWidth/8/3*8, so 80 mm paper gives 624/8 = 78, then 78/3 = 26, then 26*8 = 208.
         * The QR code is w by w and each row is centered to the full width rounded to a multiple
         * of 8.
         */
        private void printQRCodeVKP(String data) {
            commands.add(new byte[]{});
            int w = getPixelWidth() / 8 / 3 * 8;
            byte[][] qr = PrintManager.createQRCode(data, w, w);
            for (int i = 0; i < qr.length; i++)
                qr[i] = PrintManager.centerBitmap(qr[i], getPixelWidth() / 8 * 8);
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            cmd.write(0x1D);
            cmd.write(0x76);
            cmd.write('0');
            cmd.write(0); // normal size
            cmd.write((byte) qr[0].length);
            cmd.write((byte) (qr[0].length / 0x100));
            cmd.write((byte) qr.length);
            cmd.write((byte) (qr.length >> 0x08));
            // Writes exactly w rows while the header carries qr.length, so createQRCode must
            // return at least w rows.
            for (int i = 0; i < w; i++)
                try {
                    cmd.write(qr[i]);
                } catch (IOException e) {
                }
            commands.add(cmd.toByteArray());
            commands.add(new byte[]{});
        }

        /**
         * The QR square is one third of the pixel width (208 for 80 mm paper) and is centered in
         * the full width. It is then sent as 3-byte vertical bands, in the same format as
         * printBarcodeTGTL.
         */
        private void printQRCodeTGTL(String data) {
            int pixelWidth = getPixelWidth();
            byte[][] qr = PrintManager.createQRCode(data, pixelWidth / 3, pixelWidth / 3);
            for (int i = 0; i < qr.length; i++)
                qr[i] = PrintManager.centerBitmap(qr[i], pixelWidth);
            qr = PrintManager.imageBytesToBytesVert(qr, 3);
            commands.add(new byte[]{});
            ByteArrayOutputStream imgBuf = new ByteArrayOutputStream();
            try {
                for (byte[] b : qr) {
                    imgBuf.write(new byte[]{0x1B, 0x2A, 33, (byte) ((b.length / 3) & 0xFF),
                            (byte) ((b.length / 3) >> 8)});
                    imgBuf.write(b);
                    imgBuf.write(0x0A);
                }
                commands.add(imgBuf.toByteArray());
            } catch (IOException e) {
            }
            commands.add(new byte[]{});
        }

        private int getPixelWidth() {
            // Converts the paper width to printer pixels: 80 gives 80*0.039*200 = 624, and 58
            // gives 452.4, truncated to 452.
            return (int) (paperWidth * 0.039 * 200.0);
        }

        @Override
        public void closeDocument() {
            if (deviceType.type == 1)
                commands.add(new byte[]{});
            else
                commands.add(new byte[]{});
        }

        @Override
        public int getLineWidth(boolean big) {
            // Character columns: paper width 80 gives 42 (21 when big), 58 gives 30 (15 when big).
            return (int) (paperWidth / 1.9 / (big ? 2 : 1));
        }

        private int getLeftIndent(boolean big) {
            return (int) ((80 - paperWidth) / 1.9 / (big ? 2 : 1));
        }

        @Override
        public void startLine(boolean big) {
            // Big sets bits 0x31; normal masks the mode down to bit 0x01 alone, e.g. 0x31 becomes
            // 0x01.
            if (big) {
                charPrintMode |= 0x31;
            } else
                charPrintMode &= 0x01;
            updateCharPrintMode();
        }

        private void updateCharPrintMode() {
            commands.add(new byte[]{});
            commands.add(new byte[]{});
        }

        @Override
        public void turnItalic(boolean on) {
            updateCharPrintMode();
        }

        @Override
        public void turnBold(boolean on) {
            updateCharPrintMode();
        }

        @Override
        public void turnUnderline(boolean on) {
            updateCharPrintMode();
        }

        @Override
        public void openCashBox() {
        }

        @Override
        public void printPreloadedImage(int index, int width) {
            // VKP accepts only index 0 or 1 and ignores larger ones; TG/TL sends index as a single
            // byte; unknown models add nothing. width is not used.
            if (deviceType.type == 1) {
                if (index > 1)
                    return;
                commands.add(new byte[]{});
                commands.add(new byte[]{});
                commands.add(new byte[]{});
            } else if (deviceType.type == 2)
                commands.add(new byte[]{0x1D, 0x70, (byte) index, 0});
        }

        @Override
        public void printImage(BufferedImage image) {
            // Scales the image to half the pixel width and centers each row to that half rounded
            // to a multiple of 8 (312 for 80 mm paper). The header layout is the same as
            // printBarcodeVKP except for the mode byte 0x03.
            byte[][] bitmap = PrintManager.imageToBytes(image, getPixelWidth() / 2);
            commands.add(new byte[]{});
            for (int i = 0; i < bitmap.length; i++)
                bitmap[i] = PrintManager.centerBitmap(bitmap[i], getPixelWidth() / 8 / 2 * 8);
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            cmd.write(0x1D);
            cmd.write(0x76);
            cmd.write('0');
            cmd.write(0x03);
            cmd.write((byte) bitmap[0].length);
            cmd.write((byte) (bitmap[0].length / 0x100));
            cmd.write((byte) bitmap.length);
            cmd.write((byte) (bitmap.length >> 0x08));
            for (int i = 0; i < bitmap.length; i++)
                try {
                    cmd.write(bitmap[i]);
                } catch (IOException e) {
                }
            commands.add(cmd.toByteArray());
            commands.add(new byte[]{});
        }

    }

    @Override
    protected int[] getCommonBaudRates() {
        return new int[]{};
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

    /**
     * Hardware flow control matches the RTS/CTS mode that detectDevice sets on the port.
     */
    @Override
    protected XmlSerialSettings.FlowControl getCommonFlowControl() {
        return XmlSerialSettings.FlowControl.hardware;
    }


}
