/*
 * Simulates a fiscal receipt printer by writing documents to standard output. Plain documents come
 * from openDocument as a ConsoleStream that buffers formatted text lines, and printDocument prints
 * those buffered lines. Fiscal sale and refund documents use FiscalStream, which builds header,
 * goods and totals lines through the same buffer. Shift state lives in openTime, where zero means
 * closed; a new instance starts with an open shift, and openShift, printZReport and
 * printZReportToBuffer move between the states. Receipt numbers come from a static counter that
 * openShift resets.
 */
package net.garvetra.tso.hw.print.drivers;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;

import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.print.FiscalPrinter;
import net.garvetra.tso.hw.print.PrintDriver;
import net.garvetra.tso.hw.print.PrintException;
import net.garvetra.tso.hw.print.PrinterFiscalStream;
import net.garvetra.tso.hw.print.PrinterResolution;
import net.garvetra.tso.hw.print.PrinterStatus;
import net.garvetra.tso.hw.print.PrinterStream;

public class ConsolePrinter implements PrintDriver, ConfigurableDevice, FiscalPrinter {
    /**
     * Start of the current shift in epoch milliseconds, or 0 when closed; it is set at
     * construction, so the driver begins with a shift already open.
     */
    private long openTime = System.currentTimeMillis();

    /**
     * The XML configuration is accepted but not read.
     */
    public ConsolePrinter(XmlPrinter printer) {
    }

    public boolean isSystemCompatible(String osName, String osArch) {
        // Driver is platform independent
        return true;
    }

    public void setPosInfo(int id, String address) {
    }
    
    public String getRegistryNumber() {
        return "12345678";
    }
    
    public boolean requiresZReportPrinting() {
        return true;
    }

    public String getFiscalNumber() {
        return "0000000001";
    }

    public String getINN() {
        return "7735123412";
    }

    public Integer getFiscalShiftNumber() {
        return 1;
    }

    public void printZReport() throws PrintException {
        // Refuses when no shift is open, then closes the shift by zeroing openTime.
        if (openTime == 0) {
            throw new PrintException("Shift is not opened");
        }
        System.out.print("Printing Z-report");
        openTime = 0;
    }

    public void printXReport() throws PrintException {
        System.out.print("Printing X-report");
    }

    public void openShift() throws PrintException {
        // Only allowed from the closed state; starting a shift restarts receipt numbering at 0, so
        // the first receipt opened afterwards gets number 1.
        if (openTime != 0) {
            throw new PrintException("Shift is not opened");
        }
        receiptNumber = 0;
        openTime = System.currentTimeMillis();
    }

    public boolean isShiftOpen() {
        return openTime > 0;
    }

    public boolean isShiftExpired() {
        // A closed shift never counts as expired; an open one expires after 86,400,000 ms (24
        // hours), e.g. opened at t=0 it is expired at t=86,400,001.
        return openTime == 0 ? false : System.currentTimeMillis() - openTime > 24 * 60 * 60 * 1000;
    }

    public boolean printZReportToBuffer() throws PrintException {
        // Closes the shift without the open check that printZReport makes, and always reports
        // success.
        openTime = 0;
        return true;
    }

    public PrinterFiscalStream openFiscalDocument(boolean paperCopy, BigDecimal amount, Currency currency, PaymentType paymentType, FiscalReceipt receipt) throws PrintException {
        // Type 0 marks a sale; paperCopy is not used.
        return new FiscalStream(0, amount, currency, paymentType, receipt);
    }

    private String cashierName;

    public void setCashierName(String name) {
        cashierName = name;
    }

    public PrinterFiscalStream openRefundDocument(boolean paperCopy, BigDecimal amount, Currency currency, PaymentType paymentType, FiscalReceipt receipt) {
        // Type 1 marks a refund.
        return new FiscalStream(1, amount, currency, paymentType, receipt);
    }

    public PrinterResolution getResolution() {
        return PrinterResolution.HIGH;
    }

