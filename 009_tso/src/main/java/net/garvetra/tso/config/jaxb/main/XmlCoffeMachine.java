package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.garvetra.tso.dto.CoffeeSensorType;

/**
 * Coffee machine section bound to the <coffee> element; the drink run-mode flags come from
 * XmlDrinkExtraSettings.
 */
@XmlRootElement(name = "coffee")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCoffeMachine extends XmlDrinkExtraSettings implements XmlDeviceSection {
    @XmlAttribute(name = "driver", required = true)
    private String driverClassName;
    /**
     * A missing isEnabled attribute means the machine is off.
     */
    @XmlAttribute(name = "isEnabled", required = false)
    private boolean isEnabled;
    /**
     * Address of the machine (host:port or URL), as the driver panel writes it.
     */
    @XmlElement(name = "url")
    private String url;
    /**
     * Language of the Necta machine menu ("ru" or "en"); null when not set.
     */
    @XmlAttribute(name = "nectaLang", required = false)
    private String nectaLang;
    /**
     * DIGI machine speaks the new protocol.
     */
    @XmlAttribute(name = "newDigi", required = false)
    private boolean newDigi;
    /**
     * Minutes the maintenance screen waits.
     */
    @XmlAttribute(name = "maintenanceTimeout", required = false)
    private int maintenaceTimeout = 3;
    /**
     * Null when the machine sends no telemetry.
     */
    @XmlElement(name = "telemetry")
    private XmlTelemetry telemetry;

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    @Override
    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * True for the machine served over MDB (the CommonMDBCoffee driver).
     */
    public boolean isMDB() {
        return "CommonMDBCoffee".equals(driverClassName);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNectaLang() {
        return nectaLang;
    }

    public void setNectaLang(String nectaLang) {
        this.nectaLang = nectaLang;
    }

    public boolean isNewDigi() {
        return newDigi;
    }

    public void setNewDigi(boolean newDigi) {
        this.newDigi = newDigi;
    }

    public int getMaintenaceTimeout() {
        return maintenaceTimeout;
    }

    public void setMaintenaceTimeout(int maintenaceTimeout) {
        this.maintenaceTimeout = maintenaceTimeout;
    }

    public XmlTelemetry getTelemetry() {
        return telemetry;
    }

    public void setTelemetry(XmlTelemetry telemetry) {
        this.telemetry = telemetry;
    }

    /**
     * Telemetry link of the machine: the kiosk listens on port, or connects to address:port
     * when an address is set.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class XmlTelemetry {
        @XmlAttribute(name = "address", required = false)
        private String address;
        @XmlAttribute(name = "port", required = false)
        private int port;
        @XmlElement(name = "sensor")
        private List<XmlSensor> sensors;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public List<XmlSensor> getSensors() {
            return sensors;
        }

        public void setSensors(List<XmlSensor> sensors) {
            this.sensors = sensors;
        }
    }

    /**
     * One telemetry sensor: its channel number (0-10), type and name.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class XmlSensor {
        @XmlAttribute(name = "id", required = true)
        private int id;
        @XmlAttribute(name = "type", required = false)
        private CoffeeSensorType type;
        @XmlAttribute(name = "name", required = false)
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public CoffeeSensorType getType() {
            return type;
        }

        public void setType(CoffeeSensorType type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
