/*
 * Drives a coffee machine at a configured URL over two channels: a persistent WebSocket for
 * counters and credit commands, and a one-shot HTTP GET that dispenses a drink. open() connects a
 * WSClient and starts a PingThread, which checks the link right away and then every 300000 ms
 * (five minutes), skipping any check while isCooking shows a dispense is under way. Each
 * synchronized query sends a JSON Request, then polls the client's queue, discarding messages
 * whose CMD does not match, until a match arrives or a poll comes back empty. send() clears the
 * queue first, so replies left over from earlier exchanges are never matched.
 */
package net.garvetra.tso.hw.coffee.drivers;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.core.CoffeeMaker;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.coffee.CoffeeMachine;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Кофейная машина через веб-интерфейс.
 */
public class DIGICoffeeVMF implements CoffeeMachine, ConfigurableDevice {
    /**
     * Milliseconds, used both for the one wait for the "Connected" message in send() and for each
     * poll in the receive loops; a loop can last longer than this because every discarded message
     * starts a new wait.
     */
    private static final long TIMEOUT = 5000;
    private XmlCoffeMachine config;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private static Charset UTF8 = Charset.forName("UTF-8");
    private WSClient wsClient;
    /**
     * Atomic because makeCoffee writes it on the caller's thread while PingThread reads it on its
     * own.
     */
    private AtomicBoolean isCooking = new AtomicBoolean(false);//флаг готовки
    /**
     * Null until open() connects successfully, and reset to null by close().
     */
    private PingThread pingThread;

    public DIGICoffeeVMF(XmlCoffeMachine config) throws ConfigurationException {
        this(config, null);
    }

    public DIGICoffeeVMF(XmlCoffeMachine config, CoffeeMachine.CoffeeEventListener eventListener) throws ConfigurationException {
        this.config = config;
    }

