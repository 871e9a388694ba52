// Stand-in for a Miura card reader: answers the SDK's command frames on a serial link (a pty end or in-process streams).
package stubs.miura;

import com.ixrenor.tlv.BerTag;
import com.ixrenor.tlv.BerTlv;
import com.ixrenor.tlv.BerTlvBuilder;
import com.ixrenor.tlv.BerTlvParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads command frames [01][PCB][LEN][CLA INS P1 P2 (Lc data)][LRC] and answers each, in order, with
 * one frame [01][PCB][LEN][body SW1 SW2][LRC] (chained frames when the body is long), every frame
 * written whole. PCB 00 answers a command, PCB 40 is a message of its own (card status, status
 * change).
 * <ul>
 * <li>D1 E1 00/01 archive / remove the system log (archive writes the file mpi.log); D0 10 read the
 * clock (E1 { 9A, 9F21 }), or set it when data follows; D0 00 reset: device info E1 { 9F1E, EF { DF0D,
 * DF7F } ... } with the versions of the software files written; D0 62 configuration E1 { ED { DF0D,
 * DF7F } ... }; EE 90 encryption status E1 { DFAE01 05, initialised and SRED-ready };
 * EE A0 new key-loading files; D2 01 display text; D0 70 disconnect.</li>
 * <li>00 A4 select a file (P1 01 empties it) -> 6F { 80 size, 84 name }; 00 B0 read from it; 00 D7
 * announces data that follows raw, answered with E1 { DFA304 MD5 }.</li>
 * <li>D0 60 with P1 bit 0 turns card messages on: the card given to the constructor is then presented,
 * a swipe as E1 { 48 00 05, DFAE22 masked track 2 }, a chip card as E1 { 48 03 00 }.</li>
 * <li>DE D1 starts a chip transaction: a PIN status change, then E4 { DFAE57 masked track 2, 5F34 PAN
 * sequence number, 9F34 PIN verified, 9F02 amount }; DE D2 continues it with the issuer's answer: E3
 * (approved by the card) when its 8A is "00", else E5.</li>
 * </ul>
 */
public class MiuraStandIn implements Runnable {

    public enum Card { NONE, SWIPE, CHIP }

    private static final Logger LOG = LoggerFactory.getLogger(MiuraStandIn.class);

    public static final String SERIAL_NUMBER = "17-004-StandIn";
    public static final String MASKED_TRACK_2 = ";476173******0119=2512101?";

    private static final byte[] OK = {};
    private static final BerTag E1 = new BerTag(0xE1);

    private final DataInputStream in;
    private final OutputStream    out;
    private final Card            card;
    private final long            cardDelayMillis;

    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private final List<String>        displayedTexts = Collections.synchronizedList(new ArrayList<String>());
    private final StringBuilder       log = new StringBuilder();
    private long   clockOffset;
    private String selectedFile;

