/*
 * Maps a hopper currency through JAXB field access. The code attribute becomes a string, and the
 * repeated coin elements become a list of strings in document order.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One currency of the hopper section: its code and the coin values, one <coin> element each.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlHopperCurrency {
    @XmlAttribute(name = "code", required = true)
    private String code;
    /**
     * The list starts empty rather than null, so a new object returns an empty list. setCoins can
     * still replace it with null.
     */
    @XmlElement(name = "coin")
    private List<String> coins = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<String> getCoins() {
        return coins;
    }

    public void setCoins(List<String> coins) {
        this.coins = coins;
    }
}
