/*
 * Maps an image element in template content. Unlike XmlInclude, its id is a plain string, so JAXB
 * does no lookup against XmlImageSource entries.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "image")
public class XmlTagImage {

    @XmlAttribute(name = "id", required = true)
    private String id;

    public String getId() {
        return id;
    }
}