    /**
     * @param aCardDelayMillis how long after card messages are turned on the card is presented
     */
    public MiuraStandIn(InputStream aIn, OutputStream aOut, Card aCard, long aCardDelayMillis) {
        in = new DataInputStream(aIn);
        out = aOut;
        card = aCard;
        cardDelayMillis = aCardDelayMillis;
        files.put("MPI-Dynamic.cfg", "TERMINAL CAPABILITIES=E0F8C8\n".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Serves the device file given as first argument (e.g. one end of a socat pty pair) until the
     * host end closes. Second argument: swipe (default), chip or none; third: seconds before the
     * card is presented (default 3).
     */
    public static void main(String[] args) throws IOException {
        Card card = args.length > 1 ? Card.valueOf(args[1].toUpperCase()) : Card.SWIPE;
        long delay = args.length > 2 ? Long.parseLong(args[2]) * 1000 : 3000;
        try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
            LOG.info("Miura stand-in on {} with card {}", args[0], card);
            new MiuraStandIn(in, out, card, delay).run();
        }
    }

    /**
     * The texts of the display commands received, in order.
     */
    public List<String> getDisplayedTexts() {
        synchronized (displayedTexts) {
            return new ArrayList<String>(displayedTexts);
        }
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] apdu = readFrame();
                if (apdu != null) {
                    handle(apdu);
                }
            }
        } catch (EOFException e) {
            LOG.debug("Host closed the link");
        } catch (IOException e) {
            LOG.debug("Link broken: {}", e.toString());
        }
    }

    /**
     * The APDU of the next frame, or null when its LRC is wrong.
     */
    private byte[] readFrame() throws IOException {
        byte[] header = new byte[3];
        in.readFully(header);
        int length = header[2] & 0xFF;
        byte[] rest = new byte[length + 1];
        in.readFully(rest);
        byte lrc = 0;
        for (byte b : header) lrc ^= b;
        for (int i = 0; i < length; i++) lrc ^= rest[i];
        if (lrc != rest[length]) {
            LOG.warn("Dropping a frame with a bad LRC");
            return null;
        }
        return Arrays.copyOf(rest, length);
    }

    private void handle(byte[] aApdu) throws IOException {
        int cla = aApdu[0] & 0xFF;
        int ins = aApdu[1] & 0xFF;
        int p1 = aApdu[2] & 0xFF;
        byte[] data = aApdu.length > 5 ? Arrays.copyOfRange(aApdu, 5, 5 + (aApdu[4] & 0xFF)) : null;
        log.append(String.format("%02X %02X %02X%n", cla, ins, p1));
        switch ((cla << 8) | ins) {
            case 0xD1E1:
                if (p1 == 0) {
                    files.put("mpi.log", log.toString().getBytes(StandardCharsets.US_ASCII));
                }
                result(OK);
                break;
            case 0xD010:
                if (data == null) {
                    result(clock());
                } else {
                    setClock(new BerTlvParser().parseConstructed(data));
                    result(OK);
                }
                break;
            case 0xD000:
                result(deviceInfo());
                break;
            case 0xD062:
                result(configuration());
                break;
            case 0xEE90:
                result(new BerTlvBuilder(E1).addHex(tag("DFAE01"), "05").buildArray());
                break;
            case 0xEEA0:
                files.put("suggested-iksn.txt", "FFFF9876543210E00000".getBytes(StandardCharsets.US_ASCII));
                files.put("prod-sign.crt", "product certificate".getBytes(StandardCharsets.US_ASCII));
                files.put("terminal.crt", "terminal certificate".getBytes(StandardCharsets.US_ASCII));
                files.put("temp-keyload.crt", "key loading certificate".getBytes(StandardCharsets.US_ASCII));
                result(OK);
                break;
            case 0xD201:
                displayedTexts.add(new String(data, StandardCharsets.UTF_8));
                result(OK);
                break;
            case 0xD070:
                result(OK);
                break;
            case 0x00A4:
                selectFile(p1, new String(data, "windows-1252"));
                break;
            case 0x00B0:
                readBinary(aApdu);
                break;
            case 0x00D7:
                streamBinary(new BerTlvParser().parseConstructed(data));
                break;
            case 0xD060:
                if ((p1 & 1) != 0) {
                    presentCard();
                }
                break;
            case 0xDED1:
                startTransaction(new BerTlvParser().parseConstructed(data));
                break;
            case 0xDED2:
                continueTransaction(new BerTlvParser().parseConstructed(data));
                break;
            default:
                LOG.warn("Unknown command {}", String.format("%02X %02X", cla, ins));
                error(0x21);
        }
    }

    private byte[] clock() {
        Date now = new Date(System.currentTimeMillis() + clockOffset);
        return new BerTlvBuilder(E1)
                .addDate(new BerTag(0x9A), now)
                .addTime(new BerTag(0x9F, 0x21), now)
                .buildArray();
    }

    private void setClock(BerTlv aTemplate) {
        String text = aTemplate.find(new BerTag(0x9A)).getHexValue() + aTemplate.find(new BerTag(0x9F, 0x21)).getHexValue();
        try {
            clockOffset = new SimpleDateFormat("yyMMddHHmmss").parse(text).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            LOG.warn("Bad clock {}", text);
        }
    }

    /**
     * The MPI and OS versions are those of the last software file written for each, named
     * {id}-V{version}.{ext} (e.g. M000-OS-V7-6.tar.gz); 1-41 and 7-5 before any.
     */
    private byte[] deviceInfo() {
        BerTlvBuilder builder = new BerTlvBuilder(E1).addBytes(new BerTag(0x9F, 0x1E), ascii(SERIAL_NUMBER));
        for (String[] software : new String[][] {{"M000-MPI", "1-41"}, {"M000-OS", "7-5"}}) {
            synchronized (files) {
                for (String name : files.keySet()) {
                    if (name.startsWith(software[0] + "-V")) {
                        software[1] = name.substring(software[0].length() + 2).replaceFirst("\\..*", "");
                    }
                }
            }
            builder.addBytes(new BerTag(0xEF), new BerTlvBuilder(new BerTag(0xEF))
                    .addBytes(new BerTag(0xDF, 0x0D), ascii(software[0]))
                    .addBytes(new BerTag(0xDF, 0x7F), ascii(software[1])).buildArray());
        }
        return builder.buildArray();
    }

    /**
     * Every .cfg file with its MD5 sum as version.
     */
    private byte[] configuration() {
        BerTlvBuilder builder = new BerTlvBuilder(E1);
        synchronized (files) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                if (file.getKey().endsWith(".cfg")) {
                    builder.addBytes(new BerTag(0xED), new BerTlvBuilder(new BerTag(0xED))
                            .addBytes(new BerTag(0xDF, 0x0D), ascii(file.getKey()))
                            .addBytes(new BerTag(0xDF, 0x7F), ascii(hex(md5(file.getValue())))).buildArray());
                }
            }
        }
        return builder.buildArray();
    }

    private void selectFile(int aP1, String aName) throws IOException {
        if (aP1 == 1) {
            files.put(aName, new byte[0]);
        } else if (!files.containsKey(aName)) {
            error(0x2A);
            return;
        }
        selectedFile = aName;
        byte[] size = ByteBuffer.allocate(4).putInt(files.get(aName).length).array();
        result(new BerTlvBuilder(new BerTag(0x6F))
                .addBytes(new BerTag(0x80), size)
                .addBytes(new BerTag(0x84), ascii(aName))
                .buildArray());
    }

    private void readBinary(byte[] aApdu) throws IOException {
        int p1 = aApdu[2] & 0xFF;
        int p2 = aApdu[3] & 0xFF;
        int offset;
        int length;
        if ((p1 & 0x80) != 0) {
            offset = ((p1 & 0x7F) << 16) | (p2 << 8) | (aApdu[5] & 0xFF);
            length = aApdu[6] & 0xFF;
        } else {
            offset = (p1 << 8) | p2;
            length = aApdu[4] & 0xFF;
        }
        byte[] content = files.get(selectedFile);
        result(Arrays.copyOfRange(content, Math.min(offset, content.length), Math.min(offset + length, content.length)));
    }

    /**
     * The announced bytes follow raw on the link; they go into the selected file at the offset.
     */
    private void streamBinary(BerTlv aTemplate) throws IOException {
        int offset = aTemplate.find(tag("DFA301")).getIntValue();
        int size = aTemplate.find(tag("DFA302")).getIntValue();
        byte[] data = new byte[size];
        in.readFully(data);
        byte[] content = files.get(selectedFile);
        byte[] updated = Arrays.copyOf(content, Math.max(content.length, offset + size));
        System.arraycopy(data, 0, updated, offset, size);
        files.put(selectedFile, updated);
        result(new BerTlvBuilder(E1).addBytes(tag("DFA304"), md5(data)).buildArray());
    }

    private void presentCard() {
        if (card == Card.NONE) {
            return;
        }
        final byte[] status;
        if (card == Card.SWIPE) {
            status = new BerTlvBuilder(E1)
                    .addHex(new BerTag(0x48), "0005")
                    .addBytes(tag("DFAE22"), ascii(MASKED_TRACK_2))
                    .buildArray();
        } else {
            status = new BerTlvBuilder(E1).addHex(new BerTag(0x48), "0300").buildArray();
        }
        Thread presenter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(cardDelayMillis);
                    unsolicited(status);
                } catch (InterruptedException | IOException e) {
                    LOG.debug("Card not presented: {}", e.toString());
                }
            }
        }, "miura-stand-in-card");
        presenter.setDaemon(true);
        presenter.start();
    }

    private void startTransaction(BerTlv aTemplate) throws IOException {
        byte[] amount = aTemplate.find(new BerTag(0x9F, 0x02)).getBytesValue();
        unsolicited(new BerTlvBuilder(new BerTag(0xE6))
                .addHex(new BerTag(0xC3), "02")
                .addBytes(new BerTag(0xC4), ascii("ENTER PIN"))
                .buildArray());
        result(new BerTlvBuilder(new BerTag(0xE4))
                .addBytes(tag("DFAE57"), ascii(MASKED_TRACK_2))
                .addHex(new BerTag(0x5F, 0x34), "01")
                .addHex(new BerTag(0x9F, 0x34), "440302")
                .addBytes(new BerTag(0x9F, 0x02), amount)
                .buildArray());
    }

    private void continueTransaction(BerTlv aTemplate) throws IOException {
        BerTlv arc = aTemplate.find(new BerTag(0x8A));
        boolean approved = arc != null && "00".equals(arc.getTextValue());
        result(new BerTlvBuilder(new BerTag(approved ? 0xE3 : 0xE5))
                .addHex(new BerTag(0x9F, 0x27), approved ? "40" : "00")
                .addBytes(new BerTag(0x8A), arc == null ? ascii("Z3") : arc.getBytesValue())
                .buildArray());
    }

    private void result(byte[] aBody) throws IOException {
        send(0x00, aBody, 0x90, 0x00);
    }

    private void error(int aSw2) throws IOException {
        send(0x00, OK, 0x9F, aSw2);
    }

    private void unsolicited(byte[] aBody) throws IOException {
        send(0x40, aBody, 0x90, 0x00);
    }

    /**
     * Bodies longer than one frame go in chained frames (PCB bit 0) of body bytes only; the last
     * frame carries the rest and the status bytes.
     */
    private void send(int aPcb, byte[] aBody, int aSw1, int aSw2) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(aBody, 0, aBody.length);
        payload.write(aSw1);
        payload.write(aSw2);
        byte[] all = payload.toByteArray();
        int pos = 0;
        synchronized (out) {
            while (all.length - pos > 254) {
                writeFrame(aPcb | 1, Arrays.copyOfRange(all, pos, pos + 252));
                pos += 252;
            }
            writeFrame(aPcb, Arrays.copyOfRange(all, pos, all.length));
        }
    }

    private void writeFrame(int aPcb, byte[] aPayload) throws IOException {
        byte[] frame = new byte[aPayload.length + 4];
        frame[0] = 0x01;
        frame[1] = (byte) aPcb;
        frame[2] = (byte) aPayload.length;
        System.arraycopy(aPayload, 0, frame, 3, aPayload.length);
        byte lrc = 0;
        for (int i = 0; i < frame.length - 1; i++) lrc ^= frame[i];
        frame[frame.length - 1] = lrc;
        out.write(frame);
        out.flush();
    }

    private static BerTag tag(String aHex) {
        byte[] bytes = new byte[aHex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(aHex.substring(i * 2, i * 2 + 2), 16);
        }
        return new BerTag(bytes, 0, bytes.length);
    }

    private static byte[] ascii(String aText) {
        return aText.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] md5(byte[] aData) {
        try {
            return MessageDigest.getInstance("MD5").digest(aData);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] aData) {
        StringBuilder sb = new StringBuilder();
        for (byte b : aData) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
