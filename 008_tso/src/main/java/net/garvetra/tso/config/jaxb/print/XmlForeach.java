/*
 * Maps a foreach element: a fragment with nested child content plus two required attributes, field
 * and var, exposed only through getters with no setters.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "foreach")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlForeach extends XmlTemplateFragment {

    @XmlAttribute(name = "field", required = true)
    private String field;

    @XmlAttribute(name = "var", required = true)
    private String var;

    public String getField() {
        return field;
    }

    public String getVar() {
        return var;
    }
}
