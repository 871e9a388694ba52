/*
 * Sends documents to the configured alcohol-accounting UTM service and turns a sale into a cheque
 * exchange with it. sendFile posts one XML text to the service as a multipart form upload and
 * returns the raw reply, and sendCheque builds a cheque from shop data, the current shift, the
 * current time and the bottles, marshals it with JAXB, passes it through sendFile and parses the
 * reply. The lifecycle methods do nothing, so the settings are read from the configuration on each
 * call.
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
import net.garvetra.tso.ui.annotations.UiAutowire;
import net.garvetra.tso.ui.screens.context.IssueBillContext;
import net.garvetra.tso.utils.ShopInfoHelper;

/**
 * Сервис для взаимодействия с УТМ ЕГАИС
 * 
 */
public class AlcoholManager implements AppModule {
    @UiAutowire
    private PosConfiguration config;
    /**
     * Supplies only the random part of the multipart boundary in sendFile.
     */
    private Random rnd = new Random();
    @UiAutowire(requiredOnStart = false)
    private ShopManager shop;
    @UiAutowire(requiredOnStart = false)
    private ShiftManager shiftManager;
    /**
     * Produces ten digits with no separators: day, month, two-digit year, hour and minute.
     */
    private SimpleDateFormat egaisDateFormat = new SimpleDateFormat("ddMMyyHHmm");

    @Override
    public void preStartModule() {
    }

    @Override
    public void startModule() throws ConfigurationException {
    }

    @Override
    public void stopModule() {
    }

    /**
     * Проверка, что работа с алкоголем указана в конфигурации
     * 
     * @return истина, если настройки УТМ заданы
     */
    public boolean isAlcoholAllowed() {
        // Only checks that the alcohol section exists; its host and port are not checked here.
        return config.getAlcohol() != null;
    }

    public String sendFile(String filename, String content) throws EGAISException {
        // Must run before the URL is built, because that step dereferences the alcohol settings.
        if (!isAlcoholAllowed())
            throw new EGAISException("Alcohol is not allowed");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(
                    String.format("http://%s:%d/xml", config.getAlcohol().getHost(), config.getAlcohol().getPort()));
            conn = (HttpURLConnection) url.openConnection();
            // The boundary joins the current millisecond time and a random int, which may be
            // negative and add a minus sign, so it is unlikely to occur inside the XML content.
            String boundary = "--------------------------------" + System.currentTimeMillis() + rnd.nextInt();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Put the XML data in the request body
            StringBuilder bodyText = new StringBuilder();
            // The body opens with a CRLF before the first delimiter and ends with the closing
            // delimiter, the boundary followed by two dashes.
            bodyText.append("\r\n--");
            bodyText.append(boundary);
            bodyText.append("\r\n");
            bodyText.append("Content-Disposition: form-data; name=\"xml_file\"; filename=\"");
            bodyText.append(filename);
            bodyText.append("\"\r\nContent-Type: text/xml\r\n\r\n");
            bodyText.append(content);
            bodyText.append("\r\n--");
            bodyText.append(boundary);
            bodyText.append("--");
            Main.logger.debug("Sending to EGAIS: {}", bodyText);
            // Content-Length is the count of UTF-8 bytes, not characters, so non-ASCII text in the
            // content makes it larger than the string length.
            byte[] body = bodyText.toString().getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", Integer.toString(((body.length))));
            conn.getOutputStream().write(body);
            // For an HTTP error status HttpURLConnection throws IOException here, which leads to
            // the catch block below.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1)
                buf.write(b);
            String resp = new String(buf.toByteArray(), "UTF-8");
            Main.logger.debug("Received from EGAIS: {}", resp);
            return resp;
        } catch (IOException e) {
            // The service's error body is only logged at debug level, a failure while reading it
            // is ignored, and the original exception is the one wrapped.
            if (conn != null && conn.getErrorStream() != null)
                try {
                    InputStream es = conn.getErrorStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    int b;
                    while ((b = es.read()) != -1)
                        buf.write(b);
                    Main.logger.debug("ERROR Received from EGAIS: {}", new String(buf.toByteArray(), "UTF-8"));
                } catch (IOException ex) {
                }

            throw new EGAISException("Error communicating with UTM", e);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (conn != null)
                conn.disconnect();
        }
    }

    public XmlEgaisChequeResponse sendCheque(int orderNumber, List<XmlEgaisBottle> bottles) throws EGAISException {
        XmlEgaisCheque cheque = new XmlEgaisCheque(ShopInfoHelper.getShopINN(), ShopInfoHelper.getShopKPP(),
                config.getShop().getDeviceCode(), ShopInfoHelper.getShopAddress(), ShopInfoHelper.getShopName(),
                orderNumber, shiftManager.getShiftId(), egaisDateFormat.format(new Date()), bottles); 
        try {
            Marshaller marshaller = JAXBContext.newInstance(XmlEgaisCheque.class).createMarshaller();
            StringWriter outBuf = new StringWriter();
            marshaller.marshal(cheque, outBuf);
            StringReader inBuf = new StringReader(
                    sendFile("check.xml", outBuf.toString()));
            Unmarshaller unmarshaller = JAXBContext.newInstance(XmlEgaisChequeResponse.class).createUnmarshaller();
            // An EGAISException thrown by sendFile passes through unchanged; only JAXB errors are
            // wrapped as "XML error".
            return (XmlEgaisChequeResponse) unmarshaller.unmarshal(inBuf);
        } catch (JAXBException e) {
            throw new EGAISException("XML error", e);
        }
    }

    public void fillAlcoholFields(IssueBillContext context, Map<String, String> fields) {
        fields.put("alco.url", context.getAlcoUrl());
        fields.put("alco.sign", context.getAlcoSign());
        // The constant flag marks for the print template that alcohol data is present.
        fields.put("alco", "1");        
    }
}
