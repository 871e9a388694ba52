// Stand-in for the SDK's payment gateway and reader-config server: a small HTTP server on loopback.
package stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrenor.tlv.BerTag;
import com.ixrenor.tlv.BerTlv;
import com.ixrenor.tlv.BerTlvParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.extractors.BaseStringExtractorImpl;
import org.scribe.services.HMACSha1SignatureService;

/**
 * Serves, below any base path, what the SDK calls:
 * <ul>
 * <li>POST .../api/v2/{sale|reader-sale|reader-preauth|sale-cash|emv-advice|status}/{endpoint}: OAuth-signed
 * forms, url-encoded replies (type=async-response, status-response, validation-error or error);</li>
 * <li>POST .../miura-config/{login}/{endpoint}/{device}, GET .../miura-getfile/{login}/{endpoint}/{device}/{group}/{name}
 * and POST .../miura-initialise/{endpoint}: JSON and files for the reader.</li>
 * </ul>
 * Rules:
 * <ul>
 * <li>Requests must carry the merchant's OAuth signature (consumer secret = control key) and the right
 * control digest, else 401 or a validation-error. Orders are kept in memory.</li>
 * <li>A card order is approved when its amount is at most {@link #APPROVAL_LIMIT}, declined above it
 * (response code 51). Cash sales are always approved.</li>
 * <li>The first status request of an order answers Processing; the next ones the decision. A reader order whose
 * encrypted data is a TLV of template E4 (the reader asks to go online with a chip card) instead stays
 * Processing with an issuer response (8A response code, 91 issuer authentication data) until an EMV advice
 * comes; an advice whose data is a TLV of template E5 (the card declined) declines the order.</li>
 * <li>The decision carries the last four digits of the card number, or of a reader's masked track 2 (DFAE22 swiped,
 * DFAE57 chip), and the PAN sequence number (5F34) of a reader's chip data.</li>
 * <li>Config: the repository folder holds os/, mpi/ and config/. A config file goes to the reader when the
 * reader lists no file of that name with the file's MD5 (hex) as version; an os or mpi file when its name
 * does not contain the reader's os or mpi version.</li>
 * <li>Keys: the reader gets back its suggested KSN and an initial key derived from its terminal id and KSN.</li>
 * </ul>
 */
public class GatewayStandIn {

    public static final BigDecimal APPROVAL_LIMIT = new BigDecimal("1000.00");

    private static final Pattern PAYMENT = Pattern.compile(".*/api/v2/([a-z-]+)/(\\d+)");
    private static final Pattern CONFIG = Pattern.compile(".*/miura-config/([^/]+)/(\\d+)/([^/]+)");
    private static final Pattern GETFILE = Pattern.compile(".*/miura-getfile/([^/]+)/(\\d+)/([^/]+)/(os|mpi|config)/([^/]+)");
    private static final Pattern INITIALISE = Pattern.compile(".*/miura-initialise/(\\d+)");

    private final String login;
    private final String controlKey;
    private final File repository;
    private final Map<Long, Order> orders = new HashMap<Long, Order>();
    private final AtomicLong nextOrderId = new AtomicLong(1000);
    private final Gson gson = new Gson();
    private HttpServer server;

