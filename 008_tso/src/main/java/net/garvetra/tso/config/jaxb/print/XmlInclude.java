/*
 * Maps an include element whose id attribute points at a template.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "include")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlInclude {

    /**
     * XmlIDREF resolves the attribute text against XmlTemplate ids declared with XmlID in the same
     * document, so getInclude returns that template object itself.
     */
    @XmlAttribute(name = "id")
    @XmlIDREF
    private XmlTemplate include;

    public XmlTemplate getInclude() {
        return include;
    }
}
