/*
 * Abstract JAXB base for print-template nodes that hold child tags. Because the child list is
 * bound with element references, it keeps every recognised child element, of any of the listed
 * kinds, in document order. After unmarshalling, each fragment records the fragment that encloses
 * it, so code walking the tree can move back up toward the root.
 */
package net.garvetra.tso.config.jaxb.print;

import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(value = XmlAccessType.FIELD)
public abstract class XmlTemplateFragment {

    @XmlElementRefs({
        @XmlElementRef(type = XmlTagDiv.class),
        @XmlElementRef(type = XmlTagImage.class),
        @XmlElementRef(type = XmlTagBarcode.class),
        @XmlElementRef(type = XmlTagQRCode.class),
        @XmlElementRef(type = XmlForeach.class),
        @XmlElementRef(type = XmlInclude.class),
        @XmlElementRef(type = XmlOpenCashBox.class),
        @XmlElementRef(type = XmlFiscal.class),
        @XmlElementRef(type = XmlFiscalGoods.class),
        @XmlElementRef(type = XmlIfSet.class),
        @XmlElementRef(type = XmlPre.class)
    })
    private List<Object> content;

    @XmlTransient
    XmlTemplateFragment parent;

    public List<Object> getContent() {
        return content;
    }

    /**
     * JAXB calls this after the object is filled, passing the enclosing object. A fragment
     * directly under XmlTemplates keeps parent null. Any other enclosing object must be an
     * XmlTemplateFragment, or the cast throws ClassCastException.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (!(parent instanceof XmlTemplates)) {
            this.parent = (XmlTemplateFragment) parent;
        }
    }
}