    public GatewayStandIn(String aLogin, String aControlKey, File aRepository) {
        login = aLogin;
        controlKey = aControlKey;
        repository = aRepository;
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free one.
     */
    public synchronized int start(int aPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Arguments: port [merchant login] [control key] [repository folder].
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String login = args.length > 1 ? args[1] : "MERCHANT_LOGIN_PLACEHOLDER";
        String key = args.length > 2 ? args[2] : "MERCHANT_CONTROL_KEY_PLACEHOLDER";
        File repository = new File(args.length > 3 ? args[3] : "reader-files");
        new GatewayStandIn(login, key, repository).start(port);
        System.out.println("Gateway stand-in on http://127.0.0.1:" + port + " (login " + login + ", files " + repository.getAbsolutePath() + ")");
    }

    private void handle(HttpExchange aExchange) throws IOException {
        try {
            String path = aExchange.getRequestURI().getPath();
            byte[] body = readAll(aExchange.getRequestBody());
            Matcher m;
            if ((m = PAYMENT.matcher(path)).matches() && "POST".equals(aExchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                String url = "http://" + aExchange.getRequestHeaders().getFirst("Host") + path;
                if (!isSigned(aExchange.getRequestHeaders().getFirst("Authorization"), url, form)) {
                    send(aExchange, 401, "text/plain", "Bad OAuth signature".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(aExchange, 200, "text/plain", payment(m.group(1), Long.parseLong(m.group(2)), form).getBytes(StandardCharsets.UTF_8));
            } else if ((m = CONFIG.matcher(path)).matches()) {
                send(aExchange, 200, "application/json", config(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
            } else if ((m = GETFILE.matcher(path)).matches()) {
                File file = new File(new File(repository, m.group(4)), m.group(5));
                if (!file.isFile() || !file.getParentFile().getParentFile().equals(repository)) {
                    send(aExchange, 404, "text/plain", ("No file " + m.group(4) + "/" + m.group(5)).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(aExchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if ((m = INITIALISE.matcher(path)).matches()) {
                byte[] reply = keys(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                if (reply == null) {
                    send(aExchange, 400, "text/plain", "terminalId and ksn are required".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(aExchange, 200, "application/json", reply);
                }
            } else {
                send(aExchange, 404, "text/plain", ("Unknown " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(aExchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- payments

    private static class Order {
        long id;
        long endPointId;
        String clientOrderId;
        String kind;
        BigDecimal amount;
        String cardNumber;
        String panSequence;
        boolean chip;
        boolean adviceReceived;
        boolean cardDeclined;
        int statusRequests;
    }

    private synchronized String payment(String aAction, long aEndPointId, Map<String, String> aForm) {
        switch (aAction) {
            case "sale":
            case "reader-sale":
            case "reader-preauth":
            case "sale-cash":
                return newOrder(aAction, aEndPointId, aForm);
            case "emv-advice":
                return advice(aForm);
            case "status":
                return status(aForm);
            default:
                return reply("error", aForm, "error-message", "Unknown action " + aAction);
        }
    }

    private String newOrder(String aAction, long aEndPointId, Map<String, String> aForm) {
        String clientOrderId = aForm.get("client_orderid");
        if (clientOrderId == null || aForm.get("amount") == null || aForm.get("currency") == null) {
            return reply("validation-error", aForm, "error-message", "client_orderid, amount and currency are required");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(aForm.get("amount"));
        } catch (NumberFormatException e) {
            return reply("validation-error", aForm, "error-message", "Bad amount " + aForm.get("amount"));
        }
        String minor = String.valueOf(amount.setScale(2, RoundingMode.HALF_EVEN).movePointRight(2).intValue());
        String expected = sha1(aEndPointId + clientOrderId + minor + aForm.get("email") + controlKey);
        if (!expected.equals(aForm.get("control"))) {
            return reply("validation-error", aForm, "error-message", "Control digest mismatch");
        }
        Order order = new Order();
        order.id = nextOrderId.incrementAndGet();
        order.endPointId = aEndPointId;
        order.clientOrderId = clientOrderId;
        order.kind = aAction;
        order.amount = amount;
        order.chip = firstByte(aForm.get("encrypted_data")) == 0xE4;
        BerTlv track = readCard(aForm, order.chip ? "DFAE57" : "DFAE22");
        BerTlv panSequence = readCard(aForm, "5F34");
        order.cardNumber = track == null ? aForm.get("credit_card_number") : track.getTextValue().split("=")[0];
        order.panSequence = panSequence == null ? null : panSequence.getHexValue();
        orders.put(order.id, order);
        return reply("async-response", aForm, "paynet-order-id", String.valueOf(order.id));
    }

    private String advice(Map<String, String> aForm) {
        Order order = findOrder(aForm);
        if (order == null || !login.equals(aForm.get("login"))) {
            return reply("error", aForm, "error-message", "Order not found");
        }
        if (!order.chip || order.adviceReceived) {
            return reply("error", aForm, "error-message", "Order " + order.id + " waits for no advice");
        }
        order.adviceReceived = true;
        order.cardDeclined = firstByte(aForm.get("encrypted_data")) == 0xE5;
        return reply("async-response", aForm, "paynet-order-id", String.valueOf(order.id));
    }

    private String status(Map<String, String> aForm) {
        Order order = findOrder(aForm);
        if (order == null) {
            return reply("error", aForm, "error-message", "Order not found");
        }
        String expected = sha1(aForm.get("login") + aForm.get("client_orderid") + aForm.get("orderid") + controlKey);
        if (!login.equals(aForm.get("login")) || !expected.equals(aForm.get("control"))) {
            return reply("validation-error", aForm, "error-message", "Control digest mismatch");
        }
        order.statusRequests++;
        boolean approvedByIssuer = "sale-cash".equals(order.kind) || order.amount.compareTo(APPROVAL_LIMIT) <= 0;
        String responseCode = approvedByIssuer ? "00" : "51";
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("paynet-order-id", String.valueOf(order.id));
        if (order.chip && !order.adviceReceived) {
            fields.put("status", "Processing");
            // 8A: authorisation response code, 91: issuer authentication data
            String arc = Hex.encodeHexString(responseCode.getBytes(StandardCharsets.US_ASCII));
            // The issuer authentication data here is the first 16 hex digits of a SHA-1 over order
            // id and control key, whereas in EMV tag 91 carries an issuer cryptogram computed with
            // the card's keys.
            String iad = sha1(order.id + controlKey).substring(0, 16);
            fields.put("emv-issuer-response", ("8A02" + arc + "9108" + iad).toUpperCase());
            fields.put("auth-response-code", responseCode);
        } else if (!order.chip && order.statusRequests == 1) {
            fields.put("status", "Processing");
        } else {
            boolean approved = approvedByIssuer && !order.cardDeclined;
            fields.put("status", approved ? "Approved" : "Declined");
            fields.put("auth-response-code", order.cardDeclined ? "Z3" : responseCode);
            if (approved) {
                fields.put("approval-code", String.format("%06d", order.id % 1000000));
            } else {
                fields.put("error-message", order.cardDeclined ? "Declined by card" : "Insufficient funds");
            }
            fields.put("rrn", String.format("%012d", order.id));
            fields.put("terminal-id", String.format("T%07d", order.endPointId));
            fields.put("receipt-id", UUID.nameUUIDFromBytes(String.valueOf(order.id).getBytes(StandardCharsets.UTF_8)).toString());
            if (order.cardNumber != null && order.cardNumber.length() >= 4) {
                fields.put("last-four-digits", order.cardNumber.substring(order.cardNumber.length() - 4));
            }
            if (order.panSequence != null) {
                fields.put("emv-pan-sequence", order.panSequence);
            }
            String now = Instant.now().toString();
            fields.put("processing-date", now);
            fields.put("acquirer-date", now);
        }
        Map<String, String> all = new LinkedHashMap<String, String>();
        all.put("type", "status-response");
        all.put("serial-number", UUID.randomUUID().toString());
        all.put("merchant-order-id", order.clientOrderId);
        all.putAll(fields);
        return encode(all);
    }

    private Order findOrder(Map<String, String> aForm) {
        try {
            Order order = orders.get(Long.parseLong(aForm.get("orderid")));
            return order != null && order.clientOrderId.equals(aForm.get("client_orderid")) ? order : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A tag (hex) of the card a reader read, from the TLV template it sent as encrypted data; null when absent or
     * when the data is no TLV.
     */
    private static BerTlv readCard(Map<String, String> aForm, String aTag) {
        byte[] tag = HexFormat.of().parseHex(aTag);
        String data = aForm.get("encrypted_data");
        try {
            return data == null ? null : new BerTlvParser().parseConstructed(HexFormat.of().parseHex(data)).find(new BerTag(tag, 0, tag.length));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static int firstByte(String aHex) {
        return aHex != null && aHex.length() >= 2 ? Integer.parseInt(aHex.substring(0, 2), 16) : -1;
    }

    private static String reply(String aType, Map<String, String> aForm, String aKey, String aValue) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("type", aType);
        map.put("serial-number", UUID.randomUUID().toString());
        if (aForm.get("client_orderid") != null) {
            map.put("merchant-order-id", aForm.get("client_orderid"));
        }
        map.put(aKey, aValue);
        return encode(map);
    }

    private static String encode(Map<String, String> aMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : aMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Checks an OAuth 1.0a HMAC-SHA1 header signed with the control key and an empty token.
     */
    private boolean isSigned(String aAuthorization, String aUrl, Map<String, String> aForm) {
        if (aAuthorization == null || !aAuthorization.startsWith("OAuth ")) {
            return false;
        }
        OAuthRequest request = new OAuthRequest(Verb.POST, aUrl);
        String signature = null;
        for (String part : aAuthorization.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = URLDecoder.decode(part.substring(eq + 1).trim().replace("\"", ""), StandardCharsets.UTF_8);
            if ("oauth_signature".equals(key)) {
                signature = value;
            } else if (key.startsWith("oauth_")) {
                request.addOAuthParameter(key, value);
            }
        }
        for (Map.Entry<String, String> e : aForm.entrySet()) {
            request.addBodyParameter(e.getKey(), e.getValue());
        }
        String baseString = new BaseStringExtractorImpl().extract(request);
        return signature != null && signature.equals(new HMACSha1SignatureService().getSignature(baseString, controlKey, ""));
    }

    // ---------------------------------------------------------------- reader config and keys

    private byte[] config(JsonObject aRequest) throws IOException {
        Map<String, String> readerVersions = new HashMap<String, String>();
        JsonElement configs = aRequest.get("configs");
        if (configs != null && configs.isJsonArray()) {
            for (JsonElement e : configs.getAsJsonArray()) {
                JsonObject entry = e.getAsJsonObject();
                readerVersions.put(entry.get("name").getAsString(), entry.has("version") && !entry.get("version").isJsonNull() ? entry.get("version").getAsString() : null);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("os", softwareFiles("os", text(aRequest, "osVersion")));
        reply.add("mpi", softwareFiles("mpi", text(aRequest, "mpiVersion")));
        JsonArray configFiles = new JsonArray();
        for (File file : files("config")) {
            String version = md5(file);
            if (!version.equalsIgnoreCase(String.valueOf(readerVersions.get(file.getName())))) {
                configFiles.add(entry(file.getName(), version));
            }
        }
        reply.add("configs", configFiles);
        return gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }

    private JsonArray softwareFiles(String aGroup, String aReaderVersion) throws IOException {
        JsonArray array = new JsonArray();
        for (File file : files(aGroup)) {
            if (aReaderVersion == null || !file.getName().contains(aReaderVersion)) {
                array.add(entry(file.getName(), md5(file)));
            }
        }
        return array;
    }

    private List<File> files(String aGroup) {
        List<File> list = new ArrayList<File>();
        File[] files = new File(repository, aGroup).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    private static JsonObject entry(String aName, String aVersion) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", aName);
        entry.addProperty("version", aVersion);
        return entry;
    }

    private static String text(JsonObject aObject, String aName) {
        JsonElement e = aObject.get(aName);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private byte[] keys(JsonObject aRequest) {
        String terminalId = text(aRequest, "terminalId");
        byte[] ksn = bytes(aRequest.get("ksn"));
        if (terminalId == null || ksn == null || ksn.length == 0) {
            return null;
        }
        // The initial key is just the first 16 bytes of a SHA-256 over control key, terminal id
        // and KSN text, whereas a DUKPT initial key under ANSI X9.24 is derived by encryption from
        // a base derivation key and the KSN.
        byte[] key = new byte[16];
        System.arraycopy(digest("SHA-256", (controlKey + terminalId + new String(ksn, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.UTF_8)), 0, key, 0, 16);
        JsonArray entries = new JsonArray();
        entries.add(keyEntry("dukpt-iksn.txt", ksn));
        entries.add(keyEntry("dukpt-ipek.bin", key));
        JsonObject reply = new JsonObject();
        reply.add("entries", entries);
        return gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject keyEntry(String aName, byte[] aContent) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", aName);
        entry.add("content", gson.toJsonTree(aContent));
        return entry;
    }

    private byte[] bytes(JsonElement aElement) {
        return aElement == null || aElement.isJsonNull() ? null : gson.fromJson(aElement, byte[].class);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> parseForm(String aBody) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : aBody.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String sha1(String aText) {
        return Hex.encodeHexString(digest("SHA-1", aText.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(File aFile) throws IOException {
        return Hex.encodeHexString(digest("MD5", Files.readAllBytes(aFile.toPath())));
    }

    private static byte[] digest(String aAlgorithm, byte[] aData) {
        try {
            return MessageDigest.getInstance(aAlgorithm).digest(aData);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream aIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        aIn.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange aExchange, int aCode, String aType, byte[] aBody) throws IOException {
        aExchange.getResponseHeaders().set("Content-Type", aType);
        aExchange.sendResponseHeaders(aCode, aBody.length == 0 ? -1 : aBody.length);
        OutputStream out = aExchange.getResponseBody();
        out.write(aBody);
        out.close();
    }
}