    public DeviceConfigPanel getConfigPanel() {
        DeviceConfigPanel panel = new DeviceConfigPanel(new BorderLayout()) {
            @SuppressWarnings("unchecked")
            public void saveChanges(Object jaxbObject) {
            }

            @SuppressWarnings("unchecked")
            public void applyDetectedSettings(Object jaxbObject) {
            }
        };
        panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        // The panel holds only a centered caption from the Configurator string resources, and its
        // save and apply methods do nothing.
        panel.add(new JLabel(Configurator.getString("captions.no_settings_for_driver"), JLabel.CENTER),
                BorderLayout.CENTER);
        return panel;
    }

    public String getModelName() {
        return null;
    }

    public void open() throws DeviceNotFoundException {
    }

    public void close() {
    }

    public void openCashBox() {
    }

    public PrinterStream openDocument() {
        return new ConsoleStream();
    }

    public void printDocument(PrinterStream stream) throws PrintException {
        // Casts, so only streams created by this driver's open methods can be printed; text still
        // pending in a line that was never ended with endLine is not printed.
        for (String l : ((ConsoleStream) stream).lines) {
            System.out.println(l);
        }
    }

    public PrinterStatus getStatus() {
        // A closed shift also reports shiftExpired, since only these two statuses are returned.
        if (isShiftOpen() && !isShiftExpired()) {
            return PrinterStatus.ok;
        }
        return PrinterStatus.shiftExpired;
    }
    
    public boolean supportsPreloadedImages() {
        return false;
    }

    public void clearUploadedImages() throws IOException {
    }

    public boolean hasCutter() {
        return true;
    }
    
    public int uploadImage(BufferedImage image) throws IllegalArgumentException, UnsupportedOperationException, IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Finished lines collect in lines while line holds the one being built; startLine discards
     * pending text and endLine commits it.
     */
    private class ConsoleStream implements PrinterStream {
        private List<String> lines = new ArrayList<String>();
        private StringBuilder line = new StringBuilder();

        public void openCashBox() {
            lines.add("*** OPEN CASHBOX ***");
        }

        public void printBarcode(String str, int type) {
            lines.add("BARCODE: " + str);
        }

        public void printQRCode(String link) {
            lines.add("QRCODE: " + link);
        }

        public void turnItalic(boolean enabled) {
            // The marker is appended whether enabled is true or false, so the same mark both opens
            // and closes a span.
            line.append("//");
        }

        public void turnBold(boolean enabled) {
            line.append("*");
        }

        public void turnUnderline(boolean enabled) {
            line.append("_");
        }

        public void print(String string) {
            line.append(string);
        }

        public void closeDocument() {
        }

        public int getLineWidth(boolean small) {
            return 80;
        }

        public void startLine(boolean big) {
            line.delete(0, line.length());
        }

        public void endLine() {
            lines.add(line.toString());
            line.delete(0, line.length());
        }

        public void printPreloadedImage(int address, int number) {
        }

        public void printImage(BufferedImage image) {
            // Goes straight to standard output rather than into lines, so it appears before the
            // buffered document is printed.
            System.out.println("IMAGE");
        }

        protected void printCenter(String text) {
            // Pads half the space left after the text and what is already on the line; e.g. an
            // empty line and a 20-char text give (80-20-0)/2 = 30 spaces. Negative space clamps to
            // 0.
            int n = Math.max(0, (getLineWidth(false) - text.length() - line.length()) / 2);
            for (int i = 0; i < n; i++) {
                line.append(' ');
            }
            line.append(text);
        }

        protected void printRight(String text) {
            // Pads so the text ends at column 80; e.g. 10 chars already on the line and a 6-char
            // text give 80-10-6 = 64 spaces. If they don't fit, no padding is added and the line
            // runs past the width.
            int n = Math.max(0, getLineWidth(false) - line.length() - text.length());
            for (int i = 0; i < n; i++) {
                line.append(' ');
            }
            line.append(text);
        }

