/*
 * Maps one currency entry: a required code attribute, plus repeated recycle and bill child
 * elements, each gathered in document order into its own list of strings.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlCashCurrency {
    @XmlAttribute(name = "code", required = true)
    private String code;
    /**
     * Unlike bills, this list has no initialiser, so getRecycled returns null, not an empty list,
     * when no recycle element appears; callers must handle both cases.
     */
    @XmlElement(name = "recycle")
    private List<String> recycled;
    @XmlElement(name = "bill")
    private List<String> bills = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public List<String> getBills() {
        return bills;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setBills(List<String> bills) {
        this.bills = bills;
    }

    public List<String> getRecycled() {
        return recycled;
    }

    public void setRecycled(List<String> recycled) {
        this.recycled = recycled;
    }
}
