/*
 * Base class for inline text tags, holding mixed content in document order.
 */
package net.garvetra.tso.config.jaxb.print;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;

public abstract class XmlTextTag {

    /**
     * Because of XmlMixed, plain character data is kept as String entries between the b, i, u,
     * fill and field element objects. Each entry's type must therefore be checked; for example,
     * hello<b>x</b> yields a String and then an XmlTagB.
     */
    @XmlElementRefs({
            @XmlElementRef(type = XmlTagB.class),
            @XmlElementRef(type = XmlTagI.class),
            @XmlElementRef(type = XmlTagU.class),
            @XmlElementRef(type = XmlTagFill.class),
            @XmlElementRef(type = XmlTagField.class)
    })
    @XmlMixed
    private List<Object> content;

    public List<Object> getContent() {
        return content;
    }
}
