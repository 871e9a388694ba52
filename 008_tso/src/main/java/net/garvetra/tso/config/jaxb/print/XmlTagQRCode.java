/*
 * Maps a qrcode element wrapping one field child, read through getField.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "qrcode")
public class XmlTagQRCode {

    @XmlElement(required = true)
    private XmlTagField field;

    public XmlTagField getField() {
        return field;
    }
}
