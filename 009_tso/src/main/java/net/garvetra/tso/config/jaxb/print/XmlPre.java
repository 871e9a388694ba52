/*
 * JAXB binding for the root element "pre": with field-level access, its only content is the
 * optional "field" attribute, which is read back through getField and stays null when the
 * attribute is absent.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Этот тэг предназначен для вывода отформатированного текстового документа.
 */
@XmlRootElement(name = "pre")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlPre {

    @XmlAttribute(name = "field", required = false)
    private String field;

    public String getField() {
        return field;
    }

}
