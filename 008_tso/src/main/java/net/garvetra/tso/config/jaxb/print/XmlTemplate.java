/*
 * Maps a named template: a fragment whose id is declared as an XML ID so include elements can
 * refer to it, and which keeps a link to its enclosing XmlTemplates.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTemplate extends XmlTemplateFragment {

    @XmlAttribute(name = "id", required = true)
    @XmlID
    private String id;

    /**
     * JAXB skips this transient field; it is set only by afterUnmarshal.
     */
    @XmlTransient
    XmlTemplates root;

    public String getId() {
        return id;
    }

    /**
     * This replaces the fragment callback instead of calling it, so the inherited parent stays
     * null for a template.
     */
    @Override
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        this.root = (XmlTemplates) parent;
    }
}
