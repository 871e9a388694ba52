/*
 * Drives a pump attached to a networked controller. The constructor builds a TLS socket factory
 * from a CA certificate and a client key store on the classpath. open parses "host:port" from the
 * settings and starts a background thread that connects, retries every 10 seconds while the
 * connect fails, and reads status lines. fill writes a FILL command over that thread's socket and
 * stores the listener; the reader thread then calls it for FILLING lines. getState is READY only
 * while that thread is alive and connected. close interrupts the thread and closes the socket. The
 * config panel edits address, port and timeout.
 */
package net.garvetra.tso.hw.pump.drivers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.app.Configurator;
import net.garvetra.tso.config.app.DeviceConfigPanel;
import net.garvetra.tso.config.jaxb.main.XmlSoftDrinks;
import net.garvetra.tso.hw.ConfigurableDevice;
import net.garvetra.tso.hw.DeviceNotFoundException;
import net.garvetra.tso.hw.pump.PumpFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Драйвер насоса, подключенного к Raspberry. Связь идет по TLS-сокету
 * текстовыми командами.
 */
public class PiPump implements PumpFiller, ConfigurableDevice {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private XmlSoftDrinks config;
    private PiThread piThread;
    /**
     * Written by the connection thread and read by callers of getState, hence volatile.
     */
    private volatile State state;
    /**
     * Set once by readCert in the constructor and used for every connect attempt.
     */
    private SocketFactory socketFactory;
    private Object LOCK = new Object();
    /**
     * Set by fill on the caller's thread and read by the reader thread; each fill replaces it, so
     * later responses go to the latest listener.
     */
    private PumpFillerProcessListener listener;

    /**
     * readCert runs here, so an instance is never created without a socket factory; a missing or
     * bad certificate or key store makes construction fail.
     */
    public PiPump(XmlSoftDrinks config) throws ConfigurationException {
        this.config = config;
        readCert();
    }

    @Override
    public void close() {
        if(piThread != null) {
            piThread.disconnect();
        }
    }

    @Override
    public String getModelName() {
        return "\u041d\u0430\u0441\u043ec \u043d\u0430 Rapsberry";
    }

    @Override
    public boolean isSystemCompatible(String os, String arch) {
        return true;
    }

    @Override
    public void open() throws DeviceNotFoundException {
        if(config.getUrl() == null) {
            throw new DeviceNotFoundException("Address/port is not set");
        }
        String address;
        int port;
        // отрезаем порт.
        int n = config.getUrl().indexOf(':');
        if (n == -1) {
            throw new DeviceNotFoundException("Incorrect URL");
        }
        address = config.getUrl().substring(0, n);
        try {
            port = Integer.parseInt(config.getUrl().substring(n+1));
            // NumberFormatException is an IllegalArgumentException, so one catch covers both a
            // non-numeric port ("host:abc") and an out-of-range one ("host:70000").
            if(port < 0 || port > 65535)
                throw new IllegalArgumentException("Port out of range");
        } catch(IllegalArgumentException e) {
            throw new DeviceNotFoundException("Incorrect port", e);
        }
        // Set before the new thread starts, so getState never sees a READY left over from an
        // earlier connection.
        state = State.NO_LINK;
        piThread = new PiThread(address, port);
        piThread.start();
    }

    @Override
    public synchronized State getState() {
        // While the connection thread is alive, the state it maintains is reported, so a thread
        // that is still retrying the connect gives NO_LINK.
        if(piThread != null && piThread.isAlive()) {
            return state;
        } else {
            return State.NO_LINK;
        }
    }

