/*
 * Base class for every block that holds template content. It keeps the child elements in document
 * order and a link to the enclosing fragment. JAXB calls afterUnmarshal on each object once its
 * children are read, passing the parent object. XmlTemplate overrides that callback to store its
 * XmlTemplates root instead.
 */
package net.garvetra.tso.config.jaxb.print;

import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XmlTemplateFragment {

    /**
     * Each child becomes an instance of the class whose root element name matches, such as div or
     * foreach. Text between elements is not kept, because this list is not marked mixed.
     */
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
            @XmlElementRef(type = XmlIfSet.class)
    })
    private List<Object> content;

    /**
     * Package-private and transient. It stays null for templates and for any fragment whose parent
     * is the XmlTemplates root.
     */
    @XmlTransient
    XmlTemplateFragment parent;

    /**
     * Gets the value of the content property.
     *
     * @return content
     */
    public List<Object> getContent() {
        return content;
    }

    /**
     * Skips XmlTemplates because that root is not a fragment. For example, a foreach inside a
     * template gets that template as its parent.
     */
    public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if (!(parent instanceof XmlTemplates)) {
            this.parent = (XmlTemplateFragment) parent;
        }
    }

}
