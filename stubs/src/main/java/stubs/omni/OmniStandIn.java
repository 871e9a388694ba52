// Stand-in for the OmniKKT card terminal: answers the kiosk's OmniKKT driver on one end of a serial link (a pty end).
package stubs.omni;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Frames both ways are a 2-byte big-endian length and a body: one control byte (ACK 06, EOT 04, DC4 14) or STX 02
 * with {@code tag=value} fields each ended by FS 1C, cp1251. The terminal answers
 * <ul>
 * <li>DC4 (open a session): ACK, then {@code 00=<session id>};</li>
 * <li>{@code 03=T}: ACK, then {@code 66=<terminal id>}; the EOT that follows it is answered with EOT;</li>
 * <li>{@code 03=S} (sale, amount {@code 05} in minor units): ACK, then after 2 s {@code 06=00} with auth code, RRN,
 * masked card, card name, terminal id, receipt number and slip when the amount is at most the limit, {@code 06=05}
 * above it;</li>
 * <li>{@code 03=r} (reversal): ACK, then {@code 06=00} reversing the last approved sale not yet reversed, {@code 06=12}
 * when there is none;</li>
 * <li>{@code 03=L} (settlement): ACK, then {@code 06=OK}; other operations: EOT.</li>
 * </ul>
 * The kiosk's ACK after each answer and EOT after each session are read and dropped.
 */
public class OmniStandIn {

    private static final Charset CP1251 = Charset.forName("cp1251");
    private static final int STX = 0x02, EOT = 0x04, ACK = 0x06, DC4 = 0x14, FS = 0x1c;
    private static final String TID = "00847001", PAN = "476173******0119", CARD = "VISA";

    private final String device;
    private final BigDecimal limit;
    private DataInputStream in;
    private OutputStream out;
    private Thread thread;
    private int session, receipt;
    private BigDecimal charged = BigDecimal.ZERO.setScale(2), batch = charged, lastSale;
    private boolean answerEot;

    public OmniStandIn(String device, BigDecimal limit) {
        this.device = device;
        this.limit = limit;
    }

    /** {@code <device> [limit]}: serves the device until killed. */
    public static void main(String[] args) throws Exception {
        OmniStandIn terminal = new OmniStandIn(args[0], new BigDecimal(args.length > 1 ? args[1] : "1000.00"));
        System.out.println("OmniKKT stand-in on " + args[0] + ", approves up to " + terminal.limit);
        terminal.start();
        terminal.thread.join();
    }

    public void start() throws IOException {
        in = new DataInputStream(new FileInputStream(device));
        out = new FileOutputStream(device);
        thread = new Thread(this::serve, "OmniKKT stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        thread.interrupt();
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized BigDecimal getCharged() {
        return charged;
    }

    private void serve() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (body.length == 1)
                    control(body[0]);
                else if (body.length > 1 && body[0] == STX)
                    operation(fields(body));
            }
        } catch (IOException | InterruptedException e) {
            // the kiosk closed its end, or stop()
        }
    }

    private void control(int b) throws IOException {
        if (b == DC4) {
            send(ACK);
            send("00", Integer.toString(++session));
        } else if (b == EOT && answerEot) {
            answerEot = false;
            send(EOT);
        }
    }

    private void operation(Map<String, String> request) throws IOException, InterruptedException {
        String op = request.getOrDefault("03", "");
        if (!op.matches("[TSrL]")) {
            send(EOT);
            return;
        }
        send(ACK);
        switch (op) {
            case "T":
                answerEot = true;
                send("66", TID);
                break;
            case "S":
                sale(new BigDecimal(request.get("05")).movePointLeft(2));
                break;
            case "r":
                if (lastSale == null) {
                    print("Reversal declined: no sale to reverse");
                    send("06", "12");
                    break;
                }
                synchronized (this) {
                    charged = charged.subtract(lastSale);
                    batch = batch.subtract(lastSale);
                }
                print("Reversal of " + lastSale);
                lastSale = null;
                send("06", "00", "50", TID);
                break;
            default:
                print("Settlement of " + batch);
                batch = BigDecimal.ZERO.setScale(2);
                send("06", "OK", "50", TID);
        }
    }

    private void sale(BigDecimal amount) throws IOException, InterruptedException {
        Thread.sleep(2000);
        if (amount.compareTo(limit) > 0) {
            print("Sale " + amount + " declined");
            send("06", "05", "01", PAN, "04", CARD, "50", TID);
            return;
        }
        receipt++;
        synchronized (this) {
            lastSale = amount;
            charged = charged.add(amount);
            batch = batch.add(amount);
        }
        print("Sale " + amount + " approved");
        String rrn = String.format("%06d%06d", session, receipt);
        send("06", "00", "07", String.format("%06d", receipt * 7919 % 1000000), "58", rrn, "01", PAN, "04", CARD,
                "50", TID, "17", Integer.toString(receipt), "RCPT", "SALE " + amount + "\nCARD " + PAN + "\nRRN " + rrn + "\nAPPROVED");
    }

    private void print(String what) {
        System.out.println("OmniKKT: " + what + ", charged " + getCharged());
    }

    private static Map<String, String> fields(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : new String(body, 1, body.length - 1, CP1251).split("\u001c")) {
            int eq = field.indexOf('=');
            if (eq > 0)
                fields.put(field.substring(0, eq), field.substring(eq + 1));
        }
        return fields;
    }

    private void send(int control) throws IOException {
        write(new byte[] { (byte) control });
    }

    private void send(String... tagsAndValues) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(STX);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            body.write((tagsAndValues[i] + "=" + tagsAndValues[i + 1]).getBytes(CP1251));
            body.write(FS);
        }
        write(body.toByteArray());
    }

    private void write(byte[] body) throws IOException {
        byte[] frame = new byte[body.length + 2];
        frame[0] = (byte) (body.length >> 8);
        frame[1] = (byte) body.length;
        System.arraycopy(body, 0, frame, 2, body.length);
        out.write(frame);
        out.flush();
    }
}
