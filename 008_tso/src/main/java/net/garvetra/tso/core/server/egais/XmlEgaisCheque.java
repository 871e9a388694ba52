/*
 * JAXB root element "Cheque" holding shop and register identifiers, order and shift numbers, a
 * date-time string and a list of XmlEgaisBottle children. Field access maps the private fields
 * directly. The full constructor fills them for marshalling, and the empty one serves
 * unmarshalling.
 */
package net.garvetra.tso.core.server.egais;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Cheque")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlEgaisCheque {

    public XmlEgaisCheque(){//конструктор по умолчанию для JAXB
    
    }
    
    public XmlEgaisCheque(String inn, String kpp, String deviceCode, String address, String shopName, int orderNumber, int shiftId, String dateTime, List<XmlEgaisBottle> bottles) {
        this.inn = inn;
        this.kpp = kpp;
        this.deviceCode = deviceCode;
        this.address = address;
        this.shopName = shopName;
        this.orderNumber = orderNumber;
        this.shiftId = shiftId;
        this.dateTime = dateTime;
        this.bottles = bottles;
    }
    @XmlAttribute(name = "inn")
    private String inn;
    @XmlAttribute(name = "kpp")
    private String kpp;
    @XmlAttribute(name = "kassa")
    private String deviceCode;
    @XmlAttribute(name = "address")
    private String address;
    @XmlAttribute(name = "name")
    private String shopName;
    /**
     * Primitive int attributes are always written, so an unset value goes out as 0 rather than
     * being omitted.
     */
    @XmlAttribute(name = "number")
    private int orderNumber;
    @XmlAttribute(name = "shift")
    private int shiftId;
    @XmlAttribute(name = "datetime")
    private String dateTime;
    /**
     * Each list entry becomes a repeated Bottle child directly under Cheque, with no wrapper
     * element; a null list writes no Bottle elements.
     */
    @XmlElement(name = "Bottle")
    private List<XmlEgaisBottle> bottles;

}
