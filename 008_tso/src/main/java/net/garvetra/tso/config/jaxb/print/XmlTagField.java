/*
 * Maps a field element that names a value by its required id and has an optional regex attribute.
 * It is used inside text tags and inside barcode and qrcode elements.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTagField {

    @XmlAttribute(name = "id", required = true)
    private String id;

    /**
     * Null when the attribute is absent.
     */
    @XmlAttribute(name = "regex")
    private String regex;

    public String getId() {
        return id;
    }

    public String getRegex() {
        return regex;
    }
}
