package net.garvetra.tso.config.jaxb.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.junit.Test;

import net.garvetra.tso.dto.CoffeeSensorType;

/**
 * main.xml as the kiosk and the Configurator read and write it.
 */
public class XmlConfigurationTest {

    private static XmlConfiguration read(String xml) throws JAXBException {
        return (XmlConfiguration) JAXBContext.newInstance(XmlConfiguration.class).createUnmarshaller()
                .unmarshal(new StringReader(xml));
    }

    private static XmlConfiguration roundTrip(XmlConfiguration config) throws JAXBException {
        StringWriter out = new StringWriter();
        JAXBContext.newInstance(XmlConfiguration.class).createMarshaller().marshal(config, out);
        return read(out.toString());
    }

    @Test
    public void shippedMainXmlReadsItsSections() throws Exception {
        XmlConfiguration config = (XmlConfiguration) JAXBContext.newInstance(XmlConfiguration.class)
                .createUnmarshaller().unmarshal(new File("009_tso/home/config/main.xml"));
        assertEquals(XmlRunMode.kiosk, config.getAccount().getMode());
        assertEquals("ConsolePrinter", config.getPrinter().getDriverClassName());
        assertTrue(config.getPrinter().isEnabled());
        assertEquals("Dummy", config.getCoins().getDriverClassName());
        assertFalse(config.getCoins().getCurrencies().get(0).getCoins().isEmpty());
        assertEquals("Ixrenor", config.getAcquiring().getDriverClassName());
        assertTrue(config.getAcquiring().isEnabled());
        assertEquals("en", config.getLocales().get(0).getLanguage());
        assertFalse(config.getCoffee().isEnabled());
        assertFalse(config.getHeater().isEnabled());
    }

    @Test
    public void deviceSectionsSurviveSaving() throws Exception {
        XmlConfiguration config = new XmlConfiguration();

        XmlCoffeMachine coffee = new XmlCoffeMachine();
        coffee.setDriverClassName("CommonMDBCoffee");
        coffee.setEnabled(true);
        coffee.setUrl("127.0.0.1:9000");
        coffee.setMultiCart(true);
        XmlCoffeMachine.XmlTelemetry telemetry = new XmlCoffeMachine.XmlTelemetry();
        telemetry.setPort(30979);
        XmlCoffeMachine.XmlSensor sensor = new XmlCoffeMachine.XmlSensor();
        sensor.setId(10);
        sensor.setType(CoffeeSensorType.TEMPERATURE);
        sensor.setName("boiler");
        telemetry.setSensors(Arrays.asList(sensor));
        coffee.setTelemetry(telemetry);
        config.setCoffee(coffee);

        XmlRelayBlock relays = new XmlRelayBlock();
        relays.setDriverClassName("RemoteRPI");
        relays.setBuzzers(Arrays.asList(2, 5));
        config.setRelayBlock(relays);

        XmlPrinter printer = new XmlPrinter();
        printer.setDriverClassName("IRetailCloud");
        XmlPrinter.XmlCloudSettings cloud = new XmlPrinter.XmlCloudSettings();
        cloud.setPointId(12);
        XmlPrinter.XmlAgent agent = new XmlPrinter.XmlAgent();
        agent.setType("paying_agent");
        XmlPrinter.XmlSupplier supplier = new XmlPrinter.XmlSupplier();
        supplier.setInn("7700000000");
        agent.setSupplier(supplier);
        cloud.setAgent(agent);
        printer.setCloudSettings(cloud);
        config.setPrinter(printer);

        XmlVendingConfig first = new XmlVendingConfig();
        first.setDriverClassName("SnekBoardDummy");
        XmlVendingConfig second = new XmlVendingConfig();
        second.setDriverClassName("SoyuzDummy");
        config.setVending(Arrays.asList(first, second));

        XmlConfiguration back = roundTrip(config);

        XmlCoffeMachine c = back.getCoffee();
        assertEquals("CommonMDBCoffee", c.getDriverClassName());
        assertTrue(c.isEnabled());
        assertTrue(c.isMDB());
        assertTrue(c.isMultiCart());
        assertEquals("127.0.0.1:9000", c.getUrl());
        assertEquals(3, c.getMaintenaceTimeout());
        assertNull(c.getTelemetry().getAddress());
        assertEquals(30979, c.getTelemetry().getPort());
        assertEquals(CoffeeSensorType.TEMPERATURE, c.getTelemetry().getSensors().get(0).getType());
        assertEquals("boiler", c.getTelemetry().getSensors().get(0).getName());
        assertEquals(Arrays.asList(2, 5), back.getRelayBlock().getBuzzers());
        assertFalse(back.getRelayBlock().isEnabled());
        assertEquals(Integer.valueOf(12), back.getPrinter().getCloudSettings().getPointId());
        assertEquals("paying_agent", back.getPrinter().getCloudSettings().getAgent().getType());
        assertEquals("7700000000", back.getPrinter().getCloudSettings().getAgent().getSupplier().getInn());
        assertEquals(2, back.getVending().size());
        assertEquals("SoyuzDummy", back.getVending().get(1).getDriverClassName());
    }

    @Test
    public void absentSectionsAndFlagsKeepTheirDefaults() throws Exception {
        XmlConfiguration config = read("<configuration><account mode=\"cashier\"/>"
                + "<coins driver=\"Dummy\"/><coffee driver=\"NectaCoffee\" isEnabled=\"true\"/></configuration>");
        assertNull(config.getPrinter());
        assertNull(config.getRandomizer());
        assertFalse(config.getCoins().isEnabled());
        assertEquals(1000, config.getCoins().getCapacity());
        assertTrue(config.getCoffee().isEnabled());
        assertFalse(config.getCoffee().isMDB());
        assertNull(config.getCoffee().getTelemetry());
        assertFalse(config.getCupsDispenser().isEnabled());
        assertTrue(config.getVending().isEmpty());
    }
}