        protected void fill(char ch) {
            // Drops any pending text and emits one full-width line of ch.
            line.delete(0, line.length());
            for (int i = 0; i < getLineWidth(false); i++) {
                line.append(ch);
            }
            endLine();
        }
    }

    private static final Random rnd = new Random();

    /**
     * Static, so all driver instances share one counter.
     */
    private static int receiptNumber = 0;

    /**
     * Calls must go openReceipt, printGoods, closeReceipt: total is only set in openReceipt,
     * number is set there, and fd and fpd are only set in closeReceipt.
     */
    private class FiscalStream extends ConsoleStream implements PrinterFiscalStream {
        private String fd;
        private String fpd;
        private int number;
        private int type;
        private BigDecimal amount;
        private Currency currency;
        private PaymentType paymentType;
        private FiscalReceipt receipt;
        private BigDecimal total;

        public FiscalStream(int type, BigDecimal amount, Currency currency, PaymentType paymentType, FiscalReceipt receipt) {
            this.type = type;
            this.amount = amount;
            this.currency= currency;
            this.paymentType = paymentType;
            this.receipt = receipt;
        }

        public void openReceipt() {
            // Pre-increment, so the first receipt after a reset gets 1.
            number = ++receiptNumber;

            startLine(false);
            printCenter("ООО Рога и Копыта");
            endLine();
            startLine(false);
            printCenter("Добро пожаловать");
            endLine();
            startLine(false);
            print("ЗН ККТ " + getRegistryNumber());
            printRight("#1234");
            endLine();
            startLine(false);
            print("ИНН 7712122112");
            printRight(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
            endLine();
            startLine(false);
            // The document type label is appended directly after the centered title on the same
            // line.
            printCenter("Кассовый чек/");
            print(type == 0 ? "Приход" : "Возврат прихода");
            endLine();
            
            int scale = currency.getDefaultFractionDigits();
            // Rounds the tendered amount to the currency's fraction digits so it prints at the
            // same scale as total; e.g. with 2 digits, 500 becomes 500.00.
            amount = amount.setScale(scale, RoundingMode.HALF_EVEN);
            total = BigDecimal.ZERO.setScale(scale);
        }

        public void closeReceipt() {
            // A blank full-width line separates the goods from the totals.
            fill(' ');
            
            startLine(false);
            print("ИТОГ");
            printRight("=" + total);
            endLine();
            switch (paymentType) {
                case cash:
                    startLine(false);
                    print("НАЛИЧНЫМИ:");
                    printRight(amount.toString());
                    endLine();
                    if (type == 0) {
                        startLine(false);
                        print("СДАЧА:");
                        // Change is printed only on sales, as amount minus total, e.g. 500.00 -
                        // 180.00 = 320.00. Refunds get no change line, and payment types other
                        // than cash and card print no payment line.
                        printRight(amount.subtract(total).toString());
                        endLine();
                    }
                    break;
                case card:
                    startLine(false);
                    print("ЭЛЕКТРОННЫМИ:");
                    printRight(amount.toString());
                    endLine();
            }
            startLine(false);
            // The values printed here are random and are returned by getFiscalDocument and
            // getFiscalSign.
            fd = Integer.toString(rnd.nextInt(10000));
            print("ФД: " + fd);
            // fd falls in 0..9999 and fpd in 0..999999999.
            fpd = Integer.toString(rnd.nextInt(1000000000));
            printRight("ФПД: " + fpd);
            endLine();
        }

        public void printGoods() {
            int scale = currency.getDefaultFractionDigits();

            for (SaleItem item : receipt.getItems()) {
                startLine(false);
                if (item.getCode() != null) {
                    // Items with a code are tagged before the name and get an extra code line
                    // further down.
                    print("[M] ");
                }
                print(item.getName());
                endLine();
                
                startLine(false);
                BigDecimal d = null;
                BigDecimal p, t;
                if (item.getDiscount() == null) {
                    // Without a discount the unit price is shown at currency scale and the line
                    // total is price times quantity rounded to that scale. This setScale has no
                    // rounding mode, so a price with more fraction digits than the currency throws
                    // ArithmeticException.
                    p = item.getPrice().setScale(scale);
                    t = item.getPrice().multiply(item.getQuantity().setScale(3, RoundingMode.HALF_EVEN)).setScale(scale,
                            RoundingMode.HALF_EVEN);
                } else if (item.getDiscount().getPercents() != null) {
                    // Percent discount: the shown price is reduced by the percentage through
                    // double math, the total is computed undiscounted and the discount is then
                    // taken off it; e.g. price 100.00, quantity 2, 10%: p = 90.00, t = 200.00, d =
                    // 20.00, t = 180.00.
                    p = new BigDecimal(item.getPrice().doubleValue()
                            * (100 - item.getDiscount().getPercents()) / 100.0).setScale(scale, RoundingMode.HALF_EVEN);

                    t = item.getPrice().multiply(item.getQuantity().setScale(3, RoundingMode.HALF_EVEN)).setScale(scale,
                            RoundingMode.HALF_EVEN);
                    d = new BigDecimal(t.doubleValue()
                            * item.getDiscount().getPercents() / 100.0).setScale(scale, RoundingMode.HALF_EVEN);
                    t = t.subtract(d);
                } else {
                    // Fixed-amount discount: the per-unit reduction is the amount over the
                    // quantity, taken at the discount amount's scale and then set to currency
                    // scale; e.g. price 50.00, quantity 4, discount 20.00: p = 45.00, d = 20.00, t
                    // = 200.00 - 20.00 = 180.00.
                    p = item.getPrice().setScale(scale).subtract(
                            item.getDiscount().getAmount().divide(item.getQuantity().setScale(3),
                                    RoundingMode.HALF_EVEN).setScale(scale,
                                    RoundingMode.HALF_EVEN));
                    d = item.getDiscount().getAmount().setScale(scale, RoundingMode.HALF_EVEN);
                    t = item.getPrice().multiply(item.getQuantity().setScale(3, RoundingMode.HALF_EVEN)).setScale(scale,
                            RoundingMode.HALF_EVEN).subtract(d);
                }
                // Running total that closeReceipt prints.
                total = total.add(t);

                printRight(String.format("%.3f X %s = %s", item.getQuantity(), p, t));
                endLine();
                
                if (item.getCode() != null) {
                    startLine(false);
                    print("Код товара (hex) ");
                    printRight(String.format("%s", item.getCode()));
                    endLine();
                }

                if (item.getDiscount() != null) {
                    startLine(false);
                    // A negative d prints with the markup label; percentage discounts show the
                    // percent, and amount discounts show the rounded d.
                    printRight(String.format("%s: %s", d.compareTo(BigDecimal.ZERO) < 0 ? "Надбавка" : "Скидка",
                            item.getDiscount().getPercents() != null ? String.format("%d%%",
                                    item.getDiscount().getPercents()) : d));
                    endLine();
                }
                // Tax code 0 prints no VAT line; codes 1 and 2 both show 0%, 3 shows 10%, 4 shows
                // 18%, and any other code prints only the prefix.
                if (item.getTaxCode() != 0) {
                    startLine(false);
                    print("НДС ");
                    switch (item.getTaxCode()) {
                        case 1:
                        case 2:
                            print("0%");
                            break;
                        case 3:
                            print("10%");
                            break;
                        case 4:
                            print("18%");
                    }
                    endLine();
                }
            }
        }

        public String getFiscalDocument() {
            return fd;
        }

        public String getFiscalSign() {
            return fpd;
        }

        public int getReceiptNumber() {
            // Returns the number this stream stored when its receipt was opened.
            return number;
        }
    };
}
