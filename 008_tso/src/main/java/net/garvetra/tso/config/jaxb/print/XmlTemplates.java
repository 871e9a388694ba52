/*
 * Maps the templates root: template elements placed directly under it, and image entries inside
 * one images wrapper element. getTemplate finds a template by id with a linear scan.
 */
package net.garvetra.tso.config.jaxb.print;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templates")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTemplates {

    @XmlElement(name = "template")
    private List<XmlTemplate> templates;

    @XmlElement(name = "image")
    @XmlElementWrapper(name = "images")
    private List<XmlImageSource> images;

    /**
     * Gets the value of the templates property.
     */
    public List<XmlTemplate> getTemplates() {
        return this.templates;
    }

    /**
     * Returns the first template whose id equals the argument, or null when none matches or no
     * template element was read. It calls equals on each template's own id, so every id it reaches
     * must be non-null.
     */
    public XmlTemplate getTemplate(String id) {
        if (templates == null) {
            return null;
        }
        for (XmlTemplate t : templates) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }

    public List<XmlImageSource> getImages() {
        return images;
    }
}
