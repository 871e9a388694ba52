/*
 * Maps a div element: styled inline text from XmlTextTag plus align, big and fit attributes that
 * control layout.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "div")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTagDiv extends XmlTextTag {

    /**
     * The initializers are the defaults kept when an attribute is absent: left alignment, big
     * false and fit true. The align text must match an XmlTextAlign constant name, such as center.
     */
    @XmlAttribute
    private XmlTextAlign align = XmlTextAlign.left;

    @XmlAttribute(name = "big", required = false)
    private boolean big;

    @XmlAttribute(name = "fit", required = false)
    private boolean fit = true;

    public XmlTextAlign getAlign() {
        return align;
    }

    public boolean isBig() {
        return big;
    }

    public boolean isFit() {
        return fit;
    }
}
