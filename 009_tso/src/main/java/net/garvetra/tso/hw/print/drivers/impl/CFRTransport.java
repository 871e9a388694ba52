/*
 * Sends one SOAP request over HTTP POST and returns the object found in the reply's body.
 * sendRequest writes the consumer id, login and password from the constructor into the caller's
 * request body and wraps it in an envelope. It marshals the envelope to formatted XML with JAXB
 * and posts it with a SOAPAction header built from the request's class name. It then reads the
 * whole reply and unmarshals it as an XmlResponseEnvelope. On an I/O failure it logs the HTTP
 * status and error body when the server sent one, then rethrows the original exception. An opened
 * connection is disconnected on both success and failure.
 */
package net.garvetra.tso.hw.print.drivers.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import net.garvetra.tso.Main;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.XmlBaseRequestBody;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.XmlRequestBody;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.XmlRequestEnvelope;
import net.garvetra.tso.hw.print.drivers.impl.cfrsoap.XmlResponseEnvelope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFRTransport {
	private static Logger logger = LoggerFactory.getLogger(CFRTransport.class);
	private String url, login, password;
	private int consumerId;
	
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 25000;
	public CFRTransport(String url, String login, String password, int consumerId) {
		this.url = url;
		this.login = login;
		this.password = password;
		this.consumerId = consumerId;
	}
	
	/**
	 * T is not checked: the caller's assignment of the result fails with ClassCastException if the
	 * reply body holds another type. The passed request is changed in place because the
	 * credentials are written into it.
	 */
	@SuppressWarnings("unchecked")
	public <T> T sendRequest(XmlBaseRequestBody request) throws IOException {
		XmlRequestBody envBody = new XmlRequestBody(request);
		// The credentials are set before marshalling, so they appear in the XML that is sent.
		request.setConsumerServicesID(consumerId); // consumer id
		request.setUserName(login); // login
		request.setPassword(password); // password
		
		XmlRequestEnvelope envelope = new XmlRequestEnvelope(envBody);
		
		StringWriter sw = new StringWriter();
		try {
			Marshaller marshaller = JAXBContext.newInstance(XmlRequestEnvelope.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(envelope, sw);
		} catch (JAXBException e) {
			// Marshalling errors become IOException, so callers handle a single exception type.
			throw new IOException("Error marshalling SOAP object", e);
		}
		HttpURLConnection con = null;
		Object response;
		try {
			Main.logger.debug("Request to {}...", url);
			// the password is masked so it does not end up in the log
			String requestLog = sw.toString();
			// The null and empty check matters: String.replace with an empty target would insert
			// "****" between every character of the log text.
			if (password != null && !password.isEmpty()) {
				requestLog = requestLog.replace(password, "****");
			}
			logger.debug("Request: {}", requestLog);
			URL url = new URL(this.url);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			String soapAction = "http://tempuri.org/"+request.getClass().getSimpleName();
			if (soapAction.endsWith("Request")) {
				soapAction = soapAction.substring(0, soapAction.length() - 7);
			}
			// Content-length counts UTF-8 bytes, not characters, so text with non-ASCII characters
			// still gets the right length.
			byte[] postBytes = sw.toString().getBytes("UTF-8");
			con.addRequestProperty("Content-length", Integer.toString(postBytes.length));
			con.addRequestProperty("Content-type", "text/xml; charset=utf-8");
			con.addRequestProperty("SOAPAction", String.format("\"%s\"", soapAction));
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			OutputStream out = con.getOutputStream();
			out.write(postBytes);
			
			InputStream is = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] byteBuf = new byte[4096];
			int nRead;
			while ( (nRead = is.read(byteBuf)) > 0 ) {
				buf.write(byteBuf, 0, nRead);
			}
			String responseString = new String(buf.toByteArray(), "UTF-8");
			logger.debug("Response: {}", responseString);
			try {
				JAXBContext ctx = JAXBContext.newInstance(XmlResponseEnvelope.class);
                // The raw bytes are parsed instead of responseString, so the XML parser applies
                // the document's own encoding declaration.
                XmlResponseEnvelope responseEnvelope = (XmlResponseEnvelope) ctx.createUnmarshaller().unmarshal(new ByteArrayInputStream(buf.toByteArray()));
                response = responseEnvelope.getBody().getResponse();
            } catch (JAXBException e) {
                throw new IOException("Error parsing SOAP response", e);
            }
		} catch (IOException e) {
			// JAXB parse errors were already turned into IOException, so they also reach this
			// handler; every branch rethrows the original exception, and the error body is only
			// logged.
			try {
				if (con != null) {
					int responseCode = con.getResponseCode();
					InputStream errorStream = con.getErrorStream();
					
					if (errorStream != null) {
						ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
						int b;
						while ((b = errorStream.read()) != -1) {
							errBuf.write(b);
						}
						logger.debug("Server response HTTP {}:\n {}", responseCode, new String(errBuf.toByteArray(), "UTF-8"));
						throw e;
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			} finally {
			}
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		// response is assigned on every path that reaches this line, because every failure path
		// above throws.
		return (T)response;
	}

}
