// Alcohol register (UTM) stand-in: a small HTTP server on loopback that takes the kiosk's sale cheques at /xml.
package stubs.egais;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the alcohol register's transport module as the kiosk's AlcoholManager calls it: POST
 * {@code http://<host>:<port>/xml}, multipart/form-data with the part "xml_file" holding a {@code <Cheque>} with its
 * {@code <Bottle barcode ean price volume>} elements. A cheque is kept and answered with
 * {@code <A><url>...</url><sign>...</sign><ver>2</ver></A>}: the url names the cheque (till, number, time), the sign
 * is the SHA-256 of the cheque text. A bottle already sold is refused (HTTP 400, {@code <A><error>...</error></A>}).
 * <p>
 * Usage: {@code UtmStandIn <port>}.
 */
public class UtmStandIn {

	/** A cheque as received: its attributes and its bottles' attributes. */
	public static class Cheque {
		public final Map<String, String> attributes = new LinkedHashMap<>();
		public final List<Map<String, String>> bottles = new ArrayList<>();
	}

	private final List<Cheque> cheques = new ArrayList<>();
	private final Set<String> sold = new HashSet<>();
	private HttpServer server;
	private int port;

	public static void main(String[] args) throws IOException {
		new UtmStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	public int start(int aPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		server.createContext("/xml", this::handle);
		server.start();
		port = server.getAddress().getPort();
		System.out.println("UTM stand-in on http://127.0.0.1:" + port + "/xml");
		return port;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/** Cheques taken so far. */
	public synchronized List<Cheque> getCheques() {
		return new ArrayList<>(cheques);
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		int code = 200;
		try {
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String xml = xmlPart(body, contentType);
			reply = take(xml);
		} catch (Exception e) {
			code = 400;
			reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><A><error>" + e.getMessage() + "</error></A>";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** The content of the multipart part named xml_file. */
	private static String xmlPart(String body, String contentType) throws IOException {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			throw new IOException("multipart/form-data expected");
		String boundary = "--" + contentType.substring(b + "boundary=".length()).trim();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"xml_file\""))
				continue;
			String content = part.substring(headersEnd + 4);
			return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
		}
		throw new IOException("no xml_file part");
	}

	private synchronized String take(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		if (!"Cheque".equals(root.getTagName()))
			throw new IOException("Cheque expected, got " + root.getTagName());
		Cheque cheque = new Cheque();
		attributes(root, cheque.attributes);
		NodeList bottles = root.getElementsByTagName("Bottle");
		for (int i = 0; i < bottles.getLength(); i++) {
			Map<String, String> bottle = new LinkedHashMap<>();
			attributes((Element) bottles.item(i), bottle);
			String barcode = bottle.get("barcode");
			if (barcode == null || barcode.isEmpty())
				throw new IOException("Bottle without barcode");
			if (sold.contains(barcode))
				throw new IOException("Bottle " + barcode + " already sold");
			cheque.bottles.add(bottle);
		}
		if (cheque.bottles.isEmpty())
			throw new IOException("Cheque without bottles");
		for (Map<String, String> bottle : cheque.bottles)
			sold.add(bottle.get("barcode"));
		cheques.add(cheque);
		String url = "http://127.0.0.1:" + port + "/cheque?kassa=" + cheque.attributes.get("kassa") + "&number="
				+ cheque.attributes.get("number") + "&datetime=" + cheque.attributes.get("datetime");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><A><url>" + url.replace("&", "&amp;") + "</url><sign>" + sha256(xml)
				+ "</sign><ver>2</ver></A>";
	}

	private static void attributes(Element e, Map<String, String> into) {
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			into.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
	}

	private static String sha256(String text) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02X", x));
		return hex.toString();
	}
}
