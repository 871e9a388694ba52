/*
 * Maps an ifset element: a fragment with nested child content and one optional attribute, bound
 * under the field's own name, field, by default.
 */
package net.garvetra.tso.config.jaxb.print;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ifset")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlIfSet extends XmlTemplateFragment {

    @XmlAttribute
    private String field;

    public String getField() {
        return field;
    }
}