    @Override
    public void open(CoffeeDisplayListener displayListener) throws DeviceNotFoundException {
        try {
            // open() builds a fresh client, and connectBlocking waits for the handshake; a false
            // result becomes DeviceNotFoundException. On interruption the flag is restored and the
            // method returns without throwing and without starting the ping thread.
            wsClient = new WSClient(new URI(config.getUrl()));
            logger.info("Connecting to the {}...", config.getUrl());
            if (!wsClient.connectBlocking()) {
                throw new DeviceNotFoundException("Can't connect to " + config.getUrl());
            }
            // Started only after a successful connection.
            pingThread = new PingThread();
            pingThread.start();
        } catch (URISyntaxException e) {
            throw new DeviceNotFoundException("Incorrect URI");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void close() {
        if (pingThread != null) {
            pingThread.interrupt();
            pingThread = null;
        }
        if (wsClient != null && wsClient.isOpen()) {
            wsClient.close();
        }
    }

    @Override
    public String getInfoPrefix() {
        return "DIGICoffee";
    }

    @Override
    public State getState() {
        return State.READY;//todo немного другое
    }

    /**
     * With an open socket, a getPLUCounters round trip serves as the probe; if it fails, the
     * socket is closed, yet true is still returned, and the next call sees a closed socket and
     * reconnects. Otherwise the old client is closed and a new one connects, and connectBlocking's
     * result is returned.
     */
    private synchronized boolean checkConnection() {
        if (wsClient != null && wsClient.isOpen()) {
            try {
                getPLUCounters(); //проверка на живучесть и синх
            } catch (CoffeeException e) {
                wsClient.close();
            }
            return true;
        }
        if (wsClient != null) {
            wsClient.close();
        }
        try {
            // The replacement client starts with an empty queue and connected=false, so send()
            // waits again for the machine's "Connected" message.
            wsClient = new WSClient(new URI(config.getUrl()));
            logger.info("Connecting to the {}...", config.getUrl());
            return wsClient.connectBlocking();
        } catch (URISyntaxException e) {
            logger.warn("Error connectint to DIGI",e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Sends function get_ERGO_NT2 and waits for a message whose CMD is ERGO_T, then Base64-decodes
     * RAW.B64. The result is null when RAW or its B64 entry is missing.
     */
    public synchronized byte[] getFlowMeters() throws CoffeeException {
        if (wsClient == null) {
            throw new CoffeeException("No connection to the coffee machine");
        }
        wsClient.send(Request.function("get_ERGO_NT2"));
        Response response;
        // Each receive waits up to TIMEOUT; other messages are dropped, and the loop ends on a
        // match or on a null from an empty poll.
        while ((response = wsClient.receive(TIMEOUT)) != null) {
            if (!"ERGO_T".equals(response.getCMD())) {
                continue;
            }
            break;
        }
        if (response == null) {
            throw new CoffeeException("No response");
        }
        return response.get("RAW") != null && ((Map) response.get("RAW")).get("B64") != null
                ? Base64.getDecoder().decode((String) ((Map) response.get("RAW")).get("B64")) : null;
    }

    /**
     * @return Счетчики отпусков по PLU
     * @throws CoffeeException
     */
    public synchronized Map<String, Integer> getPLUCounters() throws CoffeeException {
        // Sends function getCounters and reads the PLU object of the ERGO_T reply. A missing or
        // non-object PLU throws, and checkConnection treats that as a failed probe.
        if (wsClient == null) {
            throw new CoffeeException("No connection to the coffee machine");
        }
        wsClient.send(Request.function("getCounters"));
        Response response;
        while ((response = wsClient.receive(TIMEOUT)) != null) {
            if (!"ERGO_T".equals(response.getCMD())) {
                continue;
            }
            break;
        }
        Map<String, Integer> result = new HashMap<>();
        if (response == null) {
            throw new CoffeeException("No response");
        }
        if (!(response.get("PLU") instanceof Map)) {
            throw new CoffeeException("No PLUs in response");
        }
        // Gson decodes untyped JSON numbers as Double, hence the Number check and intValue; for
        // example {"12":3.0,"7":"x"} yields {"12"=3}, and non-numeric entries are skipped.
        for (Map.Entry<String, Object> e : ((Map<String, Object>) response.get("PLU")).entrySet()) {
            if (e.getValue() instanceof Number) {
                result.put(e.getKey(), ((Number) e.getValue()).intValue());//todo получить числовое число, а не обязательно целое
            }
        }
        return result;
    }

    /**
     * Добавить бабла
     * @param plus
     * @throws CoffeeException
     */
    public synchronized void addCredit(Map<String, Integer> plus) throws CoffeeException {
        if (wsClient == null) {
            throw new CoffeeException("No connection to the coffee machine");
        }
        // A 510 status leads to a STORNO through removeCredit (re-entering the same lock) and then
        // one retry. Any status other than 204 after that throws, so 510 then 204 succeeds, and
        // 510 twice fails.
        Response response = doAddCredit(plus);
        if (response.getStatus() == 510) { //Not ready for credit command
            removeCredit();
            response = doAddCredit(plus); //try again
        }
        if (response.getStatus() != 204) {
            throw new CoffeeException("Incorrect status");
        }
    }

    /**
     * Not synchronized itself; it relies on addCredit holding the driver's lock. It sends CMD
     * CREDIT with the PLU map and returns the first message whose CMD is "Answer".
     */
    private Response doAddCredit(Map<String, Integer> plus) throws CoffeeException {
        Request req = Request.command("CREDIT");
        req.put("PLUs", plus);
        wsClient.send(req);
        Response response;
        while ((response = wsClient.receive(TIMEOUT)) != null) {
            if (!"Answer".equals(response.getCMD())) {
                continue;
            }
            break;
        }
        if (response == null) {
            throw new CoffeeException("No response from coffee machine");
        }
        return response;
    }

    /**
     * Sends STORNO and expects an "Answer" with Status 205; the returned map holds its numeric PLU
     * entries and is empty when PLU is absent. A missing Status and any other value throw, with
     * different messages.
     */
    public synchronized Map<String, Integer> removeCredit() throws CoffeeException {
        if (wsClient == null) {
            throw new CoffeeException("No connection to the coffee machine");
        }
        wsClient.send(Request.command("STORNO"));
        Response response;
        while ((response = wsClient.receive(TIMEOUT)) != null) {
            if (!"Answer".equals(response.getCMD())) {
                continue;
            }
            break;
        }
        if (response == null) {
            throw new CoffeeException("No response from coffee machine");
        }
        if (response.get("Status") == null) {
            throw new CoffeeException("No status in response from coffee machine");
        }
        if (response.get("Status") instanceof Number && ((Number) response.get("Status")).intValue() == 205) {
            Map<String, Integer> result = new HashMap<>();
            if (response.get("PLU") != null && response.get("PLU") instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>)response.get("PLU")).entrySet()) {
                    if (e.getValue() instanceof Number) {
                        result.put(e.getKey(), ((Number) e.getValue()).intValue());//todo получить числовое число, а не обязательно целое
                    }
                }                
            }
            return result;
        } else {
            throw new CoffeeException("Incorrect status: " + response.get("Status"));
        }
    }

    @Override
    public void makeCoffee(String id, String params, CoffeeProcessListener processListener) throws CoffeeException {
        // With the machine disabled in config, the call returns quietly: nothing is dispensed and
        // no exception is raised.
        if (!config.isEnabled()) {
            Main.logger.debug("Coffee machine is turned off");
            return;
        }
        // checkConnection shares the driver's lock, so this waits for any running query or ping
        // before dispensing.
        if (!checkConnection()) {
            throw new CoffeeException("No connection to the coffee machine");
        }
        //todo params and processListener
        isCooking.set(true);
        HttpURLConnection connection = null;
        try {
            String sUrl = config.getUrl();
            if (! sUrl.endsWith("/")) {
                sUrl += "/";
            }
            sUrl += "?plain=";
            sUrl += URLEncoder.encode(String.format("{\"CMD\":\"EnOneDispense\",\"OnePLU\":\"%s\"}", id), "UTF-8");
            Main.logger.debug("Request to the coffee machine: {}", sUrl);
            URL url = new URL(sUrl);
            connection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection throws IOException here for HTTP error statuses; the error body is
            // then read from getErrorStream in the catch below. The body is read one byte at a
            // time until -1.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                buf.write(b);
            }
            String response = new String(buf.toByteArray(), UTF8);
            Main.logger.debug("Coffee machine reponse: HTTP {}: {}", connection.getResponseCode(), response);
        } catch (IOException e) {
            Main.logger.warn("Error making coffee id " + id, e);
            // The error body is only logged, and failures while reading it are ignored, so the
            // original IOException message is what reaches the caller.
            if (connection != null && connection.getErrorStream() != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try {
                    InputStream es = connection.getErrorStream();
                    int b;
                    while ((b = es.read()) != -1) {
                        buf.write(b);
                    }
                    String response = new String(buf.toByteArray(), UTF8);
                    Main.logger.debug("Coffee machine reponse: HTTP {}: {}", connection.getResponseCode(), response);
                } catch (IOException e1) {}
            }
            throw new CoffeeException(e.getMessage());
        } finally {
            // Runs on success and on failure alike; clearing isCooking lets the ping thread
            // resume.
            if (connection != null) {
                connection.disconnect();
            }
            isCooking.set(false);
        }
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new DigiCoffeeVMFPanel();
    }

    /**
     * An inner class, so it reads the driver's config to prefill the URL field and the telemetry
     * sub-panel.
     */
    public class DigiCoffeeVMFPanel extends DeviceConfigPanel {
        private static final long serialVersionUID = 1L;
        private JTextField tfURL;
        private CoffeeMaker.TelemetryConfigPanel panelTelemetry;

        public DigiCoffeeVMFPanel() {
            super(new MigLayout(""));
            add(new JLabel(Configurator.getString("captions.coffee_url")), "wrap");
            tfURL = new JTextField(40);
            add(tfURL, "wrap 0, push");
            panelTelemetry = new CoffeeMaker.TelemetryConfigPanel(config == null
                ? null : config.getTelemetry());
            add(panelTelemetry, "wrap, grow, w 700");

            if (config != null) {
                if (config.getUrl() != null) {
                    tfURL.setText(config.getUrl());
                }
            }
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            // The config parameter shadows the driver's field, so the object passed in is written,
            // not the driver's own. A blank URL is rejected before anything is changed.
            if (tfURL.getText().trim().isEmpty()) {
                throw new ConfigurationException(Configurator.getString("msg.enter_url"));
            }
            ((XmlCoffeMachine)config).setUrl(tfURL.getText().trim());
            panelTelemetry.saveChanges((XmlCoffeMachine)config);
        }

        @Override
        public void applyDetectedSettings(Object config) {
        }
    }

    /**
     * Java-WebSocket calls these callbacks on its own thread. The queue hands parsed messages over
     * to the thread that is waiting in receive().
     */
    private class WSClient extends WebSocketClient {
        private BlockingQueue<Response> responses = new LinkedBlockingQueue<>();
        private boolean connected;

        public WSClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            logger.trace("Connection to the coffee machine was closed by {}. Code: {}, Reason: {}",
                remote ? "remote peer" : "us", code, reason);
        }

        @Override
        public void onError(Exception ex) {
            logger.trace("Exception in ws link to the coffee machine", ex);
        }

        @Override
        public void onMessage(String message) {
            logger.trace("Coffee -> {}", message);
            //отбрасываем всё, что идет после последней '}'
            int tail = message.lastIndexOf('}');
            if (tail != -1 && tail != message.length() - 1) {
                message = message.substring(0, tail + 1);
            }
            Map<String, Object> r = new Gson().fromJson(message, Map.class);
            // Any message that has a "Connected" key, whatever its value, marks the link ready and
            // wakes send(). The message is still queued like any other.
            if (r.get("Connected") != null) {
                connected = true;
                logger.trace("Now connected established");
                synchronized (this) {
                    this.notifyAll();
                }
            }
            responses.add(new Response(r));
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            logger.trace("Connected to the coffee machine");
        }

        /**
         * Waits at most once, for TIMEOUT, for the ready flag. If the link is still not ready, the
         * request is logged and dropped, and the caller's receive loop then ends with "No
         * response".
         */
        public void send(Request request) {
            synchronized (this) {
                if (!connected) {
                    try {
                        this.wait(TIMEOUT);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (!connected) {
                    logger.warn("Can't send request to the machine - not connected yet");
                    return;
                }
            }
            // Clearing the queue right before sending means only replies that arrive from now on
            // can match this request.
            responses.clear();
            String req = new Gson().toJson(request);
            logger.trace("Coffee <- {}", req);
            super.send(req);
        }

        /**
         * Returns null on timeout or interruption; the receive loops treat both as no response.
         */
        public Response receive(long timeout) {
            try {
                return responses.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Gson writes these maps as flat JSON objects, for example command("CREDIT") gives
     * {"CMD":"CREDIT"} and function("getCounters") gives {"function":"getCounters"}.
     */
    private static class Request extends HashMap<String, Object> {
        public static Request command(String cmd) {
            Request r = new Request();
            r.put("CMD", cmd);
            return r;
        }

        public static Request function(String func) {
            Request r = new Request();
            r.put("function", func);
            return r;
        }
    }

    public static class Response extends HashMap<String, Object> {
        public Response(Map<String, Object> m) {
            super(m);
        }

        public String getCMD() {
            return get("CMD") instanceof String ? (String)get("CMD") : null;
        }

        /**
         * The status is usually a Double from Gson, so 204.0 gives 204; a missing or non-numeric
         * Status throws.
         */
        public int getStatus() throws CoffeeException {
            if (! (get("Status") instanceof Number)) {
                throw new CoffeeException("Incorrect status: " + get("Status"));
            }
            return ((Number)get("Status")).intValue();
        }
    }

    @Override
    public boolean isSystemCompatible(String os, String arch) {
        return true;
    }

    @Override
    public ControllerStatus getControllerStatus() {
        return ControllerStatus.works;
    }

    @Override
    public RouterStatus getRouterStatus() {
        return RouterStatus.works;
    }

    /**
     * An interrupt from close() during the sleep ends the loop at once; an interrupt at any other
     * point is seen at the next loop check.
     */
    private class PingThread extends Thread {
        @Override
        public void run() {
            while (! isInterrupted()) {
                if (!isCooking.get()) {//если идет готовка - не стучим, тишина важнее
                    Main.logger.debug("check connection to VMF - {}", checkConnection());
                }
                try {
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
