/*
 * JAXB data holder for one bottle line: four string attributes (barcode, ean, price, volume)
 * mapped by field access. They are filled either by the four-argument constructor or by JAXB
 * through the no-argument one.
 */
package net.garvetra.tso.core.server.egais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlEgaisBottle {

    public XmlEgaisBottle(){//конструктор по умолчанию для JAXB
    
    }
    
    public XmlEgaisBottle(String barcode, String ean, String price, String volume) {
        this.barcode = barcode;
        this.ean = ean;
        this.price = price;
        this.volume = volume;
    }
    @XmlAttribute(name = "barcode")
    private String barcode;
    @XmlAttribute(name = "ean")
    private String ean;
    @XmlAttribute(name = "price")
    private String price;
    /**
     * Declared as not required; when the value is null, JAXB leaves the attribute out on output.
     */
    @XmlAttribute(name = "volume", required = false)
    private String volume;


}
