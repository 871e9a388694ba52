/*
 * Maps a barcode element that wraps one field child and has an optional height attribute.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "barcode")
public class XmlTagBarcode {

    @XmlElement(required = true)
    private XmlTagField field;

    /**
     * The initializer stays in place when the attribute is absent, so height defaults to 3.
     */
    @XmlAttribute(required = false)
    private int height = 3;

    public XmlTagField getField() {
        return field;
    }

    public int getHeight() {
        return height;
    }
}
