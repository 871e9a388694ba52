/*
 * Builds the TLS socket factory used to reach the coffee machine, replacing the plain sockets of
 * its parent class. Construction loads a bundled CA certificate and a bundled PKCS12 client
 * keystore from the classpath, checks the CA, and stores a TLSv1.2 factory in a field.
 * createSocket then opens every connection through that factory, so the server must chain to the
 * bundled CA and the client presents its own key.
 */
package net.garvetra.tso.hw.coffee.drivers;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.hw.coffee.CoffeeMachine;

public class NectaPiSSL extends NectaPi {

    private SSLSocketFactory factory;

    /**
     * Both constructors run the parent setup first, then build the factory; any certificate or
     * keystore problem aborts construction with a ConfigurationException.
     */
    public NectaPiSSL(XmlCoffeMachine config) throws ConfigurationException {
        super(config);
        readCert();
    }

    public NectaPiSSL(XmlCoffeMachine config, CoffeeMachine.CoffeeEventListener eventListener) throws ConfigurationException {
        super(config, eventListener);
        readCert();
    }

    private void readCert() throws ConfigurationException {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("ca.crt")) {
            try (InputStream key = getClass().getClassLoader().getResourceAsStream("tso.p12")) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate caCert = (X509Certificate) cf.generateCertificate(is);

                // The bundled CA is accepted only if its serial number equals this fixed value;
                // any other certificate stops construction.
                if (!caCert.getSerialNumber().equals(new BigInteger("16221409482537541133"))) {
                    throw new ConfigurationException("Incorrect CA certificate");
                }

                // The same password opens the keystore and recovers the private key inside it.
                KeyStore keystore = KeyStore.getInstance("PKCS12");
                char[] password = "KEYSTORE_PASSWORD".toCharArray();
                keystore.load(key, password);
                KeyManagerFactory kmf = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keystore, password);
                // trust only servers whose certificate chains up to the bundled CA
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // A KeyStore must be loaded before entries can be added; loading with null creates
                // an empty store.
                trustStore.load(null, null);
                trustStore.setCertificateEntry("ca", caCert);
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                ctx.init(kmf.getKeyManagers(), trustManagers, SecureRandom.getInstanceStrong());
                // Kept for createSocket; the handshake parameters are fixed here, once per
                // instance.
                factory = ctx.getSocketFactory();
            }
        } catch (GeneralSecurityException e) {
            throw new ConfigurationException("Security error", e);
        } catch (IOException e) {
            throw new ConfigurationException("Data corrupted", e);
        }
    }

    @Override
    protected Socket createSocket(String address, int port) throws IOException {
        // Connects to the given address and port and returns a TLS socket built from the stored
        // context.
        return factory.createSocket(address, port);
    }

}
