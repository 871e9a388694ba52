/*
 * Sends EGAIS receipts for alcohol sales to a UTM host and port taken from the alcohol
 * configuration. sendCheque builds a cheque from shop details, device code, order number, current
 * shift id and a timestamp. It marshals the cheque to XML with JAXB, posts it through sendFile and
 * unmarshals the reply. sendFile builds a one-part multipart/form-data POST by hand and returns
 * the response body as UTF-8 text. preStartModule must run first because the other methods use the
 * services it looks up; the start and stop hooks do nothing.
 */
package net.garvetra.tso.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.core.server.EGAISException;
import net.garvetra.tso.core.server.egais.XmlEgaisBottle;
import net.garvetra.tso.core.server.egais.XmlEgaisCheque;
import net.garvetra.tso.core.server.egais.XmlEgaisChequeResponse;
import net.garvetra.tso.ui.screens.context.IssueBillContext;

public class AlcoholManager implements AppModule {
	private PosConfiguration config;
	private Random rnd = new Random();
	private ShopManager shop;
	private ShiftManager shiftManager;
	/**
	 * Gives a 10-character timestamp: day, month, two-digit year, hour, minute.
	 */
	private SimpleDateFormat egaisDateFormat = new SimpleDateFormat("ddMMyyHHmm");
	
	@Override
	public void preStartModule() {
		this.config = Main.findService(PosConfiguration.class);
		this.shop = Main.findService(ShopManager.class);
		this.shiftManager = Main.findService(ShiftManager.class);
	}

	@Override
	public void startModule() throws ConfigurationException {
	}

	@Override
	public void stopModule() {
	}

	public boolean isAlcoholAllowed() {
		// Alcohol is allowed exactly when the configuration has an alcohol section; sendFile
		// refuses to send otherwise.
		return this.config.getAlcohol() != null;
	}
	
	public String sendFile(String filename, String content) throws EGAISException {
		if (!isAlcoholAllowed())
			throw new EGAISException("Alcohol is not allowed");
		HttpURLConnection conn = null;
		try {
			URL url = new URL(String.format("http://%s:%d/xml", this.config.getAlcohol().getHost(), this.config.getAlcohol().getPort()));
			conn = (HttpURLConnection) url.openConnection();
			// The boundary is dashes plus the current milliseconds plus a random int, which makes
			// it unlikely to appear inside the XML content.
			String boundary = "--------------------------------" + System.currentTimeMillis() + rnd.nextInt();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			StringBuilder bodyText = new StringBuilder();
			// The body is a leading CRLF, the delimiter, part headers naming field xml_file with
			// the given filename and text/xml type, a blank line, the content, and the closing
			// delimiter ending in "--".
			bodyText.append("\r\n--").append(boundary).append("\r\n");
			bodyText.append("Content-Disposition: form-data; name=\"xml_file\"; filename=\"").append(filename).append("\"\r\nContent-Type: text/xml\r\n\r\n");
			bodyText.append(content).append("\r\n--").append(boundary).append("--");
			Main.logger.debug("Sending to EGAIS: {}", bodyText);
			byte[] body = bodyText.toString().getBytes("UTF-8");

			// The length is counted in UTF-8 bytes, not characters, because non-ASCII content
			// takes more than one byte per character.
			conn.setRequestProperty("Content-Length", Integer.toString(body.length));
			conn.getOutputStream().write(body);
			// For HTTP error statuses this throws IOException, which leads to the catch that logs
			// the error body.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int b;
			while((b = is.read()) != -1)
				buf.write(b);
			String resp = new String(buf.toByteArray(), "UTF-8");
			Main.logger.debug("Received from EGAIS: {}", resp);
			return resp;
		} catch (IOException e) {
			// The error body is only logged; a failure while reading it is ignored, so the
			// original IOException is the one that gets wrapped.
			if (conn != null && conn.getErrorStream() != null)
				try {
					InputStream es = conn.getErrorStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					int b;
					while((b = es.read()) != -1)
						buf.write(b);
					Main.logger.debug("ERROR Received from EGAIS: {}", new String(buf.toByteArray(), "UTF-8"));
				} catch (IOException e1) {}
			throw new EGAISException("Error communicating with UTM", e);
		} finally {
			// The connection is released on success and on failure.
			if (conn != null)
				conn.disconnect();
		}
	}

	public XmlEgaisChequeResponse sendCheque(int orderNumber, List<XmlEgaisBottle> bottles) throws EGAISException {
		 // The shift id comes from ShiftManager, the device code from the configuration, and the
		 // other seller details from ShopManager.
		 XmlEgaisCheque cheque = new XmlEgaisCheque(shop.getShopINN(), shop.getShopKPP(), 
				 this.config.getShop().getDeviceCode(), shop.getShopAddress(), shop.getShopName(), 
				 orderNumber, shiftManager.getShiftId(), egaisDateFormat.format(new Date()), bottles);
		 try {
			 Marshaller marshaller = JAXBContext.newInstance(XmlEgaisCheque.class).createMarshaller();
			 StringWriter outBuf = new StringWriter();
			 marshaller.marshal(cheque, outBuf);
			 // An EGAISException from sendFile passes through unchanged; only JAXB failures are
			 // wrapped as "XML error".
			 StringReader inBuf = new StringReader(sendFile("check.xml", outBuf.toString()));
			 Unmarshaller unmarshaller = JAXBContext.newInstance(XmlEgaisChequeResponse.class).createUnmarshaller();
			 return (XmlEgaisChequeResponse) unmarshaller.unmarshal(inBuf);
		 } catch(JAXBException e) {
			 throw new EGAISException("XML error", e);
		 }

	}
	
	public void fillAlcoholFields(IssueBillContext context, Map<String, String> fields) {
		fields.put("alco.url", context.getAlcoUrl());
		fields.put("alco.sign", context.getAlcoSign());
		// The flag is set to "1" every time, and the URL and signature are copied as the context
		// supplies them.
		fields.put("alco", "1");
	}
}
