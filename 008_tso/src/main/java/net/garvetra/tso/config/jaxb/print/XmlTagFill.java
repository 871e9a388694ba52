/*
 * Maps a fill element; XmlValue stores its whole text body as value, and the element has no
 * attributes.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "fill")
public class XmlTagFill {

    @XmlValue
    private String value;

    public String getValue() {
        return value;
    }
}
