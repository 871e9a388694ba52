/*
 * Maps shop and device identity from a shop XML element through JAXB field access. The shop id is
 * an attribute; the system URL, device id, inner id and device code are elements. Timing, banner,
 * screensaver, currency and reboot settings follow as further elements. Optional fields keep their
 * initializer values when their elements are absent. A minimal file therefore still yields a
 * 48-hour update period, a 10-minute activity check, 10 banners and a reboot time of 03:00.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "shop")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlShop {

    @XmlAttribute(required = true)
    private int id;

    /**
     * The element is named system, but the field and accessors use systemUrl. There is no
     * initializer, so the field is null whenever the element does not appear.
     */
    @XmlElement(name = "system", required = true)
    private String systemUrl;

    @XmlElement(name = "deviceId", required = true)
    private int deviceId;

    /**
     * This element is not marked required, so when deviceInnerId is absent the int stays 0.
     */
    @XmlElement(name = "deviceInnerId")
    private int deviceInnerId;

    @XmlElement(name = "deviceCode", required = true)
    private String deviceCode;

    //Период запроса обновления в часах
    @XmlElement(name = "periodicity", required = false)
    private int periodicity = 48;

    //Период проверки активности в минутах
    @XmlElement(name = "inactivePeriodicity", required = false)
    private int inactivePeriodicity = 10;

    //в скольки местах в горизонталь можно показывать максимум по заказу
    @XmlElement(name = "mainBannerCount", required = false)
    private int mainBannerCount = 10;

    //Включение заставки с видео
    @XmlElement(name = "isScreenSaverEnabled", required = false)
    private boolean isScreenSaverEnabled;

    /**
     * currency has no initializer and is not marked required, so it is null unless the element is
     * present.
     */
    @XmlElement(name = "currency")
    private String currency;

    /**
     * rebootHour and rebootMinute together give the reboot time, and their defaults of 3 and 0
     * mean 03:00. No range check is made, so any int passed to the setters is stored as it is.
     */
    @XmlElement(name = "rebootHour", required = false)
    private int rebootHour = 3;

    @XmlElement(name = "rebootMinute", required = false)
    private int rebootMinute = 0;

    public int getPeriodicity() {
        return periodicity;
    }

    public void setPeriodicity(int periodicity) {
        this.periodicity = periodicity;
    }

    public int getId() {
        return id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getSystemUrl() {
        return systemUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSystemUrl(String systemUrl) {
        this.systemUrl = systemUrl;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public int getDeviceInnerId() {
        return deviceInnerId;
    }

    public void setDeviceInnerId(int deviceInnerId) {
        this.deviceInnerId = deviceInnerId;
    }

    public void setInactivePeriodicity(int inactivePeriodicity) {
        this.inactivePeriodicity = inactivePeriodicity;
    }

    public int getInactivePeriodicity() {
        return inactivePeriodicity;
    }

    public boolean isScreenSaverEnabled() {
        return isScreenSaverEnabled;
    }

    public void setScreenSaverEnabled(boolean screenSaverEnabled) {
        isScreenSaverEnabled = screenSaverEnabled;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getMainBannerCount() {
        return mainBannerCount;
    }

    public void setMainBannerCount(int mainBannerCount) {
        this.mainBannerCount = mainBannerCount;
    }

    public int getRebootHour() {
        return rebootHour;
    }

    public void setRebootHour(int rebootHour) {
        this.rebootHour = rebootHour;
    }

    public int getRebootMinute() {
        return rebootMinute;
    }

    public void setRebootMinute(int rebootMinute) {
        this.rebootMinute = rebootMinute;
    }
}
