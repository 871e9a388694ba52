/*
 * Binds a textField element: a label with default text, a password flag and a width in characters,
 * left-aligned and 14 characters wide unless the XML says otherwise.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "textField")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTextField extends XmlLabel {

    @XmlAttribute
    private String defaultText;

    @XmlAttribute(name = "password", required = false)
    private boolean password;

    @XmlAttribute
    private int chars;

    /**
     * These defaults hold only when the XML omits the attribute, because JAXB builds the object
     * with this constructor before it applies the attributes.
     */
    public XmlTextField() {
        this.horizontalAlign = UiHorizontalAlign.left;
        this.chars = 14;
        this.horizontalAlign = UiHorizontalAlign.left;

    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public boolean isPassword() {
        return password;
    }

    public int getChars() {
        return chars;
    }
}
