/*
 * Maps one image entry with required id and file attributes. It has no root element annotation, so
 * it is read only when nested, as in the images list of XmlTemplates.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlImageSource {

    @XmlAttribute(name = "id", required = true)
    private String id;

    @XmlAttribute(name = "file", required = true)
    private String file;

    public String getId() {
        return id;
    }

    public String getFile() {
        return file;
    }
}