    /**
     * Загружает сертификат CA и ключ клиента и создает фабрику защищенных сокетов.
     * @throws ConfigurationException - если сертификат или ключ не удалось загрузить
     */
    private void readCert() throws ConfigurationException {
        try {
            // Both streams come from the classpath and are closed by try-with-resources, whether
            // loading succeeds or fails.
            try(InputStream caCertStream = getClass().getClassLoader().getResourceAsStream("ca.crt");
                InputStream keyStoreStream = getClass().getClassLoader().getResourceAsStream("tso.p12")) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate caCert = (X509Certificate) cf.generateCertificate(caCertStream);
                // The CA certificate must carry a fixed serial number; any other certificate stops
                // construction.
                if (!caCert.getSerialNumber().equals(new BigInteger("16221409482537541133"))) {
                    throw new ConfigurationException("Incorrect CA certificate");
                }
                KeyStore keystore = KeyStore.getInstance("PKCS12");
                // The same password opens the PKCS12 store and unlocks its key entries in the
                // KeyManagerFactory.
                char[] key = {'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'};
                keystore.load(keyStoreStream, key);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keystore, key);
                // доверяем только серверам, подписанным нашим CA
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty store, which must happen before
                // setCertificateEntry can be called.
                trustStore.load(null, null);
                trustStore.setCertificateEntry("ca", caCert);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                // The key managers supply the client certificate to the server, and the trust
                // managers check the server's chain against the single CA entry.
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                ctx.init(kmf.getKeyManagers(), trustManagers, SecureRandom.getInstanceStrong());
                socketFactory = ctx.getSocketFactory();
            }
        } catch(GeneralSecurityException e) {
            throw new ConfigurationException("Security error", e);
        } catch (IOException e) {
            throw new ConfigurationException("Data corrupted", e);
        }
    }

    /**
     * Every connect attempt of the connection thread goes through this method, so a subclass can
     * override it to supply another socket.
     */
    protected Socket createSocket(String address, int port) throws IOException {
        return socketFactory.createSocket(address, port);
    }

    @Override
    public DeviceConfigPanel getConfigPanel() {
        return new PiPumpConfigPanel();
    }



    /**
     * Without a live connection thread the call only logs and returns, and the listener gets no
     * callback. The listener is stored before sending, so responses that arrive at once already
     * reach it. If the thread is still reconnecting, send throws "Not connected" and that is only
     * logged.
     */
    @Override
    public void fill(int ml, int timeout, PumpFillerProcessListener listener) {
        if(piThread == null || !piThread.isAlive()) {
            logger.error("No connection to raspberry, can't turn on pump!");
            return;
        }
        this.listener = listener;
        try {
            piThread.send("FILL;"+ml + ";" + timeout);
        } catch (IOException e) {
            logger.error("Error sending command", e);
        }
    }

    private class PiPumpConfigPanel extends DeviceConfigPanel {
        private JTextField tfAddress;
        private JTextField tfPort;
        private JTextField textTimeout;

        public PiPumpConfigPanel() {
            super(new MigLayout(""));
            JPanel panelAddress = new JPanel(new MigLayout());
            panelAddress.add(new JLabel(Configurator.getString("captions.ip_address")));
            panelAddress.add(new JLabel(Configurator.getString("captions.ip_port")), "wrap");
            tfAddress = new JTextField(10);
            panelAddress.add(tfAddress, "grow");
            tfPort = new JTextField(4);
            panelAddress.add(tfPort);
            add(panelAddress, "wrap");
            JPanel panelTimeout = new JPanel(new MigLayout());
            panelTimeout.add(new JLabel(Configurator.getString("captions.timeout.softdrinks")));
            textTimeout = new JTextField(2);
            panelTimeout.add(textTimeout);
            add(panelTimeout, "wrap");
            // The fields are prefilled from "host:port"; a URL without a colon leaves both empty,
            // and a missing URL gets the default port 18004.
            if(config != null && config.getUrl() != null) {
                int n = config.getUrl().indexOf(':');
                if (n != -1) {
                    tfAddress.setText(config.getUrl().substring(0, n));
                    tfPort.setText(config.getUrl().substring(n + 1));
                }
            } else {
                tfPort.setText("18004");
            }
            if(config != null) {
                textTimeout.setText(Integer.toString(config.getTimeout()));
            }
        }

        @Override
        public void saveChanges(Object config) throws ConfigurationException {
            try {
                // Only checks that the port parses as an integer; open checks its range later.
                Integer.parseInt(tfPort.getText());
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_port"));
            }

            try {
                // Host names are accepted too, as long as they resolve.
                Inet4Address.getByName(tfAddress.getText());
            } catch (UnknownHostException e) {
                throw new ConfigurationException(Configurator.getString("msg.incorrect_ip_address"));
            }

            int t;
            try {
                t = Integer.parseInt(textTimeout.getText());
                if(t <= 0 || t > 300) {
                    throw new NumberFormatException();
                }
                ((XmlSoftDrinks)config).setTimeout(t);
            } catch(NumberFormatException e) {
                throw new ConfigurationException(Configurator.getString("msg.incorrect.timeout"));
            }
            ((XmlSoftDrinks)config).setUrl(tfAddress.getText().trim()+":"+tfPort.getText().trim());
        }

        @Override
        public void applyDetectedSettings(Object config) {
        }
    }

    /**
     * Owns the socket and runs the connect, read and reconnect loop until it is interrupted.
     */
    private class PiThread extends Thread {
        private String address;
        private int port;
        private Socket socket;

        private PiThread(String address, int port) {
            this.address = address;
            this.port = port;
        }

        /**
         * Interrupt is set first so that it stops the reconnect loop or its 10-second sleep;
         * closing the socket then makes the blocking readLine in run fail.
         */
        public void disconnect() {
            interrupt();
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {/*ignore*/}
            }
        }

        /**
         * Отсылает команду на PI.
         * @param cmd - текст команды
         * @throws IOException - если нет соединения или запись не удалась
         */
        public void send(String cmd) throws IOException {
            // Commands are written from the caller's thread straight to the socket, ending in
            // CRLF, e.g. "FILL;250;30\r\n". getBytes uses the platform default charset.
            if(socket == null) {
                throw new IOException("Not connected");
            }
            logger.trace("PI-PUMP <- {}", cmd);
            socket.getOutputStream().write((cmd + "\r\n").getBytes());
        }

        @Override
        public void run() {
            // Each pass sets NO_LINK and tries to connect; a failure waits 10 seconds and retries,
            // and an interrupt during that wait ends the thread. After a connection ends, the loop
            // reconnects unless the thread is interrupted.
            while(!isInterrupted()) {
                state = PumpFiller.State.NO_LINK;
                try {
                    socket = createSocket(address, port);
                } catch(IOException e) {
                    logger.trace("Error connecting to raspberry to "+address + ":" + port, e);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ee) {
                        break;
                    }
                    continue;
                }
                state = PumpFiller.State.READY;
                logger.trace("Connected to raspberry: {}", socket.getRemoteSocketAddress());
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
                    String line;

                    while ((line = reader.readLine()) != null) {
                        logger.trace("PI-PUMP -> {}", line);
                        // "FILLING;STARTED" calls fillStarted. "FILLING;STOPPED;DONE" calls
                        // fillStopped(false), and any other third token calls fillStopped(true).
                        // "FILLING;PERCENTS;40" calls fillProcess(40), with the value passed on
                        // unchecked. Only PERCENTS is compared case-sensitively, and other lines
                        // are logged and ignored.
                        String[] tokens = line.split(";");
                        if(tokens[0].equalsIgnoreCase("FILLING") && tokens.length > 1) {
                            if(tokens[1].equalsIgnoreCase("STARTED")) {
                                if(listener != null) {
                                    listener.fillStarted();
                                }
                            } else if(tokens[1].equalsIgnoreCase("STOPPED") && tokens.length > 2) {
                                if(listener != null) {
                                    listener.fillStopped(!tokens[2].equalsIgnoreCase("DONE"));
                                }
                            } else if(tokens[1].equals("PERCENTS") && tokens.length > 2) {
                                try {
                                    int p = Integer.parseInt(tokens[2]);
                                    if(listener != null) {
                                        listener.fillProcess(p);
                                    }
                                } catch(IllegalArgumentException e) {
                                    logger.warn("Unparsable response");
                                }
                            }
                        }
                    }
                } catch(IOException e) {

                } finally {
                    try {
                        socket.close();
                    } catch(IOException e) {/*ignore*/}
                    logger.trace("Disconnected from raspberry: {}", socket.getRemoteSocketAddress());
                }
            }
        }
    }
}
